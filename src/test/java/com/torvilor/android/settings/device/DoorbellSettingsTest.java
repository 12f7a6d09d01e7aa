package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torvilor.android.R;
import com.torvilor.android.settings.doorbell.SettingsDoorbellDeviceSettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The doorbell's settings (Settings → My devices → the doorbell): its melody and greeting languages on
 * the way, then its paired chime disconnected.
 */
public class DoorbellSettingsTest extends DeviceScreens {

    @Test
    public void thePairedChimeIsDisconnected() throws Exception {
        openDevice("Doorbell");
        waitUntilLoaded();
        waitFor("the chime's melody", () -> "Ding Dong".equals(rowText(text(R.string.cw_melody))));
        tapRow(text(R.string.a9a5e47e5d049ebe6b58467336720ac15));
        waitFor("the greeting languages", () -> shownTexts(settings).contains("French (France)"));
        back();
        tapRow("Hall Chime");
        shown().getView().findViewById(R.id.settings_device_disconnect_button).performClick();
        waitFor("the chime group emptied", () -> chimes().length() == 0);
        waitUntilLoaded();
        waitFor("back on the doorbell, no chime paired", () -> shown() instanceof SettingsDoorbellDeviceSettingsFragment
                && !shownTexts(settings).contains("Hall Chime"));
        assertFalse(shownTexts(settings).contains(text(R.string.cw_melody)));
    }

    private JSONArray chimes() throws Exception {
        JSONObject group = cloud.storedDevice("4R01SB0000001").getJSONObject("properties").getJSONArray("groups").getJSONObject(0);
        assertEquals("4R03DB0000001", group.getString("doorbell"));
        return group.optJSONArray("chimes") == null ? new JSONArray() : group.getJSONArray("chimes");
    }
}
