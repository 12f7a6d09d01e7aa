/*
 * Callback for each incoming MQTT message, decoded as UTF-8 text.
 */
package com.torvilor.android.mqtt;

public interface MqttMessageListener {
    void onMqttMessage(String message);
}
