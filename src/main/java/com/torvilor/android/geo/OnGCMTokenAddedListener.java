/*
 * Callback reporting whether a push token request completed successfully.
 */
package com.torvilor.android.geo;

public interface OnGCMTokenAddedListener {
    void onPushTokenRequestCompleted(boolean success);
}
