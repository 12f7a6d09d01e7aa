/*
 * Callback interface that receives a Location for each current-location update.
 */
package com.torvilor.android.geo.map;

import com.torvilor.android.geo.location.Location;

public interface LocationUpdateListener {
	
	void onCurrentLocationUpdate(Location location);
	
}
