/*
 * Callback base for HTTP calls: completion, failure, and an optional no-op cancel hook.
 */
package com.torvilor.android.communication;

public abstract class IHttpResponseListener {

    public abstract void onHttpCallCompleted(IHttpResponse response);

    public abstract void onHttpCallFailed(Throwable e);

    public void onCancelled() {
    }

}
