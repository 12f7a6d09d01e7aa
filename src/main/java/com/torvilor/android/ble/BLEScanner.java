/*
 * Runs a Bluetooth LE scan on the system adapter and sends each result through parseScanResult. It
 * picks the pre-Lollipop adapter callback or the Lollipop scanner API by SDK level. A scan starts
 * with startBLEScan and ends in one of three ways: early on a match, through stopBLEScan, or by a
 * timer on the main looper after SCAN_PERIOD. The mScanning flag is shared by the callbacks, the
 * timer and the stop path, and decides which results still count. Each outcome reaches the
 * OnBLEListener as either a device with a null message or a null device with a message.
 */
package com.torvilor.android.ble;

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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torvilor.android.logger.Log;
import com.torvilor.android.tip.TIPHelper;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEScanner {

	public static final String TAG = BLEScanner.class.getName();

	// Stops scanning after 2 minutes.
	private static final long SCAN_PERIOD = 120000;

	/**
	 * Taken from the system BluetoothManager in the constructor; it may be null on hardware
	 * without Bluetooth, which startBLEScan checks before scanning.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from a scan start until its stop, timeout or failure; results that arrive while it is
	 * false are ignored by parseScanResult.
	 */
	public boolean mScanning = false;
	/**
	 * Bound to the main looper, so the timeout Runnable runs on the UI thread.
	 */
	private Handler mHandler;

	/**
	 * The advertised name must equal this exactly, and contentEquals is case sensitive; set it
	 * through setBleSearchDeviceName before startBLEScan.
	 */
	public String bleSearchDeviceName = "";

	/**
	 * Only one of the two callbacks is built, chosen by SDK level; scanBLEDevice uses the same
	 * version test, so it always passes the one that exists.
	 */
	private ScanCallback mScanCallback;
	/**
	 * Fetched on each Lollipop-or-later start and reused by the stop and timeout paths.
	 */
	private BluetoothLeScanner mLeScanner;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;

	private OnBLEListener mOnBLEListener;

	public BLEScanner(OnBLEListener onBLEListener) {

		final BluetoothManager bluetoothManager = (BluetoothManager) AppSingleton.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mHandler = new Handler(Looper.getMainLooper());

		mOnBLEListener = onBLEListener;

		// Below Lollipop the legacy adapter callback hands over the raw advertising bytes
		// directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mLeScanCallback =
					new BluetoothAdapter.LeScanCallback() {
						@Override
						public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
							parseScanResult(device, scanRecord);
						}
					};
		} else {
			mScanCallback = new ScanCallback() {
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					Log.d(TAG, "onScanResult");
					// Single and batched results are both reduced to the device and its raw
					// advertising bytes.
					parseScanResult(result.getDevice(), result.getScanRecord().getBytes());
				}

				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);
					Log.d(TAG, "onBatchScanResult");
					for (ScanResult sr : results) {
						parseScanResult(sr.getDevice(), sr.getScanRecord().getBytes());
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					Log.d(TAG, "Scan Failed. Error code " + errorCode);
					// Clearing the flag here turns the pending timeout into a no-op, so the
					// listener hears about this scan only once.
					mScanning = false;
					if (mOnBLEListener != null) {
						mOnBLEListener.onBLEScanFinished(null, "Scan Failed. Error code " + errorCode);
					}
				}
			};
		}
	}

	public void startBLEScan() {

		// A second start while a scan is running only logs; it restarts neither the timer nor the
		// scan.
		if (!mScanning) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

				scanBLEDevice(bleSearchDeviceName, true);

			} else {
				Log.e(TAG, "BLE disabled!");
				if (mOnBLEListener != null) {
					mOnBLEListener.onBLEScanFinished(null, "BLE disabled");
				}
			}
		} else {
			Log.e(TAG, "Already scanning!");
		}
	}

	public void stopBLEScan() {

		if (mScanning) {
			scanBLEDevice(bleSearchDeviceName, false);
		}
		else {
			Log.e(TAG, "Already scanning!");
		}
	}


	private void scanBLEDevice(String deviceName, boolean isEnabled) {

		if (isEnabled) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mScanning) {
						mScanning = false;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
						}
						else {
							mLeScanner.stopScan(mScanCallback);
						}
						if (mOnBLEListener != null) {
							mOnBLEListener.onBLEScanFinished(null, "No device found.");
						}
					}
				}
			}, SCAN_PERIOD);

			// Set before the scan starts so that results arriving at once already pass the
			// mScanning check.
			mScanning = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
				ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(deviceName).build();
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				// Low-latency mode trades battery for faster discovery during the limited scan
				// window.
				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				mLeScanner.startScan(filters, settings, mScanCallback);

			} else {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			// The flag is cleared before the platform stop call, so any result delivered meanwhile
			// is ignored.
			mScanning = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mLeScanner.stopScan(mScanCallback);
			}
			else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}

	}

    /**
     * Matches a result against bleSearchDeviceName and falls back to the advertised local name
     * (type 9, read from its hex text) when the device reports no name. A match ends the scan and
     * hands the device to the listener.
     */
    private void parseScanResult(final BluetoothDevice device, byte[] scanRecord) {
		String deviceName = device.getName();
		// Each advertising field comes back as an uppercase hex string keyed by its type, so text
		// fields must be converted back before comparison.
		Map<Integer, String> scanRecordMap = BLEUtils.getInstance().parseScanRecord(scanRecord);

		if (deviceName == null && scanRecordMap.get(BLEUtils.EBLE_LOCALNAME) != null){
			deviceName = TIPHelper.convertHexToString(scanRecordMap.get(BLEUtils.EBLE_LOCALNAME));
		}

		Log.d(TAG, "APD BLE - searching for device name: " + bleSearchDeviceName);

		Log.d("BLE","APD BLE - Bluetooth Device Name: " + deviceName);
		// Three conditions must all hold: a name is known, it matches exactly, and the scan is
		// still running; results that arrive after a stop are dropped here.
		if ((deviceName != null) && (bleSearchDeviceName.contentEquals(deviceName)) && mScanning){

			String searchDeviceName = "PT1000";
			if ("prod".equalsIgnoreCase("dev")){
				final String appPrefName = "Phoenix";
				SharedPreferences settings = AppSingleton.getInstance().getSharedPreferences(appPrefName, Context.MODE_PRIVATE);
				String settingsTrackerName = settings.getString(Constants.PREFERENCES_NAMES.testTrackerDeviceName.name(),"");
				if (!settingsTrackerName.equalsIgnoreCase("")){
					searchDeviceName = settingsTrackerName;
				}
			}

			// manStr stays empty unless the manufacturer data has at least 32 hex characters (16
			// bytes). Characters 6 to 31 skip the first three bytes and decode the next thirteen
			// as text.
			String manStr = "";
			String manDataStr = scanRecordMap.get(BLEUtils.EBLE_MANDATA);
			if (manDataStr != null) {
				if (manDataStr.length() >= 32) {
					manStr = manDataStr.substring(6, 32);
					manStr = TIPHelper.convertHexToString(manStr);
				}
			}

			Log.d(TAG,"APD Bridge - BLE Beacon FSN: " + manStr + " QR-Code FSN: " + BLEUtils.getInstance().getBridgeSerialNumber());
			// The bridge path accepts the device only when the decoded serial equals the one
			// stored in BLEUtils, ignoring case; if it differs the else branch also fails its name
			// test, so the scan keeps running.
			if ((bleSearchDeviceName.contentEquals("ABB1000")) && (manStr.equalsIgnoreCase(BLEUtils.getInstance().getBridgeSerialNumber()))) {
				// The scan is stopped before the listener is told, so mScanning is already false
				// when the listener runs.
				scanBLEDevice(bleSearchDeviceName, false);
				if (mOnBLEListener != null) {
					mOnBLEListener.onBLEScanFinished(device, null);
				}
			}
			else {
				if ((bleSearchDeviceName.contentEquals(searchDeviceName)) && (scanRecordMap.get(BLEUtils.EBLE_MANDATA) != null)) {
					try {
						// Takes the same 13-byte slice as above. A payload shorter than 32 hex
						// characters throws here, before mScanning is cleared, so the exception is
						// caught and the scan continues.
						String newManStr = manDataStr.substring(6, 32);
						mScanning = false;
						// The decoded serial is cached on VuezoneModel before the listener is
						// called.
						VuezoneModel.setCachedTrackerSN(TIPHelper.convertHexToString(newManStr));
						Log.d(TAG, "APD BLE - Device Manufacturer Info: " + newManStr + " SN: " + VuezoneModel.getCachedTrackerSN());


						scanBLEDevice(bleSearchDeviceName, false);
						if (mOnBLEListener != null) {
							mOnBLEListener.onBLEScanFinished(device, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public String getBleSearchDeviceName() {
		return bleSearchDeviceName;
	}

	public void setBleSearchDeviceName(String searchName) {
		this.bleSearchDeviceName = searchName;
	}

}
