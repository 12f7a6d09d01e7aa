package com.torvilor.android.setup;

import android.text.Editable;
import android.text.TextWatcher;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.ValidationUtils;

//#############################################################################
// class VerifiedTextWatcher
//#############################################################################
public class VerifiedTextWatcher implements TextWatcher {
    /**
     * Logs under EditTextVerified's class name, not this class.
     */
    private static final String TAG = EditTextVerified.class.getName();
    EditTextVerified textField;


    public VerifiedTextWatcher(EditTextVerified textField) {
        super();
        this.textField = textField;
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Only recolours the field and never changes the text. The empty check comes first, so a
     * cleared field shows the default colour even if the regex needs characters. The length check
     * runs before the regex, so overlong input is invalid without matching.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // if no text is provided, set default color
        if( editable.length() == 0) {
            textField.setWidgetColors(true);
        }
        // if max length rule exists and text exceeds it, set invalid color
        else if( textField.maxLength != null && editable.length() > textField.maxLength ) {
            textField.setWidgetColors(false);
        }
        else {
            // If validation throws, the error is only logged and the field keeps its previous
            // colours.
            try {
                if( textField.regExp != null) {
                    textField.setWidgetColors(
                        ValidationUtils.isValidString(editable.toString(), textField.regExp)
                    );
                }
                // if no regex exist, set default color
                else {
                    textField.setWidgetColors(true);
                }
            }
            catch (Exception e) {

                // regular expression is not in correct format
                Log.e(TAG, "Malformed regex. Exception: regExp="+textField.regExp );
            }
        }
    }
}
