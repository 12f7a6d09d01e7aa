package com.torvilor.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.babycam.ColorPalette;
import com.torvilor.android.babycam.NightLightModeEditorActivity;
import com.torvilor.android.babycam.NightLightTimerSettings;
import com.torvilor.android.babycam.NightLightTimerSettingsSlider;
import com.torvilor.android.babycam.Nursery;
import com.torvilor.android.testing.CloudTestBase;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

/** The baby camera's night light, from the night-light controls on its live view. */
public class NightLightTest extends CloudTestBase {

    @Test
    public void theNightLightIsSwitchedOnDimmedColouredSetBreathingAndOff() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        BabycamWidgetControls controls = Nursery.liveView(main).getBabycamControls();
        CameraInfo camera = Nursery.liveView(main).getCameraInfo();
        waitFor("the night-light button", () -> controls.getImageNightLight().isEnabled());
        // The camera's state from its base station (its sensor settings are asked for after it) comes after the
        // device list; switched on before it, the light's mode the program sets on switching on was overwritten.
        waitFor("the camera's state from its base station", () -> camera.getPropertiesData().getMapSensorConfigs() != null);
        tap(controls.getImageNightLight());
        View onOff = controls.findViewById(R.id.bbc_nightlight_onoff_button);
        tap(onOff);
        waitFor("the night light on", () -> onOff.isEnabled() && camera.getPropertiesData().isNightLightEnabled());
        assertEquals(ContextCompat.getColor(main, R.color.arlo_green), ((PorterDuffColorFilter) ((ImageView) onOff).getColorFilter()).getColor());

        tap(controls.findViewById(R.id.bbc_nightlight_mode_editor_button));
        NightLightModeEditorActivity editor = open(NightLightModeEditorActivity.class, waitForStarted(main, NightLightModeEditorActivity.class));
        SeekBar brightness = editor.findViewById(R.id.moder_editor_brightness_seekbar);
        // The light is at 128 on the camera's scale of 0 to 255, above the bar's default maximum of 100.
        assertEquals(128, brightness.getProgress());
        slide(brightness, 200);
        waitFor("the brightness set", brightness::isEnabled);
        assertEquals(200, camera.getPropertiesData().getNightLightBrightness());

        ColorPalette palette = editor.findViewById(R.id.mode_editor_color_palette);
        waitFor("the palette's colours", () -> palette.getChildCount() > 0);
        tap(palette.getChildAt(palette.getChildCount() - 1));
        waitFor("the colour set", () -> camera.getPropertiesData().getNightLightMode() == CameraInfo.NIGHTLIGHT_MODE.rgb);
        assertEquals(Color.rgb(0x00, 0x55, 0xFF), camera.getPropertiesData().getNightLightColor());

        View breathing = editor.findViewById(R.id.mode_editor_button_breathing_mode);
        tap(breathing);
        waitFor("breathing", () -> breathing.isEnabled() && camera.getPropertiesData().isBreathModeEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mode_editor_dim_color_picker).getVisibility());
        tap(editor.findViewById(R.id.mode_editor_button_close));

        tap(onOff);
        waitFor("the night light off", () -> onOff.isEnabled() && !camera.getPropertiesData().isNightLightEnabled());
        assertEquals(ContextCompat.getColor(main, R.color.bbc_control_disabled), ((PorterDuffColorFilter) ((ImageView) onOff).getColorFilter()).getColor());
    }

    @Test
    public void theNightLightTimerIsSwitchedOnAndSetOnTheSlider() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        BabycamWidgetControls controls = Nursery.liveView(main).getBabycamControls();
        CameraInfo camera = Nursery.liveView(main).getCameraInfo();
        waitFor("the night-light button", () -> controls.getImageNightLight().isEnabled());
        tap(controls.getImageNightLight());
        tap(controls.findViewById(R.id.bbc_nightlight_timer_button));
        NightLightTimerSettings timer = open(NightLightTimerSettings.class, waitForStarted(main, NightLightTimerSettings.class));
        tap(row(timer).findViewById(R.id.list_item_switch));
        waitFor("the timer on", () -> camera.getPropertiesData().isNightLightTimerEnabled());
        // The list replaces the row once the camera's answer is in: the pencil is tapped on the row as the list shows it
        // then, and again if the row was replaced as it was tapped or its pencil did not open the slider yet.
        waitFor("the slider screen asked for", () -> tapUnlessReplaced(row(timer).findViewById(R.id.mode_item_pencil_layout))
                && shadowOf(timer).peekNextStartedActivity() != null);

        NightLightTimerSettingsSlider slider = open(NightLightTimerSettingsSlider.class, waitForStarted(timer, NightLightTimerSettingsSlider.class));
        slide(row(slider).findViewById(R.id.list_item_entry_seekbar), 55);
        tap(slider.findViewById(R.id.three_action_command_right));
        waitFor("the slider screen closed", slider::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(timer);
        row(timer);
        assertTrue(shownTexts(timer).toString(), shownTexts(timer).contains(timer.getString(R.string.mode_siren_duration_label_minutes, 60)));
        assertFalse(camera.getPropertiesData().timeLeftBeforeNightLightSleep() > 60 * 60000);
    }

    /** The auto-off row, laid out as the list shows it. */
    private static View row(Activity screen) throws Exception {
        ListView list = screen.findViewById(R.id.settings_list);
        waitFor("the auto-off row", () -> list.getChildCount() > 1);
        return list.getChildAt(1);
    }
}
