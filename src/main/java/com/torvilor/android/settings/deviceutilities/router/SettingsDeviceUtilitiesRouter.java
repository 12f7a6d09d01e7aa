/*
 * Base router that keeps the one device given at construction and returns it to subclasses through
 * getDevice. The subclass navigation methods read their identifiers from it, and the type
 * parameter fixes which ArloSmartDevice subtype it is.
 */
package com.torvilor.android.settings.deviceutilities.router;

import android.support.annotation.NonNull;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.base.SettingsRouter;

public class SettingsDeviceUtilitiesRouter<V extends ArloSmartDevice> extends SettingsRouter {

    private V device;

    public SettingsDeviceUtilitiesRouter(@NonNull Navigator navigator, V device) {
        super(navigator);
        this.device = device;
    }

    protected V getDevice() {
        return this.device;
    }

}
