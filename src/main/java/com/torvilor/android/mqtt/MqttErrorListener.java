/*
 * Callback that receives the error message text of a failed connection.
 */
package com.torvilor.android.mqtt;

public interface MqttErrorListener {
    void onError(String errorMessage);
}
