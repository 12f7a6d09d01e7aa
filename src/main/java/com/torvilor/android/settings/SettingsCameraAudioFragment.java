/*
 * Shows a camera's audio settings as a list of switches plus an optional volume slider, and sends
 * each change to the camera as soon as it is made. onCreateView finds the camera by the id in the
 * fragment arguments and builds the items from the camera's properties and capabilities, letting
 * cached values win for the speaker and boot chime. Each switch or slider change records its value
 * in mCachedSettings and calls saveCameraSettings. That method turns the cached entries into a
 * JSON body through getNewCameraSettings and sends it with HttpApi.setCamera. The cache is cleared
 * when the request reports HTTP success and when the fragment is destroyed, and camera
 * notifications close the screen once the camera stops being available.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCameraAudioFragment extends SettingsBaseFragment implements ISeekBarChangedListener, ISwitchClicked {


    /**
     * Pending changes keyed by CACHED_SETTING. Only the keys present are sent, so untouched
     * settings are left out of the request.
     */
    CachedSettings mCachedSettings = new CachedSettings();
    /**
     * Backing list for the adapter; when the volume slider is added or removed,
     * notifyDataSetChanged must follow.
     */
    ArrayList<Item> items;
    EntryAdapter adapter;
    CameraInfo camera;

    /**
     * Kept so that onSwitchClick can tell which switch changed; the boot chime and wind noise
     * fields stay null when those switches are not shown.
     */
    EntryItemSwitch itemSwitchMicrophone;
    EntryItemSwitch itemSwitchSpeaker;
    EntryItemSwitch itemSwitchBootChime;
    EntryItemSwitch itemSwitchReduceWindNoise;
    EntryItemSeekBar itemSeekBarVolume;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("DeviceSettings_AudioSettings");
        // The camera id arrives in the fragment arguments under this key.
        camera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
        DeviceCapabilities capabilities = camera.getDeviceCapabilities();

        // create items to show
        items = new ArrayList<>();

        // The wind noise switch appears only when the capabilities report support, and it goes
        // first in the list.
        if (capabilities.hasWindNoiseReduction()) {
            itemSwitchReduceWindNoise = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_reduce_wind_noise), null);
            itemSwitchReduceWindNoise.setSwitchOn(propertiesData.isReduceWindNoiseEnabled());
            items.add(itemSwitchReduceWindNoise);
        }

        itemSwitchMicrophone = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_microphone), null);
        // The switch shows "on" for an unmuted microphone, so the mute flag is inverted here and
        // inverted back in getNewCameraSettings.
        itemSwitchMicrophone.setSwitchOn(!propertiesData.isMicMute());
        items.add(itemSwitchMicrophone);

        itemSwitchSpeaker = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_speaker), null);
        // A cached speaker value takes precedence over the camera's reported property.
        if (mCachedSettings.containsBoolean(CACHED_SETTING.speaker)) {
            itemSwitchSpeaker.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.speaker));
        } else {
            itemSwitchSpeaker.setSwitchOn(!propertiesData.isSpeakerMute());
        }
        items.add(itemSwitchSpeaker);

        // The boot chime switch is shown only for this one model id, compared ignoring case.
        if (camera.getModelId().equalsIgnoreCase("VML4030")) {
            itemSwitchBootChime = new EntryItemSwitch(getResourceString(R.string.bbc_settings_audio_label_boot_chime), null);
            if (mCachedSettings.containsBoolean(CACHED_SETTING.bootChime)) {
                itemSwitchBootChime.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.bootChime));
            } else {
                itemSwitchBootChime.setSwitchOn(propertiesData.isBootChimeEnabled());
            }
            items.add(itemSwitchBootChime);
        }

        // The volume slider exists only while the speaker is on. It runs from 0 to 100 and is
        // labelled as a percent, so 75 shows as "75%".
        if(itemSwitchSpeaker.isSwitchOn()){
            itemSeekBarVolume = new EntryItemSeekBar(getString(R.string.camera_settings_label_speaker_volume), null, propertiesData.getSpeakerVolume(), 0, 100);
            itemSeekBarVolume.setStringifier(value -> value + "%");
            itemSeekBarVolume.setCustomLayoutResource(R.layout.custom_view_seekbar);
            items.add(itemSeekBarVolume);
        }

        ListView listView = (ListView) root.findViewById(R.id.settings_arloq_audio_listview);
        listView.setDividerHeight(0);

        adapter = new EntryAdapter(getActivity(), items);
        adapter.setOnSwitchClickedListener(this);
        adapter.setOnSeekBarChangedListener(this);
        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_arloq_audio_settings, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View root) {
        View mainView = root.findViewById(R.id.settings_bar_arloq_audio_settings);
        if (mainView == null) {
            return;
        }

        // title bar
        String[] cmds = new String[2];
        cmds[0] = getBackString();
        cmds[1] = getResourceString(R.string.system_settings_label_audio_settings);

        bar.setup(mainView, cmds, null, this);
        bar.setRightEnabled(!mCachedSettings.isEmpty());
    }

    @Override
    public void onTextCmdClick(String cmd) {
        // Back is the only command handled here.
        if (cmd.equals(getBackString())) {
            onBack();
        }
    }

    /**
     * Does nothing when no changes are pending. Otherwise it shows the wait dialog and sends the
     * changes. The dialog stops on HTTP failure, on SSE failure, after the response event is
     * parsed, or if sending throws. HTTP success only clears the cache, so the dialog stays up
     * until parseJsonResponseObject runs.
     */
    private void saveCameraSettings() {
        if (!mCachedSettings.isEmpty()) {
            try {
                AppSingleton.getInstance().startWaitDialog(getActivity());

                HttpApi.getInstance().setCamera(getNewCameraSettings(), camera, new IAsyncSSEResponseProcessor() {

                    @Override
                    public void onHttpFinished(boolean success, int responseCode, String error) {
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            VuezoneModel.reportUIError(null, error != null ? error : getResourceString(R.string.error_operation_failed));
                        } else {
                            clearCachedSettings();
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject response) {
                        try {
                            // "new" is mapped to NEW by hand. Any other action must match a
                            // constant name exactly, or valueOf throws and the catch below reports
                            // the error.
                            HttpApi.BS_ACTION action = (response.getString("action").equals("new")) ? HttpApi.BS_ACTION.NEW : HttpApi.BS_ACTION.valueOf(response.getString("action"));
                            if (action == HttpApi.BS_ACTION.is) {
                                String resource = response.getString("resource");
                                // The resource is read as "type/id", and its part after the first
                                // slash must equal the camera id; "cameras/123" yields "123".
                                if (resource.substring(resource.indexOf("/") + 1).equals(camera.getDeviceId())) {
                                    if (response.has("properties")) {
                                        JSONObject jsonObject = response.getJSONObject("properties");
                                        // Updates the camera's properties from the event, so later
                                        // reads reflect the new state, such as the seed volume
                                        // used when the speaker switch turns on again.
                                        camera.parsePropertiesJsonObject(jsonObject);
                                    }
                                } else {
                                    Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title)
                                            , getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                                }
                            } else {
                                Log.e(TAG_LOG, "Response action is not type is");
                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title)
                                        , getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                            }
                        } catch (Throwable t) {
                            // The nested try covers a failure while building the alert itself,
                            // since toString(2) can throw; the wait dialog stops on either path.
                            try {
                                Log.e(TAG_LOG, "Mode parsing failed", t);
                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title)
                                        , getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                                AppSingleton.getInstance().stopWaitDialog();
                                // Returns so the stopWaitDialog call below does not run again.
                                return;
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                                AppSingleton.getInstance().stopWaitDialog();
                            }
                        }
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray response) {
                    }

                    @Override
                    public void onHttpSSEFailed(boolean success, int responseCode, String error, String transId) {
                        AppSingleton.getInstance().stopWaitDialog();
                        // With no error text, success selects the timeout message and failure
                        // selects the generic one.
                        VuezoneModel.reportUIError(null, error != null ? error : getResourceString(success ? R.string.status_timeout_no_response : R.string.error_operation_failed));
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
    }

    /**
     * Builds the request body from the cached keys only. Caching speaker off with volume 40 gives
     * {"speaker":{"mute":true,"volume":40}}, and caching the microphone on gives
     * {"mic":{"mute":false}}. Boot chime and wind noise are sent as plain booleans, not inverted.
     */
    JSONObject getNewCameraSettings() throws JSONException {
        JSONObject requestBody = new JSONObject();

        if (mCachedSettings.containsBoolean(CACHED_SETTING.mic)) {
            JSONObject micJson = new JSONObject();
            micJson.put("mute", !mCachedSettings.getBoolean(CACHED_SETTING.mic));
            requestBody.put("mic", micJson);
        }

        // Speaker mute and volume share one "speaker" object, and either key alone creates it.
        if (mCachedSettings.containsBoolean(CACHED_SETTING.speaker) || mCachedSettings.containsInteger(CACHED_SETTING.volume)) {
            JSONObject speakerJson = new JSONObject();
            if (mCachedSettings.containsBoolean(CACHED_SETTING.speaker)) {
                speakerJson.put("mute", !mCachedSettings.getBoolean(CACHED_SETTING.speaker));
            }
            if (mCachedSettings.containsInteger(CACHED_SETTING.volume)) {
                speakerJson.put("volume", mCachedSettings.getInteger(CACHED_SETTING.volume));
            }
            requestBody.put("speaker", speakerJson);
        }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.bootChime)) {
            requestBody.put("bootChime", mCachedSettings.getBoolean(CACHED_SETTING.bootChime));
        }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.reduceWindNoise)) {
            requestBody.put("reduceWindNoiseEnable", mCachedSettings.getBoolean(CACHED_SETTING.reduceWindNoise));
        }

        return requestBody;
    }

    @Override
    public void onSwitchClick(EntryItemSwitch item) {
        // Turning the speaker on appends a new slider at the end of the list, seeded from the
        // camera's current volume; turning it off removes the slider. The new state is then cached
        // and sent.
        if (item.equals(itemSwitchSpeaker)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "Speaker", null);
            if(itemSwitchSpeaker.isSwitchOn()){
                itemSeekBarVolume = new EntryItemSeekBar(getString(R.string.camera_settings_label_speaker_volume), null, camera.getPropertiesData().getSpeakerVolume(), 0, 100);
                itemSeekBarVolume.setStringifier(value -> value + "%");
                itemSeekBarVolume.setCustomLayoutResource(R.layout.custom_view_seekbar);
                items.add(itemSeekBarVolume);
            } else if(itemSeekBarVolume != null){
                items.remove(items.indexOf(itemSeekBarVolume));
            }
            mCachedSettings.putSetting(CACHED_SETTING.speaker, itemSwitchSpeaker.isSwitchOn());
            saveCameraSettings();
        } else if (item.equals(itemSwitchMicrophone)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "Microphone", null);
            mCachedSettings.putSetting(CACHED_SETTING.mic, itemSwitchMicrophone.isSwitchOn());
            saveCameraSettings();
        } else if (item.equals(itemSwitchBootChime)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "BootChime", null);
            mCachedSettings.putSetting(CACHED_SETTING.bootChime, itemSwitchBootChime.isSwitchOn());
            saveCameraSettings();
        } else if (item.equals(itemSwitchReduceWindNoise)) {
            mCachedSettings.putSetting(CACHED_SETTING.reduceWindNoise, itemSwitchReduceWindNoise.isSwitchOn());
            saveCameraSettings();
        }

        // Refreshes the list for the toggled switch and for the added or removed slider.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSeekBarChanged(EntryItemSeekBar seekBar) {
        // Compared by identity with the current slider, which the speaker toggle may have
        // replaced.
        if (seekBar == itemSeekBarVolume) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "SpeakerVolume", null);
            // Every slider change is cached and sent at once.
            mCachedSettings.putSetting(CACHED_SETTING.volume, seekBar.getValue());
            saveCameraSettings();
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {
        try {
            // Reacts to camera transaction events or to events about this camera's device, then
            // closes the screen if the camera's connection state is anything but available.
            if ( ( (notification.isTransactionSse()) && (notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) )
                    || ( (notification.getSmartDevice() != null) && (notification.getSmartDevice().getDeviceId().equals(camera.getDeviceId())) ) ) {
                // close the screen once the camera is no longer available
                if (camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available) {
                    delayedFinish();
                }
            }
        } catch (Exception e) {
            // Failures here are only logged and do not propagate.
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending changes are dropped with the fragment.
        clearCachedSettings();
    }

    private void clearCachedSettings() {
        mCachedSettings.clear();
    }


}
