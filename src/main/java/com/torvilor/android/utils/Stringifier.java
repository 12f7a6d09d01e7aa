package com.torvilor.android.utils;

/**
 * Turns a value into the text a view shows for it.
 */
public interface Stringifier<T> {
    String stringify(T value);
}
