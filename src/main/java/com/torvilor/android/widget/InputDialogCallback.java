package com.torvilor.android.widget;

/**
 * Receives the key given to InputDialog.newInstance along with the entered value.
 */
public interface InputDialogCallback {

    /**
     * Called when a value is entered by the user.
     *
     * @param key - the key for the value.
     * @param value - the value entered by the user.
     */
    void onValueEntered(String key, String value);
}
