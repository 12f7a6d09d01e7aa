/*
 * Routes a bridge's settings screens the same way as the base station router: a Bundle naming the
 * bridge is passed with a fragment class to the inherited startFragment. Time zone and Wi-Fi
 * screens read the device id under the BRIDGE key, while the flicker screen reads the unique id
 * under UNIQUE_ID.
 */
package com.torvilor.android.settings.device.router;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.SettingsTimeZoneFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.flicker.SettingsFlickerFragment;
import com.torvilor.android.settings.lights.SettingsBridgeWifiFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class SettingsBridgeRouter extends SettingsDeviceRouter<BridgeInfo> {

    public SettingsBridgeRouter(@NonNull SettingsRouter.Navigator navigator, BridgeInfo device) {
        super(navigator, device);
    }

    public void toFlicker() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsFlickerFragment.class));
    }

    public void toTimeZone(){
        Bundle bundle = new Bundle();
        // Same time zone fragment as the base station route, but the id goes under BRIDGE instead
        // of BASESTATION.
        bundle.putString("com.torvilor.android.BRIDGE", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsTimeZoneFragment.class));
    }

    public void toWifiSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.BRIDGE", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsBridgeWifiFragment.class));
    }
}
