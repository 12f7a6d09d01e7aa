/*
 * Declares a getter and a setter for each of the four stored fields; the proxy's static helpers
 * cast both managed and plain objects to this interface.
 */
package io.realm;

public interface LolaCameraRealmObjectRealmProxyInterface {
    public String realmGet$deviceId();
    public void realmSet$deviceId(String value);
    public String realmGet$uniqueId();
    public void realmSet$uniqueId(String value);
    public String realmGet$deviceName();
    public void realmSet$deviceName(String value);
    public int realmGet$deviceOrder();
    public void realmSet$deviceOrder(int value);
}
