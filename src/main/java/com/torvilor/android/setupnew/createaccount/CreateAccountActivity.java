/*
 * Starts the account-creation flow on a fresh launch and provides the exits from it. When the
 * launching intent carries both an email and a password, the flow opens the registration step
 * directly; otherwise it opens the email step. loginExistingUser and onRegistrationFinished each
 * replace the whole task with the next screen.
 */
package com.torvilor.android.setupnew.createaccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvilor.android.main.MainActivity;

import java.util.Locale;

/**
 * Container Activity for the account creation fragments.
 * Starts with registration when email and password are given, otherwise with the email step.
 */
public class CreateAccountActivity extends BaseCreateAccountFragmentsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the shown fragment and the back stack, so
        // adding the first fragment again would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        if (getIntent().hasExtra("com.torvilor.android.ACCOUNT_EMAIL") && getIntent().hasExtra("com.torvilor.android.ACCOUNT_PASSWORD")) {
            Bundle args = new Bundle(2);
            args.putString("com.torvilor.android.ACCOUNT_EMAIL", getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL"));
            args.putString("com.torvilor.android.ACCOUNT_PASSWORD", getIntent().getStringExtra("com.torvilor.android.ACCOUNT_PASSWORD"));
            nextFragment(CreateAccountRegistrationFragment.class, args);
        } else {
            nextFragment(CreateAccountEmailFragment.class, null);
        }
    }

    /**
     * Passes only the lower-cased email and a flag marking an existing account; no password is
     * sent.
     */
    public void loginExistingUser(String email) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", email.toLowerCase(Locale.ROOT));
        intent.putExtra("com.torvilor.android.FROM_REGISTRATION_EXISTING_ACCOUNT", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    /**
     * The verification screen is told it was reached from a successful registration.
     */
    public void onRegistrationFinished(String email, String password) {
        Intent intent = new Intent(this, VerifyEmailActivity.class);
        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", email.toLowerCase(Locale.ROOT));
        intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", password);
        intent.putExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    /**
     * Builds an intent carrying an email and a password, which makes onCreate skip the email step
     * and open registration.
     */
    public static Intent forNetgearAccount(Context context, String email, String password) {
        Intent intent = new Intent(context, CreateAccountActivity.class);

        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", email);
        intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", password);

        return intent;
    }
}
