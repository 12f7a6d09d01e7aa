/*
 * Shows a camera's ambient sensor history as three cards, with temperature and humidity as line
 * charts and air quality as a bar chart, over a period picked in a radio group. onCreate resolves
 * the camera from the intent and reads the per-sensor scaling factors and time-zone formatters.
 * onCreateView either redraws cached data or fetches the history over HTTP; that callback stores
 * it in mSensorsData and calls displayData. displayData orders the cards, displayChart inflates
 * each card and wires its selection listener, and displayLineChart or displayBarChart build the
 * datasets and axes. CustomXAxisFormatter turns x indices back into times for axis labels, and
 * later period changes redraw from mSensorsData without another request.
 */
package com.torvilor.android.sensor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.BabyCamTutorialDialogFragment;
import com.torvilor.android.educational.BabyCamTutorialItem;
import com.torvilor.android.educational.OnEducationalDialogActionListener;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorTimelineFragment extends CommonFlowBaseFragment {

    /**
     * Log tag, the fully qualified class name.
     */
    public static final String TAG = SensorTimelineFragment.class.getName();
    /**
     * Camera whose history is shown, resolved in onCreate from the intent; its time zone, units,
     * permissions and capabilities are read throughout the fragment.
     */
    private CameraInfo camera;
    /**
     * Short time-of-day format in the camera's time zone, used in the selected-value caption.
     */
    private DateFormat format_Time;
    /**
     * Caption views for the value picked on each chart; they are reassigned on every chart
     * rebuild, so a listener writes to whichever view the latest rebuild found.
     */
    private ArloTextView tvTemperature;
    private ArloTextView tvHumidity;
    private ArloTextView tvAirQuality;
    private ProgressBar mProgressBar;
    /**
     * 86,400,000 ms; the product fits in int before it is widened to long.
     */
    private final long MILLISECONDS_IN_DAY = 24 * 3600 * 1000;
    /**
     * History length in milliseconds: 12 hours by default, then 12 h, 1, 3 or 7 days from the
     * radio group; anything over one day switches the x-axis to day labels.
     */
    private long period = MILLISECONDS_IN_DAY / 2;
    /**
     * Month/day/year format in the camera's time zone, used when a selected reading is not from
     * today.
     */
    private SimpleDateFormat formatter_MMddYY;
    private SimpleDateFormat formatter_E;
    /**
     * History fetched once per fragment instance and null until the first response is parsed;
     * keeping it lets view recreation and period changes redraw without a new request.
     */
    private SensorsData mSensorsData;

    /**
     * Scaling factors passed to SensorItem.getValue, one per sensor type; each is 10 unless the
     * camera's sensor configs supply one.
     */
    private int mTempScalingFactor = 10;
    private int mHumScalingFactor = 10;
    private int mAirScalingFactor = 10;
    /**
     * Air quality thresholds: a value at or above abnormal counts as abnormal, at or above
     * veryAbnormal as very abnormal. displayBarChart overwrites them from device capabilities, and
     * getSelectedValueText reads them.
     */
    private int abnormal = 35;
    private int veryAbnormal = 65;
    /**
     * Tour dialog kept so the visibility check can avoid showing a second one over it.
     */
    private BabyCamTutorialDialogFragment babyCamTutorialDialogFragment;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // Looks the camera up by the id extra; if an id is given but matches no device, it leaves
        // the screen and skips the rest of setup.
        if (getActivity().getIntent().getStringExtra("com.torvilor.android.CAMERA_ID") != null) {
            camera = DeviceUtils.getInstance().getDeviceByUniqueId(getActivity().getIntent().getStringExtra("com.torvilor.android.CAMERA_ID"), CameraInfo.class);
            if (camera == null) {
                onBack();
                return;
            }
        }

        // Each factor found in the camera's sensor configs replaces its default. For example, a
        // temperature config with factor 100 leaves humidity and air quality at 10.
        HashMap<SensorConfig.SENSOR_TYPE, SensorConfig> mapConfigs = camera.getPropertiesData().getMapSensorConfigs();
        if (mapConfigs != null) {
            if (mapConfigs.get(SensorConfig.SENSOR_TYPE.temperature) != null) {
                mTempScalingFactor = mapConfigs.get(SensorConfig.SENSOR_TYPE.temperature).getScalingFactor();
            }
            if (mapConfigs.get(SensorConfig.SENSOR_TYPE.humidity) != null) {
                mHumScalingFactor = mapConfigs.get(SensorConfig.SENSOR_TYPE.humidity).getScalingFactor();
            }
            if (mapConfigs.get(SensorConfig.SENSOR_TYPE.airQuality) != null) {
                mAirScalingFactor = mapConfigs.get(SensorConfig.SENSOR_TYPE.airQuality).getScalingFactor();
            }
        }

        // Every formatter gets the camera's time zone, so captions show the camera's local time
        // rather than the phone's.
        formatter_MMddYY = new SimpleDateFormat ("MM/dd/yy", LocaleUtils.getDefaultFormatLocale ());
        formatter_MMddYY.setTimeZone (camera.getActualTimeZone ());
        formatter_E = new SimpleDateFormat ("E", LocaleUtils.getDefaultFormatLocale ());
        formatter_E.setTimeZone (camera.getActualTimeZone ());
        format_Time = DateFormat.getTimeInstance (DateFormat.SHORT);
        format_Time.setTimeZone (camera.getActualTimeZone ());

        // The settings tip is only offered to users who can open sensor settings from this screen,
        // which uses the same check as the header's edit button.
        if (camera.getPermissions().canEditSensorTimeline()) {
            showAirQualitySensorSettingEducational();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // The first button matches the 12-hour default of period; because it is checked before the
        // listener is attached, no redraw is triggered here.
        RadioGroup rg = (RadioGroup) v.findViewById(R.id.radiogroup_sensor_timeline_fragment);
        rg.check(R.id.radio_1_sensor_timeline_fragment);
        // Maps the buttons to 12 h, 1 day, 3 days and 7 days.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_1_sensor_timeline_fragment) {
                    period = MILLISECONDS_IN_DAY / 2;
                } else if (checkedId == R.id.radio_2_sensor_timeline_fragment) {
                    period = MILLISECONDS_IN_DAY;
                } else if (checkedId == R.id.radio_3_sensor_timeline_fragment) {
                    period = 3 * MILLISECONDS_IN_DAY;
                } else if (checkedId == R.id.radio_4_sensor_timeline_fragment) {
                    period = 7 * MILLISECONDS_IN_DAY;
                }
                // A period change never refetches; it only cuts a different slice out of the
                // cached data, and does nothing until that data has arrived.
                if (mSensorsData != null) {
                    displayData(v, mSensorsData);
                }
            }
        });

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_sensor_timeline_fragment);

        // A fragment whose view is recreated after data arrived redraws directly; otherwise the
        // history is requested and drawn when it comes back.
        if (mSensorsData != null) {
            displayData(v, mSensorsData);
        } else {
            getAndDisplaySensorsData();
        }

        return v;
    }

    /**
     * True only while the tour dialog exists and its dialog is showing.
     */
    private boolean isArloBabyTourVisible() {
        return babyCamTutorialDialogFragment != null && babyCamTutorialDialogFragment.getDialog() != null && babyCamTutorialDialogFragment.getDialog().isShowing();
    }

    /**
     * Shows the spinner and requests the history; the response parser and the failure callbacks
     * each post a task that hides it again.
     */
    private void getAndDisplaySensorsData() {

        mProgressBar.setVisibility(View.VISIBLE);

        HttpApi.getInstance().getAmbientSensorsHistory(camera, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject (JSONObject obj) {

                // hide hourglass on UI thread
                mProgressBar.post(new Runnable () {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });

                try {
                    // Only a response that carries a properties object is parsed; any other object
                    // leaves the cards as they are.
                    if (obj.has("properties")) {
                        JSONObject propertiesJson = obj.getJSONObject("properties");
                        // Parsing runs in the callback. Only the hand-off to mSensorsData and the
                        // drawing run on the UI thread, and drawing is skipped once the fragment
                        // is detached, while the data stays cached for the next onCreateView.
                        final SensorsData sensorsData = new SensorsData();
                        sensorsData.parseHistoryJSON(propertiesJson);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                mSensorsData = sensorsData;
                                if (isAdded())
                                displayData(getView(), mSensorsData);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Parse errors are only logged; the spinner was already hidden above, so the
                    // screen stays without charts.
                    Log.e(TAG, "Exception when parsing sensors history response");
                    e.printStackTrace();
                }
            }

            @Override
            public void parseJsonResponseArray (JSONArray array) {
                // do not implement
            }

            @Override
            public void onHttpSSEFailed (boolean isTimeout, int errorCode, String errorMessage, String errorDetail) {

                mProgressBar.post(new Runnable () {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });

                // Uses the server's message when there is one; otherwise it picks the timeout text
                // for a timeout and the generic error text for anything else.
                VuezoneModel.reportUIError (null, errorMessage == null ? getResourceString(isTimeout ? R.string.error_base_station_timeout_no_response : R.string.error_unexpected) : errorMessage);
            }

            @Override
            public void onHttpFinished(boolean isSuccess, int errorCode, String errorMessage) {
                // Success needs nothing here because drawing happens in parseJsonResponseObject;
                // failure hides the spinner and reports the message, or the generic error when
                // there is none.
                if (!isSuccess) {
                    mProgressBar.post(new Runnable () {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                    VuezoneModel.reportUIError (null, errorMessage == null ? getResourceString(R.string.error_unexpected) : errorMessage);
                }
            }
        });
    }

    /**
     * Shows the period selector and fills the three cards in an order set by the first-chart
     * extra. The chosen sensor goes first and the others follow the cycle temperature, humidity,
     * air quality, so humidity first gives humidity, air quality, temperature.
     */
    public void displayData(View v, SensorsData data) {
        View cv = v.findViewById(R.id.card_view_radiogroup_sensor_timeline_fragment);
        cv.setVisibility(View.VISIBLE);

        // determine which charts to display and in which order
        SensorConfig.SENSOR_TYPE sensorTypeFirstChart = SensorConfig.SENSOR_TYPE.temperature;
        try {
            // The temperature default survives when there is no activity or intent, the intent
            // lacks this extra, or the cast fails.
            if (getActivity() != null && getActivity().getIntent() != null) {
                SensorConfig.SENSOR_TYPE extraFirstChart = (SensorConfig.SENSOR_TYPE) getActivity().getIntent().getSerializableExtra("com.torvilor.android.SENSOR_TIMELINE_FIRST_CHART");
                if (extraFirstChart != null) {
                    sensorTypeFirstChart = extraFirstChart;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sensorTypeFirstChart == SensorConfig.SENSOR_TYPE.temperature) {
            CardView cv1 = (CardView) v.findViewById(R.id.card_view_1_sensor_timeline_fragment);
            displayChart(v, cv1, data, SensorConfig.SENSOR_TYPE.temperature);

            CardView cv2 = (CardView) v.findViewById(R.id.card_view_2_sensor_timeline_fragment);
            displayChart(v, cv2, data, SensorConfig.SENSOR_TYPE.humidity);

            CardView cv3 = (CardView) v.findViewById(R.id.card_view_3_sensor_timeline_fragment);
            displayChart(v, cv3, data, SensorConfig.SENSOR_TYPE.airQuality);
        } else if (sensorTypeFirstChart == SensorConfig.SENSOR_TYPE.humidity) {
            CardView cv1 = (CardView) v.findViewById(R.id.card_view_1_sensor_timeline_fragment);
            displayChart(v, cv1, data, SensorConfig.SENSOR_TYPE.humidity);

            CardView cv2 = (CardView) v.findViewById(R.id.card_view_2_sensor_timeline_fragment);
            displayChart(v, cv2, data, SensorConfig.SENSOR_TYPE.airQuality);

            CardView cv3 = (CardView) v.findViewById(R.id.card_view_3_sensor_timeline_fragment);
            displayChart(v, cv3, data, SensorConfig.SENSOR_TYPE.temperature);

        } else if (sensorTypeFirstChart == SensorConfig.SENSOR_TYPE.airQuality) {
            CardView cv1 = (CardView) v.findViewById(R.id.card_view_1_sensor_timeline_fragment);
            displayChart(v, cv1, data, SensorConfig.SENSOR_TYPE.airQuality);

            CardView cv2 = (CardView) v.findViewById(R.id.card_view_2_sensor_timeline_fragment);
            displayChart(v, cv2, data, SensorConfig.SENSOR_TYPE.temperature);

            CardView cv3 = (CardView) v.findViewById(R.id.card_view_3_sensor_timeline_fragment);
            displayChart(v, cv3, data, SensorConfig.SENSOR_TYPE.humidity);
        }
    }

    /**
     * Builds one card for one sensor type from the slice of data covering period. When that slice
     * is null or empty, it logs and returns, leaving the card's current content and visibility
     * untouched.
     */
    public void displayChart(View v, CardView cv, SensorsData data, SensorConfig.SENSOR_TYPE sensorType) {

        if (v == null) {
            Log.e(TAG, "displayChart: v is null.");
            return;
        }

        String log = "";
        ArrayList<SensorItem> arr;

        if (sensorType == SensorConfig.SENSOR_TYPE.temperature) {
            arr = data.getListForPeriodWithEmptyItems(period, SensorConfig.SENSOR_TYPE.temperature);
            if (arr == null || arr.isEmpty()) {
                log = "Empty data for sensorType: " + sensorType.name();
                Log.e(TAG, log);
                return;
            }
            // Cleared before inflating, so a redraw after a period change replaces the old chart
            // instead of adding a second one.
            cv.removeAllViews();
            View temperatureChartLayout = LayoutInflater.from(getActivity()).inflate(R.layout.temperature_chart_layout, null);
            cv.addView(temperatureChartLayout);
            cv.setVisibility(View.VISIBLE);

            final LineChart lineChart = (LineChart) cv.findViewById(R.id.sensor_timeline_temperature_chart);
            displayLineChart(arr, lineChart, sensorType);

            ArloTextView tvName = (ArloTextView) cv.findViewById(R.id.textview_sensor_temperature_chart_name);
            // The title names the unit the values are shown in, matching the Fahrenheit conversion
            // in displayLineChart.
            tvName.setText(getResourceString(camera.isCelsius() ? R.string.sensor_chart_subtitle_temperature_celcius : R.string.sensor_chart_subtitle_temperature_fahrenheit));
            tvName.setTypeface(AppTypeface.BOLD);

            // Looked up again on every rebuild because the old layout was just removed.
            tvTemperature = (ArloTextView) cv.findViewById(R.id.textview_sensor_temperature_chart_selected_value);
            // The marker dataset is added after displayLineChart has set the chart data, so it
            // joins the same LineData as a second set that starts empty.
            final LineDataSet circleDataSet = getCircleDataSet();
            lineChart.getLineData().addDataSet(circleDataSet);
            // Selecting a point rewrites the caption and moves the marker: its single entry is
            // replaced by a copy of the selected one, then the chart and its data are told to
            // recompute and redraw.
            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    tvTemperature.setText(getSelectedValueText(SensorConfig.SENSOR_TYPE.temperature, e));
                    circleDataSet.clear();
                    circleDataSet.addEntry(new Entry(e.getX(), e.getY(), e.getData()));
                    lineChart.notifyDataSetChanged(); // let the chart know it's data has changed
                    lineChart.invalidate();
                    lineChart.getLineData().notifyDataChanged();
                }

                @Override
                public void onNothingSelected() {
                    circleDataSet.clear();
                    lineChart.notifyDataSetChanged(); // let the chart know it's data has changed
                    lineChart.invalidate();
                    lineChart.getLineData().notifyDataChanged();
                }
            });

        } else if (sensorType == SensorConfig.SENSOR_TYPE.humidity) {
            arr = data.getListForPeriodWithEmptyItems(period, SensorConfig.SENSOR_TYPE.humidity);
            if (arr == null || arr.isEmpty()) {
                log = "Empty data for sensorType: " + sensorType.name();
                Log.e(TAG, log);
                return;
            }
            // Same flow as the temperature card, but the title does not depend on a unit.
            cv.removeAllViews();
            cv.setVisibility(View.VISIBLE);
            View humidityChartLayout = LayoutInflater.from(getActivity()).inflate(R.layout.humidity_chart_layout, null);
            cv.addView(humidityChartLayout);

            final LineChart lineChart = (LineChart) cv.findViewById(R.id.sensor_timeline_humidity_chart);
            displayLineChart(arr, lineChart, sensorType);

            ArloTextView tvName = (ArloTextView) cv.findViewById(R.id.textview_sensor_humidity_chart_name);
            tvName.setTypeface(AppTypeface.BOLD);

            tvHumidity = (ArloTextView) v.findViewById(R.id.textview_sensor_humidity_chart_selected_value);
            final LineDataSet circleDataSet = getCircleDataSet();
            lineChart.getLineData().addDataSet(circleDataSet);
            lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    tvHumidity.setText(getSelectedValueText(SensorConfig.SENSOR_TYPE.humidity, e));
                    circleDataSet.clear();
                    circleDataSet.addEntry(new Entry(e.getX(), e.getY(), e.getData()));
                    lineChart.notifyDataSetChanged(); // let the chart know it's data has changed
                    lineChart.invalidate();
                    lineChart.getLineData().notifyDataChanged();
                }

                @Override
                public void onNothingSelected() {
                    circleDataSet.clear();
                    lineChart.notifyDataSetChanged(); // let the chart know it's data has changed
                    lineChart.invalidate();
                    lineChart.getLineData().notifyDataChanged();
                }
            });
        } else if (sensorType == SensorConfig.SENSOR_TYPE.airQuality) {
            arr = data.getListForPeriodWithEmptyItems(period, SensorConfig.SENSOR_TYPE.airQuality);
            if (arr == null || arr.isEmpty()) {
                log = "Empty data for sensorType: " + sensorType.name();
                Log.e(TAG, log);
                return;
            }
            cv.removeAllViews();
            cv.setVisibility(View.VISIBLE);
            View airQualityChartLayout = LayoutInflater.from(getActivity()).inflate(R.layout.air_quality_chart_layout, null);
            cv.addView(airQualityChartLayout);
            // Only the air quality card shows the help button, which opens SensorHelpActivity.
            final View helpButtonView = cv.findViewById(R.id.help_button);
            helpButtonView.setVisibility(View.VISIBLE);

            helpButtonView.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent helpActivity = new Intent(getActivity(), SensorHelpActivity.class);
                    startActivity(helpActivity);
                }
            });

            BarChart barChart = (BarChart) cv.findViewById(R.id.sensor_timeline_air_chart);
            displayBarChart(arr, barChart, sensorType);

            ArloTextView tvName = (ArloTextView) cv.findViewById(R.id.textview_sensor_air_chart_name);
            tvName.setTypeface(AppTypeface.BOLD);

            tvAirQuality = (ArloTextView) v.findViewById(R.id.textview_sensor_air_chart_selected_value);
            // The bar chart has no marker dataset; selecting only updates the caption, and nothing
            // changes when the selection is cleared.
            barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    tvAirQuality.setText(getSelectedValueText(SensorConfig.SENSOR_TYPE.airQuality, e));
                }

                @Override
                public void onNothingSelected() {
                }
            });
        }
    }

    /**
     * Builds an empty dataset drawn only as a ringed circle, with zero line width, no values, no
     * fill and no highlight lines. It marks the selected reading without adding a visible series.
     */
    private LineDataSet getCircleDataSet() {
        ArrayList<Entry> entries = new ArrayList<>(1);

        LineDataSet circleDataSet = new LineDataSet(entries, null);
        circleDataSet.setLineWidth(0);
        circleDataSet.setDrawCircles(true);
        circleDataSet.setCircleRadius(9);
        circleDataSet.setCircleHoleRadius(5);
        circleDataSet.setCircleColor(getResourceColor(android.R.color.white));
        circleDataSet.setCircleColorHole(getResourceColor(R.color.arlo_green));
        circleDataSet.setDrawValues(false);
        circleDataSet.setDrawFilled(false);
        circleDataSet.setDrawHighlightIndicators(false);

        return circleDataSet;
    }

    /**
     * Turns items into entries whose x is the item's position and whose data is its timestamp, so
     * captions and the axis formatter can recover times from indices.
     */
    private void displayLineChart(ArrayList<SensorItem> sensorArray, LineChart lineChart, SensorConfig.SENSOR_TYPE sensorType) {

//        Configure Line chart elements
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Float> values = new ArrayList<>();
        // Length of one history item in ms; used below to convert hours and days into entry
        // counts.
        long interval = mSensorsData.getAccumInterval();
        // Only temperature and humidity reach this method, so anything other than temperature uses
        // the humidity factor.
        int scalingFactor = sensorType == SensorConfig.SENSOR_TYPE.temperature ? mTempScalingFactor : mHumScalingFactor;

        int index = 0;
        for (SensorItem item : sensorArray) {
            float value = item.getValue(scalingFactor);
            // Temperature is converted when the camera is not set to Celsius; humidity is never
            // converted.
            if (sensorType == SensorConfig.SENSOR_TYPE.temperature && !camera.isCelsius()) {
                value = item.getValueFahrenheit(scalingFactor);
            }
            // NULL_VALUE marks a missing reading. It is kept out of values so it cannot pull the
            // y-axis minimum down.
            if (value != SensorsData.NULL_VALUE) {
                values.add(value);
            }
            // Placeholder readings still get an entry, so x indices keep counting across gaps.
            Entry entry = new Entry(index++, value);
            entry.setData(new Long(item.getTimestamp()));
            entries.add(entry);
        }

        // Filled curve with no point circles or value labels; touching a point shows only a
        // vertical highlight line.
        LineDataSet lineDataSet = new LineDataSet(entries, null);
        lineDataSet.setColor(Color.parseColor("#17AA52"));
        lineDataSet.setLineWidth(2);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setFillColor(Color.parseColor("#3BBB74"));
        lineDataSet.setFillAlpha(220);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setHighlightLineWidth(1.5f);
        lineDataSet.setHighLightColor(Color.parseColor("#C3C3C3"));

        LineData lineData = new LineData(lineDataSet);
//------------------------------------------------------

//        Configure Y-axis
        YAxis yAxis = lineChart.getAxisLeft();
        // The y-axis starts 2 units below the lowest real reading, so readings from 20.5 to 24.0
        // give 18.5; with no real readings it starts at 0.
        float minValue = values.isEmpty() ? 0 : Collections.min(values) - 2;
        yAxis.setAxisMinimum(minValue);
        yAxis.setDrawGridLines(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setTextColor(getResources().getColor(R.color.arlo_gray_section_name));

        YAxis yAxisRight = lineChart.getAxisRight();
        yAxisRight.setEnabled(false);
//------------------------------------------------------

//        Configure X-axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.arlo_gray_section_name));
        // Only the 3- and 7-day periods use day labels; 12 h and 1 day use hour labels.
        boolean isDaily = period > MILLISECONDS_IN_DAY;
        // Passes the number of entries per label step: per day when daily, per hour otherwise. For
        // example, 5-minute items give 288 or 12.
        xAxis.setValuesDivisibleBy(isDaily ? (float) (MILLISECONDS_IN_DAY / interval) : 60 * 60 * 1000 / interval);

        // The first entry's timestamp, read in the camera's time zone, sets the offset passed to
        // setCustomFirst.
        if (!entries.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(camera.getActualTimeZone());
            calendar.setTimeInMillis((Long) entries.get(0).getData());
            int intervalMinutes = (int) interval / (1000 * 60);
            int customFirst;
            if (isDaily) {
                int firstEntryMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                // Daily example: a first entry at 22:00 with 60-minute items gives (1440 - 1320) /
                // 60 + 1 = 3, while a first entry less than one interval after midnight gives 0.
                customFirst = firstEntryMinutes < intervalMinutes ? 0 : (1440 - firstEntryMinutes) / intervalMinutes + 1;
            } else {
                // Hourly example: a first entry at 10:20 with 5-minute items gives (60 - 20) / 5 +
                // 1 = 9.
                customFirst = (60 - calendar.get(Calendar.MINUTE)) / intervalMinutes + 1;
            }
            xAxis.setCustomFirst(customFirst);

            // Step 1 because each line entry is exactly one item.
            xAxis.setValueFormatter(new CustomXAxisFormatter((Long) entries.get(0).getData(), interval, 1, camera.getActualTimeZone(), isDaily));
        }
//------------------------------------------------------

        lineChart.setDrawGridBackground(false);
        lineChart.setPinchZoom(false);      // disable to zoom both axis separately
        lineChart.setDoubleTapToZoomEnabled(false);
        Description description = lineChart.getDescription();// Hide the description
        description.setEnabled(false);
        Legend legend = lineChart.getLegend();// Hide the legend
        legend.setEnabled(false);

        lineChart.setDrawMarkers(true);

        lineChart.setData(lineData);
        lineChart.notifyDataSetChanged(); // let the chart know it's data has changed
        lineChart.invalidate();
        // Horizontal zoom is capped at 2x for daily ranges and 4x for hourly ones; vertical zoom
        // is turned off.
        lineChart.getViewPortHandler().setMaximumScaleX(isDaily ? 2 : 4);
        lineChart.setScaleYEnabled(false); // disable y Zoom

        lineData.notifyDataChanged();
    }

    /**
     * Draws air quality as bars, each the maximum of a group of consecutive items and coloured by
     * the alert thresholds. The thresholds come from the camera's air quality capabilities; if
     * reading them throws, the method returns before any data is set on the chart.
     */
    private void displayBarChart(ArrayList<SensorItem> sensorArray, BarChart barChart, SensorConfig.SENSOR_TYPE sensorType) {

//        Configure bar chart elements
        ArrayList<BarEntry> entries = new ArrayList<>();
        long interval = mSensorsData.getAccumInterval();

        try {
            DeviceCapabilities.AmbientSensor sensor = camera.getDeviceCapabilities().getAmbientSensor(SensorConfig.SENSOR_TYPE.airQuality);
            DeviceCapabilities.AmbientSensor.AlertSettings alertSettings = sensor.getAlertSettings();
            abnormal = alertSettings.getAirQualityPoor();
            veryAbnormal = alertSettings.getAirQualityUnhealthy();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int colorNormal = Color.parseColor("#DC17AA52");
        int colorAbnormal = Color.parseColor("#F09A3C");
        int colorVeryAbnormal = Color.parseColor("#D03834");
        List<Integer> colors = new ArrayList<>();

        // Aims for about 40 bars on phones and 100 on tablets. Since round(x + 0.7) reaches 2 at x
        // = 0.8, a phone gets step 1 for up to 31 items and 2 from 32; 96 items give round(2.4 +
        // 0.7) = 3.
        int maxBars = AppSingleton.getInstance().isTablet() ? 100 : 40;
        int step = Math.round(sensorArray.size() / (float) maxBars + 0.7f);
        if (step < 1) {
            step = 1;
        }
        // index points at the last item of the current group, so the first bar ends at item step -
        // 1 and carries that item's timestamp.
        int index = step - 1;
        int count = sensorArray.size();
        // each bar shows the maximum of the items it groups; the last bar may group fewer
        int currentStep = step;
        int i = 0;
        // Trace with 10 items and step 3: bars cover items 0-2, 3-5 and 6-8. index then reaches
        // 11, the tail adjustment sets currentStep to 1 and index to 9, and a fourth bar covers
        // item 9. With 9 items, the third bar ends exactly at the end and the loop stops.
        while (index < count) {
            SensorItem item = sensorArray.get(index);
            float maxValue = item.getValue(mAirScalingFactor);
            for (int j = index - currentStep + 1; j < index && currentStep > 1; j++) {
                float value = sensorArray.get(j).getValue(mAirScalingFactor);
                if (value > maxValue) {
                    maxValue = value;
                }
            }
            BarEntry entry = new BarEntry(i++, maxValue);
            entry.setData(new Long(item.getTimestamp()));
            entries.add(entry);
            // With thresholds 35 and 65, a maximum of 50 is coloured abnormal and exactly 65 very
            // abnormal.
            colors.add(maxValue >= veryAbnormal ? colorVeryAbnormal : (maxValue >= abnormal ? colorAbnormal : colorNormal));
            index += currentStep;
            // If the next group end runs past the end while items remain, step back to the final
            // item and shrink the group to the remaining items, so the loop draws one last bar and
            // then stops.
            if (index >= count && index - currentStep < count - 1) {
                currentStep = count - 1 - (index - currentStep);
                index = count - 1;
            }
        }

        BarDataSet barDataSet = new BarDataSet(entries, null);
        barDataSet.setColors(colors);
        barDataSet.setDrawValues(false);

        BarData barData = new BarData(barDataSet);
        // Each bar takes half of its one-unit x slot.
        barData.setBarWidth(0.5f);
//------------------------------------------------------

//        Configure Y-axis
        YAxis yAxis = barChart.getAxisLeft();
        // Fixed 0 to 100 scale with hidden labels; the dashed limit lines at the two thresholds
        // serve as the reference.
        yAxis.setAxisMinimum(0);
        yAxis.setAxisMaximum(100);
        yAxis.setDrawGridLines(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawLabels(false);

        LimitLine abnormalLimitLine = new LimitLine(abnormal);
        abnormalLimitLine.setLineColor(colorAbnormal);
        abnormalLimitLine.enableDashedLine(Utils.convertDpToPixel(4), Utils.convertDpToPixel(1), 0f);
        yAxis.addLimitLine(abnormalLimitLine);

        LimitLine veryAbnormalLimitLine = new LimitLine(veryAbnormal);
        veryAbnormalLimitLine.setLineColor(colorVeryAbnormal);
        veryAbnormalLimitLine.enableDashedLine(Utils.convertDpToPixel(4), Utils.convertDpToPixel(1), 0f);
        yAxis.addLimitLine(veryAbnormalLimitLine);

        YAxis yAxisRight = barChart.getAxisRight();
        yAxisRight.setEnabled(false);
//------------------------------------------------------

//        Configure X-axis
        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.arlo_gray_section_name));
        boolean isDaily = period > MILLISECONDS_IN_DAY;
        // Bars per label step: the whole number of bars per day when daily, such as 96 for
        // 5-minute items grouped by 3, or bars per hour otherwise, 4 in that case.
        xAxis.setValuesDivisibleBy(isDaily ? (float) (int) Math.nextUp(Math.floor(MILLISECONDS_IN_DAY / (step * interval))) : 60 * 60 * 1000 / (interval * step));

        if (!entries.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(camera.getActualTimeZone());
            calendar.setTimeInMillis((Long) entries.get(0).getData());
            int intervalMinutes = (int) interval / (1000 * 60);
            int customFirst;
            if (isDaily) {
                int firstEntryMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                // Same offsets as the line chart but counted in bars of step items. For example, a
                // first bar at 22:00 with 60-minute items and step 2 gives 120 / 120 + 1 = 2.
                customFirst = firstEntryMinutes < intervalMinutes ? 0 : (1440 - firstEntryMinutes) / (intervalMinutes * step) + 1;
            } else {
                customFirst = (60 - calendar.get(Calendar.MINUTE)) / (intervalMinutes * step) + 1;
            }
            xAxis.setCustomFirst(customFirst);

            // Passes step so that each x index covers step items of time after the first bar's
            // timestamp.
            xAxis.setValueFormatter(new CustomXAxisFormatter((Long) entries.get(0).getData(), interval, step, camera.getActualTimeZone(), isDaily));
        }
//------------------------------------------------------

        barChart.setDrawGridBackground(false);
        barChart.setPinchZoom(false);      // disable to zoom both axis separately
        barChart.setDoubleTapToZoomEnabled(false);
        Description description = barChart.getDescription();// Hide the description
        description.setEnabled(false);
        // The custom legend lists the three threshold colours instead of the single dataset.
        Legend legend = barChart.getLegend();
        LegendEntry legendEntry1 = new LegendEntry();
        legendEntry1.label = getString(R.string.sensor_state_label_normal);
        legendEntry1.formColor = colorNormal;
        LegendEntry legendEntry2 = new LegendEntry();
        legendEntry2.label = getString(R.string.sensor_state_label_abnormal);
        legendEntry2.formColor = colorAbnormal;
        LegendEntry legendEntry3 = new LegendEntry();
        legendEntry3.label = getString(R.string.sensor_state_label_very_abnormal);
        legendEntry3.formColor = colorVeryAbnormal;
        List<LegendEntry> list = new ArrayList<>(3);
        list.add(legendEntry1);
        list.add(legendEntry2);
        list.add(legendEntry3);
        legend.setCustom(list);
        legend.setTextSize(Utils.convertDpToPixel(4));
        legend.setFormSize(14);

        barChart.setData(barData);
        barChart.notifyDataSetChanged(); // let the chart know it's data has changed
        barChart.invalidate();
        // Bars may zoom to 3x horizontally; vertical zoom is turned off.
        barChart.getViewPortHandler().setMaximumScaleX(3);
        barChart.setScaleYEnabled(false); // disable y Zoom

        barData.notifyDataChanged();
    }

    /**
     * Builds the caption for a selected entry from its value and stored timestamp: readings from
     * today in the camera's zone show only the time, and older ones show date and time.
     * Temperature and humidity print the value to one decimal, so 21.46 becomes 21.5. Air quality
     * prints the threshold label instead, so 40 with thresholds 35 and 65 reads as abnormal.
     */
    private String getSelectedValueText(SensorConfig.SENSOR_TYPE sensorType, Entry e) {
        Date date = new Date(((Long) e.getData()).longValue());
        String day = formatter_MMddYY.format(date);
        String time = format_Time.format(date);
        switch (sensorType) {
            case temperature:
            // Any type other than humidity or air quality gets the temperature caption.
            default:
                return getString(camera.isCelsius() ? R.string.sensor_label_temperature_value_celcius : R.string.sensor_label_temperature_value_fahrenheit, String.format("%.1f", e.getY())) +
                        " " + (isToday(date) ? getString(R.string.sensor_state_label_recorded_at_time_today, time)
                        : getString(R.string.sensor_state_label_recorded_at_time_on_day, day, time));

            case humidity:
                return getString(R.string.sensor_label_humidity_value, String.format("%.1f", e.getY())) +
                        " " + (isToday(date) ? getString(R.string.sensor_state_label_recorded_at_time_today, time)
                        : getString(R.string.sensor_state_label_recorded_at_time_on_day, day, time));

            case airQuality:
                String title = e.getY() >= veryAbnormal ? getString(R.string.sensor_state_label_very_abnormal) : (e.getY() >= abnormal ? getString(R.string.sensor_state_label_abnormal) : getString(R.string.sensor_state_label_normal));
                return title +  " " + (isToday(date) ? getString(R.string.sensor_state_label_recorded_at_time_today, time)
                        : getString(R.string.sensor_state_label_recorded_at_time_on_day, day, time));
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is set; this screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.fragment_sensor_timeline, null, new SetupField[0]);
    }

    @Override
    public void onTextCmdClick (String command) {
        // Commands arrive as the header's button texts, so they are matched against the back and
        // edit labels.
        if (getBackString().equals(command)) {
            onBack();
        } else if (getEditString().equals(command)) {
            startNextFragment(new SupportFragmentKlassBundle(null, SensorSettingsFragment.class));
        }
    }

    @Override
    public void setupHeader(View view) {
        //  top header and notification bar stuff
        View barView = view.findViewById(R.id.bar_fragment_sensor_timeline);
        if (barView == null)
            return;

        // The edit slot is null without edit permission, the same check onCreate uses before
        // offering the tip.
        String [] texts = new String[] { getBackString(), getResourceString(R.string.sensor_chart_title_environment_status), camera.getPermissions().canEditSensorTimeline() ? getEditString() : null};
        bar.setup(barView, texts, null, this);
    }

    /**
     * Compares the era, year and day of year of the date with those of now, both in the camera's
     * time zone.
     */
    private boolean isToday(Date date) {
        Calendar cal1 = Calendar.getInstance(camera.getActualTimeZone());
        cal1.setTime(date);
        Calendar cal2 = Calendar.getInstance(camera.getActualTimeZone());
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Formats x-axis positions as labels. It is built with the first entry's timestamp, the item
     * length and the group size, and maps index n to startTime + n * interval * step. For example,
     * index 4 with 5-minute items and step 3 is one hour after the start.
     */
    class CustomXAxisFormatter implements IAxisValueFormatter {
        private long startTime = 0;
        private long interval = 30000;
        private int step = 1;
        private SimpleDateFormat dateformatter = new SimpleDateFormat ("h a");
        private SimpleDateFormat dayformatter = new SimpleDateFormat ("EEE");
        private Calendar mCalendar;
        int today = -1;
        private java.util.TimeZone timeZone;
        private boolean isDaily = false;

        /**
         * Captures today's day of year once, in the given zone, for the daily labels.
         */
        public CustomXAxisFormatter(long startTime, long interval, int step, TimeZone timeZone, boolean isDaily) {
            this.startTime = startTime;
            this.interval = interval;
            this.step = step;
            this.timeZone = timeZone;
            dateformatter.setTimeZone(timeZone);
            dayformatter.setTimeZone(timeZone);
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeZone(timeZone);
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            today = mCalendar.get(Calendar.DAY_OF_YEAR);
            this.isDaily = isDaily;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Fractional positions are truncated, so 2.7 maps to index 2.
            long time = startTime + (int)value * (interval * step);
            return processItem(time);
        }

        /**
         * Daily axes show the today word for the current day of year and a short weekday name
         * otherwise; hourly axes show the hour with am/pm.
         */
        public String processItem(long time) {
            mCalendar.setTimeInMillis (time);

            if (isDaily) {
                if (mCalendar.get(Calendar.DAY_OF_YEAR) == today) {
                    return AppSingleton.getInstance().getString(R.string.common_word_cap_today);
                } else {
                    return dayformatter.format(mCalendar.getTime());
                }
            }

            return dateformatter.format(mCalendar.getTime());
        }

        @Override
        public int getDecimalDigits() {
            return 0;
        }
    }

    /**
     * Shows a one-page tip about editing sensor settings when preferences still allow it and the
     * tour dialog is not already on screen. Only OK turns the preference off; cancel and skip
     * leave it on, so the tip can appear again next time.
     */
    public void showAirQualitySensorSettingEducational() {
        if (Preferences.canShowEditSensorSettingsEducational() && !isArloBabyTourVisible()) {
            // add tips items
            ArrayList<BabyCamTutorialItem> tipItems = new ArrayList<>();

            BabyCamTutorialItem tip1 = new BabyCamTutorialItem();
            tip1.layoutId = R.layout.educational_babycam_tutorial_edit_sensor_settings;
            tip1.title = getString(R.string.bbc_tour_edit_sensor_pg_title);
            tip1.description = getString(R.string.bbc_tour_edit_sensor_pg_label_adjust_sensor);
            tip1.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
            tipItems.add(tip1);

            // show arlo baby tour
            Bundle args = new Bundle();
            args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", tipItems);
            babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
            babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener() {
                @Override
                public void onActionOk(boolean isChecked) {
                    Preferences.setShowEditSensorSettingsEducational(false);
                }

                @Override
                public void onActionCancel() {
                }

                @Override
                public void onActionSkip() {
                }
            });
            babyCamTutorialDialogFragment.show(getActivity().getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
        }
    }
}
