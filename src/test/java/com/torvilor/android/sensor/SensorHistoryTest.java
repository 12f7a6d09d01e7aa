/*
 * Drives the sensor screens from the main screen's baby camera controls. It taps the sensor button
 * and the temperature overlay to start SensorActivity. It then reads the value the temperature
 * chart selects at its right edge and opens the help list and the sensor settings. Each step waits
 * for the view it needs, because the screens fill in asynchronously.
 */
package com.torvilor.android.sensor;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.babycam.Nursery;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

/** Room sensors: the baby camera's charts of the history that the stand-in answers, their settings and help. */
public class SensorHistoryTest extends CloudTestBase {

    @Test
    public void theTemperatureChartShowsTheLastReadingsAndLeadsToSettingsAndHelp() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        BabycamWidgetControls controls = Nursery.liveView(main).getBabycamControls();
        // The sensor button starts out disabled; a tap before it is enabled would not open the
        // overlay.
        waitFor("the sensor button", () -> controls.getImageSensors().isEnabled());
        tap(controls.getImageSensors());
        tap(controls.findViewById(R.id.bbc_stat_overlay_button_temperature));
        SensorActivity sensors = open(SensorActivity.class, waitForStarted(main, SensorActivity.class));
        // The air chart being present is taken as the sign that the charts are laid out; the
        // temperature chart is then looked up by its id.
        waitFor("the charts", () -> sensors.findViewById(R.id.sensor_timeline_air_chart) != null);

        LineChart temperature = sensors.findViewById(R.id.sensor_timeline_temperature_chart);
        // x = width - 1 is the last pixel column, so the tap lands on the rightmost point of the
        // chart.
        tap(temperature, temperature.getWidth() - 1);
        String selected = ((TextView) sensors.findViewById(R.id.textview_sensor_temperature_chart_selected_value)).getText().toString();
        // The shown text must begin with the Fahrenheit label filled with 71.6; startsWith allows
        // more text after it.
        assertTrue(selected, selected.startsWith(sensors.getString(R.string.sensor_label_temperature_value_fahrenheit, "71.6")));

        tap(sensors.findViewById(R.id.help_button));
        SensorHelpActivity help = open(SensorHelpActivity.class, waitForStarted(sensors, SensorHelpActivity.class));
        // More than two child rows means the list has drawn enough items for the third,
        // number-prefixed title to be among the shown texts.
        waitFor("the help's items", () -> ((ListView) help.findViewById(R.id.list)).getChildCount() > 2);
        assertTrue(shownTexts(help).toString(), shownTexts(help).contains("3. " + help.getString(R.string.bbc_sensor_edu_title_what_to_do_with_abnormal_reading)));

        // The right command of the header bar switches the screen to the sensor settings list.
        tap(sensors.findViewById(R.id.three_action_command_right));
        waitFor("the sensor settings", () -> sensors.findViewById(R.id.listview_fragment_sensor_settings) != null
                && ((ListView) sensors.findViewById(R.id.listview_fragment_sensor_settings)).getChildCount() > 0);
        assertTrue(shownTexts(sensors).toString(), shownTexts(sensors).contains(sensors.getString(R.string.sensor_chart_edit_sensor_settings_label_collect_data)));
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart, at half the view's height, so the
     * view sees a tap and not a drag.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }
}
