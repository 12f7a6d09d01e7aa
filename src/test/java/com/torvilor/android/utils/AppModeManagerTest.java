package com.torvilor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torvilor.android.activity.MainOfflineActivity;
import com.torvilor.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Travel mode: switching to it opens the offline camera screen and is remembered; switching back opens the log-in. */
@RunWith(RobolectricTestRunner.class)
public class AppModeManagerTest {

    @Test
    public void switchingToTravelModeAndBackOpensEachModesScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AppModeManager.getInstance().setAppMode(activity, AppModeManager.AppMode.TRAVEL, true, true);
        assertFalse(AppModeManager.getInstance().isClientOnCloud());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainOfflineActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.torvilor.android.HYBRID_MODE_TRANSITION", false));
        assertTrue(activity.isFinishing());
        assertEquals("TRAVEL", activity.getSharedPreferences(Constants.APP_NAME, 0)
                .getString(Constants.PREFERENCES_NAMES.appMode.name(), null));

        Activity travel = Robolectric.buildActivity(Activity.class).create().get();
        AppModeManager.getInstance().setAppMode(travel, AppModeManager.AppMode.CLOUD, true, false);
        assertTrue(AppModeManager.getInstance().isClientOnCloud());
        assertEquals(MainActivity.class.getName(), shadowOf(travel).getNextStartedActivity().getComponent().getClassName());
    }
}
