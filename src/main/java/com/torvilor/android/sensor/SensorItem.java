/*
 * Holds one aggregated reading (min, max and mean at a millisecond timestamp) for one sensor type,
 * with helpers that scale the mean for display.
 */
package com.torvilor.android.sensor;

import com.torvilor.android.camera.SensorConfig;

public class SensorItem {

    private long timestamp;
    private int min;
    private int max;
    private int mean;
    private SensorConfig.SENSOR_TYPE sensorType;

    public SensorItem(SensorConfig.SENSOR_TYPE sensorType, long timestamp, int min, int max, int mean) {
        this.sensorType = sensorType;
        this.timestamp = timestamp;
        this.min = min;
        this.max = max;
        this.mean = mean;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getMean() {
        return mean;
    }

    public SensorConfig.SENSOR_TYPE getSensorType() {
        return sensorType;
    }

    /**
     * Divides the integer mean by a scale factor, e.g. mean 2350 with constant 100 gives 23.5; the
     * NULL_VALUE gap marker is returned unscaled so callers can still recognise it.
     */
    public float getValue(int constant){
        if (mean == SensorsData.NULL_VALUE){
            return mean;
        }else{
            return ((float) mean) / constant;
        }
    }

    public float getValueFahrenheit(int constant) {
        if (mean == SensorsData.NULL_VALUE) {
            return mean;
        } else {
            // Scaling happens first, so the conversion receives the scaled Celsius value.
            return SensorConfig.celciusToFahrenheit(getValue(constant));
        }
    }
}
