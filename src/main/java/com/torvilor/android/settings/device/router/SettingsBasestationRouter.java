/*
 * Builds navigation for a base station's settings screens: each method puts one identifier of the
 * device held by SettingsDeviceRouter into a new Bundle and passes it, paired with a fragment
 * class, to the inherited startFragment. Time zone and storage screens get the device id under the
 * BASESTATION key, while the flicker screen gets the unique id under UNIQUE_ID, so the two ids are
 * not interchangeable.
 */
package com.torvilor.android.settings.device.router;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.settings.SettingsSDCardFragment;
import com.torvilor.android.settings.SettingsTimeZoneFragment;
import com.torvilor.android.settings.SettingsUSBSelectionFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.flicker.SettingsFlickerFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class SettingsBasestationRouter extends SettingsDeviceRouter<BaseStation> {

    public SettingsBasestationRouter(@NonNull SettingsRouter.Navigator navigator, BaseStation device) {
        super(navigator, device);
    }

    public void toTimeZone(){
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.BASESTATION", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsTimeZoneFragment.class));
    }

    public void toFlicker(){
        Bundle bundle = new Bundle();
        // Flicker is keyed by unique id under UNIQUE_ID, the same as the bridge router's flicker
        // route, unlike the other routes in this class.
        bundle.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsFlickerFragment.class));
    }

    public void toUsbStorageSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.BASESTATION", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsUSBSelectionFragment.class));

    }

    public void toSdCardStorageSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.BASESTATION", getDevice().getDeviceId());
        // The SD card fragment gets only the base station id here; the camera router opens the
        // same fragment with different keys.
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsSDCardFragment.class));
    }
}
