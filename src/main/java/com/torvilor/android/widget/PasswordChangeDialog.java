/*
 * Presents a password-change form whose current, new and re-entered password fields each drive the
 * OK button through refresh(), which enables it only when the current and new passwords are
 * non-empty and the re-entry matches. Text watchers show or clear a mismatch error on the re-entry
 * field, and the new-password field feeds every change into a PasswordValidationView that is
 * visible only while that field has focus. Cancel dismisses the dialog. OK passes the current and
 * new passwords to the callback set through setCallback().
 */
package com.torvilor.android.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;

public class PasswordChangeDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "PasswordChangeDialog";

    private EditTextHintMaterial mEditTextCurrentPassword;
    private EditTextHintMaterial mEditTextNewPassword;
    private EditTextHintMaterial mEditTextReenterPassword;
    private PasswordValidationView mValidationView;
    private View mButtonOk;
    private PasswordChangeDialogCallback mCallback;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the dialog window supplied by onCreateDialog hosts the
        // returned view.
        View result = inflater.inflate(R.layout.password_change_dialog,null, false);

        mEditTextCurrentPassword = (EditTextHintMaterial)result.findViewById(R.id.password_change_old);
        mEditTextCurrentPassword.markTextAsSensitive();
        // Edits to the current password only re-evaluate whether OK can be pressed.
        mEditTextCurrentPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });

        mValidationView = (PasswordValidationView)result.findViewById(R.id.password_change_validator);
        // Puts the checklist into its state for an empty password before any text has been typed.
        mValidationView.update("");
        mEditTextNewPassword = (EditTextHintMaterial)result.findViewById(R.id.password_change_password);
        mEditTextNewPassword.markTextAsSensitive();
        // The checklist takes space only while the new-password field is focused. GONE collapses
        // it when focus leaves.
        mEditTextNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mValidationView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        mEditTextReenterPassword = (EditTextHintMaterial)result.findViewById(R.id.password_change_reenter);
        mEditTextReenterPassword.markTextAsSensitive();
        mEditTextReenterPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any difference, including an emptied re-entry while the new password has text,
                // shows the mismatch error. Equal texts clear it.
                if (!mEditTextReenterPassword.getText().equals(mEditTextNewPassword.getText())) {
                    mEditTextReenterPassword.displayError(getString(R.string.error_validation_password_mismatch));
                }else{
                    mEditTextReenterPassword.displayError(null);
                }
                refresh();
            }
        });

        mEditTextNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mValidationView.update(s.toString());
                // Unlike the re-entry watcher, this one flags a mismatch only once the re-entry
                // field holds text. Typing a first new password therefore shows no error on the
                // still-empty confirmation field.
                if(!mEditTextReenterPassword.isEmpty() && !mEditTextReenterPassword.getText().equals(mEditTextNewPassword.getText())) {
                    mEditTextReenterPassword.displayError(getString(R.string.setup_netgear_sso_error_passwords_not_match));
                }else{
                    mEditTextReenterPassword.displayError(null);
                }
                refresh();
            }
        });

        mButtonOk = result.findViewById(R.id.password_change_button_ok);
        mButtonOk.setOnClickListener(this);

        result.findViewById(R.id.password_change_button_cancel).setOnClickListener(this);

        // Sets the button for whatever the fields hold at creation. It must follow the mButtonOk
        // assignment because refresh() dereferences that field.
        refresh();
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            // A window feature has to be requested before content is attached. A failure is only
            // logged, and the dialog is returned as created by the superclass.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch (Exception e){
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.password_change_button_cancel:
                dismiss();
                break;
            case R.id.password_change_button_ok:
                // Without a callback, OK has no effect. This branch never dismisses the dialog, so
                // it stays open after the callback runs.
                if(mCallback!=null){
                    String currentPass = mEditTextCurrentPassword.getText();
                    String password = mEditTextNewPassword.getText();
                    mCallback.onPasswordChange(currentPass, password);
                }
                break;
        }
    }

    private void refresh(){
        // For example, current "a", new "b1" and re-entry "b1" enables OK. An empty current field,
        // or a re-entry of "b", disables it.
        boolean enabled = !mEditTextCurrentPassword.isEmpty() && !mEditTextNewPassword.isEmpty() && mEditTextNewPassword.getText().equals(mEditTextReenterPassword.getText());
        mButtonOk.setEnabled(enabled);
    }

    /**
     * The callback is held only in this field, and it is read each time OK is clicked.
     */
    public void setCallback(PasswordChangeDialogCallback callback) {
        mCallback = callback;
    }
}
