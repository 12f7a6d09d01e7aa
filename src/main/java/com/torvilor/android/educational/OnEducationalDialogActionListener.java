/*
 * Callbacks for the ok, cancel and skip actions of an educational dialog.
 */
package com.torvilor.android.educational;

public interface OnEducationalDialogActionListener {
    void onActionOk(boolean b);

    void onActionCancel();

    void onActionSkip();
}
