/*
 * Adds the light-specific route to the shared device routes: the dusk-to-dawn sensor screen gets
 * the light's device id under the LIGHT key, passed with the fragment class to the inherited
 * startFragment.
 */
package com.torvilor.android.settings.device.router;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.lights.SettingsLightDuskToDawnFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class SettingsLightRouter extends SettingsDeviceRouter<LightInfo> {

    public SettingsLightRouter(@NonNull SettingsRouter.Navigator navigator, LightInfo device) {
        super(navigator, device);
    }

    public void toDuskToDawnSensor() {
        Bundle bundle = new Bundle();
        bundle.putString("com.torvilor.android.LIGHT", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsLightDuskToDawnFragment.class));
    }
}
