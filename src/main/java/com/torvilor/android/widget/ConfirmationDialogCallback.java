/*
 * Receives which of the confirmation dialog's two buttons closed it.
 */
package com.torvilor.android.widget;

public interface ConfirmationDialogCallback {
    void onConfirmationCancelClicked();
    void onConfirmationOkClicked();
}
