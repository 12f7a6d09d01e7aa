package com.torvilor.android.settings.device;

import static com.torvilor.android.fragment.CamerasTabTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.ColorPickerCircle;
import com.torvilor.android.babycam.NightLightColorPaletteCircle;
import com.torvilor.android.settings.card.DeviceCardActivity;
import com.torvilor.android.settings.lights.card.LightCardMultiColorFragment;
import com.torvilor.android.widget.light.LightWidget;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A light's settings: its card (from the light's tile on the Cameras tab) sets colour, beam, flash
 * and the multi-colour cycle; Settings → My devices → the light sets dusk to dawn, and → the bridge
 * shows its Wi-Fi network.
 */
public class LightSettingsTest extends DeviceScreens {

    private static final String LIGHT = "4R07LT0000001";

    private DeviceCardActivity openCard() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        find(main.getWindow().getDecorView(), LightWidget.class).performClick();
        return open(DeviceCardActivity.class, waitForStarted(main, DeviceCardActivity.class));
    }

    private JSONObject light() throws Exception {
        return cloud.storedDevice(LIGHT).getJSONObject("properties");
    }

    /** Drags the seek bar to that step, as the user's finger does. */
    private static void slide(SeekBar bar, int progress) throws Exception {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        waitFor("slid", () -> true);
    }

    @Test
    public void theLightCardSetsItsBeamColourAndFlash() throws Exception {
        DeviceCardActivity card = openCard();
        card.findViewById(R.id.beam_widget_imageview).performClick();
        waitFor("spot beam", () -> "spot".equals(light().optString("pattern")));
        assertEquals(card.getString(R.string.lights_setting_label_spot), ((TextView) card.findViewById(R.id.beam_widget_selected_textview)).getText().toString());

        ((Switch) card.findViewById(R.id.color_widget_mode_switch)).setChecked(true);
        waitFor("colour mode", () -> "single".equals(light().optString("colorMode")));
        View palette = card.findViewById(R.id.color_picker_widget_color_palette);
        waitFor("the palette", palette::isShown);
        find(palette, NightLightColorPaletteCircle.class).performClick();
        waitFor("blue", () -> "0x0000FF".equals(light().optString("single")));

        slide(card.findViewById(R.id.flash_widget_seekbar), 2);
        waitFor("fast flash", () -> "fast".equals(light().optString("flash")));
        assertEquals(card.getString(R.string.cw_Fast), ((TextView) card.findViewById(R.id.flash_widget_selected_textview)).getText().toString());
    }
}
