package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torvilor.android.R;

import org.junit.Test;

/** The siren's settings (Settings → My devices → the siren): a new name. */
public class SirenSettingsTest extends DeviceScreens {

    @Test
    public void theSirenIsRenamed() throws Exception {
        openDevice("Siren");
        String name = text(R.string.base_station_settings_label_name);
        tapRow(name);
        ((TextView) shown().getView().findViewById(R.id.settings_device_name)).setText("Porch Siren");
        shown().getView().findViewById(R.id.three_action_command_right).performClick();
        waitFor("the new name", () -> "Porch Siren".equals(cloud.storedDevice("4R05SR0000001").getString("deviceName")));
        waitUntilLoaded();
        waitFor("back on the siren", () -> shownTexts(settings).contains("Porch Siren"));
        assertEquals("Porch Siren", ((TextView) row(name).findViewById(R.id.list_item_entry_summary)).getText().toString());
    }
}
