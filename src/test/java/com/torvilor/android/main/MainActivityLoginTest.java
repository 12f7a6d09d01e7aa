package com.torvilor.android.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.VuezoneModel;

import android.content.Intent;

import com.torvilor.android.utils.AppSingleton;

import org.junit.After;
import org.junit.Test;

/** Signing in on the launcher's log-in screen. */
public class MainActivityLoginTest extends CloudTestBase {

    /**
     * The event stream's "connected" checks the session 500 ms later and, finding none, restarts the
     * program (System.exit): close the stream and let a pending check run while this test's session stands.
     */
    @After
    public void closeEventStream() throws InterruptedException {
        com.torvilor.android.communication.HttpApi.getInstance().abortSse();
        Thread.sleep(700);
    }

    @Test
    public void signInOpensTheMainScreenWithTheCameras() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        assertTrue(VuezoneModel.isLoggedIn());
        assertTrue(shownTexts(main).contains("Back Door"));
    }

    @Test
    public void wrongPasswordKeepsTheLogInScreen() throws Exception {
        final Boolean[] done = new Boolean[1];
        MainActivity activity = openLogInScreen(EMAIL, "wrong");
        activity.findViewById(R.id.buttonSignIn).performClick();
        // the refusal is in when a second, direct log-in call has come back after it
        com.torvilor.android.communication.HttpApi.getInstance().login(EMAIL, "wrong", (s, c, m) -> done[0] = s);
        waitFor("refusal", () -> done[0] != null);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.buttonSignIn).isEnabled());
    }

    @Test
    public void aLaterStartSignsInWithTheStoredToken() throws Exception {
        signInToMainScreen();
        AppSingleton.getInstance().reset(true);
        MainActivity start = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(start, MainScreenActivity.class));
        waitFor("cameras", () -> shownTexts(main).contains("Front Yard"));
        assertTrue(VuezoneModel.isLoggedIn());
    }
}
