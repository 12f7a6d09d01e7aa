/*
 * Opens device-utility screens for a camera. Each navigation method puts one identifier of the
 * held camera into a Bundle and passes it, with a fragment class, to startFragment from
 * SettingsRouter. The positioning screen receives the camera's device ID and the motion test
 * receives its unique ID, so the two screens look the camera up by different keys.
 */
package com.torvilor.android.settings.deviceutilities.router;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.settings.SettingsGen4CameraPositioningFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.motiontest.SettingsMotionTestFragment;

public class SettingsCameraUtilitiesRouter extends SettingsDeviceUtilitiesRouter<CameraInfo> {

    public SettingsCameraUtilitiesRouter(@NonNull SettingsRouter.Navigator navigator, CameraInfo device) {
        super(navigator, device);
    }

    public void toPositioning() {
        // The capacity of one matches the single entry stored below.
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.CAMERA_ID", getDevice().getDeviceId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsGen4CameraPositioningFragment.class));
    }

    public void toMotionTest() {
        Bundle bundle = new Bundle();
        // This is the same key and value the light router sends, so one motion test fragment
        // serves both device kinds.
        bundle.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(bundle, SettingsMotionTestFragment.class));
    }

}
