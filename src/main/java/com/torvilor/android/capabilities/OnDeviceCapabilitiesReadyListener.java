package com.torvilor.android.capabilities;

/**
 * Called with a device's capabilities together with its id and model id.
 */
public interface OnDeviceCapabilitiesReadyListener {
    void onDeviceCapabilitiesReady(String deviceId, String modelId, DeviceCapabilities deviceCapabilities);
}
