package com.torvilor.android.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.VuezoneModel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/**
 * Signing in on the log-in screen. The main screen is started through a TaskStackBuilder, which Robolectric
 * passes to the system without recording it, so the hand-over is seen as the log-in screen finishing with
 * the session marked logged in (goToApp does both right around the start).
 */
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


    /** The phone reports this app's activity on top of the task list, as it is while the user signs in. */
    private static void appInFront(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private MainActivity signIn(String email, String password) throws InterruptedException {
        // a first start: no session left from another test in this sandbox (its stream closed and its
        // pending session check run first)
        closeEventStream();
        com.torvilor.android.utils.AppSingleton.getInstance().reset(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appInFront(activity);
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.buttonSignIn).performClick();
        return activity;
    }

    @Test
    public void signInWithEmailAndPasswordOpensTheMainScreen() throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        waitFor("main screen", () -> activity.isFinishing() && VuezoneModel.isLoggedIn() && VuezoneModel.getToken() != null);
    }

    @Test
    public void wrongPasswordKeepsTheLogInScreen() throws Exception {
        final Boolean[] done = new Boolean[1];
        MainActivity activity = signIn(EMAIL, "wrong");
        // the refusal is in when a second, direct log-in call has come back after it
        com.torvilor.android.communication.HttpApi.getInstance().login(EMAIL, "wrong", (s, c, m) -> done[0] = s);
        waitFor("refusal", () -> done[0] != null);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.buttonSignIn).isEnabled());
    }
}
