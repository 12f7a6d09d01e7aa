package com.torvilor.android.setupnew.flow;

import com.torvilor.android.devices.ArloSmartDevice;

/**
 * Implemented by flows whose pages let the user pick a device.
 */
public interface IDeviceSelectionFlow {

    /**
     * The flow will get this notification when a device is selected.
     */
    void onDeviceSelected(ArloSmartDevice device);
}
