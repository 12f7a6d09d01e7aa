package com.torvilor.android.setupnew.ble;

import android.bluetooth.BluetoothDevice;

/**
 * onScanSuccess delivers the matched device. onScanFail delivers a reason text for Bluetooth being
 * off, for a scan the system refused to start or for a timeout.
 */
public interface BLEScannerCallback {
    void onScanSuccess(BluetoothDevice device);
    void onScanFail(String message);
}
