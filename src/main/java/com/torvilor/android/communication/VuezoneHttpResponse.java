/*
 * Carries the outcome of one `VuezoneHttpRequest`: the status code, the body text, whether the
 * body came from the error stream, the request it answers, and any exception raised. The code,
 * body and request setters are protected, so only classes in this package or subclasses fill them.
 */
package com.torvilor.android.communication;

public class VuezoneHttpResponse implements IHttpResponse {
    private int responseCode;
    private String body;
    private boolean errStream;
    private VuezoneHttpRequest request;
    /**
     * Stays null unless `setException` is called, so a null here means no exception was recorded.
     */
    private Throwable exception = null;

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    protected void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public String getBody() {
        return body;
    }

    protected void setBody(String body) {
        this.body = body;
    }

    @Override
    public boolean isErrorStream() {
        return errStream;
    }

    public void setErrorStream(boolean errorStream) {
        errStream = errorStream;
    }

    @Override
    public VuezoneHttpRequest getRequest() {
        return request;
    }

    protected void setRequest(VuezoneHttpRequest request) {
        this.request = request;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
