/*
 * Reports Wi-Fi pairing success, or failure with an error code.
 */
package com.torvilor.android.setupnew.ble;

public interface BridgeWiFiConnectionCallback {

	void onWiFiConnectionSuccess();
	void onWiFiConnectionFailure(int errorCode);
}
