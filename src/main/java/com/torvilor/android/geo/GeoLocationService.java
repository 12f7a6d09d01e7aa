/*
 * Runs a started, foreground Android service that tracks stored geofences and reports to the
 * server whether the device is inside or outside each one. Geofences come from JSON strings in the
 * "Phoenix" shared preferences and are kept in a concurrent map keyed by id. They are handed to a
 * processor that the nested provider enum picks from play services availability, connectivity and
 * location mode. Processor callbacks feed onGeoLocationStatusChanged, which reports states through
 * HttpApi; replies arrive in onStateReportCompleted and onLocationEnabledReportedCallback, which
 * record successes, retry failures after 30 seconds and log in again on 401. While offline,
 * reports wait in pending fields and are flushed by a debounced connection-change handler, and
 * last reported states survive task removal through shared preferences.
 */
package com.torvilor.android.geo;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.torvilor.android.R;
import com.torvilor.android.account.CredentialStorage;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.geo.location.LocationProviderReceiver;
import com.torvilor.android.geo.location.LocationsProviderChangeListener;
import com.torvilor.android.geo.location.client.LocationClient;
import com.torvilor.android.geo.processor.GeoLocationProcessor;
import com.torvilor.android.geo.processor.GeoLocationStatusChangedListener;
import com.torvilor.android.geo.processor.GeofencingGeoLocationProcessor;
import com.torvilor.android.geo.processor.ProximityGeoLocationProcessor;
import com.torvilor.android.geo.receiver.OnGeofencingStateReportedCallback;
import com.torvilor.android.geo.receiver.OnLocationEnabledReportedCallback;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionChangeReceiver;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so that the receivers, the processor and HttpApi can all call
 * back into this one instance; LocalBinder exposes the same instance to bound clients.
 */
public class GeoLocationService extends Service implements IConnectionChangeListener, LocationsProviderChangeListener,
        OnGeofencingStateReportedCallback, OnLocationEnabledReportedCallback,
        GeoLocationStatusChangedListener {

    /**
     * Fixed notification ids: posting again with the same id replaces the shown notification, and
     * cleanUp cancels the connection, GPS and debug ones by id.
     */
    private static final int NOTIFICATION_ID_CONNECTION_ERROR = 5657;
    private static final int NOTIFICATION_ID_DEBUG = 5656;
    private static final int NOTIFICATION_ID_GPS_ERROR = 5658;
    private static final int NOTIFICATION_ID_ONGOING = 5661;

    /**
     * Delay before a newly added geofence is reported from the last known location; it is also the
     * retry delay after a failed report.
     */
    private static final int REPORT_ON_ADD_LOCATION_TIMEOUT_SECONDS = 30;

    private static final int CONNECTION_CHANGE_TIMEOUT_SECONDS = 10;

    private static final String TAG = GeoLocationService.class.getSimpleName();

    /**
     * Geofences currently tracked, keyed by id; events for ids no longer here are not reported in
     * onGeoLocationStatusChanged.
     */
    private Map<String, GeoLocation> geoLocations = new ConcurrentHashMap<>();
    /**
     * Last state the server accepted per id (true means inside); a new report equal to it is
     * dropped as a duplicate.
     */
    private Map<String, Boolean> lastReportedStates = new ConcurrentHashMap<>();
    /**
     * State of the request in flight per id, so the same state is not sent twice while waiting;
     * the entry is removed when the reply arrives.
     */
    private Map<String, Boolean> runningStateReports = new ConcurrentHashMap<>();
    /**
     * Fallback task per id from addGeoLocationToMap; cancelled when the processor reports that
     * geofence first, or when it is removed or renamed.
     */
    private Map<String, ScheduledFuture> timersForAddedGeofences = new ConcurrentHashMap<>();
    /**
     * States that could not be sent, because the device was offline or the request failed; put
     * overwrites, so only the latest state per id is kept.
     */
    private Map<String, Boolean> pendingGeoLocationUpdates = new ConcurrentHashMap<>();

    /**
     * Set from NetworkUtils in onStartCommand; afterwards changed only by the delayed task in
     * onConnectionChanged.
     */
    private boolean isConnectedToInternet = true;

    /**
     * Compared in onLocationProviderEnabled to detect real mode changes, and read by the provider
     * tests in the enum below.
     */
    private LocationMode locationMode = AppSingleton.getInstance().getCurrentLocationMode();

    /**
     * Last non-null fix from refreshLastKnownLocation; while it is null,
     * reportStateByLastKnownLocation sends nothing.
     */
    private Location lastKnownLocation;

    /**
     * Null when no provider qualifies or after cleanUp, so every use checks for null first.
     */
    private GeoLocationProcessor processor;

    /**
     * Makes cleanUp run once per start; reset in onStartCommand.
     */
    private boolean isCleaned = false;

    /**
     * One thread runs the fallback timers and retries; after shutdownNow in onDestroy,
     * DiscardPolicy drops new tasks silently instead of throwing.
     */
    private ScheduledExecutorService scheduler =
            new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Pending location-enabled report: null means nothing is pending, otherwise it holds the value
     * to send once the network is back.
     */
    private Boolean isGeoEnabledUpdate;

    /**
     * Holds the debounced connection change; a Handler created without a looper binds to the
     * creating thread's looper, here the main thread where services are created.
     */
    private Handler connectionChangeHandler = new Handler();

    private Handler connetionNotificationHandler = new Handler();

    private boolean isPlayServicesAvailable;

    /**
     * Runs 20 seconds after an offline report is queued and notifies only if the app-wide status
     * still shows no connectivity, so short outages produce no notification.
     */
    private Runnable connectionNotificationRunnable = () -> {
        if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()) {
            sendNotification(getString(R.string.geo_misc_message_no_internet), false, NOTIFICATION_ID_CONNECTION_ERROR, null);
        }
    };

    /**
     * Returns the LocalBinder so that bound clients can call the public methods directly.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Each start first moves the service to the foreground, then stops unless geofences, the
     * vuezoneUrl and the token are all stored. START_STICKY asks the system to recreate the
     * service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "Starting");

        DeviceIdentifierUtils.init(this);

        // Move to foreground
        updateForeground();

        SharedPreferences sp = AppSingleton.getInstance().getSharedPreferences(
                "Phoenix",
                Context.MODE_PRIVATE);

        Set<String> geoLocationsSet =
                sp.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<>());

        // All three entries are needed: without geofences there is nothing to track, and without
        // the url or token no report can be sent.
        if (geoLocationsSet.isEmpty()
                || !sp.contains(Constants.PREFERENCES_NAMES.vuezoneUrl.name())
                || !sp.contains(Constants.PREFERENCES_NAMES.token.name())) {
            stop();
            return START_STICKY;
        }

        // Restored before any report, so states already accepted before the task was removed are
        // still filtered as duplicates.
        restoreLastReportedStatesFromSharedPreferences();

        isPlayServicesAvailable = AppSingleton.getInstance().isGooglePlayServicesAvailable();

        isConnectedToInternet = NetworkUtils.getInstance().isNetworkAvailable();

        // Re-arms cleanUp for this run after an earlier stop.
        isCleaned = false;

        AppSingleton.getInstance().registerLocationProviderManager();

        // These listeners deliver onConnectionChanged and onLocationProviderEnabled; cleanUp
        // removes both.
        ConnectionChangeReceiver.addConnectionChangeListener(this);
        LocationProviderReceiver.addLocationsProviderChangeListener(this);

        // Tracking starts only with both permissions that isPermissionGranted checks; otherwise a
        // permission notification is shown and the service stops.
        if (isPermissionGranted()) {
            AppSingleton.getInstance().getGeoLocationManager().hidePermissionsNotification();
            updateErrorNotifications();
            updateGeofences();
        } else {
            AppSingleton.getInstance().getGeoLocationManager().showPermissionNotification();
            stop();
        }

        return START_STICKY;
    }

    private void updateForeground() {
        startForeground(NOTIFICATION_ID_ONGOING, getOngoingNotification());
    }

    /**
     * Builds the ongoing notification on the geofencing channel; tapping it opens SplashActivity
     * without keeping it in history, and request code 0 with FLAG_UPDATE_CURRENT makes repeated
     * calls reuse one PendingIntent.
     */
    private Notification getOngoingNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.GEOFENCING_ENABLED.id());

        builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.geo_setup_geofencing_pg_status_gps_is_enabled))
                .setOngoing(true);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setClass(AppSingleton.getInstance().getApplicationContext(), SplashActivity.class);

        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    /**
     * True only when both ACCESS_FINE_LOCATION and READ_PHONE_STATE are granted; checked before
     * geofences are added, renamed or reloaded.
     */
    public boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * cancel(true) also interrupts a timer that is already running; clearing the map afterwards
     * drops references to finished timers as well.
     */
    private void resetTimersForAddedGeofences() {
        for (ScheduledFuture timer : timersForAddedGeofences.values()) {
            timer.cancel(true);
        }
        timersForAddedGeofences.clear();
    }

    /**
     * Stores the geofence and arms a 30-second fallback: if the processor has not reported an
     * enter or exit for this id by then, the state is derived from lastKnownLocation instead.
     */
    private void addGeoLocationToMap(GeoLocation location) {
        geoLocations.put(location.getId(), location);

        ScheduledFuture future = scheduler.schedule(() -> {
            // If reporting state takes too long we want to report
            // the new geofence anyway
            timersForAddedGeofences.remove(location.getId());
            reportStateByLastKnownLocation(location);
        }, REPORT_ON_ADD_LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        timersForAddedGeofences.put(location.getId(), future);
    }

    /**
     * Re-sends each queued state; when online, reportDeviceState removes the entry as the request
     * goes out. Removing entries while iterating does not throw, because ConcurrentHashMap
     * iterators are weakly consistent.
     */
    public void sendPendingReports() {
        for (String locationId : pendingGeoLocationUpdates.keySet()) {
            Log.d(TAG, "SENDING PENDING GEOLOCATION UPDATE: " + locationId);
            reportDeviceState(pendingGeoLocationUpdates.get(locationId), locationId);
        }
    }

    /**
     * Sends the stored value once and then clears it, so a second call does nothing until a new
     * value is queued.
     */
    private void sendPendingGeoEnabledReport() {
        if (isGeoEnabledUpdate != null) {
            Log.d(TAG, "Sending pending geo enabled: " + isGeoEnabledUpdate);
            reportGeoEnabled(isGeoEnabledUpdate);
            isGeoEnabledUpdate = null;
        }
    }

    /**
     * An empty list returns before the permission check, and without a processor the call has no
     * effect.
     */
    public void addGeofences(List<GeoLocation> locations) {

        if (locations.isEmpty()) {
            return;
        }

        if (!checkPermissionsAndStop()) {
            return;
        }

        if (processor != null) {
            for (GeoLocation location : locations) {
                addGeoLocationToMap(location);
            }
            processor.addLocations(locations);
        }
    }

    /**
     * After the permission check, a null location or a missing processor make the call a no-op.
     */
    public void addGeofence(GeoLocation location) {

        if (!checkPermissionsAndStop()) {
            return;
        }

        if(processor != null && location != null) {
            addGeoLocationToMap(location);
            processor.addLocation(location);
        }
    }

    /**
     * Drops the geofence and cancels its pending fallback report, then tells the processor. There
     * is no permission check here, so removal also works after permission is revoked.
     */
    public void removeGeofence(GeoLocation location) {
        if (location != null) {
            geoLocations.remove(location.getId());
            ScheduledFuture timer = timersForAddedGeofences.remove(location.getId());
            if (timer != null) {
                timer.cancel(true);
            }
        }
        if(processor != null && location != null){
            processor.removeLocation(location);
        }
    }

    /**
     * Renames a geofence. State kept under oldId is discarded, so the new id starts with no
     * duplicate filter. After a fresh last-known location arrives, the new geofence is stored with
     * its own 30-second timer and the processor is told the id changed.
     */
    public void updateGeofenceId(String oldId, GeoLocation newLocation) {

        if (!checkPermissionsAndStop()) {
            return;
        }

        // Clean up data before updating since old ones might not be valid anymore
        if (lastReportedStates != null) {
            lastReportedStates.remove(oldId);
        }

        if (pendingGeoLocationUpdates != null) {
            pendingGeoLocationUpdates.remove(oldId);
        }

        if (timersForAddedGeofences.containsKey(oldId)) {
            timersForAddedGeofences.get(oldId).cancel(true);
            timersForAddedGeofences.remove(oldId);
        }

        geoLocations.remove(oldId);

        // Runs asynchronously; when permissions are missing the callback never runs and the
        // service stops.
        refreshLastKnownLocation((lastLocation) -> {
            addGeoLocationToMap(newLocation);

            if (processor != null) {
                processor.updateLocationId(oldId, newLocation);
            }
        });
    }

    /**
     * Rebuilds tracking from preferences: timers and the in-memory map are reset, and once the
     * last known location is fetched, each stored JSON string becomes a GeoLocation before the
     * processor is chosen and fed. An empty set stops the service.
     */
    public void updateGeofences() {

        resetTimersForAddedGeofences();

        SharedPreferences sp = AppSingleton.getInstance().getSharedPreferences(
                "Phoenix",
                Context.MODE_PRIVATE);

        Set<String> geoLocationsSet =
                sp.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<>());

        Log.d(TAG, "Updating geofences from SP: " + geoLocationsSet.size());

        // Reset current locations
        geoLocations.clear();

        // No stored geofences, nothing to track
        if (geoLocationsSet.isEmpty()) {
            stop();
            return;
        }

        // Geofences are added inside the callback, so their fallback timers start only after
        // lastKnownLocation has been refreshed.
        refreshLastKnownLocation((lastLocation) -> {

            // Create geofence objects from the stored JSON
            for (String locationStringFromSharedPreferences : geoLocationsSet) {
                // A malformed entry is logged and skipped, and the remaining entries still load.
                try {
                    JSONObject geofencingJSON = new JSONObject(locationStringFromSharedPreferences);
                    addGeoLocationToMap(new GeoLocation(geofencingJSON));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Called only after the map is filled, because the processor receives a copy of the
            // current values.
            updateTracking();
        });
    }

    /**
     * Undoes what onStartCommand set up. The isCleaned flag makes a second call a no-op, which
     * matters because both stop and onDestroy call this.
     */
    private void cleanUp() {

        if (isCleaned) {
            return;
        }

        isCleaned = true;

        Log.d(TAG, "Clean up");

        removeNotification(NOTIFICATION_ID_CONNECTION_ERROR);
        removeNotification(NOTIFICATION_ID_GPS_ERROR);
        removeNotification(NOTIFICATION_ID_DEBUG);

        ConnectionChangeReceiver.removeConnectionChangeListener(this);

        // Left registered while the app is topmost; otherwise it is unregistered.
        if (!VuezoneModel.IsAppTopMost()) {
            AppSingleton.getInstance().unregisterLocationProviderManager();
        }

        LocationProviderReceiver.removeLocationsProviderChangeListener(this);

        // Drops a pending debounced connection change so it cannot run after cleanup.
        connectionChangeHandler.removeCallbacksAndMessages(null);

        resetTimersForAddedGeofences();

        if (processor != null) {
            processor.stop();
            processor = null;
        }
    }

    /**
     * Cleans up synchronously before stopSelf, so listeners and the processor are gone even before
     * onDestroy runs.
     */
    public void stop() {
        Log.d(TAG, "Stop");
        cleanUp();
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "Task removed");
        storeLastReportedStatesToSharedPreferences();
    }

    /**
     * Sends one state for one geofence unless it repeats the request in flight or the last
     * accepted state. Online, the id leaves the pending map and is marked in flight before the
     * request; offline, the state is queued and a delayed notification is armed. Example: last
     * accepted true and the processor reports true again, so nothing is sent; it then reports
     * false, so a request goes out, and a further false before the reply is dropped by the
     * in-flight check.
     */
    private void reportDeviceState(boolean insideLocation, String locationId) {

        Boolean currentReportState = runningStateReports.get(locationId);

        // The Boolean is unboxed for the comparison only after the null check.
        if(currentReportState != null && currentReportState == insideLocation) {
            return;
        }

        Boolean lastReportedState = lastReportedStates.get(locationId);

        if (lastReportedState != null && lastReportedState == insideLocation) {
            Log.d(TAG, "Duplicate state ignored: " + locationId + "/" +  insideLocation);
            return;
        }

        if (isConnectedToInternet) {
            pendingGeoLocationUpdates.remove(locationId);
            runningStateReports.put(locationId, insideLocation);

            Log.d(TAG, "Reporting state: " + locationId + "/" +  insideLocation);
            HttpApi.getInstance().reportGeoDeviceState(
                    locationId,
                    insideLocation,
                    this);
        } else {
            Log.d(TAG, "Saving pending state: " + locationId +  "/" + insideLocation);
            pendingGeoLocationUpdates.put(locationId, insideLocation);

            // Start notification brewing in the background
            if (connetionNotificationHandler != null &&
                    connectionNotificationRunnable != null) {
                // Repeated offline reports post the runnable again; each run checks connectivity
                // before notifying, and updateErrorNotifications removes every pending post once
                // connected.
                connetionNotificationHandler.postDelayed(
                        connectionNotificationRunnable,
                        20_000);
            }
        }
    }

    /**
     * Online, clears the pending value and sends the report; offline, keeps only the latest value
     * for sendPendingGeoEnabledReport.
     */
    private void reportGeoEnabled(boolean enabled) {

        if (isConnectedToInternet) {
            isGeoEnabledUpdate = null;
            HttpApi.getInstance().reportGeoDeviceLocationEnabled(enabled, this);
        } else {
            Log.d(TAG, "Saved pending geo enabled: " + enabled);
            isGeoEnabledUpdate = enabled;
        }
    }

    /**
     * Posts on the default channel with sound, vibration and expandable text, and the debug id
     * gets a fixed title. The PendingIntent is attached only when an intent is given.
     */
    private void sendNotification(
            String text,
            boolean ongoing,
            int notificationId,
            Intent intentToOpen) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.DEFAULT.id());

        builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notificationId == NOTIFICATION_ID_DEBUG ? "Arlo Geofencing DBG" : getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(ongoing)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        if (intentToOpen != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intentToOpen, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    private void removeNotification(int notificationId) {
        NotificationManagerCompat.from(this).cancel(notificationId);
    }

    /**
     * The scheduler is shut down only here, after cleanUp, so it serves every run of the service
     * until the instance is destroyed; running tasks are interrupted.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "OnDestroy");
        cleanUp();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Writes each accepted state as a JSON object with "id" and "home". An empty map writes
     * nothing, which leaves any previously stored set in place; commit blocks until the write is
     * done.
     */
    private void storeLastReportedStatesToSharedPreferences() {
        if (!lastReportedStates.isEmpty()) {

            Set<String> lastReportedStateStrings = new HashSet<>();

            for (String locationId : lastReportedStates.keySet()) {
                boolean locationState = lastReportedStates.get(locationId);
                try {
                    JSONObject locationStateJSON = new JSONObject();
                    locationStateJSON.put("id", locationId);
                    locationStateJSON.put("home", locationState);
                    lastReportedStateStrings.add(locationStateJSON.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet(Constants.PREFERENCES_NAMES.lastReportedStates.name(), lastReportedStateStrings)
                    .commit();
        }
    }

    /**
     * Merges the stored states into lastReportedStates, then deletes the key, so each saved set is
     * used by one start only. Entries missing "id" or "home" are logged and skipped.
     */
    private void restoreLastReportedStatesFromSharedPreferences() {
        SharedPreferences sp = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);

        Set<String> lastReportedStateStrings =
                sp.getStringSet(Constants.PREFERENCES_NAMES.lastReportedStates.name(), new HashSet<>());

        if (!lastReportedStateStrings.isEmpty()) {
            for (String geoStateEntry : lastReportedStateStrings) {
                try {
                    JSONObject geoEntryJSON = new JSONObject(geoStateEntry);
                    String locationId = geoEntryJSON.getString("id");
                    Boolean locationState = geoEntryJSON.getBoolean("home");
                    lastReportedStates.put(locationId, locationState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Removed even when the set was empty or some entries failed to parse.
        sp.edit()
                .remove(Constants.PREFERENCES_NAMES.lastReportedStates.name())
                .commit();
    }

    /**
     * Uses containment of the cached fix in the geofence; with no fix yet, nothing is reported for
     * this geofence and the timer is not armed again.
     */
    private void reportStateByLastKnownLocation(GeoLocation location) {

        Log.d(TAG, "Reporting last known location: " + location.getId());

        if (lastKnownLocation != null) {
            boolean lastKnownLocationInsideGeoLocation = location.contains(lastKnownLocation);
            reportDeviceState(lastKnownLocationInsideGeoLocation, location.getId());
        }
    }

    /**
     * Checks permissions, asks the best LocationClient for its last fix, caches a non-null fix and
     * passes the raw result, which may be null, to the consumer.
     */
    private void refreshLastKnownLocation(Consumer<Location> locationConsumer) {

        if (!checkPermissionsAndStop()) {
            return;
        }

        LocationClient
                .getBest(this)
                .getLastKnownLocation(location -> {
                    if (location != null) {
                        lastKnownLocation = location;
                    }
                    locationConsumer.accept(location);
                });
    }

    /**
     * Keeps the processor in line with the best available provider. It is replaced when a
     * higher-ranked provider qualifies or its own provider no longer does, then it is started or
     * updated with a copy of all geofences. Example: offline with location ENABLED, GEOFENCING
     * fails its connectivity test, so PROXIMITY runs; after the debounced reconnect, with play
     * services present, GEOFENCING becomes best, so the proximity processor is stopped and a
     * geofencing one is created.
     */
    private void updateTracking() {

        if (processor != null) {

            GeoLocationProcessorProvider bestAvailableProcessorProvider =
                    GeoLocationProcessorProvider.best(this);

            GeoLocationProcessorProvider currentAvailableProcessorProvider =
                    GeoLocationProcessorProvider.from(processor);

            // Enum order sets the priority, so best returns GEOFENCING whenever it qualifies.
            boolean needsUpdate =
                    (bestAvailableProcessorProvider != null
                            && !bestAvailableProcessorProvider.getProcessorClass().isInstance(processor))
                    ||
                    (currentAvailableProcessorProvider != null
                            && !currentAvailableProcessorProvider.isAvailable(this));

            if (needsUpdate) {
                processor.stop();
                processor = null;
            }
        }

        // If no provider qualifies, for example when location mode is DISABLED, processor stays
        // null and nothing is tracked.
        if (processor == null) {

            GeoLocationProcessorProvider bestAvailableProcessorProvider =
                    GeoLocationProcessorProvider.best(this);

            if (bestAvailableProcessorProvider != null) {
                processor = bestAvailableProcessorProvider.create(this);
            }
        }

        // A running processor gets setLocations and a new or stopped one gets start, both with a
        // snapshot list.
        if(processor != null) {
            if (processor.isRunning()) {
                processor.setLocations(new ArrayList<>(geoLocations.values()));
            } else {
                processor.start(new ArrayList<>(geoLocations.values()));
            }
        }
    }

    /**
     * Called by the processor with the ids entered (enter true) or left, and cancels each id's
     * fallback timer because a real event arrived. The geofence manager is told the getBSUID
     * values only of ids whose state differs from the last accepted one. Every id still tracked
     * then goes to reportDeviceState, which applies its own duplicate checks. Example: ids a and b
     * with enter true, a last accepted true and b never reported: only b reaches the manager and
     * only b is sent.
     */
    @Override
    public void onGeoLocationStatusChanged(List<String> ids, boolean enter) {

        List<String> geoLocationsNotificationName = new ArrayList<>();
        List<String> geoLocationsIdsForNotification = new ArrayList<>();

        for (String id : ids) {

            if (timersForAddedGeofences.containsKey(id)) {
                timersForAddedGeofences.get(id).cancel(true);
                timersForAddedGeofences.remove(id);
            }

            GeoLocation location = geoLocations.get(id);

            if (location != null) {

                geoLocationsNotificationName.add(location.getName());

                Boolean lastReportedState = lastReportedStates.get(id);
                if (lastReportedState == null || lastReportedState != enter) {
                    geoLocationsIdsForNotification.add(location.getBSUID());
                }

            }
        }

        if (!geoLocationsIdsForNotification.isEmpty()) {
            AppSingleton.getInstance().getGeoLocationManager().onLocationStateChanged(geoLocationsIdsForNotification, enter);
        }

        if ("prod".equalsIgnoreCase("dev")) {
            sendNotification((enter ? "Inside: " : "Outside: ") + TextUtils.join(",", geoLocationsNotificationName), false, NOTIFICATION_ID_DEBUG, null);
        }

        for (String id : ids) {
            // Report only for geofences that have not yet been deleted
            if (geoLocations.containsKey(id)) {
                reportDeviceState(enter, id);
            }
        }
    }

    /**
     * Posts the permission notification, stops the service and returns false when either
     * permission is missing; callers return at once on false.
     */
    private boolean checkPermissionsAndStop() {
        if (!isPermissionGranted()) {
            AppSingleton.getInstance().getGeoLocationManager().showPermissionNotification();
            stop();
            return false;
        }

        return true;
    }

    /**
     * Used when logging in again is impossible: shows the expired-token notification and stops
     * tracking.
     */
    private void onTokenBroken() {
        AppSingleton.getInstance().getGeoLocationManager().showTokenExpiredNotification();
        stop();
    }

    /**
     * Debounces connection events: any pending change is dropped, and if the new value differs
     * from the current one, a task applies it after 10 seconds, checking again against the value
     * at that time. Example: the network drops at 0 s and returns at 3 s; the second event removes
     * the first task and, since isConnectedToInternet never changed, posts nothing.
     */
    @Override
    public void onConnectionChanged(ConnectionStatus status) {

        // A null status counts as disconnected.
        boolean isConnected = status != null && !status.isNoConnectivity();

        // Here we make sure that active network info agrees with what we got.
        if (isConnected) {
            // A reported connection is confirmed against ConnectivityManager's active network,
            // while a reported loss is taken as it is.
            ConnectivityManager cm =
                    (ConnectivityManager) AppSingleton
                            .getInstance()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();
        }

        connectionChangeHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "Connection changed; connected: " + isConnected);

        // Connection change actions are delayed so that quickly repeated
        // connection change events are not all handled.
        connectionChangeHandler.removeCallbacksAndMessages(null);

        if (isConnectedToInternet != isConnected) {
            Log.d(TAG, "Delaying connection change");
            final boolean newState = isConnected;
            connectionChangeHandler.postDelayed(() -> {
                if (newState != isConnectedToInternet) {
                    isConnectedToInternet = newState;

                    Log.d(TAG, "Handling connection change: " + isConnectedToInternet);
                    // On reconnect, queued state and location-enabled reports are flushed before
                    // notifications and the processor choice are updated.
                    if (isConnectedToInternet) {
                        sendPendingReports();
                        sendPendingGeoEnabledReport();
                    }

                    updateErrorNotifications();
                    updateTracking();
                }
            }, 10_000);
        }
    }

    /**
     * Only a real mode change acts: whether location is enabled (any mode but DISABLED) is
     * reported, the GPS notification is updated, and the processor is chosen again because both
     * providers depend on locationMode.
     */
    @Override
    public void onLocationProviderEnabled(LocationMode mode) {

        if (mode != locationMode) {
            Log.d(TAG, "Location provider changed: " + locationMode.name() + " -> " + mode.name());
            locationMode = mode;
            reportGeoEnabled(locationMode != LocationMode.DISABLED);
            updateErrorNotifications();
            updateTracking();
        }
    }

    /**
     * Reply to reportGeoEnabled. -1 marks a failed request, and any code other than 401 is treated
     * as done. On 401 the stored credentials are used to log in again and the current value is
     * re-sent; missing credentials or a failed login stop the service.
     */
    @Override
    public void onLocationEnabledReportedCallback(int code) {
        if (code != -1) {

            if (code == 401) {

                Log.d(TAG, "Token rejected with 401");

                CredentialStorage.getInstance().get(this, (email, pass) -> {

                    if (email != null && pass != null) {
                        HttpApi.getInstance().login(email, pass, (success, resultCode, message) -> {
                            if (success) {
                                reportGeoEnabled(locationMode != LocationMode.DISABLED);
                            } else {
                                Log.d(TAG, "Failed to refresh token");
                                onTokenBroken();
                            }
                        });
                    } else {
                        Log.d(TAG, "No credentials in static storage");
                        onTokenBroken();
                    }
                });
            }

        } else {
            Log.d(TAG, "Request failed while reporting geo enabled");

            // Stores the current mode rather than the value first sent, so the retry carries the
            // latest state.
            isGeoEnabledUpdate = locationMode != LocationMode.DISABLED;

            // While connected, retry later; otherwise the pending report
            // is sent when the connection comes back
            if (isConnectedToInternet) {
                // Retries after 30 seconds; if the value was sent in the meantime, the pending
                // field is null and the retry does nothing.
                scheduler.schedule(() -> {
                    sendPendingGeoEnabledReport();
                }, REPORT_ON_ADD_LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Reply to reportDeviceState for one id. 200 records the state as accepted, which later
     * filters duplicates; 401 logs in again and resends; 2245 reloads the geofence list into the
     * manager; other codes just clear the in-flight mark. -1 queues the state and, while online,
     * retries after 30 seconds.
     */
    @Override
    public void onStateReportCompleted(String locationId, boolean enter, int code) {
        if (code != -1) {
            switch (code) {
                case 200:
                    Log.d(TAG, "STATE SUCCESSFULLY REPORTED FOR: " + locationId);
                    runningStateReports.remove(locationId);
                    lastReportedStates.put(locationId, enter);
                    break;
                case 401:

                    Log.d(TAG, "Token rejected with 401");

                    CredentialStorage.getInstance().get(this, (email, pass) -> {

                        if (email != null && pass != null) {
                            HttpApi.getInstance().login(email, pass, (success, resultCode, message) -> {
                                if (success) {
                                    // The in-flight mark is cleared first; otherwise
                                    // reportDeviceState would drop the resend as already running.
                                    runningStateReports.remove(locationId);
                                    reportDeviceState(enter, locationId);
                                } else {
                                    Log.d(TAG, "Failed to refresh token");
                                    onTokenBroken();
                                }
                            });
                        } else {
                            Log.d(TAG, "No credentials in static storage");
                            onTokenBroken();
                        }
                    });
                    break;

                case 2245:
                    // 2245 happens when geofencing locations change
                    Log.d(TAG, "LOCATIONS HAVE CHANGED");
                    // The in-flight mark is cleared in onHttpFinished, and onHttpSSEFailed routes
                    // there too, so the same state is not resent while the reload runs.
                    HttpApi.getInstance().loadGeoLocations(new IAsyncSSEResponseProcessor() {
                        @Override
                        public void parseJsonResponseArray(JSONArray jsonArray) {
                            AppSingleton.getInstance().getGeoLocationManager().parseJsonResponseArray(jsonArray);
                        }

                        @Override
                        public void parseJsonResponseObject(JSONObject jsonObject) {

                        }

                        @Override
                        public void onHttpSSEFailed(boolean isError, int statusCode, String message, String body) {
                            onHttpFinished(false, statusCode, message);
                        }

                        @Override
                        public void onHttpFinished(boolean isError, int statusCode, String message) {
                            runningStateReports.remove(locationId);
                        }
                    });
                    break;
                default:
                    Log.d(TAG, "UNKNOWN CODE FOR STATE REPORT: " + code);
                    runningStateReports.remove(locationId);
                    break;
            }
        } else {
            Log.d(TAG, "STATE REPORT FAILED FOR: " + locationId);
            runningStateReports.remove(locationId);
            // Queued so that a reconnect can also flush it through sendPendingReports.
            pendingGeoLocationUpdates.put(locationId, enter);

            // While connected, retry later; otherwise the pending report
            // is sent when the connection comes back
            if (isConnectedToInternet) {
                scheduler.schedule(() -> {
                    // Since we schedule multiple retries in the case of error
                    // we might execute a pending report that has already been sent
                    // so we check if it is still pending before trying to send it
                    if (pendingGeoLocationUpdates.containsKey(locationId)) {
                        reportDeviceState(enter, locationId);
                    }
                }, REPORT_ON_ADD_LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * While the mode is DISABLED, shows an ongoing GPS notification that opens the location
     * settings, and otherwise removes it. The connection notification is handled only when online:
     * it is removed and any delayed post cancelled, while offline it is left to
     * connectionNotificationRunnable.
     */
    private void updateErrorNotifications() {

        if (locationMode == LocationMode.DISABLED) {

            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            sendNotification(
                    getString(R.string.geo_setup_geofencing_pg_button_text_gps_disabled),
                    true,
                    NOTIFICATION_ID_GPS_ERROR,
                    intent);

        } else {
            removeNotification(NOTIFICATION_ID_GPS_ERROR);
        }

        if (isConnectedToInternet) {
            removeNotification(NOTIFICATION_ID_CONNECTION_ERROR);
            connetionNotificationHandler.removeCallbacks(connectionNotificationRunnable);
        }
    }

    /**
     * Processor choices in priority order; each entry holds the class it creates, a test over the
     * service's current fields and a factory that passes the service twice to the constructor.
     */
    private enum GeoLocationProcessorProvider {
        /**
         * Needs play services, internet and a location mode of exactly ENABLED.
         */
        GEOFENCING(
                GeofencingGeoLocationProcessor.class,
                service -> service.isPlayServicesAvailable
                        && service.isConnectedToInternet
                        && service.locationMode == LocationMode.ENABLED,
                service -> new GeofencingGeoLocationProcessor(service, service)),

        /**
         * Any mode other than DISABLED qualifies, so this is the fallback whenever GEOFENCING does
         * not.
         */
        PROXIMITY(
                ProximityGeoLocationProcessor.class,
                service -> service.locationMode != LocationMode.DISABLED,
                service -> new ProximityGeoLocationProcessor(service, service));

        private Class<? extends GeoLocationProcessor> processorClass;

        private Predicate<GeoLocationService> availablePredicate;

        private Function<GeoLocationService, GeoLocationProcessor> createFunction;

        GeoLocationProcessorProvider(
                Class<? extends GeoLocationProcessor> processorClass,
                Predicate<GeoLocationService> availablePredicate,
                Function<GeoLocationService, GeoLocationProcessor> createFunction) {
            this.processorClass = processorClass;
            this.availablePredicate = availablePredicate;
            this.createFunction = createFunction;
        }

        public boolean isAvailable(GeoLocationService service) {
            return availablePredicate.test(service);
        }

        public GeoLocationProcessor create(GeoLocationService service) {
            return createFunction.apply(service);
        }

        public Class<? extends GeoLocationProcessor> getProcessorClass() {
            return processorClass;
        }

        /**
         * Matches by exact class, so a subclass instance gives null; in updateTracking a null
         * result leaves only the best-provider test able to trigger a swap.
         */
        public static GeoLocationProcessorProvider from(@NonNull GeoLocationProcessor processor) {
            return Stream.of(GeoLocationProcessorProvider.values())
                    .filter(value -> value.processorClass == processor.getClass())
                    .findFirst().orElse(null);
        }

        /**
         * Returns the first entry in declaration order whose test passes, or null when none does.
         */
        public static GeoLocationProcessorProvider best(GeoLocationService service) {
            return Stream.of(GeoLocationProcessorProvider.values())
                    .filter(value -> value.isAvailable(service))
                    .findFirst().orElse(null);
        }
    }

    /**
     * Created with the instance, so onBind returns the same binder every time.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Binder for clients in the same process; getService hands out the running service instance.
     */
    public class LocalBinder extends Binder {
        public GeoLocationService getService() {
            return GeoLocationService.this;
        }
    }
}
