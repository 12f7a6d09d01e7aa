/*
 * Defines the contract shared by the geofence-based and proximity-based trackers. Subclasses
 * receive the full location set in start and keep it current through the add, remove, update and
 * set calls. They report region transitions upward through the listener given at construction. The
 * context is kept so that subclasses can register receivers and build intents.
 */
package com.torvilor.android.geo.processor;

import android.content.Context;

import com.torvilor.android.geo.GeoLocation;

import java.util.List;

public abstract class GeoLocationProcessor {

	private GeoLocationStatusChangedListener listener;
	private Context context;

	public GeoLocationProcessor(Context context, GeoLocationStatusChangedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public abstract void start(List<GeoLocation> geoLocations);

	public abstract void stop();

	public abstract boolean isRunning();

	public abstract void addLocation(GeoLocation geoLocation);

	public abstract void removeLocation(GeoLocation geoLocation);

	public abstract void addLocations(List<GeoLocation> geoLocations);

	public abstract void removeLocations(List<GeoLocation> geoLocations);

	public abstract void updateLocationId(String oldId, GeoLocation geoLocation);

	public abstract void setLocations(List<GeoLocation> geoLocations);

	protected Context getContext() {
		return context;
	}

	/**
	 * Subclasses call this once per received transition and pass every id that the transition
	 * reported.
	 */
	protected void notifyGeoLocationStatusChanged(List<String> locationIds, boolean enter) {
		listener.onGeoLocationStatusChanged(locationIds, enter);
	}

}
