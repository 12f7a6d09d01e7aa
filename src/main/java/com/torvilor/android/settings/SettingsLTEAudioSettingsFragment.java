/*
 * Shows microphone, speaker and boot-chime switches plus a speaker-volume slider for one camera,
 * and sends only the values the user changed. Each control starts from a pending change in
 * mCachedSettings if one exists, otherwise from the camera's properties data. Flipping a switch
 * caches it and saves at once with bFinishing true, so the screen stays open. Moving the slider
 * only caches the volume and enables Save, which saves with bFinishing false. saveCameraSettings
 * sends the JSON built by getNewCameraSettings through HttpApi; a matching "is" response updates
 * the camera, and isFinishing, checked under finishingLock, decides whether the screen then
 * closes.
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

public class SettingsLTEAudioSettingsFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, ISwitchClicked
{
	ArrayList<Item> items;
	EntryItem itemSpeakerVolume;
	View layoutSlider;
	SeekBar seekBarSpeakerVolume;
	ArloTextView tvSpeakerVolume;
	EntryAdapter adapter;
	EntryItemSwitch itemSwitchMicrophone, itemSwitchSpeaker, itemSwitchBootChime;

	/**
	 * Resolved in onCreateView from the CAMERA_ID argument; also read by onNotification and the
	 * response handler.
	 */
	CameraInfo camera;
	/**
	 * Set from bFinishing at the start of each save; the response handler and the empty-cache path
	 * check and set it under finishingLock so the screen is finished at most once per pass.
	 */
	private Boolean isFinishing;
	private final Object finishingLock = new Object();

	// Settings that have been modified, and need to be set
	private CachedSettings mCachedSettings = new CachedSettings();

	{
		isFinishing = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class inflates the layout named by getSetupScreen, so the slider and list
		// lookups below depend on that layout id.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		AppSingleton.getInstance().sendViewGA("DeviceSettings_AudioSettings");

		// getArguments() must carry the camera id; getPropertiesData() on the next line assumes
		// the lookup found a camera.
		camera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
		CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();

		items = new ArrayList<>();

		itemSwitchMicrophone = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_microphone), null);
		// A cached value wins over the camera property, so a rebuilt view still shows changes that
		// are pending or not yet confirmed.
		if (mCachedSettings.containsBoolean(CACHED_SETTING.mic)) {
			itemSwitchMicrophone.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.mic));
		} else {
		    // The camera stores a mute flag, so the switch is on when the mic is not muted.
		    itemSwitchMicrophone.setSwitchOn(!propertiesData.isMicMute());
		}
		items.add(itemSwitchMicrophone);
		itemSwitchSpeaker = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_speaker), null);
		if (mCachedSettings.containsBoolean(CACHED_SETTING.speaker)) {
			itemSwitchSpeaker.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.speaker));
		} else {
		    itemSwitchSpeaker.setSwitchOn(!propertiesData.isSpeakerMute());
		}
		items.add(itemSwitchSpeaker);
		itemSwitchBootChime = new EntryItemSwitch(getResourceString(R.string.bbc_settings_audio_label_boot_chime), null);
		if (mCachedSettings.containsBoolean(CACHED_SETTING.bootChime)) {
			itemSwitchBootChime.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.bootChime));
		} else {
		    // Boot chime is stored as an enabled flag, so unlike mic and speaker it is not
		    // inverted.
		    itemSwitchBootChime.setSwitchOn(propertiesData.isBootChimeEnabled());
		}
		items.add(itemSwitchBootChime);

		layoutSlider = v.findViewById(R.id.settings_arloq_audio_slider_layout);
		seekBarSpeakerVolume = (SeekBar) layoutSlider.findViewById(R.id.slider);
		if (mCachedSettings.containsInteger(CACHED_SETTING.volume)) {
            seekBarSpeakerVolume.setProgress(mCachedSettings.getInteger(CACHED_SETTING.volume));
        } else {
		    seekBarSpeakerVolume.setProgress(propertiesData.getSpeakerVolume());
        }
		tvSpeakerVolume = (ArloTextView) layoutSlider.findViewById(R.id.slider_value);
		tvSpeakerVolume.setTypeface(OpenSans.BOLD);
		// The label shows the raw progress as a percent, e.g. progress 40 gives "40%".
		String progressString = seekBarSpeakerVolume.getProgress() + "%";
		tvSpeakerVolume.setText(progressString);

		// The listener is attached after the initial setProgress, so the starting value is not
		// cached as a change and Save is not enabled by it.
		seekBarSpeakerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				tvSpeakerVolume.setText(progress + "%");
				// Any move enables Save; the volume reaches the camera only when Save calls
				// saveCameraSettings.
				bar.setRightEnabled(true);

				// Cache the speaker volume; it is sent to the camera on save.
                mCachedSettings.putSetting(CACHED_SETTING.volume, progress);
			}
		});
		// The slider is shown only while the speaker switch is on; onSwitchClick keeps this in
		// step when the switch changes.
		layoutSlider.setVisibility(itemSwitchSpeaker.isSwitchOn() ? View.VISIBLE : View.GONE);

		ListView listView = (ListView) v.findViewById(R.id.settings_arloq_audio_listview);
		adapter = new EntryAdapter(activity, items);
		// Switch taps in the list are routed to onSwitchClick.
		adapter.setOnSwitchClickedListener(this);
		listView.setAdapter(adapter);

		return v;
	}


	@Override
	public SetupScreen getSetupScreen()
	{
		return new SetupScreen(null, null, null, null, R.layout.settings_arloq_audio_settings, null, new SetupField[0]);
	}

	@Override
	public void setupHeader(View v)
	{
		View view = v.findViewById(R.id.settings_bar_arloq_audio_settings);
		if (view != null)
		{
			// get the strings for the buttons and init the top bar view
			String[] text = new String[] { getBackString(), getResourceString(R.string.system_settings_label_audio_settings), getSaveString() };
			bar.setup(view, text, null, this);
			// Save starts enabled only if changes are already pending, e.g. a volume cached before
			// the view was rebuilt.
			bar.setRightEnabled(!mCachedSettings.isEmpty());
		}
	}

	@Override
	public void onTextCmdClick(String text)
	{
		// Buttons are told apart by their label text.
		if (text.equals(getBackString()))
		{
			activity.onBackPressed();
		}
		else if (text.equals(getSaveString()))
		{
			// Passing false leaves isFinishing clear, so a successful response takes the finishing
			// path and closes the screen.
			saveCameraSettings(false);
		}
	}


	private void saveCameraSettings(boolean bFinishing)
	{
		// With true, the response handler finds isFinishing already set and only dismisses the
		// wait dialog, so a switch toggle saves without leaving the screen.
		isFinishing = bFinishing;
		if (!mCachedSettings.isEmpty()) {
			try {
				AppSingleton.getInstance().startWaitDialog(activity);
				HttpApi.getInstance().setCamera(getNewCameraSettings(), camera, new IAsyncSSEResponseProcessor()
                {
                    @Override
                    public void onHttpFinished(boolean success, int requestId, String errMessage)
                    {
                        // On failure the error is reported and the cache kept; on success the
                        // cache is cleared, while closing is decided in parseJsonResponseObject.
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            VuezoneModel.reportUIError(null, errMessage == null ? getResourceString(R.string.error_operation_failed) : errMessage);
                        } else {
							clearCachedSettings();
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject jObj)
                    {
                        try {
                            HttpApi.BS_ACTION action;
                            // "new" is mapped by hand because valueOf matches enum names exactly;
                            // any other string that names no constant throws and ends in the catch
                            // below.
                            if (jObj.getString("action").equals("new")) {
                                action = HttpApi.BS_ACTION.NEW;
                            } else {
                                action = HttpApi.BS_ACTION.valueOf(jObj.getString("action"));
                            }

                            if (action == HttpApi.BS_ACTION.is) {
                                String resourceStr = jObj.getString("resource");
                                // The id is the text after the first slash; with no slash indexOf
                                // gives -1 and the whole string is compared.
                                int pos = resourceStr.indexOf("/");
                                String resourceId = resourceStr.substring(pos + 1);

                                if (!resourceId.equals(camera.getDeviceId())) {
                                    Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                                    alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jObj.toString(2));
                                } else {
                                    // Copies the confirmed values into the camera's stored
                                    // properties, which the next onCreateView reads.
                                    camera.parseJsonResponseObject(jObj);
                                    // make sure this sync portion of code will run only once
                                    synchronized (finishingLock) {
                                        // Only the first path to get here finishes; a save started
                                        // from a switch arrives with isFinishing already true.
                                        if (isFinishing) {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            return;
                                        } else {
                                            isFinishing = true;
                                        }
                                    }
                                    delayedFinish();
                                }
                            } else {
                                Log.e(TAG_LOG, "Response action is not type is");
                                Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                                alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jObj.toString(2));
                            }
                        } catch (Throwable throwable) {
							// Nested try because building the alert or jObj.toString(2) can throw
							// too; either way the wait dialog is dismissed.
							try {
								Log.e(TAG_LOG, "Mode parsing failed", throwable);
								Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
								alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jObj.toString(2));
								AppSingleton.getInstance().stopWaitDialog();
								return;
							} catch (Throwable throwable1) {
								throwable1.printStackTrace();
								AppSingleton.getInstance().stopWaitDialog();
							}
                        }
                        // Reached after the mismatch and wrong-action alerts, so the wait dialog
                        // is closed on those paths as well.
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray jArray)
                    {
                    }

                    @Override
                    public void onHttpSSEFailed(boolean timeout, int requestId, String errMessage, String connectedResource)
                    {
                        AppSingleton.getInstance().stopWaitDialog();
                        // With no server message, a timeout gets the no-response text and any
                        // other failure the generic error.
                        VuezoneModel.reportUIError(null, errMessage == null ? getResourceString(timeout ? R.string.status_timeout_no_response : R.string.error_operation_failed) : errMessage);
                    }
                });
            } catch (Throwable throwable) {
            	// Covers errors building the JSON or starting the request, so the wait dialog does
            	// not stay up.
            	throwable.printStackTrace();
            	AppSingleton.getInstance().stopWaitDialog();
			}
		} else {
			// Nothing to send, so the screen just finishes, guarded so that it happens once.
			synchronized (finishingLock) {
				if (isFinishing) {
					return;
				} else {
					isFinishing = true;
				}
			}
			finish();
		}
	}

    /**
     * Builds a partial properties object holding only cached keys, e.g. cache {speaker: true,
     * volume: 60} gives {"speaker":{"mute":false,"volume":60}}; an empty cache gives {}.
     */
    JSONObject getNewCameraSettings() throws JSONException {
        JSONObject properties = new JSONObject();
        if (mCachedSettings.containsBoolean(CACHED_SETTING.mic)) {
            JSONObject mic = new JSONObject();
            // the camera takes a mute flag, so the switch state is inverted
            mic.put("mute", !mCachedSettings.getBoolean(CACHED_SETTING.mic));
            properties.put("mic", mic);
        }

        // Add entries for speaker
        if (mCachedSettings.containsBoolean(CACHED_SETTING.speaker) || mCachedSettings.containsInteger(CACHED_SETTING.volume)) {
	        JSONObject speaker = new JSONObject();
	        if (mCachedSettings.containsBoolean(CACHED_SETTING.speaker)){
		        speaker.put("mute", !mCachedSettings.getBoolean(CACHED_SETTING.speaker));
	        }
	        if (mCachedSettings.containsInteger(CACHED_SETTING.volume)) {
		        speaker.put("volume", mCachedSettings.getInteger(CACHED_SETTING.volume));
	        }
	        properties.put("speaker", speaker);
        }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.bootChime)){
	        // Boot chime goes as a plain boolean at top level, not nested like mic and speaker.
	        properties.put("bootChime", mCachedSettings.getBoolean(CACHED_SETTING.bootChime));
        }

        return properties;
    }


	/*********************************************************************
	 *	Event handelers
	 *********************************************************************/

	@Override
	public void onSwitchClick(EntryItemSwitch mySwitch)
	{
		// Each switch caches its new state and saves at once; bFinishing true keeps the screen
		// open after the response.
		if (mySwitch.equals(itemSwitchSpeaker))
		{
			AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "Speaker", null);
			layoutSlider.setVisibility(itemSwitchSpeaker.isSwitchOn() ? View.VISIBLE : View.GONE);
			mCachedSettings.putSetting(CACHED_SETTING.speaker, itemSwitchSpeaker.isSwitchOn());
			saveCameraSettings(true);
		}
		else if (mySwitch.equals(itemSwitchMicrophone))
		{
			AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "Microphone", null);
			mCachedSettings.putSetting(CACHED_SETTING.mic, itemSwitchMicrophone.isSwitchOn());
			saveCameraSettings(true);
		} else if (mySwitch.equals(itemSwitchBootChime)) {
			AppSingleton.getInstance().sendEventGA("DeviceSettings_AudioSettings", "BootChime", null);
			mCachedSettings.putSetting(CACHED_SETTING.bootChime, itemSwitchBootChime.isSwitchOn());
			saveCameraSettings(true);
		}
		// Redraws the list so the rows match the switch states.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNotification(IBSNotification notification)
	{
		/*********************************************************************
		 *	session events
		 *********************************************************************/
		try
		{
			// scope Arlo Base Station connection, camera properties events
			if ((notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) ||
					(camera.getDeviceId().equals(notification.getDeviceId())))
			{
				// connection state changed to disconnected
				if (camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available)
				{
					// Any notification for this camera, or a camera transaction event, while the
					// camera is not available closes the screen.
					delayedFinish();
				}
			}
		}
		catch (Exception e)
		{
			// Failures such as a missing camera are only logged, so a bad notification cannot
			// break the notification flow.
			Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pending changes are dropped when the fragment is destroyed.
		clearCachedSettings();
	}

	private void clearCachedSettings()
	{
		mCachedSettings.clear();
	}
}
