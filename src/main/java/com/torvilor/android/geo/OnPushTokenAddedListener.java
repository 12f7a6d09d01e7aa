/*
 * Callback telling whether a push-token request added an entry.
 */
package com.torvilor.android.geo;

public interface OnPushTokenAddedListener {
	
	void onPushTokenRequestCompleted(boolean entryAdded);
}
