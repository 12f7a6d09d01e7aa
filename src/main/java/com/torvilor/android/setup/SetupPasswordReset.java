/*
 * Screen where a user asks for a password-reset email. The email field enables the reset button as
 * its text becomes valid, and an intent extra can prefill it. Pressing reset checks the address
 * locally and then chains two server calls. The first is an email-usage check; on code 1, its
 * anonymous callback sends the reset request with this activity as the callback, so onHttpFinished
 * below handles only the reset reply. A wait dialog covers both calls, and checkEmailTask holds
 * the pending check so onPause can cancel it.
 */
package com.torvilor.android.setup;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.ValidationUtils;

public class SetupPasswordReset extends AppCompatActivity  implements IAsyncResponseProcessor, IActionClick {
    public final static String TAG = SetupPasswordReset.class.getName();

    /**
     * Set while the email-usage check is in flight, and cleared when it answers or when onPause
     * cancels it; the reset request that follows is not stored here.
     */
    AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> checkEmailTask = null;
    EditTextVerified email;
    ThreeActionsBar bar = new ThreeActionsBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_password_reset);

        final Button buttonReset = (Button) findViewById(R.id.setup_password_reset_btn);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReset();
            }
        });

        // Enable reset button only when the email input is valid
        email = (EditTextVerified) findViewById(R.id.setup_password_reset_email);
        email.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, so the button follows the field's own isInputValid
                    // result.
                    buttonReset.setEnabled(email.isInputValid());
                }
            }
        );

        // A non-empty extra prefills the field and enables the button directly; doReset still
        // checks the text against the email regex before anything is sent.
        String accountEmail = getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL");
        if(accountEmail != null && !accountEmail.isEmpty()) {
            email.setText(accountEmail);
            buttonReset.setEnabled(true);
        }
        else {
            buttonReset.setEnabled(false);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(getString(R.string.password_help_label_reset_password));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Describes this screen for setup code: a title, a layout and one field, the email input
     * checked with the email regex; the navigation targets, next button and gravity are left null.
     */
    public SetupScreen getSetupScreen() {
        return new SetupScreen(
                null,
                null,
                null,
                R.string.password_help_label_reset_password,
                R.layout.setup_password_reset,
                null,
                new SetupField[]{
                        new SetupField(R.id.setup_password_reset_email,  R.string.regexpr_email,                 null,  null)
                }
        );
    }

    void doReset() {

        // Checked again here because the prefill path can enable the button without the watcher's
        // check.
        final String textUserName = email.getText().toString();
        if(!ValidationUtils.isValidString(textUserName, R.string.regexpr_email) ){
            new Alert(this, Alert.ALERT_TYPE.ERROR).show(
                    getString(android.R.string.dialog_alert_title),
                    getString(R.string.error_validation_email) );
        }
        else
        {
            // we check if email exists first, and send reset email on success
            AppSingleton.getInstance().startWaitDialog(this);
            checkEmailTask = HttpApi.getInstance().checkEmailUsage(textUserName, this,
                    new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean succeed, int code, String userData) {
                            // Cleared first so that a later onPause does not cancel a task that
                            // has already answered.
                            checkEmailTask = null;

                            // Code 1 from the usage check means the address is known; any other
                            // code ends in the not-found message.
                            if (code == 1) {
                                // send password reset request and wait for server response
                                AppSingleton.getInstance().stopWaitDialog();
                                AppSingleton.getInstance().startWaitDialog(SetupPasswordReset.this);
                                HttpApi.getInstance().requestPasswordReset(SetupPasswordReset.this, textUserName, SetupPasswordReset.this);
                            }
                            else {
                                AppSingleton.getInstance().stopWaitDialog();
                                // The empty click handler only dismisses the alert, leaving the
                                // user on this screen to try again.
                                new Alert(SetupPasswordReset.this, Alert.ALERT_TYPE.INFO).show(null, getString(R.string.password_help_error_username_not_found), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, null);
                            }
                        }
                    }
            );

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // if email check action is still running on background when onPause happens, make sure we stop dialog and remove callback
        if( checkEmailTask != null ) {
            AppSingleton.getInstance().stopWaitDialog();
            checkEmailTask.cancel(true);
            checkEmailTask = null;
        }
    }

    // implementation of HTTP request response processing callback
    @Override
    public void onHttpFinished(boolean succeed, int code, String userData){
        // Closes the wait dialog opened before the reset request, whatever the outcome; on failure
        // no message is shown.
        AppSingleton.getInstance().stopWaitDialog();

        if(!succeed) {
            return;
        }

        new Alert(this, Alert.ALERT_TYPE.INFO).show(
            null,
            getString(R.string.password_help_label_email_sent),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK on the confirmation leaves this screen.
                    SetupPasswordReset.this.onBackPressed();
                }
            },
            null
        );
    }

    @Override
    public void onTextCmdClick(String txt) {
        // Matches the command by its displayed text, so only a command labelled with the back
        // string navigates.
        if(getString(R.string.activity_back).equals(txt)) {
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Navigation bar item was clicked
        if(id == android.R.id.home) {
            // Every menu item is reported as handled by returning true, but only the up arrow
            // acts.
            super.onBackPressed();
        }
        return true;
    }
}
