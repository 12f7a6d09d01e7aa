/*
 * Drives one camera's urgent firmware update along two routes and checks that each ends with the
 * cloud's stored software version at 1.125.20. The first route goes from Settings through the
 * device's info and firmware screens and a confirmation dialog. The second uses the update button
 * on the camera's tile on the main screen. Both tests read the result through standInVersion and
 * also require the screen to agree: the new version on the info screen, or the wireless updating
 * header on the tile.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.fragment.CamerasTabTest;

import org.junit.Test;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

/** A camera's urgent firmware update: the prompt on its tile, its firmware screen in Settings, the update. */
public class FirmwareUpdateTest extends DeviceScreens {

    /**
     * Device id used both to look the camera up in the app's device list and to read its record
     * from the cloud.
     */
    private static final String CAMERA = "4R02CA0000002";

    /**
     * optString yields an empty string when swVersion is absent, so a waitFor condition comparing
     * it to 1.125.20 simply stays false until the update writes the property.
     */
    private String standInVersion() throws Exception {
        return cloud.storedDevice(CAMERA).getJSONObject("properties").optString("swVersion");
    }

    @Test
    public void theFirmwareScreenInSettingsInstallsTheUpdateTheTilePromptsFor() throws Exception {
        openDevice("Back Door");
        // The info screen's "update required" label depends on the offer having reached the app's
        // CameraInfo, so the test waits for it before opening the info row.
        waitFor("the camera's update offer", () -> DeviceUtils.getInstance().getDeviceByDeviceId(CAMERA, CameraInfo.class).getAvailableUpdateInfo() != null);
        tapRow(text(R.string.system_settings_device_settings_label_device_info));
        assertTrue(shownTexts(settings).contains(text(R.string.system_device_settings_label_info_update_required)));
        tapRow(text(R.string.label_firmware));
        waitUntilLoaded();
        assertTrue(shownTexts(settings).contains("1.125.20"));
        ListView updates = settings.findViewById(R.id.settings_firmware_update_listview);
        // The first row of the firmware screen's update list is the offered update; tapping it
        // brings up the dialog titled manual_fw_trigger_update, which is answered with its
        // positive button.
        tap(rowAt(updates, 0));
        answer(text(R.string.manual_fw_trigger_update), DialogInterface.BUTTON_POSITIVE);
        // Passes only when the cloud record and the screen agree: the version is stored, and
        // settings is back on the info screen showing both the version and the Firmware label.
        waitFor("the camera on the new firmware, shown on its info screen", () -> "1.125.20".equals(standInVersion())
                && shownTexts(settings).contains("1.125.20") && shownTexts(settings).contains(text(R.string.label_firmware)));
    }

    @Test
    public void theTilesPromptUpdatesTheCamera() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        waitFor("the prompt on the tile", () -> shownTexts(main).contains(main.getString(R.string.camera_state_firmware_update_generic_cam_header)));
        // The tile is found by the camera's id, and its first Button is taken as the update
        // button, which the next assertion confirms by its label.
        VideoViewLayout tile = CamerasTabTest.tile(main.getWindow().getDecorView(), CAMERA);
        Button update = CamerasTabTest.find(tile, Button.class);
        assertEquals(main.getString(R.string.camera_state_firmware_activity_update_camera), update.getText().toString());
        // the main screen may still be settling on its Cameras tab as the prompt shows
        waitFor("the update button on the screen", () -> {
            // reach throws AssertionError while the button can't be reached yet; turning that into
            // false lets waitFor try again instead of failing the test.
            try {
                reach(update);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        tap(update);
        // The tile's header switching to the wireless updating text is the on-screen sign that the
        // tap started the update.
        waitFor("the camera updating", () -> "1.125.20".equals(standInVersion())
                && shownTexts(main).contains(main.getString(R.string.camera_state_firmware_update_wireless_cam_header)));
    }
}
