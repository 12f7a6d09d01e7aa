package com.torvilor.android.settings;

import android.os.Bundle;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioActivity;

/**
 * The motion and audio alert settings of one camera, opened from the camera's options menu
 * with the camera's device id. It is the motion audio settings screen, which takes the device's
 * unique id instead, so the id is translated before that screen starts.
 */
public class AlertSettingsActivity extends SettingsMotionAudioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("com.torvilor.android.UNIQUE_ID") && getIntent().hasExtra("com.torvilor.android.CAMERA_INFO")) {
            CameraInfo camera = DeviceUtils.getInstance().getCamera(getIntent().getStringExtra("com.torvilor.android.CAMERA_INFO"));
            if (camera != null) {
                getIntent().putExtra("com.torvilor.android.UNIQUE_ID", camera.getUniqueId());
            }
        }
        super.onCreate(savedInstanceState);
    }
}
