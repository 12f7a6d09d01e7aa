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
        controls.getImageNightLight().performClick();
        View onOff = controls.findViewById(R.id.bbc_nightlight_onoff_button);
        onOff.performClick();
        waitFor("the night light on", () -> onOff.isEnabled() && camera.getPropertiesData().isNightLightEnabled());
        assertEquals(ContextCompat.getColor(main, R.color.arlo_green), ((PorterDuffColorFilter) ((ImageView) onOff).getColorFilter()).getColor());

        controls.findViewById(R.id.bbc_nightlight_mode_editor_button).performClick();
        NightLightModeEditorActivity editor = open(NightLightModeEditorActivity.class, waitForStarted(main, NightLightModeEditorActivity.class));
        SeekBar brightness = editor.findViewById(R.id.moder_editor_brightness_seekbar);
        brightness.setProgress(200);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        waitFor("the brightness set", brightness::isEnabled);
        assertEquals(200, camera.getPropertiesData().getNightLightBrightness());

        ColorPalette palette = editor.findViewById(R.id.mode_editor_color_palette);
        palette.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        palette.layout(0, 0, 1000, 200);
        waitFor("the palette's colours", () -> palette.getChildCount() > 0);
        palette.layout(0, 0, 1000, 200);
        palette.getChildAt(palette.getChildCount() - 1).performClick();
        waitFor("the colour set", () -> camera.getPropertiesData().getNightLightMode() == CameraInfo.NIGHTLIGHT_MODE.rgb);
        assertEquals(Color.rgb(0x00, 0x55, 0xFF), camera.getPropertiesData().getNightLightColor());

        View breathing = editor.findViewById(R.id.mode_editor_button_breathing_mode);
        breathing.performClick();
        waitFor("breathing", () -> breathing.isEnabled() && camera.getPropertiesData().isBreathModeEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mode_editor_dim_color_picker).getVisibility());
        editor.findViewById(R.id.mode_editor_button_close).performClick();

        onOff.performClick();
        waitFor("the night light off", () -> onOff.isEnabled() && !camera.getPropertiesData().isNightLightEnabled());
        assertEquals(ContextCompat.getColor(main, R.color.bbc_control_disabled), ((PorterDuffColorFilter) ((ImageView) onOff).getColorFilter()).getColor());
    }

    @Test
    public void theNightLightTimerIsSwitchedOnAndSetOnTheSlider() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        BabycamWidgetControls controls = Nursery.liveView(main).getBabycamControls();
        CameraInfo camera = Nursery.liveView(main).getCameraInfo();
        waitFor("the night-light button", () -> controls.getImageNightLight().isEnabled());
        controls.getImageNightLight().performClick();
        controls.findViewById(R.id.bbc_nightlight_timer_button).performClick();
        NightLightTimerSettings timer = open(NightLightTimerSettings.class, waitForStarted(main, NightLightTimerSettings.class));
        row(timer).findViewById(R.id.list_item_switch).performClick();
        waitFor("the timer on", () -> camera.getPropertiesData().isNightLightTimerEnabled());
        row(timer).findViewById(R.id.mode_item_pencil_layout).performClick();

        NightLightTimerSettingsSlider slider = open(NightLightTimerSettingsSlider.class, waitForStarted(timer, NightLightTimerSettingsSlider.class));
        ((SeekBar) row(slider).findViewById(R.id.list_item_entry_seekbar)).setProgress(55);
        slider.findViewById(R.id.three_action_command_right).performClick();
        waitFor("the slider screen closed", slider::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(timer);
        row(timer);
        assertTrue(shownTexts(timer).toString(), shownTexts(timer).contains(timer.getString(R.string.mode_siren_duration_label_minutes, 60)));
        assertFalse(camera.getPropertiesData().timeLeftBeforeNightLightSleep() > 60 * 60000);
    }

    /** The auto-off row, laid out as the list shows it. */
    private static View row(Activity screen) {
        ListView list = screen.findViewById(R.id.settings_list);
        shadowOf(list).populateItems();
        return list.getChildAt(1);
    }
}
