/*
 * Lets the user choose a motion sensitivity on a 0–100 seek bar and send it to a camera, or to a
 * light instead when the arguments carry a light id that resolves. onResume switches the device's
 * motion setup mode on with the last applied sensitivity, and onStop switches it off with
 * sensitivity 1, so the mode is on only while the screen is shown. Pressing the run-test button
 * disables the button and sends the seek bar value through setSensitivity. Moving the bar enables
 * the button again. Both request paths pick the target the same way, the light if present and
 * otherwise the camera, and they only log the server replies.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsGen4MotionTestFragment extends SetupBaseFragment implements SeekBar.OnSeekBarChangeListener,View.OnClickListener
{

    public static final String TAG_LOG = SettingsGen4MotionTestFragment.class.getName();
    private SeekBar mSeekBar;
    private ArloButton mButton;
    private ArloTextView mTextDescription;
    private ArloTextView mTextRercent;
    private CameraInfo info;
    private LightInfo mLight;
    /**
     * Last sensitivity applied. It starts at 50, which is both the first seek bar position and the
     * value sent when setup mode is enabled on the first resume. Later setSensitivity stores it
     * clamped to at least 1.
     */
    private int current_sensitivity_value = 50;

    @Override
    public void setupHeader(View v)
    {

        // The bar is set up only if the layout holds this view. The null third entry leaves the
        // header with no right-hand command.
        View barView = v.findViewById(R.id.settings_bar_edit_camera);
        if (barView != null)
        {
            String[] text =
                    {getBackString(),
                            getResourceString(R.string.camera_settings_label_motion_detection_test),
                            null};
            this.bar.setup(barView, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String id)
    {
        // Only the back command is handled, so any other id is ignored.
        if (id.equals(getBackString()))
        {
            activity.onBackPressed();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        AppSingleton.getInstance().sendViewGA("DeviceSettings_MotionDetectionTest");

        // The camera is always looked up from its argument id. The light argument is optional, and
        // when it resolves, the info text switches to the light wording and the light becomes the
        // target of every request.
        info = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
        if (getArguments().getString("com.torvilor.android.LIGHT")!=null) {
            mLight = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
            if (mLight!=null){
                ArloTextView tvMotionDetectionTestInfo = (ArloTextView)v.findViewById(R.id.tvMotionDetectionTestInfo);
                tvMotionDetectionTestInfo.setText(getResourceString(R.string.lights_settings_info_edit_this_sensitivity));
            }
        }

        mSeekBar = (SeekBar) v.findViewById(R.id.seekBar);
        // Progress is restored from current_sensitivity_value, so a rebuilt view shows the last
        // applied value rather than the default.
        mSeekBar.setMax(100);
        mSeekBar.setProgress(current_sensitivity_value);
        mTextDescription = (ArloTextView) v.findViewById(R.id.textDescription);
        mTextRercent = (ArloTextView) v.findViewById(R.id.textPercent);
        mButton = (ArloButton) v.findViewById(R.id.buttonRunTest);
        mButton.setOnClickListener(this);
        // The listener is attached only after setProgress, so the initial position does not fire
        // onProgressChanged. The percent label is therefore set by hand below.
        mSeekBar.setOnSeekBarChangeListener(this);

        if (mLight!=null){
            mTextDescription.setText(getString(R.string.lights_settings_motion_test_label_flash_yellow, mLight.getDeviceName()));
        } else {
            mTextDescription.setText(getString(R.string.system_device_settings_motion_test_info_the_led_on_your, info.getDeviceName()));
        }

        mTextRercent.setText(getString(R.string.system_device_settings_motion_test_label_adjust_motion_sensitivity, mSeekBar.getProgress()));

        return v;
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera_motion_test, null, null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs after onCreateView, so the device and light fields are already resolved when the
        // target is chosen.
        setMotionSetupModeEnabled(true, current_sensitivity_value);
    }

    @Override
    public void onPause()
    {
        hideSoftKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Leaving the screen turns setup mode off, passing 1 as the sensitivity.
        setMotionSetupModeEnabled(false, 1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The label shows 1 for progress 0, matching the floor that setSensitivity applies before
        // sending. For example, 0 shows 1 and 42 shows 42.
        mTextRercent.setText(getString(R.string.system_device_settings_motion_test_label_adjust_motion_sensitivity, progress<1? 1 : progress));
        // This re-enables the button that onClick disabled, so a new test can be run only after
        // the bar is moved.
        if (!mButton.isEnabled())
            mButton.setEnabled(true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonRunTest:
                // The button stays disabled whatever the request's outcome, until
                // onProgressChanged fires again.
                mButton.setEnabled(false);
                int sensitivity = mSeekBar.getProgress();
                setSensitivity(sensitivity);
                break;
        }
    }

    private void setSensitivity(int sensitivity_value)
    {
        // The value is clamped to a minimum of 1, so 0 becomes 1 and 75 stays 75. The stored value
        // is what the next onResume re-enables setup mode with.
        current_sensitivity_value = sensitivity_value<1? 1 : sensitivity_value;
        // The value is cached on the camera's properties even when the light is the actual target.
        if (info!=null)
            info.getPropertiesData().setMotionSetupModeSensitivity(current_sensitivity_value);

        // The light, when resolved, takes precedence over the camera as the request target.
        ArloSmartDevice currentDevice = info;
        if (mLight!=null)
            currentDevice = mLight;

        HttpApi.getInstance().setMotionSetupModeSensitivity(currentDevice, current_sensitivity_value, new IAsyncSSEResponseProcessor()
        {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage)
            {
                Log.d(TAG_LOG, "APD - MotionSetupModeSensitivity result: " + success);
            }

            @Override
            public void parseJsonResponseObject(JSONObject response)
            {
                Log.d(TAG_LOG, "APD - MotionSetupModeSensitivity JSON: " + response.toString());
            }

            @Override
            public void parseJsonResponseArray(JSONArray response)
            {

            }

            @Override
            public void onHttpSSEFailed(boolean success, int httpStatus, String errorMessage, String response)
            {
                // The "isTimeout" label is followed directly by the success flag, with no
                // separator.
                Log.d(TAG_LOG, "APD - MotionSetupModeSensitivity onHttpSSEFailed: " + "isTimeout" + success + " errorMessage: " + errorMessage);
            }
        });
    }

    /**
     * Sends the setup-mode on/off request with the given sensitivity to the light if present,
     * otherwise to the camera, and only logs the result.
     */
    private void setMotionSetupModeEnabled(boolean enabled, int sensitivity)
    {
        ArloSmartDevice currentDevice = info;
        if (mLight!=null)
            currentDevice = mLight;

        HttpApi.getInstance().setMotionSetupMode(sensitivity, currentDevice, enabled,  new IAsyncSSEResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {
                if (!success) {
                    Log.d(TAG_LOG, "APD - MotionSetupModeEnabled failed");
                } else {
                    Log.d(TAG_LOG, "APD - MotionSetupModeEnabled succeeded");
                }
            }
            @Override
            public void parseJsonResponseObject(JSONObject response) {
                Log.d(TAG_LOG, "APD - MotionSetupModeEnabled JSON: " + response.toString());
            }
            @Override
            public void parseJsonResponseArray(JSONArray response) {
            }
            @Override
            public void onHttpSSEFailed(boolean success, int httpStatus, String errorMessage, String response)
            {
                Log.d(TAG_LOG, "APD - MotionSetupModeEnabled onHttpSSEFailed: " + "isTimeout" + success + " errorMessage: " + errorMessage);
            }
        });
    }


}
