/*
 * Callback that receives the tapped map point as a Location from MapWidget.notifyMapClick.
 */
package com.torvilor.android.geo.map;

import com.torvilor.android.geo.location.Location;

public interface OnMapClickListener {
	
	void onMapClick(Location location);
	
}
