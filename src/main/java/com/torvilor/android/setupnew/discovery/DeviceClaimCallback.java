package com.torvilor.android.setupnew.discovery;

/**
 * Told once the claim request for a discovered device has finished.
 */
public interface DeviceClaimCallback {
    void onDeviceClaimFinished(boolean success);
}
