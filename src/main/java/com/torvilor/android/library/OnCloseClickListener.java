package com.torvilor.android.library;

/**
 * Told when the close button of a recording's top bar is clicked.
 */
public interface OnCloseClickListener {
    void onCloseClicked();
}
