/*
 * First step of account creation: the user types an email address, and Continue is enabled only
 * while the address is valid. Pressing Continue asks HttpApi whether the address is in use; during
 * the check a progress indicator replaces the button and the field is disabled. The usage result
 * picks the next step through the host activity: registration, a password prompt, or login as an
 * existing user. A failed check reports the error and leaves the form editable.
 */
package com.torvilor.android.setupnew.createaccount;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.EmailUsageCallback;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;

public class CreateAccountEmailFragment extends BaseCreateAccountFragment {

    /**
     * Address from the last completed check. It is kept on the fragment so the field is refilled
     * when the view is rebuilt, such as on returning to this screen with Back.
     */
    private String mEmail;

    private EditTextHintMaterial mEmailEditText;
    private ArloButton mContinueButton;

    private AsyncTask mEmailCheckTask;

    private View mProgressBar;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        mEmailEditText = (EditTextHintMaterial) v.findViewById(R.id.create_account_email_edittext);
        if (mEmail != null) {
            mEmailEditText.setText(mEmail);
        }
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateContinueButton();
            }
        });
        mEmailEditText.requestFocusIntoEditText();

        // Relies on the fragment being attached to a create-account host, since
        // getBaseCreateAccountActivity returns null otherwise.
        getBaseCreateAccountActivity().showSoftKeyboard();

        ArloTextView createTextView = (ArloTextView) v.findViewById(R.id.create_account_email_title_textview);
        createTextView.setTypeface(AppTypeface.BOLD);

        mContinueButton = (ArloButton)v.findViewById(R.id.create_account_email_continue_button);
        mContinueButton.setOnClickListener(v1 -> onEmailEntered(mEmailEditText.getText()));

        mProgressBar = v.findViewById(R.id.create_account_email_progressbar);

        updateContinueButton();

        return v;
    }

    private void onEmailEntered(final String email) {
        onLoading(true);

        // The task is kept so that onStop can cancel a check that is still running.
        mEmailCheckTask = HttpApi.getInstance().checkEmailUsage(email, new EmailUsageCallback() {
            @Override
            public void onEmailUsageChecked(int emailUsage) {
                // Cleared first so the fragment records that no check is pending.
                mEmailCheckTask = null;
                onLoading(false);

                handleEmailStatus(email, emailUsage);
            }

            @Override
            public void onEmailUsageCheckFailed(String error) {
                onLoading(false);

                mEmailCheckTask = null;

                VuezoneModel.reportUIError(null, error);
            }
        });
    }

    private void onLoading(boolean activated) {
        mContinueButton.setVisibility(activated ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(activated ? View.VISIBLE : View.GONE);

        mEmailEditText.setEnabled(!activated);
    }

    private void updateContinueButton() {
        mContinueButton.setEnabled(mEmailEditText.isInputValid());
    }

    /**
     * FREE means a new address, USED_SSO means already registered with NETGEAR, USED_ARLO means it
     * already has an account. Any other value leaves the user here with no message, with the
     * progress indicator already hidden.
     */
    private void handleEmailStatus(String email, int emailStatus) {
        // Stored even for an unhandled status, so the address survives a rebuild of the view.
        mEmail = email;
        switch (emailStatus) {
            case EmailUsageCallback.FREE:     //Go on to account registration.
                Bundle bundle = new Bundle(1);
                bundle.putString("com.torvilor.android.ACCOUNT_EMAIL", email);
                getBaseCreateAccountActivity().nextFragment(CreateAccountRegistrationFragment.class, bundle);
                break;
            case EmailUsageCallback.USED_SSO:     //Email is already registered with NETGEAR. Ask for Netgear password.
                Bundle bundle2 = new Bundle(1);
                bundle2.putString("com.torvilor.android.ACCOUNT_EMAIL", email);
                getBaseCreateAccountActivity().nextFragment(CreateAccountNetgearFragment.class, bundle2);
                break;
            case EmailUsageCallback.USED_ARLO:     //Email already has an account. Send the user to login.
                ((CreateAccountActivity)getBaseCreateAccountActivity()).loginExistingUser(email);
                break;
            default:
                break;
        }
    }

    @Override
    int getLayoutResource() {
        return R.layout.create_account_email_fragment;
    }

    @NonNull
    @Override
    public String getTitle() {
        // An empty title is passed to the host in onStart.
        return "";
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mEmailCheckTask != null) {
            mEmailCheckTask.cancel(true);
            mEmailCheckTask = null;
        }
        // Resets the form in case the fragment stops while a check is in flight.
        onLoading(false);
    }
}
