/*
 * Declares getter and setter pairs for the four persisted fields, through which the proxy's static
 * helpers read and write both managed proxies and plain model objects.
 */
package io.realm;

public interface DatabaseModelDevicePermissionsDataRealmProxyInterface {
    public String realmGet$modelId();
    public void realmSet$modelId(String value);
    public String realmGet$permissionsVersion();
    public void realmSet$permissionsVersion(String value);
    public String realmGet$permissionsSchemaVersion();
    public void realmSet$permissionsSchemaVersion(String value);
    public String realmGet$json();
    public void realmSet$json(String value);
}
