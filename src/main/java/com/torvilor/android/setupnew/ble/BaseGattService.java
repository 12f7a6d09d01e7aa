/*
 * Holds one GATT connection's state and routes its events for subclasses that handle a particular
 * device protocol. The constructor builds one BluetoothGattCallback that passes reads, writes,
 * changes and service discovery to abstract methods. Connection changes are handled here. A
 * connect marks the state CONNECTED and reports success. An unexpected disconnect retries connect
 * on the same BluetoothGatt a second later, up to 20 times, and then reports failure. A disconnect
 * after an explicit close is left alone.
 */
package com.torvilor.android.setupnew.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torvilor.android.logger.Log;

public abstract class BaseGattService {
    private static final String TAG = BaseGattService.class.getName();
    /**
     * Made once per instance and passed to connectGatt, so every GATT event for this connection
     * reaches the methods below.
     */
    private BluetoothGattCallback mGattCallback;

    private BLEConnectionCallback mConnectionCallback;
    /**
     * Counts reconnect attempts over the whole life of the instance; it is never reset, so a later
     * successful connection does not restore the budget of 20.
     */
    private static int MAX_CONNECTION_ATTEMPTS = 20;
    private int mConnectionAttempts = 0;

    /**
     * CLOSED at the start, after disconnect and after retries run out; the disconnect handler
     * takes CLOSED as a sign not to reconnect.
     */
    protected ConnectionStateEnum mConnectionState = ConnectionStateEnum.CLOSED;

    protected BluetoothGatt mBluetoothGatt;

    protected BluetoothGattService mBluetoothService;

    /**
     * Saved by discoverServices for subclasses to use when onServicesDiscovered arrives.
     */
    protected ServiceDiscoveryCallback mServiceDiscoveryCallback;

    protected void setBluetoothGatt(@NonNull BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
    }

    protected BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    protected BluetoothGattCallback getGattCallback() {
        return mGattCallback;
    }

    protected enum ConnectionStateEnum {
        CLOSED, CONNECTING, CONNECTED, DISCONNECTED
    }

    public BaseGattService(BLEConnectionCallback connectionCallback) {
        mConnectionCallback = connectionCallback;
        this.mGattCallback = new BluetoothGattCallback() {

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The gatt argument is dropped in these forwards; subclasses reach the link
                // through mBluetoothGatt.
                BaseGattService.this.onCharacteristicWrite(characteristic, status);
            }

            /**
             * Callback indicating gatt connection state has changed.
             *
             * @param gatt BluetoothGatt gatt service
             * @param status gatt connection status
             * @param newState new gatt connection status
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                BaseGattService.this.onConnectionStateChange(status, newState);
            }

            /**
             * Callback invoked when the list of remote services, characteristics and descriptors
             * for the remote device have been updated, ie new services have been discovered.
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BaseGattService.this.onServicesDiscovered(status);
            }

            /**
             * Callback indicating result of a characteristic read.
             *
             * @param gatt BluetoothGatt gatt service
             * @param characteristic characteristic to read from
             * @param status BluetoothGatt status gatt operation status
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                BaseGattService.this.onCharacteristicRead(characteristic, status);
            }

            /** Callback invoked when the value of a characteristic has been updated. */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BaseGattService.this.onCharacteristicChanged(characteristic);
            }

            /**
             * Callback indicating result of descriptor write.
             *
             * @param gatt BluetoothGatt gatt service
             * @param descriptor descriptor to write to
             * @param status BluetoothGatt status gatt operation status
             */
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Descriptor writes are only logged, and no subclass method is called for them.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "APD BLE Callback: Wrote GATT Descriptor successfully.");
                } else {
                    Log.d(TAG, "APD BLE Callback: Error writing GATT Descriptor: " + status);
                }
            }
        };
    }

    protected void onConnectionStateChange(int status, int newState) {
        // status is never read; only newState decides which branch runs.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d(TAG, "APD BLE - Connected to GATT server.");
            mConnectionState = BaseGattService.ConnectionStateEnum.CONNECTED;
            // Success is reported on every change to connected, including one that follows a
            // retry.
            mConnectionCallback.onConnectionSuccess();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(TAG, "APD BLE - Disconnected from GATT server.");
            // CLOSED here means disconnect was called or the retries ran out, so the link is left
            // down.
            if (mConnectionState == BaseGattService.ConnectionStateEnum.CLOSED) {
                Log.d(TAG, "APD BLE - Not retrying because connection explicitly closed");
                return;
            } else {
                if (mConnectionAttempts < MAX_CONNECTION_ATTEMPTS) {
                    mConnectionAttempts++;

                    Log.d(TAG, "APD BLE - Attempt #" + mConnectionAttempts);

                    // The retry runs on the main thread one second later and checks the state
                    // again, since disconnect may have closed and cleared the handle meanwhile.
                    // Example: the first drop sets mConnectionAttempts to 1 and connect runs a
                    // second later; the 21st drop finds 20 attempts used and reports failure.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Read once into a local, so the null check and the connect call use the
                        // same reference.
                        BluetoothGatt gatt = mBluetoothGatt;
                        if (mConnectionState == BaseGattService.ConnectionStateEnum.CLOSED || gatt == null) {
                            Log.d(TAG, "APD BLE - Not reconnecting because connection explicitly closed");
                            return;
                        }
                        Log.d(TAG, "APD BLE - Reconnecting");
                        gatt.connect();
                    }, 1000);

                } else {
                    Log.d(TAG, "APD BLE - Max attempts reached.");
                    // Setting CLOSED before the failure callback means any later disconnect event
                    // is ignored rather than retried.
                    mConnectionState = BaseGattService.ConnectionStateEnum.CLOSED;
                    mConnectionCallback.onConnectionFailure();
                }
            }
        }
    }

    /** Initiate BLE Service Discovery */
    public void discoverServices(@NonNull ServiceDiscoveryCallback serviceCallback) {
        Log.d(TAG, "APD BLE - Attempting to start service discovery:");
        // The callback is stored before the request so it is in place when onServicesDiscovered
        // fires; without a GATT handle nothing is requested and the stored callback is not invoked
        // from here.
        mServiceDiscoveryCallback = serviceCallback;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    /**
     * BLEConnection uses this to mark CONNECTING before connectGatt, which moves a later
     * disconnect from the no-retry branch to the retry branch.
     */
    public void setConnectionState(ConnectionStateEnum state) {
        mConnectionState = state;
    }

    protected ConnectionStateEnum getConnectionState() {
        return mConnectionState;
    }

    /**
     * CLOSED is set before close so that a disconnect event or a pending retry sees an explicit
     * close. Clearing the handle makes later retries and discovery requests do nothing, and a
     * second call does nothing.
     */
    protected void disconnect() {
        if (mBluetoothGatt != null) {
            Log.d(TAG, "APD BLE - Closing BLE GATT");
            mConnectionState = ConnectionStateEnum.CLOSED;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean isConnected() {
        return mConnectionState == ConnectionStateEnum.CONNECTED;
    }

    /**
     * True before any handle has been set and after disconnect has cleared it.
     */
    public boolean isBluetoothGattTimeOut() {
        return mBluetoothGatt == null;
    }

    // Read characteristic when requested
    protected abstract void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);
    // Notification of characteristic changed.
    protected abstract void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    // Write characteristic when requested.
    protected abstract void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);
    // New services discovered
    protected abstract void onServicesDiscovered(int status);
}
