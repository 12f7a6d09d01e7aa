/*
 * Drives the camera's settings screens through the DeviceScreens helpers against the test cloud.
 * Each test opens a camera by its shown name and taps through rows, dialogs or the name card. It
 * then waits until both the cloud's stored record, read by serial through cloud.storedDevice, and
 * the screen show the change. Resolution goes from app to camera, while brightness comes back from
 * the cloud after the user leaves and returns. Removal ends on the main screen, and the PKI export
 * is checked through the intent the app starts.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.utils.AppSingleton;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;

/** A camera's own settings screen (Settings → My devices → the camera) and the screens it opens. */
public class CameraSettingsTest extends DeviceScreens {

    /**
     * Serial under which the cloud stores the camera shown as Front Yard; the tests read that
     * record to see what the app sent.
     */
    private static final String CAMERA = "4R02CA0000001";

    @Test
    public void theVideoQualityChosenIsSentToTheCameraAndShown() throws Exception {
        openDevice("Front Yard");
        assertEquals("Front Yard", ((TextView) shown().getView().findViewById(R.id.product_name_text_view)).getText().toString());
        tapRow(text(R.string.system_settings_label_video_settings));
        String quality = text(R.string.camera_settings_label_video_resolution);
        assertEquals("1080p", rowText(quality));
        tapRow(quality);
        tapRow("720p");
        // Polls the cloud's stored record rather than the screen, so the test passes only once the
        // request has reached the cloud; the resolution is kept as a height, 720 for the 720p row.
        waitFor("the camera's new resolution", () -> cloud.storedDevice(CAMERA).getJSONObject("properties").getJSONObject("resolution").getInt("height") == 720);
        back();
        // Going back rebuilds the video settings list, and it takes new rows only as time passes,
        // so the row is polled rather than read once.
        waitFor("720p shown", () -> "720p".equals(rowText(quality)));
    }

    @Test
    public void theVideoSettingsFollowTheCameraAfterTheUserComesBackToThem() throws Exception {
        openDevice("Front Yard");
        tapRow(text(R.string.system_settings_label_video_settings));
        String brightness = text(R.string.cw_brightness);
        assertEquals("50%", brightnessShown(brightness));
        Instrumentation phone = InstrumentationRegistry.getInstrumentation(); // the user leaves the app and comes back
        // The lifecycle calls run on the main thread in the order the system uses, pause through
        // resume, so the cloud's change below comes only after a full leave and return.
        phone.runOnMainSync(() -> {
            phone.callActivityOnPause(settings);
            phone.callActivityOnStop(settings);
            phone.callActivityOnRestart(settings);
            phone.callActivityOnStart(settings);
            phone.callActivityOnResume(settings);
        });
        // The cloud changes the camera's brightness to 2; the screen must follow with 100%, where
        // the starting value shows 50%.
        cloud.changeCamera(CAMERA, new JSONObject().put("brightness", 2));
        waitFor("the camera's new brightness shown", () -> "100%".equals(brightnessShown(brightness)));
    }

    /**
     * Reads the percentage shown beside the seekbar of the row with that title.
     */
    private String brightnessShown(String title) throws Exception {
        return ((TextView) row(title).findViewById(R.id.list_item_entry_seekbar_value)).getText().toString();
    }

    @Test
    public void aNewNameIsSavedFromTheCardAtTheTop() throws Exception {
        openDevice("Front Yard");
        // The card at the top of the camera screen holds the name, its edit button and its save
        // button.
        View card = shown().getView().findViewById(R.id.productInfoWidget);
        tap(card.findViewById(R.id.ivEdit));
        ((TextView) card.findViewById(R.id.product_name_text_view)).setText("Garden");
        tap(card.findViewById(R.id.tvSave));
        // Both the cloud's deviceName and the card's text must read Garden, so a save that reaches
        // the cloud but leaves the card stale fails.
        waitFor("the new name, stored and on the card", () -> "Garden".equals(cloud.storedDevice(CAMERA).getString("deviceName"))
                && "Garden".equals(((TextView) card.findViewById(R.id.product_name_text_view)).getText().toString()));
    }

    @Test
    public void aRemovedCameraLeavesTheAccountAndTheList() throws Exception {
        openDevice("Front Yard");
        ListView buttons = shown().getView().findViewById(R.id.settings_device_buttons_listview);
        TextView remove = buttons.getChildAt(0).findViewById(R.id.settings_device_button);
        // The remove button is taken as the first child of the buttons list; this title check
        // guards that order.
        assertEquals(text(R.string.system_settings_device_button_title_remove_device), remove.getText().toString());
        tap(remove);
        // The confirmation message embeds the camera's name, so it is built from the same string
        // resource with Front Yard as its argument.
        answer(text(R.string.camera_settings_label_confirm_remove_camera, "Front Yard"), DialogInterface.BUTTON_POSITIVE);
        // Removal is confirmed in the cloud before the success dialog is answered; answering it
        // leads on to the main screen.
        waitFor("removed from the account", () -> cloud.storedDevice(CAMERA) == null);
        answer(text(R.string.camera_settings_label_success_remove_camera), DialogInterface.BUTTON_POSITIVE);
        // The main screen started from Settings after the removal must still list Back Door and no
        // longer list Front Yard.
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(settings, MainScreenActivity.class));
        waitFor("the cameras left", () -> shownTexts(main).contains("Back Door"));
        assertFalse(shownTexts(main).contains("Front Yard"));
    }

    @Test
    public void thePkiDataIsMailedFromTheAppsOwnStorage() throws Exception {
        // A camera that has its own certificate, as the base station does: its screen offers its PKI data.
        cloud.addDevice(new JSONObject().put("userId", "3CA7X-100-20000001").put("deviceId", "4R02CA0000003").put("uniqueId", "3CA7X-100-20000001_4R02CA0000003")
                .put("deviceName", "Side Gate").put("deviceType", "camera").put("modelId", "VMC4030").put("interfaceVersion", "1").put("state", "provisioned")
                .put("userRole", "OWNER").put("parentId", "4R01SB0000001").put("certAvailable", true).put("properties", new JSONObject()));
        // The device added above with certAvailable true is what makes its screen offer the Email
        // PKI data row.
        openDevice("Side Gate");
        tapRow("Email PKI data");
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does;
        // Robolectric's shadow of the application records it as the next started activity.
        Intent mail = shadowOf(AppSingleton.getInstance()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be a content URI naming a file in the activity's cache directory,
        // with read permission granted to the app that receives it.
        assertEquals("content", zip.getScheme());
        assertTrue(new File(settings.getCacheDir(), zip.getLastPathSegment()).isFile());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows the provider serves the zip; its first entry
        // is the certificate named after the device's uniqueId with .crt added.
        try (ZipInputStream in = new ZipInputStream(settings.getContentResolver().openInputStream(zip))) {
            assertEquals("3CA7X-100-20000001_4R02CA0000003.crt", in.getNextEntry().getName());
        }
    }
}
