/*
 * Holds one ambient sensor reading and its alert limits as integers scaled up by scalingFactor,
 * filled from a server JSON object, and turns them into values for display.
 * parseJsonResponseObject must run first so that scalingFactor is set, because every getter that
 * divides depends on it. Display strings keep one decimal through float division, while the
 * threshold getters use int division and drop the fraction. Fahrenheit variants take the Celsius
 * result and convert it with celciusToFahrenheit.
 */
package com.torvilor.android.camera;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.logger.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorConfig implements IServerResponseParser {
    private boolean recordingEnabled;
    private boolean alertsEnabled;
    private int minThreshold;
    private int maxThreshold;
    /**
     * Raw reading on the same scale as the thresholds; divide by scalingFactor to get units.
     */
    private int value;
    private boolean alertActive;
    /**
     * Divisor for every raw int here; it is 0 until parsed. While it is 0 the int divisions below
     * throw ArithmeticException, and the float divisions give Infinity or NaN.
     */
    private int scalingFactor;
    private SENSOR_TYPE sensorType;

    public enum SENSOR_TYPE {temperature, humidity, airQuality}

    public static final String TAG = SensorConfig.class.getName();

    public SensorConfig(SENSOR_TYPE sensorType) {
        this.sensorType = sensorType;
    }

    @Override
    public void parseJsonResponseArray(JSONArray Json) {

    }

    @Override
    public void parseJsonResponseObject(JSONObject Json) {
        // Each key is read in its own try, so a missing or mistyped key only logs and leaves that
        // field at its previous value, and the other keys are still read.
        try {
            minThreshold = Json.getInt("minThreshold");
        } catch (JSONException e) {
            Log.e(TAG, "Exception when reading " + "minThreshold");

        }
        try {
            maxThreshold = Json.getInt("maxThreshold");
        } catch (JSONException e) {
            Log.e(TAG, "Exception when reading " + "maxThreshold");

        }
        try {
            recordingEnabled = Json.getBoolean("recordingEnabled");
        } catch (JSONException e) {
            Log.e(TAG, "Exception when reading " + "recordingEnabled");

        }
        try {
            alertsEnabled = Json.getBoolean("alertsEnabled");
        } catch (JSONException e) {
            Log.e(TAG, "Exception when reading " + "alertsEnabled");

        }
        try {
            value = Json.getInt("value");
        } catch (JSONException e) {
            Log.e(TAG, "Exception when reading " + "value");

        }
        try {
            alertActive = Json.getBoolean("alertActive");
        } catch (JSONException e) {
            Log.e(TAG, "Exception when reading " + "alertActive");

        }
        try {
            scalingFactor = Json.getInt("scalingFactor");
        } catch (JSONException e) {
            Log.e(TAG, "Exception when reading " + "scalingFactor");

        }
    }

    public boolean recordingEnabled() {
        return recordingEnabled;
    }

    public boolean alertsEnabled() {
        return alertsEnabled;
    }

    /**
     * Compares raw values without dividing, since all three share one scale; the bounds themselves
     * count as normal. Example: min 180, max 250, value 251 gives true.
     */
    public boolean isAbnormal() {
        return value < minThreshold || value > maxThreshold;
    }

    public String getDisplayValue() {
        // Example: value 215 with scalingFactor 10 gives "21.5". String.format uses the default
        // locale, so the decimal separator may be a comma.
        return String.format("%.1f", (float) value / (float) scalingFactor);
    }

    public String getDisplayValueFahrenheit() {
        // Example: 215 / 10 = 21.5 °C, times 9/5 plus 32 gives "70.7".
        return String.format("%.1f", celciusToFahrenheit((float) value / (float) scalingFactor));
    }

    public int getMinThreshold() {
        return minThreshold / scalingFactor;
    }

    public String getMinThresholdDisplayValue() {
        return String.valueOf(minThreshold / scalingFactor);
    }

    public String getMinThresholdDisplayValueFahrenheit() {
        // The int division truncates before converting. Example: 185 / 10 = 18, which becomes 64.4
        // and then "64".
        return String.valueOf((int) (celciusToFahrenheit(minThreshold / scalingFactor)));
    }

    /**
     * With isCelsius false, the truncated Celsius limit is converted and truncated again to an
     * int; getMaxThreshold(boolean) below does the same.
     */
    public int getMinThreshold(boolean isCelsius) {
        int value = minThreshold / scalingFactor;
        if (!isCelsius) value = (int) celciusToFahrenheit(value);
        return value;
    }

    public int getMaxThreshold() {
        return maxThreshold / scalingFactor;
    }

    public int getMaxThreshold(boolean isCelsius) {
        int value = maxThreshold / scalingFactor;
        if (!isCelsius) value = (int) celciusToFahrenheit(value);
        return value;
    }

    public String getMaxThresholdDisplayValue() {
        return String.valueOf(maxThreshold / scalingFactor);
    }

    public String getMaxThresholdDisplayValueFahrenheit() {
        return String.valueOf((int) (celciusToFahrenheit(maxThreshold / scalingFactor)));
    }

    public int getScalingFactor() {
        return scalingFactor;
    }

    public boolean isAirQualityAbnormal(DeviceCapabilities.AmbientSensor.AlertSettings capabilities) {
        // Strictly above the capability's poor level counts as abnormal, using the scaled reading
        // with its fraction kept.
        return (float) value / (float) scalingFactor > capabilities.getAirQualityPoor();
    }

    public boolean isAirQualityVeryAbnormal(DeviceCapabilities.AmbientSensor.AlertSettings capabilities) {
        // Same rule as isAirQualityAbnormal, checked against the unhealthy level.
        return (float) value / (float) scalingFactor > capabilities.getAirQualityUnhealthy();
    }

    public SENSOR_TYPE getSensorType() {
        return sensorType;
    }

    public static float celciusToFahrenheit(float celcius) {
        return (celcius * 9f / 5f) + 32;
    }

    public static int fahrenheitToCelcius(int fahrenheit) {
        // Adds 0.5 and then casts to round. Example: 70 gives 21.11 + 0.5, which becomes 21, and
        // 71 gives 21.67 + 0.5, which becomes 22.
        return (int) (((float) (fahrenheit - 32) * 5 / 9) + 0.5f);
    }
}
