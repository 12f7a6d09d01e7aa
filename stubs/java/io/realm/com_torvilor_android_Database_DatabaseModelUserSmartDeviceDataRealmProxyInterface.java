/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): the accessor interface
 * Realm's annotation processor generates for DatabaseModelUserSmartDeviceData, written from its
 * fields.
 */
package io.realm;

public interface com_torvilor_android_Database_DatabaseModelUserSmartDeviceDataRealmProxyInterface {
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public boolean realmGet$isGeoEnabled();
    public void realmSet$isGeoEnabled(boolean value);
    public String realmGet$pushToken();
    public void realmSet$pushToken(String value);
    public boolean realmGet$isPushNotificationEnabled();
    public void realmSet$isPushNotificationEnabled(boolean value);
    public boolean realmGet$isVoipPushNotificationEnabled();
    public void realmSet$isVoipPushNotificationEnabled(boolean value);
}
