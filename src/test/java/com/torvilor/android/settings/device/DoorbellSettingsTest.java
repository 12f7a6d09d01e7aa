/*
 * Tests the doorbell's settings against the test cloud and the app's local database. Most tests
 * open the doorbell through Settings and change something on a sub-screen. They then wait for the
 * cloud's stored record, either the doorbell's own properties or the base station's first group,
 * and come back to check that the screen shows the change. Heard collects the program's
 * server-sent events, so a pairing change waits for the base station's publish. The @After method
 * puts the greetings language back in the database, which outlives each test.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDeviceCacheModel;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.fragment.CamerasTabTest;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.card.DeviceCardActivity;
import com.torvilor.android.settings.doorbell.SettingsDoorbellDeviceSettingsFragment;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioActivity;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.DoorbellWidget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The doorbell's settings (Settings → My devices → the doorbell): call settings, speaker volume,
 * greetings language, the paired chime's melody and volume, the paired chime disconnected and added
 * again, a camera paired; its motion alerts from its card on the Cameras tab.
 */
public class DoorbellSettingsTest extends DeviceScreens {

    @Test
    public void thePairedChimeIsDisconnectedAndAddedAgain() throws Exception {
        openDevice("Doorbell");
        // The doorbell screen's wait dialog must close before its chime rows are read.
        waitUntilLoaded();
        // The melody row shows Ding Dong only once the paired chime's settings are known.
        waitFor("the chime's melody", () -> "Ding Dong".equals(rowText(text(R.string.cw_melody))));
        tapRow("Hall Chime");
        // The listener is registered before the disconnect tap so the base station's event cannot
        // come before it.
        try (Heard heard = new Heard()) {
            tap(shown().getView().findViewById(R.id.settings_device_disconnect_button));
            // chimes() returns an empty array when the group drops its chimes key, so either form
            // counts as emptied.
            waitFor("the chime group emptied", () -> chimes().length() == 0);
            waitUntilLoaded();
            waitFor("back on the doorbell, no chime paired", () -> shown() instanceof SettingsDoorbellDeviceSettingsFragment
                    && !listed("Hall Chime"));
            // With no chime paired, the melody row is gone as well.
            assertFalse(listed(text(R.string.cw_melody)));
            heard.published("basestation");
        }

        // The add-chime button sits on the doorbell screen itself, not in a row, so it is tapped
        // directly.
        tap(shown().getView().findViewById(R.id.settings_add_chime));
        // An always-true wait only lets time and the main looper run, so the chimes screen opens.
        waitFor("the chimes screen", () -> true);
        RecyclerView chimes = shown().getView().findViewById(R.id.setup_selection_recycler_view);
        // Exactly one chime must be offered before the first item is tapped.
        waitFor("the chime offered", () -> chimes.getChildCount() == 1);
        tap(chimes.getChildAt(0));
        View save = shown().getView().findViewById(R.id.setup_fragment_button_continue);
        // Save stays disabled until a chime is selected.
        waitFor("save enabled", save::isEnabled);
        tap(save);
        // The group's chimes array must hold exactly this chime again.
        waitFor("the chime in the doorbell's group again", () -> chimes().toString().equals("[\"4R04CH0000001\"]"));
        waitUntilLoaded();
        waitFor("back on the doorbell, the chime paired", () -> shown() instanceof SettingsDoorbellDeviceSettingsFragment
                && listed("Hall Chime"));
    }

    @Test
    public void aCameraIsPairedWithTheDoorbell() throws Exception {
        openDevice("Doorbell");
        tapRow(text(R.string.db_device_settings_label_pair_to_cam));
        RecyclerView cameras = shown().getView().findViewById(R.id.setup_selection_recycler_view);
        // Both of the base station's cameras must be offered, and Back Door must be among the
        // texts shown.
        waitFor("the base station's cameras offered", () -> cameras.getChildCount() == 2 && shownTexts(settings).contains("Back Door"));
        // Taps only the item whose name text reads Back Door; selecting it pairs at once, with no
        // save button.
        for (int i = 0; i < cameras.getChildCount(); i++) {
            View camera = cameras.getChildAt(i);
            if ("Back Door".equals(((TextView) camera.findViewById(R.id.item_setup_device_selection_text_view_name)).getText().toString())) {
                tap(camera);
            }
        }
        // The group's camera field must hold Back Door's serial; optString keeps the check false,
        // rather than throwing, until the key appears.
        waitFor("the camera in the doorbell's group", () -> "4R02CA0000002".equals(group().optString("camera")));
        waitUntilLoaded();
        waitFor("back on the doorbell, the camera paired", () -> shown() instanceof SettingsDoorbellDeviceSettingsFragment
                && shownTexts(settings).contains("Back Door"));
        // Once a camera is paired, the pair row is no longer offered.
        assertFalse(listed(text(R.string.db_device_settings_label_pair_to_cam)));
    }

    @Test
    public void theCallSettingsKeepTheMuteChosenForCalls() throws Exception {
        openDevice("Doorbell");
        tapRow(text(R.string.chime_device_settings_label_call_settings));
        String mute = text(R.string.db_call_settings_label_mute);
        // Mute starts off; it is toggled, and the call settings are left and opened again to check
        // that the choice is kept.
        assertFalse(((Switch) row(mute).findViewById(R.id.list_item_switch)).isChecked());
        toggle(mute);
        back();
        tapRow(text(R.string.chime_device_settings_label_call_settings));
        assertTrue(((Switch) row(mute).findViewById(R.id.list_item_switch)).isChecked());
        assertTrue(((Switch) row(text(R.string.camera_settings_label_speaker)).findViewById(R.id.list_item_switch)).isChecked());
        // The choice is kept in the Phoenix shared preferences under callSettingsMute, and the
        // speaker switch stays on.
        assertTrue(settings.getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.callSettingsMute.name(), false));
    }

    @Test
    public void theDoorbellsSpeakerVolumeIsSet() throws Exception {
        openDevice("Doorbell");
        tapRow(text(R.string.mode_wiz_tittle_audio_settings));
        SeekBar volume = shown().getView().findViewById(R.id.settings_doorbell_audio_seekbar);
        // The volume bar runs from 0 to 10 and starts at 5; the value set is stored as the
        // doorbell's speaker volume.
        assertEquals(10, volume.getMax());
        assertEquals(5, volume.getProgress());
        slide(volume, 8);
        waitFor("the doorbell's speaker", () -> cloud.storedDevice("4R03DB0000001").getJSONObject("properties").getJSONObject("speaker").getInt("volume") == 8);
        waitUntilLoaded();
        back();
        // The audio screen is opened again to check that it reads the new volume back.
        tapRow(text(R.string.mode_wiz_tittle_audio_settings));
        assertEquals(8, ((SeekBar) shown().getView().findViewById(R.id.settings_doorbell_audio_seekbar)).getProgress());
    }

    @Test
    public void anotherMelodyAndVolumeAreChosenForThePairedChime() throws Exception {
        openDevice("Doorbell");
        // The melody row must show the chime's current melody, Ding Dong, before it is tapped.
        waitFor("the chime's melody", () -> "Ding Dong".equals(rowText(text(R.string.cw_melody))));
        tapRow(text(R.string.cw_melody));
        RecyclerView chimes = shown().getView().findViewById(R.id.customize_listview);
        // The melody screen lists one row per paired chime, here one.
        waitFor("the chime's row", () -> chimes.getChildCount() == 1 && shownTexts(settings).contains("Ding Dong"));
        // Tapping the melody name on the chime's row opens the list of melodies.
        tap(chimes.getChildAt(0).findViewById(R.id.chime_melody_name_tv));
        waitFor("the melodies", () -> shownTexts(settings).contains("Westminster"));
        RecyclerView melodies = shown().getView().findViewById(R.id.customize_listview);
        // Taps only the melody titled Westminster.
        for (int i = 0; i < melodies.getChildCount(); i++) {
            if (((TextView) melodies.getChildAt(i).findViewById(R.id.titleTV)).getText().toString().equals("Westminster")) {
                tap(melodies.getChildAt(i));
            }
        }
        // Westminster is stored as trackId m2 in the doorbell's entry for the chime.
        waitFor("the doorbell's chime playing the new melody", () -> "m2".equals(melody().getString("trackId")));
        waitUntilLoaded();
        back();
        RecyclerView chime = shown().getView().findViewById(R.id.customize_listview);
        waitFor("the chime's new melody", () -> chime.getChildCount() == 1 && shownTexts(settings).contains("Westminster"));
        SeekBar volume = chime.getChildAt(0).findViewById(R.id.settings_chime_volume_seekbar);
        // Back on the chime's row, its volume starts at 5.
        assertEquals(5, volume.getProgress());
        slide(volume, 8);
        waitFor("the chime's volume", () -> melody().getInt("volume") == 8);
        // Changing the volume must keep the chosen track.
        assertEquals("m2", melody().getString("trackId"));
        waitUntilLoaded();
        back();
        // After going back, the doorbell's melody row must show the new melody.
        waitFor("the doorbell's melody row", () -> "Westminster".equals(rowText(text(R.string.cw_melody))));
    }

    @Test
    public void theGreetingsLanguageChosenBringsItsGreetings() throws Exception {
        openDevice("Doorbell");
        // Opens the greetings language list; the test waits until both language names are shown.
        tapRow(text(R.string.a9a5e47e5d049ebe6b58467336720ac15));
        waitFor("the greeting languages", () -> shownTexts(settings).containsAll(Arrays.asList("English (United States)", "French (France)")));
        tapRow("French (France)");
        // Choosing French fetches its greetings into the local database, one of them titled Un
        // instant.
        waitFor("the French greetings stored", () -> greetings("fr-FR").contains("Un instant"));
        waitUntilLoaded();
        back();
        tapRow(text(R.string.a9a5e47e5d049ebe6b58467336720ac15));
        waitFor("the greeting languages again", () -> shownTexts(settings).contains("French (France)"));
        // On reopening, the checkmark must sit on French and not on English.
        assertTrue(row("French (France)").findViewById(R.id.list_item_checkmark).isShown());
        assertFalse(row("English (United States)").findViewById(R.id.list_item_checkmark).isShown());
    }

    @Test
    public void theDoorbellCardsMotionSettingsSwitchItsNotifications() throws Exception {
        // Starts from the main screen rather than Settings: the doorbell's tile opens its card.
        MainScreenActivity main = signInToMainScreen();
        tap(CamerasTabTest.find(main.getWindow().getDecorView(), DoorbellWidget.class));
        DeviceCardActivity card = open(DeviceCardActivity.class, waitForStarted(main, DeviceCardActivity.class));
        // The card's right action opens a dialog sheet of settings.
        tap(card.findViewById(R.id.three_action_command_right));
        waitFor("the doorbell's sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.listView_settings);
        // The sheet must hold two items, both laid out, before the first is read; that first item
        // must be motion settings.
        waitFor("the doorbell's motion settings offered, once its states are known", () -> sheet.getCount() == 2 && sheet.getChildCount() == 2);
        assertEquals(card.getString(R.string.mode_wiz_activity_motion_settings), ((EntryItem) sheet.getItemAtPosition(0)).getTitle());
        tap(rowAt(sheet, 0));
        SettingsMotionAudioActivity alerts = open(SettingsMotionAudioActivity.class, waitForStarted(card, SettingsMotionAudioActivity.class));
        ListView rows = alerts.findViewById(R.id.settings_motion_audio_listview_top);
        // Waits until the Notification row exists and is shown on screen.
        waitFor("the alert methods", () -> notificationRow(rows) >= 0 && rows.getChildAt(notificationRow(rows)).isShown());
        // Push notifications for motion start off.
        assertFalse(((EntryItemCheck) rows.getItemAtPosition(notificationRow(rows))).isSelected());
        tap(rowAt(rows, notificationRow(rows)));
        // The tap must enable pushNotification under motionStart in the doorbell's stored states.
        waitFor("push notifications on the doorbell's motion", () -> cloud.storedDevice("4R03DB0000001").getJSONObject("states")
                .getJSONObject("motionStart").getJSONObject("pushNotification").getBoolean("enabled"));
        waitUntilLoaded();
        // The row must read checked once the screen has reloaded.
        waitFor("the notification checked", () -> ((EntryItemCheck) rows.getItemAtPosition(notificationRow(rows))).isSelected());
    }

    /**
     * Returns the position of the entry titled with the Notification string, or -1 when none
     * matches; it scans all items, not only those laid out.
     */
    private static int notificationRow(ListView rows) {
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof EntryItem && rows.getContext().getString(R.string.cw_Notification).equals(((EntryItem) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The program's events heard during a change. The base station also publishes each change to
     * every client (the program takes its group from it): a user acts only after it has come.
     */
    static final class Heard implements INotificationListener, AutoCloseable {
        /**
         * CopyOnWriteArrayList lets onNotification add resources while published reads them,
         * without locking.
         */
        private final List<String> resources = new CopyOnWriteArrayList<>();

        Heard() {
            // Registers on construction, so events are collected from then until close; earlier
            // events are never seen.
            SseUtils.addSSEListener(this);
        }

        /**
         * Returns once any collected event carries that resource, after waiting as
         * DeviceScreens.waitFor does.
         */
        void published(String resource) throws Exception {
            waitFor("the published " + resource, () -> resources.contains(resource));
        }

        @Override
        public void onNotification(IBSNotification event) {
            // Keeps only each event's resource name.
            resources.add(event.getResource());
        }

        @Override
        public void close() {
            // Unregisters so that later tests do not collect into this listener.
            SseUtils.removeSSEListener(this);
        }
    }

    /** The phone's database outlives a test here (one process): the doorbell's greetings go back to the default language. */
    @After
    public void defaultGreetingsLanguage() throws Exception {
        // Reads the doorbell's cached model by its uniqueId; when no model was stored, nothing is
        // reset.
        DatabaseModelController db = new DatabaseModelController();
        ArloSmartDeviceCacheModel doorbell = db.getArloSmartDeviceCacheModel("3CA7X-100-20000001_4R03DB0000001");
        if (doorbell != null) {
            doorbell.setLanguageTag(VuezoneModel.getDefaultQRMLanguagePreference());
            // The save completes through a callback, so its flag is polled before the database is
            // closed.
            boolean[] saved = new boolean[1];
            db.saveArloSmartDeviceCacheModel(doorbell, () -> saved[0] = true);
            waitFor("the default language saved", () -> saved[0]);
        }
        // The controller is closed whether or not a model was found.
        db.CloseDatabase();
    }

    /**
     * Reads the titles of the greeting audio files stored for a language tag, opening and closing
     * its own controller.
     */
    private static List<String> greetings(String language) {
        DatabaseModelController db = new DatabaseModelController();
        List<String> titles = Stream.of(db.getQRMAudioFiles(language)).map(AudioFileInfo::getTitle).toList();
        db.CloseDatabase();
        return titles;
    }

    private JSONObject melody() throws Exception {
        // The doorbell's settings for the paired chime, kept under the chime's serial and holding
        // its trackId and volume.
        return cloud.storedDevice("4R03DB0000001").getJSONObject("properties").getJSONObject("chimes").getJSONObject("4R04CH0000001");
    }

    private JSONArray chimes() throws Exception {
        // Returns an empty array when the group has no chimes key, so callers can test length 0
        // either way.
        return group().optJSONArray("chimes") == null ? new JSONArray() : group().getJSONArray("chimes");
    }

    private JSONObject group() throws Exception {
        // Returns the base station's first group, and fails if it does not name the doorbell.
        JSONObject group = cloud.storedDevice("4R01SB0000001").getJSONObject("properties").getJSONArray("groups").getJSONObject(0);
        assertEquals("4R03DB0000001", group.getString("doorbell"));
        return group;
    }
}
