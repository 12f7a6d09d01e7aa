package com.torvilor.android.fragment;

import android.os.Bundle;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

/**
 * Shows the continuous-recording timeline of one camera. The camera's device id comes in the
 * intent's "com.torvilor.android.CAMERA_INFO" extra, which TimelineFragment reads from here.
 */
public class CameraTimelineActivity extends RequestPermissionsCompatActivity {

    private static final String TAG_TIMELINE_FRAGMENT = "TimelineFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_timeline);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceTimelineFragment();
        }
    }

    /**
     * Puts a new TimelineFragment in place of the current one, so its layout is built again for
     * the camera's current state.
     */
    public void replaceTimelineFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.camera_timeline_container, new TimelineFragment(), TAG_TIMELINE_FRAGMENT)
                .commitAllowingStateLoss();
    }
}
