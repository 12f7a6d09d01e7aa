package com.torvilor.android.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.testing.CloudTestBase;

import org.json.JSONObject;

import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The account's jobs in Settings, each from the Settings screen that the main screen's menu opens. */
@Config(qualifiers = "h1600dp")
public class AccountSettingsTest extends CloudTestBase {

    private SettingsFragmentsActivity settings;

    private void openSettings() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
    }

    /** The screen on show in the settings pane. */
    private Fragment screen() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_frgm_right_container);
    }

    /** Taps the row of the shown screen's list that has the title. */
    private void tap(int listId, String title) throws Exception {
        waitFor("row " + title, () -> shownTexts(settings).contains(title));
        ListView list = screen().getView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EntryItem && title.equals(((EntryItem) item).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        assertTrue("no row " + title, false);
    }

    private void see(String... texts) throws Exception {
        waitFor(String.join(", ", texts), () -> shownTexts(settings).containsAll(java.util.Arrays.asList(texts)));
    }

    @Test
    public void myDevicesAndDevicesSharedWithMeAreListed() throws Exception {
        cloud.addDevice(new JSONObject().put("userId", "3CA7X-100-20000009").put("deviceId", "4R02CA0000009")
                .put("uniqueId", "3CA7X-100-20000009_4R02CA0000009").put("deviceName", "Neighbour Gate").put("deviceType", "camera")
                .put("modelId", "VMC4030").put("interfaceVersion", "1").put("state", "provisioned").put("userRole", "USER").put("parentId", "4R01SB0000009")
                .put("properties", new JSONObject()));
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_left_pane_title_my_devices));
        see("Home Base", "Front Yard", "Light Bridge", "Porch Light");
        assertFalse(shownTexts(settings).contains("Neighbour Gate"));
        settings.onBackPressed();
        tap(R.id.listView_settings, settings.getString(R.string.settings_label_shared_devices));
        see("Neighbour Gate");
        assertFalse(shownTexts(settings).contains("Home Base"));
    }

    /** Drags the row that shows one text onto the row that shows another, as a long press and a move. */
    private void drag(ListView list, String from, String onto) {
        View row = rowShowing(list, from), target = rowShowing(list, onto);
        int x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2, to = target.getTop() + target.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, to, 0));
    }

    private static View rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.manage_status_text);
            if (shown != null && shown.getText().toString().startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Whether the screen shows one text below another. */
    private boolean below(String text, String above) {
        List<String> texts = shownTexts(settings);
        return texts.indexOf(text) > texts.indexOf(above);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aCameraIsDeactivatedAndActivatedAgainInThePlan() throws Exception {
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_label_manage_camera));
        String inactive = settings.getString(R.string.system_settings_title_inactive_cameras);
        see("Front Yard", "Back Door", inactive);
        ListView list = screen().getView().findViewById(R.id.listview_settings_camera_order);
        drag(list, "Back Door", settings.getString(R.string.camera_management_label_drop_here_inactive));
        confirm();
        waitFor("Back Door inactive", () -> below("Back Door", inactive));
        String activate = settings.getString(R.string.camera_management_label_drop_here_normal);
        drag(list, "Back Door", activate.substring(0, activate.indexOf('%')));
        confirm();
        waitFor("Back Door active", () -> below(inactive, "Back Door"));
    }
}
