/*
 * Drag listener with empty start and move hooks, leaving only onMarkerDragFinished for subclasses
 * to implement.
 */
package com.torvilor.android.geo.map;

import com.torvilor.android.geo.location.Location;

public abstract class SimpleMarkerDragListener extends OnMarkerDragListener {
	
	@Override
	public void onMarkerDragStarted(MapMarker marker, Location position) {
	}
	
	@Override
	public void onMarkerDragMoved(MapMarker marker, Location position) {
	}
}
