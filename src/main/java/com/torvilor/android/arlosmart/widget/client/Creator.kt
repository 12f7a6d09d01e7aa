/*
 * Declares a factory that produces a T on each call to create. Because T is out, a creator of a
 * subtype can be used where a creator of its supertype is expected.
 */
package com.torvilor.android.arlosmart.widget.client

interface Creator<out T> {

    fun create(): T

}
