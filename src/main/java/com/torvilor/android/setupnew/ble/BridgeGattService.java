/*
 * Drives a bridge's Wi-Fi setup over a BLE GATT connection: it finds the bridge service, reads a
 * status word to pick a scan-result layout, runs a network scan and sends network credentials for
 * pairing. Each GATT result arrives through the overridden callbacks, which move the flow on by
 * issuing the next read or write. Credentials go out as a chain (mode, then SSID, then the
 * AES-encrypted key, then the pair command), each write sent from the previous write's callback,
 * so at most one of these writes is pending at a time. Scan and pairing progress come from polling
 * the status characteristic, on delayed main-looper posts for scanning and on a HandlerThread for
 * pairing. Results are reported through the two callback interfaces.
 */
package com.torvilor.android.setupnew.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.ConvertUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BridgeGattService extends BaseGattService {

	private static final String TAG = BridgeGattService.class.getName();

	/**
	 * Service found during discovery; every characteristic read and write goes through the service
	 * stored from it.
	 */
	private static final UUID UUID_BRIDGE_BLE_SERVICE = UUID.fromString("f52be440-fd7a-11e5-92bd-0002a5d5c51b");
	private static final UUID UUID_COMMAND = UUID.fromString("56972ec0-fd8e-11e5-a8e6-0002a5d5c51b");

	// This characteristic is for passing on SSIDScan results.
	private static final UUID UUID_SCAN_RESULTS = UUID.fromString("6bfc9400-1097-11e6-92ec-0002a5d5c51b");

	// This characteristic is for getting the Bridge's current status on SSIDScan, or connection pairing to WiFi network.
	private static final UUID UUID_STATUS = UUID.fromString("8e91e940-fd7b-11e5-874d-0002a5d5c51b");

	private static final UUID UUID_WIFI_SSID = UUID.fromString("f8ac14e0-fd7b-11e5-a056-0002a5d5c51b");

	// These are the needed characteristics for pairing with a WiFi network.
	private static final UUID UUID_WIFI_KEY = UUID.fromString("1ac29540-fd7c-11e5-aaf3-0002a5d5c51b");
	private static final UUID UUID_WIFI_MODE = UUID.fromString("de9ffda0-fd7b-11e5-b872-0002a5d5c51b");

	private static final UUID UUID_COMMAND_DESCRIPTOR_NOTIFICATION = UUID.fromString("00002900-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_STATUS_DESCRIPTOR_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


	/**
	 * Error codes for onWiFiConnectionFailure; this class itself raises only kError_BadRequest,
	 * while bridge-reported failures pass the raw code read from the status value.
	 */
	public final static short kError_NoError = 0;
	public final static short kError_BadSSID = 1;
	public final static short kError_AuthFailed = 2;
	public final static short kError_Unreachable = 3;
	public final static short kError_CannotClaim = 4;
	public final static short kError_BadRequest = 5;

	/**
	 * One-byte values for the mode characteristic, picked in connectToWiFi from the SSID_FLAG.
	 */
	private static final byte kNoSecurity = 0;
	private static final byte kWEP = 1;
	private static final byte kWPA2 = 2;

	/**
	 * Command bytes, sent as the first of two bytes to the command characteristic.
	 */
	private static final byte kCmd_Scan = 1;
	private static final byte kCmd_Pair = 2;
	private static final byte kCmd_Cancel = 3;
	private static final byte kCmd_Standalone = 4;

	/**
	 * Bit flags tested against the first status short; pairing polling stops once kStatus_Paired
	 * is set.
	 */
	private static final short kStatus_Pairing = 1;
	private static final short kStatus_Paired = 2;
	private static final short kStatus_Claiming = 4;
	private static final short kStatus_Claimed = 8;

	private BridgeWiFiConnectionCallback	mWifiConnectionCallback;
	private BridgeWiFiScanCallback		mWifiScanCallback;

	/**
	 * Keeps onServiceDiscoverySuccess to a single call, since every status read before a scan
	 * reaches that branch.
	 */
	private boolean          mServiceDiscovered = false;

	/**
	 * AES key used to encrypt the Wi-Fi password before it is written.
	 */
	private byte mBridgeKey[];

	/**
	 * Latest status short, set by each status read and polled by the pairing thread.
	 */
	private short mStatus = 0;
	/**
	 * Error code from bytes 2–3 of a status whose high bit is set; -1 until one arrives.
	 */
	private short mStatusErrorCode = -1;

	private String mWifiName;
	private String mWifiPassword;

	private SSIDResult.SSID_FLAG mWifiAuthentication;

	/**
	 * bSSIDScanStarted is true while a scan awaits results; bSSIDScanInitiated is set by the first
	 * startWiFiScan and never cleared, after which status reads are handled as scan or pairing
	 * progress; bSSIDResultsFirstBlock marks that the next results chunk carries the header;
	 * bSSIDIsScanV2 selects the results layout.
	 */
	private boolean bSSIDScanStarted = false;
	private boolean bSSIDResultsFirstBlock = true;
	private boolean bSSIDScanInitiated = false;
	private boolean bSSIDIsScanV2 = false;
	private SSIDResult ssidResult = null;

	/**
	 * Chunk count and V2 expected total size for the current results read; both are reset by
	 * startWiFiScan.
	 */
	private static int mNumPackets=0;
	private static int mExpectedMessageSize=0;

	/**
	 * Created per pairing attempt by startCheckForWiFiPairing and cleared by
	 * stopCheckForWiFiPairing.
	 */
	private HandlerThread mWiFiPairingThread;


	/**
	 * A null bridgeKey makes the key step return false, and the write chain then stops without any
	 * callback.
	 */
	public BridgeGattService(BLEConnectionCallback callback, byte[] bridgeKey) {
		super(callback);
		mBridgeKey = bridgeKey;
	}

	public String getWifiName() {
		return mWifiName;
	}

	public void setWifiName(String mWifiName) {
		this.mWifiName = mWifiName;
	}

	public String getWifiPassword() {
		return mWifiPassword;
	}

	public void setWifiPassword(String mWifiPassword) {
		this.mWifiPassword = mWifiPassword;
	}

	public SSIDResult.SSID_FLAG getWifiAuthentication() {
		return mWifiAuthentication;
	}

	/**
	 * connectToWiFi maps this flag to a mode byte; the name, password and flag must all be set
	 * before connectToWiFi.
	 */
	public void setSSIDFlag(SSIDResult.SSID_FLAG sSSIDFlag) {
		this.mWifiAuthentication = sSSIDFlag;
	}

	/**
	 * Moves the credential chain on by one step per completed write. A failed write on any of the
	 * three chain characteristics reports kError_BadRequest and ends the chain; completed writes
	 * to the command characteristic fall to the unhandled branch.
	 */
	@Override
	protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
		Log.d(TAG, "APD BLE - onCharacteristicWrite status: " + status);
		UUID charUUID = characteristic.getUuid();

		if (status != BluetoothGatt.GATT_SUCCESS && (charUUID.equals(UUID_WIFI_MODE)
				|| charUUID.equals(UUID_WIFI_SSID) || charUUID.equals(UUID_WIFI_KEY))) {
			Log.e(TAG, "APD BLE - onCharacteristicWrite failed for " + charUUID + " status: " + status);
			if (mWifiConnectionCallback != null) {
				mWifiConnectionCallback.onWiFiConnectionFailure(kError_BadRequest);
			}
			return;
		}

		if (charUUID.equals(UUID_WIFI_MODE)) {
			Log.d(TAG, "APD BLE - calling writeCharacteristicWifiSsid received write status to " + UUID_WIFI_MODE.toString());
			writeCharacteristicWifiSsid(getWifiName());
		} else if (charUUID.equals(UUID_WIFI_SSID)) {
			Log.d(TAG, "APD BLE - calling writeCharacteristicWifiKey received write status to " + UUID_WIFI_SSID.toString());
			writeCharacteristicWifiKey(getWifiPassword(), mBridgeKey);
		} else if (charUUID.equals(UUID_WIFI_KEY)) {
			Log.d(TAG, "APD BLE - calling sendAPPairCommand received write status to " + UUID_WIFI_KEY.toString());
			Log.d(TAG, "APD BLE - Sending command to pair with AP.");
			// The pair command goes out only after the key write completes, and polling starts
			// right after it is issued.
			writeCharacteristicCommand(mBluetoothService, kCmd_Pair);
			startCheckForWiFiPairing();
		} else {
			Log.e(TAG, "APD BLE - onCharacteristicWrite: Unhandled uuid " + charUUID);
		}
	}

	/**
	 * Only successful reads are processed; failures are just logged, so a failed status read
	 * during a scan ends the 2-second re-read loop.
	 */
	@Override
	protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		if(status == BluetoothGatt.GATT_SUCCESS) {
			Log.d(TAG, "APD BLE - onCharacteristicRead success");
			handleCharacteristicRead(characteristic);
		} else {
			if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				Log.d(TAG, "APD BLE - GATT_INSUFFICIENT_AUTHENTICATION");
			} else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
				Log.d(TAG, "APD BLE - GATT_INSUFFICIENT_ENCRYPTION");
			} else if (status == BluetoothGatt.GATT_FAILURE) {
				Log.d(TAG, "APD BLE - GATT_FAILURE");
			} else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
				Log.d(TAG, "APD BLE - GATT_READ_NOT_PERMITTED");
			} else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
				Log.d(TAG, "APD BLE - GATT_CONNECTION_CONGESTED");
			} else {
				Log.d(TAG, "APD BLE - onCharacteristicRead status not known: " + status);
			}
		}
	}

	/**
	 * Notifications are logged only; their values are not processed.
	 */
	@Override
	protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "APD BLE - onCharacteristicChanged: "+characteristic.getUuid().toString());
	}

	/**
	 * Picking the bridge service does not report success; that comes from the first status read,
	 * once the scanner version is known.
	 */
	@Override
	protected void onServicesDiscovered(int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.d(TAG, "APD BLE - onServicesDiscovered success");

			List<BluetoothGattService> services = mBluetoothGatt.getServices();
			if (services != null) {
				for ( BluetoothGattService service : services) {
					Log.d(TAG, "APD BLE Service UUID: "+service.getUuid().toString());
					for ( BluetoothGattCharacteristic chars : service.getCharacteristics() ) {
						Log.d(TAG, "APD BLE Characteristic UUID: "+chars.getUuid().toString());
					}
					if (UUID_BRIDGE_BLE_SERVICE.equals(service.getUuid())) {
						mBluetoothService = service;
						readCharacteristicStatus(mBluetoothService);
					}
				}
			}
		} else {
			Log.e(TAG, "APD BLE onServicesDiscovered failure: " + status);
			if (mServiceDiscoveryCallback != null) {
				mServiceDiscoveryCallback.onServiceDiscoveryFailure(status);
			}
		}
	}


	private void handleCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if ( UUID_COMMAND.equals(characteristic.getUuid()) ) {
			int format;
            final int charaProp = characteristic.getProperties();
            Log.d(TAG,"Command received");
            // Property bit 0x01 picks a 16-bit or 8-bit read; the value at offset 1 is only
            // logged.
            if ((charaProp & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(TAG,"Command format UINT16.");
            } else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(TAG,"Command format UINT8.");
            }
            final int command = characteristic.getIntValue(format, 1);
			Log.d(TAG, "Command is " + command);
        } else if ( UUID_STATUS.equals(characteristic.getUuid())) {
			final int charaProp = characteristic.getProperties();
			Log.d(TAG,"APD BLE - Bridge Status received");
			// The format bit is only logged; the status is parsed as the first two bytes in every
			// case.
			if ((charaProp & 0x01) != 0) {
				Log.d(TAG,"Status format UINT32.");
			} else {
				Log.d(TAG,"Status format UINT16.");
			}

			// A one-byte value is zero-padded by copyOfRange.
			ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(),0,2)); // big-endian by default. short -> 2 bytes
			wrapped.order(ByteOrder.BIG_ENDIAN);
			short num = wrapped.getShort();
			mStatus = num;
			String hexStatus = Integer.toHexString(num);

			Log.d(TAG, "APD BLE - Bridge Status received is: " + hexStatus);
			// Until startWiFiScan has run once on this instance, each status read only refreshes
			// the scanner version.
			if (bSSIDScanInitiated == false) {
				if ((num & 0x0040) == 0x0040) {
					bSSIDIsScanV2 = true;
					Log.d(TAG, "APD BLE - V2Scanner detected");
				} else {
					bSSIDIsScanV2 = false;
					Log.d(TAG, "APD BLE - V1Scanner detected");
				}
				if (mServiceDiscoveryCallback != null && !mServiceDiscovered) {
					mServiceDiscovered = true;
					mServiceDiscoveryCallback.onServiceDiscoverySuccess();
				}
			} else {
				// Branch order matters: while a scan is flagged, the scanning bit alone decides
				// between fetching results and re-polling, and the error and pairing bits are not
				// checked.
				if (bSSIDScanStarted && (num & 0x0010) != 0x0010) { 	// 0x0010 is for scanning.
					bSSIDScanStarted = false;
					Log.d(TAG,"APD BLE - calling readCharacteristicScanResults");
					readCharacteristicScanResults(mBluetoothService);
				} else if (bSSIDScanStarted) { //we are still in scanning process - read status again (in 2 sec)
					// Re-polls every 2 s on the main looper for as long as bit 0x0010 stays set.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							readCharacteristicStatus(mBluetoothService);
						}
					}, 2000);
				} else if ((num & 0x8000) != 0) { // returned status is an error status
					// High bit set: bytes 2–3 hold a big-endian error code, which is stored and
					// sent to the connection callback.
					Log.d(TAG,"APD BLE - status returned an error");
					wrapped = ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(),2, 4)); // big-endian by default. short -> 2 bytes
					wrapped.order(ByteOrder.BIG_ENDIAN);
					num = wrapped.getShort();
					mStatusErrorCode = num;
					Log.d(TAG,"APD BLE - error code "+mStatusErrorCode);
					if (bSSIDScanStarted == false && mWifiConnectionCallback != null) {
						mWifiConnectionCallback.onWiFiConnectionFailure(mStatusErrorCode);
					}
				} else if ((bSSIDScanStarted == false) && ((num & kStatus_Pairing) == kStatus_Pairing)) {
					// Pairing is tested before Paired, so a status of 0x0003 only logs here, while
					// 0x0002 reports success.
					Log.d(TAG,"APD BLE - Pairing with WiFi");
				} else if ((bSSIDScanStarted == false) &&
							((num & kStatus_Paired) == kStatus_Paired)){
					Log.d(TAG, "APD BLE - WiFi Paired");
					// Ends the polling thread before reporting success.
					stopCheckForWiFiPairing();
					if (mWifiConnectionCallback != null) {
						Log.d(TAG, "Calling onWiFiConnectionSuccess");
						mWifiConnectionCallback.onWiFiConnectionSuccess();
					}
				} else {
					Log.d(TAG,"APD BLE - unhandled status");
				}
			}

        } else if ( UUID_SCAN_RESULTS.equals(characteristic.getUuid()) ) {
			Log.d(TAG,"APD BLE - Calling parseScanResults for Bridge WiFi Networks");
			parseScanResults(characteristic.getValue());
		}
	}

	/**
	 * Appends each chunk to the accumulated buffer, then either requests the next chunk or parses
	 * the whole buffer and reports the networks.
	 */
	private void parseScanResults(byte[] data) {
		if(ssidResult == null) {
			ssidResult = SSIDResult.getInstance();
		}

		mNumPackets++;

		//reset the number of SSIDs if it is first scan result data
		if (bSSIDResultsFirstBlock == true && data.length >= 4) {

			// The header is read only from a first chunk of at least 4 bytes; a shorter first
			// chunk leaves the flag set, so the next chunk is read as the header.
			int startOffset = 0;
			int endOffset = 2;

			// V1 layout: count in bytes 0–1. V2 layout: total message size in bytes 0–1 and count
			// in bytes 2–3, both little-endian.
			if ( bSSIDIsScanV2 ) {
				startOffset = 2;
				endOffset = 4;

				// First 2 bytes are expected message size.
				ByteBuffer wrappedMessageSize = ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 2)); // big-endian by default. short -> 2 bytes
				wrappedMessageSize.order(ByteOrder.LITTLE_ENDIAN);
				mExpectedMessageSize = wrappedMessageSize.getShort();
			}

			ByteBuffer unsignedIntegerWrapped = ByteBuffer.wrap(Arrays.copyOfRange(data, startOffset, endOffset)); // big-endian by default. short -> 2 bytes
			unsignedIntegerWrapped.order(ByteOrder.LITTLE_ENDIAN);
			ssidResult.setNumSSIDs(unsignedIntegerWrapped.getShort());

			bSSIDResultsFirstBlock = false;
		}

		// Grows the buffer by copying the old bytes and this chunk into a new array of the
		// combined length, e.g. 512 + 200 = 712.
		int lastIndex = ssidResult.getAccumulativeSSIDScanResults().length;
		int additionalBytes = data.length;

		byte[] originalData = new byte[lastIndex];
		originalData = Arrays.copyOfRange(ssidResult.getAccumulativeSSIDScanResults(), 0, lastIndex);
		ssidResult.setAccumulativeSSIDScanResults(new byte[lastIndex + additionalBytes]);

		for (int i = 0; i < lastIndex; i++) {
			ssidResult.accumulativeSSIDScanResults[i] = originalData[i];
		}
		for (int i = 0; i < additionalBytes; i++) {
			ssidResult.accumulativeSSIDScanResults[lastIndex + i] = data[i];
		}


		Log.d(TAG,"APD BLE - Scan Results has additionalBytes: " + additionalBytes);
		// A full 512-byte chunk means more may follow unless the V2 total equals chunks × 512.
		// With a total of 1100, chunk 1 (512 ≠ 1100) and chunk 2 (1024 ≠ 1100) each trigger
		// another read, and a 76-byte chunk 3 ends it; with 1024, chunk 2 ends it. In V1 the total
		// stays 0, so only a chunk under 512 bytes ends the read.
		if ((additionalBytes >= 512) && (mExpectedMessageSize != (mNumPackets * 512)) ) {
			readCharacteristicScanResults(mBluetoothService);
		} else {
			// Parse the accumulated results.
			ssidResult.parse(bSSIDIsScanV2, ssidResult.accumulativeSSIDScanResults);

			Log.d(TAG,"APD BLE - Adding SSID List to Set");
			// Duplicates collapse according to SSIDResult's equals and hashCode.
			final Set<SSIDResult> ssids = new HashSet<>();
			for (SSIDResult sr : ssidResult.ssidList) {
				ssids.add(sr);
			}

			Log.d(TAG,"APD BLE - calling onWiFiScanFinished in BLEConnection");
			// mWifiScanCallback is set by startWiFiScan, which must run before results arrive.
			mWifiScanCallback.onWiFiScanFinished(ssids);
		}
	}

	/**
	 * Resets scan state, sends the scan command and issues the first status read 8 s later on the
	 * main looper; further reads follow from handleCharacteristicRead. Needs mBluetoothService
	 * from service discovery.
	 */
	public void startWiFiScan(@NonNull BridgeWiFiScanCallback callback) {
		mWifiScanCallback = callback;
		SSIDResult.getInstance().reset();
		writeCharacteristicCommand(mBluetoothService, kCmd_Scan);
		bSSIDScanStarted = true;
		bSSIDScanInitiated = true;
		bSSIDResultsFirstBlock = true;
		mNumPackets = 0;
		mExpectedMessageSize = 0;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				readCharacteristicStatus(mBluetoothService);
			}
		}, 8000);
	}

	/**
	 * Each completed read reaches parseScanResults through onCharacteristicRead.
	 */
	private void readCharacteristicScanResults(BluetoothGattService service) {
		BluetoothGattCharacteristic scanResultsChara = service.getCharacteristic(UUID_SCAN_RESULTS);
		boolean result = mBluetoothGatt.readCharacteristic(scanResultsChara);
		Log.d(TAG,"APD BLE - Bridge read Scan Results issued with result: "+result);
	}

	/**
	 * Writes the SSID as UTF-8 bytes and returns false without writing if encoding throws; the
	 * caller in onCharacteristicWrite does not check the result.
	 */
	private boolean writeCharacteristicWifiSsid(String wifi_ssid) {
		Log.d(TAG,"APD BLE - Try to write wifi ssid characteristic: " + wifi_ssid);


		BluetoothGattCharacteristic wifiSsidChara = mBluetoothService.getCharacteristic(UUID_WIFI_SSID);

		byte[] value = {};
		try {
        // need to properly convert to UTF8
			value = wifi_ssid.getBytes("UTF-8");
			Log.d(TAG,"APD BLE - SSID as byte array length: " + value.length + " ssid: " + new String(value));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,"Exception when getting bytes of SSID.");
			return false;
		}
		wifiSsidChara.setValue(value);
		boolean result = mBluetoothGatt.writeCharacteristic(wifiSsidChara);
		Log.d(TAG,"APD BLE - Bridge write SSID issued with result: "+result);
		return result;
	}



	/**
	 * Encrypts the password with bridgeKey and writes the ciphertext; returns false without
	 * writing when encryption throws or yields null.
	 */
	public boolean writeCharacteristicWifiKey(String wifi_key, byte[] bridgeKey) {
		Log.d(TAG,"APD BLE - Try to write wifi key characteristic");


		BluetoothGattCharacteristic wifiKeyChara = mBluetoothService.getCharacteristic(UUID_WIFI_KEY);

		byte[] value = {};
		try {
			Log.d(TAG,"APD BLE calling encryptWifiKeyWithCert");
        	value = encryptWifiKeyWithCert(bridgeKey, wifi_key);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,"APD BLE - Exception when getting bytes array for wifi key.");
			return false;
		}
		if(value == null ) {
			Log.d(TAG,"APD BLE - wifi key value is null!");
			return false;
		}

		Log.d(TAG,"APD BLE setValue for WiFi Key");
		wifiKeyChara.setValue(value);
		Log.d(TAG,"APD BLE writeCharacteristic for WiFi key");
		boolean result = mBluetoothGatt.writeCharacteristic(wifiKeyChara);
		Log.d(TAG,"APD BLE - Wifi Key written with result: "+result);
		return result;
	}

	/**
	 * Encrypts the password's default-charset bytes with AES/CBC/PKCS5Padding, so the output is
	 * the length rounded up to the next multiple of 16, e.g. 10 bytes give 16 and 16 bytes give
	 * 32. Returns null for a null key or any exception, such as a key length AES rejects.
	 */
	private byte[] encryptWifiKeyWithCert(byte[] bridgeKey, String wifi_key) {
		if( bridgeKey == null ) {
			Log.e(TAG,"APD BLE - Bridge key is null");
			return null;
		}
		try {
			Log.d(TAG, "APD BLE - calling Cipher with enc algorithm");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			Log.d(TAG, "APD BLE calling SecretKeySpec with bridgeKey length: "+bridgeKey.length);
			SecretKeySpec key = new SecretKeySpec(bridgeKey, "AES");

			Log.d(TAG, "APD BLE calling cipher.init with Mode, Key, and IV");
			byte[] ivbyte = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivbyte));

			byte[] wifiKeyByte = wifi_key.getBytes();
			Log.d(TAG,"APD BLE - calling cipher.doFinal to encrypt.");
			byte[] encrypted = cipher.doFinal(wifiKeyByte);
			Log.d(TAG,"APD BLE - encryptedWifiKey in HEX: " + ConvertUtils.bytesToHexString(encrypted));

			return encrypted;
			} catch (Exception E) {
			E.printStackTrace();
			Log.e(TAG,"APD BLE - Exception when encrypting wifi key");
		}

	return null;
	}


	/**
	 * Writes the one-byte mode; its completion in onCharacteristicWrite starts the SSID write.
	 */
	private boolean writeCharacteristicWiFiMode(BluetoothGattService service, byte wifiMode) {
		if (mBluetoothGatt == null) {
			Log.e(TAG,"APD BLE - No BluetoothGatt connection!");
			return false;
		}

		BluetoothGattCharacteristic charWiFiMode = service.getCharacteristic(UUID_WIFI_MODE);
		byte[] value = {wifiMode};
		charWiFiMode.setValue(value);
		boolean result = mBluetoothGatt.writeCharacteristic(charWiFiMode);
		Log.d(TAG,"APD BLE - Bridge write WiFi Mode issued with result: "+result);
		return result;
	}


	/**
	 * Starts the credential chain. A null or unmatched flag writes nothing, and the callback is
	 * then never called.
	 */
	public void connectToWiFi(@NonNull BridgeWiFiConnectionCallback callback){
		Log.d(TAG,"APD BLE - connectToWiFi: setting Bridge WiFi Mode to: " + (mWifiAuthentication != null ? mWifiAuthentication.name() : ""));
		mWifiConnectionCallback = callback;
		boolean result = false;
		if (mWifiAuthentication == SSIDResult.SSID_FLAG.no_security) {
			result = writeCharacteristicWiFiMode(mBluetoothService, kNoSecurity);
		} else if (mWifiAuthentication == SSIDResult.SSID_FLAG.wep) {
			result = writeCharacteristicWiFiMode(mBluetoothService, kWEP);
		} else if (mWifiAuthentication == SSIDResult.SSID_FLAG.wpa2) {
			result = writeCharacteristicWiFiMode(mBluetoothService, kWPA2);
		}

		Log.d(TAG,"APD BLE - connectToWiFi: Set Bridge WiFi issued with result: " + result);
	}

	/**
	 * Polls status from a new HandlerThread with up to 200 reads 100 ms apart, about 20 s of sleep
	 * in all. It stops early once mStatus, set by the read callback, shows the Paired bit, and the
	 * thread's looper then quits.
	 */
	private void startCheckForWiFiPairing(){
		Log.d(TAG,"APD BLE - startCheckForWiFiPairing");
		mWiFiPairingThread = new HandlerThread("WiFiPairingThread");
		mWiFiPairingThread.start();
		int pairingAttempts = 200;
		new Handler(mWiFiPairingThread.getLooper()).post(() -> {
			for (int i = 0; i < pairingAttempts; i++) {
				readCharacteristicStatus(mBluetoothService);
				if ((mStatus & kStatus_Paired) == kStatus_Paired) {
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Looper.myLooper().quitSafely();
		});
	}

	/**
	 * Does nothing when no polling thread is set; otherwise quits its looper and clears the field.
	 */
	private void stopCheckForWiFiPairing() {
		if(mWiFiPairingThread != null) {
			mWiFiPairingThread.quitSafely();
			mWiFiPairingThread = null;
		}
	}

	/**
	 * The result arrives in handleCharacteristicRead, which drives discovery, scan and pairing
	 * progress.
	 */
	private void readCharacteristicStatus(BluetoothGattService service){
		BluetoothGattCharacteristic charaStatus = service.getCharacteristic(UUID_STATUS);
		if(mBluetoothGatt == null){
			return;
		}
		mBluetoothGatt.readCharacteristic(charaStatus);
	}

	/**
	 * Writes two bytes, the command then 0; the writeable-property check only logs, and the write
	 * is issued either way.
	 */
	private void writeCharacteristicCommand(BluetoothGattService service, byte command){
		BluetoothGattCharacteristic charaCommand = service.getCharacteristic(UUID_COMMAND);
		final int charaProp = charaCommand.getProperties();
		if ((charaProp
				& (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
			Log.d("BLE","Command Characteristics is Writeable");
		} else {
			Log.d("BLE","Command Characteristics is NOT Writeable");
		}
		byte[] value = {command, 0};
		charaCommand.setValue(value);
		boolean result = mBluetoothGatt.writeCharacteristic(charaCommand);
		Log.d(TAG,"APD BLE - Sent Bridge cmd: " + command +" with result: " + result);
	}

}
