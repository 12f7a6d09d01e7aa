/*
 * Callback for a tracker asking to gain or lose focus, by device ID.
 */
package com.torvilor.android.tracker;

public interface OnTrackerFocusRequestedListener {
    void onTrackerFocusRequested(String deviceId, boolean focused);
}
