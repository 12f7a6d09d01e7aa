/*
 * Supplies the motion-test screen with light-specific content, reading and writing sensitivity
 * directly on the light object. The base presenter calls these hooks when it binds the view and
 * after a sensitivity update succeeds.
 */
package com.torvilor.android.settings.motiontest;

import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;

public class SettingsLightMotionTestPresenter extends SettingsMotionTestPresenter<LightInfo> {

    public SettingsLightMotionTestPresenter(LightInfo device) {
        super(device);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.lights_settings_motion_test_label_flash_yellow, getDevice().getDeviceName());
    }

    @Override
    protected String getDescription() {
        return getString(R.string.lights_settings_info_test_how_sensitive);
    }

    @Override
    protected int getSensitivity() {
        return getDevice().getMotionSetupModeSensitivity();
    }

    @Override
    protected void setSensitivity(int sensitivity) {
        getDevice().setMotionSetupModeSensitivity(sensitivity);
    }

    @Override
    protected SettingsMotionTestFragment.AnimationSource getAnimationSource() {
        // Every light uses this one fixed product image whatever its model, with the pulse
        // anchored at 0.3 across and 0.37 down.
        return new SettingsMotionTestFragment.AnimationSource(R.drawable.ic_device_arlo_light_al1101_big,
                new SetupAnimationPosition(0.3f, 0.37f));
    }
}
