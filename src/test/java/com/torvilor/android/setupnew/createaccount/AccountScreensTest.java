package com.torvilor.android.setupnew.createaccount;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import com.torvilor.android.R;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.widget.EditTextHintMaterial;

import org.junit.Test;

/** The account screens that open from the log-in screen: forgotten password, new account, partner account, e-mail change. */
public class AccountScreensTest extends CloudTestBase {

    private static Fragment shown(android.app.Activity screen) {
        return screen.getFragmentManager().findFragmentById(R.id.tabcontent);
    }

    @Test
    public void forgottenPasswordSendsTheResetMail() throws Exception {
        MainActivity logIn = openLogInScreen(EMAIL, "");
        logIn.findViewById(R.id.textViewSetup).performClick();
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, waitForStarted(logIn, ForgotPasswordActivity.class));
        waitFor("e-mail step", () -> shown(forgot) instanceof ForgotPasswordEmailFragment);
        System.out.println(shownTexts(forgot));
        assertTrue(shownTexts(forgot).contains(EMAIL));
        forgot.findViewById(R.id.forgot_password_email_send_button).performClick();
        waitFor("sent", () -> shown(forgot) instanceof ForgotPasswordEmailSentFragment);
        System.out.println(shownTexts(forgot));
    }

    private static void type(android.app.Activity screen, int field, String text) {
        ((EditTextHintMaterial) screen.findViewById(field)).setText(text);
    }

    @Test
    public void newAccountIsRegisteredConfirmedAndGoesOnToAddingADevice() throws Exception {
        MainActivity logIn = openLogInScreen("", "");
        logIn.findViewById(R.id.buttonNew).performClick();
        CreateAccountActivity create = open(CreateAccountActivity.class, waitForStarted(logIn, CreateAccountActivity.class));
        waitFor("e-mail step", () -> shown(create) instanceof CreateAccountEmailFragment);
        System.out.println(shownTexts(create));
        type(create, R.id.create_account_email_edittext, "new@example.com");
        create.findViewById(R.id.create_account_email_continue_button).performClick();
        waitFor("registration", () -> shown(create) instanceof CreateAccountRegistrationFragment);
        System.out.println(shownTexts(create));
        type(create, R.id.create_account_registration_first_name_edittext, "Nia");
        type(create, R.id.create_account_registration_last_name_edittext, "New");
        type(create, R.id.create_account_registration_password_edittext, "N3wPass!");
        type(create, R.id.create_account_registration_reenter_password_edittext, "N3wPass!");
        create.findViewById(R.id.create_account_registration_toc_checkbox).performClick();
        create.findViewById(R.id.create_account_registration_continue_button).performClick();
        VerifyEmailActivity verify = open(VerifyEmailActivity.class, waitForStarted(create, VerifyEmailActivity.class));
        waitFor("token", () -> verify.findViewById(R.id.verify_email_buttons).isShown());
        System.out.println(shownTexts(verify));
        verify.findViewById(R.id.verify_email_resend_button).performClick();
        waitFor("mail sent", () -> verify.findViewById(R.id.verify_email_buttons).isShown());
        verify.findViewById(R.id.verify_email_continue_button).performClick();
        MainActivity signIn = open(MainActivity.class, waitForStarted(verify, MainActivity.class));
        com.torvilor.android.setupnew.SetupActivity setup = open(com.torvilor.android.setupnew.SetupActivity.class, waitForStarted(signIn, com.torvilor.android.setupnew.SetupActivity.class));
        System.out.println(shownTexts(setup));
    }
}
