/*
 * Realm-persisted per-user, per-device quick stream setting that keeps the mode as the name of a
 * DeviceCapabilities.AutoStreamOption constant. The typed getter and setter convert between that
 * string and the enum.
 */
package com.torvilor.android.Database;

import com.torvilor.android.capabilities.DeviceCapabilities;

import io.realm.RealmObject;

public class DatabaseModelQuickStreamData extends RealmObject  {

    /**
     * No primary key here, so Realm does not stop several records from sharing one user and device
     * id pair.
     */
    private String userId;
    private String deviceId;
    private String modeString;

    public DatabaseModelQuickStreamData(){

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModeString() {
        return modeString;
    }

    public void setModeString(String modeString) {
        this.modeString = modeString;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public DeviceCapabilities.AutoStreamOption getQuickStreamMode(){
        // Enum.valueOf throws IllegalArgumentException if the stored string names no constant, and
        // NullPointerException if it is still null.
        return DeviceCapabilities.AutoStreamOption.valueOf(modeString);
    }

    public void setQuickStreamMode(DeviceCapabilities.AutoStreamOption autoStreamMode) {
        // Stores name(), which getQuickStreamMode can read back; a null mode throws
        // NullPointerException here.
        modeString = autoStreamMode.name();
    }
}
