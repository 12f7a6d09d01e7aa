/*
 * Builds the account registration form. It reads the email and an optional password from the
 * fragment arguments. Text watchers keep the password validator, the mismatch error and the
 * continue button in step with the inputs, and HTML links in two labels are turned into in-app
 * popups. Continue calls register, which locks the form through onLoading, sends the trimmed
 * names, the password and the promotional choice through HttpApi, and on success hands the email
 * and password to the hosting CreateAccountActivity. The pending request is kept in mRegisterTask
 * so that onStop can cancel it and unlock the form.
 */
package com.torvilor.android.setupnew.createaccount;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.setupnew.widgets.PopupWebDialog;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SimpleTextWatcher;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;
import com.torvilor.android.widget.PasswordValidationView;

public class CreateAccountRegistrationFragment extends BaseCreateAccountFragment {

    private ScrollView mScrollView;
    private EditTextHintMaterial mFirstNameEditText;
    private EditTextHintMaterial mLastNameEditText;
    private EditTextHintMaterial mEmailEditText;
    private EditTextHintMaterial mPasswordEditText;
    private EditTextHintMaterial mReenterPasswordEditText;
    private PasswordValidationView mPasswordValidationView;
    private CheckBox mTocCheckBox;
    private CheckBox mPromotionalCheckBox;
    private ArloButton mContinueButton;
    private View mProgressBar;
    /**
     * True while a registration request is pending; onLinkClick checks it so that link taps are
     * ignored during that time.
     */
    private boolean isLoading = false;

    /**
     * Handle to the pending register request; null when none is running, and cleared both by the
     * callback and by onStop.
     */
    private AsyncTask mRegisterTask;

    private String mEmail;
    /**
     * When non-null, the password fields are hidden, updateContinueButton skips the password
     * checks, and register sends this value instead of typed text.
     */
    private String mPassword; // may be passed in the arguments

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be created with a
        // bundle holding the email key; the password key is optional.
        mEmail = getArguments().getString("com.torvilor.android.ACCOUNT_EMAIL");
        if (getArguments().containsKey("com.torvilor.android.ACCOUNT_PASSWORD")) {
            mPassword = getArguments().getString("com.torvilor.android.ACCOUNT_PASSWORD");
        }

        mScrollView = (ScrollView) view.findViewById(R.id.create_account_registration_scrollview);
        mFirstNameEditText = (EditTextHintMaterial) view.findViewById(R.id.create_account_registration_first_name_edittext);
        mLastNameEditText = (EditTextHintMaterial) view.findViewById(R.id.create_account_registration_last_name_edittext);
        mEmailEditText = (EditTextHintMaterial) view.findViewById(R.id.create_account_registration_email_edittext);
        mPasswordEditText = (EditTextHintMaterial) view.findViewById(R.id.create_account_registration_password_edittext);
        mReenterPasswordEditText = (EditTextHintMaterial) view.findViewById(R.id.create_account_registration_reenter_password_edittext);
        mPasswordValidationView = (PasswordValidationView) view.findViewById(R.id.create_account_registration_password_validator);
        mPromotionalCheckBox = (CheckBox) view.findViewById(R.id.create_account_registration_promotional_checkbox);
        mTocCheckBox = (CheckBox) view.findViewById(R.id.create_account_registration_toc_checkbox);

        ArloTextView hintTextView = (ArloTextView) view.findViewById(R.id.create_account_registration_hint_textview);
        hintTextView.setText(setupLinks(getString(R.string.setup_acct_footnote_i_understand)));
        hintTextView.setMovementMethod(LinkMovementMethod.getInstance());
        ArloTextView tocTextView = (ArloTextView) view.findViewById(R.id.create_account_registration_toc_textview);
        tocTextView.setText(setupLinks(getString(R.string.setup_acct_label_i_understand)));
        tocTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mContinueButton = (ArloButton) view.findViewById(R.id.create_account_registration_continue_button);
        mProgressBar = view.findViewById(R.id.create_account_registration_progressbar);

        // populate email
        mEmailEditText.setText(mEmail);
        // The email is shown read-only, and onLoading never re-enables this field.
        mEmailEditText.setEnabled(false);

        mPasswordEditText.setOnFocusChangeListener((v, hasFocus) -> {
            mPasswordValidationView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            // The delayed scroll by the validator's measured height lets a layout pass measure the
            // newly visible view first; scrolling at once could use a stale height.
            if (hasFocus) {
                mPasswordValidationView.update(mPasswordEditText.getText());
                // Move the screen to show the validator view
                mScrollView.postDelayed(() -> mScrollView.smoothScrollBy(0, mPasswordValidationView.getMeasuredHeight()), 100);
            }
        });

        mPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                mPasswordValidationView.update(s.toString());
                // A mismatch is flagged only once the re-entry field has text, so typing the first
                // password alone shows no error; an equal or empty re-entry clears it.
                if (!mReenterPasswordEditText.isEmpty() &&
                        !mReenterPasswordEditText.getText().equals(s.toString())) {
                    mReenterPasswordEditText.displayError(getString(R.string.setup_netgear_sso_error_passwords_not_match));
                } else {
                    mReenterPasswordEditText.displayError(null);
                }
            }
        });

        mReenterPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the watcher above, this check also runs when the field is emptied, so
                // clearing the re-entry while a password is set shows the mismatch error.
                if (!mReenterPasswordEditText.getText().equals(mPasswordEditText.getText())) {
                    mReenterPasswordEditText.displayError(getString(R.string.error_validation_password_mismatch));
                } else {
                    mReenterPasswordEditText.displayError(null);
                }
            }
        });

        // One shared watcher re-evaluates the continue button after any name or password edit; the
        // terms checkbox listener below does the same when its check state changes.
        final SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateContinueButton();
            }
        };

        mFirstNameEditText.addTextChangedListener(watcher);
        mLastNameEditText.addTextChangedListener(watcher);
        mPasswordEditText.addTextChangedListener(watcher);
        mReenterPasswordEditText.addTextChangedListener(watcher);

        if (mPassword != null) {
            mPasswordEditText.setVisibility(View.GONE);
            mReenterPasswordEditText.setVisibility(View.GONE);
        }

        mTocCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateContinueButton();
        });

        mContinueButton.setOnClickListener(v -> register());

        // Focuses the first name and evaluates the button once, so its initial state matches the
        // inputs before any edit.
        mFirstNameEditText.requestFocusIntoEditText();
        getBaseCreateAccountActivity().showSoftKeyboard();
        updateContinueButton();

        return view;
    }

    @Override
    @NonNull
    String getTitle() {
        return getString(R.string.setup_acct_title_create_arlo_account);
    }

    @Override
    int getLayoutResource() {
        return R.layout.create_account_registration_fragment;
    }

    /**
     * Html.fromHtml yields a URLSpan for each a tag, and each one is swapped for a ClickableSpan
     * so that taps reach onLinkClick instead of opening the href as a URL.
     */
    private SpannableStringBuilder setupLinks(String text) {
        // Un-escapes "&lt;" so escaped tags in the resource become real HTML. For example, "&lt;a
        // href=\"toc\">Terms&lt;/a>" becomes "<a href="toc">Terms</a>".
        final Spanned htmlSpanned = Html.fromHtml(text.replace("&lt;", "<"));
        final SpannableStringBuilder ssb = new SpannableStringBuilder(htmlSpanned);
        URLSpan[] spans = ssb.getSpans(0, htmlSpanned.length(), URLSpan.class);
        for (URLSpan span : spans) {
            makeLinkClickable(ssb, span);
        }
        return ssb;
    }

    /**
     * Span start, end and flags are read before removeSpan, because a detached span reports -1 for
     * its position; the new span then covers the same range.
     */
    private void makeLinkClickable(SpannableStringBuilder ssb, URLSpan span) {
        int start = ssb.getSpanStart(span);
        int end = ssb.getSpanEnd(span);
        int flags = ssb.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                onLinkClick(span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the default link styling, such as the underline, and then the
                // color is overridden with a fixed color resource.
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(getActivity(), R.color.arlo_black));
            }
        };
        ssb.setSpan(clickable, start, end, flags);
        ssb.removeSpan(span);
    }

    private void onLinkClick(String link) {
        if (isLoading) {
            return;
        }

        // Hrefs are short keys rather than URLs: "toc" opens the terms page and "pp" the policy
        // page, both under the AppSingleton base URL; any other key does nothing. The terms URL
        // carries the current time as t, so each opening requests a different URL.
        switch (link) {
            case "toc":
                PopupWebDialog.newInstance(null, AppSingleton.getInstance().getVuezoneUrl() + "/termsAndConditions?t=" + System.currentTimeMillis())
                        .show(getFragmentManager(), PopupWebDialog.class.getSimpleName());
                break;
            case "pp":
                PopupWebDialog.newInstance(null, AppSingleton.getInstance().getVuezoneUrl() + "/policy")
                        .show(getFragmentManager(), PopupWebDialog.class.getSimpleName());
                break;
        }
    }

    /**
     * Continue is enabled only when both names pass validation and are non-blank after trimming,
     * the terms box is checked, and either a password was supplied or the typed one is non-empty,
     * valid and equal to the re-entry. For example, a first name of two spaces trims to empty and
     * keeps the button disabled.
     */
    private void updateContinueButton() {
        final boolean enable = mFirstNameEditText.isInputValid()
                && !mFirstNameEditText.getText().trim().isEmpty()
                && mLastNameEditText.isInputValid()
                && !mLastNameEditText.getText().trim().isEmpty()
                && mTocCheckBox.isChecked()
                && (mPassword != null ||
                (!mPasswordEditText.isEmpty()
                        && mPasswordEditText.isInputValid()
                        && mPasswordEditText.getText().equals(mReenterPasswordEditText.getText())));
        mContinueButton.setEnabled(enable);
    }

    /**
     * While loading, the continue button is replaced by the progress bar, so it cannot be pressed
     * a second time.
     */
    private void onLoading(boolean loading) {
        isLoading = loading;
        mFirstNameEditText.setEnabled(!loading);
        mLastNameEditText.setEnabled(!loading);
        mPasswordEditText.setEnabled(!loading);
        mReenterPasswordEditText.setEnabled(!loading);
        mTocCheckBox.setEnabled(!loading);
        mPromotionalCheckBox.setEnabled(!loading);
        mContinueButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void register() {
        onLoading(true);

        // A password from the arguments takes precedence over the hidden field.
        final String password = mPassword != null ? mPassword : mPasswordEditText.getText();

        mRegisterTask = HttpApi.getInstance().register(
                mEmail,
                password,
                mFirstNameEditText.getText().trim(),
                mLastNameEditText.getText().trim(),
                mPromotionalCheckBox.isChecked(),
                (success, errorCode, errorMessage) -> {
                    mRegisterTask = null;
                    // On success the form stays locked while the activity moves on; on failure it
                    // is unlocked and the error message is reported.
                    if (success) {
                        onRegistered(mEmail, password);
                    } else {
                        onLoading(false);
                        VuezoneModel.reportUIError(null, errorMessage);
                    }
                });
    }

    /**
     * The hosting activity must be a CreateAccountActivity, or this cast throws.
     */
    private void onRegistered(String email, String password) {
        ((CreateAccountActivity) getBaseCreateAccountActivity()).onRegistrationFinished(email, password);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending request and unlocks the form, so returning to the screen shows
        // editable fields rather than a progress bar.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
            mRegisterTask = null;
        }
        onLoading(false);
    }

}
