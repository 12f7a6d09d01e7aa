/*
 * Shows and edits one camera's low-light settings as a list: a spotlight switch and a night-vision
 * switch, with color, behavior and brightness rows shown only while the spotlight is on.
 * onCreateView looks up the camera from the fragment arguments and refresh() builds the rows from
 * the camera's property data. Each switch or slider change is stored in mCachedSettings, turned
 * into JSON by getNewCameraSettings and sent by saveCameraSettings through HttpApi.setCamera. The
 * cache is cleared only when the request succeeds, and the response updates the camera's
 * properties only when its action is "is" and its resource names the same device.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for row taps, slider changes and switch taps, and turns each relevant change into a
 * server update.
 */
public class SettingsCameraVideoLowLightFragment extends SettingsBaseFragment
		implements AdapterView.OnItemClickListener, ISeekBarChangedListener, ISwitchClicked {
	public static final String TAG = "com.torvilor.android.settings.SettingsCameraVideoLowLightFragment";

	/**
	 * Backing list for the adapter; the spotlight row is always at index 0, which the insert
	 * positions in onSwitchClick rely on.
	 */
	private ArrayList<Item> mItems = new ArrayList<>();
	private ListView mListView = null;
	private EntryAdapter mAdapter = null;
	/**
	 * Changes not yet acknowledged by the server; after a failed request they stay here and are
	 * sent again with the next change.
	 */
	private CachedSettings mCachedSettings = new CachedSettings();
	/**
	 * Row references that the click and change handlers compare against; the color, behavior and
	 * brightness fields keep their last instances even after those rows are removed from mItems.
	 */
	private EntryItemSwitch mItemSpotlight;
	private EntryItemSwitch mItemColor;
	private EntryItemSeekBar mItemBrightness;
	private EntryItemSwitch mItemColorNightVision;
	private EntryItem mItemBehavior;

	private CameraInfo mCameraInfo;

	@Override
	public void setupHeader(View rootView) {
		// Returns early when the inflated layout has no header bar.
		View barView = rootView.findViewById(R.id.settings_bar_video_low_light);
		if(barView == null) {
			return;
		}
		String backStr = getBackString();
		String resolutionStr = getResourceString(R.string.device_settings_label_low_light_settings);
		String labels[] = {backStr, resolutionStr};
		// The header shows a back command followed by the screen title.
		bar.setup(barView, labels, null, this);
	}

	@Override
	public void onTextCmdClick(String cmdStr) {
		// The back command is recognised by comparing the tapped text with the same back string
		// used to build the header.
		if(cmdStr.equals(getBackString())) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		// Expects arguments holding the camera id; getCamera resolves it to the CameraInfo that
		// every later method reads.
		mCameraInfo = DeviceUtils.getInstance().getCamera(args.getString("com.torvilor.android.CAMERA_ID"));

		mListView = rootView.findViewById(R.id.settings_video_low_light_listview);
		mListView.setDividerHeight(1);
		mListView.setBackground(null);
		mListView.setOnItemClickListener(this);

		mAdapter = new EntryAdapter(getContext(), mItems);
		mAdapter.setOnSeekBarChangedListener(this);
		mAdapter.setOnSwitchClickedListener(this);

		refresh();

		return rootView;
	}

	/**
	 * Rebuilds every row from the camera's current properties and reattaches the adapter.
	 */
	private void refresh() {
		//Verify if fragment attached.
		if (!isAdded()){
			return;
		}

		// Cleared first so that repeated calls don't stack duplicate rows.
		mItems.clear();
		CameraInfo.PropertiesData propertiesData = mCameraInfo.getPropertiesData();

		mItemSpotlight = new EntryItemSwitch(getString(R.string.device_settings_label_spotlight), null);
		// The switch is on only when the mode equals the auto mode's name; any other stored mode
		// shows as off.
		mItemSpotlight.setSwitchOn(DeviceCapabilities.SpotlightMode.auto.name().equals(
				propertiesData.getSpotlightMode()));
		mItems.add(mItemSpotlight);

		// These three rows go at indices 1, 2 and 3, the same order onSwitchClick uses when the
		// spotlight is turned on.
		if(mItemSpotlight.isSwitchOn()) {
			mItemColor = new EntryItemSwitch(getString(R.string.cw_color), null);
			mItemColor.setSwitchOn(DeviceCapabilities.SpotlightStreaming.color.name().equals(
					propertiesData.getSpotlightStreaming()));
			mItems.add(mItemColor);

			mItemBehavior = new EntryItem(getString(R.string.device_settings_label_behavior),null);
			mItemBehavior.setTextColorId(R.color.arlo_green);
			mItemBehavior.setArrowVisible(true);
			mItemBehavior.setText(getSpotlightAnimation());
			mItems.add(mItemBehavior);

			// The slider runs from 0 to 100 and shows, for example, a value of 75 as "75%".
			mItemBrightness = new EntryItemSeekBar(getString(R.string.cw_brightness), null,
					propertiesData.getSpotlightIntensity(), 0, 100);
			mItemBrightness.setStringifier(value -> value + "%");
			mItemBrightness.setCustomLayoutResource(R.layout.custom_view_seekbar);
			mItems.add(mItemBrightness);
		}

		mItemColorNightVision = new EntryItemSwitch(getString(R.string.camera_settings_label_night_vision), null);
		mItemColorNightVision.setSwitchOn(propertiesData.getNightVisionModeBoolean());
		mItems.add(mItemColorNightVision);

		mListView.setAdapter(mAdapter);
		KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
	}

	@Override
	public SetupScreen getSetupScreen() {
		// Supplies the layout this fragment's base class inflates in onCreateView.
		return new SetupScreen(null, null, null, null,
				R.layout.settings_new_camera_video_low_light, null, new SetupField[]{});
	}

	@Override
	public void onPause() {
		hideSoftKeyboard(getActivity());
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes mItems directly, so the list order must match the rows on screen.
		Item selectedItem = mItems.get(pos);

		// Only the behavior row opens another screen; it passes the same arguments so the next
		// fragment can find the camera.
		if(selectedItem.equals(mItemBehavior)) {
			startNextFragment(new SupportFragmentKlassBundle(getArguments(), SettingsCameraVideoLowLightBehaviorFragment.class));
		}
	}

	@Override
	public void onSeekBarChanged(EntryItemSeekBar seekbarInfo) {
		// Identity check: only the brightness slider is saved.
		if(seekbarInfo == mItemBrightness) {
			mCachedSettings.putSetting(CACHED_SETTING.brightness, seekbarInfo.getValue());
			saveCameraSettings();
		}
	}

	@Override
	public void onSwitchClick(EntryItemSwitch switchInfo) {
		// The switch's current state is treated as the new value and cached as such.
		if(switchInfo.equals(mItemSpotlight)) {
			if(switchInfo.isSwitchOn()) {
				CameraInfo.PropertiesData propertiesData = mCameraInfo.getPropertiesData();

				mItemColor = new EntryItemSwitch(getString(R.string.cw_color), null);
				mItemColor.setSwitchOn(DeviceCapabilities.SpotlightStreaming.color.name().equals(
						propertiesData.getSpotlightStreaming()));
				// Inserts the dependent rows right below the spotlight at index 0, matching
				// refresh's order.
				mItems.add(1, mItemColor);

				mItemBehavior = new EntryItem(getString(R.string.device_settings_label_behavior),null);
				mItemBehavior.setTextColorId(R.color.arlo_green);
				mItemBehavior.setArrowVisible(true);
				mItemBehavior.setText(getSpotlightAnimation());
				mItems.add(2, mItemBehavior);

				mItemBrightness = new EntryItemSeekBar(getString(R.string.cw_brightness), null,
						propertiesData.getSpotlightIntensity(), 0, 100);
				mItemBrightness.setStringifier(value -> value + "%");
				mItemBrightness.setCustomLayoutResource(R.layout.custom_view_seekbar);
				mItems.add(3, mItemBrightness);
			}
			else {
				// Removes the exact instances that were added, so the spotlight and night-vision
				// rows stay.
				mItems.remove(mItemColor);
				mItems.remove(mItemBehavior);
				mItems.remove(mItemBrightness);
			}

			// Cached in both branches so turning the spotlight on or off is always sent.
			mCachedSettings.putSetting(CACHED_SETTING.spotlight, mItemSpotlight.isSwitchOn());
			saveCameraSettings();
		}
		else if(switchInfo.equals(mItemColor)) {
			mCachedSettings.putSetting(CACHED_SETTING.color, mItemColor.isSwitchOn());
			saveCameraSettings();
		}
		else if(switchInfo.equals(mItemColorNightVision)) {
			mCachedSettings.putSetting(CACHED_SETTING.nightVision, mItemColorNightVision.isSwitchOn());
			saveCameraSettings();
		}
	}

	/**
	 * Capitalizes the stored animation name, then, if the camera's capabilities list an animation
	 * whose name matches it ignoring case, uses that enum name capitalized instead; with no
	 * capabilities or no match the capitalized stored value is returned.
	 */
	private String getSpotlightAnimation() {
		String ret = VuezoneModel.capitalizeFirstChar(
				mCameraInfo.getPropertiesData().getSpotlightAnimation());
		DeviceCapabilities.EnumHolder<DeviceCapabilities.SpotlightAnimation> animations =
				mCameraInfo.getDeviceCapabilities().getSpotlightAnimations();
		if(animations != null) {
			for(DeviceCapabilities.SpotlightAnimation animation : animations.getValues()) {
				if(animation.name().equalsIgnoreCase(ret)) {
					ret = VuezoneModel.capitalizeFirstChar(animation.name());
					break;
				}
			}
		}
		return ret;
	}

	private void saveCameraSettings() {
		// Nothing changed, so no request is sent.
		if(mCachedSettings.isEmpty()) {
			return;
		}

		try {
			// The wait dialog is closed in parseJsonResponseObject, in either failure callback, or
			// in the catch below.
			AppSingleton.getInstance().startWaitDialog(getActivity());
			HttpApi.getInstance().setCamera(getNewCameraSettings(), mCameraInfo, new IAsyncSSEResponseProcessor() {
				@Override
				public void onHttpFinished( boolean result, int statusCode, String reason) {
					// On failure the cache is kept, so these changes are resent with the next
					// save.
					if(!result) {
						AppSingleton.getInstance().stopWaitDialog();
						VuezoneModel.reportUIError(null, reason == null ? getResourceString(R.string.error_operation_failed) : reason);
					}
					else {
						// This success path doesn't close the wait dialog; parseJsonResponseObject
						// does.
						clearCachedSettings();
					}
				}

				@Override
				public void parseJsonResponseObject(JSONObject jsonResponseObj)	{
					try {
						String strVal = jsonResponseObj.getString("action");
						// "new" maps directly to NEW; any other string goes through Enum.valueOf,
						// which throws when no constant matches, and the throw lands in the catch
						// below.
						HttpApi.BS_ACTION bs_action = HttpApi.BS_ACTION.NEW;
						if (!strVal.equals("new")){
							bs_action = Enum.valueOf(HttpApi.BS_ACTION.class, jsonResponseObj
									.getString("action"));
						}

						if ( bs_action == HttpApi.BS_ACTION.is)
						{
							String resourceName = jsonResponseObj.getString( "resource");
							// The device id is the text after the first slash; with no slash
							// indexOf gives -1 and the whole resource string is compared.
							int idx = resourceName.indexOf("/");
							String deviceId = resourceName.substring( idx+1);
							if ( !deviceId.equals(mCameraInfo.getDeviceId())) {
								Log.e(TAG_LOG, "Response camera ID doesn't match requested");
								Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
								alert.show( getResourceString(android.R.string.dialog_alert_title),
										getResourceString(R.string.error_operation_failed) + "\n"
												+ getResourceString(R.string.error_unexpected_response) + jsonResponseObj
												.toString(2));
							}
							else {
								// Properties are optional; when present they update the shared
								// CameraInfo that refresh reads.
								JSONObject properties = jsonResponseObj.optJSONObject( "properties");
								if ( properties != null) {
									mCameraInfo.parsePropertiesJsonObject(properties);
								}
							}
						}
						else {
							Log.e(TAG_LOG, "Response action is not type is");
							Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
							alert.show( getResourceString(android.R.string.dialog_alert_title),
									getResourceString(R.string.error_operation_failed) + "\n"
											+ getResourceString(R.string.error_unexpected_response) + jsonResponseObj
											.toString(2));
						}

					} catch (Throwable ex) {
						// Nested try because toString(2) can itself throw JSONException while the
						// error alert is being built.
						try {
							Log.e(TAG_LOG, "Mode parsing failed", ex);
							Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
							alert.show( getResourceString(android.R.string.dialog_alert_title),
									getResourceString(R.string.error_operation_failed) + "\n"
											+ getResourceString(R.string.error_unexpected_response) + jsonResponseObj
											.toString(2));
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					// Reached on every path through this callback, so the dialog closes whatever
					// the response held.
					AppSingleton.getInstance().stopWaitDialog();
				}

				@Override
				public void onHttpSSEFailed(boolean isTimeout, int statusCode, String failure, String cameraId) {
					AppSingleton.getInstance().stopWaitDialog();
					VuezoneModel.reportUIError(null,
							failure == null ? getResourceString(isTimeout ? R.string.status_timeout_no_response : R.string.error_operation_failed) : failure);
				}

				@Override
				public void parseJsonResponseArray(JSONArray jsonResponse) {

				}
			});
		}
		catch (Throwable th) {
			th.printStackTrace();
			AppSingleton.getInstance().stopWaitDialog();
		}

	}


	/**
	 * Puts in only the keys that were cached; for example, if only brightness 60 is pending the
	 * result is {"spotlight":{"intensity":60}} with no mode, streaming or nightVisionMode keys.
	 */
	private JSONObject getNewCameraSettings() throws JSONException {
		JSONObject ret = new JSONObject();
		if(mCachedSettings.containsBoolean(CACHED_SETTING.spotlight) || mCachedSettings.containsInteger(CACHED_SETTING.brightness) || mCachedSettings.containsBoolean(CACHED_SETTING.color)) {
			JSONObject spotlightSettings = new JSONObject();
			if (mCachedSettings.containsBoolean(CACHED_SETTING.spotlight)) {
				spotlightSettings.put("mode", (mCachedSettings.getBoolean(CACHED_SETTING.spotlight) ? DeviceCapabilities.SpotlightMode.auto : DeviceCapabilities.SpotlightMode.off).name());
			}
			if (mCachedSettings.containsInteger(CACHED_SETTING.brightness)) {
				spotlightSettings.put("intensity", mCachedSettings.getInteger(CACHED_SETTING.brightness));
			}
			if (mCachedSettings.containsBoolean(CACHED_SETTING.color)) {
				spotlightSettings.put("streaming", (mCachedSettings.getBoolean(CACHED_SETTING.color) ? DeviceCapabilities.SpotlightStreaming.color : DeviceCapabilities.SpotlightStreaming.bw).name());
			}

			ret.put("spotlight", spotlightSettings);
		}
		if(mCachedSettings.containsBoolean(CACHED_SETTING.nightVision)) {
			// Unlike the spotlight mode, night vision sends the enum's value field rather than its
			// name.
			ret.put("nightVisionMode", (mCachedSettings.getBoolean(CACHED_SETTING.nightVision) ? DeviceCapabilities.SpotlightMode.auto : DeviceCapabilities.SpotlightMode.off).value);
		}

		return ret;
	}

	/**
	 * Called after a successful request so the same changes aren't sent again.
	 */
	private void clearCachedSettings() {
		mCachedSettings.clear();
	}
}
