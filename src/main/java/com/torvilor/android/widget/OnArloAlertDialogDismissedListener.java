/*
 * Notified when the alert dialog closes by OK or cancellation.
 */
package com.torvilor.android.widget;

public interface OnArloAlertDialogDismissedListener {
    void onArloAlertDialogDismissed();
}
