/*
 * Callback to display snack bar text with a timeout over a parent activity.
 */
package com.torvilor.android.settings;

import android.app.Activity;

public interface OnSnackBarDisplayListener {
    void onSnackBarDisplay(String text, long timeout, Activity parent);
}
