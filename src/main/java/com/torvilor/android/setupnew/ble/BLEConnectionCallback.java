/*
 * Reports the final outcome of a GATT connection attempt.
 */
package com.torvilor.android.setupnew.ble;

public interface BLEConnectionCallback {
    void onConnectionSuccess();
    void onConnectionFailure();
}
