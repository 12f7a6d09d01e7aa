/*
 * Lets the user enter a new email address and their password; Continue is enabled only when both
 * fields are non-empty and valid. Continue sends a change request through HttpApi, and a progress
 * indicator replaces the button while it runs. Success opens the email verification screen in a
 * fresh task; failure reports the server message. Stopping the activity cancels any pending
 * request and restores the form.
 */
package com.torvilor.android.setupnew.createaccount;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.utils.SimpleTextWatcher;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.EditTextHintMaterial;

import java.util.Locale;

public class ChangeEmailActivity extends BaseCreateAccountActivity {

    private EditTextHintMaterial mEmailEditText;
    private EditTextHintMaterial mPasswordEditText;
    private ArloButton mContinueButton;

    private View mProgressBar;

    /**
     * Non-null only while a change request is pending; cleared by the result callback and by
     * onStop.
     */
    private AsyncTask mChangeEmailTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_email);

        setTitle(R.string.setup_acct_activity_change_email_address);

        mEmailEditText = (EditTextHintMaterial)findViewById(R.id.create_account_change_email_edittext);
        mEmailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateContinueButton();
            }
        });
        mEmailEditText.requestFocusIntoEditText();

        showSoftKeyboard();

        mPasswordEditText = (EditTextHintMaterial)findViewById(R.id.create_account_change_email_password_edittext);
        mPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateContinueButton();
            }
        });

        mContinueButton = (ArloButton)findViewById(R.id.create_account_change_email_continue_button);
        mContinueButton.setOnClickListener(v -> onDataEntered(mEmailEditText.getText(), mPasswordEditText.getText()));

        mProgressBar = findViewById(R.id.create_account_change_email_progressbar);

        enableKeyboardHidingOnTouch();
        updateContinueButton();
    }

    private void onDataEntered(final String mAccountEmail, final String mAccountPassword) {
        onLoading(true);
        // The callback clears the task reference and re-enables the form before either branch, so
        // after a failure the user can edit and retry.
        mChangeEmailTask = HttpApi.getInstance().changeEmail(mAccountPassword, mAccountEmail, this, (result, errorCode, errorMessage) -> {
            mChangeEmailTask = null;
            onLoading(false);
            if (result) {
                onEmailChanged(mAccountEmail, mAccountPassword);
            } else {
                VuezoneModel.reportUIError(null, errorMessage);
            }
        });
    }

    private void onEmailChanged(String newAccountEmail, String newAccountPassword) {
        Intent intent = new Intent(this, VerifyEmailActivity.class);
        // Locale.ROOT keeps lower-casing independent of the device language; the password is
        // passed unchanged.
        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", newAccountEmail.toLowerCase(Locale.ROOT));
        intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", newAccountPassword);
        // The registration-success flag is forwarded only when the launching intent carried it.
        // Otherwise the verification screen sees it as absent rather than false.
        if (getIntent().hasExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS")) {
            intent.putExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", getIntent().getBooleanExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", false));
        }

        // NEW_TASK with CLEAR_TASK discards the current task, so Back from the verification screen
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    private void onLoading(boolean activated) {
        mContinueButton.setVisibility(activated ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(activated ? View.VISIBLE : View.GONE);

        mEmailEditText.setEnabled(!activated);
        mPasswordEditText.setEnabled(!activated);
    }

    private void updateContinueButton() {
        mContinueButton.setEnabled(!mEmailEditText.isEmpty() && mEmailEditText.isInputValid()
                && !mPasswordEditText.isEmpty() && mPasswordEditText.isInputValid());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mChangeEmailTask != null) {
            // Passing true allows a running request to be interrupted; clearing the reference
            // marks nothing as pending.
            mChangeEmailTask.cancel(true);
            mChangeEmailTask = null;
        }
        // Restores the button and fields in case the activity stopped while a request was in
        // flight.
        onLoading(false);
    }
}
