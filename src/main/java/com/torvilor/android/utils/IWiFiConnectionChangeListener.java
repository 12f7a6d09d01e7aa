package com.torvilor.android.utils;

/**
 * Told by ConnectionChangeReceiver when the phone's Wi-Fi connection comes or goes.
 */
public interface IWiFiConnectionChangeListener {
    void onWiFiConnectionAvailable(boolean isConnected);
}
