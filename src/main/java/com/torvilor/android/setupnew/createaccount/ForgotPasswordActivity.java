/*
 * Starts the forgot-password flow with ForgotPasswordEmailFragment, forwarding the email extra as
 * its argument when the intent has one.
 */
package com.torvilor.android.setupnew.createaccount;

import android.os.Bundle;

/**
 * Activity for resetting user's password
 */
public class ForgotPasswordActivity extends BaseCreateAccountFragmentsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it.
        if (savedInstanceState != null) {
            return;
        }

        Bundle bundle = null;
        if (getIntent().hasExtra("com.torvilor.android.ACCOUNT_EMAIL")) {
            bundle = new Bundle(1);
            bundle.putString("com.torvilor.android.ACCOUNT_EMAIL", getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL"));
        }
        nextFragment(ForgotPasswordEmailFragment.class, bundle);
    }

}
