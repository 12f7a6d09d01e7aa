/*
 * Lets the user set a light's ambient-light sensitivity with a seek bar and a reset-to-default
 * button. The light and its capabilities come from the "com.torvilor.android.LIGHT" argument. The
 * screen schedules its own finish if the light, its capabilities, the light setting or the ALS
 * sensitivity capability is missing. The capability's maximum bounds the bar, its minimum is
 * enforced before sending, and its default is used by the reset button. Each value is sent through
 * HttpApi under a wait dialog, and the light's cached sensitivity is updated only when a request
 * succeeds.
 */
package com.torvilor.android.settings.lights;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsLightDuskToDawnFragment extends SettingsBaseFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public static final String TAG_LOG = SettingsLightDuskToDawnFragment.class.getName();
    private DeviceCapabilities mCapabilities;
    private SeekBar mSeekBar;
    private ArloButton mButton;
    /**
     * Last sensitivity chosen, after clamping to the capability minimum; the HTTP callback reads
     * this field when the request finishes.
     */
    private int current_sensitivity_value;
    private LightInfo mLight;

    @Override
    public void setupHeader(View root) {
        View titlebar = root.findViewById(R.id.settings_bar_edit_camera);
        if (titlebar == null) {
            return;
        }
        String[] titles = new String[3];
        titles[0] = getBackString();
        titles[1] = getResourceString(R.string.lights_setting_title_dusk_to_dawn);
        titles[2] = null;
        bar.setup(titlebar, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        AppSingleton.getInstance().sendViewGA("LightSettings_DuskToDawn");

        if (getArguments().getString("com.torvilor.android.LIGHT") != null) {
            //regular input from bundle
            mLight = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
            // Capabilities are read only when the light exists, so the null check below covers
            // both cases.
            mCapabilities = mLight != null ? mLight.getDeviceCapabilities() : null;
            //in case light or capabilities is not available
            if ((mLight == null) || (mCapabilities == null) || (mCapabilities.getLightSetting() == null) || (mCapabilities.getLightAlsSensitivity() == null)) {
                delayedFinish();
                // Returning early skips all view setup, so the seek bar and button stay unbound
                // while the finish is pending.
                return view;
            }
        }
        //set labels
        ArloTextView textDescription = (ArloTextView) view.findViewById(R.id.textDescription);
        textDescription.setText(getResourceString(R.string.lights_setting_info_when_to_activate));
        ArloTextView darkLabel = (ArloTextView) view.findViewById(R.id.tvLeftBarText);
        darkLabel.setText(getResourceString(R.string.cw_Dark));
        ArloTextView brightLabel = (ArloTextView) view.findViewById(R.id.tvRightBarText);
        brightLabel.setText(getResourceString(R.string.cw_Bright));

        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // The bar runs from 0 to the capability maximum; the minimum is applied later, in
        // setSensitivity.
        mSeekBar.setMax(mCapabilities.getLightAlsSensitivity().getMax());
        mSeekBar.setProgress(mLight.getAlsSensitivity());

        // The listener is attached after the initial setProgress, so showing the stored value does
        // not send a request.
        mSeekBar.setOnSeekBarChangeListener(this);

        mButton = (ArloButton) view.findViewById(R.id.buttonResetDefault);
        mButton.setText(getResourceString(R.string.system_settings_button_reset_to_default_setting));
        mButton.setOnClickListener(this);



        ArloTextView title = (ArloTextView) view.findViewById(R.id.tvBarDescription);
        title.setText(getResourceString(R.string.lights_setting_info_adjust_ambient_light));
        return view;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_light_ambient_sensitivity, null, new SetupField[]{});
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        hideSoftKeyboard(getActivity());

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // After the listener is attached, every progress change sends a request through
        // setSensitivity, whether it comes from a drag or from code.
        current_sensitivity_value = progress;
        setSensitivity(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        //noinspection SimplifiableIfStatement
        if (v.getId() == R.id.buttonResetDefault) {
            //reset value
            int defaultValue = mCapabilities.getLightAlsSensitivity().getDefault();
            // setProgress moves the thumb to the default, and setSensitivity then sends the
            // default explicitly.
            mSeekBar.setProgress(defaultValue);
            setSensitivity(defaultValue);
        }
    }


    /**
     * Clamps the value to the capability minimum, records it in current_sensitivity_value and
     * sends it to the light. For example, with a minimum of 1, a progress of 0 is sent as 1 while
     * the bar still shows 0.
     */
    private void setSensitivity(int sensitivity) {
        //correct min
        int min_sensitivity_value = mCapabilities.getLightAlsSensitivity().getMin();
        if (sensitivity < min_sensitivity_value) {
            sensitivity = min_sensitivity_value;
        }
        current_sensitivity_value = sensitivity;

        // The wait dialog opened here is closed in onHttpFinished.
        AppSingleton.getInstance().startWaitDialog(getActivity());

        HttpApi.getInstance().setLightSetAmbientSensitivity(mLight, current_sensitivity_value, new IAsyncSSEResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int statusCode, String message) {
                Log.d(TAG_LOG, "APD - LightSetAmbientSensitivity result: " + success);
                // On success, stores the latest value sent at finish time, which may be newer than the value
                // this request carried.
                if (success) {
                    mLight.setAlsSensitivity(current_sensitivity_value);
                }
                AppSingleton.getInstance().stopWaitDialog();

            }

            @Override
            public void parseJsonResponseObject(JSONObject json) {
                Log.d(TAG_LOG, "APD - LightSetAmbientSensitivity JSON: " + json.toString());
            }

            @Override
            public void onHttpSSEFailed(boolean isTimeout, int statusCode, String reason, String entry) {
                // A failure is only logged here; the cached sensitivity is left unchanged.
                Log.d(TAG_LOG, "APD - LightSetAmbientSensitivity onHttpSSEFailed: isTimeout" + isTimeout + " errorMessage: " + reason);
            }

            @Override
            public void parseJsonResponseArray(JSONArray json) {

            }
        });

    }
}
