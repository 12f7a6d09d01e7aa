/*
 * Tests a device's utilities screens against the test cloud. The motion test turns the camera's
 * setup mode on and tunes it, and the positioning view plays its stream and drops it. The light's
 * range finder runs and stops on its own. Each test opens the device through Settings, taps the
 * utility row, then reads stored properties through camera() or light() and the screen's views.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.stream.base.BasePlayerSession;
import tv.danmaku.ijk.media.player.IjkPlayerSession;
import com.torvilor.android.stream.StreamUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

/** A device's utilities (its settings → Device utilities): the motion test, the positioning view, the light's range finder. */
public class DeviceUtilitiesTest extends DeviceScreens {

    /**
     * Serial under which the cloud stores the camera shown as Front Yard.
     */
    private static final String CAMERA = "4R02CA0000001";

    @Test
    public void theMotionTestSetsTheSensitivityTappedOnItsBar() throws Exception {
        openDevice("Front Yard");
        tapRow(text(R.string.device_settings_label_device_utilities));
        tapRow(text(R.string.camera_settings_label_motion_detection_test));
        // Opening the motion test turns motionSetupModeEnabled on in the camera's stored
        // properties; leaving it must turn it off again.
        waitFor("the camera in its motion test", () -> camera().getBoolean("motionSetupModeEnabled"));
        SeekBar bar = shown().getView().findViewById(R.id.settings_motion_detection_seekbar);
        assertEquals(80, bar.getProgress());
        // The slide lands near 40, not always on it, so the cloud is compared with whatever
        // progress the bar reached and the range 38 to 42 is accepted.
        slide(bar, 40);
        waitFor("the new sensitivity", () -> camera().getInt("motionSetupModeSensitivity") == bar.getProgress());
        assertTrue(bar.getProgress() >= 38 && bar.getProgress() <= 42);
        // The label beside the bar must show the same number as its progress.
        assertEquals(String.valueOf(bar.getProgress()), ((TextView) shown().getView().findViewById(R.id.settings_motion_detection_textview_sensitivity)).getText().toString());
        back();
        waitFor("the motion test ended", () -> !camera().getBoolean("motionSetupModeEnabled"));
    }

    @Test
    public void thePositioningViewPlaysThePositionStreamWithItsSignal() throws Exception {
        openDevice("Front Yard");
        tapRow(text(R.string.device_settings_label_device_utilities));
        tapRow(text(R.string.system_device_settings_subtitle_camera_positioning));
        // The session is looked up by the camera's serial, and it must both exist and be PLAYING.
        waitFor("the position stream playing", () -> StreamUtils.getInstance().getPositionSession(CAMERA) != null
                && StreamUtils.getInstance().getPositionSession(CAMERA).getState() == BasePlayerSession.State.PLAYING);
        // The player's data source must be this camera's m3u8 playlist under /stream/.
        assertTrue(((IjkPlayerSession) StreamUtils.getInstance().getPositionSession(CAMERA)).getDataSource().endsWith("/stream/" + CAMERA + ".m3u8"));
        TextView signal = shown().getView().findViewById(R.id.setup_camera_position_text_signal);
        // The signal label must be visible and read the cw_poor string.
        waitFor("the signal shown", () -> signal.isShown() && text(R.string.cw_poor).equals(signal.getText().toString()));
        // The screen asks the signal again 5 s later; the user goes back once its answer has come and
        // the screen's update waits on the main looper (not run here until back() has ended the screen).
        Fragment positioning = shown();
        // qualityTransId is read by reflection: it is set while a signal request is waiting for
        // its answer and cleared once the answer has come.
        Field asked = positioning.getClass().getDeclaredField("qualityTransId");
        asked.setAccessible(true);
        // Advancing the main looper by 5 s sends the screen's next signal request, so the field
        // must then be set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(asked.get(positioning) != null);
        // Polls in real time every 10 ms, for up to 20 s, since the answer comes without the main
        // looper advancing; the field clearing means it has come.
        for (long end = System.currentTimeMillis() + 20000; asked.get(positioning) != null; Thread.sleep(10)) {
            assertTrue("timed out waiting for the signal's answer", System.currentTimeMillis() < end);
        }
        // Going back must drop the position session for this camera.
        back();
        assertEquals(null, StreamUtils.getInstance().getPositionSession(CAMERA));
    }

    @Test
    public void theLightsRangeFinderRunsForFiveMinutes() throws Exception {
        openDevice("Porch Light");
        tapRow(text(R.string.device_settings_label_device_utilities));
        String rangeFinder = text(R.string.lights_settings_subtitle_range_finder_test);
        toggle(rangeFinder);
        // Turning the switch on stores rangeFinderTest as 300 on the light, five minutes counted
        // in seconds.
        waitFor("the light's range finder running", () -> light().optInt("rangeFinderTest") == 300);
        waitUntilLoaded();
        waitFor("the switch on", () -> ((Switch) row(rangeFinder).findViewById(R.id.list_item_switch)).isChecked());
        // Five minutes of main looper time pass; the range finder must then read 0 in the cloud,
        // and the -1 default keeps a missing key from counting as stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor("the range finder stopped", () -> light().optInt("rangeFinderTest", -1) == 0);
        waitFor("the switch off", () -> !((Switch) row(rangeFinder).findViewById(R.id.list_item_switch)).isChecked());
    }

    /**
     * The light's stored properties, read by its serial.
     */
    private JSONObject light() throws Exception {
        return cloud.storedDevice("4R07LT0000001").getJSONObject("properties");
    }

    private JSONObject camera() throws Exception {
        return cloud.storedDevice(CAMERA).getJSONObject("properties");
    }
}
