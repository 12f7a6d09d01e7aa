/*
 * Supplies the motion-test screen with camera-specific content: a title built from the device
 * name, a camera description, the sensitivity kept in the camera's properties data, and a product
 * image with a pulse position. The base presenter calls these hooks when it binds the view, and
 * calls the setter once the server accepts a new value.
 */
package com.torvilor.android.settings.motiontest;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;

public class SettingsCameraMotionTestPresenter extends SettingsMotionTestPresenter<CameraInfo> {

    public SettingsCameraMotionTestPresenter(CameraInfo camera) {
        super(camera);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.lights_settings_motion_test_label_flash_yellow, getDevice().getDeviceName());
    }

    @Override
    protected String getDescription() {
        return getString(R.string.cam_detection_settings_info_modify_cam_sensitivity);
    }

    @Override
    protected int getSensitivity() {
        return getDevice().getPropertiesData().getMotionSetupModeSensitivity();
    }

    @Override
    protected void setSensitivity(int sensitivity) {
        getDevice().getPropertiesData().setMotionSetupModeSensitivity(sensitivity);
    }

    @Override
    protected SettingsMotionTestFragment.AnimationSource getAnimationSource() {
        // Only model id "VML4030" gets its pulse anchored at 0.42 across rather than 0.41; the
        // image and the vertical 0.46 are the same for every camera.
        if (getDevice().getModelId().equals("VML4030")) {
              return new SettingsMotionTestFragment.AnimationSource(getDevice().getDrawableIdBigLft(),
                    new SetupAnimationPosition(0.42f, 0.46f));
        } else {
            return new SettingsMotionTestFragment.AnimationSource(getDevice().getDrawableIdBigLft(),
                    new SetupAnimationPosition(0.41f, 0.46f));

        }
    }

}
