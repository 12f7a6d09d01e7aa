/*
 * Works the Settings screens of the base station named Home Base and of the LTE camera named
 * Cabin, which keeps its own storage. The tests pick a time zone, and format and eject a USB
 * drive. They also turn off overwriting on the USB drive and on the camera's SD card and eject
 * both. Each change is checked both in what the test cloud stored and in what the screen then
 * shows. A last test reaches the base station and bridge list from the widget on the Cameras tab,
 * by searching the main screen's view tree.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Arrays;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.settings.SettingsBaseStationBridgesFragment;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesFragment;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.settings.EntryItemRadio;

import org.json.JSONObject;
import org.junit.Test;

/** The base station's settings (Settings → My devices → the base station): its time zone and its USB drive; the mobile camera's SD card (its own
 * base station's); the base stations and bridges from the Cameras tab's widget. */
public class BaseStationSettingsTest extends DeviceScreens {

    /**
     * The base station's serial, the key for its entries in the cloud's stored devices and
     * resources.
     */
    private static final String BASE_STATION = "4R01SB0000001";

    @Test
    public void aTimeZonePickedFromTheListIsSetOnTheBaseStation() throws Exception {
        openDevice("Home Base");
        tapRow(text(R.string.base_station_settings_label_time_zone));
        ListView zones = shown().getView().findViewById(R.id.time_zone_list_view);
        waitFor("the time zones", () -> zones.getAdapter() != null && shownTexts(settings).contains("(GMT+00:00) London"));
        // Row 1 is the second zone in the list; the wait above ensured the London entry is listed.
        tap(rowAt(zones, 1));
        // The pick is checked in the cloud's stored device, where the zone is kept as an Olson
        // name, not the label shown.
        waitFor("the new time zone", () -> "Europe/London".equals(cloud.storedDevice(BASE_STATION).getJSONObject("properties").optString("olsonTimeZone")));
        waitUntilLoaded();
        back();
        // Back on the base station's screen, its time zone row shows the display label of the new
        // zone.
        assertEquals("(GMT+00:00) London", rowText(text(R.string.base_station_settings_label_time_zone)));
    }

    @Test
    public void theUsbDriveIsFormattedFromItsStorageScreen() throws Exception {
        openDevice("Home Base");
        tapRow(text(R.string.settings_storage_title_storage_settings));
        ListView drives = shown().getView().findViewById(R.id.listView_setting_usbdevice_list);
        // The drive appears as the last row once loading finishes, as an EntryItemRadio.
        waitFor("the drive", () -> drives.getAdapter().getItem(drives.getAdapter().getCount() - 1) instanceof EntryItemRadio);
        int drive = drives.getAdapter().getCount() - 1;
        tap(rowAt(drives, drive));
        waitFor("the drive's screen", () -> true);
        // The row shows free space over total size; after formatting, both are 29.80GB.
        assertEquals("22.35GB / 29.80GB", rowText(text(R.string.system_settings_sd_storage_label_available_storage)));
        tap(shown().getView().findViewById(R.id.settings_storage_button_format_usb_device));
        // The format request is sent only after the confirmation dialog is answered with its
        // positive button.
        answer(text(R.string.system_usb_storage_notification_dialog_text_format_confirmation), DialogInterface.BUTTON_POSITIVE);
        waitFor("formatted", () -> {
            JSONObject usb = cloud.storedData("resources").getJSONObject(BASE_STATION).getJSONObject("storage").getJSONArray("media").getJSONObject(0);
            // A formatted drive has its free space equal to its size.
            return usb.getLong("free") == usb.getLong("size");
        });
        waitFor("the free space shown", () -> rowText(text(R.string.system_settings_sd_storage_label_available_storage)).equals("29.80GB / 29.80GB"));
    }

    @Test
    public void theUsbDriveStopsOverwritingAndIsEjected() throws Exception {
        openDevice("Home Base");
        tapRow(text(R.string.settings_storage_title_storage_settings));
        ListView drives = shown().getView().findViewById(R.id.listView_setting_usbdevice_list);
        waitFor("the drive", () -> drives.getAdapter().getItem(drives.getAdapter().getCount() - 1) instanceof EntryItemRadio);
        // The switch must first show as on, so the toggle below turns it off and does not turn it
        // on.
        waitFor("the drive's policy", () -> ((Switch) row(text(R.string.settings_storage_label_overwrite_automatically)).findViewById(R.id.list_item_switch)).isChecked());
        toggle(text(R.string.settings_storage_label_overwrite_automatically));
        // Only overwriting is turned off; the policy itself must stay enabled.
        waitFor("overwrite off", () -> !usb("policyTable").getBoolean("recycle") && usb("policyTable").getBoolean("enabled"));
        waitUntilLoaded();
        int drive = drives.getAdapter().getCount() - 1;
        tap(rowAt(drives, drive));
        waitFor("the drive's screen", () -> true);
        tap(shown().getView().findViewById(R.id.settings_storage_button_eject_usb_device));
        waitFor("ejected", () -> "NotMounted".equals(usb("media").getString("status")));
        // An ejected drive shows an em dash as its status.
        waitFor("the drive shown ejected", () -> "\u2014".equals(rowText(text(R.string.system_settings_usb_storage_label_device_status))));
        // Formatting is disabled once the drive is no longer mounted.
        assertEquals(false, shown().getView().findViewById(R.id.settings_storage_button_format_usb_device).isEnabled());
    }

    @Test
    public void theMobileCamerasSdCardStopsOverwritingAndIsEjected() throws Exception {
        // The LTE camera's SD card is set up from its own device screen, because the camera is its
        // own base station.
        openDevice("Cabin");
        // The SD card row fills in after the screen opens, so the test waits for its enabled
        // status before opening it.
        waitFor("the card's status", () -> text(R.string.system_settings_device_settings_sd_status_enabled).equals(rowText(text(R.string.system_settings_sd_storage_label_sd_card))));
        tapRow(text(R.string.system_settings_sd_storage_label_sd_card));
        waitUntilLoaded();
        assertEquals("14.90GB / 29.80GB", rowText(text(R.string.system_settings_sd_storage_label_available_storage)));
        toggle(text(R.string.settings_storage_label_overwrite_automatically));
        // The card's storage is stored under the camera's own serial, as it is for a base station.
        waitFor("overwrite off", () -> !storage("4R08LC0000001", "policyTable").getBoolean("recycle"));
        waitUntilLoaded();
        tap(shown().getView().findViewById(R.id.settings_storage_button_eject_sd_card));
        // The eject is checked first in the locally loaded device state, then in the cloud's
        // stored data below.
        waitFor("ejected", () -> DeviceUtils.getInstance().getBaseStation("4R08LC0000001").getSDCardStatus() == StorageStatus.NotMounted);
        assertEquals("NotMounted", storage("4R08LC0000001", "media").getString("status"));
        assertEquals("\u2014", rowText(text(R.string.system_settings_sd_storage_label_card_status)));
        assertEquals(false, shown().getView().findViewById(R.id.settings_storage_button_format_sd_card).isEnabled());
    }

    @Test
    public void theBaseStationsAndBridgesOpenFromTheirWidgetOnTheCamerasTab() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        View widget = widget(main.getWindow().getDecorView());
        assertTrue("no base station and bridge widget shown", widget != null && widget.isShown());
        tap(widget.findViewById(R.id.base_station_bridge_layout));
        // The settings field is set here because this test does not open the device screen, and
        // shown() and tapRow() read from that field.
        settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
        waitFor("the base stations and bridges", () -> shown() instanceof SettingsBaseStationBridgesFragment);
        // The message on failure lists everything shown, so a missing entry is easy to see.
        assertTrue(shownTexts(settings).toString(), shownTexts(settings).containsAll(Arrays.asList(text(R.string.settings_acc_tittle_manage_base_station), "Home Base", "Light Bridge")));
        tapRow("Light Bridge");
        // A bridge opens its capabilities screen, which lists the lights attached to it.
        assertTrue(shown() instanceof SettingsDeviceCapabilitiesFragment);
        assertTrue(shownTexts(settings).toString(), shownTexts(settings).containsAll(Arrays.asList("Light Bridge", "Porch Light")));
    }

    private static View widget(View view) {
        // A depth-first search that stops descending once it reaches the widget. For a view that
        // is not a ViewGroup the loop never runs, so only the check below decides.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof BaseStationBridgeWidget) && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = widget(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // The first widget found in child order is returned; null means none is in this branch.
        return view instanceof BaseStationBridgeWidget ? view : null;
    }

    /**
     * The base station's first storage entry in the named list, such as the drive's media status
     * or its policy table.
     */
    private JSONObject usb(String list) throws Exception {
        return storage(BASE_STATION, list);
    }

    private JSONObject storage(String gateway, String list) throws Exception {
        // Only element 0 of the list is read, so each gateway is treated as having one drive or
        // card.
        return cloud.storedData("resources").getJSONObject(gateway).getJSONObject("storage").getJSONArray(list).getJSONObject(0);
    }
}
