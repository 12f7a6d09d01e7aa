/*
 * Models a gateway device and keeps its state in step with JSON from the server. The JSON arrives
 * as database records, property updates, and per-resource responses for modes, rules, schedule,
 * cameras, siren, audio playback, storage, doorbells and chimes. Each parser reads only the keys
 * that are present, so a partial update leaves the other fields alone, and most parsers end by
 * firing a data-model event so listeners can refresh. Modes and rules sit in insertion-ordered
 * maps locked on themselves, while storage disks and child devices live in shared registries
 * reached through StorageInfo and DeviceUtils. Storage state, low-space checks and update
 * availability are worked out on demand from these fields.
 */
package com.torvilor.android.camera;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.MEPStatus;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.devices.state.StorageState;
import com.torvilor.android.devices.state.StorageStateful;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.rule.RuleNameProvider;
import com.torvilor.android.schedule.Schedule;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.soundplayer.SoundPlayerController;
import com.torvilor.android.storage.PolicyTable;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.storage.StorageType;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a BaseLocation it answers location queries with its own unique id, model id, device id, name
 * and drawable. As StorageStateful it reports one StorageState chosen from its SD or USB storage.
 */
public class BaseStation extends GatewayArloSmartDevice implements BaseLocation, StorageStateful {

    /**
     * Model ids compared against modelId. The LTE id turns on siren emulation, and the LTE, GEN4,
     * GEN4_LCBS and GEN5 ids pick which branch parseJsonResponseObjectStorage uses.
     */
    public final static String ARLO_BRIDGE_MODEL_ID = "ABB1000";
    public final static String LTE_BASESTATION_MODEL_ID = "VML4030";
    public final static String GEN4_BASESTATION_MODEL_ID = "VMB4000";
    public static final String GEN4_LCBS_BASESTATION_MODEL_ID = "VMB4500";
    public final static String LCBS_BASESTATION_MODEL_ID = "VMB3500";
    public final static String GEN5_BASESTATION_MODEL_ID = "VMB5000";
    public final static String MR1100_MOBILE_ROUTER_ID = "MR1100";
    public static final String ORBI_ROUTER_ID = "RBR50";
    private static final long serialVersionUID = -1320256687514836325L;
    private final static String TAG_LOG = BaseStation.class.getName();
    public static int MAX_RETRIES = 5;
    /**
     * Null until setWifiData is called; while it is null, a wifi connectivity entry still updates
     * wifiConnected but its ssid is dropped.
     */
    private WifiData wifiData;
    /**
     * Null until a properties update carries a "state" name. While null, an online device reports
     * unknown connectivity. A name that is not in ActivityState throws inside valueOf, is logged,
     * and leaves the previous value in place.
     */
    private IBSNotification.ActivityState activityState;
    /**
     * Stays null until a properties update reports it. autoUpdateEnabled below starts at false and
     * is read by both the database and the properties parsers.
     */
    private Boolean enableAutoUpdate;
    private String serialNumber;
    /**
     * Both flicker values stay null until an antiFlicker object arrives. The mode is stored before
     * autoDefault is read, so an object that lacks autoDefault still updates the mode.
     */
    private Integer flickerVersion = null;
    private Integer flickerVersionAutoDefault = null;
    private Boolean autoUpdateEnabled = false;
    private String registrationToken;
    /**
     * These SD card fields are filled by parseJsonObjectMedia for single-medium gateways.
     * storageDeviceID keeps its last value when a media object has no deviceId, and the byte
     * counts start at zero, which hasSDCardLowStorage treats as "no data".
     */
    private String storageDeviceID = "";
    private long sdCardSizeBytes = 0;
    private long sdCardFreeBytes = 0;
    private StorageStatus sdCardStatus;
    private boolean ethernetConnected = false;
    private boolean wifiConnected = false;
    /**
     * Only setSDCardRecording changes this; when true, getSdStorageState reports Recording before
     * it looks at the card status at all.
     */
    private boolean bSDCardRecording = false;
    /**
     * Low power zone settings are plain holders that nothing here parses; the zone starts enabled
     * and both of its notifications start off.
     */
    private boolean bLowPowerZoneEnabled = true;
    private String lowPowerZoneAddress = "";
    private Location lowPowerZoneLocation;
    private boolean bLPZPushNotificationEnabled = false;
    private boolean bLPZEmailNotificationEnabled = false;

    /**
     * Hold a mode or rule that is being built; this class touches them only through their
     * accessors.
     */
    private BaseMode creatingMode = null;
    private BaseRule creatingRule = null;

    /**
     * Rules keyed by id, in insertion order. Every access locks the map itself, and addRule stores
     * only rules that are provisioned at the time they are added.
     */
    private final Map<String, BaseRule> mapRules = new LinkedHashMap<>(5);
    /**
     * Modes keyed by id, in insertion order, locked on the map object. removeRule and clearRules
     * cast each value to Mode, so entries here must be Mode instances or those calls throw
     * ClassCastException.
     */
    protected Map<String, BaseMode> mapModes = new LinkedHashMap<>(5);
    /**
     * Created by the first schedule response and updated in place by later ones; the parser and
     * both getters read it under lockSchedule.
     */
    private Schedule schedule = null;

    private final Object lockSchedule = new Object();

    /**
     * Turns true once a rules response has been applied to the end. A failure partway leaves it as
     * it was; access is guarded by lockRulesParsed.
     */
    private boolean isRulesParsed = false;
    private Object lockRulesParsed = new Object();

    private String deletingModeId = null;
    /**
     * Created lazily by getDeletingModeId and setDeletingModeId, and set back to null by
     * removeMode; the next access then creates a fresh lock object.
     */
    private Object lockDeletingModeId = null;
    /**
     * Policy tables keyed by storage type. A response for a type that is already stored updates
     * that table in place instead of replacing it.
     */
    private Map<StorageType, PolicyTable> mapPolicyTables = new HashMap<>();
    /**
     * Null until a properties update carries "groups", which replaces the list whole; a single
     * "group" key is merged into the current list by DoorbellChimesGroup.parseJsonGroup.
     */
    private List<DoorbellChimesGroup> doorbellChimesGroups;
    private boolean isModeOverridden = false;
    private String timeZoneUi;
    /**
     * Null until parseDiscoveryData gets non-empty text; each such call replaces the whole map.
     */
    private Map<String, String> mDiscoveryData = null;
    private String timeZoneId;
    private boolean isLoadingCertificates = false;

    /**
     * Created lazily, either by the siren entry in the "resources" array or by
     * getSirenCapabilities, so callers of that getter never see null.
     */
    @Nullable
    private SirenCapabilities sirenCapabilities;

    /**
     * Set only from an lte connectivity entry, and it holds the type text exactly as sent, even
     * though the match ignores case.
     */
    private String connectivityType = "";
    /**
     * The LTE details keep their last values. Each one is overwritten only when its own key
     * appears in an lte connectivity entry. The APN auth starts as "none" and the rest start
     * empty, false or zero.
     */
    private boolean lteConnected = false;
    private boolean lteRoaming = false;
    private boolean lteRoamingAllowed = false;
    private String lteMsisdn = "";
    private String lteAPN = "";
    private String lteImei = "";
    private String lteIccid = "";
    private int lteSignalStrength = 0;
    private int lteRfBand = 0;
    private String lteWwanIpAddr = "";
    private String lteActiveNetwork = "";
    private String lteNetworkName = "";
    private String lteNetworkMode = "";
    private String lteFwVersion = "";
    private String lteAPNUsername = "";
    private String lteAPNAuth = "none";
    private String lteAPNPassword = "";
    private String lteCarrierFw = "";

    /**
     * Created on the first audioPlayback response; resetSoundController sets it back to null, so
     * the next response builds a new controller.
     */
    private SoundPlayerController mSoundPlayerController;
    private MEPStatus mepStatus;
    private String olsonTimeZone;
    /**
     * Starts as "none" and keeps its current value whenever a properties update lacks the key.
     */
    private String updateCountryCode = "none";

    @Override
    public GatewayArloSmartDevice.ConnectivityStatus getConnectivityStatus() {

        // A device flagged online counts as online only once an activity state is known; until
        // then it reports unknown. A device not flagged online is offline, whatever its activity
        // state.
        if(isOnline) {
            if (activityState == null) {
                return GatewayArloSmartDevice.ConnectivityStatus.unknown;
            }
            else {
                return GatewayArloSmartDevice.ConnectivityStatus.online;
            }
        }
        else {
            return GatewayArloSmartDevice.ConnectivityStatus.offline;
        }
    }

    /**
     * The connectivity status under the names the settings screens use; each status
     * getConnectivityStatus here returns has a counterpart of the same name.
     */
    public enum BS_STATUS {ONLINE, OFFLINE, UNKNOWN}

    /**
     * Constant names match the DEVICE_TYPE names of the gateway kinds the settings screens tell
     * apart.
     */
    public enum BS_DEVICE_TYPE {basestation, router, arloq, arloqs}

    /**
     * The connectivity status under the names the settings screens use.
     */
    public BS_STATUS getStatus() {
        // Maps by name; for example, ConnectivityStatus.online becomes "ONLINE" under the US
        // locale, which valueOf then resolves to BS_STATUS.ONLINE. Fixing the locale keeps the
        // case change independent of the device language.
        return BS_STATUS.valueOf(getConnectivityStatus().name().toUpperCase(java.util.Locale.US));
    }

    /**
     * @return the gateway kind, or null for a device type that is none of BS_DEVICE_TYPE
     */
    public BS_DEVICE_TYPE getBSDeviceType() {
        // Matches enum constant names, not ordinals. A device type named router returns
        // BS_DEVICE_TYPE.router, and a type such as lteCamera matches nothing and gives null, as
        // does a null device type.
        for (BS_DEVICE_TYPE type : BS_DEVICE_TYPE.values()) {
            if (getDeviceType() != null && type.name().equals(getDeviceType().name())) {
                return type;
            }
        }
        return null;
    }

    public BaseStation() {}

    /**
     * Fetches the device record for a newly synced camera. Only when that fetch succeeds does it
     * refresh the service plan level and feature list, restart discovery on this gateway, and pass
     * postNotification to the SSE listeners; a failed fetch does nothing.
     */
    public void addSyncedCamera(final String deviceId, final DeviceNotification postNotification){
        HttpApi.getInstance().getDevice(deviceId, null,
                new IAsyncResponseProcessor(){
            @Override
            public void onHttpFinished(boolean success, int httpstatus, String errMess) {
                // These steps run only after the device record is in, so the refreshes, discovery
                // and listener notification see the new camera.
                if(success) {
                    HttpApi.getInstance().getCurrentServicePlanLevel(null);
                    HttpApi.getInstance().getArloSmartFeatures(null);
                    startDiscovery();
                    SseUtils.notificateSSEListeners(postNotification);
                }
            }
        });
    }

    /**
     * Applies a database record on top of the parent's parsing: the parent runs first and sets
     * deviceId, then auto-update and a single connectivity object are read, and finally a
     * BASESTATION_CHANGE event fires whether or not those keys were present.
     */
    @Override
    public void parseDatabaseJsonObject(JSONObject jsonObject){
        Log.d(TAG_LOG, "APD - BS JSON: " + jsonObject.toString());
        super.parseDatabaseJsonObject(jsonObject);
        try {
            // The serial number is copied from the deviceId the parent parse has just set, so the
            // two stay equal until setSerialNumber changes it.
            serialNumber = deviceId;
        }catch (Throwable e){
            JSONElementMissing(e);
        }
        try {
            if(jsonObject.has("autoUpdateEnabled"))
                autoUpdateEnabled = jsonObject.getBoolean("autoUpdateEnabled");
        }catch (Throwable e){
            JSONElementMissing(e);
        }

        try {
            // In a database record, "connectivity" is one object; in a properties update it is an
            // array of such objects, each handled by the same parser.
            if(jsonObject.has("connectivity")){
                JSONObject connectivityObject = jsonObject.getJSONObject("connectivity");
                parseJSONObjectConnectivity(connectivityObject);
            }
        } catch(Throwable e){
        }
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.BASESTATION_CHANGE, deviceId);

    }

    /**
     * Applies a partial properties update after the parent's parsing. Each key sits in its own try
     * block, so one bad or missing value is logged and the rest are still read. A
     * BASESTATION_CHANGE event fires at the end every time.
     */
    @Override
    public void parsePropertiesJsonObject(JSONObject jsonObject){

        super.parsePropertiesJsonObject(jsonObject);

        try {
            if(jsonObject.has("state"))
                activityState = IBSNotification.ActivityState.valueOf(jsonObject.getString("state"));
        }catch (Throwable e){
            JSONElementMissing(e);
        }

        try {
            if(jsonObject.has("enableAutoUpdate"))
                enableAutoUpdate = jsonObject.getBoolean("enableAutoUpdate");
        }catch (Throwable e){
            JSONElementMissing(e);
        }

        try {
            if(jsonObject.has("autoUpdateEnabled"))
                autoUpdateEnabled = jsonObject.getBoolean("autoUpdateEnabled");
        }catch (Throwable e){
            JSONElementMissing(e);
        }

        // Certificates are checked only for a device that is already provisioned; a localCert
        // object on any other state is ignored.
        if(jsonObject.has("localCert") && state == DEVICE_STATE.provisioned){
            try {
                JSONObject localCert = jsonObject.getJSONObject("localCert");
                parseJSONObjectLocalCert(localCert);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if(jsonObject.has("olsonTimeZone"))
                olsonTimeZone = jsonObject.getString("olsonTimeZone");
        }catch (Throwable e){
            JSONElementMissing(e);
        }

        try {
            if(jsonObject.has("timeZone"))
                timeZoneId = jsonObject.getString("timeZone");
        }catch (Throwable e){
            JSONElementMissing(e);
        }

        try {
            if(jsonObject.has("connectivity")){
                JSONArray connectivityArray = jsonObject.getJSONArray("connectivity");
                for ( int i = 0; connectivityArray != null && i < connectivityArray.length(); i++) {
                    JSONObject connJObj = connectivityArray.getJSONObject(i);
                    parseJSONObjectConnectivity(connJObj);
                }
            }
        }catch (Throwable e){
            JSONElementMissing(e);
        }

        // When no Olson zone has been stored, either before or by this update, the zone is filled
        // from TimeZoneUtils.findTimeZone. If that also gives null, the time zone fields stay as
        // they are.
        if(TextUtils.isEmpty(olsonTimeZone)) {
            NetgearTimeZone netgearTimeZone = TimeZoneUtils.findTimeZone();

            if (netgearTimeZone != null)
                setNetgearTimeZone(netgearTimeZone);
        }

        try {
            // The mode is stored before autoDefault is read, so a missing autoDefault throws after
            // the mode has changed and only the default keeps its old value.
            if (jsonObject.has("antiFlicker")) {
                JSONObject flickerObj = jsonObject.getJSONObject("antiFlicker");
                this.setflickerVersion(flickerObj.getInt("mode"));
                this.setflickerVersionAutoDefault(flickerObj.getInt("autoDefault"));
            }
        } catch (Throwable e) {
            JSONElementMissing(e);
        }

        // optString returns the fallback when the key is absent, so the stored code, "none" at
        // first, survives updates that do not mention it.
        updateCountryCode = jsonObject.optString("updateCountryCode", updateCountryCode);

        try {
            // Scans the resource list for siren entries only; entries that are not JSON objects,
            // or that have no "type" or a type other than siren (in any case), are skipped. Each
            // siren entry can set duration and volume arrays, and a later entry overwrites what an
            // earlier one set.
            if (jsonObject.has("resources")) {
                JSONArray resources = jsonObject.getJSONArray("resources");

                for (int i = 0; i < resources.length(); i++) {
                    Object baseStationResource = resources.get(i);

                    if (baseStationResource instanceof JSONObject) {
                        JSONObject baseStationResourceJSON = (JSONObject) baseStationResource;

                        if (!baseStationResourceJSON.has("type") || !baseStationResourceJSON.getString("type").equalsIgnoreCase("siren")) {
                            continue;
                        }

                        if(sirenCapabilities == null) {
                            sirenCapabilities = new SirenCapabilities();
                        }

                        if (baseStationResourceJSON.has("duration")) {
                            sirenCapabilities.setDuration(baseStationResourceJSON.getJSONArray("duration"));
                        }

                        if (baseStationResourceJSON.has("volume")) {
                            sirenCapabilities.setVolume(baseStationResourceJSON.getJSONArray("volume"));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            JSONElementMissing(e);
        }
        
        // "groups" rebuilds the doorbell chime groups from the whole update, while "group" merges
        // one group into the current list; if both keys are present, only "groups" is used.
        try {
            if (jsonObject.has("groups")) {
                doorbellChimesGroups = DoorbellChimesGroup.parseJsonResponseObject(jsonObject);
            } else if (jsonObject.has("group")){
                DoorbellChimesGroup.parseJsonGroup(doorbellChimesGroups, jsonObject.getJSONObject("group"));
            }
        } catch (Throwable e) {
            Log.e(TAG_LOG, "Error Getting antiFlicker Object");
            JSONElementMissing(e);
        }
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.BASESTATION_CHANGE, deviceId);
    }

    public void parseRules(JSONObject jsonObject) throws Exception {
    }

    /**
     * Requires both ownCert and a peerCerts array; if either is missing, the JSONException is
     * printed and no check runs. Peer certificates go into a set, so duplicates collapse, and then
     * SecurityUtils checks them against this device's uniqueId.
     */
    public void parseJSONObjectLocalCert(JSONObject localCert) {
        try {
            String ownCert = localCert.getString("ownCert");
            JSONArray jsonPeerCerts = localCert.getJSONArray("peerCerts");
            HashSet<String> peerCerts = new HashSet<>();
            for (int i=0; i < jsonPeerCerts.length(); i++){
                peerCerts.add(jsonPeerCerts.getString(i));
            }

            SecurityUtils.getInstance().checkCertificates(this.uniqueId,ownCert,peerCerts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one connectivity entry, whose type decides which fields change. ethernet and wifi
     * set their connected flag, and wifi also sets the ssid when wifiData exists. lte sets the
     * connection type and every LTE detail whose key is present. Types are matched ignoring case,
     * and an unknown type is ignored.
     */
    private void parseJSONObjectConnectivity(JSONObject connObject){

        try {
            // An entry that lacks either type or connected is ignored completely, LTE details
            // included.
            if(connObject.has("type") && connObject.has("connected")){
                if (connObject.getString("type").equalsIgnoreCase("ethernet")) {
                    ethernetConnected = connObject.getBoolean("connected");
                }
                else if(connObject.getString("type").equalsIgnoreCase("wifi")){
                    wifiConnected = connObject.getBoolean("connected");

                    // The ssid is applied only if a WifiData holder already exists; this parser
                    // never creates one.
                    if(connObject.has("ssid") && wifiData != null) {
                        wifiData.setSsId(connObject.getString("ssid"));
                    }
                }
                else if(connObject.getString("type").equalsIgnoreCase("lte")){
                    // Stores the type text as sent: an entry typed "LTE" leaves connectivityType
                    // as "LTE", not the lower-case form the match accepted.
                    connectivityType = connObject.getString("type");
                    if(connObject.has("connected")){
                        lteConnected = connObject.getBoolean("connected");
                    }
                    if(connObject.has("roaming")){
                        lteRoaming = connObject.getBoolean("roaming");
                    }
                    if(connObject.has("roamingAllowed")){
                        lteRoamingAllowed = connObject.getBoolean("roamingAllowed");
                    }
                    if(connObject.has("msisdn")){
                        lteMsisdn = connObject.getString("msisdn");
                    }
                    if(connObject.has("apn")){
                        lteAPN = connObject.getString("apn");
                    }
                    if(connObject.has("imei")){
                        lteImei = connObject.getString("imei");
                    }
                    if(connObject.has("iccid")){
                        lteIccid = connObject.getString("iccid");
                    }
                    if(connObject.has("signalStrength")){
                        lteSignalStrength = connObject.getInt("signalStrength");
                    }
                    if(connObject.has("rfBand")){
                        lteRfBand = connObject.getInt("rfBand");
                    }
                    if(connObject.has("wwanIpAddr")){
                        lteWwanIpAddr = connObject.getString("wwanIpAddr");
                    }
                    if(connObject.has("activeNetwork")){
                        lteActiveNetwork = connObject.getString("activeNetwork");
                    }
                    if(connObject.has("networkName")){
                        lteNetworkName = connObject.getString("networkName");
                    }
                    if(connObject.has("networkMode")){
                        lteNetworkMode = connObject.getString("networkMode");
                    }
                    if(connObject.has("fwVersion")){
                        lteFwVersion = connObject.getString("fwVersion");
                    }
                    if(connObject.has("apnUname")) {
                        lteAPNUsername = connObject.getString("apnUname");
                    }
                    if(connObject.has("apnAuth")) {
                        lteAPNAuth = connObject.getString("apnAuth");
                    }
                    if(connObject.has("carrierFw")){
                        lteCarrierFw = connObject.getString("carrierFw");
                    }
                    // A mepStatus name outside the MEPStatus enum is logged and stored as
                    // MEPStatus.unknown instead of leaving the old value.
                    if(connObject.has("mepStatus")){
                        try {
                            mepStatus = MEPStatus.valueOf(connObject.getString("mepStatus"));
                        }catch (IllegalArgumentException ex){
                            Log.e(TAG_LOG, "Unknown value for mepStatus: " + connObject.getString("mepStatus"));
                            mepStatus = MEPStatus.unknown;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSON error stops parsing at the failing key; fields read before it keep their
            // new values and the rest keep their old ones.
            Log.e(TAG_LOG, "Error while parsing connectivity");
            e.printStackTrace();
        }
    }

    public IBSNotification.ActivityState getActivityState() {
        return activityState;
    }

    public void setActivityState(IBSNotification.ActivityState activityState) {
        this.activityState = activityState;
    }

    public Boolean getEnableAutoUpdate() {
        return enableAutoUpdate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getflickerVersion() {
        return flickerVersion;
    }

    public void setflickerVersion(int mode) {
        this.flickerVersion = mode;
    }

    public void setflickerVersionAutoDefault(int mode) {
        this.flickerVersionAutoDefault = mode;
    }

    public Integer getflickerVersionAutoDefault() {
        return flickerVersionAutoDefault;
    }

    public Boolean getAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    public void setAutoUpdateEnabled(Boolean autoUpdateEnabled) {
        this.autoUpdateEnabled = autoUpdateEnabled;
    }

    public void setUserRole(USER_ROLE role) {
        userRole = role;
    }

    /**
     * The role checks compare with ==, which is enough for enum constants; a null role makes all
     * three return false.
     */
    public boolean isOwnerRole() {
        return userRole != null && userRole == USER_ROLE.OWNER;
    }

    @Override
    public String getName() {
        return getDeviceName();
    }

    @Override
    public String getLocationGatewayUniqueId() {
        return getUniqueId();
    }

    @Override
    public String getLocationGatewayModelId() {
        return getModelId();
    }

    @Override
    public String getLocationGatewayDeviceId() {
        return deviceId;
    }

    public boolean isFriendRole() {
        return userRole != null && userRole == USER_ROLE.USER;
    }

    public boolean isAdminRole() {
        return userRole != null && userRole == USER_ROLE.ADMIN;
    }

    /**
     * True only when the stored state is provisioned; a null state counts as not provisioned.
     */
    public boolean isProvisioned(){
        return state != null && state == DEVICE_STATE.provisioned;
    }

    public String getOlsonTimeZone() {
        return olsonTimeZone;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    /**
     * Builds a new time zone value from the three stored fields on each call, so changing the
     * returned object does not change this gateway.
     */
    public NetgearTimeZone getNetgearTimeZone(){
        return new NetgearTimeZone(olsonTimeZone, timeZoneId, timeZoneUi);
    }

    /**
     * Copies the location into olsonTimeZone, the id into timeZoneId and the UI text into
     * timeZoneUi; a null argument throws NullPointerException.
     */
    public void setNetgearTimeZone(NetgearTimeZone netgearTimeZone){
        olsonTimeZone = netgearTimeZone.getLocation();
        timeZoneId = netgearTimeZone.getId();
        timeZoneUi = netgearTimeZone.getUi();
    }

    public WifiData getWifiData() {
        return wifiData;
    }

    public void setWifiData(WifiData wifiData) {
        this.wifiData = wifiData;
    }

    /**
     * Points the mode at this gateway before storing it. A mode whose id is already present
     * replaces the old entry but keeps that entry's position in the map.
     */
    public void addMode(BaseMode mode) {

        mode.setParentDeviceId(deviceId);

        Log.d(TAG_LOG, "bs add mode success with id: " + mode.getModeId());
        synchronized (mapModes) {
            mapModes.put(mode.getModeId(), mode);
        }
    }

    /**
     * Removing a mode also clears the deleting-mode marker and drops its lock, so the next getter
     * or setter call creates a new lock.
     */
    public void removeMode(String sModeId) {
        synchronized (mapModes) {
            mapModes.remove(sModeId);
        }

        setDeletingModeId(null);
        lockDeletingModeId = null;
    }

    @Override
    public int getLocationDrawableId() {
        return getDrawableId();
    }

    public BaseMode getMode(String sModeId) {
        synchronized (mapModes) {
            return mapModes.get(sModeId); // Can be null
        }
    }

    /**
     * Returns a copy made under the lock, in the same order, so callers can iterate it while other
     * threads add or remove modes.
     */
    public Map<String, BaseMode> getModes() {
        synchronized (mapModes) {
            return new LinkedHashMap<>(mapModes);
        }
    }

    public void clearModes() {
        synchronized (mapModes) {
            mapModes.clear();
        }
    }

    /**
     * Returns the first ARMED mode in insertion order, or null if there is none; getDisarmedMode
     * below does the same for DISARMED.
     */
    public BaseMode getArmedMode() {
        for (BaseMode mode : mapModes.values()) {
            if (mode.getModeType() == BaseMode.ModeType.ARMED) {
                return mode;
            }
        }

        return null;
    }

    public  BaseMode getDisarmedMode() {
        for (BaseMode mode : mapModes.values()) {
            if (mode.getModeType() == BaseMode.ModeType.DISARMED) {
                return mode;
            }
        }

        return null;
    }

    /**
     * Brings the mode map in line with a modes response. Known ids are re-parsed in place, unknown
     * ids become new Mode objects, and ids missing from a non-empty list are removed. Then the
     * "active" id, if it names a stored mode, is made the only active one. An error at any step is
     * logged and ends the parse, leaving changes made so far in place.
     */
    public void parseJsonResponseObjectModes(JSONObject jsonObject) {
        Mode mode;

        try {
            // A wrong resource name or sender is only logged; parsing goes on. Only a missing
            // "resource" or "from" key aborts the method.
            String sResource = jsonObject.getString("resource");
            if (!sResource.equals(HttpApi.BS_RESOURCE.modes.name()))
                Log.e(TAG_LOG, "Resource is not modes but " + sResource);
            String sFrom = jsonObject.getString("from");
            if (!sFrom.equals(getDeviceId()))
                Log.e(TAG_LOG, "Mode is from different basestation " + sFrom);
        } catch (Throwable tr) {
            Log.e(TAG_LOG, "Exception parsing object modes");
            if (tr.getMessage() != null)
                Log.e(TAG_LOG, tr.getMessage());
            tr.printStackTrace();
            return;
        }

        try {
            JSONObject propertiesObject = jsonObject.getJSONObject("properties");

            // modeOverride falls back to the current flag, so a response without it leaves the
            // override as it was.
            isModeOverridden = propertiesObject.optBoolean("modeOverride", isModeOverridden);
            String activeModeId = propertiesObject.optString("active");

            JSONArray modesArray = propertiesObject.optJSONArray("modes");
            // An absent or empty modes list skips the whole sync step, so no stored mode is
            // removed on such a response.
            if (modesArray != null && modesArray.length() > 0) {
                List<String> modeIds = new ArrayList<>(mapModes.keySet());
                for (int i = 0; i < modesArray.length(); i++) {
                    JSONObject modeObject = modesArray.getJSONObject(i);

                    // assume that modeObject is not null
                    String modeId = modeObject.getString("id");
                    // Existing modes are updated in place, and their ids are struck from modeIds,
                    // which leaves only the ids the server no longer lists.
                    if (modeId != null && mapModes.containsKey(modeId)) {
                        mapModes.get(modeId).parseJsonResponseObject(modeObject);
                        modeIds.remove(modeId);
                    } else {
                        // The parent id is set both here and again inside addMode, so the mode
                        // knows its gateway while its JSON is parsed.
                        mode = new Mode();
                        mode.setParentDeviceId(deviceId);
                        mode.parseJsonResponseObject(modeObject);
                        addMode(mode);
                    }
                }

                // For example, if the stored ids are m1, m2, m3 and the response lists m2 and m4,
                // then m2 is re-parsed, m4 is added, and m1 and m3 are removed here.
                for (String modeId : modeIds) {
                    removeMode(modeId);
                }
            }

            // The active mode changes only when the id names a mode that is now in the map;
            // setActiveMode then clears the active flag on every other mode.
            if (activeModeId != null && getMode(activeModeId) != null){
                setActiveMode(getMode(activeModeId));
            }
        } catch (Throwable tr) {
            Log.e(TAG_LOG, "Exception parsing object properties");
            if (tr.getMessage() != null)
                Log.e(TAG_LOG, tr.getMessage());
            tr.printStackTrace();
            return;
        }
    }

    /**
     * Drops the schedule, so the next schedule response builds a new Schedule from its full
     * "schedule" array.
     */
    public void clearSchedules() {
        schedule = null;
    }

    /**
     * Applies a schedule response under lockSchedule. A missing resource or sender key aborts it,
     * while a mismatch is only logged.
     */
    public void parseJsonResponseObjectSchedule(JSONObject jsonObject) {
        synchronized (lockSchedule) {
            try {
                String sResource = jsonObject.getString("resource");
                if (!sResource.equals(HttpApi.BS_RESOURCE.schedule.name()))
                    Log.e(TAG_LOG, "Resource is not schedule but " + sResource);
                String sFrom = jsonObject.getString("from");
                if (!sFrom.contentEquals(getDeviceId()))
                    Log.e(TAG_LOG, "Schedule is from different basestation " + sFrom);
            } catch (Throwable tr) {
                Log.e(TAG_LOG, "Exception parsing object schedule");
                if (tr.getMessage() != null)
                    Log.e(TAG_LOG, tr.getMessage());
                tr.printStackTrace();
                return;
            }

            try {
                JSONObject propertiesObject = jsonObject.getJSONObject("properties");
                // The first response must carry both the "schedule" array and the "active" flag;
                // if either is missing, the throw is logged and schedule stays null.
                if (schedule == null) {
                    JSONArray scheduleArray = propertiesObject.getJSONArray("schedule");
                    schedule = new Schedule(scheduleArray, propertiesObject.getBoolean("active"), this);
                } else {
                    // Later responses must still include "active", but the daily entries are
                    // re-parsed only when the "schedule" key is present.
                    schedule.setActive(propertiesObject.getBoolean("active"));
                    if (propertiesObject.has("schedule"))
                        schedule.parseForEachDay(propertiesObject.getJSONArray("schedule"));
                }

                // MODE_CHANGE fires only after the schedule was built or updated without error.
                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE, deviceId);
            } catch (Throwable tr) {
                Log.e(TAG_LOG, "Exception creating base station schedule");
                if (tr.getMessage() != null)
                    Log.e(TAG_LOG, tr.getMessage());
                tr.printStackTrace();

            }
        }
    }

    /**
     * Both getters return the same shared Schedule under the lock; the object itself is not
     * copied.
     */
    public Schedule getScheduleForBasestation() {
        synchronized (lockSchedule) {
            return schedule;
        }
    }

    @Override
    public Schedule getLegacySchedule() {
        synchronized (lockSchedule) {
            return schedule;
        }
    }

    @Override
    public void setLegacySchedule(Schedule schedule) {
    }

    public boolean hasSchedules() {
        return schedule != null;
    }

    /**
     * Rejects rules that are not provisioned, so mapRules only ever gains provisioned rules. A
     * rule whose id is already stored replaces the old one.
     */
    public void addRule(BaseRule rule) {
        if(!rule.isRuleProvisioned()) {
            Log.e(TAG_LOG,"Rule is not provisioned, can not be added.");
            return;
        }

        rule.setParentDeviceId(getDeviceId());

        Log.d(TAG_LOG, "add Rule with ruleId: " + rule.getId());
        synchronized (mapRules) {
            mapRules.put(rule.getId(), rule);
        }
    }

    public BaseRule getRule(String sRuleId) {
        synchronized (mapRules) {
            return mapRules.get(sRuleId);
        }
    }

    public Map<String, BaseRule> getRules() {
        synchronized (mapRules) {
            return new LinkedHashMap<>(mapRules);
        }
    }

    public boolean getRulesParsed() {
        synchronized (lockRulesParsed) {
            return isRulesParsed;
        }
    }

    public void setRulesParsed(boolean isRulesParsed) {
        synchronized (lockRulesParsed) {
            this.isRulesParsed = isRulesParsed;
        }
    }

    /**
     * Detaches the rule from every mode before dropping it from the rule map, and returns the
     * removed rule or null. The lock on mapModes is released before the one on mapRules is taken.
     */
    public BaseRule removeRule(String sRuleId) {
        synchronized (mapModes) {
            for (String sModeId : mapModes.keySet()) {
                ((Mode) mapModes.get(sModeId)).removeRuleById(sRuleId);
            }
        }

        synchronized (mapRules) {
            return mapRules.remove(sRuleId);
        }
    }

    /**
     * For each stored rule whose trigger or action device equals sDeviceId, detaches that rule
     * from every mode. The rule entries themselves stay in mapRules.
     */
    public void clearRules(String sDeviceId) {
        synchronized (mapRules) {
            if (mapRules == null)
                return;
            for (String sRuleId : mapRules.keySet()) {
                BaseRule rule = mapRules.get(sRuleId);
                // Reads as (trigger id matches) OR (action id matches); each side checks for null
                // first, so a rule with neither id set never matches.
                if (rule.getTriggerDeviceId() != null && rule.getTriggerDeviceId().equals(sDeviceId) || rule.getActionDeviceId() != null && rule.getActionDeviceId().equals(sDeviceId)) {
                    synchronized (mapModes) {
                        for (String sModeId : mapModes.keySet()) {
                            ((Mode) mapModes.get(sModeId)).removeRuleById(sRuleId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Busy means at least one child camera is both available and in some activity other than idle.
     * Cameras with no properties data are skipped, and each camera is locked while its data is
     * read.
     */
    public boolean isBusy() {
        List<CameraInfo> listCameras = DeviceUtils.getInstance().getDevicesByParentId(deviceId, CameraInfo.class);
        for (CameraInfo cam : listCameras) {
            synchronized (cam) {
                CameraInfo.PropertiesData pd = cam.getPropertiesData();
                if (pd != null && pd.getConnectionState() == IBSNotification.ConnectionState.available
                        && pd.getActivityState() != IBSNotification.ActivityState.idle)
                    return true;
            } // synchronized
        } // for
        return false;
    }

    /**
     * Brings the rule map in line with a rules response while holding the map's lock. Known rules
     * are re-parsed and dropped if they are no longer provisioned, new provisioned rules are
     * added, and rules missing from the response are removed. The parsed flag is set only if all
     * of this finishes.
     */
    void parseJsonResponseObjectRules(JSONObject jsonObject) {
        synchronized (mapRules) {
            try {
                String resource = jsonObject.getString("resource");
                if (!resource.equals(HttpApi.BS_RESOURCE.rules.name()))
                    Log.e(TAG_LOG, "Resource is not rules but " + resource);
                String baseId = jsonObject.getString("from");
                if (!baseId.equals(getDeviceId()))
                    Log.e(TAG_LOG, "Rule is from different basestation " + baseId);
            } catch (Throwable tr) {
                Log.e(TAG_LOG, "Exception parsing rules");
                if (tr.getMessage() != null)
                    Log.e(TAG_LOG, tr.getMessage());
                tr.printStackTrace();
                return;
            }

            try {
                JSONObject propertiesObject = jsonObject.getJSONObject("properties");
                JSONArray arrayRules = propertiesObject.getJSONArray("rules");
                // The list starts as every stored id. Each id seen in the response is struck off,
                // so what is left at the end are the rules to remove.
                List<String> ruleIds = new ArrayList<>(mapRules.keySet());
                for (int i = 0; i < arrayRules.length(); i++) {

                    JSONObject ruleObject = arrayRules.getJSONObject(i);

                    // assume that ruleObject is not null
                    String ruleId = ruleObject.getString("id");
                    if (ruleId != null && mapRules.containsKey(ruleId)) {
                        BaseRule rule = mapRules.get(ruleId);
                        rule.parseJsonResponseObject(ruleObject);
                        ruleIds.remove(ruleId);

                        // A rule already known is removed here once its new JSON marks it
                        // unprovisioned, even though it was listed.
                        if (!rule.isRuleProvisioned()) { // drop rules that are no longer provisioned
                            removeRule(ruleId);
                        }
                    } else {
                        // A new rule whose JSON fails to parse is logged and skipped without
                        // touching the others. One that parses but is unprovisioned is not added.
                        RuleSimple rule = new RuleSimple(this);
                        try {
                            rule.parseJsonResponseObject(ruleObject);
                        } catch (Throwable tr) {

                            Log.e(TAG_LOG, "Exception parsing rules(2)");
                            if (tr.getMessage() != null)
                                Log.e(TAG_LOG, tr.getMessage());

                            continue;
                        }
                        if (rule.isRuleProvisioned()) {
                            addRule(rule);
                        }
                    }
                }

                // For example, with stored r1 and r2 and a response listing r2 and r3, r2 is
                // updated, r3 is added if provisioned, and r1 is removed here.
                for (String ruleId : ruleIds) {
                    removeRule(ruleId);
                }

                // Set only after every step succeeded; a missing properties or rules key skips it
                // and leaves the previous flag.
                setRulesParsed(true);

            }
            catch(Throwable tr) {

                Log.e(TAG_LOG, "Exception parsing rules(3)");
                if (tr.getMessage() != null)
                    Log.e(TAG_LOG, tr.getMessage());
                tr.printStackTrace();
                return;
            }
        }
    }

    /**
     * Forwards camera properties from a gateway response to the matching cameras. The "properties"
     * value may be an array of camera objects or a single object; any other shape is logged with
     * the full JSON.
     */
    void parseJsonResponseObjectCameras(JSONObject jsonObject) {
        try {
            String resource = jsonObject.getString("resource");
            // Accepts the plain cameras resource and any resource starting with "cameras/";
            // anything else, and any failure in these checks, is only logged and parsing
            // continues.
            if (!resource.equals(HttpApi.BS_RESOURCE.cameras.name()) && resource.indexOf("cameras/") != 0)
                Log.e(TAG_LOG, "Resource is not cameras but " + resource);

            String baseId = jsonObject.getString("from");
            if (!baseId.equals(getDeviceId()))
                Log.e(TAG_LOG, "Camera is from different basestation " + baseId);
        } catch (Throwable tr) {
            Log.e(TAG_LOG, "Exception parsing cameras(4)");
            if (tr.getMessage() != null)
                Log.e(TAG_LOG, tr.getMessage());
            tr.printStackTrace();
        }

        try {
            // A failure on one array entry is logged and the loop moves on, so one bad camera does
            // not block the rest.
            JSONArray propertiesArray = jsonObject.optJSONArray("properties");
            if (propertiesArray != null) {
                for (int i = 0; i < propertiesArray.length(); i++) {
                    try {
                        parseCameraPropertiesObject(propertiesArray.getJSONObject(i));
                    } catch (Throwable tr) {
                        Log.d(TAG_LOG, "Failed to process Basestation camera.JSON:" + tr.getMessage());
                    }
                }
            }
            else {
                 JSONObject propertiesObject = jsonObject.optJSONObject("properties");
                 if (propertiesObject != null) {
                     parseCameraPropertiesObject(propertiesObject);
                 }
                 else {
                     try {
                         Log.d(TAG_LOG, "Failed to process Basestation camera.JSON:" + jsonObject.toString(2));
                     } catch (Throwable tr) {
                         Log.e(TAG_LOG, "Exception Basestation camera.JSON");
                         if (tr.getMessage() != null)
                             Log.e(TAG_LOG, tr.getMessage());
                     }
                 }
             }
        } catch (Throwable tr) {
            Log.e(TAG_LOG, "Exception Basestation camera.JSON(2)");
            if (tr.getMessage() != null)
                Log.e(TAG_LOG, tr.getMessage());
        }
    }

    /**
     * Finds the camera by its serialNumber. A camera not in the registry is ignored; a known one
     * is updated and then starts its own properties discovery.
     */
    private void parseCameraPropertiesObject(final JSONObject propertiesObject) {
        try {
            String cameraId = propertiesObject.getString("serialNumber");
            CameraInfo camera = DeviceUtils.getInstance().getCamera(cameraId);
            if (camera != null) {
                camera.parsePropertiesJsonObject(propertiesObject);
                camera.startCameraPropertiesDiscovery();
            }
        } catch (Throwable tr) {
            try {
                Log.d(TAG_LOG, "Failed to process Basestation camera.JSON:" +
                        (propertiesObject != null ? propertiesObject.toString(2) : "Object is null"), tr);
            } catch (Throwable tr2) {
                Log.e(TAG_LOG, "Exception Basestation camera.JSON(3)");
                if (tr.getMessage() != null)
                    Log.e(TAG_LOG, tr.getMessage());
            }
        }
    }

    /**
     * Updates the registered siren of this gateway with the response properties. If no siren
     * exists and this is an LTE camera or the LTE base station model, a local emulated siren is
     * built from the same properties and registered; otherwise the response is dropped.
     */
    void parseJsonResponseObjectSiren(JSONObject jsonObject){
        try {
            if (jsonObject.has("properties")) {
                JSONObject propertiesObject = jsonObject.getJSONObject("properties");
                SirenInfo sirenDevice = getSirenInfo();

                if(sirenDevice != null) {
                    sirenDevice.updateSirenInfo(propertiesObject);
                }
                else if(getDeviceType() == DEVICE_TYPE.lteCamera || LTE_BASESTATION_MODEL_ID.equals(modelId)) { // emulate a siren for LTE devices locally

                    // The emulated siren is added to the device registry, so later responses find
                    // it through getSirenInfo and take the update path.
                    sirenDevice = new BaseSirenInfo(propertiesObject, this);
                    sirenDevice.setEmulated(true);

                    DeviceUtils.getInstance().addDevice(sirenDevice);
                }
            }
            else {
                Log.e(TAG_LOG,"Error when parsing siren response: " + jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the sound player controller on the first audioPlayback response that has properties,
     * then hands it those properties; a response without properties is logged and creates nothing.
     */
    public void parseJsonResponseObjectAudioPlayback(final JSONObject jsonObject) {
        try {
            if (jsonObject.has("properties")) {
                JSONObject propertiesObject = jsonObject.getJSONObject("properties");
                if (mSoundPlayerController == null) {
                    mSoundPlayerController = new SoundPlayerController(this);
                }

                mSoundPlayerController.parseJsonResponseObject(propertiesObject);
            }
            else {
                Log.e(TAG_LOG,"Error when parsing audioPlayback response: " + jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a storage response in one of two ways, chosen by device type and model. Single-medium
     * gateways (arloqs, the LTE model and GEN5) keep SD card fields on this object. The GEN4
     * models sync a numbered list of disks in the StorageInfo registry. Other models are ignored.
     * Any exception is logged and leaves the parse part-done.
     */
    public void parseJsonResponseObjectStorage(JSONObject jsonObject) {
        try{
            Log.d(TAG_LOG, "APD - storage JSON: " + jsonObject.toString());
            // The type check comes first and modelId is null-checked, so an arloqs gateway with no
            // model id still takes this branch.
            if ((this.getDeviceType() == DEVICE_TYPE.arloqs) || ((modelId!= null) && (modelId.equalsIgnoreCase(LTE_BASESTATION_MODEL_ID) || modelId.equalsIgnoreCase(GEN5_BASESTATION_MODEL_ID))))  {
                if (jsonObject.has("properties")) {
                    JSONObject propertiesObject = jsonObject.getJSONObject("properties");
                    if (propertiesObject != null) {
                        if (propertiesObject.has("media")) {
                            JSONArray mediaArray = propertiesObject.optJSONArray("media");
                            JSONObject mediaObject = propertiesObject.optJSONObject("media");
                            // Only the first entry of a media array is used. A media value that is
                            // neither an array nor an object is ignored.
                            if (mediaArray != null) {
                                if(mediaArray.length() > 0) {
                                    JSONObject singleMediaObject = mediaArray.getJSONObject(0);
                                    if (singleMediaObject != null) {
                                        parseJsonObjectMedia(singleMediaObject);
                                    }
                                } else {
                                    // An empty media array means the card is gone: status becomes
                                    // NotPresent, both byte counts drop to zero, and this
                                    // gateway's SD storage entries leave the registry.
                                    sdCardStatus = StorageStatus.NotPresent;
                                    sdCardFreeBytes = 0;
                                    sdCardSizeBytes = 0;
                                    StorageInfo.removeSDStorageDevicesForBasestation(deviceId);
                                }
                            } else if (mediaObject != null) {
                                parseJsonObjectMedia(mediaObject);
                            }
                        }

                        // Only the first policy table is read here, while the GEN4 branch below
                        // reads every one.
                        if(propertiesObject.has("policyTable")) {
                            JSONArray policyTablesArray = propertiesObject.getJSONArray("policyTable");
                            if(policyTablesArray != null && policyTablesArray.length() > 0) {
                                JSONObject policyTableObject = policyTablesArray.getJSONObject(0);
                                if(policyTableObject != null) {
                                    PolicyTable policyTable = new PolicyTable(policyTableObject);
                                    // Tables are keyed by the type the new table reports, so an
                                    // existing table of that type is updated in place and the
                                    // temporary one is thrown away.
                                    if (mapPolicyTables.containsKey(policyTable.getType())) {
                                        mapPolicyTables.get(policyTable.getType()).parseJsonResponseObject(policyTableObject);
                                    } else {
                                        mapPolicyTables.put(policyTable.getType(), policyTable);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ((getModelId().equalsIgnoreCase(GEN4_BASESTATION_MODEL_ID) || getModelId().equalsIgnoreCase(GEN4_LCBS_BASESTATION_MODEL_ID)) && jsonObject.has("properties")) {
                // For the GEN4 models, each media entry is one disk numbered by its position.
                JSONObject propertiesObject = jsonObject.getJSONObject("properties");
                if (propertiesObject != null) {
                    if(propertiesObject.has("media")) {
                        JSONArray mediaArray = propertiesObject.optJSONArray("media");
                        JSONObject mediaObject = propertiesObject.optJSONObject("media");
                        if (mediaArray != null) {
                            // Starts with every disk already registered for this gateway; each id
                            // seen in the response is struck off, and the disks left over are
                            // removed afterwards.
                            List<String> storageDeviceIds = new ArrayList<>(StorageInfo.getStorageDevicesForBaseStation(deviceId).keySet());
                            for (int i = 0; i < mediaArray.length(); i++) {
                                JSONObject singleMediaObject = mediaArray.getJSONObject(i);
                                if(singleMediaObject != null) {
                                    // Numbers follow array order starting at 1. A known disk is
                                    // renumbered to match, so with media [B, C] after [A, B], B
                                    // becomes disk 1, C is added as disk 2, and A is removed.
                                    int deviceNumber = i + 1;
                                    StorageInfo storageInfo = new StorageInfo(this, singleMediaObject, deviceNumber);
                                    if(StorageInfo.isInStorageDevices(storageInfo.getStorageDeviceId(), getDeviceId())){
                                        StorageInfo storageDevice = StorageInfo.getStorageDeviceById(storageInfo.getStorageDeviceId(), getDeviceId());
                                        if (storageDevice != null){
                                            storageDevice.parseJsonResponseObject(singleMediaObject);
                                            storageDevice.setDeviceNumber(deviceNumber);
                                        }
                                    }else{
                                        StorageInfo.addStorageDevice(storageInfo);
                                    }
                                    storageDeviceIds.remove(storageInfo.getStorageDeviceId());
                                }
                            }
                            for (String storageId: storageDeviceIds) {
                                StorageInfo.removeStorageDeviceById(storageId, deviceId);
                            }
                        } else if (mediaObject != null) {
                            // A single media object is taken as disk 1. A known disk keeps its
                            // current number here, and nothing is removed in this case.
                            StorageInfo storageInfo = new StorageInfo(this, mediaObject, 1);
                            if(StorageInfo.isInStorageDevices(storageInfo.getStorageDeviceId(), getDeviceId())){
                                StorageInfo storageDevice = StorageInfo.getStorageDeviceById(storageInfo.getStorageDeviceId(), getDeviceId());
                                if (storageDevice != null){
                                    storageDevice.parseJsonResponseObject(mediaObject);
                                }
                            }else{
                                StorageInfo.addStorageDevice(storageInfo);
                            }
                        }
                    }
                    if (propertiesObject.has("policyTable")) {
                        JSONArray policyTablesArray = propertiesObject.getJSONArray("policyTable");
                        if (policyTablesArray != null && policyTablesArray.length() > 0) {
                            // Every policy table entry is applied, each merged by type as in the
                            // branch above.
                            for (int i = 0; i < policyTablesArray.length(); i++) {
                                JSONObject policyTableObject = policyTablesArray.getJSONObject(i);
                                if (policyTableObject != null) {
                                    PolicyTable policyTable = new PolicyTable(policyTableObject);
                                    if (mapPolicyTables.containsKey(policyTable.getType())) {
                                        mapPolicyTables.get(policyTable.getType()).parseJsonResponseObject(policyTableObject);
                                    } else {
                                        mapPolicyTables.put(policyTable.getType(), policyTable);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            Log.e(TAG_LOG, "Error while parsing storage JSON.");
            e.printStackTrace();
        }
    }

    /**
     * Copies status, device id and sizes from one media object into the SD fields, then updates or
     * registers the matching StorageInfo entry. Each key is read on its own, so a missing or bad
     * key leaves its field as it was.
     */
    private void parseJsonObjectMedia(JSONObject jsonObject) {
        try {
            // A status name outside StorageStatus is logged and the previous status is kept.
            if (jsonObject.has("status"))
                try {
                    sdCardStatus = StorageStatus.valueOf(jsonObject.getString("status"));
                }catch (IllegalArgumentException ex){
                    Log.w(TAG_LOG, "Not supported status: " + jsonObject.getString("status"));
                    ex.printStackTrace();
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (jsonObject.has("deviceId"))
                storageDeviceID = jsonObject.getString("deviceId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (jsonObject.has("size"))
                sdCardSizeBytes = jsonObject.getLong("size");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (jsonObject.has("free"))
                sdCardFreeBytes = jsonObject.getLong("free");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The registry lookup uses storageDeviceID as it stands after this parse, so a media
        // object without deviceId updates the disk seen last. A new disk is always registered as
        // number 1.
        if(StorageInfo.isInStorageDevices(storageDeviceID, getDeviceId())){
            StorageInfo storageInfo = StorageInfo.getStorageDeviceById(storageDeviceID, getDeviceId());
            storageInfo.parseJsonResponseObject(jsonObject);
        }else{
            StorageInfo.addStorageDevice(new StorageInfo(this, jsonObject, 1));
        }
    }

    /**
     * Forwards doorbell properties to registered doorbells by serialNumber. The "properties" value
     * may be a non-empty array of doorbell objects or one object. Unknown serial numbers are
     * ignored. DEVICES_REFRESHED fires even when parsing failed.
     */
    void parseDoorbellPropertiesObject(@NonNull final JSONObject propertiesObject) {

        try {
            JSONArray propertiesArray = propertiesObject.optJSONArray("properties");

            // An empty array falls through to the single-object branch, where getJSONObject throws
            // on the array; the JSONException is logged.
            if(propertiesArray != null && propertiesArray.length() > 0) {
                for (int i = 0; i < propertiesArray.length(); i++) {
                    JSONObject doorbellObject = (JSONObject) propertiesArray.get(i);
                    String doorbellId = doorbellObject.getString("serialNumber");
                    DoorbellInfo doorbell = DeviceUtils.getInstance().getDeviceByDeviceId(doorbellId, DoorbellInfo.class);
                    if (doorbell != null) {
                        doorbell.parsePropertiesJsonObject(doorbellObject);
                    }
                }
            } else {
                JSONObject doorbellObject = propertiesObject.getJSONObject("properties");
                String doorbellId = doorbellObject.getString("serialNumber");
                DoorbellInfo doorbell = DeviceUtils.getInstance().getDeviceByDeviceId(doorbellId, DoorbellInfo.class);
                if (doorbell != null) {
                    doorbell.parsePropertiesJsonObject(doorbellObject);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG_LOG, "Failed to parse doorbell properties! " + e.getMessage());
        }

        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_REFRESHED);
    }

    /**
     * Handles chimes the same way parseDoorbellPropertiesObject handles doorbells: an array or a
     * single object, matched by serialNumber, with DEVICES_REFRESHED fired either way.
     */
    void parseChimesPropertiesObject(@NonNull final JSONObject propertiesObject) {

        try {
            JSONArray propertiesArray = propertiesObject.optJSONArray("properties");

            if(propertiesArray != null && propertiesArray.length() > 0) {
                for (int i = 0; i < propertiesArray.length(); i++) {
                    JSONObject chimeObject = (JSONObject) propertiesArray.get(i);
                    String chimeId = chimeObject.getString("serialNumber");
                    ChimeInfo chime = DeviceUtils.getInstance().getDeviceByDeviceId(chimeId, ChimeInfo.class);
                    if (chime != null) {
                        chime.parsePropertiesJsonObject(chimeObject);
                    }
                }
            } else {
                JSONObject chimeObject = propertiesObject.getJSONObject("properties");
                String chimeId = chimeObject.getString("serialNumber");
                ChimeInfo chime = DeviceUtils.getInstance().getDeviceByDeviceId(chimeId, ChimeInfo.class);
                if (chime != null) {
                    chime.parsePropertiesJsonObject(chimeObject);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG_LOG, "Failed to parse chime properties! " + e.getMessage());
        }

        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_REFRESHED);
    }

    /**
     * Requests storage status with the device resources discoverer as the response processor; the
     * context argument is not used.
     */
    public void startStorageStatusDiscovery(Context context) {
		HttpApi.getInstance().getStorageStatus(this, getDeviceResourcesDiscoverer());
	}

    /**
     * Handles storage-policy responses asked for by getSdStorageState. Parsing is synchronized on
     * this processor, so two responses are never applied at once, and DEVICES_REFRESHED fires
     * after each one that parses.
     */
    IAsyncSSEResponseProcessor storageResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int httpstatus, String errMess) {
            Log.d(TAG_LOG, "onHttpFinished called with success value: " + success);
        }

        // Any throw from the storage parse is logged here and the refresh event is skipped.
        @Override
        synchronized public void parseJsonResponseObject(final JSONObject jsonObject) {
            try {
                Log.d(TAG_LOG, "APD - Storage API Call Results: " + jsonObject.toString());
                parseJsonResponseObjectStorage(jsonObject);
                sdCardStatus = getSDCardStatus();
                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_REFRESHED);
            } catch (Throwable tr) {
                Log.d(TAG_LOG, "APD - Exception during parse of Storage API JSON: " + tr.getMessage());
                tr.printStackTrace();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {
            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        // An SSE failure, whether a timeout or an HTTP error, is passed to the UI error reporter
        // with an empty title and the server's message.
        @Override
        public void onHttpSSEFailed(boolean isTimeout, int httpstatus, String errMess, String sDeviceId) {
            Log.d(TAG_LOG, "APD - onHttpSSEFailed with errMessage: " + errMess + " isTimeout: " + isTimeout);
            VuezoneModel.reportUIError("", errMess);
        }
    };

    public BaseMode getCreatingMode() {
        return creatingMode;
    }

    public void setCreatingMode(BaseMode mode) {
        creatingMode = mode;
    }

    public BaseRule getCreatingRule() {
        return creatingRule;
    }

    public void setCreatingRule(BaseRule rule) {
        creatingRule = rule;
    }

    /**
     * A name is taken if any mode other than sExceptModeId has it, ignoring case. With modes
     * "Home" (id 1) and "Away" (id 2), checking "home" while excepting id 1 is free, but excepting
     * id 2 it is not. A null except id checks every mode.
     */
    public boolean isModeNameFree(final String sModeName, String sExceptModeId) {
        synchronized (mapModes) {
            BaseMode mode;
            Iterator<String> iterator = mapModes.keySet().iterator();
            while (iterator.hasNext()) {
                mode = mapModes.get(iterator.next());
                if (mode.getModeName().equalsIgnoreCase(sModeName) && (sExceptModeId == null || !mode.getModeId().equals(sExceptModeId))) {
                    Log.d(TAG_LOG, mode.getModeName());
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Checks names only within one mode, using the displayed name from RuleNameProvider and
     * ignoring case. An unknown mode id counts as free. Rules whose name resolves to null are
     * logged and skipped.
     */
    public boolean isRuleNameFree(final String sRuleName, String sModeId, String sExceptRuleId) {
        BaseMode mode = getMode(sModeId);
        if (mode != null) {
            Iterator<BaseRule> iterator = mode.getRules().iterator();
            while (iterator.hasNext()) {
                BaseRule rule = iterator.next();
                String sKey = RuleNameProvider.getRuleNameProvider(rule).getDisplayedName();
                String sId = rule.getId();
                if (sKey == null)
                    Log.e(TAG_LOG, "sKey is NULL in rules for RuleSimple:" + rule.toString());
                else if (sKey.equalsIgnoreCase(sRuleName) && (sExceptRuleId == null || !sId.equals(sExceptRuleId)))
                    return false;
            }
        }
        return true;
    }

    /**
     * Shared error sink for the JSON parsers: logs a fixed line, the message when there is one,
     * and the stack trace, then lets parsing go on.
     */
    void JSONElementMissing(Throwable tr){
        Log.e(TAG_LOG, "JSON Parsing Exception for BaseStation");
        if(tr.getMessage() != null)
            Log.e(TAG_LOG, tr.getMessage());
        tr.printStackTrace();
    }

    /**
     * The lazy lock creation is not itself locked, so two threads arriving together may each
     * create and lock a different object.
     */
    public String getDeletingModeId() {
        if (lockDeletingModeId == null)
            lockDeletingModeId = new Object();
        synchronized (lockDeletingModeId) {
            return deletingModeId;
        }
    }

    public void setDeletingModeId(String sModeId) {
        if (lockDeletingModeId == null)
            lockDeletingModeId = new Object();
        synchronized (lockDeletingModeId) {
            deletingModeId = sModeId;
        }
    }

    public String getStorageDeviceID() {
        return storageDeviceID;
    }

    public void setStorageDeviceID(String storageDeviceID) {
        this.storageDeviceID = storageDeviceID;
    }

    public long getSDCardSizeBytes() {
        return sdCardSizeBytes;
    }

    public void setSDCardSizeBytes(long sdCardSizeBytes) {
        this.sdCardSizeBytes = sdCardSizeBytes;
    }

    public long getSDCardFreeBytes() {
        return sdCardFreeBytes;
    }

    public void setSDCardFreeBytes(long sdCardFreeBytes) {
        this.sdCardFreeBytes = sdCardFreeBytes;
    }

    public StorageStatus getSDCardStatus() {
        return sdCardStatus;
    }

    public void setSDCardStatus(StorageStatus sdCardStatus) {
        this.sdCardStatus = sdCardStatus;
    }

    public boolean isEthernetConnected() {
        return ethernetConnected;
    }

    public void setEthernetConnected(boolean ethernetConnected) {
        this.ethernetConnected = ethernetConnected;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public boolean isSDCardRecording() {
        return bSDCardRecording;
    }

    public void setSDCardRecording(boolean recording) {
        bSDCardRecording = recording;
    }

    public String getConnectivityType() {
        return connectivityType;
    }

    public void setConnectivityType(String connectivityType) {
        this.connectivityType = connectivityType;
    }

    public boolean getLteConnected() {
        return lteConnected;
    }

    public void setLteConnected(boolean lteConnected) {
        this.lteConnected = lteConnected;
    }

    public boolean getLteRoaming() {
        return lteRoaming;
    }

    public void setLteRoaming(boolean lteRoaming) {
        this.lteRoaming = lteRoaming;
    }

    public boolean getLteRoamingAllowed() {
        return lteRoamingAllowed;
    }

    public void setLteRoamingAllowed(boolean lteRoamingAllowed) {
        this.lteRoamingAllowed = lteRoamingAllowed;
    }

    public String getLteMsisdn() {
        return lteMsisdn;
    }

    public void setLteMsisdn(String msisdn) {
        this.lteMsisdn = msisdn;
    }

    public String getLteAPN() {
        return lteAPN;
    }

    public void setLteAPN(String apn) {
        this.lteAPN = apn;
    }

    public String getLteImei() {
        return lteImei;
    }

    public void setLteImei(String imei) {
        this.lteImei = imei;
    }

    public String getLteIccid() {
        return lteIccid;
    }

    public void setLteIccid(String iccid) {
        this.lteIccid = iccid;
    }

    public int getLteSignalStrength() {
        return lteSignalStrength;
    }

    public void setLteSignalStrength(int signalStrength) {
        this.lteSignalStrength = signalStrength;
    }

    public int getLteRfBand() {
        return lteRfBand;
    }

    public void setLteRfBand(int rfBand) {
        this.lteRfBand = rfBand;
    }

    public String getLteWwanIpAddr() {
        return lteWwanIpAddr;
    }

    public void setLteWwanIpAddr(String wwanIpAddr) {
    }

    public String getLteActiveNetwork() {
        return lteActiveNetwork;
    }

    public void setLteActiveNetwork(String activeNetwork) {
        this.lteActiveNetwork = activeNetwork;
    }

    public String getLteNetworkName() {
        return lteNetworkName;
    }

    public void setLteNetworkName(String networkName) {
        this.lteNetworkName = networkName;
    }

    public String getLteNetworkMode() {
        return lteNetworkMode;
    }

    public void setLteNetworkMode(String networkMode) {
        this.lteNetworkMode = networkMode;
    }

    public String getLteFwVersion() {
        return lteFwVersion;
    }

    public void setLteFwVersion(String fwVersion) {
        this.lteFwVersion = fwVersion;
    }

    public String getLTEAPNUsername(){
        return lteAPNUsername;
    }

    public void setLTEAPNUsername(String aPNUsername){
        this.lteAPNUsername = aPNUsername;
    }

    public String getLTEAPNAuth(){
        return lteAPNAuth;
    }

    public void setLTEAPNAuth(String APNAuth){
        this.lteAPNAuth = APNAuth;
    }

    public String getLTEAPNPassword(){
        return lteAPNPassword;
    }

    public void setLTEAPNPassword(String APNPassword){
        this.lteAPNPassword = APNPassword;
    }

    public String getLteCarrierFw() {
        return lteCarrierFw;
    }

    public SirenInfo getSirenInfo(){
        return DeviceUtils.getInstance().getSiren(deviceId);
    }

    @NonNull
    public SirenCapabilities getSirenCapabilities() {
        if(sirenCapabilities == null) {
            sirenCapabilities = new SirenCapabilities();
        }

        return sirenCapabilities;
    }

    /**
     * Format is needed only for the NotPartitioned and NotMountable statuses; a null status gives
     * false.
     */
    public boolean isSDCardFormatRequired(){

        if(sdCardStatus == StorageStatus.NotPartitioned || sdCardStatus == StorageStatus.NotMountable)
            return true;

        return false;
    }

    /**
     * True only when an SD policy table exists, its overwrite is off, and the card status is
     * InsufficientSpace; with overwrite on, a full card is not reported.
     */
    public boolean hasSDCardInsufficientSpace(){

        if(mapPolicyTables.get(StorageType.SD) != null && !mapPolicyTables.get(StorageType.SD).isOverwriteEnabled() && sdCardStatus == StorageStatus.InsufficientSpace)
            return true;

        return false;
    }

    /**
     * A size of zero or less returns false first, which also avoids dividing by zero.
     */
    public boolean hasSDCardLowStorage(){

        if(sdCardSizeBytes <= 0)
            return false;

        // For example, 3 GB free of 16 GB is 0.1875, which is at most 0.2. That counts as low when
        // the card is present, an SD policy table exists and overwrite is off.
        double limitThreshold = 0.2;
        if((float)sdCardFreeBytes/sdCardSizeBytes <= limitThreshold
                && sdCardStatus != StorageStatus.NotPresent
                && mapPolicyTables.get(StorageType.SD) != null
                && !mapPolicyTables.get(StorageType.SD).isOverwriteEnabled())
            return true;

        return false;
    }

    public PolicyTable getSDPolicyTable() {
        return mapPolicyTables.get(StorageType.SD);
    }

    public PolicyTable getUSBPolicyTable() {
        return mapPolicyTables.get(StorageType.USB);
    }

    public PolicyTable getPolicyTable(StorageType type) {
        return mapPolicyTables.get(type);
    }

    /**
     * Returns the first mode flagged active, in insertion order, or null; setActiveMode keeps at
     * most one flagged.
     */
    @Override
    public BaseMode getActiveMode() {
        synchronized (mapModes) {
            for (String modeID : mapModes.keySet()) {
                BaseMode mode = mapModes.get(modeID);
                if (mode.isActive()) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * Stores the mode if its id is new, clears the active flag on every mode, then sets it on the
     * stored entry. If another object with the same id is already stored, that stored object
     * becomes active, not the argument.
     */
    public void setActiveMode(BaseMode baseMode) {
        synchronized (mapModes) {
            if ((BaseMode) mapModes.get(baseMode.getModeId()) == null)
                mapModes.put(baseMode.getModeId(), baseMode);
            for (String modeID : mapModes.keySet()) {
                ((BaseMode)mapModes.get(modeID)).setActive(false);
            }
            mapModes.get(baseMode.getModeId()).setActive(true);
        }
    }

    public SoundPlayerController getSoundPlayerController(){
        return mSoundPlayerController;
    }

    public boolean isModeOverridden(){
        return isModeOverridden;
    }
    public void setModeOverridden(boolean modeOverridden){
        isModeOverridden = modeOverridden;
    }

    /**
     * Splits text such as "a:1,b:2" into {a=1, b=2}. Pieces that do not split into exactly two
     * parts, like "c" or "d:e:f", are dropped, and a repeated key keeps its last value. Null or
     * empty input leaves the previous map unchanged.
     */
    public void parseDiscoveryData(final String sDiscoveryData) {
		if (sDiscoveryData != null && !sDiscoveryData.isEmpty()) {
			mDiscoveryData = new HashMap<>();

			Stream.of(TextUtils.split(sDiscoveryData, ","))
			.map((f) -> TextUtils.split(f, ":"))
				.filter((a) -> a.length == 2)
				.forEach((a) -> mDiscoveryData.put(a[0], a[1]));
		}
	}

    public Map<String, String> getDiscoveryData() {
    	return mDiscoveryData;
    }

    public boolean isLoadingCertificates(){
        return isLoadingCertificates;
    }
    public void setLoadingCertificates(boolean isLoading){
        this.isLoadingCertificates = isLoading;
    }

    public void resetSoundController(){
        mSoundPlayerController = null;
    }

    /**
     * Overwrites role, state, online flag and model id in one step: the device becomes an owned,
     * provisioned, online gateway with a fixed model id.
     */
    public void setDefaultParameters(){
        userRole = USER_ROLE.OWNER;
        state = DEVICE_STATE.provisioned;
        isOnline = true;
        modelId = "ABC1000";
    }

    /**
     * Both updatePending and upgradeInProgress count as updating; a null state counts as not
     * updating.
     */
    public boolean isDeviceUpdating() {
        return activityState == IBSNotification.ActivityState.updatePending || activityState == IBSNotification.ActivityState.upgradeInProgress;
    }

	public boolean isLowPowerZoneEnabled() {
		return bLowPowerZoneEnabled;
	}

	public void setLowPowerZoneEnabled(boolean bLowPowerZoneEnabled) {
		this.bLowPowerZoneEnabled = bLowPowerZoneEnabled;
	}

	public String getLowPowerZoneAddress() {
		return lowPowerZoneAddress;
	}

	public void setLowPowerZoneAddress(String lowPowerZoneAddress) {
		this.lowPowerZoneAddress = lowPowerZoneAddress;
	}

    public Location getLowPowerZoneLocation() {
        return lowPowerZoneLocation;
    }

    public void setLowPowerZoneLocation(Location lowPowerZoneLocation) {
        this.lowPowerZoneLocation = lowPowerZoneLocation;
    }

    public boolean isLPZPushNotificationEnabled() {
        return bLPZPushNotificationEnabled;
    }

    public void setLPZPushNotificationEnabled(boolean bLPZPushNotificationEnabled) {
        this.bLPZPushNotificationEnabled = bLPZPushNotificationEnabled;
    }

    public boolean isLPZEmailNotificationEnabled() {
        return bLPZEmailNotificationEnabled;
    }

    public void setLPZEmailNotificationEnabled(boolean bLPZEmailNotificationEnabled) {
        this.bLPZEmailNotificationEnabled = bLPZEmailNotificationEnabled;
    }

    /**
     * Adds three checks to the parent's answer: the gateway must be online, which needs a known
     * activity state, and it must not already be pending or running an update.
     */
    public boolean isUpdateAvailable(){
        return super.isUpdateAvailable() && this.getConnectivityStatus() == ConnectivityStatus.online
                && (activityState != IBSNotification.ActivityState.updatePending) && (activityState != IBSNotification.ActivityState.upgradeInProgress);
    }

    /**
     * Reports no automation support for this gateway type.
     */
    @Override
    public boolean hasAutomation() {
        return false;
    }

    /**
     * The resource discoverer built here is the one startStorageStatusDiscovery passes to the
     * storage request.
     */
    @Override
    public DeviceResourcesDiscoverer createDeviceResourceDiscoverer() {
        return new BaseStationResourcesDiscoverer(this);
    }

    public MEPStatus getMepStatus() {
        return mepStatus;
    }

    public void setMepStatus(MEPStatus mepStatus){
        this.mepStatus = mepStatus;
    }

    public List<DoorbellChimesGroup> getDoorbellChimesGroups() {
        return doorbellChimesGroups;
    }


    /**
     * Reports storage only for an online gateway whose capabilities include SD or USB storage.
     * When both are present, USB wins and the SD state is never looked at. Otherwise it returns
     * null.
     */
    @Nullable
    @Override
    public StorageState getStorageState() {
        if (getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online &&
                getDeviceCapabilities() != null &&
                (getDeviceCapabilities().hasSDCardStorage() || getDeviceCapabilities().hasUSBStorage())){

            if (getDeviceCapabilities().hasUSBStorage()){
                return getUsbStorageState();
            } else if (getDeviceCapabilities().hasSDCardStorage()) {
                return getSdStorageState();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Works out the SD state in a fixed order: recording first, then absent or unmounted or not
     * ready as Disabled, then a working card with recording enabled as Enabled or one of two low
     * levels, and anything else as Abnormal. It returns null unless the gateway is online with SD
     * capability.
     */
    @Nullable
    public StorageState getSdStorageState() {
        if (getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online &&
                getDeviceCapabilities() != null && getDeviceCapabilities().hasSDCardStorage()){
            // A missing SD policy table triggers an async fetch, and this call goes on without it;
            // the result arrives through storageResponseProcessor for later calls.
            if (getSDPolicyTable() == null){
                HttpApi.getInstance().getCameraStoragePolicy(this, storageResponseProcessor);
            }
            StorageState state;
            if (isSDCardRecording()){
                state = new StorageState.Recording(StorageState.Type.SD);
            } else if (sdCardStatus == StorageStatus.NotPresent ||
                    sdCardStatus == StorageStatus.NotMounted ||
                    sdCardStatus == StorageStatus.NotReady) {
                state = new StorageState.Disabled(StorageState.Type.SD);
            } else if ((sdCardStatus == StorageStatus.Ready || sdCardStatus == StorageStatus.InsufficientSpace) &&
                    getSDPolicyTable() != null && getSDPolicyTable().isRecordingEnabled()){
                //recording is enabled and StorageStatus is working
                double fractionLeft = ((double)sdCardFreeBytes / (double)sdCardSizeBytes);
                // For example, 1.5 GB free of 16 GB is about 0.094, which gives VERY_LOW; 3 GB
                // free is 0.1875, which gives LOW; 4 GB free is 0.25, which gives Enabled.
                if (fractionLeft <= 0.1){
                    state = new StorageState.LowStorage(StorageState.Type.SD, StorageState.LowStorage.Level.VERY_LOW);
                } else if (fractionLeft <= 0.2){
                    state = new StorageState.LowStorage(StorageState.Type.SD, StorageState.LowStorage.Level.LOW);
                } else {
                    state = new StorageState.Enabled(StorageState.Type.SD);
                }
            } else {
                state = new StorageState.Abnormal(StorageState.Type.SD);
            }
            return state;
        } else {
            return null;
        }
    }

    /**
     * Works out the USB state from the child cameras and the first two registered disks. It
     * returns null unless the gateway is online with USB capability.
     */
    @Nullable
    public StorageState getUsbStorageState() {
        if (getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online &&
                getDeviceCapabilities() != null && getDeviceCapabilities().hasUSBStorage()){
            //if any of the cameras associated with this base station are recording enabled and the storage status is working
            StorageInfo disk1 = StorageInfo.getStorageDeviceByDeviceNumber(1, this.deviceId);
            StorageInfo disk2 = StorageInfo.getStorageDeviceByDeviceNumber(2, this.deviceId);
            // Any provisioned child camera that is recording locally makes the state Recording,
            // whatever the disks report.
            if (DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class)
                    .filter(camera -> camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                    .filter(camera -> this.deviceId.equals(camera.getParentId()))
                    .anyMatch(CameraInfo::getLocalRecordingActive)){
                return new StorageState.Recording(StorageState.Type.USB);
            } else if (disk1 != null && (disk1.getDeviceStatus() == StorageStatus.NotPresent ||
                    disk1.getDeviceStatus() == StorageStatus.NotMounted ||
                    disk1.getDeviceStatus() == StorageStatus.NotReady) &&
            disk2 != null && (disk2.getDeviceStatus() == StorageStatus.NotPresent ||
                disk2.getDeviceStatus() == StorageStatus.NotMounted ||
                disk2.getDeviceStatus() == StorageStatus.NotReady)){
                // Disabled needs both disk 1 and disk 2 registered and both absent, unmounted or
                // not ready; with only one disk registered this case never applies and the state
                // falls through.
                return new StorageState.Disabled(StorageState.Type.USB);
            } else if (getUSBPolicyTable() != null && getUSBPolicyTable().isRecordingEnabled() &&
                    ((disk1 != null && disk1.getDeviceStatus() == StorageStatus.Ready) ||
                    (disk2 != null && disk2.getDeviceStatus() == StorageStatus.Ready))){
                // Enabled needs recording enabled in the USB policy table and at least one disk
                // Ready; anything else, including a missing policy table, is Abnormal.
                return new StorageState.Enabled(StorageState.Type.USB);
            } else {
                return new StorageState.Abnormal(StorageState.Type.USB);
            }
        } else {
            return null;
        }
    }

    public String getUpdateCountryCode() {
        return updateCountryCode;
    }

    public void setUpdateCountryCode(final String updateCountryCode) {
        this.updateCountryCode = updateCountryCode;
    }

    /**
     * A gateway is its own gateway device.
     */
    @Override
    public GatewayArloSmartDevice getGatewayDevice() {
        return this;
    }

    /**
     * Inner, non-static holder for a network name and password. Connectivity parsing updates the
     * ssid only after setWifiData has installed one; the password is never touched by parsing.
     */
    public class WifiData {
        private String ssId;
        private String password;

        public WifiData(String ssId, String password) {
            setSsId(ssId);
            setPassword(password);
        }

        public String getSsId() {
            return ssId;
        }

        public void setSsId(String ssId) {
            this.ssId = ssId;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
