package com.torvilor.android.utils;

/**
 * Told by ConnectionChangeReceiver of every connectivity broadcast.
 */
public interface IConnectionChangeListener {
    void onConnectionChanged(ConnectionStatus connectionStatus);
}
