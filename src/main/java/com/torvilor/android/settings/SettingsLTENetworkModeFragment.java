/*
 * Lets the user choose a base station's LTE network mode from three radio rows ("auto", "lteOnly",
 * "wcdmaOnly"). The choice is held in a CachedSettings until Save sends it with
 * HttpApi.setLTECamera. refresh builds the rows from the cached choice if there is one, otherwise
 * from the base station's current mode. Radio clicks and row clicks both update the cache and the
 * selection. saveCameraSettings sends the request only when something is cached and otherwise goes
 * back. isFinishing, guarded by finishingLock, lets only the first finish path proceed. Camera
 * notifications finish the screen once the camera is no longer available, and onDestroy drops the
 * pending choice.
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

/**
 * "Network Mode" Fragment
 * GUI + descriptor 
 */

public class SettingsLTENetworkModeFragment extends SettingsBaseFragment implements IRadioClickedListener, AdapterView.OnItemClickListener {

	CameraInfo camera;
	ArrayList<Item> items;
	EntryAdapter adapter;
	EntryItemRadio itemRadioAuto;
	EntryItemRadio itemRadioLteOnly;
	EntryItemRadio itemRadioWcdmaOnly;
	/**
	 * True once a finish has started; checked and set under finishingLock so a second success or
	 * back does not finish twice.
	 */
	private Boolean isFinishing = false;
	private final Object finishingLock = new Object();
	/**
	 * Pending, unsaved network mode; empty until the user picks a row.
	 */
	private CachedSettings mCachedSettings = new CachedSettings();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		String cameraId = getArguments().getString("com.torvilor.android.CAMERA_ID");
		camera = DeviceUtils.getInstance().getCamera(cameraId);

		// A fresh list per created view, wrapped by a new adapter, so old rows never carry over.
		items = new ArrayList<Item>();
		ListView listView = view.findViewById(R.id.settings_lte_network_mode_listview);
		adapter = new EntryAdapter(getContext(), items);
		// Radio button taps go to onRadioClick, and taps elsewhere on a row go to onItemClick;
		// both make the same change.
		adapter.setOnRadioClickedListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		refresh();
		return view;
	}

	/**
	 * For each of the three rows, the row is selected when the mode matches its string ignoring
	 * case. A cached choice takes precedence over the base station's reported mode. For example,
	 * with nothing cached and the base reporting "LTEONLY", only the lteOnly row is selected.
	 */
	private void refresh() {
		items.clear();

		itemRadioAuto = new EntryItemRadio(getResourceString(R.string.system_settings_lte_camera_network_mode_label_auto), null);
		itemRadioAuto.setClickable(true);
		itemRadioAuto.setCustomLayout(true);
		itemRadioAuto.setCustomLayoutResource(R.layout.list_item_entry);
		if (mCachedSettings.containsString(CACHED_SETTING.networkMode)) {
			if (mCachedSettings.getString(CACHED_SETTING.networkMode).equalsIgnoreCase("auto")) {
				itemRadioAuto.setSelected(true);
			} else {
				itemRadioAuto.setSelected(false);
			}
		} else {
			// Without a cached choice, the base station's network mode must be non-null, since
			// equalsIgnoreCase is called on it.
			if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("auto")) {
				itemRadioAuto.setSelected(true);
			} else {
				itemRadioAuto.setSelected(false);
			}
		}
		items.add(itemRadioAuto);

		itemRadioLteOnly = new EntryItemRadio(getResourceString(R.string.system_settings_lte_camera_network_mode_label_lte), null);
		itemRadioLteOnly.setClickable(true);
		itemRadioLteOnly.setCustomLayout(true);
		itemRadioLteOnly.setCustomLayoutResource(R.layout.list_item_entry);

		if (mCachedSettings.containsString(CACHED_SETTING.networkMode)) {
			if (mCachedSettings.getString(CACHED_SETTING.networkMode).equalsIgnoreCase("lteOnly")) {
				itemRadioLteOnly.setSelected(true);
			} else {
				itemRadioLteOnly.setSelected(false);
			}
		} else {
			if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("lteOnly")) {
				itemRadioLteOnly.setSelected(true);
			} else {
				itemRadioLteOnly.setSelected(false);
			}
		}
		items.add(itemRadioLteOnly);

		itemRadioWcdmaOnly = new EntryItemRadio(getResourceString(R.string.system_settings_lte_camera_network_mode_label_hspa), null);
		itemRadioWcdmaOnly.setClickable(true);
		itemRadioWcdmaOnly.setCustomLayout(true);
		itemRadioWcdmaOnly.setCustomLayoutResource(R.layout.list_item_entry);
		if (mCachedSettings.containsString(CACHED_SETTING.networkMode)) {
			if (mCachedSettings.getString(CACHED_SETTING.networkMode).equalsIgnoreCase("wcdmaOnly")) {
				itemRadioWcdmaOnly.setSelected(true);
			} else {
				itemRadioWcdmaOnly.setSelected(false);
			}
		} else {
			if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("wcdmaOnly")) {
				itemRadioWcdmaOnly.setSelected(true);
			} else {
				itemRadioWcdmaOnly.setSelected(false);
			}
		}
		items.add(itemRadioWcdmaOnly);

		adapter.notifyDataSetChanged();
	}

	@Override
	public SetupScreen getSetupScreen() {
		// Only the layout is set; there is no title resource and no setup fields.
		return new SetupScreen(null, null, null, null, R.layout.settings_lte_network_mode, null, new SetupField[]{});
	}

	@Override
	public void setupHeader(View view) {
		View header = view.findViewById(R.id.settings_bar_lte_network_mode_settings);
		if (header == null)
			return;

		// Three header slots: back, title and save; onTextCmdClick handles back and save.
		String buttons[] = new String[]{getBackString(), getResourceString(R.string.system_settings_lte_camera_label_network_mode), getSaveString()};

		bar.setup(header, buttons, null, this);
	}

	@Override
	public void onTextCmdClick(String button) {

		if (button.equals(getBackString())) {
			onBack();
		} else if (button.equals(getSaveString())) {
			// Save passes false, which clears any earlier finishing flag so the success path can
			// still finish.
			saveCameraSettings(false);
		}
	}

	private void saveCameraSettings(boolean isBackInvoked) {
		// The flag is overwritten unlocked here; later checks in the callbacks and in the empty
		// branch take the lock.
		isFinishing = isBackInvoked;
		// Nothing chosen means nothing to send, so the screen just goes back.
		if (!mCachedSettings.isEmpty()) {
			try {
				// The wait dialog is shown before the request, and each result path below stops
				// it.
				AppSingleton.getInstance().startWaitDialog(getActivity());
				HttpApi.getInstance().setLTECamera(getNewCameraSettings(), camera, new IAsyncSSEResponseProcessor() {

					@Override
					public void onHttpSSEFailed(boolean timedOut, int code,
												String error, String id) {
						AppSingleton.getInstance().stopWaitDialog();
						// The server's error text is shown when present; otherwise the message is
						// a timeout message or a generic failure message, depending on timedOut.
						VuezoneModel.reportUIError(null, error == null ? getResourceString(timedOut ? R.string.status_timeout_no_response : R.string.error_operation_failed) : error);
					}

					@Override
					public void parseJsonResponseObject(JSONObject result) {
						try {
							Log.d(TAG_LOG, "APD - LTE JSON: " + result.toString());
							// "new" maps to NEW, and any other action must match a BS_ACTION
							// constant name exactly; an unknown name throws and lands in the catch
							// below. Only the "is" action counts as success.
							HttpApi.BS_ACTION action = result.getString("action").equals("new") ? HttpApi.BS_ACTION.NEW : HttpApi.BS_ACTION.valueOf(result.getString("action"));
							if (action != HttpApi.BS_ACTION.is) {
								Log.e(TAG_LOG, "Response action is not type is");
								new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + result.toString(2));
								AppSingleton.getInstance().stopWaitDialog();
								return;
							}

							if (result.has("properties")) {
								JSONObject properties = result.getJSONObject("properties");
								// Returned properties are applied to the camera model before the
								// screen finishes, so other screens see the new mode.
								camera.parsePropertiesJsonObject(properties);
							}

							// The first finish wins. If one is already under way, only the wait
							// dialog is stopped.
							synchronized (finishingLock) {
								if (isFinishing){
									AppSingleton.getInstance().stopWaitDialog();
									return;
								}
								isFinishing = true;
							}

							delayedFinish();
						} catch (Throwable e) {

							// The error alert includes the raw response, indented by two spaces.
							Log.e(TAG_LOG, "Mode parsing failed", e);
							try {
								new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + result.toString(2));
							} catch (Throwable inner) {
								inner.printStackTrace();
								AppSingleton.getInstance().stopWaitDialog();
							}
						}
						// Also reached after delayedFinish and after a caught error, so the wait
						// dialog is closed in those cases too.
						AppSingleton.getInstance().stopWaitDialog();
					}

					@Override
					public void parseJsonResponseArray(JSONArray result) {
					}

					@Override
					public void onHttpFinished(boolean success, int code, String id) {
						// Only failures are handled here; a successful result arrives through
						// parseJsonResponseObject.
						if (!success) {
							AppSingleton.getInstance().stopWaitDialog();
							// When non-null, the id argument is shown as the error text.
							VuezoneModel.reportUIError(null, id == null ? getResourceString(R.string.error_operation_failed) : id);
						}
					}
				});
			} catch (Throwable e) {
				// Covers failures while building the request body or sending the request; the
				// dialog is stopped because no callback will follow.
				e.printStackTrace();
				AppSingleton.getInstance().stopWaitDialog();
			}
		} else {
			// Checked under the lock so a repeated save or back cannot call onBack twice.
			synchronized (finishingLock) {
				if (isFinishing)
					return;
				isFinishing = true;
			}
			onBack();
		}
	}

	JSONObject getNewCameraSettings() throws JSONException {
		// The body holds networkMode only when one is cached, e.g. {"networkMode":"lteOnly"};
		// otherwise it is an empty object.
		JSONObject data = new JSONObject();
		if (mCachedSettings.containsString(CACHED_SETTING.networkMode))
			data.put("networkMode", mCachedSettings.getString(CACHED_SETTING.networkMode));
		return data;
	}

	@Override
	public void onRadioClick(EntryItemRadio entryItemRadio) {
		Log.d(TAG_LOG, "APD - onRadioClick called.");
		// Exactly one of the three rows stays selected; an unknown item changes nothing but still
		// triggers a redraw.
		if (entryItemRadio.equals(itemRadioAuto)) {
			mCachedSettings.putSetting(CACHED_SETTING.networkMode, "auto");
			itemRadioAuto.setSelected(true);
			itemRadioLteOnly.setSelected(false);
			itemRadioWcdmaOnly.setSelected(false);
		} else if (entryItemRadio.equals(itemRadioLteOnly)) {
			mCachedSettings.putSetting(CACHED_SETTING.networkMode, "lteOnly");
			itemRadioAuto.setSelected(false);
			itemRadioLteOnly.setSelected(true);
			itemRadioWcdmaOnly.setSelected(false);
		} else if (entryItemRadio.equals(itemRadioWcdmaOnly)) {
			mCachedSettings.putSetting(CACHED_SETTING.networkMode, "wcdmaOnly");
			itemRadioAuto.setSelected(false);
			itemRadioLteOnly.setSelected(false);
			itemRadioWcdmaOnly.setSelected(true);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions 0, 1 and 2 follow the order in which refresh adds the rows; any other position
		// only triggers a redraw.
		if (position == 0){
			mCachedSettings.putSetting(CACHED_SETTING.networkMode, "auto");
			itemRadioAuto.setSelected(true);
			itemRadioLteOnly.setSelected(false);
			itemRadioWcdmaOnly.setSelected(false);
		}
		else if (position == 1){
			mCachedSettings.putSetting(CACHED_SETTING.networkMode, "lteOnly");
			itemRadioAuto.setSelected(false);
			itemRadioLteOnly.setSelected(true);
			itemRadioWcdmaOnly.setSelected(false);
		}
		else if (position == 2){
			mCachedSettings.putSetting(CACHED_SETTING.networkMode, "wcdmaOnly");
			itemRadioAuto.setSelected(false);
			itemRadioLteOnly.setSelected(false);
			itemRadioWcdmaOnly.setSelected(true);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNotification(IBSNotification baseStationNotification) {

		try {
			// && binds tighter than ||. The test passes for a transaction SSE about the cameras
			// resource, or for a notification whose smart device is this camera.
			if (baseStationNotification.isTransactionSse()
					&& baseStationNotification.getResourceType() == HttpApi.BS_RESOURCE.cameras
					|| baseStationNotification.getSmartDevice() != null
					&& baseStationNotification.getSmartDevice().getDeviceId().equals(camera.getDeviceId())) {


				// Finishes the screen when the camera's connection state is anything other than
				// available.
				if (camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available) {
					delayedFinish();
				}
			}
		} catch (Exception e) {
			// Failures while checking, such as missing properties data, are logged and the
			// notification is dropped.
			Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending choice when the fragment is destroyed.
		clearCachedSettings();
	}

	private void clearCachedSettings() {
		// networkMode is the only key this screen writes to the cache.
		mCachedSettings.remove(CACHED_SETTING.networkMode);
	}
}
