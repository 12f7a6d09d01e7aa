/*
 * Drives the main screen's Library tab in a signed-in session. The test opens the tab, picks a
 * calendar day, narrows the clips with the filter dialog, and checks both what the list shows and
 * each camera's new-clip counter. openLibraryTab and tap(View, String) are public static, so other
 * library tests reuse them to reach the list and to tap shown text. find walks the view tree
 * depth-first and skips any view that is not visible. tapFilterRow and openFilter build on find to
 * drive the filter dialog. The filter taps must follow the order in which the dialog's screens
 * appear.
 */
package com.torvilor.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.FilterDialogFragment;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

import java.util.Arrays;

public class LibraryScreenTest extends CloudTestBase {

    /**
     * Unique ids of the two cameras, used to look each one up through DeviceUtils and read its
     * new-clip counter.
     */
    static final String FRONT_YARD = "3CA7X-100-20000001_4R02CA0000001";
    static final String BACK_DOOR = "3CA7X-100-20000001_4R02CA0000002";

    /** Taps the main screen's Library tab and waits until its list has loaded. */
    public static LibraryNewFragment openLibraryTab(MainScreenActivity main) throws Exception {
        // The tab views are the children of the TabLayout's first child, so tab i from getTabAt is
        // child i of that group; the tap below relies on this.
        TabLayout tabs = main.findViewById(R.id.main_screen_tab_layout);
        String label = main.getString(R.string.navigation_label_library);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the label with the tab's CharSequence text, so the text need
            // not be a String.
            if (label.contentEquals(tabs.getTabAt(i).getText())) {
                tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(i));
            }
        }
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back the fragment it finds.
        LibraryNewFragment[] library = new LibraryNewFragment[1];
        // The list counts as loaded only when the fragment is found by its tag, is resumed and has
        // at least one item, so a found but still empty fragment keeps the wait going.
        waitFor("the library's clips", () -> (library[0] = (LibraryNewFragment) main.getSupportFragmentManager().findFragmentByTag(LibraryNewFragment.TAG)) != null
                && library[0].isResumed() && !library[0].items.isEmpty());
        return library[0];
    }

    /** Taps the shown view that shows the text, or its nearest clickable parent. */
    public static void tap(View root, String text) {
        TextView found = find(root, text);
        assertTrue("no " + text + " shown", found != null);
        View target = found;
        // Climbs from the matched TextView to the nearest clickable ancestor. If none is
        // clickable, the climb stops at the top of the tree, whose parent is not a View, and that
        // top view is tapped.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        tap(target);
    }

    private static TextView find(View view, String text) {
        // Returning before the children are visited means an invisible or gone view hides its
        // whole subtree, so text inside a hidden layout never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a plain View ends the loop at once;
        // children are searched in order and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of the filter dialog's list that shows the text. */
    private static void tapFilterRow(ListView list, String text) {
        // Each row is built fresh from the adapter with no view to recycle, so its text can be
        // read even if it is not on screen. The on-screen row at the same index is then tapped
        // through rowAt.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                tap(rowAt(list, i));
                return;
            }
        }
        throw new AssertionError("no filter row " + text);
    }

    /** Opens the library's filter from the main screen's menu and gives its list of rows. */
    private static ListView openFilter(MainScreenActivity main) throws Exception {
        tapMenu(main, R.id.action_filter);
        DialogFragment[] filter = new DialogFragment[1];
        // getDialog stays null until the fragment has created its dialog, so finding the fragment
        // by tag alone is not enough.
        waitFor("the filter", () -> (filter[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(FilterDialogFragment.TAG)) != null
                && filter[0].getDialog() != null);
        return filter[0].getDialog().findViewById(R.id.filter_listview);
    }

    @Test
    public void clipsShowByDayThroughTheCalendarAndTheFilter() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        LibraryNewFragment library = openLibraryTab(main);
        // Right after loading, the list shows a month header, a camera name and a clip time.
        assertTrue(shownTexts(main).containsAll(Arrays.asList("December 2026", "Back Door", "5:10 PM")));
        reach(find(library.getView(), "5:10 PM")); // a clip's row, as wide as the list

        // Searching only inside the calendar view keeps a "12" shown elsewhere on the screen from
        // being tapped.
        tap(library.calendarView, "12");
        waitFor("the 12th's two clips", () -> shownTexts(main).containsAll(Arrays.asList("Front Yard", "3:15 AM", "Back Door", "2:40 PM")));

        ListView rows = openFilter(main);
        // The camera entry leads to a list of cameras; after Back Door is picked, Back returns to
        // the first list so favourites can be added before Done applies both choices.
        tapFilterRow(rows, main.getString(R.string.label_camera));
        tapFilterRow(rows, "Back Door");
        tap(rows.getRootView(), main.getString(R.string.activity_back));
        tapFilterRow(rows, main.getString(R.string.filter_label_favorites));
        tap(rows.getRootView(), main.getString(R.string.activity_done));
        // Only Back Door's favourite at 2:40 PM should remain; Front Yard's clip at 3:15 AM must
        // be gone.
        waitFor("Back Door's favourite clip", () -> shownTexts(main).contains("2:40 PM") && !shownTexts(main).contains("Front Yard"));
        // Seeing a camera's clips clears its new-clip counter.
        waitFor("Back Door's counter cleared", () -> DeviceUtils.getInstance().getCameraByUniqueId(BACK_DOOR).getMediaObjectCount() == 0);
        // Front Yard's counter stays at 3 while Back Door's drops to 0, so the clearing applies
        // per camera.
        assertEquals(3, DeviceUtils.getInstance().getCameraByUniqueId(FRONT_YARD).getMediaObjectCount());

        rows = openFilter(main);
        // The dialog is opened again and vehicles is added to the earlier choices, which leaves no
        // clip, so the empty-state label must show.
        tapFilterRow(rows, main.getString(R.string.filter_label_vehicles));
        tap(rows.getRootView(), main.getString(R.string.activity_done));
        waitFor("the empty state", () -> shownTexts(main).contains(main.getString(R.string.library_label_no_recordings)));
        assertFalse(shownTexts(main).contains("2:40 PM"));
    }
}
