/*
 * Renames the account's siren from its Settings screen, and removes a siren that another user
 * shares. Each change is checked in the cloud's stored records and in the settings screen shown
 * afterwards.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import android.widget.TextView;

import com.torvilor.android.R;

import org.json.JSONObject;
import org.junit.Test;

/** The siren's settings (Settings → My devices → the siren): a new name; a siren shared with the user removed. */
public class SirenSettingsTest extends DeviceScreens {

    @Test
    public void theSirenIsRenamed() throws Exception {
        openDevice("Siren");
        String name = text(R.string.base_station_settings_label_name);
        tapRow(name);
        ((TextView) shown().getView().findViewById(R.id.settings_device_name)).setText("Porch Siren");
        tap(shown().getView().findViewById(R.id.three_action_command_right));
        waitFor("the new name", () -> "Porch Siren".equals(cloud.storedDevice("4R05SR0000001").getString("deviceName")));
        waitUntilLoaded();
        waitFor("back on the siren", () -> shownTexts(settings).contains("Porch Siren"));
        // The name row's summary on the siren screen must carry the new name once settings is back
        // there.
        assertEquals("Porch Siren", ((TextView) row(name).findViewById(R.id.list_item_entry_summary)).getText().toString());
    }

    @Test
    public void aSharedSirenIsRemovedFromTheAccount() throws Exception {
        // The shared siren gets a shared base as its parent, and the base's parentId is its own
        // id. Both are added before Settings opens, so the shared devices list includes them.
        cloud.addDevice(shared("4R01SB0000009", "Neighbour Base", "basestation", "VMB4000").put("parentId", "4R01SB0000009"));
        cloud.addDevice(shared("4R05SR0000009", "Neighbour Siren", "siren", "VMA4400").put("parentId", "4R01SB0000009"));
        openSettings();
        tapRow(text(R.string.settings_label_shared_devices));
        tapRow("Neighbour Siren");
        tap(shown().getView().findViewById(R.id.settings_siren_button_remove));
        answer(text(R.string.settings_siren_label_do_you_want_to_remove_siren, "Neighbour Siren"), DialogInterface.BUTTON_POSITIVE);
        // Removal is confirmed when the cloud no longer holds a record for the siren's id.
        waitFor("the siren removed", () -> cloud.storedDevice("4R05SR0000009") == null);
        waitUntilLoaded();
        waitFor("back on the shared devices", () -> shownTexts(settings).contains(text(R.string.settings_label_shared_devices)));
        // Back on the shared devices list, the siren's name must be gone.
        assertFalse(shownTexts(settings).contains("Neighbour Siren"));
    }

    /**
     * Builds a device record owned by another user id, with uniqueId formed as userId, an
     * underscore and deviceId, role USER and empty properties.
     */
    private static JSONObject shared(String deviceId, String name, String type, String model) throws Exception {
        return new JSONObject().put("userId", "3CA7X-100-20000009").put("deviceId", deviceId).put("uniqueId", "3CA7X-100-20000009_" + deviceId)
                .put("deviceName", name).put("deviceType", type).put("modelId", model).put("interfaceVersion", "1").put("state", "provisioned")
                .put("userRole", "USER").put("properties", new JSONObject());
    }
}
