/*
 * Tests the chime's settings: it is unpaired from the doorbell and paired again through the
 * selection list, and its device info is reached from its tile on the Cameras tab. Pairing is
 * checked in the base station's stored record, whose first group names the doorbell and lists the
 * chime serials. The screen is checked only after its wait dialog has closed.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.fragment.CamerasTabTest;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.chime.SettingsChimeFragment;
import com.torvilor.android.widget.ChimeWidget;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The chime's own settings (Settings → My devices → the chime): unpaired from its doorbell, then paired again;
 * from its tile on the Cameras tab, its device information.
 */
public class ChimeSettingsTest extends DeviceScreens {

    @Test
    public void theChimeIsUnpairedAndPairedAgainWithTheDoorbell() throws Exception {
        openDevice("Hall Chime");
        tapRow("Doorbell");
        // Heard is opened before the tap so the base station's event is not missed; the test waits
        // for that event before acting again, as a user would.
        try (DoorbellSettingsTest.Heard heard = new DoorbellSettingsTest.Heard()) {
            tap(shown().getView().findViewById(R.id.settings_device_disconnect_button));
            // The chime's serial vanishing from the group's JSON text means the unpairing reached
            // the cloud.
            waitFor("the chime left the doorbell's group", () -> !group().toString().contains("4R04CH0000001"));
            waitUntilLoaded();
            waitFor("back on the chime, no doorbell paired", () -> shown() instanceof SettingsChimeFragment && !shownTexts(settings).contains("Doorbell"));
            heard.published("basestation");
        }

        tapRow(text(R.string.chime_setup_info_select_doorbell_to_pair));
        RecyclerView doorbells = shown().getView().findViewById(R.id.setup_selection_recycler_view);
        // Exactly one doorbell must be offered for pairing.
        waitFor("the doorbell offered", () -> doorbells.getChildCount() == 1);
        tap(doorbells.getChildAt(0));
        View save = shown().getView().findViewById(R.id.setup_fragment_button_continue);
        // Save stays disabled until a doorbell is selected.
        waitFor("save enabled", save::isEnabled);
        tap(save);
        // The group's chimes array must hold exactly this chime and nothing else.
        waitFor("the chime in the doorbell's group", () -> group().getJSONArray("chimes").toString().equals("[\"4R04CH0000001\"]"));
        waitUntilLoaded();
        waitFor("back on the chime, paired", () -> shown() instanceof SettingsChimeFragment && shownTexts(settings).contains("Doorbell"));
    }

    @Test
    public void theChimesTileOpensItsSettingsWhoseDeviceInfoShowsItsVersions() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tap(CamerasTabTest.find(main.getWindow().getDecorView(), ChimeWidget.class));
        // Tapping the tile starts Settings directly on the chime, so the settings field is set
        // here rather than by openDevice.
        settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
        waitFor("the chime's settings", () -> shown() instanceof SettingsChimeFragment && shownTexts(settings).contains("Doorbell"));
        tapRow(text(R.string.system_settings_device_settings_label_device_info));
        assertEquals("1.0.4", rowText(text(R.string.label_firmware)));
        assertEquals("AC1001r1", rowText(text(R.string.label_hardware)));
        assertEquals("4R04CH0000001", rowText(text(R.string.system_setup_label_serial_number)));
    }

    /**
     * Returns the base station's first group and fails if it does not belong to the doorbell, so
     * the chime checks never read another group.
     */
    private JSONObject group() throws Exception {
        JSONObject group = cloud.storedDevice("4R01SB0000001").getJSONObject("properties").getJSONArray("groups").getJSONObject(0);
        assertEquals("4R03DB0000001", group.getString("doorbell"));
        return group;
    }
}
