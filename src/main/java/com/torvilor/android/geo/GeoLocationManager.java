/*
 * Keeps the server's geolocations in two maps keyed by base-station id: every known one, and the
 * subset geofenced on this device. The tracked subset is mirrored into shared preferences by
 * geolocation id and pushed to a bound GeoLocationService. The service is started in the
 * foreground when first needed and stopped when the tracked set empties. Loading runs a chain of
 * HTTP callbacks that ends in parseJsonResponseArray, which rebuilds both maps and sets isReady.
 * Edits go to a temporary copy that saveEditingGeoLocation merges back. Every change is announced
 * through VuezoneModel data-model events, and three notifications are posted under fixed ids.
 */
package com.torvilor.android.geo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torvilor.android.R;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.compat.ServiceCompat;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages GeoLocations stored on the Server.
 * Creates/Updates/Deletes them from the Server response
 * Also registers/unregisters the geofences through GeoLocationService
 */
public class GeoLocationManager implements IServerResponseParser, OnPushTokenAddedListener {
    private static final String TAG = "GeoLocationManager";
    private Context mContext;
    private GeoLocationService mGeoLocationService;
    /**
     * Every geolocation from the server, keyed by getBSUID(); being a ConcurrentHashMap, a null
     * base-station id or value makes put throw instead of being stored.
     */
    private Map<String, GeoLocation> geoLocationsForBS = new ConcurrentHashMap<>();
    /**
     * Subset of geoLocationsForBS, under the same keys, that has geofences on this device; the
     * service is stopped whenever this becomes empty through removal.
     */
    private Map<String, GeoLocation> trackedGeoLocations = new ConcurrentHashMap<>();
    /**
     * Temporary object that the edit screens change; it reaches geoLocationsForBS only through
     * saveEditingGeoLocation.
     */
    private GeoLocation editingGeoLocation;
    /**
     * Set only at the end of parseJsonResponseArray; until then onLocationStateChanged drops every
     * event.
     */
    private boolean isReady = false;
    private boolean isFailed = false;
    /**
     * When false, nothing is added to trackedGeoLocations by addGeoLocation(s) or the server
     * parse, and startLoading skips the device registration step.
     */
    private boolean isActive;
    /**
     * Non-null while a load request is in flight; isLoading reports exactly this, and it is
     * cleared on success in responseProcessorLocations or in onLoadingFailed.
     */
    private AsyncTask mCurrentTask;
    private ArrayList<OnGeoLocationStateChangedListener> mLocationStateListeners = new ArrayList<>();
    /**
     * Raised when binding to a service that is already running, so that onServiceConnected resyncs
     * all geofences rather than trusting the running service's set.
     */
    private boolean needUpdateAfterBind = false;
    /**
     * Serialises every read-modify-write of the stored geolocation set, so two writers cannot each
     * read the old set and lose the other's change.
     */
    private final Object sharedPreferencesLock = new Object();

    /**
     * Three distinct ids let each notification be shown, replaced or cancelled without touching
     * the others.
     */
    private final int NOTIFICATION_ID_LOGOUT = 5658;
    private final int NOTIFICATION_ID_PERMISSIONS = 5659;
    private final int NOTIFICATION_ID_TOKEN_EXPIRED = 5660;

    public GeoLocationManager(Context c){
        mContext = c;
        // Geofencing is possible if location services are available or the VuezoneModel provider
        // switch is on; a failed push-token request can later turn it off.
        isActive = AppSingleton.getInstance().isGooglePlayServicesAvailable() || VuezoneModel.useBaidu();
    }


    public void onLocationStateChanged(List<String> ids, boolean isEntering)
    {
        // Events arriving before the first server list has been parsed are dropped, because the
        // ids could not yet be matched against loaded state.
        if (!isReady || mLocationStateListeners.isEmpty())
            return;

        synchronized (mLocationStateListeners) {
            for (OnGeoLocationStateChangedListener mLocationStateListener : mLocationStateListeners)
                mLocationStateListener.onGeoLocationForBaseStationStateChanged(ids, isEntering);
        }
    }

    public void addGeoLocationStateChangedListener(OnGeoLocationStateChangedListener listener)
    {
        synchronized (mLocationStateListeners) {
            mLocationStateListeners.add(listener);
        }
    }

    public void removeGeoLocationStateChangedListener(OnGeoLocationStateChangedListener listener)
    {
        synchronized (mLocationStateListeners) {
            mLocationStateListeners.remove(listener);
        }
    }



    public void addGeoLocation(GeoLocation geoLocation){
        // The map entry is stored even when geofencing is inactive, so lookups and the edit
        // screens still see it.
        geoLocationsForBS.put(geoLocation.getBSUID(), geoLocation);

        if (!isActive)
            return;

        // Tracking needs all three: geofencing active, this device listed as a smart device of the
        // geolocation, and the geolocation enabled.
        if (geoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier()) && geoLocation.isEnabled()){
            addTrackedGeoLocation(geoLocation);
        }
    }

    /**
     * Stores, persists and geofences one geolocation; putting an existing base-station id replaces
     * the entry, so this also refreshes an edited one.
     */
    public void addTrackedGeoLocation(GeoLocation geoLocation){
        trackedGeoLocations.put(geoLocation.getBSUID(), geoLocation);
        writeGeoLocationToSharedPreferences(geoLocation);

        // With no bound service the geofence is not added here; if the service is already running,
        // binding sets needUpdateAfterBind so updateGeofences runs on connect.
        if (mGeoLocationService == null)
            startBindService();
        else
            mGeoLocationService.addGeofence(geoLocation);

        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
        onTrackedGeoLocationsChanged();
    }

    /**
     * Bulk form of addGeoLocation that stores every entry but filters with the same three
     * conditions and hands the survivors over in one call.
     */
    public void addGeoLocations(List<GeoLocation> geoLocations, boolean forceGeofencesUpdate){
        if (geoLocations.isEmpty())
            return;

        List<GeoLocation> geoLocationsEnabled = new ArrayList<>();
        for (GeoLocation c : geoLocations){
            geoLocationsForBS.put(c.getBSUID(), c);
            if (isActive && c.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier()) && c.isEnabled()){
                geoLocationsEnabled.add(c);
            }
        }
        if (!geoLocationsEnabled.isEmpty())
            addTrackedGeoLocations(geoLocationsEnabled, forceGeofencesUpdate);
    }

    /**
     * forceGeofencesUpdate makes a bound service rebuild all geofences from scratch instead of
     * only adding these; parseJsonResponseArray passes true after clearing everything.
     */
    public void addTrackedGeoLocations(List<GeoLocation> geoLocations, boolean forceGeofencesUpdate){
        if (geoLocations.isEmpty())
            return;

        for (GeoLocation c : geoLocations){
            trackedGeoLocations.put(c.getBSUID(), c);
        }

        // Written before the service is touched, so the stored set already holds these entries
        // when the geofences change.
        writeGeoLocationsToSharedPreferences(geoLocations);

        if (mGeoLocationService == null)
            startBindService();
        else {
            if (forceGeofencesUpdate) {
                mGeoLocationService.updateGeofences();
            }else {
                mGeoLocationService.addGeofences(geoLocations);
            }
        }

        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
        onTrackedGeoLocationsChanged();
    }

    /**
     * Drops the geolocation for a base station entirely; tracking is torn down only if it was
     * tracked, keyed by the same base-station id.
     */
    public void removeGeoLocation(BaseLocation baseStation){
        geoLocationsForBS.remove(baseStation.getLocationGatewayUniqueId());
        if (trackedGeoLocations.containsKey(baseStation.getLocationGatewayUniqueId())){
            removeTrackedGeoLocationForLocation(baseStation);
        }

        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
    }

    public void removeTrackedGeoLocationForLocation(BaseLocation baseLocation){
        GeoLocation geoLocation = trackedGeoLocations.get(baseLocation.getLocationGatewayUniqueId());
        if (geoLocation != null)
            removeTrackedGeoLocation(geoLocation);
    }

    /**
     * Removing the last tracked geolocation stops the whole service instead of removing one
     * geofence; the persisted entry is removed first, matched by geolocation id.
     */
    public void removeTrackedGeoLocation(GeoLocation geoLocation){
        removeGeoLocationFromSharedPreferences(geoLocation);
        trackedGeoLocations.remove(geoLocation.getBSUID());
        if (trackedGeoLocations.isEmpty()){
            if (mGeoLocationService != null)
                stopGeoLocationService();
        }else if (mGeoLocationService != null) {
            mGeoLocationService.removeGeofence(geoLocation);
        }

        onTrackedGeoLocationsChanged();
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
    }

    /**
     * Clears memory, storage and the service together; only the tracked-change event fires here,
     * not MODE_CHANGE.
     */
    public void removeAllGeoLocations(){
        removeAllGeoLocationsFromSharedPreferences();
        geoLocationsForBS.clear();
        trackedGeoLocations.clear();
        if (mGeoLocationService != null)
            stopGeoLocationService();
        onTrackedGeoLocationsChanged();
    }

    public GeoLocation getGeoLocation(String locationGatewayUniqueId){
        return geoLocationsForBS.get(locationGatewayUniqueId);
    }

    public GeoLocation getGeoLocation(BaseLocation baseStation){
        return geoLocationsForBS.get(baseStation.getLocationGatewayUniqueId());
    }

    public GeoLocation getEditingGeoLocation() {
        return editingGeoLocation;
    }

    public void removeEditingGeoLocation(){
        editingGeoLocation = null;
    }

    /**
     * Builds a new unsaved geolocation with this device already added as both smart device and
     * push device, so saving it makes this device track it.
     */
    public void createEditingGeoLocation(BaseLocation baseStation, double latitude, double longitude, GeoLocation.GEOFENCE_RADIUS radius, String address){
        editingGeoLocation = new GeoLocation(baseStation, latitude, longitude, radius, address);
        editingGeoLocation.addSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier());
        editingGeoLocation.addPushDevice(DeviceIdentifierUtils.getDeviceIdentifier());
    }

    public void createEditingGeoLocation(BaseLocation baseStation){
        // Precondition: a geolocation must exist for this base station, otherwise get returns null
        // and createTempCopy throws; the copy keeps edits away from the stored object.
        editingGeoLocation = geoLocationsForBS.get(baseStation.getLocationGatewayUniqueId()).createTempCopy();
    }

    public void saveEditingGeoLocation(String newId){
        // Tri-state result: true means this device was just added, false means it was just
        // removed, null means its membership did not change or the edit is disabled.
        Boolean startTracking = null;

        //If already there we need to update rather than add
        if (geoLocationsForBS.containsKey(editingGeoLocation.getBSUID())){
            GeoLocation mainGeoLocation = geoLocationsForBS.get(editingGeoLocation.getBSUID());

            //Tracking on this device only changes for an enabled GeoLocation
            if (editingGeoLocation.isEnabled()) {
                //This device was added now
                if (!mainGeoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier()) && editingGeoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier())) {
                    startTracking = true;
                }
                //This device was removed now
                else if (mainGeoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier()) && !editingGeoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier())) {
                    startTracking = false;
                }
            }

            // The edited values go into the stored object, so the tracked map, the storage and the
            // service always work on the main object, never on the temporary one.
            editingGeoLocation.copyTo(mainGeoLocation);
            if (startTracking != null){
                if (startTracking) {
                    // The new id is set before adding, so the stored entry and the geofence are
                    // created under the new id.
                    if (newId != null){
                        mainGeoLocation.setId(newId);
                    }
                    addTrackedGeoLocation(mainGeoLocation);
                }else {
                    // Removal comes before the id change because the stored entry is matched by id
                    // and still carries the old one.
                    removeTrackedGeoLocation(mainGeoLocation);
                    if (newId != null){
                        mainGeoLocation.setId(newId);
                    }
                }

            }else{
                // Membership unchanged. With no new id, re-adding a tracked geolocation refreshes
                // its stored copy and geofence with the edited values; with a new id, only the id
                // is swapped.
                if (mainGeoLocation.isEnabled()){
                    if (newId == null){
                        if (mainGeoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier())){
                            addTrackedGeoLocation(mainGeoLocation);
                        }
                    }else {
                        // For a tracked geolocation this rewrites the stored entry and the
                        // service's geofence id under the new id; an untracked one only gets the
                        // id set.
                        updateLocationID(mainGeoLocation, newId);
                    }

                }else{
                    if (newId != null){
                        mainGeoLocation.setId(newId);
                    }
                }
            }
        }else{
            // Not known yet: the editing object itself is stored, under the server's id, and
            // becomes the main object from here on.
            editingGeoLocation.setId(newId);
            addGeoLocation(editingGeoLocation);
        }

        // Runs on the editing object, which in the new-geolocation branch is also the stored
        // object.
        editingGeoLocation.clearChanges();
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
    }

    /**
     * Only array responses are handled; an object response throws.
     */
    @Override
    public void parseJsonResponseObject(JSONObject json) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void parseJsonResponseArray(JSONArray jsonArray) {
        Log.d(TAG, "parseJsonResponseArray; size: " + jsonArray.length());
        // A full reload: storage and both maps are emptied first, so any geolocation missing from
        // the new list stops being tracked.
        removeAllGeoLocationsFromSharedPreferences();
        trackedGeoLocations.clear();
        geoLocationsForBS.clear();

        if (jsonArray.length() > 0){
            // Stays true unless at least one entry passes the three tracking checks; for example,
            // two entries that are both disabled leave it true.
            boolean stopService = true;
            List<GeoLocation> geoLocations = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++){
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    GeoLocation geoLocation = new GeoLocation(jsonObject);

                    geoLocations.add(geoLocation);

                    if (isActive && geoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier()) && geoLocation.isEnabled() && stopService) {
                        stopService = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Forcing the update makes a bound service rebuild its geofences from the freshly
            // cleared and refilled tracked set.
            addGeoLocations(geoLocations, true);

            // Nothing to track: a bound service is stopped; an unbound but running one is only
            // bound here, which sets the service reference and flushes its pending reports on
            // connect.
            if (stopService){
                if (mGeoLocationService != null)
                    stopGeoLocationService();
                else if (AppSingleton.getInstance().isServiceRunning(GeoLocationService.class)){
                    Intent intent = new Intent(mContext, GeoLocationService.class);
                    mContext.bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
                }
            }
        }else{
            if (mGeoLocationService != null)
                stopGeoLocationService();
            else if (AppSingleton.getInstance().isServiceRunning(GeoLocationService.class)){
                Intent intent = new Intent(mContext, GeoLocationService.class);
                mContext.bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
            }
        }

        // Set only after the maps are rebuilt, so listeners first receive state-change events
        // against the new data.
        isReady = true;

        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
        onTrackedGeoLocationsChanged();
    }

    /**
     * Cancels loading, warns that tracking ended, then clears everything.
     */
    public void reset() {
        Log.d(TAG, "GEO RESET");
        cancelLoading();

        // Checked before removeAllGeoLocations empties the tracked map; the other order would
        // never post the notice.
        if (!trackedGeoLocations.isEmpty())
            showLogoutNotification();

        hidePermissionsNotification();
        removeAllGeoLocations();
    }

    public boolean existGeoLocationForLocation(BaseLocation baseStation){
        return geoLocationsForBS.containsKey(baseStation.getLocationGatewayUniqueId());
    }

    public boolean isGeoLocationEnabledForLocation(BaseLocation baseStation){
        GeoLocation geoLocation = geoLocationsForBS.get(baseStation.getLocationGatewayUniqueId());
        return geoLocation != null && geoLocation.isEnabled();
    }

    public boolean isReady() {
        return isReady;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public boolean isWorking(){
        return isReady && isActive && !isFailed;
    }

    /**
     * Precondition: a geolocation exists for this base station. It becomes tracked only if this
     * device is among its smart devices.
     */
    public void enableGeoLocation(BaseLocation baseStation){
        GeoLocation geoLocation = geoLocationsForBS.get(baseStation.getLocationGatewayUniqueId());
        geoLocation.setEnabled(true);
        if (geoLocation.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier()))
            addTrackedGeoLocation(geoLocation);
    }

    /**
     * Marks the stored geolocation disabled and drops its tracking, if any, through the
     * base-station id.
     */
    public void disableGeoLocation(BaseLocation baseStation){
        GeoLocation geoLocation = geoLocationsForBS.get(baseStation.getLocationGatewayUniqueId());
        geoLocation.setEnabled(false);
        removeTrackedGeoLocationForLocation(baseStation);
    }

    /**
     * Merges by geolocation id. For example, stored ids {A, B} and a list of {A', C} give {A', B,
     * C}: A is replaced, B kept, C appended.
     */
    private void writeGeoLocationsToSharedPreferences(List<GeoLocation> list){
        Map<String, GeoLocation> newGeoLocations = new HashMap<>();
        for (GeoLocation c : list){
            newGeoLocations.put(c.getId(), c);
        }

        synchronized (sharedPreferencesLock){
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            // The set from getStringSet must not be modified in place, so a mutable copy is edited
            // and written back whole.
            Set<String> preferencesGeoLocations = new HashSet<>(sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<String>()));

            // Iterates over a second copy because matching strings are removed from the set during
            // the loop; stored strings that fail to parse are left as they are.
            for (String s : new HashSet<>(preferencesGeoLocations)){
                try {
                    GeoLocation c = new GeoLocation(new JSONObject(s));
                    if (newGeoLocations.keySet().contains(c.getId())){
                        preferencesGeoLocations.remove(s);
                        preferencesGeoLocations.add(newGeoLocations.get(c.getId()).getJSONForSharedPreferences().toString());
                        newGeoLocations.remove(c.getId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Whatever was not matched against a stored entry is new and gets appended.
            for (GeoLocation c : newGeoLocations.values()){
                preferencesGeoLocations.add(c.getJSONForSharedPreferences().toString());
            }

            // commit writes synchronously while the lock is held, so the next reader under the
            // lock sees this set.
            sharedPreferences.edit().putStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), preferencesGeoLocations).commit();
        }
    }

    /**
     * Single-entry upsert: at most one stored string with the same id is removed, then the current
     * JSON is added.
     */
    private void writeGeoLocationToSharedPreferences(GeoLocation geoLocation){
        synchronized (sharedPreferencesLock) {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            Set<String> preferencesGeoLocations = new HashSet<>(sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<String>()));
            for (String s : preferencesGeoLocations) {
                try {
                    GeoLocation c = new GeoLocation(new JSONObject(s));
                    if (c.getId().equals(geoLocation.getId())) {
                        preferencesGeoLocations.remove(s);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            preferencesGeoLocations.add(geoLocation.getJSONForSharedPreferences().toString());
            sharedPreferences.edit().putStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), preferencesGeoLocations).commit();
        }
    }

    /**
     * Removes at most the first stored entry whose id matches; when none matches, the set is
     * written back unchanged.
     */
    private void removeGeoLocationFromSharedPreferences(GeoLocation geoLocation) {
        synchronized (sharedPreferencesLock) {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            Set<String> preferencesGeoLocations = new HashSet<>(sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<String>()));
            for (String s : preferencesGeoLocations) {
                try {
                    GeoLocation c = new GeoLocation(new JSONObject(s));
                    if (c.getId().equals(geoLocation.getId())) {
                        preferencesGeoLocations.remove(s);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            sharedPreferences.edit().putStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), preferencesGeoLocations).commit();
        }
    }

    /**
     * Swaps the stored entry recorded under oldId for the current JSON; when no entry has oldId,
     * nothing is added.
     */
    private void updateGeoLocationIdInSharedPreferences(String oldId, GeoLocation geoLocation) {
        synchronized (sharedPreferencesLock) {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            Set<String> preferencesGeoLocations = new HashSet<>(sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<String>()));
            for (String s : preferencesGeoLocations) {
                try {
                    GeoLocation c = new GeoLocation(new JSONObject(s));
                    // Matching on oldId matters because the in-memory object already carries the
                    // new id.
                    if (c.getId().equals(oldId)) {
                        ///Replace value
                        preferencesGeoLocations.remove(s);
                        preferencesGeoLocations.add(geoLocation.getJSONForSharedPreferences().toString());
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            sharedPreferences.edit().putStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), preferencesGeoLocations).commit();
        }
    }

    /**
     * Drops the whole key rather than writing an empty set.
     */
    private void removeAllGeoLocationsFromSharedPreferences() {
        synchronized (sharedPreferencesLock) {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            sharedPreferences.edit().remove(Constants.PREFERENCES_NAMES.geoLocations.name()).commit();
        }
    }

    /**
     * Tracked geolocations also update their stored entry and the service's geofence; the old id
     * is captured first because both are looked up by it.
     */
    public void updateLocationID(GeoLocation geoLocation, String uniqueID){
        Log.d(TAG, "ID CHANGED FROM "+geoLocation.getId()+" TO "+uniqueID);
        if (trackedGeoLocations.containsKey(geoLocation.getBSUID())){
            String oldId = geoLocation.getId();
            geoLocation.setId(uniqueID);
            updateGeoLocationIdInSharedPreferences(oldId, geoLocation);
            if (mGeoLocationService != null)
                mGeoLocationService.updateGeofenceId(oldId, geoLocation);
        }else{
            geoLocation.setId(uniqueID);
        }
    }

    /**
     * True when modeID is the away mode or the home mode of the base station's geolocation; false
     * when it has none.
     */
    public boolean isModeActiveForGeofencing(BaseLocation baseLocation, String modeID){
        GeoLocation geoLocation = geoLocationsForBS.get(baseLocation.getLocationGatewayUniqueId());
        return geoLocation != null && (geoLocation.getAwayMode().equals(modeID) || geoLocation.getHomeMode().equals(modeID));
    }


    public boolean isLoading() {
        return mCurrentTask != null;
    }

    /**
     * Active path: register this device's geo-enabled flag, then load the smart devices, then the
     * geolocations. Inactive path: load the geolocations directly.
     */
    public void startLoading(){
        if (isActive){
            // Any location mode other than DISABLED counts as geo-enabled on the server.
            boolean geoEnabled = AppSingleton.getInstance().getCurrentLocationMode() != LocationMode.DISABLED;
            Log.d(TAG, "Calling setGeoSmartDeviceGeoEnabled " + geoEnabled);
            // mCurrentTask is not set by this call, so isLoading stays false until the
            // smart-device request starts in responseProcessorAddDevice.
            AppSingleton.getInstance().getSmartDevicesManager().getUserSmartDeviceUpdater().withGeoEnabled(geoEnabled).update(responseProcessorAddDevice);
        }else {
            mCurrentTask = HttpApi.getInstance().loadGeoLocations(responseProcessorLocations);
        }
    }

    /**
     * cancel(true) may interrupt a running task; the field itself is left as it is.
     */
    public void cancelLoading(){
        if (mCurrentTask != null)
            mCurrentTask.cancel(true);
    }

    /**
     * A failed push-token request turns geofencing off until setActive is called. Loading starts
     * whether or not the request succeeded; after a success, once the push settings are sent (the
     * phone's record counts as sent from then on, so loading lists the phones after the cloud has
     * this one).
     */
    @Override
    public void onPushTokenRequestCompleted(boolean success) {
        if (isActive && !success)
            isActive = false;

        if (success)
            AppSingleton.getInstance().getSmartDevicesManager().getUserSmartDeviceUpdater()
                    .withPushNotificationEnabled(true)
                    .withVoipPushNotificationEnabled(true)
                    .withPushToken(VuezoneModel.getActualPushToken())
                    .update((sent, code, message) -> startLoading());
        else
            startLoading();
    }

    public boolean isActive(){return isActive;}

    /**************************** SERVICE ********************************/
    private ServiceConnection mConnection = new ServiceConnection() {

        // Every connect flushes the service's pending reports, which is what sendPendingReports
        // relies on when it only binds.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service runs in our own process, so its IBinder is the local binder
            GeoLocationService.LocalBinder binder = (GeoLocationService.LocalBinder) service;
            mGeoLocationService = binder.getService();

            // The flag is cleared before the update so that a later connect does not resync again.
            if (needUpdateAfterBind) {
                needUpdateAfterBind = false;
                mGeoLocationService.updateGeofences();
            }
            mGeoLocationService.sendPendingReports();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The connection to the service was lost
            mGeoLocationService = null;
        }
    };

    /**
     * The reference is dropped here because an explicit unbind does not call
     * onServiceDisconnected; unbindService throws if not bound, and that is caught.
     */
    private void stopGeoLocationService(){
        if (mGeoLocationService != null){
            mGeoLocationService.stop();
            mGeoLocationService = null;
            try {
                mContext.unbindService(mConnection);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**************************** NOTIFICATION LOGOUT ********************************/
    public void showLogoutNotification(){

        // Auto-cancelled on tap and posted under a fixed id, so a repeated logout replaces the
        // earlier notice.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, NotificationChannels.DEFAULT.id());

        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Arlo")
                .setContentText(mContext.getString(R.string.geo_misc_message_you_are_logged_out))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(Color.rgb(0, 255, 0), 500, 500) // flash green light every 0.5 sec
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.geo_misc_message_you_are_logged_out)));

        notificationManager.notify(NOTIFICATION_ID_LOGOUT, mBuilder.getNotification());
    }

    /**
     * Hide the logout notification
     */
    public void hideLogoutNotification(){
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_LOGOUT);
    }


    /**************************** SERVICE BINDING ********************************/
    private void startBindService(){
        // A service that is not running is started in the foreground and then bound; a running one
        // is only bound, with a full geofence resync queued for connect.
        Intent intent = new Intent(mContext, GeoLocationService.class);
        if (!AppSingleton.getInstance().isServiceRunning(GeoLocationService.class)){
            Log.d(TAG, "WILL START SERVICE");
            // service is not running, start service
            ServiceCompat.startForegroundService(mContext, intent);
        }else{
            needUpdateAfterBind = true;
            Log.d(TAG, "SERVICE IS ALREADY RUNNING");
        }
        // BIND_ABOVE_CLIENT asks the system to rank the service's importance above this client's.
        mContext.bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
    }

    /**
     * When not bound, the reports are sent only if the service is already running, by binding so
     * that onServiceConnected sends them; otherwise nothing happens.
     */
    public void sendPendingReports() {
        if (mGeoLocationService == null){
            if (AppSingleton.getInstance().isServiceRunning(GeoLocationService.class)){
                Intent intent = new Intent(mContext, GeoLocationService.class);
                mContext.bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
            }
        }else {
            mGeoLocationService.sendPendingReports();
        }
    }

    /**
     * Second step of the active loading chain: stores the smart devices, then starts the
     * geolocation load that parseJsonResponseArray finishes.
     */
    private IAsyncSSEResponseProcessor responseProcessorSmartDevices = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseObject(JSONObject json) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {
            AppSingleton.getInstance().getSmartDevicesManager().parseJsonArray(jsonArray);
            mCurrentTask = HttpApi.getInstance().loadGeoLocations(responseProcessorLocations);
        }

        @Override
        public void onHttpSSEFailed(boolean isError, int code, String msg, String genericTileDetailsJson) {
            Log.d(TAG, "CANNOT LOAD SMART DEVICES");
            onLoadingFailed();
        }

        @Override
        public void onHttpFinished(boolean success, int code, String genericTileDetailsJson) {
            // Both the failed-stream callback and an unsuccessful finish lead to onLoadingFailed.
            if (!success){
                Log.d(TAG, "CANNOT LOAD SMART DEVICES");
                onLoadingFailed();
            }
        }
    };

    /**
     * First step of the active loading chain; only a successful finish moves on to fetching the
     * smart devices.
     */
    private IAsyncSSEResponseProcessor responseProcessorAddDevice = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseObject(JSONObject json) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {

        }

        @Override
        public void onHttpSSEFailed(boolean isDormsException, int code, String msg, String genericTileDetailsJson) {
            Log.d(TAG, "CANNOT REGISTER SMART DEVICE");
            onLoadingFailed();
        }

        @Override
        public void onHttpFinished(boolean success, int code, String genericTileDetailsJson) {

            if (success)
                mCurrentTask = HttpApi.getInstance().getGeoSmartDevices(responseProcessorSmartDevices);
            else {
                Log.d(TAG, "CANNOT REGISTER SMART DEVICE");
                onLoadingFailed();
            }

        }
    };

    private IAsyncResponseProcessor responseProcessorUpdateDevice = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int code, String genericTileDetailsJson) {
            if (success)
                mCurrentTask = HttpApi.getInstance().loadGeoLocations(responseProcessorLocations);
            else {
                Log.d(TAG, "CANNOT UPDATE SMART DEVICE");
                onLoadingFailed();
            }
        }
    };

    /**
     * Final step of both loading paths.
     */
    private IAsyncSSEResponseProcessor responseProcessorLocations = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseObject(JSONObject json) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {
            GeoLocationManager.this.parseJsonResponseArray(jsonArray);
            // The task is cleared only after parsing, so isLoading stays true until the new state
            // is in place, and before the change is announced: the Mode tab's rows, rebuilt on it,
            // no longer show 'Getting status' (they kept it, taking no tap, until another change).
            mCurrentTask = null;
            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
        }

        @Override
        public void onHttpSSEFailed(boolean isDormsException, int code, String msg, String genericTileDetailsJson) {
            Log.d(TAG, "CANNOT LOAD LOCATIONS");
            onLoadingFailed();
        }

        @Override
        public void onHttpFinished(boolean success, int code, String genericTileDetailsJson) {
            // Any unsuccessful finish marks the load as failed, even after a successful parse.
            if (!success) {
                Log.d(TAG, "CANNOT LOAD LOCATIONS");
                onLoadingFailed();
            }
        }
    };

    /**
     * Ends loading in the failed state so isWorking returns false; the event lets the screens
     * leave their loading display.
     */
    private void onLoadingFailed(){
        isFailed = true;
        mCurrentTask = null;
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
    }


    /**
     * Starts or binds the service only when no service is bound; a bound one is left alone.
     */
    public void startService() {
        if (mGeoLocationService == null)
            startBindService();
    }

    /**************************** NOTIFICATION PERMISSION ********************************/
    public void showPermissionNotification() {

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, NotificationChannels.DEFAULT.id());

        // Ongoing and not auto-cancelled, so it stays until hidePermissionsNotification, which
        // also runs when the tracked set empties.
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.geo_label_permission_location_message))
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(Color.rgb(0, 255, 0), 500, 500) // flash green light every 0.5 sec
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.geo_label_permission_location_message)));

        // A tap opens the splash screen with the geofencing permission extra, reusing an existing
        // instance because of the single-top and clear-top flags.
        Intent intent = new Intent(mContext.getApplicationContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.torvilor.android.REQUEST_PERMISSION_GEOFENCING", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
        // its extras.
        PendingIntent pIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pIntent);

        notificationManager.notify(NOTIFICATION_ID_PERMISSIONS, mBuilder.getNotification());
    }

    public void hidePermissionsNotification(){
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_PERMISSIONS);
    }

    /**************************** NOTIFICATION TOKEN EXPIRED ********************************/
    public void showTokenExpiredNotification(){

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, NotificationChannels.DEFAULT.id());

        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Arlo")
                .setContentText(mContext.getString(R.string.geo_notification_open_app_and_log_in))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(Color.rgb(0, 255, 0), 500, 500) // flash green light every 0.5 sec
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.geo_notification_open_app_and_log_in)));

        Intent intent = new Intent(mContext.getApplicationContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so this PendingIntent differs from the
        // permission one (code 0) although both target the same activity.
        PendingIntent pIntent = PendingIntent.getActivity(mContext.getApplicationContext(), NOTIFICATION_ID_TOKEN_EXPIRED, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);


        notificationManager.notify(NOTIFICATION_ID_TOKEN_EXPIRED, mBuilder.getNotification());
    }

    public void hideTokenExpiredNotification(){
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_TOKEN_EXPIRED);
    }

    /**
     * Called after every change to the tracked map; with nothing tracked, a permission request is
     * pointless, so its notification is removed.
     */
    private void onTrackedGeoLocationsChanged(){

        if (trackedGeoLocations.isEmpty())
            hidePermissionsNotification();
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.TRACKED_GEOLOCATIONS_CHANGE);
    }

    public boolean hasTrackedGeoLocations(){
        return !trackedGeoLocations.isEmpty();
    }

    /**
     * Only sets the flag: geolocations already tracked or stored are not added or removed here.
     */
    public void setActive(boolean active) {
        this.isActive = active;
    }
}
