/*
 * Shows a live video preview of one camera, looked up by an ID from the fragment arguments, inside
 * a scrollable settings screen, and leaves the screen once the preview cannot go ahead.
 * onCreateView builds a VideoViewLayout with an IjkPlayerController and adds it to the scroll
 * view's linear layout. onResume starts playback only on its first call and only when the camera
 * reports an idle activity state and an available connection; every other resume calls
 * delayedFinish. onStop releases the player. The back command and player errors both exit through
 * finishPositionTestFragment, whose lock-guarded flag lets only one exit happen.
 */
package com.torvilor.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.VuezoneModel;

import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class SettingsPositionModeFragment extends SetupBaseFragment implements INotificationListener, IjkPlayerController.OnPlayerErrorListener {

    public static final String TAG = SettingsPositionModeFragment.class.getName();

    VideoViewLayout videoViewLayout;
    CameraInfo cameraInfo;

    private boolean isInitOnce = false;
    /**
     * Read and written only inside finishingLock, so a player error and a back click arriving
     * together produce a single exit.
     */
    private Boolean isFinishing = false;
    private final Object finishingLock = new Object();

    @Override
    public SetupScreen getSetupScreen() {
        return SetupScreens.screens[32];
    }

    @Override
    public void setupHeader(View v) {
        // setup custom bar
        View fragment = v.findViewById(R.id.settings_bar_fragment_position_mode);
        if (fragment != null) {
            // The third entry is null, whereas the preferences screen passes a save label there.
            String[] text = {
                    getBackString(),
                    getResourceString(R.string.camera_settings_label_position_mode),
                    null };
            bar.setup(fragment, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Only the back label is handled, and it goes through the guarded exit.
        if (text.equals(getBackString())) {
            finishPositionTestFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        AppSingleton.getInstance().sendViewGA("DeviceSettings_PositionMode");
        final BlockableScrollView sv = v.findViewById(R.id.settings_position_mode_scrollview);

        // If no camera matches the ID, cameraInfo stays null, no video view is built and
        // videoViewLayout remains null.
        cameraInfo = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
        boolean isForFullScreen = true;

        if (cameraInfo != null) {
            LinearLayout linLayout = sv.findViewById(R.id.settings_position_mode_linear_layout);
            boolean fullSettings = true;
            this.videoViewLayout = new VideoViewLayout(getActivity(), cameraInfo, true, false, fullSettings);
            // Applies the current orientation straight away so the layout matches before any
            // configuration change arrives.
            videoViewLayout.onOrientationChanged(getActivity().getResources().getConfiguration().orientation);
            IjkPlayerController controller = new IjkPlayerController(videoViewLayout.getVideoView(), isForFullScreen, false);
            controller.setCameraInfo(cameraInfo);
            videoViewLayout.setController(controller);
            videoViewLayout.setBlockableScrollView(sv);
            linLayout.addView(videoViewLayout);
            videoViewLayout.setId(cameraInfo.getDeviceId());

        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // canCameraPositionStream returns false when cameraInfo is null, which keeps
        // videoViewLayout from being used while still null; isInitOnce limits the listener setup
        // and play call to once per fragment instance.
        if (!isInitOnce && canCameraPositionStream()) {
            isInitOnce = true;
            videoViewLayout.getVideoView().getController().setOnPlayerErrorListener(this);
            videoViewLayout.getVideoView().onPlayClick();
        } else {
            delayedFinish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null when the camera ID matched nothing in onCreateView.
        if (videoViewLayout != null) {
            videoViewLayout.release();
        }
    }

    private boolean canCameraPositionStream() {
        CameraInfo cameraInfo = this.cameraInfo;
        CameraInfo.PropertiesData propsData = cameraInfo == null ? null : cameraInfo.getPropertiesData();
        // Missing properties data counts as unable to stream; otherwise the state must be idle and
        // the connection available together.
        return propsData != null && propsData.getActivityState() == IBSNotification.ActivityState.idle &&
                propsData.getConnectionState() == IBSNotification.ConnectionState.available;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        videoViewLayout.onOrientationChanged(orientation);
    }

    @Override
    public void onNotification(IBSNotification notification) {
        if (cameraInfo != null) {
            CameraInfo camera = notification.getCameraInfo();
            Log.d(TAG, "notification is got, cameraInfo - " + camera + "; connectionState - " + notification.getConnectionState());
            // Notifications for another camera, or with no camera, are dropped when they are SSE
            // camera-resource transactions; the rest are matched against the serial taken from the
            // resource path.
            if (camera == null || !camera.getDeviceId().equalsIgnoreCase(cameraInfo.getDeviceId())) {
                if (notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
                    return;
                }
                String resource = notification.getResource();
                if (resource != null) {
                    // For "cameras/ABC123", indexOf("/") gives 7 and the substring from 8 is
                    // "ABC123"; with no slash, indexOf returns -1, the start becomes 0 and the
                    // whole resource string is compared.
                    String cameraSerial = resource.substring(resource.indexOf("/") + 1);
                    if (cameraInfo.getDeviceId().equalsIgnoreCase(cameraSerial)) {
                        if (shouldStopPlayback()) {
                        }
                    }
                }
            }
        }
    }

    private boolean shouldStopPlayback() {
        CameraInfo.PropertiesData propsData = cameraInfo.getPropertiesData();
        return propsData.getActivityState() == IBSNotification.ActivityState.idle ||
                propsData.getConnectionState() != IBSNotification.ConnectionState.available;
    }

    @Override
    public void onError() {
        // Moves the exit onto the UI thread before the activity is touched.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishPositionTestFragment();
            }
        });
    }

    private void finishPositionTestFragment() {
        // Test-and-set under the lock; the navigation call is made after the lock is released.
        synchronized (finishingLock) {
            if (isFinishing)
                return;
            isFinishing = true;
        }
        activity.onBackPressed();
    }


    /**
     * Uses the same once-only guard as finishPositionTestFragment, but clears the whole fragment
     * back stack instead of going back one step.
     */
    private void goToSettingsFragment() {
        synchronized (finishingLock) {
            if (isFinishing)
                return;
            isFinishing = true;
        }

        activity.clearFragmentsBackStack();
    }

}
