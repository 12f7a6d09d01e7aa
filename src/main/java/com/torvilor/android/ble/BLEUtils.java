/*
 * Holds one app-wide helper that owns the current BLEScanner and BLEConnection and sits between
 * them and a single caller-supplied OnBLEListener. A scan started here reports to this object
 * first. A found device is passed on to the caller and then connected to, replacing any earlier
 * connection, while Wi-Fi scan and tracker results are only passed on. The helper also decodes raw
 * advertising records into the type-to-hex map the scanner uses, and stores the bridge key and
 * serial number the scanner compares against.
 */
package com.torvilor.android.ble;

import android.annotation.TargetApi;
import android.os.Build;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.support.annotation.Nullable;

import com.torvilor.android.logger.Log;
import com.torvilor.android.tip.TIPHelper;
import com.torvilor.android.tracker.PetTrackerInfo;
import com.torvilor.android.utils.AppSingleton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEUtils implements OnBLEListener {

    /**
     * Created lazily on the first call and kept in a static field, so every caller shares one
     * scanner, one connection and one listener.
     */
    public static BLEUtils getInstance() {

        if (mInstance == null) {
            mInstance = new BLEUtils();
        }
        return mInstance;
    }

    public BLEConnection getBLEConnection() {
        return mBLEConnection;
    }

    public BLEScanner getBLEScanner() {
        return mBLEScanner;
    }

    public OnBLEListener getCustomOnBLEListener() {
        return mCustomOnBLEListener;
    }

    public static final String TAG = BLEUtils.class.getName();

    /**
     * Advertising data type codes from the Bluetooth specification (flags, complete local name,
     * manufacturer-specific data), used as keys of the map from parseScanRecord.
     */
    public static final int EBLE_FLAGS = 1;
    public static final int EBLE_LOCALNAME = 9;
    public static final int EBLE_MANDATA = 255;
    public  byte[] bridgeKey = null;
    /**
     * Empty by default; the scanner compares it, ignoring case, with the serial decoded from
     * manufacturer data when searching for a bridge.
     */
    public String bridgeSerialNumber = "";

    /**
    * The intent request code used when requesting the user to enable Bluetooth.
    */
    public  static final int REQUEST_ENABLE_BT = 1501;

    private static BLEUtils mInstance = null;

    private BLEScanner mBLEScanner;
    private BLEConnection mBLEConnection;

    /**
     * Only one caller listener is held, and each scan or Wi-Fi scan start replaces it, so only the
     * latest caller gets callbacks.
     */
    private OnBLEListener mCustomOnBLEListener;


    /**
     * Reads the adapter again on every call, so the result follows the current Bluetooth switch
     * state.
     */
    public boolean isBLEOn() {

        final BluetoothManager bluetoothManager = (BluetoothManager) AppSingleton.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // No Bluetooth adapter, or Bluetooth is not enabled
            return false;
        }
        return true;
    }

    /**
     * Any running scan is stopped and a new scanner is built with this object as its listener, so
     * a match is connected to here.
     */
    public void startBLEScan(String searchBLEDeviceName, OnBLEListener customOnBLEListener) {
        if (mBLEScanner != null) {
            mBLEScanner.stopBLEScan();
        }
        mCustomOnBLEListener = customOnBLEListener;
        mBLEScanner = new BLEScanner(this);
        mBLEScanner.setBleSearchDeviceName(searchBLEDeviceName);
        mBLEScanner.startBLEScan();
    }

    /**
     * No search name is set, so the scanner keeps its empty default and matches only a device
     * whose name is the empty string.
     */
    public void startBLEScan(OnBLEListener customOnBLEListener) {
        if (mBLEScanner != null) {
            mBLEScanner.stopBLEScan();
        }
        mCustomOnBLEListener = customOnBLEListener;
        mBLEScanner = new BLEScanner(this);
        mBLEScanner.startBLEScan();
    }

    /**
     * When no connection exists it returns false and leaves the listener unchanged; otherwise the
     * new listener receives the SSID results.
     */
    public boolean startWiFiScan(OnBLEListener wifiListener) {

        if (mBLEConnection == null) {
            Log.e(TAG, "No BLE connection established!");
            return false;
        }
        else {
            mCustomOnBLEListener = wifiListener;
            mBLEConnection.startSSIDScanCommand();
            return true;
        }
    }
    /**
     * Clears the TIP registration flag, stops any scan, and closes and unpairs the connection; the
     * scanner object and the caller listener are kept.
     */
    public void reset() {
        TIPHelper.bTIPTrackerRegistrationSent = false;
        if (mBLEScanner != null) {
            mBLEScanner.stopBLEScan();
        }
        if (mBLEConnection != null) {
            mBLEConnection.closeAndUnpair();
            mBLEConnection = null;
        }
    }

    /**
     * Needs an existing connection; unlike startWiFiScan, it does not check for one.
     */
    public void startSSIDScanCommand() {
        mBLEConnection.startSSIDScanCommand();
    }

    @Override
    public void onBLEScanFinished(@Nullable BluetoothDevice bluetoothDevice, @Nullable String errMessage) {

        // The caller is told first and a found device is connected afterwards; a null device, from
        // an error or a timeout, is only passed on.
        if (mCustomOnBLEListener != null){
            mCustomOnBLEListener.onBLEScanFinished(bluetoothDevice, errMessage);
        }

        if (bluetoothDevice != null) {

            Log.d(TAG, "APD BLE - Connecting to BLE Device");
            // Any earlier connection is closed and unpaired before the new one takes its place, so
            // at most one connection is held.
            if (mBLEConnection != null) {
                mBLEConnection.closeAndUnpair();
            }
            mBLEConnection = new BLEConnection(bluetoothDevice, AppSingleton.getInstance());
            mBLEConnection.connect();
        }
    }

    @Override
    public void onWiFiScanFinished(Set<SSIDResult> ssids) {
        Log.d(TAG, "APD BLE - calling onWiFiScanFinished in BLEUtils");

        if (mCustomOnBLEListener != null) {
            mCustomOnBLEListener.onWiFiScanFinished(ssids);
        }
    }

    @Override
    public void onTrackerInfoReceived(PetTrackerInfo trackerInfo) {
        Log.d(TAG, "APD BLE - calling onTrackerInfoReceived in BLEUtils");
        if (mCustomOnBLEListener != null){
            mCustomOnBLEListener.onTrackerInfoReceived(trackerInfo);
        }
    }

    /**
     * Walks the record as length-prefixed fields: a length byte, a type byte, then length minus
     * one data bytes. For example 02 01 06 gives length 2, type 1 and data 06, stores {1: "06"}
     * and moves index from 0 to 3. A later field of the same type overwrites an earlier one.
     */
    public Map<Integer, String> parseScanRecord(byte[] scanRecord) {
        Map<Integer, String> ret = new HashMap<Integer, String>();
        int index =  0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            // A zero length marks the end of the used part of the buffer. A length running past
            // the end, or a zero type, also stops parsing and keeps the copy in bounds.
            if (length == 0) break;
            if (length > scanRecord.length - index) break;

            int type = scanRecord[index] & 0xFF;
            if (type == 0) break;

            byte [] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
            // A field with a type but no data (length 1) is skipped.
            if (data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length * 2);
                for (byte bb : data.length - 1 >= 0 ? data : null)
                    stringBuilder.append(String.format("%02X", bb));

                ret.put(type, stringBuilder.toString());
                Log.d(TAG, "APD BLE - Parse Scan Results for field type: " + type + " string: " + stringBuilder.toString());
            }
            index += length;
        }
        return ret;
    }

    public byte[] getBridgeKey(){
        return bridgeKey;
    }
    public void setBridgeKey(byte[] bridgeKey) {
        this.bridgeKey = bridgeKey;
    }

    public String getBridgeSerialNumber() {
        return bridgeSerialNumber;
    }

    public void setBridgeSerialNumber(String bridgeSerialNumber) {
        this.bridgeSerialNumber = bridgeSerialNumber;
    }
}
