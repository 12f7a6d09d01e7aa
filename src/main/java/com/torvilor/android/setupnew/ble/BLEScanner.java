/*
 * Scans BLE advertisements for one device, matched by advertised name against the model ID and by
 * a serial read from manufacturer data. startScan runs a low-latency scan and posts a timeout to
 * the main thread. Each result goes to parseScanResult, which decodes the raw advertisement with
 * parseScanRecord into hex fields keyed by type. The first match stops the scan and goes to
 * onScanSuccess. Bluetooth off, a scan failure or the timeout are reported through onScanFail.
 * mScanning blocks double starts and drops results after the scan has ended.
 */
package com.torvilor.android.setupnew.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEScanner {
    private static final String TAG = BLEScanner.class.getName();

    /**
     * Stops scanning after 2 minutes.
     */
    private static final long SCAN_PERIOD = 120000;

    // BLE Flags
    public static final int EBLE_FLAGS = 1;
    /**
     * Advertising data type codes used as keys in the map from parseScanRecord: 9 is the complete
     * local name and 255 is manufacturer-specific data.
     */
    public static final int EBLE_LOCALNAME = 9;
    public static final int EBLE_MANDATA = 255;

    private String mModelID;
    private String mSerialNum;
    /**
     * True from a successful startScan until stopScan, a scan failure or the timeout;
     * parseScanResult ignores results while it is false.
     */
    private boolean mScanning = false;
    /**
     * Main-looper handler that carries the timeout; stopScan clears all its messages so an old
     * timeout cannot fire after a stop.
     */
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BLEScannerCallback mListener;

    private BluetoothLeScanner mLeScanner;
    private ScanCallback mScanCallback;

    /**
     * Create a Bluetooth LE scanner
     *
     * @param modelId    the device name
     * @param serialNum  the device serial number
     * @param scannerCallback receives the scan result
     */
    public BLEScanner(@NonNull String modelId, @NonNull String serialNum, @NonNull BLEScannerCallback scannerCallback) {
        mModelID = modelId;
        mSerialNum = serialNum;
        // If the manager is missing, the constructor returns early and the adapter, handler,
        // listener and scan callback all stay null; startScan then stops at its adapter check
        // without calling back.
        final BluetoothManager bluetoothManager = (BluetoothManager) AppSingleton.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Cannot get BluetoothManager!");
            return;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler(Looper.getMainLooper());
        mListener = scannerCallback;

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Results with no scan record are dropped, because the serial can only come
                    // from the raw advertisement bytes.
                    if (result != null && result.getScanRecord() != null) {
                        parseScanResult(result.getDevice(), result.getScanRecord().getBytes());
                    }
                }

                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Each batched result takes the same path as a single result.
                    for (ScanResult result : results) {
                        if (result != null && result.getScanRecord() != null) {
                            parseScanResult(result.getDevice(), result.getScanRecord().getBytes());
                        }
                    }
                }

                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d(TAG, "Scan Failed. Error code " + errorCode);
                    // Clearing the flag lets startScan be called again after a failure.
                    mScanning = false;
                    if (mListener != null) {
                        mListener.onScanFail("Scan Failed. Error code " + errorCode);
                    }
                }
            };
    }

    public void startScan() {
        // A second call while scanning is ignored, so the same ScanCallback is not registered
        // twice.
        if (mScanning) {
            Log.w(TAG, "Already scanning");
            return;
        }
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "BLE disabled!");
            if (mListener != null) {
                mListener.onScanFail("BLE disabled");
            }
            return;
        }

        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(() -> {
            if (mScanning) {
                mScanning = false;
                mLeScanner.stopScan(mScanCallback);

                if (mListener != null) {
                    mListener.onScanFail("Scan timeout");
                }
            }
        }, SCAN_PERIOD);

        // Fetched only after the enabled check, since the LE scanner is only available while
        // Bluetooth is on.
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceName(mModelID)
                .build();
        // An empty filter list makes the system report every advertisement; matching by name
        // happens in parseScanResult instead.
        List filters = new ArrayList<>();

        final ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) // SCAN_MODE_LOW_POWER, SCAN_MODE_BALANCED, SCAN_MODE_LOW_LATENCY
                .build();

        mLeScanner.startScan(filters, scanSettings, mScanCallback);
        // Set only once startScan has returned; a later onScanFailed clears it again.
        mScanning = true;
        Log.d(TAG, "APD BLE - Scan started");
    }

    public void stopScan() {
        // Clearing the flag first makes any result still being delivered fail the mScanning check
        // in parseScanResult, so no second success is reported.
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null);
        mLeScanner.stopScan(mScanCallback);
        Log.d(TAG, "APD BLE - Scan stopped");
    }

    /**
     * Reads the serial number from the manufacturer data of the scan record and
     * reports the device once its name and serial number match the expected ones.
     */
    private void parseScanResult(BluetoothDevice device, byte[] scanResult) {
        // Device Name could be null
        String deviceName = device.getName();
        // The raw bytes are decoded here so that the advertised local name can stand in when the
        // system has no cached name for the device.
        Map scanRecordFields = parseScanRecord(scanResult);
        if (deviceName == null && scanRecordFields.get(BLEScanner.EBLE_LOCALNAME) != null) {
            deviceName = ConvertUtils.convertHexToString((String) scanRecordFields.get(BLEScanner.EBLE_LOCALNAME));
        }
        Log.d(TAG, "APD BLE - searching for device name: " + mModelID);
        Log.d("BLE", "APD BLE - Bluetooth Device Name: " + deviceName);
        // The mScanning check drops results that arrive after a match or a timeout.
        if (deviceName != null && mModelID.contentEquals(deviceName) && mScanning) {
            String bleFSN = "";
            String data = (String) scanRecordFields.get(BLEScanner.EBLE_MANDATA);
            // Manufacturer data is hex with two characters per byte: characters 6 to 31 are 26 hex
            // digits, that is 13 bytes after the first 3. ConvertUtils.convertHexToString turns
            // them into the serial text. Shorter data leaves bleFSN empty.
            if (data != null && data.length() >= 32) {
                bleFSN = ConvertUtils.convertHexToString(data.substring(6, 32));
            }

            Log.d(TAG, "APD Bridge - BLE Beacon FSN: " + bleFSN + " QR-Code FSN: " + mSerialNum);

            // The name must match exactly, while the serial comparison ignores letter case.
            if (deviceName.contentEquals(mModelID) && bleFSN.equalsIgnoreCase(mSerialNum)) {
                Log.d(TAG, "APD BLE - Found match!");
                // stopScan runs before the listener, so the scan and its timeout are already
                // cancelled when the caller acts on the device.
                stopScan();
                if (mListener != null) {
                    mListener.onScanSuccess(device);
                }
            }
        }

    }

    /**
     * Walks the advertisement as length-type-data structures and returns each structure's data as
     * an uppercase hex string keyed by its type; a later structure with the same type replaces an
     * earlier one. Example: bytes 02 01 06 05 09 41 42 43 44 give {1: "06", 9: "41424344"}.
     */
    public static Map<Integer, String> parseScanRecord(byte[] scanRecord) {
        HashMap fields = new HashMap();
        byte[] data = null;
        int i = 0;
        while (true) {
            // Parsing ends at the end of the array, at a zero length byte or at a zero type byte,
            // and returns whatever has been collected so far.
            if (i >= scanRecord.length) {
                return fields;
            }
            // length covers the type byte plus the data, so the data is length-1 bytes. A length of
            // 0 marks the end of the significant part.
            int length = scanRecord[(i++)] & 0xFF;
            if (length == 0) {
                return fields;
            }
            int type = scanRecord[(i++)] & 0xFF;
            if (type == 0) {
                return fields;
            }
            // The length byte counts the type byte too. If it claims more bytes than remain,
            // copyOfRange pads the copy with zeros, and i then moves past the array end, so the
            // loop stops on its next pass.
            int end = i + (length - 1);
            data = Arrays.copyOfRange(scanRecord, i, end);
            // A length of 1 means a type with no data; such a field is not put in the map.
            if (data != null && data.length > 0) {
                StringBuilder hexData = new StringBuilder(2 * data.length);
                for (int n = 0; n <= -1 + data.length; n++) {
                    // Formatter treats a negative byte as unsigned for %X, so 0xFF gives "FF"
                    // rather than a sign.
                    hexData.append(String.format("%02X", data[n]));
                }
                fields.put(Integer.valueOf(type), hexData.toString());
                Log.d(TAG, "APD BLE - Parse Scan Results for field type: " + type + " string: " + hexData.toString());
            }
            i = end;
        }
    }
}
