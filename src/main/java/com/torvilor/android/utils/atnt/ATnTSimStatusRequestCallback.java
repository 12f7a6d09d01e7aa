package com.torvilor.android.utils.atnt;

/**
 * Receives the outcome of a SIM status request, either as a status or as an error message.
 */
public interface ATnTSimStatusRequestCallback {

    /**
     * method will be invoked when sim status request successfully completed
     * @param status of request
     */
    public abstract void onATnTSimStatusReceived(ATnTSimStatus status);

    /**
     * method will be invoked when sim status request failed
     * @param error message
     */
    public abstract void onATnTSimStatusRequestFailed(String error);
}
