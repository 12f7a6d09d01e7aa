/*
 * Callback for the single success or failure result of a connect.
 */
package com.torvilor.android.mqtt;

public interface MqttConnectedListener {
    void onConnectionFinished(boolean success, String errorMessage);
}
