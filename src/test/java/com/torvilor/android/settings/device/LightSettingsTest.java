/*
 * Checks that each control on a light's card and on its Settings screens writes the expected
 * property into the light's cloud record, read through light(), and in some cases that the card
 * shows the matching label. Card tests open the card by tapping the first LightWidget on the main
 * screen. Settings tests start from openDevice with the device's shown name. Touch gestures are
 * built by hand from MotionEvents in drag and touch; each first calls reach on the view, then
 * dispatches the events straight to it.
 */
package com.torvilor.android.settings.device;

import static com.torvilor.android.fragment.CamerasTabTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.ColorPickerCircle;
import com.torvilor.android.babycam.NightLightColorPaletteCircle;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.settings.card.DeviceCardActivity;
import com.torvilor.android.settings.lights.SettingsBridgeWifiFragment;
import com.torvilor.android.settings.lights.SettingsLightDuskToDawnFragment;
import com.torvilor.android.settings.lights.card.LightCardMultiColorFragment;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.widget.light.LightBrightnessControl;
import com.torvilor.android.widget.light.LightWidget;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A light's settings: its card (from the light's tile on the Cameras tab) sets colour, beam, duration,
 * flash, the multi-colours and their cycle; Settings → My devices → the light sets dusk to dawn, and
 * → the bridge shows its Wi-Fi network.
 */
public class LightSettingsTest extends DeviceScreens {

    /**
     * Id of the light whose stored record light() reads.
     */
    private static final String LIGHT = "4R07LT0000001";

    /**
     * Opens the intent that the main screen started after the tile tap as a DeviceCardActivity, so
     * tests can find the card's widgets by id.
     */
    private DeviceCardActivity openCard() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tap(find(main.getWindow().getDecorView(), LightWidget.class));
        return open(DeviceCardActivity.class, waitForStarted(main, DeviceCardActivity.class));
    }

    /**
     * Reads the record again on each call, so conditions passed to waitFor see writes made after
     * the test started.
     */
    private JSONObject light() throws Exception {
        return cloud.storedDevice(LIGHT).getJSONObject("properties");
    }

    @Test
    public void theLightCardSetsItsBeamColourDurationAndFlash() throws Exception {
        DeviceCardActivity card = openCard();
        // Tapping the beam image is expected to switch the pattern to spot, both in the cloud
        // record and in the card's selected-beam label.
        tap(card.findViewById(R.id.beam_widget_imageview));
        waitFor("spot beam", () -> "spot".equals(light().optString("pattern")));
        TextView beam = card.findViewById(R.id.beam_widget_selected_textview);
        waitFor("spot shown", () -> card.getString(R.string.lights_setting_label_spot).equals(beam.getText().toString()));

        // The mode switch puts the light in single-colour mode and brings up the palette; the
        // palette must be shown before one of its circles can be tapped.
        tap(card.findViewById(R.id.color_widget_mode_switch));
        waitFor("colour mode", () -> "single".equals(light().optString("colorMode")));
        View palette = card.findViewById(R.id.color_picker_widget_color_palette);
        waitFor("the palette", palette::isShown);
        // The first NightLightColorPaletteCircle found is the one tapped, and it is expected to
        // store 0x0000FF.
        tap(find(palette, NightLightColorPaletteCircle.class));
        waitFor("blue", () -> "0x0000FF".equals(light().optString("single")));

        // Seekbar steps map to seconds: step 3 gives 3600 (one hour) here, step 1 gives 300 and
        // step 0 gives 0 in the next test.
        slide(card.findViewById(R.id.duration_widget_seekbar), 3);
        waitFor("an hour on", () -> light().getInt("duration") == 3600);
        // Flash step 2 is expected to store fast and to show the cw_Fast label.
        slide(card.findViewById(R.id.flash_widget_seekbar), 2);
        waitFor("fast flash", () -> "fast".equals(light().optString("flash")));
        TextView flash = card.findViewById(R.id.flash_widget_selected_textview);
        waitFor("fast shown", () -> card.getString(R.string.cw_Fast).equals(flash.getText().toString()));
    }

    @Test
    public void aLightLeftAlwaysOnShowsAlwaysOnOnItsCard() throws Exception {
        // The main screen is kept here rather than using openCard, because the card is reopened
        // from the same screen later.
        MainScreenActivity main = signInToMainScreen();
        tap(find(main.getWindow().getDecorView(), LightWidget.class));
        DeviceCardActivity card = open(DeviceCardActivity.class, waitForStarted(main, DeviceCardActivity.class));
        slide(card.findViewById(R.id.duration_widget_seekbar), 1);
        waitFor("five minutes on", () -> light().getInt("duration") == 300);
        slide(card.findViewById(R.id.duration_widget_seekbar), 0);
        LightInfo light = DeviceUtils.getInstance().getLight(LIGHT);
        // Both the cloud record and the app's LightInfo must read 0, so the card opened again next
        // is built from a duration that is already 0.
        waitFor("always on", () -> light().getInt("duration") == 0 && light.getDuration() == 0);
        // The second card is a new activity, so its seekbar and label come from the stored state
        // rather than from the first card's widgets.
        card.finish();
        inFront(main);

        tap(find(main.getWindow().getDecorView(), LightWidget.class));
        DeviceCardActivity again = open(DeviceCardActivity.class, waitForStarted(main, DeviceCardActivity.class));
        SeekBar duration = again.findViewById(R.id.duration_widget_seekbar);
        assertEquals(0, duration.getProgress());
        // Step 0 must show the always-on label rather than a time.
        assertEquals(again.getString(R.string.system_settings_qs_label_always_on),
                ((TextView) again.findViewById(R.id.duration_widget_duration_textview)).getText().toString());
    }

    /** Drags the brightness control's thumb from the middle of its track to the top or the bottom, as a finger does. */
    private static void drag(View control, boolean up) throws Exception {
        reach(control);
        long down = SystemClock.uptimeMillis();
        float x = control.getWidth() / 2f;
        // The press lands at the middle, and the move and release land at the edge. For a 200 px
        // tall control, that is 100, 0, 0 going up and 100, 200, 200 going down.
        float[] ys = {control.getHeight() / 2f, up ? 0 : control.getHeight(), up ? 0 : control.getHeight()};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // All three events share the down time as the gesture's start, with event times 0, 50
            // and 100 ms after it. Each is recycled once it has been dispatched.
            MotionEvent event = MotionEvent.obtain(down, down + i * 50, actions[i], x, ys[i], 0);
            control.dispatchTouchEvent(event);
            event.recycle();
        }
        // A waitFor whose condition already holds follows the gesture, before the caller checks
        // the light.
        waitFor("dragged", () -> true);
    }

    @Test
    public void aLightDimmedOffFromFullBrightnessTurnsOnWhenItsThumbIsDraggedBackUp() throws Exception {
        DeviceCardActivity card = openCard();
        LightBrightnessControl control = find(card.getWindow().getDecorView(), LightBrightnessControl.class);
        drag(control, true);
        // The first drag must reach lampState on at brightness 255, so the next drag starts from
        // full brightness.
        waitFor("full brightness", () -> "on".equals(light().getString("lampState")) && light().getInt("brightness") == 255);
        drag(control, false);
        waitFor("light off", () -> "off".equals(light().getString("lampState")));
        drag(control, true);
        // The final drag up starts from the off state reached by dimming, which is the case this
        // test covers.
        waitFor("light on again", () -> "on".equals(light().getString("lampState")));
    }

    /** A finger at the left of the colour wheel, inside its rim. */
    private static void touch(View wheel, int action) throws Exception {
        reach(wheel);
        long now = SystemClock.uptimeMillis();
        // x is the centre less an eighth of the height, y the centre. For a 400 by 400 wheel the
        // touch is at (150, 200), 50 px left of the centre.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, wheel.getWidth() / 2f - wheel.getHeight() / 8f, wheel.getHeight() / 2f, 0));
        waitFor("touched", () -> true);
    }

    @Test
    public void theMultiColourScreenSetsAColourAndTheCycle() throws Exception {
        DeviceCardActivity card = openCard();
        tap(card.findViewById(R.id.color_widget_mode_switch));
        waitFor("the multi-colour button", () -> card.findViewById(R.id.color_picker_widget_multiple_color_button).isShown());
        tap(card.findViewById(R.id.color_picker_widget_multiple_color_button));
        waitFor("the multi-colour screen", () -> card.getSupportFragmentManager().findFragmentById(R.id.tabcontent) instanceof LightCardMultiColorFragment);
        android.support.v7.widget.RecyclerView swatches = card.findViewById(R.id.light_card_multicolor_color_recyclerview);
        // Tapping the second swatch (child 1) makes color2 the colour the wheel edits.
        tap(swatches.getChildAt(1));
        ColorPickerCircle wheel = card.findViewById(R.id.light_card_multicolor_picker);
        touch(wheel, MotionEvent.ACTION_DOWN);
        touch(wheel, MotionEvent.ACTION_UP);
        // The expected value is read from the wheel after the touch and must differ from 0x00FF00,
        // so the check on color2 follows whatever colour the touch point picked.
        String second = LightTextUtils.formatColor(wheel.getColor());
        assertNotEquals("0x00FF00", second);
        waitFor("the second colour", () -> second.equals(light().getJSONObject("multi").optString("color2")));

        SeekBar cycle = card.findViewById(R.id.list_item_entry_seekbar);
        // The slider's maximum is expected to mean a 30-second cycle, stored as 30 and shown as
        // "30 secs".
        slide(cycle, cycle.getMax());
        waitFor("a 30 s cycle", () -> light().getJSONObject("multi").optInt("cycle") == 30);
        assertEquals("30 secs", ((TextView) card.findViewById(R.id.list_item_entry_seekbar_value)).getText().toString());
    }

    @Test
    public void duskToDawnSetsTheLightsAmbientSensitivity() throws Exception {
        openDevice("Porch Light");
        tapRow(text(R.string.lights_setting_title_dusk_to_dawn));
        waitFor("the dusk to dawn screen", () -> shown() instanceof SettingsLightDuskToDawnFragment);
        SeekBar sensitivity = shown().getView().findViewById(R.id.seekBar);
        // The screen opens at sensitivity 3, so sliding to 5 is a change that must reach the
        // record as alsSensitivity 5.
        assertEquals(3, sensitivity.getProgress());
        slide(sensitivity, 5);
        waitFor("sensitivity 5", () -> light().getInt("alsSensitivity") == 5);
    }

    @Test
    public void theBridgesWifiShowsItsNetworkAndOpensTheNetworkChange() throws Exception {
        openDevice("Light Bridge");
        tapRow(text(R.string.system_settings_device_settings_label_wifi));
        waitFor("the Wi-Fi screen", () -> shown() instanceof SettingsBridgeWifiFragment);
        // The Wi-Fi screen's name row shows the bridge's network. Its change button starts
        // SetupActivity, whose first step asks for Bluetooth.
        assertEquals("Garden-Net", rowText(text(R.string.cwc_name)));
        tap(shown().getView().findViewById(R.id.settings_bridge_button_change));
        SetupActivity setup = open(SetupActivity.class, waitForStarted(settings, SetupActivity.class));
        waitFor("the change's first step", () -> shownTexts(setup).contains(setup.getString(R.string.lights_setup_title_turn_on_bluetooth)));
    }
}
