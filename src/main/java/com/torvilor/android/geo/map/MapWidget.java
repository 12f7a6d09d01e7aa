/*
 * Abstract base for map views that holds the shared state: ready, lite and my-location flags, plus
 * sets of click, drag and ready listeners. Subclasses draw the map, call the protected notify
 * methods when their map SDK reports events and call setMapReady(true) once the map is usable,
 * which reaches each OnMapReadyListener. Callers register listeners, wait for readiness, then
 * drive the map through the abstract camera, marker and circle methods. The hosting screen must
 * forward onPause, onResume, onDestroy and onLowMemory.
 */
package com.torvilor.android.geo.map;

import android.content.Context;
import android.util.AttributeSet;

import com.torvilor.android.geo.location.Location;
import com.torvilor.android.widget.NestedRelativeLayout;

import java.util.HashSet;

public abstract class MapWidget extends NestedRelativeLayout {
	private boolean isMapReady = false;
	private boolean isLiteMode = false;
	private boolean isMyLocationEnabled = false;
	
	/**
	 * HashSets ignore duplicate registrations and give no call order; a callback must not add or
	 * remove a listener of the same kind while its set is being iterated.
	 */
	private HashSet<OnMapClickListener> mMapClickListeners = new HashSet<>();
	private HashSet<OnMarkerDragListener> mMarkerDragListeners = new HashSet<>();
	private HashSet<OnMapReadyListener> mMapReadyListeners = new HashSet<>();
	
	public MapWidget(Context context) {
		super(context);
	}
	
	public MapWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only this constructor sets lite mode; the others leave it false. The flag is stored before
	 * subclass constructor bodies run, so their setup can read isLiteMode().
	 */
	public MapWidget(Context context, boolean lite) {
		super(context);
		isLiteMode = lite;
	}
	
	public void addOnMapClickListener(OnMapClickListener listener) {
		mMapClickListeners.add(listener);
	}
	
	public void removeOnMapClickListener(OnMapClickListener listener) {
		mMapClickListeners.remove(listener);
	}
	
	public void addOnMarkerDragListener(OnMarkerDragListener listener) {
		mMarkerDragListeners.add(listener);
	}
	
	public void removeOnMarkerDragListener(OnMarkerDragListener listener) {
		mMarkerDragListeners.remove(listener);
	}
	
	public void addOnMapReadyListener(OnMapReadyListener listener) {
		mMapReadyListeners.add(listener);
	}
	
	public void removeOnMapReadyListener(OnMapReadyListener listener) {
		mMapReadyListeners.remove(listener);
	}
	
	protected void notifyMapClick(Location location) {
		for (OnMapClickListener listener : mMapClickListeners) {
			listener.onMapClick(location);
		}
	}
	
	protected void notifyMapReady() {
		for (OnMapReadyListener listener : mMapReadyListeners) {
			listener.onMapReady();
		}
	}
	
	/**
	 * Notifies on every call with true, repeats included; listeners added after readiness get no
	 * callback, so check isMapReady() first. False only clears the flag.
	 */
	protected void setMapReady(boolean onMapReady) {
		isMapReady = onMapReady;
		
		if (isMapReady) {
			notifyMapReady();
		}
	}
	
	public boolean isMapReady() {
		return isMapReady;
	}
	
	protected boolean isLiteMode() {
		return isLiteMode;
	}
	
	protected void notifyMarkerDragStarted(MapMarker marker, Location position) {
		for (OnMarkerDragListener listener : mMarkerDragListeners) {
			listener.onMarkerDragStarted(marker, position);
		}
	}
	
	protected void notifyMarkerDragMoved(MapMarker marker, Location position) {
		for (OnMarkerDragListener listener : mMarkerDragListeners) {
			listener.onMarkerDragMoved(marker, position);
		}
	}
	
	protected void notifyMarkerDragFinished(MapMarker marker, Location position) {
		for (OnMarkerDragListener listener : mMarkerDragListeners) {
			listener.onMarkerDragFinished(marker, position);
		}
	}
	
	protected boolean isMyLocationEnabled() {
		return isMyLocationEnabled;
	}
	
	/**
	 * Stores the flag only; subclasses override to apply it to their map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		isMyLocationEnabled = enabled;
	}
	
	/*==============================================================================================
	 Methods to override
	 ==============================================================================================*/
	
	abstract public void moveCamera(Location location, float zoom, boolean animate);
	
	abstract public void setMarker(MapMarker marker);
	
	abstract public void removeMarker(MapMarker marker);
	
	abstract public void setCircle(MapCircle circle);
	
	abstract public void removeCircle(MapCircle circle);
	
	abstract public void onPause();
	
	abstract public void onResume();
	
	abstract public void onDestroy();
	
	abstract public void onLowMemory();
	
	/**
	 * Does nothing by default; subclasses may override to receive a current location.
	 */
	public void setMyLocation(Location myLocation) {
	
	}
}
