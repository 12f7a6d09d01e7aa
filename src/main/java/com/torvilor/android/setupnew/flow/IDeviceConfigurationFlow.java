package com.torvilor.android.setupnew.flow;

/**
 * Flows that provision a device; both calls report back through the callback.
 */
public interface IDeviceConfigurationFlow {

    /**
     *  Starts the device provisioning.
     */
    void startDeviceConfiguration(OperationCallback callback);

    /**
     * Cancels the device provisioning.
     */
    void cancelDeviceConfiguration(OperationCallback callback);
}
