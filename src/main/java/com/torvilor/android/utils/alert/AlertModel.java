package com.torvilor.android.utils.alert;

import android.content.DialogInterface;

/**
 * What AlertCreator shows: title, message, up to three buttons and how the dialog may be
 * dismissed. A button left null is not shown; a colour left null falls back to the app green.
 */
public class AlertModel {
    private String title;
    private String message;
    private AlertButton positiveButton;
    private AlertButton negativeButton;
    private AlertButton neutralButton;
    private Integer positiveButtonColor;
    private Integer neutralButtonColor;
    private boolean cancelable = true;
    private boolean cancelableOnTouchOutside = true;
    private DialogInterface.OnDismissListener onDismissListener;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AlertButton getPositiveButton() {
        return positiveButton;
    }

    public void setPositiveButton(AlertButton positiveButton) {
        this.positiveButton = positiveButton;
    }

    public AlertButton getNegativeButton() {
        return negativeButton;
    }

    public void setNegativeButton(AlertButton negativeButton) {
        this.negativeButton = negativeButton;
    }

    public AlertButton getNeutralButton() {
        return neutralButton;
    }

    public Integer getPositiveButtonColor() {
        return positiveButtonColor;
    }

    public Integer getNeutralButtonColor() {
        return neutralButtonColor;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isCancelableOnTouchOutside() {
        return cancelableOnTouchOutside;
    }

    public void setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
