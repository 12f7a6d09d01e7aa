/*
 * Callback for each CONNECTION_STATUS change of a connection.
 */
package com.torvilor.android.mqtt;

public interface MqttConnectionChangedListener {
    void onConnectionStatusChanged(MqttConnection.CONNECTION_STATUS status);
}
