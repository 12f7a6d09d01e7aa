/*
 * Shows the humidity settings of one camera: collect-data and notifications switches, plus a
 * threshold row that holds a range seek bar. refresh rebuilds every row from the camera's humidity
 * sensor config. It takes the bar's bounds from the capability alert settings, with 0 to 100 as
 * defaults. Switch toggles and finished bar changes are sent through the base class's setSettings
 * as JSON nested under "humidity". The response handler reruns refresh, so the rows reflect the
 * values the device stored.
 */
package com.torvilor.android.settings.arlobaby;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.camera.SensorConfig.SENSOR_TYPE;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.DeviceCapabilities.AmbientSensor.AlertSettings;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * SettingsSensorHumidityFragment class.
 * <p>
 * Class/Fragment handling Humidity settings of arlo baby.
 */
public class SettingsSensorHumidityFragment extends SettingsSensorBaseFragment implements ISwitchClicked {

	/**
	 * mItems backs mAdapter. The switch fields are replaced on each refresh and compared by
	 * identity in onSwitchClick.
	 */
	private EntryAdapter mAdapter;
	private ArrayList<Item> mItems;
	private EntryItemSwitch mItemCollectDataHum;
	private EntryItemSwitch mItemNotificationsHum;
	private EntryItem mItemThresholdHum;

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null, null, R.layout.settings_sensor_humidity, null, new SetupField[0]);
	}

	@Override
	public void setupHeader(View view) {
		View header = view.findViewById(R.id.bar_fragment_sensor_humidity_settings);

		if (header == null) {
			return;
		}

		String[] text = {
				getBackString(),
				getResourceString(R.string.bbc_settings_label_humidity),
				null
		};

		bar.setup(header, text, null, this);
	}

	@Override
	public void onTextCmdClick(String text) {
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

		ListView listView = (ListView) view.findViewById(R.id.listview_fragment_sensor_humidity_settings);
		listView.setDividerHeight(0);

		mItems = new ArrayList<>(4);
		mAdapter = new EntryAdapter(getActivity(), mItems);
		listView.setAdapter(mAdapter);
		mAdapter.setOnSwitchClickedListener(this);

		// The rows are first filled here, after the adapter is attached to the list.
		refresh();
		return view;
	}

	@Override
	protected void refresh() {
		// refresh can be called from the network response handler after the fragment is detached,
		// so it stops when the fragment is not added.
		if (!isAdded()) {
			return;
		}

		HashMap<SENSOR_TYPE, SensorConfig> sensorConfigs = camera.getPropertiesData().getMapSensorConfigs();
		if (sensorConfigs == null) {
			onBack();
			return;
		}

		// All rows are rebuilt from the current config, replacing the objects that the switch
		// fields refer to.
		mItems.clear();

		// Final so that the seek bar listener can read the scaling factor.
		final SensorConfig sensorConfig = sensorConfigs.get(SENSOR_TYPE.humidity);

		mItemCollectDataHum = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_collect_data), null);
		mItemCollectDataHum.setSwitchOn(sensorConfig.recordingEnabled());
		mItems.add(mItemCollectDataHum);

		mItemNotificationsHum = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_notifications), null);
		// Notifications show as on only when both recording and alerts are on, and the switch can
		// be used only while recording is on.
		mItemNotificationsHum.setSwitchOn(sensorConfig.recordingEnabled() && sensorConfig.alertsEnabled());
		mItemNotificationsHum.setEnabled(sensorConfig.recordingEnabled());
		mItems.add(mItemNotificationsHum);

		// The label text uses the config's display values, formatted by the humidity string
		// resource.
		final String minValStr = getString(R.string.sensor_label_humidity_value, sensorConfig.getMinThresholdDisplayValue());
		final String maxValStr = getString(R.string.sensor_label_humidity_value, sensorConfig.getMaxThresholdDisplayValue());

		// The row has no title of its own; its content is the custom view placed at the bottom.
		mItemThresholdHum = new EntryItem(null, null);
		mItemThresholdHum.setDisplayCustomViewAtBottom(true);
		mItemThresholdHum.setEnabled(sensorConfig.recordingEnabled() && sensorConfig.alertsEnabled());

		ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.sensor_entry_item_range_seek_bar, null, false);
		ArloTextView text = (ArloTextView) view.findViewById(R.id.sensor_entry_item_title);
		text.setText(getString(R.string.bbc_device_settings_label_temperature_threshold));
		text.setTextSize(COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));
		text = (ArloTextView) view.findViewById(R.id.sensor_entry_item_text);
		text.setTextColor(getResourceColor(R.color.arlo_green));
		text.setText(minValStr + " - " + maxValStr);

		// Default bounds in percent, used when the capabilities lack alert settings or either
		// range. The lower bound comes from the min range's minimum and the upper bound from the
		// max range's maximum.
		int minVal = 0;
		int maxVal = 100;

		DeviceCapabilities deviceCapabilities = camera.getDeviceCapabilities();
		AlertSettings alertSettings = null;
		if (deviceCapabilities != null && deviceCapabilities.getAmbientSensor(SENSOR_TYPE.humidity) != null) {
			alertSettings = deviceCapabilities.getAmbientSensor(SENSOR_TYPE.humidity).getAlertSettings();
		}

		if (alertSettings != null) {
			//get values in percent
			if (alertSettings.getMinRange() != null) {
				minVal = alertSettings.getMinRange().getMin(); //[~%]
			}
			if (alertSettings.getMaxRange() != null) {
				maxVal = alertSettings.getMaxRange().getMax(); //[~%]
			}
		}

		((ArloTextView) view.findViewById(R.id.sensor_entry_item_min_value)).setText(minVal + "%");
		((ArloTextView) view.findViewById(R.id.sensor_entry_item_max_value)).setText(maxVal + "%");

		final RangeSeekBar rangeSeekBar = (RangeSeekBar) view.findViewById(R.id.sensor_entry_item_range_seek_bar);
		// The bar is editable only when both recording and alerts are on, the same condition used
		// for the row.
		rangeSeekBar.setEnabled(sensorConfig.recordingEnabled() && sensorConfig.alertsEnabled());
		rangeSeekBar.setRangeValues(minVal, maxVal);
		// The selected positions come from the raw min and max thresholds.
		rangeSeekBar.setSelectedMinValue(sensorConfig.getMinThreshold());
		rangeSeekBar.setSelectedMaxValue(sensorConfig.getMaxThreshold());
		rangeSeekBar.setMinLabelString(null);  //custom view instead
		rangeSeekBar.setMaxLabelString(null);  //custom view instead
		rangeSeekBar.setShowTextAboveThumbs(false);
		rangeSeekBar.setActivateOnDefaultValues(true);
		rangeSeekBar.setActiveColor(getResourceColor(R.color.arlo_green));
		// Only the changed callback sends a request. Values reported while the bar is still
		// changing are ignored.
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object newMinValue, Object newMaxValue) {
				JSONObject json = new JSONObject();
				try {
					// Bar values are multiplied back into stored units. For example, 40 with
					// scaling factor 10 sends 400. The casts assume the bar reports Integer
					// values, as set up by setRangeValues with ints.
					json.put("minThreshold", ((Integer) newMinValue).intValue() * sensorConfig.getScalingFactor());
					json.put("maxThreshold", ((Integer) newMaxValue).intValue() * sensorConfig.getScalingFactor());

					JSONObject settingsJSON = formJSONObject(SENSOR_TYPE.humidity, json);
					setSettings(settingsJSON);
				} catch (Exception e) {
					Log.e(TAG, "Exception when handling threshold change.");
					e.printStackTrace();
				}
			}

			@Override
			public void onRangeSeekBarValuesChanging(RangeSeekBar bar, Object newMinValue, Object newMaxValue) {
			}
		});

		// The inflated view is rebuilt on every refresh and attached to the new threshold row.
		mItemThresholdHum.setView(view);
		mItems.add(mItemThresholdHum);

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSwitchClick(EntryItemSwitch eis) {
		// Each switch maps to one key holding its new state. The list is redrawn from the device's
		// reply, not from the switch itself.
		JSONObject json = new JSONObject();
		JSONObject settingsJSON = null;
		try {
			if (eis == mItemCollectDataHum) {
				json.put("recordingEnabled", eis.isSwitchOn());
				settingsJSON = formJSONObject(SENSOR_TYPE.humidity, json);

			} else if (eis == mItemNotificationsHum) {
				json.put("alertsEnabled", eis.isSwitchOn());
				settingsJSON = formJSONObject(SENSOR_TYPE.humidity, json);
			}

			setSettings(settingsJSON);
		} catch (Exception e) {
			Log.d(TAG, "Exception when forming JSON in onSwitchClick");
			e.printStackTrace();
		}
	}
}
