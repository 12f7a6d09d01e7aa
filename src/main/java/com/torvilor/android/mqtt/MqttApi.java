/*
 * Keeps one MqttConnection per endpoint string in a lazily created process-wide instance and
 * routes subscribe, listener, status and publish calls to it. subscribe creates the entry and
 * starts the connect, and removes the entry again if the connect fails. The listener and publish
 * methods therefore act only on endpoints that were subscribed and did not fail, and unsubscribe
 * removes and disconnects the entry.
 */
package com.torvilor.android.mqtt;

import java.util.HashMap;

public class MqttApi {
    private static MqttApi instance;
    private HashMap<String, MqttConnection> connections = new HashMap<>();

    public static MqttApi getInstance() {
        if(instance == null)
            instance = new MqttApi();

        return instance;
    }

    /**
     * Reuses the connection already stored for the endpoint. The listener is called only when a
     * connect is started here, so for an endpoint that is already connected it is never called.
     */
    public void subscribe(final String endPoint, final MqttConnectedListener listener) {
        MqttConnection connection = connections.get(endPoint);
        if(connection == null) {
            connection = new MqttConnection(endPoint);
            connections.put(endPoint, connection);
        }

        if(!connection.isConnected()) {
            connection.connect(new MqttConnectedListener() {
                @Override
                public void onConnectionFinished(boolean success, String errorMessage) {
                    // Dropping the failed connection means the next subscribe builds a new one.
                    if(!success)
                        connections.remove(endPoint);
                    if(listener != null)
                        listener.onConnectionFinished(success, errorMessage);
                }
            });
        }
    }

    public void unsubscribe(String endPoint) {
        MqttConnection connection = connections.remove(endPoint);
        if(connection != null)
            connection.disconnect();
    }

    /**
     * Does nothing for an endpoint that has no entry, so it must come after subscribe.
     */
    public void addConnectionListener(String endPoint, MqttConnectionChangedListener listener) {
        MqttConnection connection = connections.get(endPoint);
        if(connection != null)
            connection.addConnectionChangedListener(listener);
    }

    public void removeConnectionListener(String endPoint, MqttConnectionChangedListener listener) {
        MqttConnection connection = connections.get(endPoint);
        if(connection != null)
            connection.removeConnectionChangedListener(listener);
    }

    /**
     * Shares its name with the method above; the listener's type decides whether it receives
     * messages or status changes.
     */
    public void addConnectionListener(String endPoint, MqttMessageListener listener) {
        MqttConnection connection = connections.get(endPoint);
        if(connection != null)
            connection.addMessageListener(listener);
    }

    public void removeConnectionListener(String endPoint, MqttMessageListener listener) {
        MqttConnection connection = connections.get(endPoint);
        if(connection != null)
            connection.removeMessageListener(listener);
    }

    /**
     * True only once the connection is fully connected; an entry that is still connecting gives
     * false here and true from isSubscribing.
     */
    public boolean isSubscribed(String endPoint) {
        return connections.containsKey(endPoint) && connections.get(endPoint).isConnected();
    }

    public boolean isSubscribing(String endPoint) {
        return connections.containsKey(endPoint) && connections.get(endPoint).isConnecting();
    }

    /**
     * Returns false without sending when the endpoint has no connection or is not yet connected.
     */
    public boolean publish(String endPoint, String message) {
        MqttConnection connection = connections.get(endPoint);
        if(connection != null && connection.isConnected()) {
            connection.publish(message);
            return true;
        }
        return false;
    }
}
