package com.torvilor.android.settings.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.testing.CloudTestBase;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device screens of Settings as the user reaches them: signed in, the main screen's menu → Settings
 * → My devices → the device; each tap goes through the rows the screens show, scrolled to as the user
 * scrolls.
 */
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
        tapMenu(main, R.id.action_settings);
        settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
    }

    protected String text(int id, Object... args) {
        return settings.getString(id, args);
    }

    /** The screen shown in Settings' detail pane. */
    protected Fragment shown() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_frgm_right_container);
    }

    /**
     * Waits as CloudTestBase does, the test clock following real time: the settings lists take the
     * presenter's new rows at most once a second (IntermissionHandler), so a list is up to date only
     * as time passes.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long[] last = {System.currentTimeMillis()};
        CloudTestBase.waitFor(what, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.call();
        });
    }

    /** The user looks at the screen for two seconds before touching it (its list has taken the latest rows). */
    private static void look() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Taps the row with that title on the screen shown, and lets the next screen open. Events that
     * came as the user tapped may have given the presenter new rows that the list takes only at the
     * end of its second (IntermissionHandler): the tap went to the row they replace, which the
     * presenter no longer knows, and nothing opened; the user sees the new rows and taps again.
     */
    protected void tapRow(String title) throws Exception {
        look();
        Fragment screen = shown();
        View row = row(title);
        ListView list = (ListView) row.getParent();
        Object tapped = list.getItemAtPosition(list.getPositionForView(row));
        tap(row);
        waitFor("the screen after " + title, () -> true);
        if (shown() == screen) {
            look();
            if (shown() == screen && list.isShown() && position(list, title) >= 0 && list.getItemAtPosition(position(list, title)) != tapped) {
                tap(row(title));
                waitFor("the screen after " + title, () -> true);
            }
        }
    }

    /** The row with that title as the user sees it, its list scrolled to it as the user scrolls. */
    protected View row(String title) throws Exception {
        ListView list = listWith(title);
        View row = rowAt(list, position(list, title));
        assertTrue(title + " not shown", row != null && row.isShown());
        return row;
    }

    /** Whether a list on the screen holds the row with that title, there for the user to scroll to. */
    protected boolean listed(String title) {
        return find(settings.getWindow().getDecorView(), title) != null;
    }

    /** The value the row with that title shows at its side. */
    protected String rowText(String title) throws Exception {
        return ((TextView) row(title).findViewById(R.id.list_item_entry_text)).getText().toString();
    }

    /** Taps the switch of the row with that title. */
    protected void toggle(String title) throws Exception {
        look();
        tap(row(title).findViewById(R.id.list_item_switch));
        waitFor("switch " + title, () -> true);
    }

    /** Goes back one screen, as the back key does. */
    protected void back() throws Exception {
        settings.onBackPressed();
        look();
    }

    /** Waits until the screen has loaded what it asked for (its wait dialog gone). */
    protected static void waitUntilLoaded() throws Exception {
        waitFor("loaded", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a button of the dialog that shows the message. */
    protected static void answer(String message, int button) throws Exception {
        waitFor("the dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
        waitFor("answered", () -> true);
    }

    /** The list showing the row with that title, once the screen shows it. */
    private ListView listWith(String title) throws Exception {
        waitFor("the row " + title, () -> find(settings.getWindow().getDecorView(), title) != null);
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
        return findView(view, ListView.class, list -> list.isShown() && list.getAdapter() != null && position(list, title) >= 0);
    }
}
