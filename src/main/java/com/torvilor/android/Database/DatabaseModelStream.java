/*
 * Realm-persisted per-user, per-device stream record holding a StreamModel.State as its constant
 * name together with an always-listening flag. The typed state getter and setter convert between
 * that string and the enum.
 */
package com.torvilor.android.Database;

import com.torvilor.android.stream.StreamModel;

import io.realm.RealmObject;

public class DatabaseModelStream extends RealmObject {

    /**
     * No primary key is declared, so Realm does not stop several records from sharing one device
     * and user pair.
     */
    private String deviceId;
    private String userId;
    private String stateString;
    /**
     * A Java boolean field, so it is false until setAlwaysListening is called.
     */
    private boolean isAlwaysListening;

    public DatabaseModelStream() {

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStateString() {
        return stateString;
    }

    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    public StreamModel.State getState(){
        // Enum.valueOf throws IllegalArgumentException for a string that names no State constant
        // and NullPointerException while stateString is null.
        return StreamModel.State.valueOf(stateString);
    }

    public void setState(StreamModel.State state) {
        // A null state throws NullPointerException here, because name() is called on it.
        stateString = state.name();
    }

    public boolean isAlwaysListening() {
        return isAlwaysListening;
    }

    public void setAlwaysListening(boolean alwaysListening) {
        isAlwaysListening = alwaysListening;
    }
}
