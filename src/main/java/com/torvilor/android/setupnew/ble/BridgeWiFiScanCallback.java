/*
 * Receives the set of networks found by a bridge scan.
 */
package com.torvilor.android.setupnew.ble;

import java.util.Set;

public interface BridgeWiFiScanCallback {

	void onWiFiScanFinished(Set<SSIDResult> scanResults);
}
