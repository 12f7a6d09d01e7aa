package com.torvilor.android.setupnew.createaccount;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.utils.VuezoneModel;

/**
 * Asks the user to confirm the account's email address. It can send the confirmation email again,
 * change the address, and check with the server that the address has been confirmed; then it goes
 * back to MainActivity, which signs in.
 *
 * The server calls need the account's token: either it is given, or it is taken from signing in
 * with the given password, which the server answers for an unconfirmed address with code 2 and the
 * token.
 */
public class VerifyEmailActivity extends BaseCreateAccountActivity {

    private String mEmail;
    private String mPassword;

    private View mProgressBar;
    private View mButtons;

    private AsyncTask mTask;
    private boolean mTokenNeeded;

    public static Intent forEmailToken(Context context, String email, String token) {
        Intent intent = new Intent(context, VerifyEmailActivity.class);
        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", email);
        intent.putExtra("com.torvilor.android.TOKEN", token);
        return intent;
    }

    public static Intent forEmailPassword(Context context, String email, String password) {
        Intent intent = new Intent(context, VerifyEmailActivity.class);
        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", email);
        intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", password);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        setTitle(R.string.status_confirm_email);

        mEmail = getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL");
        mPassword = getIntent().getStringExtra("com.torvilor.android.ACCOUNT_PASSWORD");

        ((TextView) findViewById(R.id.verify_email_address_textview)).setText(mEmail);
        mProgressBar = findViewById(R.id.verify_email_progressbar);
        mButtons = findViewById(R.id.verify_email_buttons);
        findViewById(R.id.verify_email_continue_button).setOnClickListener(v -> checkEmailVerified());
        findViewById(R.id.verify_email_resend_button).setOnClickListener(v -> resendEmail());
        findViewById(R.id.verify_email_change_button).setOnClickListener(v -> changeEmail());

        String token = getIntent().getStringExtra("com.torvilor.android.TOKEN");
        if (token != null) {
            VuezoneModel.setToken(token, false);
        } else if (mPassword != null) {
            fetchToken();
        }
    }

    private void fetchToken() {
        mTokenNeeded = true;
        onLoading(true);
        mTask = HttpApi.getInstance().login(mEmail, mPassword, (success, errorCode, errorMessage) -> {
            mTask = null;
            onLoading(false);
            mTokenNeeded = false;
            if (success) {
                // The address has been confirmed meanwhile.
                onEmailVerified();
            } else if (errorCode == 2) {
                VuezoneModel.setToken(errorMessage, false);
            } else {
                VuezoneModel.reportUIError(null, errorMessage);
            }
        });
    }

    private void resendEmail() {
        onLoading(true);
        mTask = HttpApi.getInstance().confirmUserEmail((success, responseCode, errorMessage) -> {
            mTask = null;
            onLoading(false);
            if (success) {
                Toast.makeText(this, getString(R.string.status_email_confirm_succeeded), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.status_email_confirm_failed) + ":" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkEmailVerified() {
        onLoading(true);
        mTask = HttpApi.getInstance().checkEmailVerified((isSuccess, validEmail, error) -> {
            mTask = null;
            onLoading(false);
            if (Boolean.TRUE.equals(validEmail)) {
                onEmailVerified();
            } else {
                VuezoneModel.reportUIError(null, error != null ? error : getString(R.string.status_confirm_email));
            }
        });
    }

    private void changeEmail() {
        Intent intent = new Intent(this, ChangeEmailActivity.class);
        if (getIntent().hasExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS")) {
            intent.putExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", getIntent().getBooleanExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", false));
        }
        startActivity(intent);
    }

    /**
     * MainActivity signs in with the password when there is one, otherwise with the stored token,
     * and goes on to adding a device after a registration.
     */
    private void onEmailVerified() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", mEmail);
        intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", mPassword);
        intent.putExtra("com.torvilor.android.FROM_EMAIL_VERIFICATION", true);
        intent.putExtra("com.torvilor.android.SUCCESS", true);
        if (getIntent().hasExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS")) {
            intent.putExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", getIntent().getBooleanExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", false));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void onLoading(boolean activated) {
        mButtons.setVisibility(activated ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(activated ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks again for the token when an earlier request for it was cancelled.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mTokenNeeded && mTask == null) {
            fetchToken();
        }
    }

    /**
     * Cancels a pending request, so no answer reaches a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        onLoading(false);
    }
}
