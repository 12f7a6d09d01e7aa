/*
 * Shows the air-quality settings of one camera as a list: a collect-data switch, an alerts section
 * with a notifications switch, and, when the device capabilities supply alert settings, two
 * mutually exclusive sensitivity choices followed by a description. onCreate looks up the camera
 * from the fragment arguments, onCreateView attaches the adapter, and refresh rebuilds every row
 * from the camera's airQuality sensor config. Switch taps and sensitivity picks become JSON nested
 * under "airQuality" and go out through the base class's setSettings. The base class's response
 * handler then parses the reply into the camera and calls refresh again, so the rows show what the
 * device stored.
 */
package com.torvilor.android.settings.arlobaby;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.camera.SensorConfig.SENSOR_TYPE;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.DeviceCapabilities.AmbientSensor.AlertSettings;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * SettingsSensorAirQualityFragment class.
 * <p>
 * Class/Fragment handling Air quality settings of arlo baby.
 */
public class SettingsSensorAirQualityFragment extends SettingsSensorBaseFragment implements ISwitchClicked,
		ICheckClickedListener, AdapterView.OnItemClickListener {

	/**
	 * mItems is the list that mAdapter displays. The switch and check fields point at rows that
	 * refresh recreates each time, so click handlers compare them by identity with the current
	 * rows.
	 */
	private EntryAdapter mAdapter;
	private ArrayList<Item> mItems;
	private EntryItemSwitch mItemCollectDataAir;
	private EntryItemSwitch mItemNotificationsAir;
	private EntryItemCheck mItemCheckAbnormal;
	private EntryItemCheck mItemCheckVeryAbnormal;

	@Override
	public SetupScreen getSetupScreen() {
		// Only the layout id is supplied, with no setup fields.
		return new SetupScreen(null, null, null, null, R.layout.settings_sensor_air_quality, null, new SetupField[0]);
	}

	@Override
	public void setupHeader(View view) {
		// If the layout has no header bar, nothing is set up and back navigation relies on other
		// means.
		View header = view.findViewById(R.id.bar_fragment_sensor_air_quality_settings);

		if (header == null) {
			return;
		}

		// The bar gets the back label and the title. The third entry is left null. Taps on the
		// labels come back to onTextCmdClick with the tapped text.
		String[] text = {
				getBackString(),
				getResourceString(R.string.bbc_settings_label_air_quality),
				null
		};

		bar.setup(header, text, null, this);
	}

	@Override
	public void onTextCmdClick(String text) {
		// Only the back label acts; any other text is ignored.
		if (getBackString().equals(text)) {
			onBack();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the id names no known camera, the fragment navigates back straight away.
		if (getArguments().getString("com.torvilor.android.CAMERA_ID") != null) {
			camera = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.CAMERA_ID"), CameraInfo.class);
			if (camera == null) {
				onBack();
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ListView listView = (ListView) view.findViewById(R.id.listview_fragment_sensor_air_quality_settings);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);

		// Capacity 6 is the most rows refresh can add: collect, section header, notifications, two
		// sensitivity checks and the description.
		mItems = new ArrayList<>(6);
		mAdapter = new EntryAdapter(getActivity(), mItems);
		listView.setAdapter(mAdapter);
		mAdapter.setOnSwitchClickedListener(this);
		mAdapter.setOnCheckClickedListener(this);

		// The rows are first filled here, after the adapter is attached to the list.
		refresh();
		return view;
	}

	@Override
	protected void refresh() {
		// refresh also runs from onResume and from the network response handler, which may happen
		// after the fragment is detached, so it stops when the fragment is not added.
		if (!isAdded()) {
			return;
		}

		HashMap<SENSOR_TYPE, SensorConfig> sensorConfigs = camera.getPropertiesData().getMapSensorConfigs();
		if (sensorConfigs == null) {
			// Without any sensor configs there is nothing to show, so the screen closes.
			onBack();
			return;
		}

		// All rows are rebuilt, which replaces the objects the switch and check fields refer to.
		mItems.clear();

		SensorConfig sensorConfig = sensorConfigs.get(SENSOR_TYPE.airQuality);
		mItemCollectDataAir = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_collect_data), null);
		mItemCollectDataAir.setSwitchOn(sensorConfig.recordingEnabled());
		mItems.add(mItemCollectDataAir);

		SectionItem sectionItem = new SectionItem(getResourceString(R.string.sensor_sensitivity_alert).toUpperCase());
		sectionItem.setBackgroundColor(getResourceColor(android.R.color.transparent));
		mItems.add(sectionItem);
		mItemNotificationsAir = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_notifications), null);
		// Notifications show as on only when both recording and alerts are on, and the switch can
		// be used only while recording is on.
		mItemNotificationsAir.setSwitchOn(sensorConfig.recordingEnabled() && sensorConfig.alertsEnabled());
		mItemNotificationsAir.setEnabled(sensorConfig.recordingEnabled());
		mItems.add(mItemNotificationsAir);

		//Get alert thresholds from capabilities
		DeviceCapabilities deviceCapabilities = camera.getDeviceCapabilities();
		AlertSettings alertSettings = null;
		// The sensitivity rows and the description are added only if the capabilities have alert
		// settings for airQuality.
		if (deviceCapabilities != null && deviceCapabilities.getAmbientSensor(SENSOR_TYPE.airQuality) != null) {
			alertSettings = deviceCapabilities.getAmbientSensor(SENSOR_TYPE.airQuality).getAlertSettings();
		}

		if (alertSettings != null) {
			boolean enabled = false;
			if (sensorConfig.recordingEnabled() && sensorConfig.alertsEnabled()) {
				enabled = true;
			}

			EntryItem mItemThresholdHum = new EntryItem(getString(R.string.sensor_chart_edit_sensor_settings_label_sensitivity), null);
			mItemThresholdHum.setTitleMultiline(true);
			mItemThresholdHum.setEnabled(enabled);

			mItemCheckAbnormal = new EntryItemCheck(getString(R.string.bbc_setup_air_quality_label_abnormal_air_quality), null);
			mItemCheckAbnormal.setEnabled(enabled);
			mItemCheckAbnormal.setTickIcon(true);
			mItemCheckAbnormal.setClickable(true);
			mItems.add(mItemCheckAbnormal);

			mItemCheckVeryAbnormal = new EntryItemCheck(getString(R.string.bbc_setup_air_quality_label_very_abnormal_air_quality), null);
			mItemCheckVeryAbnormal.setEnabled(enabled);
			mItemCheckVeryAbnormal.setTickIcon(true);
			mItemCheckVeryAbnormal.setClickable(true);
			mItems.add(mItemCheckVeryAbnormal);

			//Enough to check only unhealthy, we don't need more detailed state
			if (sensorConfig.getMaxThreshold() >= alertSettings.getAirQualityUnhealthy() * sensorConfig.getScalingFactor()) {
				mItemCheckVeryAbnormal.setSelected(true);
			} else {
				mItemCheckAbnormal.setSelected(true);
			}

			DescriptionItem descItem = new DescriptionItem(getResourceString(R.string.bbc_setup_label_info_toggle_sensitivity_alerts_air_quality));
			descItem.setBackgroundColor(getResourceColor(android.R.color.transparent));
			mItems.add(descItem);
		}

		// The adapter is told about the rebuilt list only after all rows are in place.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSwitchClick(EntryItemSwitch eis) {
		// Each switch maps to one key holding its new state. The list is redrawn from the device's
		// reply, not from the switch itself.
		JSONObject json = new JSONObject();
		JSONObject settingsJSON = null;
		try {
			if (eis == mItemCollectDataAir) {
				json.put("recordingEnabled", eis.isSwitchOn());
				settingsJSON = formJSONObject(SENSOR_TYPE.airQuality, json);

			} else if (eis == mItemNotificationsAir) {
				json.put("alertsEnabled", eis.isSwitchOn());
				settingsJSON = formJSONObject(SENSOR_TYPE.airQuality, json);
			}

			setSettings(settingsJSON);
		} catch (Exception e) {
			Log.d(TAG, "Exception when forming JSON in onSwitchClick");
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		// The position indexes mItems directly because the adapter is backed by that list. Taps on
		// non-check rows are ignored.
		Item item = mItems.get(position);
		if (item.isCheck()) {
			refreshSelection(((EntryItemCheck) item));
		}
	}

	@Override
	public void onCheckClick(EntryItemCheck check) {
		refreshSelection(check);
	}

	/**
	 * Makes the two choices exclusive: the tapped row is selected and the other is cleared. The
	 * threshold then follows from whether "very abnormal" is now selected.
	 */
	private void refreshSelection(EntryItemCheck check) {
		check.setSelected(true);
		if (check == mItemCheckAbnormal) {
			mItemCheckVeryAbnormal.setSelected(false);
		} else {
			mItemCheckAbnormal.setSelected(false);
		}
		mAdapter.notifyDataSetChanged();

		changeSensitivityThreshold(mItemCheckVeryAbnormal.isSelected());
	}

	private void changeSensitivityThreshold(boolean isUnhealthy) {
		DeviceCapabilities deviceCapabilities = camera.getDeviceCapabilities();
		AlertSettings alertSettings = null;
		if (deviceCapabilities != null && deviceCapabilities.getAmbientSensor(SENSOR_TYPE.airQuality) != null) {
			alertSettings = deviceCapabilities.getAmbientSensor(SENSOR_TYPE.airQuality).getAlertSettings();
		}
		SensorConfig sensorConfig = camera.getPropertiesData().getMapSensorConfigs().get(SENSOR_TYPE.airQuality);
		// The check rows exist only when refresh found alert settings, so alertSettings is
		// expected here. The current state is derived the same way refresh derives it, so a tap on
		// the choice that is already active sends no request.
		boolean isCurrentUnhealthy = sensorConfig.getMaxThreshold() >= alertSettings.getAirQualityUnhealthy() * sensorConfig.getScalingFactor();

		if (isCurrentUnhealthy == isUnhealthy) {
			return; //Nothing changed
		}

		// "Very abnormal" sends the unhealthy level and "abnormal" sends the poor level, each
		// scaled. For example, poor level 2 with factor 10 sends 20.
		int value = (isUnhealthy ? alertSettings.getAirQualityUnhealthy() : alertSettings.getAirQualityPoor()) * sensorConfig.getScalingFactor();

		try {
			JSONObject json = new JSONObject();
			json.put("maxThreshold", value);
			JSONObject settingsJSON = formJSONObject(SENSOR_TYPE.airQuality, json);

			setSettings(settingsJSON);
		} catch (Exception e) {
			Log.e(TAG, "Exception when handling threshold change.");
			e.printStackTrace();
		}
	}
}
