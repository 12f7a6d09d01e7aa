/*
 * Sets a baby camera's temperature and air-quality alert settings from its Sensors screens. Each
 * change is checked in the cloud's stored sensor config, read through config, and the temperature
 * unit in the device record. The screens depend on the camera's sensor configs having reached the
 * app, so the test waits for them before opening any sensor row.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.widget.RangeSeekBar;

import org.json.JSONObject;
import org.junit.Test;

/** The baby camera's room sensors (Settings → My devices → the baby camera → Sensors): alert thresholds and the temperature unit. */
public class SensorSettingsTest extends DeviceScreens {

    private static final String CAMERA = "4R10BC0000001";

    @Test
    public void theAlertThresholdsAndTheUnitAreSetOnTheCamera() throws Exception {
        openDevice("Nursery");
        waitFor("the camera's sensor settings from its base station", () -> DeviceUtils.getInstance().getDeviceByDeviceId(CAMERA, CameraInfo.class).getPropertiesData().getMapSensorConfigs() != null);
        tapRow(text(R.string.bbc_settings_label_temperature));
        toggle(text(R.string.sensor_chart_edit_sensor_settings_label_notifications));
        // Turning notifications on is checked in the stored config before the threshold bar is
        // used, since the bar is expected to become enabled afterwards.
        waitFor("temperature alerts on", () -> config("temperature").getBoolean("alertsEnabled"));
        waitUntilLoaded();
        RangeSeekBar<?> bar = shown().getView().findViewById(R.id.sensor_entry_item_range_seek_bar);
        waitFor("the threshold bar enabled", bar::isEnabled);
        // The bar starts with 78 as its selected upper value.
        assertEquals(78, bar.getSelectedMaxValue());
        reach(bar);
        long down = SystemClock.uptimeMillis();
        // The press lands at three quarters of the width and the release at the right edge: for a
        // 400 px bar, down at 300 and up at 400. This is expected to move the upper thumb to the
        // top, stored as maxThreshold 5000.
        float x = bar.getWidth() * 0.75f;
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, bar.getWidth(), bar.getHeight() / 2f, 0));
        waitFor("the highest threshold", () -> config("temperature").getInt("maxThreshold") == 5000);
        waitUntilLoaded();

        // The Celsius radio button sits inside the display unit row. The unit is stored as
        // tempUnit on the device record itself, not in the sensor config.
        tap(row(text(R.string.sensor_chart_edit_sensor_settings_label_display_unit)).findViewById(R.id.radiogroup_scale_selection_c));
        waitFor("degrees Celsius", () -> "C".equals(cloud.storedDevice(CAMERA).optString("tempUnit")));
        waitUntilLoaded();
        // After the unit change, the threshold range must show as 18 to 50 in the Celsius format.
        waitFor("the thresholds in Celsius", () -> shownTexts(settings).contains(
                text(R.string.sensor_label_temperature_value_celcius, "18") + " - " + text(R.string.sensor_label_temperature_value_celcius, "50")));

        back();
        tapRow(text(R.string.bbc_settings_label_air_quality));
        toggle(text(R.string.sensor_chart_edit_sensor_settings_label_notifications));
        waitFor("air quality alerts on", () -> config("airQuality").getBoolean("alertsEnabled"));
        waitUntilLoaded();
        tapRow(text(R.string.bbc_setup_air_quality_label_abnormal_air_quality));
        // Tapping the abnormal air quality row is expected to store maxThreshold 35 in the
        // airQuality config.
        waitFor("alerts from poor air on", () -> config("airQuality").getInt("maxThreshold") == 35);
    }

    /**
     * Path: resources, then the camera's id, then a key built from the id, then the sensor name.
     * For example, config("temperature") reads key cameras/4R10BC0000001/ambientSensors/config and
     * then its temperature object.
     */
    private JSONObject config(String sensor) throws Exception {
        return cloud.storedData("resources").getJSONObject(CAMERA).getJSONObject("cameras/" + CAMERA + "/ambientSensors/config").getJSONObject(sensor);
    }
}
