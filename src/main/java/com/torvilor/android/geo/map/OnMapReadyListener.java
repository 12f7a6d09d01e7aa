/*
 * Callback with no arguments, fired by MapWidget on each setMapReady(true) call.
 */
package com.torvilor.android.geo.map;

public interface OnMapReadyListener {
	
	void onMapReady();
	
}
