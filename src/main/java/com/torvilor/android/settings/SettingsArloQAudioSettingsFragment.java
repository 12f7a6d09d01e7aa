/*
 * Shows and edits a camera's audio settings: a microphone switch, a speaker switch, a boot chime
 * switch for one model, and a speaker volume slider. Each edit goes first into a cache of pending
 * settings. The cache also seeds the controls when the view is rebuilt, so edits not yet sent win
 * over the camera's reported properties. A switch toggle sends the cache at once and keeps the
 * screen open, while Save sends it and then calls delayedFinish once the camera confirms. The
 * request body is built only from the cache, and the cache is cleared after a successful request
 * or when the fragment is destroyed.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.torvilor.android.devices.DeviceUtils;

public class SettingsArloQAudioSettingsFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, ISwitchClicked {
    EntryAdapter adapter;
    ArrayList<Item> items;

    EntryItem itemSpeakerVolume;
    EntryItemSwitch itemSwitchMicrophone;
    EntryItemSwitch itemSwitchSpeaker;
    EntryItemSwitch itemSwitchBootChime;
    View layoutSlider;
    SeekBar seekBarSpeakerVolume;
    ArloTextView tvSpeakerVolume;

    CameraInfo camera;
    /**
     * Pending edits keyed by CACHED_SETTING. Whether it is empty decides if Save is enabled and if
     * saving sends a request or just finishes.
     */
    private CachedSettings mCachedSettings = new CachedSettings();
    /**
     * Set from the caller's bFinishing at the start of each save, then checked and set under
     * finishingLock so the response handler and the empty-cache path see one consistent value.
     */
    private Boolean isFinishing = false;
    private final Object finishingLock = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("DeviceSettings_AudioSettings");
        // The camera ID comes from the fragment arguments under this key.
        String cameraId = getArguments().getString("com.torvilor.android.CAMERA_ID");
        camera = DeviceUtils.getInstance().getCamera(cameraId);
        CameraInfo.PropertiesData props = camera.getPropertiesData();
        items = new ArrayList<>();
        // microphone
        itemSwitchMicrophone = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_microphone), null);
        // Each control prefers a cached value over the camera's property, so unsent edits survive
        // the view being recreated. The switch means "enabled", hence the negated mute flag.
        if (mCachedSettings.containsBoolean(CACHED_SETTING.mic)) {
            itemSwitchMicrophone.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.mic));
        } else {
            itemSwitchMicrophone.setSwitchOn(!props.isMicMute());
        }
        items.add(itemSwitchMicrophone);

        // speaker
        itemSwitchSpeaker = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_speaker), null);
        if (mCachedSettings.containsBoolean(CACHED_SETTING.speaker)) {
            itemSwitchSpeaker.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.speaker));
        } else {
            itemSwitchSpeaker.setSwitchOn(!props.isSpeakerMute());
        }
        items.add(itemSwitchSpeaker);

        // Only model VML4030 gets a boot chime row. For other models itemSwitchBootChime stays
        // null, so no bootChime value is cached and none is sent.
        if (camera.getModelId().equalsIgnoreCase("VML4030")) {
            itemSwitchBootChime = new EntryItemSwitch(getResourceString(R.string.bbc_settings_audio_label_boot_chime), null);
            if (mCachedSettings.containsBoolean(CACHED_SETTING.bootChime)) {
                itemSwitchBootChime.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.bootChime));
            } else {
                itemSwitchBootChime.setSwitchOn(props.isBootChimeEnabled());
            }
            items.add(itemSwitchBootChime);
        }
        layoutSlider = view.findViewById(R.id.settings_arloq_audio_slider_layout);
        seekBarSpeakerVolume = (SeekBar) layoutSlider.findViewById(R.id.slider);
        if (mCachedSettings.containsInteger(CACHED_SETTING.volume)) {
            seekBarSpeakerVolume.setProgress(mCachedSettings.getInteger(CACHED_SETTING.volume));
        } else {
            seekBarSpeakerVolume.setProgress(props.getSpeakerVolume());
        }
        tvSpeakerVolume = (ArloTextView) layoutSlider.findViewById(R.id.slider_value);
        tvSpeakerVolume.setTypeface(OpenSans.BOLD);
        // For example, progress 55 shows as "55%".
        String progress = seekBarSpeakerVolume.getProgress() + "%";
        tvSpeakerVolume.setText(progress);
        // The listener is registered after the initial setProgress, so seeding the slider neither
        // caches a volume nor enables Save.
        seekBarSpeakerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any later progress change is cached as a pending volume
                // and enables Save. The volume is only sent when a save runs.
                AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "SpeakerVolume", null);
                bar.setRightEnabled(true);
                tvSpeakerVolume.setText(progress + "%");
                mCachedSettings.putSetting(CACHED_SETTING.volume, progress);
            }

        });
        // The volume slider is visible only while the speaker switch is on. onSwitchClick keeps it
        // in step.
        layoutSlider.setVisibility(itemSwitchSpeaker.isSwitchOn() ? View.VISIBLE : View.GONE);

        ListView listView = (ListView) view.findViewById(R.id.settings_arloq_audio_listview);
        adapter = new EntryAdapter(activity, items);
        adapter.setOnSwitchClickedListener(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied; this screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_arloq_audio_settings, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        View barView = view.findViewById(R.id.settings_bar_arloq_audio_settings);
        if (barView != null) {
            String[] texts = {getBackString(), getResourceString(R.string.system_settings_label_audio_settings),getSaveString()};
            bar.setup(barView, texts, null, this);
            // Save starts enabled only if cached edits already exist, for example a volume change
            // kept across a view rebuild.
            bar.setRightEnabled(!mCachedSettings.isEmpty());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        } else if (text.equals(getSaveString())) {
            // Passing false means that a confirmed response leads to delayedFinish rather than
            // keeping the screen open.
            saveCameraSettings(false);
        }
    }

    /**
     * Sends the cached edits through HttpApi.setCamera with a wait dialog, or finishes straight
     * away when there is nothing to send. bFinishing true, used by switch toggles, keeps the
     * screen after a confirmed response; false, used by Save, finishes it.
     */
    private void saveCameraSettings(boolean bFinishing) {

        isFinishing = bFinishing;
        if (!(mCachedSettings.isEmpty())) {
            try {
                AppSingleton.getInstance().startWaitDialog(activity);
                HttpApi.getInstance().setCamera(getNewCameraSettings(), camera, new IAsyncSSEResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int statusCode, String statusText) {
                        // On failure the dialog is stopped here and the server's status text is
                        // shown if there is one. On success only the cache is cleared, so a later
                        // Save with no new edits takes the empty-cache path; the dialog is left to
                        // the response parser.
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            String msg = statusText == null ? getResourceString(R.string.error_operation_failed) : statusText;
                            VuezoneModel.reportUIError(null, msg);
                        } else {
                            clearCachedSettings();
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject jsonResponse) {
                        try {
                            HttpApi.BS_ACTION action;
                            if( jsonResponse.getString("action").equals("new") ) {
                                // "new" cannot be an enum constant name, so it is mapped explicitly
                                action = HttpApi.BS_ACTION.NEW;
                            }
                            else {
                                // valueOf throws for an action name it does not know. That lands
                                // in the catch below, which shows the error alert.
                                action= HttpApi.BS_ACTION.valueOf(jsonResponse.getString("action"));
                            }
                            if (action == HttpApi.BS_ACTION.is) {
                                String resource = jsonResponse.getString("resource");
                                // The ID is whatever follows the first slash. For example,
                                // "cameras/ABC" gives start 7 and ID "ABC". With no slash, indexOf
                                // gives -1 and the whole string is used.
                                int start = resource.indexOf("/");
                                String cameraId = resource.substring(start + 1);
                                if (!cameraId.equals(camera.getDeviceId())) {
                                    Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + (jsonResponse.toString(2)));
                                } else {
                                    // The confirmed state is applied to the local CameraInfo, so
                                    // the shown properties match the camera.
                                    camera.parseJsonResponseObject(jsonResponse);
                                    // A save started by a switch set isFinishing to true, so it
                                    // only drops the dialog and stays. A save from Save set it to
                                    // false, so it is flipped here and delayedFinish runs once.
                                    synchronized (finishingLock) {
                                        if (isFinishing) {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            return;
                                        }
                                        isFinishing = true;
                                    }
                                    delayedFinish();
                                }
                            } else {
                                Log.e(TAG_LOG, "Response action is not type is");
                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + (jsonResponse.toString(2)));
                            }
                        } catch (Throwable e) {
                            // The alert itself may throw, for example if the fragment is detached.
                            // The inner catch still stops the wait dialog, so it is never left
                            // spinning.
                            try {
                                Log.e(TAG_LOG, "Mode parsing failed", e);
                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + (jsonResponse.toString(2)));
                                AppSingleton.getInstance().stopWaitDialog();
                                return;
                            } catch (Throwable t) {
                                t.printStackTrace();
                                AppSingleton.getInstance().stopWaitDialog();
                            }
                        }
                        // Reached after a mismatch or wrong-action alert, or after delayedFinish,
                        // so the dialog is stopped on every path that does not return earlier.
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray jsonResponse) {
                    }

                    @Override
                    public void onHttpSSEFailed(boolean isTimeout, int errorCode, String errMsg, String transId) {
                        AppSingleton.getInstance().stopWaitDialog();
                        // A server message wins. Otherwise the text depends on whether the request
                        // timed out.
                        String msg = errMsg == null ? getResourceString(isTimeout ? R.string.status_timeout_no_response : R.string.error_operation_failed) : errMsg;
                        VuezoneModel.reportUIError(null, msg);
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
                AppSingleton.getInstance().stopWaitDialog();
            }
        } else {
            // With no pending edits there is nothing to send, so this finishes directly unless a
            // finish is already under way.
            synchronized (finishingLock) {
                if (isFinishing) return;

                isFinishing = true;
            }
            finish();
        }
    }

    /**
     * Builds the request body only from keys present in the cache. For example, mic=true and
     * volume=40 give {"mic":{"mute":false},"speaker":{"volume":40}}.
     */
    JSONObject getNewCameraSettings() throws JSONException {
        JSONObject properties = new JSONObject();
        if(mCachedSettings.containsBoolean(CACHED_SETTING.mic)) {
            JSONObject mic = new JSONObject();
            mic.put("mute", !mCachedSettings.getBoolean(CACHED_SETTING.mic));
            properties.put("mic", mic);
        }
        // Speaker mute and volume share one "speaker" object, so it is added if either of them is
        // cached, and it holds only the keys that are cached.
        if((mCachedSettings.containsBoolean(CACHED_SETTING.speaker))||(mCachedSettings.containsInteger(CACHED_SETTING.volume))) {
            JSONObject speaker = new JSONObject();
            if(mCachedSettings.containsBoolean(CACHED_SETTING.speaker)) {speaker.put("mute", !mCachedSettings.getBoolean(CACHED_SETTING.speaker));}
            if(mCachedSettings.containsInteger(CACHED_SETTING.volume)) {speaker.put("volume", mCachedSettings.getInteger(CACHED_SETTING.volume));}
            properties.put("speaker", speaker);
        }
        if (mCachedSettings.containsBoolean(CACHED_SETTING.bootChime)) {
            // Unlike mic and speaker, the boot chime is sent as a flat boolean, not a nested
            // object with a mute flag.
            properties.put("bootChime", mCachedSettings.getBoolean(CACHED_SETTING.bootChime));
        }
        return properties;
    }

    @Override
    public void onSwitchClick(EntryItemSwitch item) {
        // Each branch reads the switch's current state, caches it and saves at once with
        // bFinishing true, so the screen stays after the camera confirms. A pending volume in the
        // cache is sent along with it.
        if (item.equals(itemSwitchSpeaker)) {
            // speaker has multiple operation like volume and switch
            AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "Speaker", null);
            // Hiding the slider does not remove a cached volume, so it is still sent with this
            // save.
            layoutSlider.setVisibility(itemSwitchSpeaker.isSwitchOn() ? View.VISIBLE : View.GONE);
            mCachedSettings.putSetting(CACHED_SETTING.speaker, itemSwitchSpeaker.isSwitchOn());
            saveCameraSettings(true);
        } else if (item.equals(itemSwitchMicrophone)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "Microphone", null);
            mCachedSettings.putSetting(CACHED_SETTING.mic, itemSwitchMicrophone.isSwitchOn());
            saveCameraSettings(true);
        } else if (item.equals(itemSwitchBootChime)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "BootChime", null);
            mCachedSettings.putSetting(CACHED_SETTING.bootChime, itemSwitchBootChime.isSwitchOn());
            saveCameraSettings(true);
        }
        // Redraws the rows so each switch shows its current state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotification(IBSNotification notification) {

        try {
            // Reacts to camera transaction events or to any notification for this device, then
            // checks the stored connection state.
            if ((notification.isTransactionSse()&&notification.getResourceType() == HttpApi.BS_RESOURCE.cameras)||(camera.getDeviceId().equals(notification.getDeviceId()))) {
                // If the camera is not available, the settings are left through delayedFinish
                // without saving.
                if (camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available) {
                    delayedFinish();
                }
            }
        } catch (Exception e) {
            // A failure here, such as a null device ID, is only logged, so one bad notification
            // does not crash the fragment.
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing here drops any edits that were never sent when the fragment is destroyed.
        clearCachedSettings();
    }

    private void clearCachedSettings() {
        mCachedSettings.clear();
    }
  }
