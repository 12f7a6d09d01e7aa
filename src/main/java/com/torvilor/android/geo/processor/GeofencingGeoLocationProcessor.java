/*
 * Tracks locations as Play services geofences. Start registers a package-local broadcast receiver,
 * requests periodic fine location updates and submits the geofences, all tied to one cached
 * PendingIntent. Each add or remove goes to the GeofencingClient asynchronously, and its
 * completion listener updates mLocations before running a private callback, so chained steps such
 * as set (remove all, then add) happen in order. Transitions return as broadcasts to the receiver,
 * which maps them to ids and notifies the listener, while a GEOFENCE_NOT_AVAILABLE error
 * re-submits mLocations. The public add, remove, update and set methods do nothing unless the
 * processor is running.
 */
package com.torvilor.android.geo.processor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeofencingGeoLocationProcessor extends GeoLocationProcessor {

  private static final String TAG = "GeofencingGeoLocationProcessor";

  /**
   * Action of the geofence PendingIntent, and the receiver filters on the same string, so both
   * must stay equal.
   */
  public static final String BROADCAST_ACTION = "com.torvilor.android.geofence.change";

  /**
   * Minimum time between location updates: 15 × 60 × 1000 = 900000 ms.
   */
  private static final int LOCATION_UPDATES_TIMEOUT_MINUTES = 15;

  private GeofencingClient client;
  private PendingIntent pendingIntent;
  /**
   * Set as soon as start begins, before any geofence is confirmed, and stop clears it only once
   * its asynchronous removal completes.
   */
  private boolean isRunning = false;
  private boolean isReceiverRegistered = false;
  /**
   * Locations as last requested. Completion listeners update it whether or not the service call
   * succeeded. It is copy-on-write, so streams over it see a snapshot while other calls change it.
   */
  private List<GeoLocation> mLocations = new CopyOnWriteArrayList<>();
  private LocationManager locationManager;

  public GeofencingGeoLocationProcessor(Context context, GeoLocationStatusChangedListener listener) {
    super(context, listener);
    client = LocationServices.getGeofencingClient(context);
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public void start(List<GeoLocation> geoLocations) {
    if (geoLocations.isEmpty()) {
      return;
    }
    if (!isRunning) {
      // Set before the asynchronous add, so add and remove calls made in the meantime are
      // forwarded rather than dropped.
      isRunning = true;
      registerReceiver();
      startLocationUpdates();
      addLocations(geoLocations, success -> {
        Log.d(TAG, "Started with " + geoLocations.size() + " locations with success: " + success);
      });
    } else {
      // isRunning can still be true with no receiver when start follows stop before stop's removal
      // has completed, so re-register here so that transitions are not lost.
      if (!isReceiverRegistered) {
        registerReceiver();
        startLocationUpdates();
      }
      // When already running, the given list replaces the whole set instead of being appended.
      setLocations(geoLocations);
    }
  }

  @Override
  public void stop() {
    unregisterReceiver();
    stopLocationUpdates();
    removeAllLocations(success -> {
      // The receiver was unregistered above, so this is normally false, but if start ran again and
      // re-registered before this completed, it stays true.
      isRunning = isReceiverRegistered;
      Log.d(TAG, "Stopped with success: " + success);
    });
  }

  @Override
  public boolean isRunning() {
    return isRunning;
  }

  @Override
  public void addLocation(GeoLocation geoLocation) {
    if (isRunning) {
      addLocations(Collections.singletonList(geoLocation), success -> {
        Log.d(TAG, "Added single location with success: " + success);
      });
    }
  }

  @Override
  public void removeLocation(GeoLocation geoLocation) {
    if (isRunning) {
      removeLocations(Collections.singletonList(geoLocation), success -> {
        Log.d(TAG, "Removed single location with success: " + success);
      });
    }
  }

  @Override
  public void addLocations(List<GeoLocation> geoLocations) {
    if (geoLocations.isEmpty()) {
      return;
    }
    if (isRunning) {
      addLocations(geoLocations, success -> {
        Log.d(TAG, "Added " + geoLocations.size() + " locations with success: " + success);
      });
    }
  }

  @Override
  public void removeLocations(List<GeoLocation> geoLocations) {
    if (geoLocations.isEmpty()) {
      return;
    }
    if (isRunning) {
      removeLocations(geoLocations, success -> {
        Log.d(TAG, "Removed " + geoLocations.size() + " locations with success: " + success);
      });
    }
  }

  @Override
  public void updateLocationId(String oldId, GeoLocation updated) {
    if (isRunning) {
      // Removes the old geofence by id, then adds the updated one. The add runs even when the
      // removal failed, and mLocations loses the old entry only on success.
      client.removeGeofences(Collections.singletonList(oldId))
          .addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
              GeoLocation geoLocationToRemove = Stream.of(mLocations)
                  .filter(l -> l.getId().equals(oldId))
                  .findFirst()
                  .orElse(null);
              if (geoLocationToRemove != null) {
                mLocations.remove(geoLocationToRemove);
              }
            }
            addLocations(Collections.singletonList(updated), success -> Log.d(TAG, "Updated location for old ID " + oldId + " with success: " + success));
          });
    }
  }

  @Override
  public void setLocations(List<GeoLocation> geoLocations) {
    if (isRunning) {
      // Remove-all completes before the add starts. The add runs regardless of removeSuccess, and
      // only the add result is logged.
      removeAllLocations(removeSuccess -> {
        addLocations(geoLocations, addSuccess -> {
          Log.d(TAG, "Set " + geoLocations.size() + " locations with success: " + addSuccess);
        });
      });
    }
  }

  private GeofencingRequest createGeofencingRequest(List<GeoLocation> geoLocations) {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    // Lets the service report a transition right away for regions the device is already in when
    // they are added, instead of waiting for a crossing.
    builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER
        | Geofence.GEOFENCE_TRANSITION_EXIT
        | Geofence.GEOFENCE_TRANSITION_DWELL);
    builder.addGeofences(Stream.of(geoLocations).map(this::createGeofence).toList());
    return builder.build();
  }

  private Geofence createGeofence(GeoLocation geoLocation) {
    // The request id is the location id, which is how transitions and removal by id map back to
    // locations. Only enter and exit transitions are requested, and responsiveness allows up to 30
    // × 1000 = 30000 ms of delay.
    return new Geofence.Builder()
        .setRequestId(geoLocation.getId())
        .setCircularRegion(geoLocation.getLatitude(), geoLocation.getLongitude(), (float) geoLocation.getRadius())
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
        .setNotificationResponsiveness(30 * 1000)
        .build();
  }

  private PendingIntent getGeofencePendingIntent() {
    // Cached so that every add and the remove-all call use the same PendingIntent, because removal
    // by PendingIntent clears only the geofences registered with it.
    if (pendingIntent != null) {
      return pendingIntent;
    }
    Intent intent = new Intent(BROADCAST_ACTION);
    intent.setPackage(getContext().getPackageName());
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // The service writes geofencing data into this intent, so it must be mutable, and Android 12
    // and later require the mutability to be stated.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags |= PendingIntent.FLAG_MUTABLE;
    }
    pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, flags);
    return pendingIntent;
  }

  private void addLocations(List<GeoLocation> geoLocations, OnOperationCompletedCallback callback) {
    try {
      client.addGeofences(createGeofencingRequest(geoLocations), getGeofencePendingIntent())
          .addOnCompleteListener(task -> {
            // Adds only entries not already present by equals, whatever the task outcome, so
            // repeated adds such as the GEOFENCE_NOT_AVAILABLE retry don't duplicate entries.
            mLocations.addAll(Stream.of(geoLocations)
                .filterNot(location -> mLocations.contains(location))
                .toList());
            callback.onOperationCompleted(task.isSuccessful());
          });
    } catch (SecurityException e) {
      Log.e(TAG, "Missing permission while adding geofences");
      e.printStackTrace();
    }
  }

  private void removeLocations(List<GeoLocation> geoLocations, OnOperationCompletedCallback callback) {
    List<String> idsToRemove = Stream.of(geoLocations).map(GeoLocation::getId).toList();
    client.removeGeofences(idsToRemove)
        .addOnCompleteListener(task -> {
          // The list is updated even when the removal task fails.
          mLocations.removeAll(geoLocations);
          callback.onOperationCompleted(task.isSuccessful());
        });
  }

  private void removeAllLocations(OnOperationCompletedCallback callback) {
    // Removes every geofence registered with the cached PendingIntent, then clears the local list
    // whatever the outcome.
    client.removeGeofences(getGeofencePendingIntent())
        .addOnCompleteListener(task -> {
          mLocations.clear();
          callback.onOperationCompleted(task.isSuccessful());
        });
  }

  private void registerReceiver() {
    if (!isReceiverRegistered) {
      IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
      // On Android 13 and later the receiver is not exported, so it takes only broadcasts from
      // this app, and the PendingIntent is sent on the app's behalf.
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

  private void startLocationUpdates() {
    try {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      // Picks the best enabled provider meeting fine accuracy, and if none is enabled no updates
      // are requested.
      String bestProvider = locationManager.getBestProvider(criteria, true);
      if (bestProvider != null) {
        // Asks for updates at most every 900000 ms with no minimum distance, and the listener only
        // logs them.
        locationManager.requestLocationUpdates(bestProvider,
            LOCATION_UPDATES_TIMEOUT_MINUTES * 60 * 1000,
            0, mLocationListener);
      }
    } catch (SecurityException e) {
      Log.e(TAG, "Missing permission while starting location updates");
      e.printStackTrace();
    }
  }

  private void stopLocationUpdates() {
    locationManager.removeUpdates(mLocationListener);
  }

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      GeofencingEvent event = GeofencingEvent.fromIntent(intent);
      if (event == null) {
        Log.d(TAG, "GeofencingEvent: null");
        return;
      }
      if (event.hasError()) {
        Log.w(TAG, "Error: " + event.getErrorCode());
        // Re-submits the tracked list, and the public addLocations skips this when the list is
        // empty or the processor is stopped.
        if (event.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
          Log.d(TAG, "Readding locations after GEOFENCE_NOT_AVAILABLE");
          addLocations(mLocations);
        }
        return;
      }
      int geofenceTransition = event.getGeofenceTransition();
      if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
          || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT
          || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
        // One event can carry several triggering geofences, and all of them are reported in a
        // single notification.
        List<String> ids = Stream.of(event.getTriggeringGeofences()).map(Geofence::getRequestId).collect(Collectors.toCollection(ArrayList::new));
        // Dwell counts as enter, so only an exit yields false.
        boolean enter = geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT;
        String info = (enter ? "enter" : "exit") + " for " + TextUtils.join(",", ids);
        Log.d(TAG, "Received change: " + info);
        notifyGeoLocationStatusChanged(ids, enter);
      } else {
        Log.d(TAG, "Untrackable geofence transition: " + geofenceTransition);
      }
    }
  };

  private LocationListener mLocationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      Log.d(TAG, "Received location update: " + location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      // Do nothing
    }

    @Override
    public void onProviderEnabled(String provider) {
      // Do nothing
    }

    @Override
    public void onProviderDisabled(String provider) {
      // Do nothing
    }
  };

  private interface OnOperationCompletedCallback {
    void onOperationCompleted(boolean success);
  }

}
