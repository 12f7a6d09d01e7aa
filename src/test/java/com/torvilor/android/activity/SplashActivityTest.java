package com.torvilor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvilor.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void notificationTargetHandsItsExtrasToTheLogInScreen() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).create().get();

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY", false));
        assertTrue(splash.isFinishing());
    }
}
