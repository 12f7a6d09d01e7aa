/*
 * HTTP listener that also receives the body line by line, answering each with a boolean.
 */
package com.torvilor.android.communication;

public abstract class IHttpStreamResponseListener extends IHttpResponseListener {

    public abstract boolean onHttpStreamLine(String line);
}
