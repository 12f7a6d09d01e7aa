/*
 * Delivers a typed result; loading updates are optional and do nothing by default.
 */
package com.torvilor.android.setupnew.flow;

public abstract class ResultCallback<T> {
    public abstract void onComplete(T result);
    public void onLoading(boolean isLoading) {}
}
