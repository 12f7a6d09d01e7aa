package com.torvilor.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.PopupErrorActivity;
import com.torvilor.android.utils.VuezoneModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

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

    /**
     * The program keeps the application it first saw for its error popups, and whether a popup is
     * up, for the whole process: each test here is a fresh start of the program with its own
     * application, so it forgets both.
     */
    @Before
    public void forgetErrorContext() throws Exception {
        forgetErrorPopupContext();
    }

    public static void forgetErrorPopupContext() throws Exception {
        for (String name : new String[]{"intentError", "contextforError"}) {
            Field field = VuezoneModel.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        VuezoneModel.setBErrorDisplay(false);
    }

    /** Opens the error popup that the screen made the program start, gives its message and closes it. */
    public static String shownError(Activity screen) throws Exception {
        PopupErrorActivity popup = open(PopupErrorActivity.class, waitForStarted(screen, PopupErrorActivity.class));
        String message = ((TextView) popup.findViewById(R.id.textViewContent)).getText().toString();
        popup.findViewById(R.id.popup_error_layout).performClick();
        return message;
    }

    @Test
    public void signInOpensTheMainScreenWithTheCameras() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        assertTrue(VuezoneModel.isLoggedIn());
        assertTrue(shownTexts(main).contains("Back Door"));
    }

    @Test
    public void wrongPasswordKeepsTheLogInScreen() throws Exception {
        MainActivity activity = openLogInScreen(EMAIL, "wrong");
        activity.findViewById(R.id.buttonSignIn).performClick();
        // the refusal is in when the log-in controls, hidden while signing in, show again
        waitFor("refusal", () -> activity.findViewById(R.id.relative_layout_login_view).isShown());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.buttonSignIn).isEnabled());
        assertEquals("Invalid email or password", shownError(activity));
    }

    @Test
    public void anEmptyEmailFieldIsRefusedOnTheLogInScreen() throws Exception {
        MainActivity logIn = openLogInScreen("", PASSWORD);
        logIn.findViewById(R.id.buttonSignIn).performClick();
        assertEquals(logIn.getString(R.string.error_generic_field_cannot_be_blank), shownError(logIn));
        assertTrue(logIn.findViewById(R.id.buttonSignIn).isShown());
    }

    @Test
    public void aLaterStartSignsInWithTheStoredToken() throws Exception {
        signInToMainScreen();
        AppSingleton.getInstance().reset(true);
        MainActivity start = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(start, MainScreenActivity.class));
        waitFor("cameras", () -> shownTexts(main).contains("Front Yard"));
    }

    @Test
    public void updatedTermsAreAcceptedInTheLogInsDialog() throws Exception {
        MainActivity logIn = openLogInScreen("returning@example.com", PASSWORD);
        logIn.findViewById(R.id.buttonSignIn).performClick();
        waitFor("terms dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.dialogButtonAgree).performClick();
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(logIn, MainScreenActivity.class));
        waitFor("cameras", () -> shownTexts(main).contains("Front Yard"));
        assertFalse(terms.isShowing());
        assertEquals(Integer.valueOf(3), VuezoneModel.getCurrentTOCVersion());
    }
}
