/*
 * Reports an operation's success with an optional error message, plus optional loading updates.
 */
package com.torvilor.android.setupnew.flow;

public abstract class OperationCallback {
    public abstract void onComplete(boolean isSuccess, String errorMessage);
    public void onLoading(boolean isLoading) {}
}
