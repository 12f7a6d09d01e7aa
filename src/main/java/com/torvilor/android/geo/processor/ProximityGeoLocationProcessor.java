/*
 * Tracks locations with platform LocationManager proximity alerts, one alert per location. Each
 * alert fires a broadcast PendingIntent whose request code is the id's hash code. A receiver
 * registered at start reads the location id and the entering flag from each broadcast and passes
 * them to the listener. Every call is synchronous and updates the locations list right after the
 * LocationManager call. Add, remove and update run whether or not the processor is running, and
 * only set checks it.
 */
package com.torvilor.android.geo.processor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.logger.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProximityGeoLocationProcessor extends GeoLocationProcessor {

	public static final String BROADCAST_PROXIMITY_ACTION = "com.torvilor.android.proximity.change";

	private static final String TAG = "ProximityGeoLocationProcessor";

	/**
	 * Copy-on-write, so removeLocations can iterate this very list while removeLocationInternal
	 * deletes from it, because the iteration runs over a snapshot.
	 */
	private List<GeoLocation> locations = new CopyOnWriteArrayList<>();
	private boolean isRunning = false;
	private boolean isReceiverRegistered = false;
	private LocationManager locationManager;

	public ProximityGeoLocationProcessor(Context context, GeoLocationStatusChangedListener listener) {
		super(context, listener);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void start(List<GeoLocation> geoLocations) {
		if (geoLocations.isEmpty()) {
			return;
		}
		// isRunning becomes true only after every alert is added. A SecurityException part-way
		// leaves it false, with the receiver registered and the earlier alerts in place.
		if (!isRunning) {
			registerReceiver();
			try {
				for (GeoLocation geoLocation : geoLocations) {
					addLocationInternal(geoLocation);
				}
				isRunning = true;
				Log.d(TAG, "Started with " + geoLocations.size() + " locations / " + locations.size());
			} catch (SecurityException e) {
				Log.e(TAG, "Missing permission while starting");
				e.printStackTrace();
			}
		} else {
			setLocations(geoLocations);
		}
	}

	@Override
	public void stop() {
		unregisterReceiver();
		// Clears every tracked alert, and it runs even if start never succeeded.
		removeLocations(locations);
		isRunning = false;
		Log.d(TAG, "Stopped");
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void addLocation(GeoLocation geoLocation) {
		try {
			addLocationInternal(geoLocation);
			Log.d(TAG, "Added location");
		} catch (SecurityException e) {
			Log.e(TAG, "Missing permission while adding location");
			e.printStackTrace();
		}
	}

	@Override
	public void removeLocation(GeoLocation geoLocation) {
		removeLocationInternal(geoLocation);
		Log.d(TAG, "Removed location");
	}

	@Override
	public void addLocations(List<GeoLocation> geoLocations) {
		if (geoLocations.isEmpty()) {
			return;
		}
		try {
			for (GeoLocation geoLocation : geoLocations) {
				addLocationInternal(geoLocation);
			}
			Log.d(TAG, "Added " + geoLocations.size() + " locations");
		} catch (SecurityException e) {
			Log.e(TAG, "Missing permission while adding locations");
			e.printStackTrace();
		}
	}

	@Override
	public void removeLocations(List<GeoLocation> geoLocations) {
		try {
			for (GeoLocation geoLocation : geoLocations) {
				removeLocationInternal(geoLocation);
			}
			Log.d(TAG, "Removed " + geoLocations.size() + " locations");
		} catch (SecurityException e) {
			Log.e(TAG, "Missing permission while removing all locations");
		}

	}

	@Override
	public void updateLocationId(String oldId, GeoLocation updated) {
		// Cancels the alert registered under the old id's request code, then re-adds the updated
		// location under its own id.
		locationManager.removeProximityAlert(getRemovePendingIntent(oldId));
		// Drops any equal entry so that the re-add below appends it again rather than being
		// skipped by the contains check.
		locations.remove(updated);
		addLocationInternal(updated);
		Log.d(TAG, "Updated location for old ID: " + oldId);
	}

	@Override
	public void setLocations(List<GeoLocation> geoLocations) {
		if (isRunning) {
			Log.d(TAG, "Set " + geoLocations.size() + " locations");
			// Removes all, then adds, so an empty list clears every alert because addLocations
			// returns early.
			removeLocations(locations);
			addLocations(geoLocations);
		}
	}

	private PendingIntent getAddPendingIntent(GeoLocation geoLocation) {
		Intent intent = new Intent(BROADCAST_PROXIMITY_ACTION);
		intent.setPackage(getContext().getPackageName());
		// The receiver needs this extra to tell which location fired.
		intent.putExtra("com.torvilor.android.GEOLOCATION", geoLocation.getId());
		// The request code is the id's hash code, so each id gets its own PendingIntent, and
		// FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
		return PendingIntent.getBroadcast(getContext(), geoLocation.getId().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Uses the same action, package and request code as the add intent for this id, but without
	 * the id extra, which PendingIntent matching ignores.
	 */
	private PendingIntent getRemovePendingIntent(String id) {
		Intent intent = new Intent(BROADCAST_PROXIMITY_ACTION);
		intent.setPackage(getContext().getPackageName());
		return PendingIntent.getBroadcast(getContext(), id.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void addLocationInternal(GeoLocation geoLocation) throws SecurityException {
		// Expiration -1 keeps the alert until it is removed. The alert is registered again even
		// when the location is already tracked, and only the list entry is deduplicated.
		locationManager.addProximityAlert(geoLocation.getLatitude(), geoLocation.getLongitude(), (float) geoLocation.getRadius(),
				-1, getAddPendingIntent(geoLocation));
		if (!locations.contains(geoLocation)) {
			Log.d(TAG, "Added location to set: " + locations.size());
			locations.add(geoLocation);
		}
	}

	private void removeLocationInternal(GeoLocation geoLocation) throws SecurityException {
		locationManager.removeProximityAlert(getRemovePendingIntent(geoLocation.getId()));
		locations.remove(geoLocation);
	}

	private void registerReceiver() {
		if (!isReceiverRegistered) {
			IntentFilter filter = new IntentFilter(BROADCAST_PROXIMITY_ACTION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getContext().registerReceiver(receiver, filter);
			}
			isReceiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		if (isReceiverRegistered) {
			getContext().unregisterReceiver(receiver);
			isReceiverRegistered = false;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts lacking either extra are ignored.
			if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)
					|| !intent.hasExtra("com.torvilor.android.GEOLOCATION")) {
				return;
			}
			String id = intent.getStringExtra("com.torvilor.android.GEOLOCATION");
			boolean enter = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
			Log.d(TAG, "Received proximity broadcast: location: " + id + ", enter: " + enter);
			notifyGeoLocationStatusChanged(Collections.singletonList(id), enter);
		}

	};

}
