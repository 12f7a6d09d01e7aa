/*
 * Settings screen with one seek bar for a doorbell's speaker volume. onCreateView resolves the
 * doorbell, takes the bar's maximum and the min and max labels from the device capabilities, and
 * sets the bar to the doorbell's stored volume. Dragging updates mVolumeLevel and the label live.
 * Releasing the bar sends the speaker setting to the doorbell once and merges the returned
 * properties into the cached DoorbellInfo.
 */
package com.torvilor.android.settings.doorbell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDoorbellAudioFragment extends SettingsBaseFragment {

    private static final String TAG = SettingsDoorbellAudioFragment.class.getName();

    private SeekBar mSeekBar;
    private ArloTextView mVolumeLevelTextView, mMinValue, mMaxValue;

    private DeviceCapabilities mCapabilities = null;
    /**
     * Holds the value shown on the bar; setVolumeLevel sends whatever is here when the drag ends.
     */
    private int mVolumeLevel = 0;
    private DoorbellInfo mDoorbellInfo;

    /**
     * Used as the volume only when the doorbell reports no capabilities.
     */
    private int DEFAULT_MAX_LEVEL = 100;

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied; the screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_doorbell_audio, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View root) {
        View header = root.findViewById(R.id.settings_bar_doorbell);
        // Layouts without this header get no bar setup.
        if (header == null) {
            return;
        }

        // The titles are the back text on the left, the screen title in the centre, and nothing on
        // the right.
        String[] titles = {getBackString(), getString(R.string.mode_wiz_tittle_audio_settings), null};
        bar.setup(header, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        // Only the back command is handled; its text is compared with getBackString, so both must
        // match.
        if (cmd.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
        if (mDoorbellInfo == null) {
            // With no matching doorbell the screen closes, and no seek bar listener or values are
            // set.
            delayedFinish();
            return v;
        }
        mCapabilities = mDoorbellInfo.getDeviceCapabilities();

        mSeekBar = (SeekBar) v.findViewById(R.id.settings_doorbell_audio_seekbar);
        mVolumeLevelTextView = (ArloTextView) v.findViewById(R.id.speaker_volume_level_textview);
        mMinValue = (ArloTextView) v.findViewById(R.id.volume_min_textview);
        mMaxValue = (ArloTextView) v.findViewById(R.id.volume_max_textview);

        // Without capabilities the bar keeps its default maximum and no min or max labels are
        // filled.
        if (mCapabilities == null) {
            // in case there are no capabilities fall back to the default level
            mVolumeLevel = DEFAULT_MAX_LEVEL;
        } else {
            // Only the maximum is applied to the bar; the capability minimum appears only as a
            // label further down.
            mSeekBar.setMax(mCapabilities.getSpeakerVolume().getMax());
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Display the current progress of SeekBar
                mVolumeLevel = progress;
                // This also runs for programmatic setProgress calls, so the label follows the
                // initial value as well as user drags.
                mVolumeLevelTextView.setText(getContext().getString(R.string.sensor_label_humidity_value, String.valueOf(mVolumeLevel)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is sent only when the finger lifts, so one drag causes one request
                // rather than one per step.
                setVolumeLevel();
            }
        });

        if (mCapabilities != null) {
            Log.d(TAG, "Speaker min " + mCapabilities.getSpeakerVolume().getMin() +", max " + mCapabilities.getSpeakerVolume().getMax());
            mMinValue.setText(getContext().getString(R.string.sensor_label_humidity_value, String.valueOf(mCapabilities.getSpeakerVolume().getMin())));
            mMaxValue.setText(getContext().getString(R.string.sensor_label_humidity_value, String.valueOf(mCapabilities.getSpeakerVolume().getMax())));
        }

        // The doorbell's stored volume replaces any value set above and becomes the starting bar
        // position.
        mVolumeLevel = mDoorbellInfo.getSpeakerVolume();
        mSeekBar.setProgress(mVolumeLevel);
        // The label is also set directly because setProgress does not call the listener when the
        // value is unchanged, for example a stored volume of 0 on a new bar.
        mVolumeLevelTextView.setText(getContext().getString(R.string.sensor_label_humidity_value, String.valueOf(mVolumeLevel)));
        Log.d(TAG_LOG, "Doorbell " + mDoorbellInfo.getDeviceId() + ", speaker volume " + mVolumeLevel);
        return v;
    }

    /**
     * Sends {"speaker":{"mute":false,"volume":N}} for the doorbell, for example N = 60 after the
     * bar is released at 60; unmuting is always sent with the volume.
     */
    private void setVolumeLevel() {
        try {
            JSONObject property = new JSONObject();
            property.put("mute", false); // don't mute
            property.put("volume", mVolumeLevel);
            JSONObject json = new JSONObject();
            json.put("speaker", property);

            // The dialog closes on the properties response, or on HTTP or SSE failure, which also
            // reports the server message or a generic error when the message is null.
            AppSingleton.getInstance().startWaitDialog(getContext());
            // The wait dialog is started only after the JSON is fully built, so a build error
            // never leaves a dialog open.
            HttpApi.getInstance().setDoorbell(json, mDoorbellInfo, new IAsyncSSEResponseProcessor() {

                @Override
                public void parseJsonResponseObject(JSONObject jsonMessage) {
                    try {
                        if (jsonMessage.has("properties")) {
                            JSONObject properties = jsonMessage.getJSONObject("properties");
                            // The confirmed properties update the cached doorbell, which the next
                            // onCreateView reads as the stored volume.
                            mDoorbellInfo.parsePropertiesJsonObject(properties);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppSingleton.getInstance().stopWaitDialog();
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonMessage) {
                }

                @Override
                public void onHttpFinished(boolean success, int statusCode, String message) {
                    // A successful HTTP finish does nothing; the dialog waits for the properties
                    // response.
                    if(!success){
                        AppSingleton.getInstance().stopWaitDialog();
                        VuezoneModel.reportUIError(null, message == null ? CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed) : message);
                    }
                }

                @Override
                public void onHttpSSEFailed(boolean success, int statusCode, String error, String errorDescription) {
                    AppSingleton.getInstance().stopWaitDialog();
                    VuezoneModel.reportUIError(null, error == null ? CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed) : error);
                }
            });
        } catch (JSONException e) {
            // On a build failure nothing is sent and the bar keeps the value the user chose.
            Log.e(TAG, "Failed to build message. " + e.getMessage());
        }
    }

}
