/*
 * Exercises the settings screens of the mobile camera shown as "Cabin": its APN value, the network
 * mode stored on the camera's first connectivity entry, the restart that sends the app back to a
 * main screen showing the camera offline, and the data-use screen built from the account's service
 * plan add-on. Each test starts from openDevice and checks its result in the cloud's stored device
 * record or in the texts shown.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.communication.SseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

/** The mobile (LTE) camera's settings (Settings → My devices → the camera): its APN, network mode, data use and restart. */
public class MobileCameraSettingsTest extends DeviceScreens {

    @Test
    public void theNetworkModeChosenIsSetOnTheCamerasConnection() throws Exception {
        openDevice("Cabin");
        tapRow(text(R.string.system_settings_lte_camera_label_apn_settings));
        // The APN screen is opened only to check its APN row. After back, the camera screen's
        // network mode row has to reappear before it can be tapped.
        assertEquals("broadband", rowText(text(R.string.system_settings_lte_camera_apn_settings_label_apn)));
        back();
        String mode = text(R.string.system_settings_lte_camera_label_network_mode);
        waitFor("the network mode row", () -> shownTexts(settings).contains(mode));
        tapRow(mode);
        tapRow(text(R.string.system_settings_lte_camera_network_mode_label_lte));
        // The right command button saves the LTE choice, which must arrive as lteOnly on
        // connectivity entry 0 of the camera's record.
        tap(shown().getView().findViewById(R.id.three_action_command_right));
        waitFor("the new network mode", () -> "lteOnly".equals(cloud.storedDevice("4R08LC0000001").getJSONObject("properties")
                .getJSONArray("connectivity").getJSONObject(0).getString("networkMode")));
        waitUntilLoaded();
        // After saving, settings returns to the camera screen, whose mode row now shows the LTE
        // label.
        waitFor("back on the camera", () -> shownTexts(settings).contains(text(R.string.system_settings_lte_camera_network_mode_label_lte)));
    }

    @Test
    public void theCameraRestartedFromItsSettingsShowsOfflineOnTheMainScreen() throws Exception {
        openDevice("Cabin");
        ListView buttons = shown().getView().findViewById(R.id.settings_device_buttons_listview);
        // Restart is the first row of the device buttons list; its label is checked before
        // tapping.
        TextView restart = buttons.getChildAt(0).findViewById(R.id.settings_device_button);
        assertEquals(text(R.string.system_settings_device_button_title_restart), restart.getText().toString());
        tap(restart);
        // An answer of the camera's that comes after the restart marks it on line again (any answer
        // does): the user restarts it once the screen's questions to it are answered and no more
        // are asked (none pending for half a second; a question is pending only once it is sent).
        Field pending = SseUtils.class.getDeclaredField("bsListeners");
        // bsListeners is a static map, read by reflection with get(null).
        pending.setAccessible(true);
        // One-element array so the lambda can move the start of the quiet period. Each check that
        // finds the map non-empty resets it to now, so the wait passes only after 500 ms of empty
        // checks. For example, if the map is last seen non-empty at 200 ms, the wait passes after
        // 700 ms.
        long[] quietSince = {System.currentTimeMillis()};
        waitFor("the camera's answers", () -> {
            if (!((Map<?, ?>) pending.get(null)).isEmpty()) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 500;
        });
        answer(text(R.string.base_station_settings_confirm_restart, "Cabin"), DialogInterface.BUTTON_POSITIVE);
        // Confirming the restart moves the app from settings to MainScreenActivity, where the
        // offline header and body appear as one shown text joined by a newline.
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(settings, MainScreenActivity.class));
        String offline = text(R.string.camera_state_device_offline_due_to_out_of_coverage_header) + "\n" + text(R.string.camera_state_device_offline_due_to_out_of_coverage_body);
        waitFor("the camera restarting, off line", () -> shownTexts(main).contains(offline));
    }

    @Test
    public void theDataUseOfAMobilePlanIsShown() throws Exception {
        // A plan carrying a MOBILE add-on named "Mobile 250" is set before the camera is opened,
        // so the data use screen has that name to show.
        cloud.setServicePlan(new JSONObject().put("planId", "basic").put("planName", "Basic").put("planType", "Basic").put("defaultPlan", true)
                .put("maxNumCamerasSupported", 5).put("addonsAdded", new JSONArray().put(new JSONObject().put("planType", "MOBILE")
                        .put("addonId", "mobile-250").put("addonName", "Mobile 250").put("mvnoPlanMinutes", 250))));
        openDevice("Cabin");
        String usage = text(R.string.system_settings_lte_mvno_title_arlo_mobile_usage);
        waitFor("the data use row", () -> shownTexts(settings).contains(usage));
        tapRow(usage);
        waitUntilLoaded();
        // The shown texts are the assertion's message, so a failure lists what the screen had
        // instead.
        assertTrue(shownTexts(settings).toString(), shownTexts(settings).contains("Mobile 250"));
    }
}
