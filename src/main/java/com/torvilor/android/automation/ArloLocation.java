/*
 * Holds one location's automation document: its metadata, modes and schedules keyed by id, scenes,
 * and the ids of the modes and schedules that are currently active. parseJSONObject merges a
 * server document into the existing modes and schedules by id and creates ArloMode or ArloSchedule
 * objects for ids it has not seen. parseActiveAutomations replaces the two active-id lists, and
 * getJSONObject writes the metadata, modes and schedules back out. Gateway answers such as model,
 * device id, role, permissions and drawable are looked up again from DeviceUtils on every call,
 * using locationInfo's location id as the gateway unique id. getActiveMode combines the active
 * lists, geolocation state and current child-device states to pick one mode.
 */
package com.torvilor.android.automation;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.schedule.Schedule;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArloLocation implements BaseLocation {
    /**
     * Non-final static tag passed to both the Android log and the app logger.
     */
    private static String TAG_LOG = "ArloLocation";

    private String documentType = "";
    private int schemaVersion = 1;
    private int revision = 1;
    private String timeZone = "";
    private String olsonTimeZone = "";
    /**
     * Supplies the location name and id; that id is also the unique id used to find the gateway
     * device in DeviceUtils.
     */
    private LocationInfo locationInfo = new LocationInfo();
    /**
     * Modes keyed by mode id. getMode, isModeNameFree, getArmedMode and getDisarmedMode lock on
     * this map instance, while addMode, removeMode, getModeById and setModes use it without
     * locking.
     */
    private HashMap<String, BaseMode> modes = new HashMap<>();
    /**
     * Schedules keyed by schedule id. The legacy-schedule methods, getSchedule and
     * calculateActiveModeFromDevicesStates use only the first value in HashMap iteration order,
     * which is not insertion order.
     */
    private HashMap<String, ArloSchedule> schedules = new HashMap<>();
    private HashMap<String, ArloScene> scenes = new HashMap<>();
    /**
     * Ids filled by parseActiveAutomations; getActiveMode falls back to the first entry when no
     * mode is computed from device states.
     */
    private ArrayList<String> activeModes = new ArrayList<>();
    /**
     * A non-empty list makes getActiveMode compute the mode from device states and limits the
     * candidates to the first schedule's modes.
     */
    private ArrayList<String> activeSchedules = new ArrayList<>();

    /**
     * creatingMode and creatingRule hold a mode or rule that callers are building; this class only
     * stores them and hands them back.
     */
    private BaseMode creatingMode = null;
    private BaseRule creatingRule = null;

    /**
     * Returns the live list, so a caller that changes it also changes what getActiveMode sees.
     */
    public ArrayList<String> getActiveModes() {
        return activeModes;
    }

    /**
     * Stores the given list object itself; parseActiveAutomations later clears and refills that
     * same object in place.
     */
    public void setActiveModes(ArrayList<String> activeModes) {
        this.activeModes = activeModes;
    }

    public ArrayList<String> getActiveSchedules() {
        return activeSchedules;
    }

    public void setActiveSchedules(ArrayList<String> activeSchedules) {
        this.activeSchedules = activeSchedules;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOlsonTimeZone() {
        return olsonTimeZone;
    }

    public void setOlsonTimeZone(String olsonTimeZone) {
        this.olsonTimeZone = olsonTimeZone;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }


    @Override
    public String getName() {
        return locationInfo.getLocationName();
    }

    @Override
    public String getLocationGatewayUniqueId() {
        return locationInfo.getLocationId();
    }

    /**
     * Each gateway accessor repeats the DeviceUtils lookup, so the answer follows the current
     * device registry; it is null when no gateway is registered under the location id.
     */
    @Override
    public String getLocationGatewayModelId() {
        GatewayArloSmartDevice gatewayArloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
        return gatewayArloSmartDevice == null ? null : gatewayArloSmartDevice.getModelId();
    }

    @Override
    public String getLocationGatewayDeviceId() {
        GatewayArloSmartDevice gatewayArloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
        return gatewayArloSmartDevice == null ? null : gatewayArloSmartDevice.getDeviceId();
    }

    @Override
    public GatewayArloSmartDevice getGatewayDevice() {
        return DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
    }

    /**
     * An unregistered gateway counts as owner here, while isAdminRole and isFriendRole return
     * false in that case; friend corresponds to USER_ROLE.USER.
     */
    @Override
    public boolean isOwnerRole() {
        GatewayArloSmartDevice gatewayArloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
        return gatewayArloSmartDevice == null || gatewayArloSmartDevice.getUserRole() == USER_ROLE.OWNER;
    }

    @Override
    public boolean isAdminRole() {
        GatewayArloSmartDevice gatewayArloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
        return gatewayArloSmartDevice != null && gatewayArloSmartDevice.getUserRole() == USER_ROLE.ADMIN;
    }

    @Override
    public boolean isFriendRole() {
        GatewayArloSmartDevice gatewayArloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
        return gatewayArloSmartDevice != null && gatewayArloSmartDevice.getUserRole() == USER_ROLE.USER;
    }

    /**
     * Null when the gateway device is not registered.
     */
    @Override
    public ArloSmartPermissions getPermissions() {
        GatewayArloSmartDevice gatewayArloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
        return gatewayArloSmartDevice == null ? null : gatewayArloSmartDevice.getPermissions();
    }

    @Override
    public boolean hasAutomation() {
        return true;
    }


    @Override
    public Map<String, BaseMode> getModes() {
        return modes;
    }

    @Override
    public BaseMode getMode(String modeId) {
        synchronized (modes) {
            return modes.get(modeId);
        }
    }

    /**
     * Names are compared case-insensitively, and excludedModeId lets a mode keep its own name
     * during a rename. Example: with modes {m1: "Home"}, isModeNameFree("home", "m1") returns
     * true, but isModeNameFree("home", null) returns false and logs "Home".
     */
    @Override
    public boolean isModeNameFree(String name, String excludedModeId) {
        synchronized (modes) {
            for (BaseMode mode : modes.values()) {
                if (mode.getModeName().equalsIgnoreCase(name)) {
                    if (excludedModeId != null && mode.getModeId().equals(excludedModeId))
                        continue;
                    Log.d(TAG_LOG, mode.getModeName());
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void setCreatingMode(BaseMode mode) {
        creatingMode = mode;
    }

    @Override
    public BaseMode getCreatingMode() {
        return creatingMode;
    }

    /**
     * Because && binds tighter than ||, the mode is computed from device states when activeModes
     * is empty, or any schedule is active, or geolocation is both enabled for this location and
     * active. Example: activeModes ["m2"], no active schedules and geolocation off skip the
     * calculation and return mode m2. If the calculation gives null, the first active id is used,
     * and that lookup is itself null for an unknown id.
     */
    @Override
    public BaseMode getActiveMode() {
        BaseMode activeMode = null;
        if (activeModes.isEmpty() || !activeSchedules.isEmpty()
            || AppSingleton.getInstance().getGeoLocationManager().isGeoLocationEnabledForLocation(this)
            && AppSingleton.getInstance().getGeoLocationManager().isActive()) {
            activeMode = calculateActiveModeFromDevicesStates();
        }
        if (activeMode == null && !activeModes.isEmpty()) {
            activeMode = getModeById(activeModes.get(0));
        }
        return activeMode;
    }

    /**
     * Returns the first ARMED mode in HashMap iteration order, or null if there is none;
     * getDisarmedMode works the same way for DISARMED.
     */
    @Override
    public BaseMode getArmedMode() {
        synchronized (modes) {
            for (BaseMode mode : modes.values()) {
                if (mode.getModeType() == BaseMode.ModeType.ARMED) {
                    return mode;
                }
            }
            return null;
        }
    }

    @Override
    public BaseMode getDisarmedMode() {
        synchronized (modes) {
            for (BaseMode mode : modes.values()) {
                if (mode.getModeType() == BaseMode.ModeType.DISARMED) {
                    return mode;
                }
            }
            return null;
        }
    }

    @Override
    public void setCreatingRule(BaseRule rule) {
        creatingRule = rule;
    }

    @Override
    public BaseRule getCreatingRule() {
        return creatingRule;
    }

    @Override
    public void removeMode(String modeId) {
        modes.remove(modeId);
    }

    /**
     * Does nothing when there are no schedules; otherwise writes into the first schedule only.
     */
    @Override
    public void setLegacySchedule(Schedule schedule) {
        if (schedules.isEmpty())
            return;

        ArloSchedule arloSchedule = schedules.values().iterator().next();
        arloSchedule.setLegacySchedule(schedule);
    }

    /**
     * Null when there are no schedules; otherwise the first schedule builds the legacy form and is
     * given this location for it.
     */
    @Override
    public Schedule getLegacySchedule() {
        if (schedules.isEmpty())
            return null;

        ArloSchedule arloSchedule = schedules.values().iterator().next();
        return arloSchedule.getLegacySchedule(this);
    }

    /**
     * The same first schedule that getLegacySchedule and calculateActiveModeFromDevicesStates use.
     */
    public ArloSchedule getSchedule() {
        if (schedules.isEmpty())
            return null;

        return schedules.values().iterator().next();
    }

    /**
     * 0 stands for "no drawable" when the gateway device is not registered.
     */
    @Override
    public int getLocationDrawableId() {
        GatewayArloSmartDevice gatewayArloSmartDevice = DeviceUtils.getInstance().getDeviceByUniqueId(getLocationGatewayUniqueId(), GatewayArloSmartDevice.class);
        return gatewayArloSmartDevice == null ? 0 : gatewayArloSmartDevice.getDrawableId();
    }

    /**
     * An id that is already present keeps the earlier instance and the new mode is ignored; call
     * removeMode first to replace it.
     */
    @Override
    public void addMode(BaseMode mode) {
        if (modes.get(mode.getModeId()) == null)
            modes.put(mode.getModeId(), mode);
    }

    public BaseMode getModeById(String id) {
        return modes.get(id);
    }

    public void setModes(HashMap<String, BaseMode> modes) {
        this.modes = modes;
    }

    public HashMap<String, ArloSchedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(HashMap<String, ArloSchedule> schedules) {
        this.schedules = schedules;
    }

    /**
     * Same first-wins rule as addMode: a schedule with an id already present is ignored.
     */
    public void addSchedule(ArloSchedule schedule) {
        if (schedules.get(schedule.getScheduleId()) == null)
            schedules.put(schedule.getScheduleId(), schedule);
    }

    @Override
    public boolean hasSchedules() {
        return !schedules.isEmpty();
    }

    public ArloSchedule getScheduleById(String id) {
        return schedules.get(id);
    }

    public HashMap<String, ArloScene> getScenes() {
        return scenes;
    }

    public void setScenes(HashMap<String, ArloScene> scenes) {
        this.scenes = scenes;
    }

    /**
     * locationInfo is updated first so that modes created below get their parent device id through
     * the gateway found from the new location id. Each field sits in its own try, so a bad value
     * only logs and skips that field; keys that are absent keep their previous values.
     */
    public void parseJSONObject(JSONObject location) {
        if (locationInfo != null) {
            locationInfo.parseJSONObject(location);
        }

        try {
            if (location.has("type")) {
                documentType = location.getString("type");
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD exception while parsing documentType for Arlo Automation: " + ex.getMessage());
        }

        try {
            if (location.has("schemaVersion")) {
                schemaVersion = location.getInt("schemaVersion");
                // Also written to a static field shared by every instance, so the last location
                // parsed sets the global value.
                ArloAutomationConfig.schemaVersion = schemaVersion;
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD exception while parsing schemaVersion for Arlo Automation: " + ex.getMessage());
        }

        try {
            if (location.has("revision")) {
                revision = location.getInt("revision");
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD exception while parsing revision for Arlo Automation: " + ex.getMessage());
        }

        try {
            if (location.has("timeZone")) {
                timeZone = location.getString("timeZone");
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD exception while parsing timeZone for Arlo Automation: " + ex.getMessage());
        }

        try {
            if (location.has("olsonTimeZone")) {
                olsonTimeZone = location.getString("olsonTimeZone");
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD exception while parsing olsonTimeZone for Arlo Automation: " + ex.getMessage());
        }

        // Existing modes are re-parsed in place and unknown ids become new ArloMode objects;
        // entries without "id" are skipped, and modes missing from the array are never removed.
        // One failing entry ends the loop, so later entries are not read.
        try {
            if (location.has("modes")) {
                JSONArray modesJSONArray = location.getJSONArray("modes");
                for (int i = 0; i < modesJSONArray.length(); i++) {
                    JSONObject modeJSONObject = modesJSONArray.getJSONObject(i);
                    if (modeJSONObject.has("id")) {
                        String modeId = modeJSONObject.getString("id");
                        BaseMode mode = getModeById(modeId);
                        if (mode != null) {
                            mode.parseJsonResponseObject(modeJSONObject);
                        } else {
                            BaseMode newMode = new ArloMode();
                            newMode.parseJsonResponseObject(modeJSONObject);
                            newMode.setParentDeviceId(getLocationGatewayDeviceId());
                            addMode(newMode);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD exception while parsing modes for Arlo Automation: " + ex.getMessage());
        }

        // Same merge rules as modes: existing schedules are re-parsed, new ids are added, and
        // nothing is removed; an exception stops the remaining entries.
        try {
            if (location.has("schedules")) {
                JSONArray schedulesJSONArray = location.getJSONArray("schedules");
                for (int i = 0; i < schedulesJSONArray.length(); i++) {
                    JSONObject scheduleJSONObject = schedulesJSONArray.getJSONObject(i);
                    if (scheduleJSONObject.has("id")) {
                        String scheduleId = scheduleJSONObject.getString("id");
                        ArloSchedule schedule = getScheduleById(scheduleId);
                        if (schedule != null) {
                            schedule.parseJSON(scheduleJSONObject);
                        } else {
                            ArloSchedule newSchedule = new ArloSchedule();
                            newSchedule.parseJSON(scheduleJSONObject);
                            addSchedule(newSchedule);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD exception while parsing schedules for Arlo Automation: " + ex.getMessage());
        }
    }

    /**
     * A list is cleared only when its key is present, so an empty array empties it and a missing
     * key keeps the old ids. A JSONException after clearing leaves the list holding only the
     * entries read before the failure.
     */
    public void parseActiveAutomations(JSONObject object) {
        JSONArray activeModesArray;
        JSONArray activeSchedulesArray;

        try {
            if (object.has("activeModes")) {
                activeModesArray = object.getJSONArray("activeModes");
                if (activeModesArray != null) {
                    activeModes.clear();
                    for (int i = 0; i < activeModesArray.length(); i++) {
                        activeModes.add(activeModesArray.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (object.has("activeSchedules")) {
                activeSchedulesArray = object.getJSONArray("activeSchedules");
                if (activeSchedulesArray != null) {
                    activeSchedules.clear();
                    for (int i = 0; i < activeSchedulesArray.length(); i++) {
                        activeSchedules.add(activeSchedulesArray.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes type, schemaVersion, revision, both time zones, modes and schedules; locationInfo,
     * scenes and the active-id lists are not included. Modes and schedules come out in HashMap
     * order, and an exception returns the object filled up to that point.
     */
    public JSONObject getJSONObject() {
        JSONObject location = new JSONObject();

        try {
            location.put("type", documentType);
            location.put("schemaVersion", schemaVersion);
            location.put("revision", revision);
            location.put("timeZone", timeZone);
            location.put("olsonTimeZone", olsonTimeZone);

            JSONArray modesJSONArray = new JSONArray();
            if (modes != null) {
                for (BaseMode mode : modes.values()) {
                    modesJSONArray.put(mode.getJSONObject());
                }
                location.put("modes", modesJSONArray);
            }

            JSONArray schedulesJSONArray = new JSONArray();
            if (schedules != null) {
                for (ArloSchedule schedule : schedules.values()) {
                    schedulesJSONArray.put(schedule.getJSONObject());
                }
                location.put("schedules", schedulesJSONArray);
            }
        } catch (Exception ex) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "APD Exception in getJSONObject: " + ex.getMessage());
        }

        return location;
    }

    /**
     * With an active schedule, the candidates are the modes whose ids the first schedule uses; ids
     * missing from modes give null, and select(ArloMode.class) drops those. Otherwise every
     * ArloMode in modes is a candidate. The candidates and the gateway's automation-eligible child
     * devices go to ArloModeFromStatesCalculator, whose result can be null.
     */
    private ArloMode calculateActiveModeFromDevicesStates() {
        TreeSet<ArloSmartDevice> automationRuleEligibleChildDevicesSet;
        Set<ArloMode> defaultEligibleModes;
        if (!activeSchedules.isEmpty() && getSchedule() != null) {
            defaultEligibleModes = Stream.of(getSchedule().getUsedModesIds())
                    .map(this::getMode)
                    .select(ArloMode.class)
                    .collect(Collectors.toSet());
        } else {
            defaultEligibleModes = Stream.of(modes.values())
                    .select(ArloMode.class)
                    .collect(Collectors.toSet());
        }
        automationRuleEligibleChildDevicesSet = DeviceUtils.getInstance()
                .getAutomationRuleEligibleChildDevices(getLocationGatewayUniqueId());
        ArloModeFromStatesCalculator arloModeFromStatesCalculator = new ArloModeFromStatesCalculator(defaultEligibleModes, automationRuleEligibleChildDevicesSet);
        return arloModeFromStatesCalculator.calculate();
    }
}
