/*
 * Stores one user's smart-device settings as a Realm object and converts between it and the
 * UserSmartDevice value type. The record holds the user id, which is the primary key, a geo flag,
 * a push token, and push and VoIP-push flags. Every public getter, setter and conversion goes
 * through the realmGet$/realmSet$ pair of its field rather than touching the field. This lets a
 * subclass that implements RealmObjectProxy intercept each read and write. On a plain instance the
 * pair just reads or writes the backing field.
 */
package com.torvilor.android.Database;

import com.torvilor.android.account.UserSmartDevice;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_torvilor_android_Database_DatabaseModelUserSmartDeviceDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class DatabaseModelUserSmartDeviceData extends RealmObject
        implements com_torvilor_android_Database_DatabaseModelUserSmartDeviceDataRealmProxyInterface {

    /**
     * Primary key of the Realm table, so each stored row has a distinct userId.
     */
    @PrimaryKey
    private String userId;
    private boolean isGeoEnabled;

    private String pushToken;

    private boolean isPushNotificationEnabled;
    private boolean isVoipPushNotificationEnabled;


    /**
     * Realm needs a public no-argument constructor. When the instance is a proxy, its object
     * context is injected before any accessor can run.
     */
    public DatabaseModelUserSmartDeviceData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies all five values from the device through the realmSet$ methods, so a proxy sees each
     * write.
     */
    public DatabaseModelUserSmartDeviceData(UserSmartDevice device) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // A null device is not an error. The object keeps Java defaults: null userId and
        // pushToken, and all three flags false.
        if (device == null) {
            return;
        }

        realmSet$userId(device.getUserId());
        realmSet$isGeoEnabled(device.isGeoEnabled());
        realmSet$pushToken(device.getPushToken());
        realmSet$isPushNotificationEnabled(device.isPushNotificationEnabled());
        realmSet$isVoipPushNotificationEnabled(device.isVoipPushNotificationEnabled());
    }

    /**
     * Public accessors delegate to realmGet$/realmSet$ instead of the fields, so overriding those
     * methods is enough to change where values are read and written.
     */
    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public boolean isGeoEnabled() {
        return realmGet$isGeoEnabled();
    }

    public void setGeoEnabled(boolean geoEnabled) {
        realmSet$isGeoEnabled(geoEnabled);
    }

    public String getPushToken() {
        return realmGet$pushToken();
    }

    public void setPushToken(String pushToken) {
        realmSet$pushToken(pushToken);
    }

    public boolean isPushNotificationEnabled() {
        return realmGet$isPushNotificationEnabled();
    }

    public void setPushNotificationEnabled(boolean pushNotificationEnabled) {
        realmSet$isPushNotificationEnabled(pushNotificationEnabled);
    }

    public boolean isVoipPushNotificationEnabled() {
        return realmGet$isVoipPushNotificationEnabled();
    }

    public void setVoipPushNotificationEnabled(boolean voipPushNotificationEnabled) {
        realmSet$isVoipPushNotificationEnabled(voipPushNotificationEnabled);
    }

    /**
     * Reverse of the copy constructor. It builds a fresh UserSmartDevice from the current values
     * in the constructor's argument order, so a round trip keeps all five values.
     */
    public UserSmartDevice getUserSmartDevice() {
        return new UserSmartDevice(realmGet$userId(), realmGet$isGeoEnabled(), realmGet$pushToken(),
                realmGet$isPushNotificationEnabled(), realmGet$isVoipPushNotificationEnabled());
    }

    /**
     * The realmGet$/realmSet$ methods implement the generated proxy interface. In this class each
     * one only reads or assigns its field.
     */
    @Override
    public boolean realmGet$isGeoEnabled() {
        return isGeoEnabled;
    }

    @Override
    public boolean realmGet$isPushNotificationEnabled() {
        return isPushNotificationEnabled;
    }

    @Override
    public boolean realmGet$isVoipPushNotificationEnabled() {
        return isVoipPushNotificationEnabled;
    }

    @Override
    public String realmGet$pushToken() {
        return pushToken;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$isGeoEnabled(boolean isGeoEnabled) {
        this.isGeoEnabled = isGeoEnabled;
    }

    @Override
    public void realmSet$isPushNotificationEnabled(boolean isPushNotificationEnabled) {
        this.isPushNotificationEnabled = isPushNotificationEnabled;
    }

    @Override
    public void realmSet$isVoipPushNotificationEnabled(boolean isVoipPushNotificationEnabled) {
        this.isVoipPushNotificationEnabled = isVoipPushNotificationEnabled;
    }

    @Override
    public void realmSet$pushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }
}
