/*
 * Shows and edits the ambient sensor settings (temperature, humidity, air quality) of one camera
 * as a list, and sends each change to the device. onCreate finds the camera from an intent extra,
 * onCreateView wires the list and adapter, and refresh rebuilds every row from the camera's sensor
 * config map. Switch, seek bar and radio listeners wrap a small JSON payload under the sensor's
 * key with formJSONObject and hand it to setSettings, which opens a wait dialog and posts it. The
 * shared response processor closes the dialog, lets the camera parse the reply and runs refresh
 * again on the UI thread.
 */
package com.torvilor.android.sensor;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.camera.SensorConfig.SENSOR_TYPE;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloRadioButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorSettingsFragment extends SettingsBaseFragment implements ISwitchClicked
{
	public static final String TAG = SensorSettingsFragment.class.getName();

	/**
	 * Looks up the camera by the id in the launching intent and leaves the screen if no device
	 * matches. Without the extra, camera stays null and refresh returns at once, so the list stays
	 * empty.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(getActivity().getIntent().getStringExtra("com.torvilor.android.CAMERA_ID") != null)
		{
			camera = DeviceUtils.getInstance().getDeviceByUniqueId(getActivity().getIntent().getStringExtra("com.torvilor.android.CAMERA_ID"), CameraInfo.class);
			if (camera == null)
			{
				this.onBack();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The list view is looked up in the view returned by the base class, so that view must
		// contain listview_fragment_sensor_settings.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		final ListView listView = (ListView) rootView.findViewById(R.id.listview_fragment_sensor_settings);

		// The adapter holds this same list object. refresh clears and refills it in place and then
		// notifies the adapter, so the field must never be given a new list.
		mItems = new ArrayList<Item>();
		mAdapter = new EntryAdapter(getActivity(), mItems);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Object o = parent.getAdapter().getItem(position);
				if (o instanceof EntryItem)
				{
					// Compares by identity with the row built by the latest refresh. The display
					// unit row is the only row that opens another screen.
					if(((EntryItem)o) == mItemDisplayUnitTemp)
					{
						SupportFragmentKlassBundle supportFragmentKlassBundle = new SupportFragmentKlassBundle(null, SensorTemperatureDisplayUnitFragment.class);
						startNextFragment(supportFragmentKlassBundle);
					}
				}
			}
		});

		// Switch toggles in any row are sent to onSwitchClick.
		mAdapter.setOnSwitchClickedListener(this);

		// Fills the list as soon as the view exists. onResume calls refresh again, so a unit
		// chosen in the display unit screen shows up on return.
		refresh();

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refresh();
	}

	// group items
	private ArrayList<Item> mItems;

	// adapter
	private EntryAdapter mAdapter;

	// camera
	private CameraInfo camera;

	// menu items
	private EntryItemSwitch mItemCollectDataTemp;
	/**
	 * Row references are replaced on every refresh and matched by identity in onSwitchClick and
	 * the click listener, so they must point to the rows now in the adapter.
	 */
	private EntryItemSwitch mItemNotificationsTemp;
	private EntryItem mItemThresholdTemp;
	private EntryItem mItemDisplayUnitTemp;

	private EntryItemSwitch mItemCollectDataHum;
	private EntryItemSwitch mItemNotificationsHum;
	private EntryItem mItemThresholdHum;

	private EntryItemSwitch mItemCollectDataAir;
	private EntryItemSwitch mItemNotificationsAir;

	/**
	 * Rebuilds every row from the camera's current sensor configs. A section is built only for a
	 * sensor present in the map. The sections are then joined in an order chosen by an intent
	 * extra.
	 */
	private void refresh()
	{
		// Runs only while attached and with a camera, because it needs resources, the activity and
		// the camera's properties.
		if(!isAdded() || camera == null) return;

		SensorConfig sc;
		final HashMap<SensorConfig.SENSOR_TYPE, SensorConfig> hashSensorConfigs = camera.getPropertiesData().getMapSensorConfigs();

		// With no sensor config map there is nothing to show, so the screen is closed instead.
		if(hashSensorConfigs == null)
		{
			onBack();
			return;
		}

		// Cleared before rebuilding, so repeated refreshes never add rows twice.
		mItems.clear();

		// temperature
		ArrayList<Item> itemsTemperature = new ArrayList<Item>();
		sc = hashSensorConfigs.get(SENSOR_TYPE.temperature);
		if(sc != null)
		{
			// The camera's unit choice decides both the threshold labels and the scale of the seek
			// bar.
			final boolean useCelsius = camera.isCelsius();

			itemsTemperature.add(new SectionItem(getResourceString(R.string.sensor_chart_subtitle_temperature)));

			mItemCollectDataTemp = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_collect_data), null);
			mItemCollectDataTemp.setSwitchOn(sc.recordingEnabled());
			itemsTemperature.add(mItemCollectDataTemp);

			mItemNotificationsTemp = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_notifications), null);
			// Notifications read as on only while recording is also on, and the switch can't be
			// used while recording is off.
			mItemNotificationsTemp.setSwitchOn(sc.recordingEnabled() && sc.alertsEnabled());
			mItemNotificationsTemp.setEnabled(sc.recordingEnabled());
			itemsTemperature.add(mItemNotificationsTemp);

			String sMinThreshold;
			String sMaxThreshold;
			// The label uses the config's own display values in the chosen unit, while the seek
			// bar below uses getMinThreshold and getMaxThreshold.
			if(useCelsius)
			{
				sMinThreshold = getString(R.string.sensor_label_temperature_value_celcius, sc.getMinThresholdDisplayValue());
				sMaxThreshold = getString(R.string.sensor_label_temperature_value_celcius, sc.getMaxThresholdDisplayValue());
			}
			else
			{
				sMinThreshold = getString(R.string.sensor_label_temperature_value_fahrenheit, sc.getMinThresholdDisplayValueFahrenheit());
				sMaxThreshold = getString(R.string.sensor_label_temperature_value_fahrenheit, sc.getMaxThresholdDisplayValueFahrenheit());
			}
			mItemThresholdTemp = new EntryItem(null, null);
			mItemThresholdTemp.setDisplayCustomViewAtBottom(true);
			mItemThresholdTemp.setEnabled(sc.recordingEnabled() && sc.alertsEnabled());

			final LinearLayout ll = new LinearLayout(getActivity());
			ll.setOrientation(LinearLayout.VERTICAL);

			final ArloTextView tvThreshold = new ArloTextView(getActivity());
			tvThreshold.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));
			tvThreshold.setText(getString(R.string.sensor_chart_edit_sensor_settings_label_temperature_threshold) + "\n" + sMinThreshold + " - " + sMaxThreshold);
			ll.addView(tvThreshold);

			// Default limits of 0 to 50 in Celsius apply when the device reports no alert range.
			// The min and max are read separately, so either one may keep its default.
			int seekMinValue = 0;
			int seekMaxValue = 50;
			DeviceCapabilities capabilities = camera.getDeviceCapabilities();
			if(capabilities != null && capabilities.getAmbientSensor(SENSOR_TYPE.temperature) != null)
			{
				DeviceCapabilities.AmbientSensor.AlertSettings settings = capabilities.getAmbientSensor(SENSOR_TYPE.temperature).getAlertSettings();
				if(settings != null)
				{
					if (settings.getMinRange() != null) seekMinValue = settings.getMinRange().getMin();
					if (settings.getMaxRange() != null) seekMaxValue = settings.getMaxRange().getMax();
				}
			}

			RangeSeekBar<Integer> rangeSeekBarTemperature = new RangeSeekBar<Integer>(getActivity());
			rangeSeekBarTemperature.setEnabled(sc.recordingEnabled() && sc.alertsEnabled());
			// The limits are stored in Celsius. In Fahrenheit mode the bar's range is converted,
			// and the int cast drops any fraction.
			if(useCelsius)
			{
				rangeSeekBarTemperature.setRangeValues(seekMinValue, seekMaxValue);
			}
			else
			{
				rangeSeekBarTemperature.setRangeValues((int) SensorConfig.celciusToFahrenheit(seekMinValue), (int) SensorConfig.celciusToFahrenheit(seekMaxValue));
			}
			// Thresholds are asked for in the bar's current unit, so the thumbs sit on the same
			// scale as the range.
			rangeSeekBarTemperature.setSelectedMinValue(sc.getMinThreshold(useCelsius));
			rangeSeekBarTemperature.setSelectedMaxValue(sc.getMaxThreshold(useCelsius));
			rangeSeekBarTemperature.setMinLabelString(null);
			rangeSeekBarTemperature.setMaxLabelString(null);
			rangeSeekBarTemperature.setShowTextAboveThumbs(false);
			rangeSeekBarTemperature.setActivateOnDefaultValues(true);
			rangeSeekBarTemperature.setActiveColor(getResourceColor(R.color.arlo_green));
			// A final copy is needed for the listener, since sc is reused for the other sensors.
			final SensorConfig temperatureConfig = sc;
			rangeSeekBarTemperature.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
			{
				@Override
				public void onRangeSeekBarValuesChanging(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
				{
					// Called while a thumb is dragged. It updates only the label and sends
					// nothing.
					String sMinThreshold = getString(useCelsius ? R.string.sensor_label_temperature_value_celcius : R.string.sensor_label_temperature_value_fahrenheit, minValue);
					String sMaxThreshold = getString(useCelsius ? R.string.sensor_label_temperature_value_celcius : R.string.sensor_label_temperature_value_fahrenheit, maxValue);
					tvThreshold.setText(getString(R.string.sensor_chart_edit_sensor_settings_label_temperature_threshold) + "\n" + sMinThreshold + " - " + sMaxThreshold);
				}

				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
				{
					// Called when the drag ends. Only this callback sends the new thresholds.
					JSONObject json_threshold = new JSONObject();
					//if in Fahrenheit convert to Celsius to store value
					minValue = useCelsius ? minValue : (int) SensorConfig.fahrenheitToCelcius(minValue);
					// Celsius values are truncated by the int cast and then multiplied by the
					// scaling factor. For example, with a factor of 10, a minimum of 21 is sent as
					// 210.
					maxValue = useCelsius ? maxValue : (int) SensorConfig.fahrenheitToCelcius(maxValue);
					try
					{
						json_threshold.put("minThreshold", minValue * temperatureConfig.getScalingFactor());
						json_threshold.put("maxThreshold", maxValue * temperatureConfig.getScalingFactor());

						// Wrapped under the temperature key, so the request touches only that
						// sensor.
						JSONObject json_sensor_type = formJSONObject(SENSOR_TYPE.temperature, json_threshold);
						setSettings(json_sensor_type);
					}
					catch (Exception ex)
					{
						Log.e(TAG, "Exception when handling threshold change.");
						ex.printStackTrace();
					}
				}
			});

			ll.addView(rangeSeekBarTemperature);
			mItemThresholdTemp.setView(ll);
			itemsTemperature.add(mItemThresholdTemp);

			// Shows the current unit with an arrow. A tap opens
			// SensorTemperatureDisplayUnitFragment through the list's item click listener.
			mItemDisplayUnitTemp = new EntryItem(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_display_unit), getResourceString(useCelsius ? R.string.sensor_settings_label_display_unit_celcius : R.string.sensor_settings_label_display_unit_fahrenheit));
			mItemDisplayUnitTemp.setArrowVisible(true);
			itemsTemperature.add(mItemDisplayUnitTemp);
		}

		// humidity
		final ArrayList<Item> itemsHumidity = new ArrayList<Item>();
		sc = hashSensorConfigs.get(SENSOR_TYPE.humidity);
		if(sc != null)
		{
			itemsHumidity.add(new SectionItem(getResourceString(R.string.sensor_chart_subtitle_humidity)));

			mItemCollectDataHum = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_collect_data), null);
			mItemCollectDataHum.setSwitchOn(sc.recordingEnabled());
			itemsHumidity.add(mItemCollectDataHum);

			mItemNotificationsHum = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_notifications), null);
			mItemNotificationsHum.setSwitchOn(sc.recordingEnabled() && sc.alertsEnabled());
			mItemNotificationsHum.setEnabled(sc.recordingEnabled());
			itemsHumidity.add(mItemNotificationsHum);

			String sMinThreshold = getString(R.string.sensor_label_humidity_value, sc.getMinThresholdDisplayValue());
			String sMaxThreshold = getString(R.string.sensor_label_humidity_value, sc.getMaxThresholdDisplayValue());
			mItemThresholdHum = new EntryItem(null, null);
			mItemThresholdHum.setDisplayCustomViewAtBottom(true);
			mItemThresholdHum.setEnabled(sc.recordingEnabled() && sc.alertsEnabled());

			final LinearLayout ll = new LinearLayout(getActivity());
			ll.setOrientation(LinearLayout.VERTICAL);

			final ArloTextView tvThreshold = new ArloTextView(getActivity());
			tvThreshold.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));
			tvThreshold.setText(getString(R.string.sensor_chart_edit_sensor_settings_label_humidity_threshold) + "\n" + sMinThreshold + " - " + sMaxThreshold);
			ll.addView(tvThreshold);

			int seekMinValue = 0;
			// Humidity defaults to a 0 to 100 range when the device gives no alert range.
			int seekMaxValue = 100;
			DeviceCapabilities capabilities = camera.getDeviceCapabilities();
			if(capabilities != null && capabilities.getAmbientSensor(SENSOR_TYPE.humidity) != null)
			{
				DeviceCapabilities.AmbientSensor.AlertSettings settings = capabilities.getAmbientSensor(SENSOR_TYPE.humidity).getAlertSettings();
				if(settings != null)
				{
					if (settings.getMinRange() != null) seekMinValue = settings.getMinRange().getMin();
					if (settings.getMaxRange() != null) seekMaxValue = settings.getMaxRange().getMax();
				}
			}

			RangeSeekBar<Integer> rangeSeekBarHumidity = new RangeSeekBar<Integer>(getActivity());
			rangeSeekBarHumidity.setEnabled(sc.recordingEnabled() && sc.alertsEnabled());
			// Humidity has no unit conversion, so the range and the thresholds are used as they
			// are.
			rangeSeekBarHumidity.setRangeValues(seekMinValue, seekMaxValue);
			rangeSeekBarHumidity.setSelectedMinValue(sc.getMinThreshold());
			rangeSeekBarHumidity.setSelectedMaxValue(sc.getMaxThreshold());
			rangeSeekBarHumidity.setMinLabelString(null);
			rangeSeekBarHumidity.setMaxLabelString(null);
			rangeSeekBarHumidity.setShowTextAboveThumbs(false);
			rangeSeekBarHumidity.setActivateOnDefaultValues(true);
			rangeSeekBarHumidity.setActiveColor(getResourceColor(R.color.arlo_green));
			final SensorConfig humidityConfig = sc;
			rangeSeekBarHumidity.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
			{
				@Override
				public void onRangeSeekBarValuesChanging(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
				{
					String sMinThreshold = getString(R.string.sensor_label_humidity_value, minValue);
					String sMaxThreshold = getString(R.string.sensor_label_humidity_value, maxValue);
					tvThreshold.setText(getString(R.string.sensor_chart_edit_sensor_settings_label_humidity_threshold) + "\n" + sMinThreshold + " - " + sMaxThreshold);
				}

				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
				{
					JSONObject json_threshold = new JSONObject();
					try
					{
						// Scaled the same way as temperature, but with no conversion step first.
						json_threshold.put("minThreshold", minValue * humidityConfig.getScalingFactor());
						json_threshold.put("maxThreshold", maxValue * humidityConfig.getScalingFactor());

						JSONObject json_sensor_type = formJSONObject(SENSOR_TYPE.humidity, json_threshold);
						setSettings(json_sensor_type);
					}
					catch (Exception ex)
					{
						Log.e(TAG, "Exception when handling threshold change.");
						ex.printStackTrace();
					}

				}
			});

			ll.addView(rangeSeekBarHumidity);
			mItemThresholdHum.setView(ll);
			itemsHumidity.add(mItemThresholdHum);
		}

		// air quality
		final ArrayList<Item> itemsAirQuality = new ArrayList<Item>();
		sc = hashSensorConfigs.get(SENSOR_TYPE.airQuality);
		if(sc != null)
		{
			itemsAirQuality.add(new SectionItem(getResourceString(R.string.sensor_chart_subtitle_air_quality)));

			mItemCollectDataAir = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_collect_data), null);
			mItemCollectDataAir.setSwitchOn(sc.recordingEnabled());
			itemsAirQuality.add(mItemCollectDataAir);

			mItemNotificationsAir = new EntryItemSwitch(getResourceString(R.string.sensor_chart_edit_sensor_settings_label_notifications), null);
			mItemNotificationsAir.setSwitchOn(sc.recordingEnabled() && sc.alertsEnabled());
			mItemNotificationsAir.setEnabled(sc.recordingEnabled());
			itemsAirQuality.add(mItemNotificationsAir);

			// The sensitivity row is added only when the device reports air quality alert
			// settings. Without them this section holds just the two switches.
			DeviceCapabilities.AmbientSensor.AlertSettings alertSettings = null;
			DeviceCapabilities capabilities = camera.getDeviceCapabilities();
			if(capabilities != null && capabilities.getAmbientSensor(SENSOR_TYPE.airQuality) != null) alertSettings = capabilities.getAmbientSensor(SENSOR_TYPE.airQuality).getAlertSettings();
			if(alertSettings != null)
			{
				final boolean alertsEnabled = sc.recordingEnabled() && sc.alertsEnabled();

				EntryItem item = new EntryItem(getString(R.string.sensor_chart_edit_sensor_settings_label_sensitivity), null);
				item.setTitleMultiline(true);
				item.setDisplayCustomViewAtBottom(true);
				item.setEnabled(alertsEnabled);

				// select the button matching the current threshold
				boolean isVeryAbnoramal = false;
				// A stored maximum at or above the scaled unhealthy level selects the very abnormal
				// option; anything lower selects abnormal.
				if(sc.getMaxThreshold() >= alertSettings.getAirQualityUnhealthy() * sc.getScalingFactor())
				{
					isVeryAbnoramal = true;
				}

				LinearLayout ll = new LinearLayout(getActivity());
				ll.setOrientation(LinearLayout.VERTICAL);
				// The padding of 10 dp is converted to pixels for this device.
				final int padding = PixelUtil.dpToPx(getActivity(), 10);
				ll.setPadding(padding, padding, padding, padding);

				final RadioGroup rgAirQuality = new RadioGroup(getActivity());
				rgAirQuality.setEnabled(alertsEnabled);

				final ArloRadioButton rbAlertAbnormalAirQuality = new ArloRadioButton(getActivity());
				rbAlertAbnormalAirQuality.setEnabled(alertsEnabled);
				rbAlertAbnormalAirQuality.setButtonDrawable(R.drawable.selector_radiobutton_round);
				// Only the abnormal button's id is kept. The listener treats any other checked id
				// as very abnormal.
				final int idRBAbnormal = View.generateViewId();
				rbAlertAbnormalAirQuality.setId(idRBAbnormal);
				rbAlertAbnormalAirQuality.setText(getString(R.string.sensor_chart_edit_sensor_settings_radio_button_label_alert_abnormal));
				rgAirQuality.addView(rbAlertAbnormalAirQuality);

				final ArloRadioButton rbAlertVeryAbnormalAirQuality = new ArloRadioButton(getActivity());
				rbAlertVeryAbnormalAirQuality.setEnabled(alertsEnabled);
				rbAlertVeryAbnormalAirQuality.setButtonDrawable(R.drawable.selector_radiobutton_round);
				rbAlertVeryAbnormalAirQuality.setId(View.generateViewId());
				rbAlertVeryAbnormalAirQuality.setText(getString(R.string.sensor_chart_edit_sensor_settings_radio_button_label_alert_very_abnormal));
				rgAirQuality.addView(rbAlertVeryAbnormalAirQuality);

				// The initial check is set before the change listener is attached, so showing the
				// current value sends no request.
				if(isVeryAbnoramal)
				{
					rbAlertVeryAbnormalAirQuality.setChecked(true);
				}
				else
				{
					rbAlertAbnormalAirQuality.setChecked(true);
				}

				final SensorConfig airQualityConfig = sc;
				rgAirQuality.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(final RadioGroup radioGroup, int id)
					{
						// Alert settings are read again at click time, so the levels are the ones
						// the device reports now.
						DeviceCapabilities.AmbientSensor.AlertSettings alertSettings = null;
						DeviceCapabilities capabilities = camera.getDeviceCapabilities();
						if(capabilities != null && capabilities.getAmbientSensor(SENSOR_TYPE.airQuality) != null)
							alertSettings = capabilities.getAmbientSensor(SENSOR_TYPE.airQuality).getAlertSettings();

						int maxValue = 0;
						// Abnormal sets the maximum to the poor level and very abnormal to the
						// unhealthy level, each multiplied by the scaling factor. For example, a
						// poor level of 3 with a factor of 10 gives 30.
						if(id == idRBAbnormal)
						{
							maxValue = alertSettings.getAirQualityPoor() * airQualityConfig.getScalingFactor();
						}
						else
						{
							maxValue = alertSettings.getAirQualityUnhealthy() * airQualityConfig.getScalingFactor();
						}

						try
						{
							JSONObject json_threshold = new JSONObject();
							// Air quality sends only a maximum threshold and no minimum.
							json_threshold.put("maxThreshold", maxValue);

							JSONObject json_sensor_type = formJSONObject(SENSOR_TYPE.airQuality, json_threshold);
							setSettings(json_sensor_type);
						}
						catch (Exception ex)
						{
							Log.e(TAG, "Exception when handling threshold change.");
							ex.printStackTrace();
						}
					}
				});

				// The radio group spans the full width with a 10 dp top margin, below the
				// multiline title.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.topMargin = PixelUtil.dpToPx(getActivity(), 10);

				ll.addView(rgAirQuality, params);
				item.setView(ll);
				itemsAirQuality.add(item);
			}
		}

		// The chosen sensor's section comes first and the others follow in a fixed rotation.
		// Temperature comes first when the extra is absent.
		SensorConfig.SENSOR_TYPE sensorType = SENSOR_TYPE.temperature;
		try
		{
			if(getActivity() != null && getActivity().getIntent() != null)
			{
				// A value of the wrong type throws here and is caught, which keeps temperature
				// first.
				SENSOR_TYPE firstChart = (SENSOR_TYPE) getActivity().getIntent().getSerializableExtra("com.torvilor.android.SENSOR_TIMELINE_FIRST_CHART");
				if(firstChart != null) sensorType = firstChart;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// A SENSOR_TYPE other than these three adds no sections, which leaves the list empty.
		if(sensorType == SENSOR_TYPE.temperature)
		{
			mItems.addAll(itemsTemperature);
			mItems.addAll(itemsHumidity);
			mItems.addAll(itemsAirQuality);
		}
		else if(sensorType == SENSOR_TYPE.humidity)
		{
			mItems.addAll(itemsHumidity);
			mItems.addAll(itemsAirQuality);
			mItems.addAll(itemsTemperature);
		}
		else if(sensorType == SENSOR_TYPE.airQuality)
		{
			mItems.addAll(itemsAirQuality);
			mItems.addAll(itemsTemperature);
			mItems.addAll(itemsHumidity);
		}

		// The adapter is notified after the whole list is rebuilt, so it never draws half a
		// rebuild.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public SetupScreen getSetupScreen() {
		// The screen declares no setup fields and gives only its layout.
		SetupField[] fields = {};

		return new SetupScreen(
				null,
				null,
				null,
				null,
				R.layout.fragment_sensor_settings,
				null,
				fields);

	}


	@Override
	public void onTextCmdClick(String s)
	{
		// Only the back text acts. Other header texts are ignored.
		if(getBackString().equals(s))
			getActivity().onBackPressed();
	}

	@Override
	public void setupHeader(View viewRoot)
	{
		// Layouts without this bar skip header setup.
		View header = viewRoot.findViewById(R.id.bar_fragment_sensor_settings);
		if (header == null)
			return;
		// The bar's texts are the back label, the title and an empty third slot.
		String[] texts = {getBackString(), getResourceString(R.string.sensor_chart_edit_sensor_settings_title_sensor_settings), null};
		bar.setup(header, texts, null, this);
	}


	@Override
	public void onSwitchClick(EntryItemSwitch item)
	{
		// Matches the toggled row by identity to a sensor and a key, then sends that single
		// boolean, such as {"humidity":{"alertsEnabled":true}}.
		JSONObject json_setting = new JSONObject();
		JSONObject json_sensor_type = null;
		try
		{
			if(item == mItemCollectDataTemp)
			{
				json_setting.put("recordingEnabled", item.isSwitchOn());
				json_sensor_type = formJSONObject(SENSOR_TYPE.temperature, json_setting);
			}
			else if(item == mItemNotificationsTemp)
			{
				json_setting.put("alertsEnabled", item.isSwitchOn());
				json_sensor_type = formJSONObject(SENSOR_TYPE.temperature, json_setting);
			}
			else if(item == mItemCollectDataHum)
			{
				json_setting.put("recordingEnabled", item.isSwitchOn());
				json_sensor_type = formJSONObject(SENSOR_TYPE.humidity, json_setting);
			}
			else if(item == mItemNotificationsHum)
			{
				json_setting.put("alertsEnabled", item.isSwitchOn());
				json_sensor_type = formJSONObject(SENSOR_TYPE.humidity, json_setting);
			}
			else if(item == mItemCollectDataAir)
			{
				json_setting.put("recordingEnabled", item.isSwitchOn());
				json_sensor_type = formJSONObject(SENSOR_TYPE.airQuality, json_setting);
			}
			else if(item == mItemNotificationsAir)
			{
				json_setting.put("alertsEnabled", item.isSwitchOn());
				json_sensor_type = formJSONObject(SENSOR_TYPE.airQuality, json_setting);
			}
			// The reply triggers refresh, which rebuilds the dependent rows. Turning recording off
			// therefore disables the notification switch and the threshold controls.
			setSettings(json_sensor_type);
		}
		catch (Exception ex)
		{
			Log.d(TAG, "Exception when forming JSON in onSwitchClick");
			ex.printStackTrace();
		}
	}

	/**
	 * Nests json_param under the sensor's name, for example {"temperature":{"minThreshold":...}}.
	 * An unmatched type returns an empty object.
	 */
	private JSONObject formJSONObject(SENSOR_TYPE sensor_type, JSONObject json_param)
	{
		JSONObject json = new JSONObject();
		try
		{
			if(sensor_type == SensorConfig.SENSOR_TYPE.temperature) json.put("temperature", json_param);
			else if(sensor_type == SensorConfig.SENSOR_TYPE.humidity) json.put("humidity", json_param);
			else if(sensor_type == SensorConfig.SENSOR_TYPE.airQuality) json.put("airQuality", json_param);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "JSON was not formed right.");
			ex.printStackTrace();
		}

		return json;
	}

	private void setSettings(JSONObject json_sensor_type)
	{
		// The dialog opens before the request, and each response path closes it.
		AppSingleton.getInstance().startWaitDialog(getActivity());
		HttpApi.getInstance().setAmbientSensorsConfig(camera, json_sensor_type, bsResponseProcessor);
	}

	/**
	 * One processor is shared by every request from this screen, so every reply, whichever change
	 * caused it, ends in the same refresh.
	 */
	IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor()
	{
		@Override
		public void onHttpSSEFailed(boolean isTimeout, int responseCode,
									final String errorMsgTitle, final String address) {

			AppSingleton.getInstance().stopWaitDialog();
			// The server's error title is shown when there is one. Otherwise a timeout message or
			// a generic error is shown.
			String msg = errorMsgTitle;
			if (msg == null)
			{
				msg = getResourceString(isTimeout ? R.string.error_base_station_timeout_no_response : R.string.error_unexpected);
			}
			VuezoneModel.reportUIError(null, msg);
		}


		@Override
		public void parseJsonResponseObject(JSONObject jsonResponse)
		{
			AppSingleton.getInstance().stopWaitDialog();

			// The camera stores the returned sensor state. Only a successful parse leads to a
			// rebuild, so the controls show what the device accepted.
			if(camera.parseSensorsJSON(jsonResponse))
			{
				// Skips the rebuild if the fragment has been detached while the request was
				// running.
				if(isAdded() && getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							refresh();
						}
					});
				}
			}
			else VuezoneModel.reportUIError(null, getResourceString(R.string.error_internal_title));
		}

		@Override
		public void parseJsonResponseArray(JSONArray jsonResponse) {}

		@Override
		public void onHttpFinished(boolean success, int responseCode, String responseStr)
		{
			// Only failure is handled here. On success the dialog is closed in
			// parseJsonResponseObject.
			if(!success)
			{
				AppSingleton.getInstance().stopWaitDialog();
				VuezoneModel.reportUIError(null, getResourceString(R.string.error_unexpected));
			}
		}
	};
}
