/*
 * Pairs a button label with its click listener; AlertCreator reads both and fills a default label
 * or a dialog-cancelling listener where either is null.
 */
package com.torvilor.android.utils.alert;

import android.content.DialogInterface;

public class AlertButton {

    private String buttonText;
    private DialogInterface.OnClickListener buttonClickListener;

    public AlertButton(String buttonText, DialogInterface.OnClickListener buttonClickListener){
        this.buttonText = buttonText;
        this.buttonClickListener = buttonClickListener;
    }

    public String getButtonText() {
        return buttonText;
    }

    public DialogInterface.OnClickListener getButtonClickListener() {
        return buttonClickListener;
    }
}
