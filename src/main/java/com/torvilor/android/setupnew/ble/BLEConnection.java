/*
 * Opens and closes a Bluetooth LE GATT link to one device on behalf of a BaseGattService. connect
 * marks the service as CONNECTING and starts connectGatt with the service's callback. It then
 * gives the returned BluetoothGatt to the service, so the service owns the link and receives its
 * events. disconnect closes that link through the service and then removes the device's bond by
 * reflection.
 */
package com.torvilor.android.setupnew.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.torvilor.android.logger.Log;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEConnection {

    private static final String TAG = BLEConnection.class.getName();
    private BluetoothDevice mBluetoothDevice;
    private BaseGattService mBaseGattService;
    private Context mContext;

    public BLEConnection(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull BaseGattService baseGattService) {
        mContext = context;
        mBluetoothDevice = device;
        mBaseGattService = baseGattService;
    }

    /**
     * Initiate a connection to the device
     */
    public void connect() {
        // The state is set before connectGatt so that a disconnect event during the attempt goes
        // down the retry path rather than being taken as an explicit close.
        mBaseGattService.setConnectionState(BaseGattService.ConnectionStateEnum.CONNECTING);
        // Use TRANSPORT_LE to explicitly specify the BLE transport.
        Log.d(TAG, "APD BLE - Calling connectGatt with TRANSPORT_LE parameter");
        // autoConnect false asks for a direct connection attempt instead of waiting in the
        // background for the device to appear.
        BluetoothGatt bluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBaseGattService.getGattCallback(), BluetoothDevice.TRANSPORT_LE);
        // The service needs this handle for service discovery, reconnect retries and close.
        mBaseGattService.setBluetoothGatt(bluetoothGatt);
    }

    /**
     * Disconnect / Close Gatt Connection and unpair the Bluetooth device.
     */
    public void disconnect() {
        // Closing through the service first sets its state to CLOSED, which stops any pending
        // reconnect from calling connect again.
        mBaseGattService.disconnect();
        if (mBluetoothDevice != null) {
            unpairDevice(mBluetoothDevice);
        }
        Log.d(TAG, "APD BLE - Disconnected from Gatt Service");
    }

    public BaseGattService getGattService() {
        return mBaseGattService;
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection to drop the cached service list;
     * returns false when there is no GATT handle, when the call throws, or when refresh itself
     * reports false.
     */
    private boolean refreshDeviceCache() {
        BluetoothGatt bluetoothGatt = mBaseGattService.getBluetoothGatt();
        if (bluetoothGatt == null) {
            Log.e(TAG, "APD BLE - Gatt connection not initialized! Cannot refresh device cache.");
            return false;
        }
        try {
            Method refreshMethod = bluetoothGatt.getClass().getMethod("refresh");
            if (refreshMethod != null)
                return ((Boolean) refreshMethod.invoke(bluetoothGatt)).booleanValue();
            Log.e(TAG, "APD BLE - Unable to wipe the GATT Cache");
        } catch (Exception e) {
            Log.e(TAG, "APD BLE - An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Unpair the Bluetooth device.
     *
     * @param device is the device.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is not public API, so it is looked up and invoked by reflection; any
            // exception, including a missing method, is only logged.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
