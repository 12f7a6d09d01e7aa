package com.torvilor.android.setupnew;

/**
 * Interface providing possibility to implement some logic when the onBackPressed is called in activity.
 */

public interface OnActivityBackPressListener {
    /**
     * Called when the onBackPressed is called on activity.
     */
    void onActivityBackPressed();
}
