/*
 * Serializable holder of one call's SIP login and doorbell identity: credentials, domain, port,
 * user id, peer URI, device name, doorbell id and notification id. parseSipCallInfo overlays
 * values from JSON, and the rest are plain accessors read by the call handler when it sets up the
 * account and notifications.
 */
package com.torvilor.android.sip;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONObject;

public class DoorbellCallInfo implements Serializable {

    /**
     * Doorbell name
     */
    @NonNull
    private String deviceName;

    /**
     * The Doorbell is ID
     */
    @NonNull
    private String doorbellUniqueId;

    /**
     * Set the notification id
     */
    private int notificationId;

    /**
     * Password to login
     */
    @NonNull
    private String password;

    /**
     * The port number
     */
    private int port = 5060;

    /**
     * The domain for the login
     */
    @NonNull
    private String domain;

    /**
     * The user login uri
     */
    @NonNull
    private String id;

    /**
     * The peer caller URI
     */
    @NonNull
    private String peerUri;

    /**
     * Each key is optional and a missing one keeps the current value, so a partial object such as
     * {"port":5070} changes only the port.
     */
    public void parseSipCallInfo(JSONObject json) {
        password = json.optString("password", password);
        // A value that cannot be read as an int keeps the current port, which starts at 5060.
        port = json.optInt("port", port);
        domain = json.optString("domain", domain);
        id = json.optString("id", id);
        peerUri = json.optString("peerUri", peerUri);
        deviceName = json.optString("deviceName", deviceName);
        // The doorbell id comes from "uniqueId", while "id" fills the SIP user id.
        doorbellUniqueId = json.optString("uniqueId", doorbellUniqueId);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(@NonNull String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(@NonNull String domain) {
        this.domain = domain;
    }

    /**
     * This SIP user id is the key for the holder map and for the doorbell notifications.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @NonNull
    public String getPeerUri() {
        return peerUri;
    }

    public void setPeerUri(@NonNull String peerUri) {
        this.peerUri = peerUri;
    }

    @NonNull
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(@NonNull String deviceName) {
        this.deviceName = deviceName;
    }

    @NonNull
    public String getDoorbellUniqueId() {
        return doorbellUniqueId;
    }

    public void setDoorbellUniqueId(@NonNull String doorbellUniqueId) {
        this.doorbellUniqueId = doorbellUniqueId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Stays 0 until setNotificationId is called.
     */
    public int getNotificationId() {
        return notificationId;
    }
}
