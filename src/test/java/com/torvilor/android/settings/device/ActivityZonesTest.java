/*
 * Works the activity zones screen of the camera named Front Yard. One test adds a zone, drags its
 * corner, and swipes its row away. The other turns a zone into an exclusion zone. After each step
 * it checks what the test cloud stored. Every change goes through the screen's save button, and
 * both tests start from the same add-and-save step. Drags are sent as raw touch events with the
 * main looper advanced between moves.
 */
package com.torvilor.android.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torvilor.android.R;

import org.json.JSONArray;
import org.junit.Test;

import java.time.Duration;

/** A camera's activity zones (camera settings → Activity zones): one added, its corner moved over the image, then swiped away. */
public class ActivityZonesTest extends DeviceScreens {

    @Test
    public void aZoneIsAddedMovedAndDeleted() throws Exception {
        View screen = addZone();
        JSONArray zones = zones();
        assertEquals(1, zones.length());
        // A newly added zone is named with the zone label followed by its number, starting at 1.
        assertEquals(text(R.string.camera_settings_label_zone) + " 1", zones.getJSONObject(0).getString("name"));
        // Zone coordinates are stored as fractions of the image, so the first point's x is the
        // zone's left edge between 0 and 1.
        double left = zones.getJSONObject(0).getJSONArray("coords").getJSONObject(0).getDouble("x");

        // The zone's top left corner, dragged a tenth of the image to the right and down, moves its edges.
        View image = screen.findViewById(R.id.settings_arloq_activity_zone_imageview);
        // The fraction is turned into pixels. With a left edge of 0.2 on a 1000 px wide image, the
        // finger goes down at x 200, with y at a tenth of the image height.
        float x = image.getWidth() * (float) left;
        float y = image.getHeight() * 0.1f;
        drag(image, x, y, x + image.getWidth() * 0.1f, y + image.getHeight() * 0.1f);
        save(screen);
        // Dragging a tenth of the width to the right moves the stored left edge by 0.1 (0.2
        // becomes 0.3 in the example), allowing for rounding up to 0.01.
        assertEquals(left + 0.1, zones().getJSONObject(0).getJSONArray("coords").getJSONObject(0).getDouble("x"), 0.01);

        RecyclerView list = screen.findViewById(R.id.settings_activity_zones_list);
        View row = list.getChildAt(0);
        assertEquals(text(R.string.camera_settings_label_zone) + " 1", ((TextView) row.findViewById(R.id.item_activity_zone_name)).getText().toString());
        // The swipe runs right to left across the row, from 90% to 5% of its width.
        drag(list, row.getWidth() * 0.9f, row.getHeight() / 2f, row.getWidth() * 0.05f, row.getHeight() / 2f);
        waitFor("the zone deleted", () -> zones().length() == 0);
        // The cloud entry and the list's adapter are checked separately, since the row disappears
        // on its own schedule.
        waitFor("the row gone", () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aZoneTurnedToExclusionIsSavedAsOne() throws Exception {
        View screen = addZone();

        // The zone's row, chosen, shows its type switch; a tap makes it an exclusion zone.
        RecyclerView list = screen.findViewById(R.id.settings_activity_zones_list);
        // The first tap selects the row so its type switch shows; the second tap, on the newly
        // looked-up child, flips the type.
        tap(list.getChildAt(0));
        tap(list.getChildAt(0).findViewById(R.id.item_activity_zone_type_image));
        save(screen);
        assertEquals("exclusion", zones().getJSONObject(0).getString("zonetype"));
    }

    /** Opens the camera's activity zones, adds a zone and saves; gives the zones' screen. */
    private View addZone() throws Exception {
        openDevice("Front Yard");
        tapRow(text(R.string.camera_settings_label_activity_zones));
        waitUntilLoaded();
        View screen = shown().getView();
        tap(screen.findViewById(R.id.settings_activity_zones_add));
        // The new zone is saved at once, so each test starts with one zone stored on the cloud.
        save(screen);
        return screen;
    }

    private JSONArray zones() throws Exception {
        // The zones are read from the cloud's stored data on every call, so each check sees the
        // latest save.
        return cloud.storedData("activityZones").getJSONArray("3CA7X-100-20000001_4R02CA0000001");
    }

    private static void save(View screen) throws Exception {
        TextView save = screen.findViewById(R.id.three_action_command_right);
        // Saving is allowed only while the button is enabled; a step that changes nothing makes
        // this assertion fail.
        assertTrue("save enabled", save.isEnabled());
        tap(save);
        // The condition always holds, so this only gives the wait one pass before the screen is
        // checked for loading.
        waitFor("sent", () -> true);
        waitUntilLoaded();
    }

    /** A finger put down, moved in steps and lifted. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) throws Exception {
        reach(view);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten moves, each after 20 ms of looper time, so touch handlers see a gradual drag. The
        // moves are in float arithmetic. For example, going from 0 to 100, step 3 is at 30.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            float x = fromX + (toX - fromX) * step / 10;
            float y = fromY + (toY - fromY) * step / 10;
            // Every event keeps the original down time, so the view treats them as one gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        // The extra second lets any animation or delayed handler started by the release finish
        // before checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
