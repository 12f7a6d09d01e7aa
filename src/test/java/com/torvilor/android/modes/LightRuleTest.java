/*
 * Builds a new mode through the mode wizard for the Home location. The mode is named, its trigger
 * device and action device are set to Porch Light, and its action turns the light on. The light
 * screens then set white colour, spot beam, a second colour with a 10-second cycle, and fast
 * flash. Finally the test checks the automation data the cloud stored for the mode. tap and back
 * advance the main looper after each step because the lists refill at most once a second. Row
 * tapping, editing and paging come from ModesTest.
 */
package com.torvilor.android.modes;

import static com.torvilor.android.fragment.CamerasTabTest.find;
import static com.torvilor.android.modes.ModesTest.edit;
import static com.torvilor.android.modes.ModesTest.next;
import static com.torvilor.android.modes.ModesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.NightLightColorPaletteCircle;
import com.torvilor.android.testing.CloudTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/**
 * A mode of the light bridge's location whose rule turns the light on: its light screens (colour
 * with its beam, multi-colour with its cycle, flash) set what the light does, kept in the mode.
 */
public class LightRuleTest extends CloudTestBase {

    /** Lets a screen's list show its last refill (the lists refill at most once a second). */
    private static void settle() {
        // 1100 ms is just over the one-second refill gap, so the last refill has run before the
        // next row is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static void tap(MainScreenActivity main, int list, String row) throws Exception {
        tapRow(main, list, row);
        settle();
    }

    private static void back(MainScreenActivity main) {
        // The left command of the three-action bar serves as back; the pause that follows lets the
        // previous screen's list refill.
        tap(ModesTest.shownView(main.getWindow().getDecorView(), R.id.three_action_commad_left));
        settle();
    }

    @Test
    public void theLightsColourBeamCycleAndFlashAreKeptInTheNewMode() throws Exception {
        MainScreenActivity main = ModesTest.openModeTab();
        ModesTest.openLocation(main, "Home");
        // The add button is found only among shown views, so the wait ends once the location's
        // modes screen is displayed.
        waitFor("modes", () -> ModesTest.shownView(main.getWindow().getDecorView(), R.id.mode_view_fragment_add_mode_button) != null);
        tap(main.findViewById(R.id.mode_view_fragment_add_mode_button));
        waitFor("name screen", () -> main.findViewById(R.id.mode_wizard_mode_name_edittext) != null);
        ((EditText) main.findViewById(R.id.mode_wizard_mode_name_edittext)).setText("Porch watch");
        next(main);
        // Each wizard step picks a row and then pages on with next; the steps must follow the
        // wizard's screen order.
        tapRow(main, R.id.mode_wizard_trigger_device_listview, "Porch Light");
        next(main);
        next(main); // motion, shown chosen as the light's default trigger
        next(main);
        tapRow(main, R.id.mode_wizard_action_device_listview, "Porch Light");
        next(main);
        tapRow(main, R.id.mode_wizard_action_listview, main.getString(R.string.mode_rule_label_action_turn_on_light));
        next(main);
        // The pause lets the light list fill before its rows are tapped.
        settle();

        tap(main, R.id.mode_wizard_light_listview, main.getString(R.string.cw_color));
        edit(main, R.id.settings_listview, main.getString(R.string.common_word_color_white));
        settle();
        tap(main, R.id.settings_listview, main.getString(R.string.lights_setting_label_spot));
        back(main);
        tap(main, R.id.settings_listview, main.getString(R.string.cwc_multi_color));
        edit(main, R.id.settings_listview, main.getString(R.string.cwc_multi_color));
        settle();
        // Picks the second colour slot, then taps a circle of the shown palette to set that slot's
        // colour.
        tap(main, R.id.settings_listview, main.getString(R.string.cw_color_num, 2));
        tap(find(ModesTest.shownView(main.getWindow().getDecorView(), R.id.settings_light_color_palette), NightLightColorPaletteCircle.class));
        settle();
        back(main);
        tap(main, R.id.settings_listview, main.getString(R.string.lights_setting_title_cycle));
        tap(main, R.id.settings_listview, main.getString(R.string.cw_num_Seconds, 10));
        // Each back closes one screen opened by a tap; these three climb from the cycle choices
        // back to the light list.
        back(main);
        back(main);
        back(main);
        tap(main, R.id.mode_wizard_light_listview, main.getString(R.string.cw_flash));
        tap(main, R.id.settings_listview, main.getString(R.string.cw_Fast));
        back(main);
        // The three remaining pages finish the wizard, and the mode is sent to the cloud.
        next(main);
        next(main);
        next(main);

        // Waits until the stored automation data mentions the new mode's name, since storing
        // happens after the wizard closes.
        waitFor("the mode kept", () -> cloud.storedData("automation").toString().contains("Porch watch"));
        JSONArray modes = cloud.storedData("automation").getJSONObject("3CA7X-100-20000001_4R06BR0000001").getJSONArray("modes");
        // Path in the stored data: the mode with the typed name, then the light's device entry,
        // its motion-start rule, and that rule's light-on settings.
        JSONObject light = ModesTest.withValue(modes, "name", "Porch watch").getJSONObject("devices")
                .getJSONObject("4R07LT0000001").getJSONObject("motionStart").getJSONObject("lightOn");
        assertEquals("spot", light.getString("pattern"));
        assertEquals("multi", light.getString("colorMode"));
        assertEquals(10, light.getJSONObject("multi").getInt("cycle"));
        // The second colour set through the palette is stored as a hex string under multi.
        assertEquals("0x0000FF", light.getJSONObject("multi").getString("color2"));
        assertEquals("fast", light.getString("flash"));
    }
}
