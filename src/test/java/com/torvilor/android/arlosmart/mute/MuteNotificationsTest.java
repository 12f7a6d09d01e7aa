/*
 * Mutes notifications from the settings, checks the main screen's banner, then unmutes from the
 * screen the banner opens. Muting taps the mute row in the settings list, then the first option on
 * the bottom sheet. The banner must then show non-empty time text, and a fresh
 * MuteNotificationClient fetch must mark a MuteConfiguration as muted. Tapping the banner reopens
 * settings, where the sheet's last option unmutes. The banner must then hide, and a second fetch
 * must report not muted. pick() does the sheet taps for both halves.
 */
package com.torvilor.android.arlosmart.mute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Muting notifications for a period: the main screen's banner shows the time left until unmuted. */
public class MuteNotificationsTest extends CloudTestBase {

    /** Taps the option of the shown mute sheet at the position. */
    private static void pick(int position) throws Exception {
        waitFor("the mute sheet", () -> ShadowDialog.getLatestDialog() instanceof BaseMuteNotificationsBottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView options = sheet.findViewById(R.id.options_menu_listview);
        // A negative position counts from the end of the options: with five options, -1 gives row
        // 4.
        int row = position < 0 ? options.getAdapter().getCount() + position : position;
        // List rows exist as child views only after layout, so the wait is for the row to be laid
        // out, not for the adapter.
        waitFor("the sheet's options", () -> options.getChildCount() > row);
        tap(options.getChildAt(row));
    }

    @Test
    public void mutedFromSettingsTheBannerShowsTheTimeLeftAndUnmutingClearsIt() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tapMenu(main, R.id.action_settings);
        SettingsFragmentsActivity settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
        String mute = settings.getString(R.string.a960bcc8824ddfd22a1a2958a3f740249);
        waitFor("the mute row", () -> shownTexts(settings).contains(mute));
        // Only rows on screen are child views. Each child is matched to its adapter item through
        // the first visible position; if the mute row is off screen, nothing is tapped and pick
        // then times out.
        ListView list = settings.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView_settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (item instanceof EntryItem && mute.equals(((EntryItem) item).getTitle())) {
                tap(list.getChildAt(i));
                break;
            }
        }
        pick(0); // the first period
        View banner = main.findViewById(R.id.mute_notification_banner);
        TextView timeLeft = main.findViewById(R.id.smartBannerText);
        waitFor("the banner on the main screen", () -> banner.isShown() && timeLeft.length() > 0);
        // A one-element array lets the callback write its result; null means no answer has come
        // yet.
        final Boolean[] muted = new Boolean[1];
        MuteConfiguration stored = new MuteConfiguration();
        // The callback is a Kotlin function type, so it must return kotlin.Unit.INSTANCE.
        new MuteNotificationClient(stored).fetch((result, message) -> {
            muted[0] = result;
            return kotlin.Unit.INSTANCE;
        });
        waitFor("the stand-in's mute", () -> muted[0] != null);
        assertTrue(stored.isMuted());

        tap(banner);
        // Tapping the banner starts the settings again, and pick then finds the mute sheet shown
        // there.
        open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
        pick(-1); // unmute, the last option
        waitFor("the banner gone", () -> !banner.isShown());
        // The result is reset to null so that the wait is for the second fetch's answer, not the
        // first.
        muted[0] = null;
        new MuteNotificationClient(stored).fetch((result, message) -> {
            muted[0] = result;
            return kotlin.Unit.INSTANCE;
        });
        waitFor("the stand-in's mute", () -> muted[0] != null);
        assertFalse(stored.isMuted());
    }
}
