/*
 * Collects the email for a password reset. The field may be pre-filled from arguments, the send
 * button tracks the field's validity, and pressing it locks the field while
 * HttpApi.requestPasswordReset runs. On success the email is passed to
 * ForgotPasswordEmailSentFragment through the activity; on failure the error is reported and the
 * field becomes editable again. mSendTask holds the pending request so that onStop can cancel it.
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

/**
 * Email submission fragment on forgot password activity
 */
public class ForgotPasswordEmailFragment extends BaseCreateAccountFragment {

    private View mProgressBar;
    private ArloButton mSendButton;
    private EditTextHintMaterial mEmailEditText;

    private String mEmail;

    private AsyncTask mSendTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mEmailEditText = (EditTextHintMaterial) view.findViewById(R.id.forgot_password_email_edittext);

        // Arguments are optional here; without them the field starts empty and mEmail stays null
        // until a reset succeeds.
        if (getArguments() != null && getArguments().containsKey("com.torvilor.android.ACCOUNT_EMAIL")) {
            mEmail = getArguments().getString("com.torvilor.android.ACCOUNT_EMAIL");
            mEmailEditText.setText(mEmail);
        }

        mEmailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });

        mEmailEditText.requestFocusIntoEditText();
        getBaseCreateAccountActivity().showSoftKeyboard();

        ArloTextView titleTextView = (ArloTextView) view.findViewById(R.id.forgot_password_email_title_textview);
        titleTextView.setTypeface(AppTypeface.BOLD);

        mSendButton = (ArloButton) view.findViewById(R.id.forgot_password_email_send_button);
        mSendButton.setOnClickListener(v -> onEmailEntered(mEmailEditText.getText()));

        mProgressBar = view.findViewById(R.id.forgot_password_email_progressbar);

        updateSendButton();

        return view;
    }

    @Override
    @NonNull
    public String getTitle() {
        return getString(R.string.setup_netgear_sso_forgot_title_forgot_password);
    }

    @Override
    int getLayoutResource() {
        return R.layout.forgot_password_email_fragment;
    }

    private void onEmailEntered(String email) {
        onLoading(true);

        // The callback clears the task and unlocks the form before branching, so after a failure
        // the field is ready for another try.
        mSendTask = HttpApi.getInstance().requestPasswordReset(getActivity(), email, (success, errorCode, errorMessage) -> {
            mSendTask = null;
            onLoading(false);
            if (success) {
                onEmailSent(email);
            } else {
                VuezoneModel.reportUIError("", errorMessage);
            }
        });
    }

    private void onLoading(boolean loading) {
        // INVISIBLE keeps the button's layout space while the progress bar shows, whereas the idle
        // progress bar uses GONE.
        mSendButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mEmailEditText.setEnabled(!loading);
    }

    private void updateSendButton() {
        // Enabling depends only on the field's own validation.
        mSendButton.setEnabled(mEmailEditText.isInputValid());
    }

    /**
     * Records the email and opens the confirmation screen with the email as its only argument.
     */
    private void onEmailSent(String email) {
        mEmail = email;
        Bundle args = new Bundle(1);
        args.putString("com.torvilor.android.ACCOUNT_EMAIL", email);
        getBaseCreateAccountActivity().nextFragment(ForgotPasswordEmailSentFragment.class, args);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending reset request and restores the idle state.
        if (mSendTask != null) {
            mSendTask.cancel(true);
            mSendTask = null;
        }
        onLoading(false);
    }

}
