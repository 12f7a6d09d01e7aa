package com.torvilor.android.capabilities;

/**
 * Called with a device model's capabilities together with its model id and interface version.
 */
public interface OnDeviceCapabilitiesReadyListener {
    void onDeviceCapabilitiesReady(String modelId, String interfaceVersion, DeviceCapabilities deviceCapabilities);
}
