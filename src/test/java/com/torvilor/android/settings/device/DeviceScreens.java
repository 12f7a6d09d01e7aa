package com.torvilor.android.settings.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.testing.CloudTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device screens of Settings as the user reaches them: signed in, the main screen's menu → Settings
 * → My devices → the device; each tap goes through the rows the screens show (on a phone tall enough
 * to lay out each list whole).
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class DeviceScreens extends CloudTestBase {

    protected SettingsFragmentsActivity settings;

    /** Signs in, opens Settings from the main screen's menu, taps My devices, then the device. */
    protected void openDevice(String name) throws Exception {
        openSettings();
        tapRow(settings.getString(R.string.system_settings_left_pane_title_my_devices));
        tapRow(name);
    }

    /** Signs in and opens Settings from the main screen's menu. */
    protected void openSettings() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
    }

    protected String text(int id, Object... args) {
        return settings.getString(id, args);
    }

    /** The screen shown in Settings' detail pane. */
    protected Fragment shown() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_frgm_right_container);
    }

    /** Taps the row with that title on the screen shown, once its rows have settled, and lets the next screen open. */
    protected void tapRow(String title) throws Exception {
        ListView list = settle(title);
        int position = position(list, title);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        waitFor("the screen after " + title, () -> true);
    }

    /** The row with that title as the user sees it. */
    protected View row(String title) {
        return row(listWith(title), title);
    }

    private static View row(ListView list, String title) {
        View row = list.getChildAt(position(list, title) - list.getFirstVisiblePosition());
        assertTrue(title + " not shown", row != null && row.isShown());
        return row;
    }

    /** The value the row with that title shows at its side. */
    protected String rowText(String title) {
        return ((TextView) row(title).findViewById(R.id.list_item_entry_text)).getText().toString();
    }

    /** Taps the switch of the row with that title, once its rows have settled. */
    protected void toggle(String title) throws Exception {
        row(settle(title), title).findViewById(R.id.list_item_switch).performClick();
        waitFor("switch " + title, () -> true);
    }

    /** Goes back one screen, as the back key does. */
    protected void back() throws Exception {
        settings.onBackPressed();
        waitFor("back", () -> true);
    }

    /** Waits until the screen has loaded what it asked for (its wait dialog gone). */
    protected static void waitUntilLoaded() throws Exception {
        waitFor("loaded", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a button of the dialog that shows the message. */
    protected static void answer(String message, int button) throws Exception {
        waitFor("the dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        waitFor("answered", () -> true);
    }

    private ListView listWith(String title) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = find(settings.getWindow().getDecorView(), title);
        assertTrue("no row " + title + " in " + shownTexts(settings), list != null);
        return list;
    }

    /**
     * Lets the program's clock run a second at a time until the rows of the list with that title stay the same
     * for a second, as a user sees the screen settle: the list takes its presenter's new rows at most once a
     * second, and a tap on a row about to be replaced matches none of the presenter's rows.
     */
    private ListView settle(String title) throws Exception {
        List<Integer> rows = new ArrayList<>();
        waitFor("the rows of " + title + " settled", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<Integer> now = new ArrayList<>();
            ListView list = listWith(title);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                now.add(System.identityHashCode(list.getAdapter().getItem(i)));
            }
            boolean settled = now.equals(rows);
            rows.clear();
            rows.addAll(now);
            return settled;
        });
        return find(settings.getWindow().getDecorView(), title);
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EntryItem && title.equals(((EntryItem) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private static ListView find(View view, String title) {
        if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null && position((ListView) view, title) >= 0) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
