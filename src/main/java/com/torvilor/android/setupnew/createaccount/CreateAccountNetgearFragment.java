/*
 * Asks for the password belonging to an email address passed in the fragment arguments. The
 * address is shown read-only, and Continue is enabled once the password is non-empty and valid.
 * Pressing Continue verifies the email and password through HttpApi. On success both go in a new
 * argument bundle to the registration fragment; on failure the server message is reported. A
 * pending check is cancelled when the fragment stops.
 */
package com.torvilor.android.setupnew.createaccount;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.SimpleTextWatcher;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;

public class CreateAccountNetgearFragment extends BaseCreateAccountFragment {

    private EditTextHintMaterial mEmailEditText;
    private EditTextHintMaterial mPasswordEditText;
    private ArloButton mContinueButton;

    private String mEmail;

    private AsyncTask mLoginTask;

    private View mProgressBar;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        // Arguments must be present with the email key; the email step supplies them through
        // nextFragment.
        mEmail = args.getString("com.torvilor.android.ACCOUNT_EMAIL");

        mEmailEditText = (EditTextHintMaterial) v.findViewById(R.id.create_account_netgear_email_edittext);
        mEmailEditText.setText(mEmail);
        // The address is fixed at this step. onLoading toggles only the password field, so this
        // field stays disabled.
        mEmailEditText.setEnabled(false);

        mPasswordEditText = (EditTextHintMaterial) v.findViewById(R.id.create_account_netgear_password_edittext);
        mPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateContinueButton();
            }
        });
        mPasswordEditText.requestFocusIntoEditText();

        getBaseCreateAccountActivity().showSoftKeyboard();

        ArloTextView createTextView = (ArloTextView) v.findViewById(R.id.create_account_netgear_title_textview);
        createTextView.setTypeface(AppTypeface.BOLD);

        mContinueButton = (ArloButton)v.findViewById(R.id.create_account_netgear_continue_button);
        mContinueButton.setOnClickListener(v1 -> onPasswordEntered(mPasswordEditText.getText()));

        mProgressBar = v.findViewById(R.id.create_account_netgear_progressbar);

        updateContinueButton();

        return v;
    }

    private void onPasswordEntered(final String password) {
        onLoading(true);

        // The task reference is kept so that onStop can cancel the check.
        mLoginTask = HttpApi.getInstance().checkEmailPassword(mEmail, password, (result, errorCode, errorMessage) -> {
            onLoading(false);
            // Success is decided only by errorCode equal to 1; the result argument is not read.
            if (errorCode == 1) {
                onCredentialsVerified(mEmail, password);
            } else {
                VuezoneModel.reportUIError(null, errorMessage);
            }
        });
    }

    private void onLoading(boolean activated) {
        mContinueButton.setVisibility(activated ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(activated ? View.VISIBLE : View.GONE);

        mPasswordEditText.setEnabled(!activated);
    }

    private void updateContinueButton() {
        mContinueButton.setEnabled(!mPasswordEditText.isEmpty() && mPasswordEditText.isInputValid());
    }

    private void onCredentialsVerified(String email, String netgearPassword) {
        Bundle bundle = new Bundle(2);
        bundle.putString("com.torvilor.android.ACCOUNT_EMAIL", email);
        bundle.putString("com.torvilor.android.ACCOUNT_PASSWORD", netgearPassword);

        // The registration step receives the email and this password under the same keys
        // CreateAccountActivity uses when launched with both.
        getBaseCreateAccountActivity().nextFragment(CreateAccountRegistrationFragment.class, bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
        // Resets the form in case the fragment stops mid-check.
        onLoading(false);
    }

    @Override
    int getLayoutResource() {
        return R.layout.create_account_netgear_fragment;
    }

    @NonNull
    @Override
    public String getTitle() {
        // An empty title is handed to the host in onStart.
        return "";
    }
}
