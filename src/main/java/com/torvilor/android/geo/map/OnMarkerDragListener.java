/*
 * Abstract drag callbacks that MapWidget calls at drag start, during movement and at the end, each
 * with the MapMarker and its current position.
 */
package com.torvilor.android.geo.map;

import com.torvilor.android.geo.location.Location;

public abstract class OnMarkerDragListener {
	
	public abstract void onMarkerDragStarted(MapMarker marker, Location position);
	
	public abstract void onMarkerDragMoved(MapMarker marker, Location position);
	
	public abstract void onMarkerDragFinished(MapMarker marker, Location position);
	
}
