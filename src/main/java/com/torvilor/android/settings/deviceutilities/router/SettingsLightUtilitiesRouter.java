/*
 * Opens the motion test screen for a light. It passes the light's unique ID in a Bundle under the
 * same key the camera router uses, so a single motion test fragment handles both lights and
 * cameras.
 */
package com.torvilor.android.settings.deviceutilities.router;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.motiontest.SettingsMotionTestFragment;

public class SettingsLightUtilitiesRouter extends SettingsDeviceUtilitiesRouter<LightInfo> {

    public SettingsLightUtilitiesRouter(@NonNull SettingsRouter.Navigator navigator, LightInfo device) {
        super(navigator, device);
    }

    public void toMotionTest() {
        Bundle bundle = new Bundle();
        // The unique ID is sent here, not the device ID, because the motion test fragment reads
        // this key.
        bundle.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsMotionTestFragment.class));
    }

}
