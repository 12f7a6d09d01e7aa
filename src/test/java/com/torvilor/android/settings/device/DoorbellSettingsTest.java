package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.settings.doorbell.SettingsDoorbellDeviceSettingsFragment;
import com.torvilor.android.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The doorbell's settings (Settings → My devices → the doorbell): call settings, greetings language,
 * the paired chime's melody, the paired chime disconnected.
 */
public class DoorbellSettingsTest extends DeviceScreens {

    @Test
    public void thePairedChimeIsDisconnected() throws Exception {
        openDevice("Doorbell");
        waitUntilLoaded();
        waitFor("the chime's melody", () -> "Ding Dong".equals(rowText(text(R.string.cw_melody))));
        tapRow("Hall Chime");
        shown().getView().findViewById(R.id.settings_device_disconnect_button).performClick();
        waitFor("the chime group emptied", () -> chimes().length() == 0);
        waitUntilLoaded();
        waitFor("back on the doorbell, no chime paired", () -> shown() instanceof SettingsDoorbellDeviceSettingsFragment
                && !shownTexts(settings).contains("Hall Chime"));
        assertFalse(shownTexts(settings).contains(text(R.string.cw_melody)));
    }

    @Test
    public void theCallSettingsKeepTheMuteChosenForCalls() throws Exception {
        openDevice("Doorbell");
        tapRow(text(R.string.chime_device_settings_label_call_settings));
        String mute = text(R.string.db_call_settings_label_mute);
        assertFalse(((Switch) row(mute).findViewById(R.id.list_item_switch)).isChecked());
        toggle(mute);
        back();
        tapRow(text(R.string.chime_device_settings_label_call_settings));
        assertTrue(((Switch) row(mute).findViewById(R.id.list_item_switch)).isChecked());
        assertTrue(((Switch) row(text(R.string.camera_settings_label_speaker)).findViewById(R.id.list_item_switch)).isChecked());
        assertTrue(settings.getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_NAMES.callSettingsMute.name(), false));
    }

    @Test
    public void anotherMelodyIsChosenForThePairedChime() throws Exception {
        openDevice("Doorbell");
        waitFor("the chime's melody", () -> "Ding Dong".equals(rowText(text(R.string.cw_melody))));
        tapRow(text(R.string.cw_melody));
        RecyclerView chimes = shown().getView().findViewById(R.id.customize_listview);
        waitFor("the chime's row", () -> chimes.getChildCount() == 1 && shownTexts(settings).contains("Ding Dong"));
        chimes.getChildAt(0).findViewById(R.id.chime_melody_name_tv).performClick();
        waitFor("the melodies", () -> shownTexts(settings).contains("Westminster"));
        RecyclerView melodies = shown().getView().findViewById(R.id.customize_listview);
        for (int i = 0; i < melodies.getChildCount(); i++) {
            if (((TextView) melodies.getChildAt(i).findViewById(R.id.titleTV)).getText().toString().equals("Westminster")) {
                melodies.getChildAt(i).performClick();
            }
        }
        waitFor("the doorbell's chime playing the new melody", () -> "m2".equals(melody().getString("trackId")));
        waitUntilLoaded();
        back();
        back();
        waitFor("the doorbell's melody row", () -> "Westminster".equals(rowText(text(R.string.cw_melody))));
    }

    @Test
    public void theGreetingsLanguageChosenBringsItsGreetings() throws Exception {
        openDevice("Doorbell");
        tapRow(text(R.string.a9a5e47e5d049ebe6b58467336720ac15));
        waitFor("the greeting languages", () -> shownTexts(settings).containsAll(Arrays.asList("English (United States)", "French (France)")));
        tapRow("French (France)");
        waitFor("the French greetings stored", () -> greetings("fr-FR").contains("Un instant"));
        waitUntilLoaded();
        back();
        tapRow(text(R.string.a9a5e47e5d049ebe6b58467336720ac15));
        waitFor("the greeting languages again", () -> shownTexts(settings).contains("French (France)"));
        assertTrue(row("French (France)").findViewById(R.id.list_item_checkmark).isShown());
        assertFalse(row("English (United States)").findViewById(R.id.list_item_checkmark).isShown());
    }

    private static List<String> greetings(String language) {
        DatabaseModelController db = new DatabaseModelController();
        List<String> titles = Stream.of(db.getQRMAudioFiles(language)).map(AudioFileInfo::getTitle).toList();
        db.CloseDatabase();
        return titles;
    }

    private JSONObject melody() throws Exception {
        return cloud.storedDevice("4R03DB0000001").getJSONObject("properties").getJSONObject("chimes").getJSONObject("4R04CH0000001");
    }

    private JSONArray chimes() throws Exception {
        JSONObject group = cloud.storedDevice("4R01SB0000001").getJSONObject("properties").getJSONArray("groups").getJSONObject(0);
        assertEquals("4R03DB0000001", group.getString("doorbell"));
        return group.optJSONArray("chimes") == null ? new JSONArray() : group.getJSONArray("chimes");
    }
}
