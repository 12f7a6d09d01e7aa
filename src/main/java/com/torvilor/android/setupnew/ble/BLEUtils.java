/*
 * Reports whether the device has a Bluetooth adapter and it is switched on, using the application
 * context from AppSingleton.
 */
package com.torvilor.android.setupnew.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.torvilor.android.utils.AppSingleton;

public class BLEUtils {

    private static final String TAG = BLEUtils.class.getName();

    /**
     * Check if BLE is on.
     *
     * @return BLE on state.
     */
    public static boolean isBLEOn() {
        BluetoothManager bluetoothManager = (BluetoothManager) AppSingleton.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means the device has no Bluetooth, which counts as off.
        BluetoothAdapter ba = bluetoothManager.getAdapter();
        return (ba != null && ba.isEnabled());
    }
}
