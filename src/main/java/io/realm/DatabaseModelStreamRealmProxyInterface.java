/*
 * Declares the getter and setter pairs for the four stored fields; the proxy's static helpers cast
 * objects to this type to read and write those fields.
 */
package io.realm;

public interface DatabaseModelStreamRealmProxyInterface {
    public String realmGet$deviceId();
    public void realmSet$deviceId(String value);
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public String realmGet$stateString();
    public void realmSet$stateString(String value);
    public boolean realmGet$isAlwaysListening();
    public void realmSet$isAlwaysListening(boolean value);
}
