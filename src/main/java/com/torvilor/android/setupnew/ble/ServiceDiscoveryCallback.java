/*
 * Listener pair reporting service discovery success, or failure with an integer error code.
 */
package com.torvilor.android.setupnew.ble;

public interface ServiceDiscoveryCallback {
    void onServiceDiscoverySuccess();
    void onServiceDiscoveryFailure(int errorCode);
}
