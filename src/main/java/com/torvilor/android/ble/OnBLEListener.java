/*
 * Callback contract through which BLE scan, Wi-Fi scan and tracker-info results reach the caller.
 */
package com.torvilor.android.ble;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.Nullable;

import com.torvilor.android.tracker.PetTrackerInfo;

import java.util.Set;

public interface OnBLEListener {
    /**
     * A match gives a device and a null message; a failure or timeout gives a null device and a
     * message.
     */
    void onBLEScanFinished(@Nullable BluetoothDevice bluetoothDevice, @Nullable String message);
    void onWiFiScanFinished(Set<SSIDResult> ssids);
    void onTrackerInfoReceived(PetTrackerInfo trackerInfo);
}
