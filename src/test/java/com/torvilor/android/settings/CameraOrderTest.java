/*
 * Drives the Settings screens from the main screen to the camera order list, drags the first
 * camera below the next one, and saves. It then checks the Cameras tab for the new order. The long
 * press and drag are built from raw touch events with the main looper's clock advanced by hand.
 * The main screen is paused and resumed so it reflects the saved order.
 */
package com.torvilor.android.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** Settings' camera order: a camera dragged below another is saved and the Cameras tab shows the new order. */
public class CameraOrderTest extends CloudTestBase {

    /** The view of the screen on show in the settings pane. */
    private static View screen(SettingsFragmentsActivity settings) {
        // The settings activity puts each opened screen in its right-hand container, so lookups go
        // through this fragment's view rather than the activity's.
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_frgm_right_container).getView();
    }

    @Test
    public void aCameraDraggedBelowTheNextIsSavedAndTheTabShowsTheNewOrder() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tapMenu(main, R.id.action_settings);
        // Settings opens as a new activity from the menu tap; the test waits for it to start
        // before using it.
        SettingsFragmentsActivity settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
        String title = settings.getString(R.string.system_settings_label_camera_order);
        waitFor("Settings' list", () -> shownTexts(settings).contains(title));
        ListView rows = screen(settings).findViewById(R.id.listView_settings);
        // Only EntryItem rows carry a title, so other adapter items are skipped before the cast.
        // Each row whose title matches is tapped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof EntryItem && title.equals(((EntryItem) rows.getAdapter().getItem(i)).getTitle())) {
                tap(rowAt(rows, i));
            }
        }
        // The wait covers both the list view existing and the first camera's name being shown,
        // since the list fills in after the fragment appears.
        waitFor("the order list", () -> screen(settings).findViewById(R.id.listview_settings_camera_order) != null
                && shownTexts(settings).contains("Front Yard"));

        // Long-press Front Yard and drag it below Back Door.
        ListView order = screen(settings).findViewById(R.id.listview_settings_camera_order);
        // Child 0 is the first visible row, which the wait above showed includes Front Yard.
        View frontYard = order.getChildAt(0);
        reach(frontYard);
        long t = SystemClock.uptimeMillis();
        // The touch lands in the middle of the row. For a row 100 px tall at top 0, y is 50.
        int y = frontYard.getTop() + frontYard.getHeight() / 2;
        order.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Holding for a second of looper time is longer than the platform's long-press timeout, so
        // the list starts a drag rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held: a long press
        // Moving one and a half row heights down from the middle ends on the bottom edge of the
        // next row. In the 100 px example the move goes from 50 to 200. All three events share the
        // same down time, so they read as one gesture.
        order.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y + frontYard.getHeight() * 3 / 2, 0));
        order.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y + frontYard.getHeight() * 3 / 2, 0));
        // The right-hand command button saves the new order.
        tap(screen(settings).findViewById(R.id.three_action_command_right));

        // Saving closes the order screen, so the wait ends once the container no longer holds that
        // fragment.
        waitFor("the new order saved and the list reloaded", () -> !(settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_frgm_right_container) instanceof SettingsCameraOrderFragment));
        // The main screen is paused and resumed on the main thread, as when the user returns to it
        // from Settings.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        });
        waitFor("Back Door before Front Yard on the Cameras tab", () -> {
            List<String> shown = shownTexts(main);
            // If Front Yard is missing, its index is -1 and the comparison fails, so both names
            // must be shown with Back Door first.
            return shown.indexOf("Back Door") >= 0 && shown.indexOf("Back Door") < shown.indexOf("Front Yard");
        });
    }
}
