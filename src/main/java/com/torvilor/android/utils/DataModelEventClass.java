package com.torvilor.android.utils;

import java.util.EventObject;

/**
 * A data model change: what changed and, when the change concerns one device, that device's id.
 */
public class DataModelEventClass extends EventObject {

    public enum ChangeType {
        ARLO_SMART_FEATURES_CHANGED,
        AUTOMATION_REFRESHED,
        BASESTATION_CHANGE,
        CAMERA_CHANGE,
        CAPABILITIES_REFRESHED,
        DEVICES_ADDED,
        DEVICES_REFRESHED,
        E911_CALL_STATE_CHANGED,
        LOGIN_FINISHED,
        LOW_LOCAL_STORAGE,
        MODE_CHANGE,
        REFRESH_SELECTION,
        SETTINGS_UPDATE,
        SIREN_CHANGE,
        SUBSCRIPTION_CHANGE,
        TRACKED_GEOLOCATIONS_CHANGE
    }

    private final ChangeType eventType;
    /**
     * Null when the change is not about one device.
     */
    private final String deviceID;

    public DataModelEventClass(Object source, ChangeType eventType, String deviceID) {
        super(source);
        this.eventType = eventType;
        this.deviceID = deviceID;
    }

    public ChangeType getEventType() {
        return eventType;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
