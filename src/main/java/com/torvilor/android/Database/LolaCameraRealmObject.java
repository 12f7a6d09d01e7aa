/*
 * Realm row for a saved camera. It is keyed by deviceId and also stores a display name, an integer
 * order and a separate uniqueId. Each public getter and setter calls the matching realmGet$ or
 * realmSet$ method, and only those methods read or write the fields. The explicit no-argument
 * constructor is kept because Realm builds model objects through a public no-argument constructor.
 */
package com.torvilor.android.Database;

import io.realm.LolaCameraRealmObjectRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LolaCameraRealmObject extends RealmObject implements
        LolaCameraRealmObjectRealmProxyInterface {

    /**
     * Primary key. Saving a second camera with the same deviceId hits this key instead of creating
     * a new row.
     */
    @PrimaryKey private String deviceId;
    private String deviceName;
    private int deviceOrder;
    /**
     * Stored apart from deviceId. Nothing in this class ties the two values together.
     */
    private String uniqueId;

    /**
     * Realm creates instances reflectively, so this constructor must stay public and take no
     * arguments.
     */
    public LolaCameraRealmObject() {
        //default constructor
    }

    public String getDeviceId() {
        return realmGet$deviceId();
    }

    public void setDeviceId(String deviceId) {
        realmSet$deviceId(deviceId);
    }

    public String getUniqueId() {
        return realmGet$uniqueId();
    }

    public void setUniqueId(String uniqueId) {
        realmSet$uniqueId(uniqueId);
    }

    public String getDeviceName() {
        return realmGet$deviceName();
    }

    public void setDeviceName(String deviceName) {
        realmSet$deviceName(deviceName);
    }

    public int getDeviceOrder() {
        return realmGet$deviceOrder();
    }

    public void setDeviceOrder(int deviceOrder) {
        realmSet$deviceOrder(deviceOrder);
    }

    @Override
    public String realmGet$deviceId() {
        return deviceId;
    }

    @Override
    public String realmGet$deviceName() {
        return deviceName;
    }

    @Override
    public int realmGet$deviceOrder() {
        return deviceOrder;
    }

    @Override
    public String realmGet$uniqueId() {
        return uniqueId;
    }

    @Override
    public void realmSet$deviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void realmSet$deviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void realmSet$deviceOrder(int deviceOrder) {
        this.deviceOrder = deviceOrder;
    }

    @Override
    public void realmSet$uniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
