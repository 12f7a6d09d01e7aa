package com.torvilor.android.geo;

import java.util.List;

/**
 * Receives base station geofence transitions, identified by unique id.
 */
public interface OnGeoLocationStateChangedListener {

	/**
	 * Notifies that the given base stations are now outside/inside the geofence.
	 */
	void onGeoLocationForBaseStationStateChanged(List<String> uniqueIds, boolean isAway);
}
