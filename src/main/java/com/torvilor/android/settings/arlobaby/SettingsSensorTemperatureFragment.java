/*
 * Shows and edits the temperature sensor settings of one camera as four list rows: a collect-data
 * switch, a notifications switch, a threshold range bar and a display-unit choice. onCreate looks
 * up the camera from the arguments, and onCreateView creates the list and the adapter that share
 * mItems. refresh rebuilds every row from the camera's temperature SensorConfig, so it needs both
 * the camera and the adapter to exist first. Switch clicks and finished bar drags build a
 * temperature setting with formJSONObject and pass it to setSettings. A unit change goes through
 * HttpApi and then calls refresh again.
 */
package com.torvilor.android.settings.arlobaby;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sensor configuration fragment.
 */
public class SettingsSensorTemperatureFragment extends SettingsSensorBaseFragment implements ISwitchClicked {

    private EntryAdapter mAdapter;
    /**
     * Backing list of mAdapter: refresh clears and refills it, then notifies the adapter.
     */
    private ArrayList<Item> mItems;
    /**
     * Kept so onSwitchClick can tell the two switches apart by reference; each refresh replaces
     * both with new objects.
     */
    private EntryItemSwitch mItemCollectDataTemp;
    private EntryItemSwitch mItemNotificationsTemp;
    private EntryItem mItemThresholdTemp;


    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is given; the screen has no setup fields.
        return new SetupScreen(
                null,
                null,
                null,
                null,
                R.layout.settings_sensor_temperature,
                null,
                new SetupField[0]);
    }

    @Override
    public void setupHeader(final View parent) {
        View header = parent.findViewById(R.id.bar_fragment_sensor_temperature_settings);
        // Returns early when the inflated layout has no header bar, so the bar is never set up.
        if (header == null) {
            return;
        }
        // The entries are the back label, the title and a null third label.
        String[] buttonLabels = { getBackString(), getResourceString(R.string.bbc_settings_label_temperature), null };
        bar.setup(header, buttonLabels, null, this);
    }

    @Override
    public void onTextCmdClick(final String cmd) {
        // Commands are matched by their label text, so only the back label leads to onBack.
        if (getBackString().equals(cmd))
            onBack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The camera is looked up only when an id was passed, and a failed lookup closes the
        // screen at once.
        if (bundle.getString("com.torvilor.android.CAMERA_ID") != null) {
            camera = DeviceUtils.getInstance()
                    .getDeviceByUniqueId(bundle.getString("com.torvilor.android.CAMERA_ID"), CameraInfo.class);
            if (camera == null) {
                onBack();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView lv = view.findViewById(R.id.listview_fragment_sensor_temperature_settings);
        lv.setDividerHeight(0);
        // Room for the four rows that refresh adds.
        mItems = new ArrayList<>(4);
        mAdapter = new EntryAdapter(getActivity(), mItems);
        lv.setAdapter(mAdapter);
        mAdapter.setOnSwitchClickedListener(this);
        return view;
    }

    @Override
    protected void refresh() {
        // refresh can be called after the fragment is detached, for example from the unit-change
        // callback, so it does nothing then.
        if (!isAdded()) return;

        HashMap<SensorConfig.SENSOR_TYPE, SensorConfig> sensors = camera.getPropertiesData().getMapSensorConfigs();
        // Without sensor configs there is nothing to show, so the screen is closed instead.
        if (sensors == null) {
            onBack();
            return;
        }

        // Every refresh rebuilds the rows from scratch rather than updating the old ones.
        mItems.clear();
        SensorConfig temperatureConfig = sensors.get(SensorConfig.SENSOR_TYPE.temperature);
        mItemCollectDataTemp = new EntryItemSwitch(getResourceString(
                R.string.sensor_chart_edit_sensor_settings_label_collect_data), null);
        mItemCollectDataTemp.setSwitchOn(temperatureConfig.recordingEnabled());

        mItems.add(mItemCollectDataTemp);

        mItemNotificationsTemp = new EntryItemSwitch(getResourceString(
                R.string.sensor_chart_edit_sensor_settings_label_notifications), null);
        // The notifications switch shows on only when recording is also on, and it is disabled
        // while recording is off. For example, recording off with alerts on gives a switch that is
        // off and disabled.
        mItemNotificationsTemp.setSwitchOn(temperatureConfig.recordingEnabled() && temperatureConfig.alertsEnabled());
        mItemNotificationsTemp.setEnabled(temperatureConfig.recordingEnabled());
        mItems.add(mItemNotificationsTemp);

        final boolean isCelsius = camera.isCelsius();

        String minThreshold = null;
        String maxThreshold = null;
        // The threshold text uses the camera's current unit, with the matching string and display
        // value for each unit.
        if (isCelsius) {
            minThreshold = getString(R.string.sensor_label_temperature_value_celcius,
                    temperatureConfig.getMinThresholdDisplayValue());
            maxThreshold = getString(R.string.sensor_label_temperature_value_celcius,
                    temperatureConfig.getMaxThresholdDisplayValue());
        } else {
            minThreshold = getString(R.string.sensor_label_temperature_value_fahrenheit,
                    temperatureConfig.getMinThresholdDisplayValueFahrenheit());
            maxThreshold = getString(R.string.sensor_label_temperature_value_fahrenheit,
                    temperatureConfig.getMaxThresholdDisplayValueFahrenheit());
        }

        mItemThresholdTemp = new EntryItem(null, null);
        mItemThresholdTemp.setDisplayCustomViewAtBottom(true);
        // The threshold row, like the bar below, can be used only when both recording and alerts
        // are on.
        mItemThresholdTemp.setEnabled(temperatureConfig.recordingEnabled() && temperatureConfig.alertsEnabled());

        // Inflated without a parent because the view is handed to the entry item, not added to a
        // layout here.
        ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.sensor_entry_item_range_seek_bar, null, false);
        ArloTextView itemTitle = containerView.findViewById(R.id.sensor_entry_item_title);
        itemTitle.setText(getString(R.string.bbc_device_settings_label_temperature_threshold));
        itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_medium));

        ArloTextView rangeText = containerView.findViewById(R.id.sensor_entry_item_text);
        rangeText.setTextColor(getResourceColor(R.color.arlo_green));
        rangeText.setText(minThreshold + " - " + maxThreshold);

        // Capability bounds are converted to Fahrenheit when the camera shows Fahrenheit, so they
        // are read as Celsius. The 0..50 Celsius defaults are converted the same way. The int cast
        // drops any fraction the conversion returns.
        int minRange = isCelsius ? 0 : (int) SensorConfig.celciusToFahrenheit(0);
        int maxRange = isCelsius ? 50 : (int) SensorConfig.celciusToFahrenheit(50);
        DeviceCapabilities caps = camera.getDeviceCapabilities();
        if (caps != null) {
            DeviceCapabilities.AmbientSensor sensorCap = caps.getAmbientSensor(SensorConfig.SENSOR_TYPE.temperature);
            if (sensorCap != null) {
                DeviceCapabilities.AmbientSensor.AlertSettings alerts = sensorCap.getAlertSettings();
                if (alerts != null) {
                    // Capability bounds replace the defaults one at a time, so a missing minimum
                    // or maximum keeps its default.
                    if (alerts.getMinRange() != null) {
                        minRange = alerts.getMinRange().getMin();
                        if (!camera.isCelsius()) {
                            minRange = (int) SensorConfig.celciusToFahrenheit(minRange);
                        }
                    }

                    if (alerts.getMaxRange() != null) {
                        maxRange = alerts.getMaxRange().getMax();
                        if (!camera.isCelsius()) {
                            maxRange = (int) SensorConfig.celciusToFahrenheit(maxRange);
                        }
                    }
                }
            }
        }

        ArloTextView minText = containerView.findViewById(R.id.sensor_entry_item_min_value);
        // Both end labels use the same format string with the bounds of the bar.
        minText.setText(getString(R.string.a963fdb09a3cc9819c4d69633729af1cf, minRange));

        ArloTextView maxText = containerView.findViewById(R.id.sensor_entry_item_max_value);
        maxText.setText(getString(R.string.a963fdb09a3cc9819c4d69633729af1cf, maxRange));

        RangeSeekBar rangeSeekBar = containerView.findViewById(R.id.sensor_entry_item_range_seek_bar);
        rangeSeekBar.setEnabled(temperatureConfig.recordingEnabled() && temperatureConfig.alertsEnabled());
        // The bar bounds are set first, then the stored thresholds, read in the displayed unit,
        // are selected inside them.
        rangeSeekBar.setRangeValues(minRange, maxRange);
        rangeSeekBar.setSelectedMinValue(temperatureConfig.getMinThreshold(isCelsius));
        rangeSeekBar.setSelectedMaxValue(temperatureConfig.getMaxThreshold(isCelsius));
        rangeSeekBar.setMinLabelString(null);
        rangeSeekBar.setMaxLabelString(null);
        rangeSeekBar.setShowTextAboveThumbs(false);
        rangeSeekBar.setActivateOnDefaultValues(true);
        rangeSeekBar.setActiveColor(getResourceColor(R.color.arlo_green));
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanging(RangeSeekBar bar, Object minValue, Object maxValue) {
            }

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                JSONObject setting = new JSONObject();

                // isCelsius was captured when the bar was built, so a Fahrenheit bar's values are
                // converted back to Celsius before sending.
                int min = isCelsius ? (int) minValue : SensorConfig.fahrenheitToCelcius((int) minValue);
                int max = isCelsius ? (int) maxValue : SensorConfig.fahrenheitToCelcius((int) maxValue);

                try {
                    // The Celsius integer is multiplied by the sensor's scaling factor; for
                    // example, 20 with a factor of 10 would be sent as 200.
                    setting.put("minThreshold", min * temperatureConfig.getScalingFactor());
                    setting.put("maxThreshold", max * temperatureConfig.getScalingFactor());
                    JSONObject fullSetting = formJSONObject(SensorConfig.SENSOR_TYPE.temperature, setting);
                    setSettings(fullSetting);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when handling threshold change.");
                    e.printStackTrace();
                }
            }
        });

        mItemThresholdTemp.setView(containerView);
        mItems.add(mItemThresholdTemp);

        EntryItem mItemUnit = new EntryItem(getResourceString(
                R.string.sensor_chart_edit_sensor_settings_label_display_unit), null);
        RadioGroup view = (RadioGroup) LayoutInflater.from(getContext()).inflate(R.layout.degree_scale_selection_radio_group, null);
        // The current unit is checked before the listener is attached, so this initial selection
        // does not trigger a save.
        view.check(camera.isCelsius() ? R.id.radiogroup_scale_selection_c : R.id.radiogroup_scale_selection_f);
        view.setOnCheckedChangeListener((group, checkedId) -> {
            saveDegreeScale(R.id.radiogroup_scale_selection_c == checkedId);
        });
        mItemUnit.setView(view);
        mItems.add(mItemUnit);

        // The adapter is notified once, after all four rows are in the list.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a wait dialog and sends the new unit to the camera. The callback ignores the result
     * flags: it always closes the dialog and then redraws the rows so that thresholds and bar
     * bounds appear in the camera's current unit.
     */
    private void saveDegreeScale(boolean isCelsius){
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().setTempUnit(isCelsius, camera, (success, status, response) -> {
            AppSingleton.getInstance().stopWaitDialog();
            // The response can arrive after the fragment has been detached, in which case nothing
            // is redrawn.
            if (!isAdded() || getActivity() == null) return;
            // refresh rebuilds views, so it is posted to the UI thread, and any exception it
            // throws is only printed.
            getActivity().runOnUiThread(() -> {
                try {
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    @Override
    public void onSwitchClick(EntryItemSwitch eis) {
        JSONObject setting = new JSONObject();
        JSONObject fullSetting = null;
        try {
            if (eis == mItemCollectDataTemp) {
                setting.put("recordingEnabled", eis.isSwitchOn());
                fullSetting = formJSONObject(SensorConfig.SENSOR_TYPE.temperature, setting);
            } else if (eis == mItemNotificationsTemp) {
                setting.put("alertsEnabled", eis.isSwitchOn());
                fullSetting = formJSONObject(SensorConfig.SENSOR_TYPE.temperature, setting);
            }
            setSettings(fullSetting);
        } catch (Exception e) {
            Log.d(TAG, "Exception when forming JSON in onSwitchClick");
            e.printStackTrace();
        }
    }
}
