package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * A SetupBaseFragment which allows user interaction in a motion detection test mode. Upon exiting this fragment, the test mode will be stopped.
 */
public class SettingsMotionDetectionTestFragment extends SetupBaseFragment {

    public static final String TAG = SettingsMotionDetectionTestFragment.class.getName();

    /*** Default sensitivity value */
    public static final int DEFAULT_SENSITIVITY_VALUE = 80;

    /*** SetupScreen for this fragment */
    @Override
    public SetupScreen getSetupScreen() {
                return new SetupScreen(null, null, null, R.string.camera_settings_label_position_mode, R.layout.settings_motion_detection_test, null, null);
    }

    /*** Tells whether this fragment is already being finished */
    private Boolean isFinishing = false;
    private final Object finishingLock = new Object();

    /*** Initialized once when view is up */
    private boolean isInitOnce = false;

    /*** Views */
    ImageView ivCancelSensitivityChange;
    ImageView ivApplySensitivityChange;
    TextView tvSensitivityValue;
    SeekBar sbSensitivityValue;

    int current_sensitivity_value;
    CameraInfo cameraInfo;

    /*** Tells header how to be initialized */
    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_fragment_motion_detection_test);
        if (view != null) {
            // Header texts: back label, title, and no right-hand command.
            String texts[] = { getBackString(), getResourceString(R.string.camera_settings_label_motion_detection_test), null };
            bar.setup(view, texts, null, this);
        }
    }

    /*** Since the setup screen has a header with a back button, we should override 'onTextCmdClick' */
    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        }
    }

    /*** Called when the fragment's view is being created. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Analytics
        AppSingleton.getInstance().sendViewGA("DeviceSettings_MotionDetectionTest");

        // Requires the camera ID argument; the code below reads cameraInfo without a null check.
        cameraInfo = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

        current_sensitivity_value = cameraInfo.getPropertiesData().getMotionSetupModeSensitivity();

        ((TextView) v.findViewById(R.id.settings_motion_detection_test_textview_description)).setText(String.format(getResourceString(R.string.label_motion_detection_test_description), cameraInfo.getDeviceName()));

        // Views
        tvSensitivityValue = (TextView)v.findViewById(R.id.settings_motion_detection_test_textview_sensitivity);
        sbSensitivityValue = (SeekBar)v.findViewById(R.id.settings_motion_detection_test_seekbar_sensitivity);

        ivCancelSensitivityChange = (ImageView)v.findViewById(R.id.settings_motion_detection_test_imageview_cancel_sensitivity);
        ivCancelSensitivityChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the last applied value; the change callback then matches it and leaves
                // the buttons alone, so they are hidden here.
                sbSensitivityValue.setProgress(current_sensitivity_value - 1);
                updateSensitivityControlButtonsVisibility(false);
            }
        });

        ivApplySensitivityChange = (ImageView)v.findViewById(R.id.settings_motion_detection_test_imageview_apply_sensitivity);
        ivApplySensitivityChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo the zero-based seekbar offset before sending, e.g. progress 79 becomes 80.
                int sensitivity = sbSensitivityValue.getProgress() + 1;
                setSensitivity(sensitivity);
                Log.i(TAG, "Setting sensitivity to - " + sensitivity);
                updateSensitivityControlButtonsVisibility(false);
            }
        });

        setupSensitivityControls();

        return v;
    }

    /*** When resuming from another fragment or after a newly created, the motion detection sensitivity test mode will be initiated.
     * If we resume from other fragments, it's necessary to check if we need to stop and finish the motion detection test fragment
     */
    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume starts test mode, and only while the camera is idle and available.
        // Any later resume, or a camera that is not ready, leaves the fragment instead.
        if (!isInitOnce && !shouldStopTest()) {
            isInitOnce = true;
            setMotionSetupModeEnabled(true, current_sensitivity_value);
        } else {
            delayedFinish();
        }
    }

    /*** When stopping motion detection sensitivity test fragment, the test mode will be stopped */
    @Override
    public void onStop() {
        super.onStop();
        // Test mode is turned off whenever the fragment stops; the sensitivity is ignored when
        // disabling.
        setMotionSetupModeEnabled(false, -1);
    }

    /*** Prepares all the views for sensitivity control */
    private void setupSensitivityControls() {
        // Progress runs 0 to 99 and maps to sensitivity 1 to 100 by adding one, so a sensitivity
        // of 80 sits at progress 79.
        sbSensitivityValue.setMax(99);

        sbSensitivityValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Convert the zero-based progress back to the 1 to 100 sensitivity shown and sent
                // to the camera.
                int progress_value = progress + 1;
                updateSensitivityTextView(progress_value);

                // Moving back onto the applied value does not hide the buttons; only apply or
                // cancel hides them.
                if (progress_value != current_sensitivity_value) {
                    updateSensitivityControlButtonsVisibility(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The listener is attached first, so this call refreshes the label and button state
        // whenever the stored value moves the thumb.
        sbSensitivityValue.setProgress(current_sensitivity_value - 1);

        // Set explicitly because no change callback fires when the stored value already matches
        // the current progress, e.g. sensitivity 1 at progress 0.
        updateSensitivityTextView(current_sensitivity_value);
        updateSensitivityControlButtonsVisibility(false);
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // Do nothing if we don't have a camera, yet
        if(cameraInfo == null) {
            return;
        }

        // Should we handle this notification?
        boolean isNotificationForCurrentCamera = false;

        // Check if there is a smart device on it with this camera's ID
        if(notification.getSmartDevice() != null && notification.getSmartDevice().getDeviceId().equalsIgnoreCase(cameraInfo.getDeviceId())) {
            // This notification has information on it that pertains to this device
            isNotificationForCurrentCamera = true;
        } else if(notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
            // Transaction SSE about camera resources
            isNotificationForCurrentCamera = true;
        } else {
            // Get the camera id from the resource string
            String resourceString = notification.getResource();
            if(resourceString == null) {
                return;
            }

            // The camera ID is whatever follows the first slash; without a slash indexOf gives -1
            // and the whole string is compared.
            String cameraSerial = resourceString.substring(resourceString.indexOf("/") + 1);
            // A resource notification for this camera is handled only once the test should already
            // stop.
            if(cameraInfo.getDeviceId().equalsIgnoreCase(cameraSerial) && shouldStopTest()) {
                isNotificationForCurrentCamera = true;
            }
        }

        if(isNotificationForCurrentCamera) {
            // Navigation below touches fragments, so it is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraInfo.PropertiesData propsData = cameraInfo.getPropertiesData();

                    // If the camera became unavailable, go back to settings; otherwise finish the test if needed
                    if(propsData.getConnectionState() == IBSNotification.ConnectionState.unavailable) {
                        goToSettingsFragment();
                    }else if(shouldStopTest()) {
                        finishMotionDetectionTestFragment();
                    }
                }
            });
        }
    }

    /*** Tells whether we should stop motion detection test based on device activity state or connection state */
    private boolean shouldStopTest() {
        CameraInfo.PropertiesData propsData = cameraInfo.getPropertiesData();
        // Any activity state other than idle, or any connection state other than available, ends
        // the test.
        return (propsData.getActivityState() != IBSNotification.ActivityState.idle || propsData.getConnectionState() != IBSNotification.ConnectionState.available);
    }

    /*** Displays sensitivity number */
    private void updateSensitivityTextView(int sensitivity_value) {
        tvSensitivityValue.setText(sensitivity_value + "%");
    }

    /*** Sets whether apply/cancel buttons for sensitivity will be shown */
    private void updateSensitivityControlButtonsVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
        ivCancelSensitivityChange.setVisibility(visibility);
        ivApplySensitivityChange.setVisibility(visibility);
    }

    /*** Tells server to set sensitivity in the motion detection test mode */
    private void setSensitivity(int sensitivity_value) {
        // Stored before the request, so later seekbar comparisons use the new value and the camera
        // properties show it even while the request is pending; restored if the request fails.
        final int previous_sensitivity_value = current_sensitivity_value;
        final int requested_sensitivity_value = sensitivity_value;
        current_sensitivity_value = sensitivity_value;
        cameraInfo.getPropertiesData().setMotionSetupModeSensitivity(current_sensitivity_value);

        HttpApi.getInstance().setMotionSetupModeSensitivity(cameraInfo, sensitivity_value, new IAsyncSSEResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int status, String transId) {
                if (!success && current_sensitivity_value == requested_sensitivity_value) {
                    current_sensitivity_value = previous_sensitivity_value;
                    cameraInfo.getPropertiesData().setMotionSetupModeSensitivity(previous_sensitivity_value);
                    activity.runOnUiThread(() -> sbSensitivityValue.setProgress(previous_sensitivity_value - 1));
                }
            }

            @Override
            public void parseJsonResponseObject(JSONObject json) {

            }

            @Override
            public void parseJsonResponseArray(JSONArray json) {

            }

            // Only an SSE failure ends the test here; an unsuccessful HTTP result restores the previous value.
            @Override
            public void onHttpSSEFailed(boolean isSocketTimeout, int status, String responseMessage, String transId) {
                finishMotionDetectionTestFragment();
            }
        });
    }

    /***
     * Tells camera to enabled/disable motion detection test mode.
     *
     * @param enabled - whether to enable
     * @param sensitivity - which sensitivity to use (only matters if enabling)
     */
    private void setMotionSetupModeEnabled(boolean enabled, int sensitivity) {
        HttpApi.getInstance().setMotionSetupMode(sensitivity, cameraInfo, enabled, new IAsyncSSEResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int status, String transId) {
                // Any failed enable or disable request ends the test and leaves the fragment.
                if (!success) {
                    finishMotionDetectionTestFragment();
                }
            }

            @Override
            public void parseJsonResponseObject(JSONObject json) {

            }

            @Override
            public void parseJsonResponseArray(JSONArray json) {

            }

            @Override
            public void onHttpSSEFailed(boolean isSocketTimeout, int status, String responseMessage, String transId) {
                finishMotionDetectionTestFragment();
            }
        });
    }

    /*** Finishes this fragment by going back, only once */
    private void finishMotionDetectionTestFragment() {
        // Shared with goToSettingsFragment, so after the first navigation every later call returns
        // early.
        synchronized (finishingLock) {
            if (isFinishing)
                return;
            isFinishing = true;
        }

        activity.onBackPressed();
    }

    /*** Go to settings fragment and cleanup backstack */
    private void goToSettingsFragment() {
        // Same flag as finishMotionDetectionTestFragment, so only one of the two navigations runs.
        synchronized (finishingLock) {
            if (isFinishing)
                return;
            isFinishing = true;
        }

        activity.clearFragmentsBackStack();
    }
}
