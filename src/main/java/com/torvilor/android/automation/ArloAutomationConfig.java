/*
 * Holds the process-wide automation configuration: a singleton created on first use, with a list
 * of ArloLocation objects that carry modes and rules, plus static version fields.
 * fetchArloAutomationConfiguration reloads the stored configuration from the local database when
 * the stored version equals the known one; otherwise it requests the master configuration through
 * HttpApi. It triggers AUTOMATION_REFRESHED after the database load, or after a successful
 * request. parseJSONResponse merges locations by id, parseActiveAutomations updates locations
 * already present, and getLocations hides locations whose gateway lacks automation support.
 */
package com.torvilor.android.automation;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArloAutomationConfig {

    private static String TAG_LOG = ArloAutomationConfig.class.getSimpleName();
    /**
     * -1 means no version is known, and while it is -1 the database copy is never used.
     */
    public static long version = -1;
    private static ArloAutomationConfig sInstance = null;
    public static Integer schemaVersion = 1;
    private ArrayList<ArloLocation> locations = new ArrayList<ArloLocation>();
    /**
     * Draft location held between createLocation and clearCreatingLocation; this class does not
     * place it in locations.
     */
    private LocationInfo mCreatingLocation;

    /**
     * After reset, the next call builds a fresh instance with no locations.
     */
    public static ArloAutomationConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ArloAutomationConfig();
        }
        return sInstance;
    }

    public ArrayList<ArloLocation> getLocations() {
        // Builds a new filtered list on each call, so adding to the result does not change the
        // stored locations. A gateway id unknown to DeviceUtils keeps its location visible.
        return Stream.of(locations)
                .filter(location -> isAutomationSupportedForGateway(location.getLocationGatewayUniqueId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public void setLocations(ArrayList<ArloLocation> locations) {
        this.locations = locations;
    }

    public ArloLocation getLocationById(String locationId) {
        ArrayList<ArloLocation> localSmartLocations = getLocations();
        for (ArloLocation location : localSmartLocations) {
            // Matching ignores case, and only locations that pass the gateway filter are searched,
            // so a hidden location gives null.
            if (location.getLocationInfo().getLocationId().equalsIgnoreCase(locationId)) {
                return location;
            }
        }
        return null;
    }

    public LocationInfo createLocation(){
        mCreatingLocation = new LocationInfo();
        // The draft starts with the localized default location name and the small geofence radius.
        mCreatingLocation.setLocationName(AppSingleton.getInstance().getString(R.string.cwc_location));
        mCreatingLocation.setRadius(AppSingleton.getInstance().getGeofenceRadiusInt(GeoLocation.GEOFENCE_RADIUS.SMALL));
        return mCreatingLocation;
    }

    public LocationInfo getCreatingLocation(){
        return mCreatingLocation;
    }

    public void clearCreatingLocation(){
        mCreatingLocation = null;
    }

    public void addLocation(ArloLocation location){
        locations.add(location);
    }

    public void parseJSONResponse(JSONObject jsonObject){
        try {
            if (jsonObject.has("data")) {
                JSONObject dataJSON = jsonObject.getJSONObject("data");
                Iterator<String> keys = dataJSON.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject jsObject = dataJSON.getJSONObject(key);
                    // An id not found among the visible locations creates a new ArloLocation, with
                    // the id set before parsing so the parse sees it. A known id updates the
                    // existing location in place.
                    if (!checkLocationExists(key)) {
                        ArloLocation location = new ArloLocation();
                        location.getLocationInfo().setLocationId(key);
                        location.parseJSONObject(jsObject);
                        locations.add(location);
                    } else {
                        ArloLocation location = getLocationById(key);
                        if(location != null && location.getLocationInfo() != null) {
                            location.getLocationInfo().setLocationId(key);
                            location.parseJSONObject(jsObject);
                        }
                    }
                }
            }
        }catch (Exception e){
            // A failure stops the merge at the failing key; locations handled before it keep their
            // updates.
            Log.d(TAG_LOG, e.getMessage());
        }
    }

    private boolean isAutomationSupportedForGateway(String gatewayDeviceId) {
        GatewayArloSmartDevice gatewayArloSmartDeviceByUniqueId = DeviceUtils.getInstance().getGatewayArloSmartDeviceByUniqueId(gatewayDeviceId);
        // Unknown gateway ids count as supported, so only a known gateway without automation
        // support hides a location.
        return gatewayArloSmartDeviceByUniqueId == null || gatewayArloSmartDeviceByUniqueId.hasAutomationSupport();
    }

    public void parseActiveAutomations(JSONObject jsonObject){
        try{
            // A missing data array is skipped. Each entry has its own try, so one bad entry does
            // not stop the others.
            JSONArray dataArray = jsonObject.has("data") ? jsonObject.getJSONArray("data") : null;
            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i++) {
                    try {
                        JSONObject locationObject = dataArray.getJSONObject(i);
                        if (locationObject.has("uniqueId")) {
                            // Entries only update locations that already exist and are visible,
                            // and unknown ids are ignored. parseJSONResponse must therefore have
                            // loaded the locations first.
                            ArloLocation location = getLocationById(locationObject.getString("uniqueId"));
                            if (location != null) {
                                location.parseActiveAutomations(locationObject);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (JSONException e) {
            Log.d(TAG_LOG, "APD JSON Exception in parseActiveAutomations");
            e.printStackTrace();
        }
    }

    private boolean checkLocationExists(String locationId) {
        ArrayList<ArloLocation> locations = getLocations();
        for (ArloLocation location : locations) {
            if (location.getLocationInfo().getLocationId() != null && location.getLocationInfo().getLocationId().equalsIgnoreCase(locationId)) {
                return true;
            }
        }
        return false;


    }

    public static void fetchArloAutomationConfiguration(){
        Log.d(TAG_LOG, "APD Arlo Automation fetchArloAutomationConfiguration called");
        DatabaseModelController db = new DatabaseModelController();
        // The database copy is used only when the versions agree and are known. Version 7 with
        // stored 7 loads locally, while version -1 always goes to the network.
        if(db.getArloAutomationVersion() == version && version != -1){
            ArloAutomationConfig.getInstance().parseJSONResponse(db.getArloAutomationConfiguration());
            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.AUTOMATION_REFRESHED);
        } else {
            // On this path the refresh event fires only from the callback, and only when the
            // request reports success.
            HttpApi.getInstance().getArloAutomationMasterConfiguration(new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int status, String errMessage) {
                    android.util.Log.d(TAG_LOG, "APD getArloAutomationMasterConfiguration API call success: " + success + " errMessage: " + errMessage);
                    if (success) {
                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.AUTOMATION_REFRESHED);
                    }
                }
            });
        }
        // The database handle is closed on both paths.
        db.CloseDatabase();
    }

    public static long getVersion() {
        return version;
    }

    public static void setVersion(long version) {
        ArloAutomationConfig.version = version;
    }

    public JSONObject getJSONObject(){
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray locationsArray = new JSONArray();

            // Serializes every stored location under the key "locations", including ones that
            // getLocations would hide.
            for(ArloLocation location: locations){
                locationsArray.put(location.getJSONObject());
            }

            jsonObject.put("locations", locationsArray);

        }catch (Exception e){
            Log.d(TAG_LOG,"APD getJSONObject Exception: " + e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Returns all static state to its initial values. References obtained before the reset still
     * point at the old instance, so callers must call getInstance again.
     */
    public static void reset(){
        sInstance = null;
        version = -1;
        schemaVersion = 1;
    }

    public void removeRulesForDeviceId(String deviceId){
        for (ArloLocation location :locations ) {
            for(BaseMode baseMode : location.getModes().values()){
                ArloMode mode = (ArloMode) baseMode;
                // Only custom and armed modes are searched for rules tied to the device.
                if(mode.getModeType() == BaseMode.ModeType.CUSTOM || mode.getModeType() == BaseMode.ModeType.ARMED){
                    for (Iterator<BaseRule> iterator = mode.getRules().iterator(); iterator.hasNext();) {
                        ArloRule rule = (ArloRule)iterator.next();
                        boolean remove = false;
                        // A rule is removed when the device is its trigger, or when its external
                        // action targets that device. A rule triggered by A with an external
                        // action for B is removed for either A or B.
                        if (rule.getTriggerDeviceId().contentEquals(deviceId))
                        {
                            remove = true;
                        }else if(rule.getAction(ArloAction.ActionType.external) != null){
                            ArloAction action = rule.getAction(ArloAction.ActionType.external);
                            if(action.getExternalActions() != null) {
                                remove = action.getExternalActions().keySet().contains(deviceId);
                            }
                        }

                        if (remove) {
                            try {
                                // Removing through the iterator keeps the rule loop valid; the
                                // changed mode is then passed back to its location through
                                // addMode.
                                iterator.remove();
                                location.addMode(mode);
                            }catch (Exception e){
                                Log.d(TAG_LOG,e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    public void removeLocation(String locationId){
        // Unlike getLocationById, this matches the id exactly and searches the unfiltered list.
        // Breaking right after the removal stops the for-each before it would step over the
        // modified list.
        for (ArloLocation location : locations) {
            if(location.getLocationInfo().getLocationId().contentEquals(locationId)){
                locations.remove(location);
                break;
            }
        }
    }
}
