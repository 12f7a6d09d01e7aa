/*
 * Pairs one device with a map from property keys to property objects, both exposed through plain
 * getters and setters that do no copying or checks.
 */
package com.torvilor.android.automation;

import com.torvilor.android.devices.ArloSmartDevice;

import java.util.HashMap;

public class ArloDeviceState {
    private ArloSmartDevice device;
    private HashMap<ArloProperty.Property, ArloProperty> stateProperties = new HashMap<>();

    public ArloSmartDevice getDevice() {
        return device;
    }

    public void setDevice(ArloSmartDevice device) {
        this.device = device;
    }

    /**
     * Returns the live map, so edits made by callers change this state directly.
     */
    public HashMap<ArloProperty.Property, ArloProperty> getStateProperties() {
        return stateProperties;
    }

    public void setStateProperties(HashMap<ArloProperty.Property, ArloProperty> stateProperties) {
        this.stateProperties = stateProperties;
    }
}
