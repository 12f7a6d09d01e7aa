/*
 * End-to-end tests for the account screens reached from the log-in screen. Each test types into
 * fields and taps buttons, waits for the next activity or fragment to appear, and then checks the
 * texts shown. The main path runs from log-in to create account, then to e-mail verification, and
 * on through the main activity to setup; the change-e-mail test starts partway along, at
 * verification. The helpers shown and type read the fragment in the tab content container and fill
 * the material edit fields.
 */
package com.torvilor.android.setupnew.createaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.main.MainActivityLoginTest;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.EditTextHintMaterial;

import org.junit.Before;
import org.junit.Test;

/** The account screens that open from the log-in screen: forgotten password, new account, partner account, e-mail change. */
public class AccountScreensTest extends CloudTestBase {

    /**
     * JUnit runs this before every test in the class, so each test starts after the log-in test's
     * static reset helper has been called.
     */
    @Before
    public void forgetErrorContext() throws Exception {
        MainActivityLoginTest.forgetErrorPopupContext();
    }

    /**
     * Returns null while no fragment sits in R.id.tabcontent. An instanceof check on null is
     * false, so the waitFor conditions below stay unmet until the expected step fragment is
     * attached.
     */
    private static Fragment shown(android.app.Activity screen) {
        return screen.getFragmentManager().findFragmentById(R.id.tabcontent);
    }

    @Test
    public void forgottenPasswordSendsTheResetMail() throws Exception {
        MainActivity logIn = openLogInScreen(EMAIL, "");
        tap(logIn.findViewById(R.id.textViewSetup));
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, waitForStarted(logIn, ForgotPasswordActivity.class));
        waitFor("e-mail step", () -> shown(forgot) instanceof ForgotPasswordEmailFragment);
        // The address given to the log-in screen is expected to carry over into the
        // forgotten-password e-mail step.
        assertTrue(shownTexts(forgot).contains(EMAIL));
        tap(forgot.findViewById(R.id.forgot_password_email_send_button));
        waitFor("sent", () -> shown(forgot) instanceof ForgotPasswordEmailSentFragment);
        // The expected text is the format string with EMAIL filled in, so this checks that the
        // address appears inside the reset instructions.
        assertTrue(shownTexts(forgot).contains(forgot.getString(R.string.forgot_password_info_email_sent_instructions_reset, EMAIL)));
    }

    /**
     * Casts the view to EditTextHintMaterial, so passing the id of any other kind of view throws
     * ClassCastException.
     */
    private static void type(android.app.Activity screen, int field, String text) {
        ((EditTextHintMaterial) screen.findViewById(field)).setText(text);
    }

    @Test
    public void newAccountIsRegisteredConfirmedAndGoesOnToAddingADevice() throws Exception {
        MainActivity logIn = openLogInScreen("", "");
        tap(logIn.findViewById(R.id.buttonNew));
        CreateAccountActivity create = open(CreateAccountActivity.class, waitForStarted(logIn, CreateAccountActivity.class));
        waitFor("e-mail step", () -> shown(create) instanceof CreateAccountEmailFragment);
        type(create, R.id.create_account_email_edittext, "new@example.com");
        tap(create.findViewById(R.id.create_account_email_continue_button));
        waitFor("registration", () -> shown(create) instanceof CreateAccountRegistrationFragment);
        type(create, R.id.create_account_registration_first_name_edittext, "Nia");
        type(create, R.id.create_account_registration_last_name_edittext, "New");
        type(create, R.id.create_account_registration_password_edittext, "N3wPass!");
        // Both password fields get the same value, and the terms checkbox is ticked before
        // continue is tapped.
        type(create, R.id.create_account_registration_reenter_password_edittext, "N3wPass!");
        tap(create.findViewById(R.id.create_account_registration_toc_checkbox));
        tap(create.findViewById(R.id.create_account_registration_continue_button));
        VerifyEmailActivity verify = open(VerifyEmailActivity.class, waitForStarted(create, VerifyEmailActivity.class));
        // The buttons panel becoming visible is taken as the sign that the token step has
        // finished.
        waitFor("token", () -> verify.findViewById(R.id.verify_email_buttons).isShown());
        assertTrue(shownTexts(verify).contains("new@example.com"));
        tap(verify.findViewById(R.id.verify_email_resend_button));
        // After resend, the test waits for the buttons panel to be visible again before tapping
        // continue.
        waitFor("mail sent", () -> verify.findViewById(R.id.verify_email_buttons).isShown());
        tap(verify.findViewById(R.id.verify_email_continue_button));
        MainActivity signIn = open(MainActivity.class, waitForStarted(verify, MainActivity.class));
        SetupActivity setup = open(SetupActivity.class, waitForStarted(signIn, SetupActivity.class));
        // The flow ends on the setup screen's product choice, whose title is looked for among the
        // shown texts.
        waitFor("product choice", () -> shownTexts(setup).contains(setup.getString(R.string.setup_acct_title_select_arlo_device)));
    }

    @Test
    public void anEmailInUseIsSentBackToTheLogIn() throws Exception {
        MainActivity logIn = openLogInScreen("", "");
        tap(logIn.findViewById(R.id.buttonNew));
        CreateAccountActivity create = open(CreateAccountActivity.class, waitForStarted(logIn, CreateAccountActivity.class));
        type(create, R.id.create_account_email_edittext, EMAIL);
        tap(create.findViewById(R.id.create_account_email_continue_button));
        // An address already registered sends the user back to log-in, where the in-use error is
        // shown with the address kept in place.
        MainActivity back = open(MainActivity.class, waitForStarted(create, MainActivity.class));
        assertEquals(back.getString(R.string.login_error_email_already_in_use), MainActivityLoginTest.shownError(back));
        assertTrue(shownTexts(back).contains(EMAIL));
    }

    @Test
    public void aPartnerAccountAtLogInGoesOnToRegistration() throws Exception {
        MainActivity logIn = openLogInScreen("partner@example.com", "Partn3r!");
        tap(logIn.findViewById(R.id.buttonSignIn));
        // findFragmentByTag returns null until the dialog is added, so the cast on the next line
        // happens only after this wait.
        waitFor("account detected", () -> logIn.getFragmentManager().findFragmentByTag("SSO_DETECTED") != null);
        DialogFragment detected = (DialogFragment) logIn.getFragmentManager().findFragmentByTag("SSO_DETECTED");
        tap(detected.getDialog().findViewById(R.id.setup_netgear_account_button_setup));
        CreateAccountActivity create = open(CreateAccountActivity.class, waitForStarted(logIn, CreateAccountActivity.class));
        // Here registration opens without the e-mail step and the partner address is already
        // filled in. Only the names and the terms box are set; no password field is typed.
        waitFor("registration", () -> shown(create) instanceof CreateAccountRegistrationFragment);
        assertTrue(shownTexts(create).contains("partner@example.com"));
        type(create, R.id.create_account_registration_first_name_edittext, "Pat");
        type(create, R.id.create_account_registration_last_name_edittext, "Partner");
        tap(create.findViewById(R.id.create_account_registration_toc_checkbox));
        tap(create.findViewById(R.id.create_account_registration_continue_button));
        VerifyEmailActivity verify = open(VerifyEmailActivity.class, waitForStarted(create, VerifyEmailActivity.class));
        assertTrue(shownTexts(verify).contains("partner@example.com"));
    }

    @Test
    public void theEmailIsChangedWhileItAwaitsConfirmation() throws Exception {
        // The one-element array lets the callback lambda store its success flag. A null entry
        // means the callback has not run yet, which is what the wait below checks.
        final Boolean[] registered = new Boolean[1];
        HttpApi.getInstance().register("new@example.com", "N3wPass!", "Nia", "New", false, (s, c, m) -> registered[0] = s);
        waitFor("registered", () -> registered[0] != null);
        // The verification screen is opened directly from the forEmailPassword intent, bypassing
        // the create-account screens.
        VerifyEmailActivity verify = open(VerifyEmailActivity.class, VerifyEmailActivity.forEmailPassword(
                AppSingleton.getInstance(), "new@example.com", "N3wPass!"));
        waitFor("token", () -> verify.findViewById(R.id.verify_email_buttons).isShown());
        tap(verify.findViewById(R.id.verify_email_change_button));
        ChangeEmailActivity change = open(ChangeEmailActivity.class, waitForStarted(verify, ChangeEmailActivity.class));
        type(change, R.id.create_account_change_email_edittext, "Nia@example.com");
        type(change, R.id.create_account_change_email_password_edittext, "N3wPass!");
        tap(change.findViewById(R.id.create_account_change_email_continue_button));
        VerifyEmailActivity again = open(VerifyEmailActivity.class, waitForStarted(change, VerifyEmailActivity.class));
        waitFor("token", () -> again.findViewById(R.id.verify_email_buttons).isShown());
        assertTrue(shownTexts(again).contains("nia@example.com"));
    }
}
