/*
 * Email-first entry screen for account setup. The Next button is disabled until the email field
 * reports valid input. A tap checks the field again, shows a wait dialog, disables the button and
 * asks HttpApi whether the email is in use. The async callback then opens one of three screens:
 * registration for a free email, or one of two sign-in screens for a taken one. The typed email is
 * passed along as an extra.
 */
package com.torvilor.android.setup.sso;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.EditTextHintMaterial;

public class SetupNetgearAccountGetStarted extends SetupBase {
    private EditTextHintMaterial mEditEmail;
    private View mNextButton;

    /**
     * Runs after checkEmailUsage finishes and undoes the wait dialog and button lock set in the
     * click handler. The error message is not read, so every response opens one of the three
     * screens. A free email goes to registration. A taken email with a status of 0 goes to the
     * plain sign-in screen, and any other value goes to the alternate sign-in screen.
     */
    private IAsyncResponseProcessor mEmailAsyncResponseProcessor = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean isFree, int isArlo, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
            mNextButton.setEnabled(true);

            Intent intent;
            if (isFree) {
                intent = new Intent(SetupNetgearAccountGetStarted.this, SetupNetgearAccountRegistration.class);

            } else {
                if (isArlo == 0) {
                    intent = new Intent(SetupNetgearAccountGetStarted.this, SetupNetgearAccountSignin.class);
                } else {
                    intent = new Intent(SetupNetgearAccountGetStarted.this, SetupNetgearAccountArloSignin.class);
                }

            }

            // The sign-in screen reads this same extra key; if it is present, it prefills and
            // locks its email field.
            intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", mEditEmail.getText());
            startActivity(intent);

        }
    };

    @Override
    public SetupScreen getSetupScreen() {
        // The empty SetupField array means this screen declares no setup fields; validation is
        // done by the widgets below.
        return new SetupScreen(null, null, null, R.string.share_client_label_get_started,
                R.layout.setup_netgear_account_get_started, null, new SetupField[]{});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEditEmail = (EditTextHintMaterial) findViewById(R.id.system_setup_netgear_account_edit_email);
        mNextButton = findViewById(R.id.setup_netgear_account_next);
        // Starts disabled so a blank form can't be submitted; the text watcher below turns it on
        // once the input is valid.
        mNextButton.setEnabled(false);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field gets the "cannot be blank" message, and a non-empty but invalid
                // one gets the username validation message. Only input that passes both checks
                // reaches the network.
                if (mEditEmail.isEmpty()) {
                    mEditEmail.displayError(getString(R.string.error_generic_field_cannot_be_blank));

                } else if (!mEditEmail.isInputValid()) {
                    mEditEmail.displayError(getString(R.string.error_validation_username));

                } else {
                    AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountGetStarted.this);
                    // Disabled during the request to block duplicate checks; the response callback
                    // re-enables it.
                    mNextButton.setEnabled(false);

                    HttpApi.getInstance().checkEmailUsage(mEditEmail.getText(), SetupNetgearAccountGetStarted.this, mEmailAsyncResponseProcessor);
                }
            }
        });

        mEditEmail.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit, so deleting back to invalid text disables Next
                // again.
                mNextButton.setEnabled(mEditEmail.isInputValid());
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }
}
