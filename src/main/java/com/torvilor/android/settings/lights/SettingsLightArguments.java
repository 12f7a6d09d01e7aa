/*
 * Resolves the light named by the "com.torvilor.android.LIGHT" bundle entry and reports whether
 * one was found.
 */
package com.torvilor.android.settings.lights;

import android.os.Bundle;

import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.Arguments;

public class SettingsLightArguments implements Arguments {

    private LightInfo light;

    @Override
    public boolean parse(Bundle bundle) {
        light = DeviceUtils.getInstance().getLight(bundle.getString("com.torvilor.android.LIGHT", ""));
        // A missing key is looked up as an empty id; parse returns false when no light matches.
        return light != null;
    }


    public LightInfo getLight(){
        return light;
    }
}
