/*
 * Callbacks for the tutorial dialog's primary and secondary buttons, each passed the dialog that
 * raised it.
 */
package com.torvilor.android.settings.arlosmart;

public interface OnArloSmartDialogListener {
    void onPrimaryActionClick(ArloSmartTutorialDialogFragment arloSmartTutorialDialogFragment);
    void onSecondaryActionClick(ArloSmartTutorialDialogFragment arloSmartTutorialDialogFragment);
}
