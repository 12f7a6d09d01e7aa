/*
 * Opens one day in the library, taps its doorbell clip and checks the player that starts. Its
 * pager must hold that day's three clips, the tapped clip must be an audio page showing its title,
 * time and length, and the clip must play. Moving the pager to the last page must bring a video
 * page, pause the first page's session and let the video play. page() and play() are shared by
 * both halves.
 */
package com.torvilor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.library.LibraryScreenTest;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

import java.util.Arrays;

import tv.danmaku.ijk.media.widget.AudioRecordingViewLayout;
import tv.danmaku.ijk.media.widget.RecordingViewLayout;
import tv.danmaku.ijk.media.widget.RecordingViewPager;
import tv.danmaku.ijk.media.widget.RecordingViewPagerAdapter;
import tv.danmaku.ijk.media.widget.VideoRecordingViewLayout;

public class RecordingViewActivityTest extends CloudTestBase {

    private static RecordingViewLayout page(RecordingViewPager pager, int position) {
        // The adapter keeps its instantiated pages in a map keyed by the position as a string, and
        // the page layout is each container's first child. A page that was never instantiated
        // gives null here and fails the test.
        return (RecordingViewLayout) ((RecordingViewPagerAdapter) pager.getAdapter()).getmapInstantiatedViews().get(String.valueOf(position)).getChildAt(0);
    }

    private static void play(RecordingViewLayout page) throws Exception {
        tap(page.getBtnPlay());
        // The clip counts as playing only when its controller's session reports PLAYING, not when
        // the button is tapped.
        waitFor("the clip playing", () -> page.getController().getSession().getState() == BasePlayerSession.State.PLAYING);
    }

    @Test
    public void aTappedClipPlaysOnItsPageAndASwipePlaysTheDaysNextOne() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        LibraryScreenTest.openLibraryTab(main);
        View library = main.getWindow().getDecorView();
        LibraryScreenTest.tap(library, "13");
        waitFor("the 13th's clips", () -> shownTexts(main).containsAll(Arrays.asList("Doorbell", "Front Yard")));
        LibraryScreenTest.tap(library, "Doorbell");

        RecordingViewActivity player = open(RecordingViewActivity.class, waitForStarted(main, RecordingViewActivity.class));
        RecordingViewPager pager = player.findViewById(R.id.recording_view_pager);
        waitFor("the day's clips", () -> pager.getAdapter() != null);
        // The 13th holds three clips, so the pager has positions 0 to 2.
        assertEquals(3, pager.getAdapter().getCount());
        RecordingViewLayout call = page(pager, pager.getCurrentItem());
        assertTrue(call instanceof AudioRecordingViewLayout);
        assertTrue(shownTexts(player).containsAll(Arrays.asList("Doorbell", "8:53 AM | Dec 13, 2026", "0:08")));
        play(call);

        // Newest first: the Front Yard video of 2:05 AM is the day's last page.
        pager.setCurrentItem(2, false); // in place at once: the pager's slide, drawn frame by frame, does not run here
        RecordingViewLayout video = page(pager, 2);
        assertTrue(video instanceof VideoRecordingViewLayout);
        // Leaving a page pauses its session; the first clip must reach PAUSED before the video is
        // played.
        waitFor("the call paused", () -> call.getController().getSession().getState() == BasePlayerSession.State.PAUSED);
        play(video);
    }
}
