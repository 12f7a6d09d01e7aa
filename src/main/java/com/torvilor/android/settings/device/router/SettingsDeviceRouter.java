/*
 * Base for the device settings routers: stores one device of a type bounded by ArloSmartDevice and
 * offers the routes every device kind shares, each putting the device's unique id under UNIQUE_ID
 * and passing it with a fragment class to startFragment from SettingsRouter.
 */
package com.torvilor.android.settings.device.router;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.SettingsDeviceInfoFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.deviceutilities.SettingsDeviceUtilitiesFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class SettingsDeviceRouter<V extends ArloSmartDevice> extends SettingsRouter {

    /**
     * Set once in the constructor and never reassigned; routes call methods on it, so it must be
     * non-null when any route runs.
     */
    private V device;

    public SettingsDeviceRouter(@NonNull SettingsRouter.Navigator navigator, V device) {
        super(navigator);
        this.device = device;
    }

    protected V getDevice() {
        return device;
    }

    public void toDeviceUtilities() {
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsDeviceUtilitiesFragment.class));
    }

    public void toDeviceInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.UNIQUE_ID", device.getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsDeviceInfoFragment.class));
    }
}
