package com.torvilor.android.geo;

/**
 * Receives dismissal of a geofence notification shown to the user.
 */
public interface OnGeoNotificationDismissListener {
	/**
	 * Dismiss the Geofence Notification
	 */
	void onGeoNotificationDismiss(String s);
}
