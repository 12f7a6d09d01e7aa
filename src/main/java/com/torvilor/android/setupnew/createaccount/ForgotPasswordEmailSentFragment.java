/*
 * Confirms that reset instructions were sent by showing the instruction text with the argument
 * email in bold. A go-back button finishes the activity, and a resend link repeats the reset
 * request for the same email. Back navigation is disabled and the title is empty.
 */
package com.torvilor.android.setupnew.createaccount;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

/**
 * Email sent confirmation on forgot password activity
 */
public class ForgotPasswordEmailSentFragment extends BaseCreateAccountFragment {

    private ArloTextView mResendButton;

    private String mEmail;

    private AsyncTask mResendTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The email argument is required, since both the description and the resend use it.
        mEmail = getArguments().getString("com.torvilor.android.ACCOUNT_EMAIL");

        ArloTextView title = (ArloTextView) view.findViewById(R.id.forgot_password_title_textview);
        title.setTypeface(AppTypeface.BOLD);

        ArloTextView description = (ArloTextView) view.findViewById(R.id.forgot_password_description_textview);
        String str = getString(R.string.forgot_password_info_email_sent_instructions_reset, mEmail);
        SpannableString spanString = new SpannableString(str);
        // The bold span covers the first occurrence of the email in the formatted text; for
        // example, if it starts at index 8 and is 10 characters long, the span runs from 8 to 18.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf(mEmail), str.indexOf(mEmail) + mEmail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setText(spanString);

        view.findViewById(R.id.forgot_password_go_back_button).setOnClickListener(v -> getBaseCreateAccountActivity().finish());

        mResendButton = (ArloTextView) view.findViewById(R.id.forgot_password_resend_textview);
        mResendButton.setTypeface(AppTypeface.BOLD);
        mResendButton.setOnClickListener(v -> resendEmail(mEmail));

        return view;
    }

    @Override
    protected boolean isBackNavigationEnabled() {
        return false;
    }

    @Override
    @NonNull
    public String getTitle() {
        return "";
    }

    @Override
    int getLayoutResource() {
        return R.layout.forgot_password_email_sent_fragment;
    }

    /**
     * A resend keeps the user on this screen; only a failure gives feedback, through the reported
     * error message.
     */
    private void resendEmail(String email) {
        onResendLoading(true);
        mResendTask = HttpApi.getInstance().requestPasswordReset(getActivity(), email, (success, errorCode, errorMessage) -> {
            mResendTask = null;
            onResendLoading(false);
            if (!success) {
                VuezoneModel.reportUIError("", errorMessage);
            }
        });
    }

    /**
     * While a resend runs, the link is disabled and drawn gray; otherwise it is enabled and green.
     */
    private void onResendLoading(boolean loading) {
        mResendButton.setEnabled(!loading);
        mResendButton.setTextColor(ContextCompat.getColor(getActivity(), loading ? R.color.arlo_gray_inactive : R.color.arlo_green));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending resend and re-enables the link.
        if (mResendTask != null) {
            mResendTask.cancel(true);
            mResendTask = null;
        }
        onResendLoading(false);
    }

}
