/*
 * Robolectric tests that drive the main screen's Mode tab and the HTTP API against a test server,
 * then check what the server holds afterwards. The UI tests follow one path: openModeTab signs in
 * and waits until Home Base's mode and schedule have arrived, openLocation opens a location's
 * modes, and then tapRow, edit and next step through screens and wizards. Each UI test then reads
 * the result back, either over the relay through a Reply or straight from the server's stored
 * data. The API-only tests start from signedInBaseStation, which loads devices and the event
 * stream without any screen. The tests share DeviceUtils, SseUtils and the automation
 * configuration, so each entry point resets or reloads these before it relies on them.
 */
package com.torvilor.android.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.ArloMode;
import com.torvilor.android.automation.ArloSchedule;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.communication.processor.OnResultProcessor;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.schedule.Schedule;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.SettingsModesSettingFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Modes on a base station: commands go over the device relay and come back on the event stream. */
public class ModesTest extends CloudTestBase {

    /**
     * Serial of the base station used to look up Home Base in DeviceUtils and to key its record in
     * the server's stored resources.
     */
    public static final String BS = "4R01SB0000001";

    /** Logs in, loads the devices and opens the event stream, as the main screen does. */
    public static BaseStation signedInBaseStation() throws Exception {
        // Resets the device and automation singletons first, so nothing loaded by an earlier test
        // is taken for this test's data.
        DeviceUtils.reset();
        ArloAutomationConfig.reset();
        logIn();
        // A one-slot array lets the lambda write the result; null means the call has not answered
        // yet, which is what the wait checks.
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), false, (success, code, message) -> ok[0] = success);
        waitFor("devices", () -> ok[0] != null);
        assertTrue(ok[0]);
        SseUtils.startSse();
        // The wait has to come before the base-station lookup and the ping retries, because those
        // replies only arrive on a running stream.
        waitFor("event stream", SseUtils::isSseStarted);
        BaseStation bs = DeviceUtils.getInstance().getBaseStation(BS);
        // The base stations are asked on the ping the stream starts; a ping lost to an earlier test's
        // stream is asked again.
        final long[] next = {System.currentTimeMillis() + 3000};
        waitFor("modes and rules", () -> {
            // Requires both an active mode and rule0, because tests built on this method read the
            // active mode and expect the base station's rules to be loaded.
            if (bs.getActiveMode() != null && bs.getRule("rule0") != null) {
                return true;
            }
            if (System.currentTimeMillis() > next[0]) {
                SseUtils.restartPing();
                next[0] += 3000;
            }
            return false;
        });
        return bs;
    }

    /** Records the reply that the relay call gets back from the event stream. */
    public static class Reply implements IAsyncSSEResponseProcessor {
        /**
         * Null means no answer yet, true means the stream delivered a reply, and false means the
         * HTTP call or the stream failed. It is volatile so the polling thread sees a write made
         * by whichever thread delivers the callback.
         */
        public volatile Boolean ok;
        public volatile JSONObject event;

        /**
         * A successful HTTP finish sets nothing, because the answer itself comes later on the
         * event stream. Only a failure ends the wait here.
         */
        @Override public void onHttpFinished(boolean success, int code, String message) { if (!success) ok = false; }
        /**
         * Stores `event` before setting `ok`, so a waiter that sees ok=true also finds the event
         * set, given the volatile ordering.
         */
        @Override public void parseJsonResponseObject(JSONObject response) { event = response; ok = true; }
        @Override public void parseJsonResponseArray(JSONArray response) { ok = true; }
        @Override public void onHttpSSEFailed(boolean success, int code, String resource, String action) { ok = false; }
    }

    /** Signs in and taps the main screen's Mode tab, which lists the base stations and locations. */
    static MainScreenActivity openModeTab() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        waitFor("Mode tab", () -> main.vModesTab != null);
        // Tab index 0 is the Mode tab on this layout. The wait before this line makes sure the
        // tab's view exists before it is tapped.
        tap(((TabLayout) main.findViewById(R.id.main_screen_tab_layout)).getTabAt(0).view);
        // The base station's modes and schedule come on the ping its event stream starts; a ping
        // lost to an earlier test's stream is sent again.
        final long[] next = {System.currentTimeMillis() + 3000};
        waitFor("Home Base's modes on the Mode tab", () -> {
            BaseStation bs = DeviceUtils.getInstance().getBaseStation(BS);
            if (System.currentTimeMillis() > next[0]) {
                SseUtils.restartPing();
                next[0] += 3000;
            }
            // Needs the active mode, the base station's schedule and the visible "Home Base" text
            // together, so later steps that open the location find its modes and schedule ready.
            return bs != null && bs.getActiveMode() != null && bs.getScheduleForBasestation() != null && shownTexts(main).contains("Home Base");
        });
        return main;
    }

    /** Taps the row of the shown list that shows the text, once it shows. */
    static void tapRow(Activity screen, int listId, String text) throws Exception {
        waitFor("a row showing " + text, () -> {
            ListView list = screen.findViewById(listId);
            // Walks only the list's child views, which are the rows currently drawn. A row
            // scrolled out of view is not found, and a missing list just keeps the wait going.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                View row = list.getChildAt(i);
                if (row.isShown() && textsOf(row, texts).contains(text)) {
                    // When the tap is not made, false keeps the wait polling, so the row is looked
                    // up again on the next poll.
                    return tapUnlessReplaced(row);
                }
            }
            return false;
        });
    }

    /**
     * Taps the location's row on the Mode tab until its modes open, as a user does: a row takes no
     * tap while its status is getting in (its modes, schedule or geofencing loading), so the user
     * taps it once it shows its status, and again if its modes did not open.
     */
    public static void openLocation(Activity main, String location) throws Exception {
        String gettingStatus = main.getString(R.string.status_label_getting_status);
        // Starts at 0 so the first eligible row is tapped at once. After each tap made, the next
        // tap waits 2000 ms so the first tap's modes have time to open.
        final long[] nextTap = {0};
        waitFor(location + "'s modes", () -> {
            // The modes bar showing is the end condition. It is checked before any tap, so a
            // screen that has already opened is not tapped again.
            if (shownView(main.getWindow().getDecorView(), R.id.bar_fragment_modes) != null) {
                return true;
            }
            View list = shownView(main.getWindow().getDecorView(), R.id.select_basestation_listview);
            // Only direct children of the list count as rows, so a nested view that happens to
            // show the same text is not tapped on its own.
            View row = list == null ? null : findView(list, View.class, r -> r.getParent() == list && textsOf(r, new ArrayList<>()).contains(location));
            // A row still showing the "getting status" label is skipped, because it takes no tap
            // while it loads.
            if (row != null && System.currentTimeMillis() > nextTap[0] && !textsOf(row, new ArrayList<>()).contains(gettingStatus)) {
                // the list may take new rows, or the earlier tap's modes open, as the user taps
                if (tapUnlessReplaced(row)) {
                    nextTap[0] = System.currentTimeMillis() + 2000;
                }
            }
            return false;
        });
    }

    /**
     * Collects the text of every visible TextView under the view, depth first in child order, and
     * returns the same list it was given. Callers compare this order, for example name before
     * mode.
     */
    static List<String> textsOf(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textsOf(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** The mode the stand-in's base station has active, as the program asks it over the relay. */
    static String activeModeInTheStandIn() throws Exception {
        Reply modes = new Reply();
        // Sends a "get" for the base station's modes over the relay. The answer arrives as the
        // Reply's event.
        HttpApi.getInstance().manageMode(DeviceUtils.getInstance().getBaseStation(BS), null, HttpApi.BS_ACTION.get, modes, null, null);
        waitFor("modes", () -> modes.ok != null);
        // Reads `properties.active` from the relay's answer, which holds the id of the active
        // mode, such as "mode1".
        return modes.event.getJSONObject("properties").getString("active");
    }

    /** The titles of the rows on the location's modes screen. */
    static List<String> modeRows(Activity screen) {
        List<String> titles = new ArrayList<>();
        ListView modes = screen.findViewById(R.id.modes_listview);
        // Uses the adapter's count and items rather than the drawn children, so rows scrolled off
        // screen are counted too. Every item is cast to EntryItemRadio.
        for (int i = 0; modes != null && i < modes.getCount(); i++) {
            titles.add(((EntryItemRadio) modes.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** The title of the mode row shown as selected on the location's modes screen. */
    static String selectedMode(Activity screen) {
        ListView modes = screen.findViewById(R.id.modes_listview);
        // Returns the title of the first selected item, or null if none is selected or the list is
        // not present.
        for (int i = 0; modes != null && i < modes.getCount(); i++) {
            if (((EntryItemRadio) modes.getItemAtPosition(i)).isSelected()) {
                return ((EntryItemRadio) modes.getItemAtPosition(i)).getTitle();
            }
        }
        return null;
    }

    @Test
    public void armingOnTheModeTabSwitchesTheBaseStation() throws Exception {
        MainScreenActivity main = openModeTab();
        openLocation(main, "Home Base");
        // Home Base starts with Disarmed active. Checking this first shows that the later Armed
        // state comes from the tap.
        waitFor("disarmed shown as active", () -> main.getString(R.string.default_mode_disarmed).equals(selectedMode(main)));
        tapRow(main, R.id.modes_listview, main.getString(R.string.default_mode_armed));
        waitFor("armed shown as active", () -> main.getString(R.string.default_mode_armed).equals(selectedMode(main)));
        // The UI shows Armed, and the server's base station must report "mode1" as its active mode
        // id.
        assertEquals("mode1", activeModeInTheStandIn());
    }

    @Test
    public void armingAnAutomationLocationOnTheModeTabSetsItsActiveMode() throws Exception {
        // "Home" is an automation location, not a base station, so arming it is checked through
        // the active-automations call instead of manageMode.
        MainScreenActivity main = openModeTab();
        openLocation(main, "Home");
        tapRow(main, R.id.modes_listview, main.getString(R.string.default_mode_armed));
        waitFor("armed shown as active", () -> main.getString(R.string.default_mode_armed).equals(selectedMode(main)));
        final JSONArray[] active = new JSONArray[1];
        HttpApi.getInstance().getActiveAutomations(new OnResultProcessor<JSONArray>() {
            @Override public void onSuccess(JSONArray result) { active[0] = result; }
            // On failure an empty array is stored, so the wait still ends and the lookup at index
            // 0 below fails the test.
            @Override public void onFailure(int code, String error) { active[0] = new JSONArray(); }
        });
        waitFor("active automations", () -> active[0] != null);
        // Expects the first active automation's first active mode to be "mode1" once Armed is
        // chosen.
        assertEquals("mode1", active[0].getJSONObject(0).getJSONArray("activeModes").getString(0));
    }

    /** The mobile camera is its own base station: its row shows its mode under its name, and tapped it lists its modes. */
    @Test
    public void aCameraThatIsItsOwnBaseStationShowsItsModeOnTheModeTab() throws Exception {
        MainScreenActivity main = openModeTab();
        String disarmed = main.getString(R.string.default_mode_disarmed);
        waitFor("Cabin's row showing its mode", () -> {
            ListView list = main.findViewById(R.id.select_basestation_listview);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = textsOf(list.getChildAt(i), new ArrayList<>());
                if (texts.contains("Cabin")) {
                    // Once Cabin's row is found, it must show exactly two texts, its name and then
                    // Disarmed. Any other text or order keeps the wait polling.
                    return texts.equals(java.util.Arrays.asList("Cabin", disarmed));
                }
            }
            return false;
        });
        openLocation(main, "Cabin");
        // containsAll lets Cabin's list hold other rows besides Armed and Disarmed.
        waitFor("Cabin's modes", () -> modeRows(main).containsAll(java.util.Arrays.asList(main.getString(R.string.default_mode_armed), disarmed)));
        assertEquals(disarmed, selectedMode(main));
    }

    /**
     * Returns the first object in the array whose `key` field is equal to `value`, or null when
     * there is none.
     */
    static JSONObject withValue(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Taps the right command (Next, Save) of the header bar on the shown screen. */
    static void next(Activity screen) throws Exception {
        waitFor("the screen's Next", () -> shownView(screen.getWindow().getDecorView(), R.id.three_action_command_right) != null);
        tap(shownView(screen.getWindow().getDecorView(), R.id.three_action_command_right));
        // An always-true condition, used only so waitFor runs once more after the tap before the
        // caller looks for the next screen.
        waitFor("the next screen", () -> true);
    }

    static View shownView(View view, int id) {
        // Finds a view under `view` with this id that is also shown, so a hidden copy of the same
        // id left on an earlier screen does not count.
        return findView(view, View.class, found -> found.getId() == id && found.isShown());
    }

    /**
     * Adds a mode named Porch watch on Home Base with its wizard, up to its notifications: Front
     * Yard's motion at sensitivity 50 sounds Front Yard's alarm.
     */
    static MainScreenActivity wizardToNotifications() throws Exception {
        MainScreenActivity main = openModeTab();
        openLocation(main, "Home Base");
        waitFor("modes", () -> shownView(main.getWindow().getDecorView(), R.id.mode_view_fragment_add_mode_button) != null);
        tap(main.findViewById(R.id.mode_view_fragment_add_mode_button));
        waitFor("name screen", () -> main.findViewById(R.id.mode_wizard_mode_name_edittext) != null);
        ((EditText) main.findViewById(R.id.mode_wizard_mode_name_edittext)).setText("Porch watch");
        next(main);
        // Front Yard is chosen as the device whose motion triggers the rule.
        tapRow(main, R.id.mode_wizard_trigger_device_listview, "Front Yard");
        next(main);
        next(main); // motion, as the camera's default trigger
        // Slides with 49, which is expected to store sensitivity 50, as
        // aModeMadeWithItsWizardStandsInTheBaseStation asserts.
        slide(main.findViewById(R.id.mode_wizard_motion_sensitivity_seekbar), 49);
        next(main);
        tapRow(main, R.id.mode_wizard_action_device_listview, "Front Yard");
        next(main);
        // The action row's label is built the same way the wizard formats it: the sound-notify
        // template filled with the word for alarm.
        tapRow(main, R.id.mode_wizard_action_listview, main.getString(R.string.mode_wiz_label_sound_notify_term, main.getString(R.string.common_word_alarm)));
        next(main);
        // Returns while the notifications step is showing, so each test picks its own
        // notifications before it saves.
        return main;
    }

    /** The Porch watch mode's rule as the stand-in's base station holds it. */
    static JSONObject porchWatchRule() throws Exception {
        Reply modes = new Reply();
        // Fetches the modes and the rules separately, because a mode holds only its rule ids and
        // the rule's details come from the rules list.
        HttpApi.getInstance().manageMode(DeviceUtils.getInstance().getBaseStation(BS), null, HttpApi.BS_ACTION.get, modes, null, null);
        waitFor("modes", () -> modes.ok != null);
        Reply rules = new Reply();
        HttpApi.getInstance().getRules(DeviceUtils.getInstance().getBaseStation(BS), rules);
        waitFor("rules", () -> rules.ok != null);
        // Finds the mode named "Porch watch" and takes the first id in its `rules` array. A
        // missing mode makes this throw, which fails the test.
        String ruleId = withValue(modes.event.getJSONObject("properties").getJSONArray("modes"), "name", "Porch watch").getJSONArray("rules").getString(0);
        return withValue(rules.event.getJSONObject("properties").getJSONArray("rules"), "id", ruleId);
    }

    @Test
    public void aModeMadeWithItsWizardStandsInTheBaseStation() throws Exception {
        MainScreenActivity main = wizardToNotifications();
        tapRow(main, R.id.mode_wizard_notifications_listview, main.getString(R.string.mode_wiz_label_email_alerts));
        next(main);
        next(main); // save on the rule's summary
        waitFor("the new mode listed", () -> modeRows(main).contains("Porch watch"));

        JSONObject rule = porchWatchRule();
        // The serial expected for Front Yard as the trigger device, with sensitivity 50 coming
        // from the slider step.
        assertEquals("4R02CA0000001", rule.getJSONArray("triggers").getJSONObject(0).getString("deviceId"));
        assertEquals(50, rule.getJSONArray("triggers").getJSONObject(0).getInt("sensitivity"));
        String actions = rule.getJSONArray("actions").toString();
        // One string search over the serialized actions checks for the siren, push and email
        // actions without depending on their order.
        assertTrue(actions, actions.contains("sirenAlert") && actions.contains("pushNotification") && actions.contains("sendEmailAlert"));
    }

    /** With the alarm sounding, a push notification turned off and then kept at the prompt stays on. */
    @Test
    public void aNotificationKeptAtTheAlarmPromptStaysOn() throws Exception {
        MainScreenActivity main = wizardToNotifications();
        String push = main.getString(R.string.mode_wiz_label_push_notification_title);
        tapRow(main, R.id.mode_wizard_notifications_listview, push);
        // Tapping the push row while the alarm is among the actions brings up a prompt, and the
        // test waits until it is actually showing.
        waitFor("the prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The negative button keeps the notification. The wait below then expects the push row, at
        // index 0, to be checked again.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        waitFor("the push row checked", () -> {
            ListView list = main.findViewById(R.id.mode_wizard_notifications_listview);
            return ((EntryItem) list.getItemAtPosition(0)).getTitle().equals(push) && ((EntryItemCheck) list.getItemAtPosition(0)).isSelected();
        });
        next(main);
        next(main); // save on the rule's summary
        waitFor("the new mode listed", () -> modeRows(main).contains("Porch watch"));
        String actions = porchWatchRule().getJSONArray("actions").toString();
        assertTrue(actions, actions.contains("pushNotification"));
    }

    /** The location's modes screen among the fragments that the manager and its fragments hold. */
    static ModeViewFragment modeView(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            // Searches depth first. It goes into a fragment's child manager only when that
            // fragment is added, and returns the first ModeViewFragment found.
            ModeViewFragment found = f instanceof ModeViewFragment ? (ModeViewFragment) f : f.isAdded() ? modeView(f.getChildFragmentManager()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The mode screen opened for a new mode, with only the base station as the old modes list opens
     * it, saves the mode on the base station.
     */
    @Test
    public void aNewModeSavedOnTheModeScreenStandsInTheBaseStation() throws Exception {
        MainScreenActivity main = openModeTab();
        openLocation(main, "Home Base");
        Bundle args = new Bundle();
        // Passes only the base station's serial under this key, so the mode screen opens in its
        // new-mode state.
        args.putString("com.torvilor.android.BASESTATION", BS);
        // Opens the screen through the modes fragment's own navigation, without any tap.
        modeView(main.getSupportFragmentManager()).nextFragment(new SupportFragmentKlassBundle(args, SettingsModesSettingFragment.class));
        waitFor("the mode's screen", () -> shownView(main.getWindow().getDecorView(), R.id.settings_mode_name) != null);
        ((EditText) main.findViewById(R.id.settings_mode_name)).setText("Garden");
        next(main); // save the mode
        waitFor("the new mode listed", () -> modeRows(main).contains("Garden"));
        Reply modes = new Reply();
        HttpApi.getInstance().manageMode(DeviceUtils.getInstance().getBaseStation(BS), null, HttpApi.BS_ACTION.get, modes, null, null);
        waitFor("modes", () -> modes.ok != null);
        // Checks that the base station's modes now include one named "Garden".
        assertTrue(withValue(modes.event.getJSONObject("properties").getJSONArray("modes"), "name", "Garden") != null);
    }

    /** Taps the pencil of the shown row that shows the text. */
    static void edit(Activity screen, int listId, String text) throws Exception {
        waitFor("a pencil on " + text, () -> {
            ListView list = screen.findViewById(listId);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (textsOf(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                    // Taps the pencil inside the matching row rather than the row itself, which
                    // opens the item's editor instead of selecting it.
                    tap(list.getChildAt(i).findViewById(R.id.mode_item_pencil_layout));
                    return true;
                }
            }
            return false;
        });
        waitFor("the editor", () -> true);
    }

    @Test
    public void aModeAndItsRuleAreRenamedAndTheModeDeleted() throws Exception {
        MainScreenActivity main = openModeTab();
        openLocation(main, "Home Base");
        edit(main, R.id.modes_listview, "Night");
        ((EditText) main.findViewById(R.id.settings_mode_name)).setText("Late night");
        // The rule named "Back Door motion" is listed on the Night mode's screen. Renaming it here
        // opens the rule editor on top of the mode screen.
        edit(main, R.id.listView_settings_modes_settings, "Back Door motion");
        ((EditText) main.findViewById(R.id.settings_rule_editor_rule_name)).setText("Back door watch");
        // The rule is saved first, back onto the mode's screen, and only then is the mode saved,
        // so both edits get through.
        next(main); // save the rule
        waitFor("the renamed rule on the mode's screen", () -> shownView(main.getWindow().getDecorView(), R.id.settings_mode_name) != null
                && shownTexts(main).contains("Back door watch"));
        next(main); // save the mode
        waitFor("the renamed mode listed", () -> modeRows(main).contains("Late night"));
        Reply rules = new Reply();
        HttpApi.getInstance().getRules(DeviceUtils.getInstance().getBaseStation(BS), rules);
        waitFor("rules", () -> rules.ok != null);
        // The rule keeps its id, rule1, through the rename. Only its name changes.
        assertEquals("Back door watch", withValue(rules.event.getJSONObject("properties").getJSONArray("rules"), "id", "rule1").getString("name"));

        edit(main, R.id.modes_listview, "Late night");
        waitFor("the mode's screen", () -> shownView(main.getWindow().getDecorView(), R.id.buttonDeleteMode) != null);
        tap(main.findViewById(R.id.buttonDeleteMode));
        waitFor("confirmation", () -> main.getString(R.string.label_confirm_delete_mode).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The list counts as settled when the Schedule row is shown again and "Late night" is
        // gone, so a list that is empty while reloading does not pass.
        waitFor("the mode gone from the list", () -> modeRows(main).contains(main.getString(R.string.base_station_schedule_label_title)) && !modeRows(main).contains("Late night"));
        Reply modes = new Reply();
        HttpApi.getInstance().manageMode(DeviceUtils.getInstance().getBaseStation(BS), null, HttpApi.BS_ACTION.get, modes, null, null);
        waitFor("modes", () -> modes.ok != null);
        // The deleted mode had the id mode2, and the base station's modes must no longer hold that
        // id.
        assertEquals(null, withValue(modes.event.getJSONObject("properties").getJSONArray("modes"), "id", "mode2"));
    }

    @Test
    public void aPeriodAddedToTheWeeklyScheduleAndTheScheduleSwitchedOnReachTheBaseStation() throws Exception {
        MainScreenActivity main = openModeTab();
        openLocation(main, "Home Base");
        edit(main, R.id.modes_listview, main.getString(R.string.base_station_schedule_label_title));
        next(main); // add a period
        waitFor("the period's screen", () -> shownView(main.getWindow().getDecorView(), R.id.listview_settings_schedule_mode) != null);
        ListView period = main.findViewById(R.id.listview_settings_schedule_mode);
        // Row 0 of the period screen opens a dialog for choosing the mode.
        tap(period.getChildAt(0));
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < modes.getListView().getCount(); i++) {
            if (main.getString(R.string.default_mode_armed).equals(((BaseMode) modes.getListView().getItemAtPosition(i)).getModeName())) {
                // Item positions are converted to drawn child indexes by subtracting the first
                // visible position, because getChildAt only covers drawn rows.
                tap(modes.getListView().getChildAt(i - modes.getListView().getFirstVisiblePosition()));
            }
        }
        tap(modes.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("armed chosen", () -> shownTexts(main).contains(main.getString(R.string.default_mode_armed)));
        // The seven day checkboxes sit in the custom view of row 1. Only unchecked boxes are
        // tapped, so each day ends up checked.
        for (int id : new int[] {R.id.checkbox_0, R.id.checkbox_1, R.id.checkbox_2, R.id.checkbox_3, R.id.checkbox_4, R.id.checkbox_5, R.id.checkbox_6}) {
            CheckBox day = ((EntryItem) period.getItemAtPosition(1)).getCustomView().findViewById(id);
            if (!day.isChecked()) {
                tap(day); // every day of the week
            }
        }
        next(main); // save
        final JSONArray[] periods = new JSONArray[1];
        waitFor("the period in the base station's schedule", () -> {
            // Each poll sends a fresh schedule request and waits for it. The outer wait ends once
            // the schedule holds more than two periods.
            Reply schedule = new Reply();
            HttpApi.getInstance().getSchedule(DeviceUtils.getInstance().getBaseStation(BS), schedule);
            waitFor("schedule", () -> schedule.ok != null);
            periods[0] = schedule.event.getJSONObject("properties").getJSONArray("schedule");
            return periods[0].length() > 2;
        });
        boolean eightOClock = false;
        for (int i = 0; i < periods[0].length(); i++) {
            // A period matches when it is in mode1 and starts at 8:00 on any day. startTime is in
            // ms, so for example 86,400,000 + 28,800,000 taken modulo 86,400,000 gives 28,800,000,
            // which is 8 × 3,600,000.
            eightOClock |= "mode1".equals(periods[0].getJSONObject(i).getString("modeId"))
                    && periods[0].getJSONObject(i).getLong("startTime") % 86400000L == 8 * 3600000L;
        }
        assertTrue(periods[0].toString(), eightOClock);

        // The left command goes back to the modes list, where the schedule row can then be tapped
        // to make it active.
        tap(shownView(main.getWindow().getDecorView(), R.id.three_action_commad_left)); // back to the modes
        tapRow(main, R.id.modes_listview, main.getString(R.string.base_station_schedule_label_title));
        waitFor("the schedule shown as active", () -> main.getString(R.string.base_station_schedule_label_title).equals(selectedMode(main)));
        assertTrue(DeviceUtils.getInstance().getBaseStation(BS).getScheduleForBasestation().isActive());
    }

    /** Touches the drawn view where the user sees its middle and lifts the finger there. */
    static void touch(View view) {
        // Runs the main looper before and after, so layout is done before the touch and the click
        // handlers have run by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
        Rect seen = new Rect();
        // getLocalVisibleRect fills `seen` with the visible part of the view in its own
        // coordinates, so the touch lands on the middle of what is drawn.
        assertTrue("not shown", view.isShown() && view.isEnabled() && view.getLocalVisibleRect(seen));
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the same down time, and each is stamped 50 ms later at the same
            // point, which makes a tap and not a drag.
            MotionEvent event = MotionEvent.obtain(down, down + 50, action, seen.exactCenterX(), seen.exactCenterY(), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the period's start or stop row and sets the time on its clock, the phone in touch mode as
     * a finger's taps put it (out of touch mode the clock's hour field holds the focus and puts its
     * old hour back when the dialog reads the time).
     */
    private static void setTime(ListView period, int row, int hour, int minute) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        try {
            tap(rowAt(period, row));
            AlertDialog clock = (AlertDialog) ShadowDialog.getLatestDialog();
            TimePicker picker = findView(clock.getWindow().getDecorView(), TimePicker.class, shown -> shown.isShown());
            picker.setHour(hour);
            picker.setMinute(minute);
            tap(clock.getButton(AlertDialog.BUTTON_POSITIVE));
        } finally {
            // The finally block turns touch mode off again even if a step fails, so a failing test
            // does not leave it on for later tests.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        }
    }

    @Test
    public void aNightPeriodEditedToStartAndStopWithinItsDaysLeavesTheRestOfEachDayDisarmed() throws Exception {
        MainScreenActivity main = openModeTab();
        ListView period = secondDaysPeriod(main);
        List<String> stop = textsOf(rowAt(period, 3), new ArrayList<>());
        // Row 3 is the period's stop time, which starts at midnight and shows as "00:00" or "12:00
        // am" depending on the clock format.
        assertTrue(stop.toString(), stop.contains(Schedule.Is24HourFormat() ? "00:00" : "12:00 am")); // it stops at midnight
        // The stop is set before the start, so the start of 8:00 is never later than a stop still
        // set to midnight.
        setTime(period, 3, 23, 0); // stop
        setTime(period, 2, 8, 0); // start
        next(main); // save

        List<String> stored = new ArrayList<>();
        waitFor("the edited schedule in the base station", () -> {
            // Reads the schedule the server has stored directly. A period's startTime is counted
            // in ms from the week's start.
            JSONArray periods = cloud.storedData("resources").getJSONObject(BS).getJSONObject("schedule").getJSONArray("schedule");
            stored.clear();
            for (int i = 0; i < periods.length(); i++) {
                // Each entry becomes "modeId@seconds". For example, a mode2 period starting at
                // 8:00 on day 1 is "mode2@115200", which is 86400 + 28800.
                stored.add(periods.getJSONObject(i).getString("modeId") + "@" + periods.getJSONObject(i).getLong("startTime") / 1000);
            }
            return stored.size() > 2;
        });
        // Day 0 keeps mode1 from 0 and mode2 from 22:00 (79200 s), and mode0 starts at the top of
        // day 1. The loop adds the edited periods from day 1 on.
        List<String> week = new ArrayList<>(java.util.Arrays.asList("mode1@0", "mode2@79200", "mode0@86400"));
        for (int day = 1; day < 7; day++) { // the days that held the same period, checked on its screen, change with it
            week.add("mode2@" + (day * 86400 + 8 * 3600));
            // Disarmed (mode0) from 23:00 on each day, for example 169200 s on day 1. The stored
            // list must match in this exact order, 15 entries in all.
            week.add("mode0@" + (day * 86400 + 23 * 3600));
        }
        assertEquals(week, stored);
    }

    @Test
    public void aPeriodThatStopsAtMidnightTakesALaterStart() throws Exception {
        MainScreenActivity main = openModeTab();
        ListView period = secondDaysPeriod(main);
        setTime(period, 2, 8, 0); // start
        List<String> start = textsOf(rowAt(period, 2), new ArrayList<>());
        // The start row must show the new 8:00 time, so the period's midnight stop did not block
        // or reset a start later in the day.
        assertTrue(start.toString(), start.contains(Schedule.Is24HourFormat() ? "08:00" : "8:00 am"));
    }

    /** Home Base's schedule, its second day tapped: the period's screen of that day, all of it in Night up to midnight, as the days after it. */
    private ListView secondDaysPeriod(MainScreenActivity main) throws Exception {
        openLocation(main, "Home Base");
        edit(main, R.id.modes_listview, main.getString(R.string.base_station_schedule_label_title));
        // Runs the looper for 200 ms so the week's day columns are laid out before the touch works
        // out its visible rect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the week's periods drawn
        int[] days = {R.id.settings_schedule_listview, R.id.settings_schedule_listview2, R.id.settings_schedule_listview3,
                R.id.settings_schedule_listview4, R.id.settings_schedule_listview5, R.id.settings_schedule_listview6, R.id.settings_schedule_listview7};
        int column = 0;
        // Picks the column whose day index is 1. If no column holds index 1, the loop goes past
        // the end of the array.
        while (Schedule.getDayIndexesArray()[column] != 1) {
            column++;
        }
        // Touches the column where it is drawn rather than calling a click, because the day's
        // period is picked from the touch itself.
        touch(main.findViewById(days[column]));
        waitFor("the period's screen", () -> shownView(main.getWindow().getDecorView(), R.id.listview_settings_schedule_mode) != null);
        return main.findViewById(R.id.listview_settings_schedule_mode);
    }

    @Test
    public void aModePickedWhileTheScheduleRunsEndsTheSchedule() throws Exception {
        MainScreenActivity main = openModeTab();
        openLocation(main, "Home Base");
        tapRow(main, R.id.modes_listview, main.getString(R.string.base_station_schedule_label_title));
        waitFor("the schedule shown as active", () -> main.getString(R.string.base_station_schedule_label_title).equals(selectedMode(main)));
        tapRow(main, R.id.modes_listview, main.getString(R.string.default_mode_armed));
        waitFor("armed shown as active", () -> main.getString(R.string.default_mode_armed).equals(selectedMode(main)));
        JSONObject bs = cloud.storedData("resources").getJSONObject(BS);
        // Checks the server's stored record: mode1 is active and the schedule's active flag is now
        // false.
        assertEquals("mode1", bs.getJSONObject("modes").getString("active"));
        assertFalse(bs.getJSONObject("schedule").getBoolean("active"));
    }

    @Test
    public void aModeTheBaseStationDoesNotKnowIsRefusedAndTheActiveModeStays() throws Exception {
        BaseStation bs = signedInBaseStation();
        Mode unknown = new Mode();
        unknown.setParentDeviceId(BS);
        // The base station has no mode with the id mode9, so the set request must be refused.
        unknown.setModeId("mode9");
        Reply set = new Reply();
        HttpApi.getInstance().manageMode(bs, unknown, HttpApi.BS_ACTION.set, set, true, null);
        waitFor("reply", () -> set.ok != null);
        assertFalse(set.ok);
        // After the refusal, the locally held active mode is still mode0.
        assertEquals("mode0", bs.getActiveMode().getModeId());
    }

    @Test
    public void anAutomationLocationModeIsCreatedRenamedAndDeleted() throws Exception {
        signedInBaseStation();
        final Boolean[] ok = new Boolean[1];
        // Modes path for one automation location. Rename and delete add "/" plus the mode id to
        // it.
        String location = "locations/3CA7X-100-20000001_4R06BR0000001/modes";
        ArloMode mode = new ArloMode();
        mode.setModeName("Vacation");
        mode.setModeType(BaseMode.ModeType.CUSTOM);
        HttpApi.getInstance().addArloAutomationMode((success, code, message) -> ok[0] = success, location, mode);
        waitFor("mode added", () -> ok[0] != null);
        assertTrue(ok[0]);
        // The add call writes the new mode's id into `mode`, which the rename and delete below
        // depend on.
        assertTrue(mode.getModeId() != null);

        mode.setModeName("Long trip");
        // Clears the slot before each call, so the wait only ends on that call's own answer.
        ok[0] = null;
        HttpApi.getInstance().renameArloAutomationMode((success, code, message) -> ok[0] = success, location + "/" + mode.getModeId(), mode);
        waitFor("mode renamed", () -> ok[0] != null);
        assertTrue(ok[0]);
        ArloLocation home = readAutomation();
        assertEquals("Long trip", home.getMode(mode.getModeId()).getModeName());

        ok[0] = null;
        HttpApi.getInstance().deleteArloAutomationMode((success, code, message) -> ok[0] = success, location + "/" + mode.getModeId(), null);
        waitFor("mode deleted", () -> ok[0] != null);
        assertTrue(ok[0]);
        // Resets the held automation configuration before reading it again, so the absence is
        // checked on freshly loaded data.
        ArloAutomationConfig.reset();
        assertEquals(null, readAutomation().getMode(mode.getModeId()));
    }

    @Test
    public void theAutomationScheduleIsSavedInPlace() throws Exception {
        signedInBaseStation();
        ArloSchedule schedule = readAutomation().getSchedule();
        // Changes the schedule that was read from the location and posts it back to the schedules
        // path.
        schedule.setEnabled(true);
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().addArloAutomationSchedule((success, code, message) -> ok[0] = success,
                "locations/3CA7X-100-20000001_4R06BR0000001/schedules", schedule);
        waitFor("schedule saved", () -> ok[0] != null);
        assertTrue(ok[0]);
        ArloAutomationConfig.reset();
        ArloLocation home = readAutomation();
        // Exactly one schedule after the reload shows that the post updated the existing schedule
        // and did not add a second one.
        assertEquals(1, home.getSchedules().size());
        assertTrue(home.getSchedule().isEnabled());
    }

    private static ArloLocation readAutomation() throws Exception {
        final Boolean[] loaded = new Boolean[1];
        // Passing true here loads the devices together with their capabilities, which is what the
        // next wait relies on.
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), true, (success, code, message) -> loaded[0] = success);
        waitFor("devices with capabilities", () -> loaded[0] != null);
        // The automation configuration is only fetched once this bridge reports automation
        // support.
        waitFor("bridge capabilities", () -> DeviceUtils.getInstance().getBridge("4R06BR0000001").hasAutomationSupport());
        final Boolean[] ok = new Boolean[1];
        HttpApi.getInstance().getArloAutomationMasterConfiguration((success, code, message) -> ok[0] = success);
        waitFor("automation", () -> ok[0] != null);
        assertTrue(ok[0]);
        // Returns null when the configuration holds no location with this id.
        return ArloAutomationConfig.getInstance().getLocationById("3CA7X-100-20000001_4R06BR0000001");
    }
}
