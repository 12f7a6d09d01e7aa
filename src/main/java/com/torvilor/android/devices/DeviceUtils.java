/*
 * Keeps the app's in-memory registry of devices, holding base stations in one concurrent sorted
 * set and every other device in another, and turns device JSON from the cloud or the local
 * database into typed device objects. parseDevicesJSON works out each entry's device type, falling
 * back to the model id, and hands the entry to the parser that DeviceParser.forType picks. That
 * parser either refreshes the registered object in place or creates and registers a new one, and
 * reports whether the change should be announced. After the loop the method fetches capabilities,
 * permissions and certificates, retires devices missing from a full list, saves network data to
 * the database and fires a devices-added or devices-refreshed event. The query methods read a
 * sorted copy built by getDevices instead of the live sets, and the shared instance comes from
 * getInstance and is dropped by reset.
 */
package com.torvilor.android.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.camera.BaseSirenInfo;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.CameraSirenInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.ArloSmartDevice.DEVICE_STATE;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.local.LocalStreamingUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for devices handling.
 *
 */
public class DeviceUtils {
    private final String TAG = DeviceUtils.class.getName();

    /**
     * Shared instance, built lazily by getInstance and set back to null by reset, so the next
     * getInstance call starts from empty sets.
     */
    private static DeviceUtils mDeviceUtils;
    /**
     * Becomes true after a parse of network data, or when setDevicesReady is called; a fresh
     * instance after reset starts false.
     */
    private boolean isDevicesReady = false;
    /**
     * Non-null while a getDevices request started by callGetDevices is in flight; callGetDevices
     * uses it to refuse a second concurrent request, and both the request callback and cancelTasks
     * set it back to null.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDevicesTask;
    /**
     * Every registered device that is not a BaseStation; addDevice and removeDevice route by type,
     * so a base station is never stored here. Being a skip-list set, its elements are kept in
     * natural order and membership is decided by compareTo.
     */
    private ConcurrentSkipListSet<ArloSmartDevice> mDevices;
    /**
     * Registered base stations, kept apart from mDevices; getDevices merges both sets into one
     * sorted copy.
     */
    private ConcurrentSkipListSet<BaseStation> mBaseStations;

    /**
     * Starts with both registries empty; most code reaches the shared object through getInstance
     * instead.
     */
    public DeviceUtils(){
        mDevices = new ConcurrentSkipListSet<>();
        mBaseStations = new ConcurrentSkipListSet<>();
    }

    /**
     * One parser per device family. Each parse looks the device up in the registry, refreshes it
     * in place with parseDatabaseJsonObject or creates and registers a new one, and returns a
     * Result, or null when a required JSON key is missing or malformed.
     */
    private abstract static class DeviceParser {
        static final String TAG =  "DeviceUtils$DeviceParser";

        /**
         * Pairs the parsed device with whether the update should count as a change;
         * parseDevicesJSON ORs these flags to choose between the DEVICES_ADDED and
         * DEVICES_REFRESHED events.
         */
        static class Result{
            ArloSmartDevice device;
            boolean isChanged;

            Result(ArloSmartDevice device, boolean isChanged){
                this.device = device;
                this.isChanged = isChanged;
            }

            ArloSmartDevice getDevice() {
                return device;
            }

            boolean isChanged() {
                return isChanged;
            }
        }

        /**
         * Returns a fresh, stateless parser for the type, or null for a null or unlisted type, in
         * which case parseDevicesJSON skips the entry. For example routerM1 and orbi both map to
         * BasestationParser, while lteCamera shares CameraParser with plain cameras.
         */
        static DeviceParser forType(ArloSmartDevice.DEVICE_TYPE deviceType){
            if(deviceType == null) return null;

            switch (deviceType) {
                case arlobridge:
                    return new BridgeParser();
                case camera:
                case arloq:
                case arloqs:
                case lteCamera:
                    return new CameraParser();
                case basestation:
                case router:
                case routerM1:
                case orbi:
                    return new BasestationParser();
                case siren:
                    return new SirenParser();
                case lights:
                    return new LightParser();
                case doorbell:
                    return new DoorbellParser();
                case chime:
                    return new ChimeParser();
                default:
                    return null;
            }
        }

        /**
         * Bridges are matched by uniqueId among registered BridgeInfo objects.
         */
        static class BridgeParser extends DeviceParser{
            @Override
            Result parse(JSONObject jsonObject, DeviceUtils deviceUtils) {
                try {

                    // Starts true so a newly created device always counts as a change; only the
                    // update branch can turn it off.
                    boolean changed = true;
                    String uniqueId = jsonObject.getString("uniqueId");
                    BridgeInfo bridge;

                    // A device of another class that shares this uniqueId is not matched, because
                    // the lookup is restricted to BridgeInfo.
                    bridge = deviceUtils.getDeviceByUniqueId(uniqueId, BridgeInfo.class);
                    if (bridge != null){
                        ArloSmartDevice.DEVICE_STATE previousState = bridge.getState();
                        bridge.parseDatabaseJsonObject(jsonObject);
                        // Only a state change counts: a provisioned bridge whose JSON is still
                        // provisioned reports false, even when its name or other fields changed in
                        // this refresh.
                        if(bridge.getState() == previousState) changed = false;
                    } else {
                        bridge = new BridgeInfo(jsonObject);
                        deviceUtils.addDevice(bridge);
                    }

                    return new Result(bridge, changed);
                }
                catch (JSONException jsonException) {
                    // A missing uniqueId lands here; returning null makes parseDevicesJSON skip
                    // the entry without counting it as updated.
                    jsonException.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Cameras are matched by deviceId rather than uniqueId. A camera that is its own base
         * station is also run through BasestationParser with the same JSON, so one entry yields
         * both a CameraInfo and a BaseStation, and a camera with the model id below also yields a
         * siren object.
         */
        static class CameraParser extends DeviceParser {
            @Override
            Result parse(JSONObject jsonObject, DeviceUtils deviceUtils) {
                try {
                    // The updateAvailable flag is deleted from the JSON itself before parsing, so
                    // the device never receives it; because parseDevicesJSON later saves this same
                    // array to the database, the stored row lacks it too.
                    if (jsonObject.has("properties")) {
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        if (properties != null && properties.has("updateAvailable")) {
                            Log.d(TAG, "Ignoring found updateAvailable data is: " + properties.opt("updateAvailable"));
                            properties.remove("updateAvailable");
                        }
                    }
                    // Check if there is already a camera created
                    CameraInfo camera = null;
                    boolean changed = true;
                    String deviceId = jsonObject.getString("deviceId");
                    // A camera already registered under this deviceId is refreshed below instead
                    // of being replaced, so other code holding a reference to it sees the new
                    // values.
                    camera = deviceUtils.getCamera(deviceId);
                    if (camera == null) {
                        camera = new CameraInfo();
                        camera.parseDatabaseJsonObject(jsonObject);
                        deviceUtils.addDevice(camera);
                    } else {
                        // The comparison has to run before parseDatabaseJsonObject, which
                        // overwrites the old state and display order that it compares against.
                        changed = isCameraDisplayStateChanged(camera, jsonObject);
                        camera.parseDatabaseJsonObject(jsonObject);
                    }
                    // This is a friend device. As such in order to get the
                    // events we must fake the basestation information.
                    if (camera.getUserRole() == USER_ROLE.USER && camera.getState() != ArloSmartDevice.DEVICE_STATE.removed) {
                        // A camera shared by another account (USER role) gets an emulated parent
                        // base station so that its events have a gateway to arrive through;
                        // removed cameras do not create one.
                        deviceUtils.setupFriendBaseStation(camera);
                    }
                    // ARLO_DEBUG_CODE
                    if (AppSingleton.getInstance().isUrlEditable()) {
                        // Dumps the raw device JSON to the crash log only when the server URL is
                        // editable and the build is not a debug build.
                        String stringToLog = jsonObject.toString();
                        if (stringToLog != null && !VuezoneModel.isDebug())
                            VuezoneModel.MyCrashlyticslog("Camera Info" + stringToLog);
                    }
                    // ARLO_END_DEBUG_CODE
                    if (camera.isCameraBuiltInBasestation())
                        new BasestationParser().parse(jsonObject, deviceUtils);
                    // A camera on a mobile plan triggers a statistics request with no result
                    // callback on every parse, including cache parses.
                    if (camera.isArloMobilePlan())
                        HttpApi.getInstance().getArloMobileStatistics(camera.getUniqueId(), null);
                    // Add siren info to manage a standalone doorbell as siren.
                    if ("VMC5040".equalsIgnoreCase(camera.getModelId())) {
                        // SirenParser runs on the same JSON; it is reached after the camera has
                        // been added, so a siren created for a camera deviceType finds this camera
                        // as its embedding camera.
                        Result sirenResult = new SirenParser().parse(jsonObject, deviceUtils);
                        if (sirenResult.getDevice() instanceof SirenInfo) {
                            SirenInfo siren = (SirenInfo) sirenResult.getDevice();
                            // Marking the siren as emulated keeps it out of
                            // getNonGatewayNonEmulatedDevice lookups.
                            siren.setEmulated(true);
                            deviceUtils.addSiren(siren);
                        }
                    }
                    // Only the camera is reported, so the base station and siren built from this
                    // entry do not reach updatedDevices or the change flag in parseDevicesJSON.
                    return new Result(camera, changed);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Base stations are matched by deviceId among BaseStation objects; an existing one counts
         * as unchanged when its current state name equals the JSON "state" string exactly, for
         * example provisioned against "provisioned".
         */
        static class BasestationParser extends DeviceParser{
            @Override
            Result parse(JSONObject jsonObject, DeviceUtils deviceUtils) {
                try {
                    if (jsonObject.has("properties")) {
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        if (properties != null && properties.has("updateAvailable")) {
                            Log.d(TAG, "Ignoring found updateAvailable data is: " + properties.opt("updateAvailable"));
                            properties.remove("updateAvailable");
                        }
                    }
                    // Check if there is already a base station created
                    BaseStation basestation = null;
                    boolean changed = true;
                    String deviceId = jsonObject.getString("deviceId");
                    basestation = deviceUtils.getBaseStation(deviceId);
                    if (basestation != null) {
                        // For an existing base station a JSON without "state" throws here, so the
                        // entry returns null and the base station is not refreshed at all; a new
                        // one does not go through this check.
                        if (basestation.getState().name().equals(jsonObject.getString("state"))) {
                            changed = false;
                        }
                        basestation.parseDatabaseJsonObject(jsonObject);
                    }
                    else
                    {
                        // A new base station is parsed before setNeedsDiscovery is called, because
                        // the model id only becomes known during parsing.
                        basestation = new BaseStation();
                        basestation.parseDatabaseJsonObject(jsonObject);
                        // What to discover depends on the model, known only now.
                        basestation.setNeedsDiscovery();
                        deviceUtils.addDevice(basestation);
                    }
                    // ARLO_DEBUG_CODE
                    if (AppSingleton.getInstance().isUrlEditable()) {
                        String stringToLog = jsonObject.toString();
                        if (stringToLog != null && !VuezoneModel.isDebug())
                            VuezoneModel.MyCrashlyticslog("Info:" + stringToLog);
                    }
                    // Reset ATT pairing info if it has been paired
                    if (basestation.getLteIccid() != null && !basestation.getLteIccid().isEmpty()) {
                        // The setup ICCID and IMEI live in the private "Phoenix" preferences file;
                        // this block runs whether or not the URL is editable.
                        SharedPreferences prefs = AppSingleton.getInstance()
                                .getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
                        // The pending setup is cleared only when its stored ICCID equals this base
                        // station's ICCID, so a setup for some other device is left in place.
                        if (prefs.contains(Constants.PREFERENCES_NAMES.atnt_setup_iccid.name())
                                && basestation.getLteIccid().equals(
                                prefs.getString(Constants.PREFERENCES_NAMES.atnt_setup_iccid.name(), ""))) {
                            // Both keys are removed in one edit, and apply writes them to disk
                            // asynchronously.
                            prefs.edit().remove(Constants.PREFERENCES_NAMES.atnt_setup_iccid.name())
                                    .remove(Constants.PREFERENCES_NAMES.atnt_setup_imei.name())
                                    .apply();
                        }
                    }
                    // ARLO_END_DEBUG_CODE
                    return new Result(basestation, changed);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Chimes follow the bridge pattern, matched by uniqueId with only state changes counted,
         * and also add an emulated parent base station when the chime is shared and not removed.
         */
        static class ChimeParser extends DeviceParser {

            @Override
            Result parse(JSONObject jsonObject, DeviceUtils deviceUtils) {
                try {
                    boolean changed = true;
                    String uniqueId = jsonObject.getString("uniqueId");
                    ChimeInfo chime = deviceUtils.getDeviceByUniqueId(uniqueId, ChimeInfo.class);
                    if (chime != null) {
                        ArloSmartDevice.DEVICE_STATE previousState = chime.getState();
                        chime.parseDatabaseJsonObject(jsonObject);
                        if (chime.getState() == previousState) changed = false;
                    } else {
                        chime = new ChimeInfo(jsonObject);
                        deviceUtils.addDevice(chime);
                    }
                    if (chime.getUserRole() == USER_ROLE.USER &&
                            chime.getState() != ArloSmartDevice.DEVICE_STATE.removed) {
                        deviceUtils.setupFriendBaseStation(chime);
                    }
                    return new Result(chime, changed);
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Sirens are matched by uniqueId among SirenInfo objects. An existing siren returns from
         * the update branch straight away, so the friend base station step at the end runs only
         * for a newly created siren.
         */
        static class SirenParser extends DeviceParser{
            @Override
            Result parse(JSONObject jsonObject, DeviceUtils deviceUtils) {
                try {
                    boolean changed = true;
                    String uniqueId = jsonObject.getString("uniqueId");
                    SirenInfo sirenInfo = deviceUtils.getDeviceByUniqueId(uniqueId, SirenInfo.class);
                    if (sirenInfo != null){
                        ArloSmartDevice.DEVICE_STATE previousState = sirenInfo.getState();
                        sirenInfo.parseDatabaseJsonObject(jsonObject);
                        if(sirenInfo.getState() == previousState) changed = false;
                        return new Result(sirenInfo, changed);
                    } else {
                        // If deviceType = "camera", then SirenInfo is embedded in CameraInfo
                        ArloSmartDevice.DEVICE_TYPE previousType = null;
                        try {
                            // An unknown deviceType string raises IllegalArgumentException, which
                            // is swallowed and leaves previousType null, producing a
                            // BaseSirenInfo; a missing deviceType key instead throws JSONException
                            // and the whole parse returns null.
                            previousType = ArloSmartDevice.DEVICE_TYPE.valueOf(jsonObject.getString("deviceType"));
                        } catch (IllegalArgumentException iae){}
                        if (ArloSmartDevice.DEVICE_TYPE.camera.equals(previousType)) {
                            // The embedding camera is looked up by deviceId and passed on even
                            // when no camera is registered yet, in which case it is null.
                            CameraInfo embedCamera = deviceUtils.getCamera(jsonObject.getString("deviceId"));
                            sirenInfo = new CameraSirenInfo(jsonObject, embedCamera);
                        } else {
                            sirenInfo = new BaseSirenInfo(jsonObject);
                        }
                        deviceUtils.addDevice(sirenInfo);
                    }
                    if (sirenInfo.getUserRole() == USER_ROLE.USER &&
                            sirenInfo.getState() != ArloSmartDevice.DEVICE_STATE.removed) {
                        deviceUtils.setupFriendBaseStation(sirenInfo);
                    }
                    return new Result(sirenInfo, changed);
                } catch (JSONException jsonException){
                    jsonException.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Doorbells follow the same pattern as chimes: matched by uniqueId, only state changes
         * counted, and a shared, non-removed doorbell gets an emulated parent base station.
         */
        static class DoorbellParser extends DeviceParser{
            @Override
            Result parse(JSONObject jsonObject, DeviceUtils deviceUtils) {
                try {
                    boolean changed = true;
                    String uniqueId = jsonObject.getString("uniqueId");
                    DoorbellInfo doorbell = deviceUtils.getDeviceByUniqueId(uniqueId, DoorbellInfo.class);
                    if (doorbell != null){
                        ArloSmartDevice.DEVICE_STATE previousState = doorbell.getState();
                        doorbell.parseDatabaseJsonObject(jsonObject);
                        if(doorbell.getState() == previousState) changed = false;
                    } else {
                        doorbell = new DoorbellInfo(jsonObject);
                        deviceUtils.addDevice(doorbell);
                    }
                    if (doorbell.getUserRole() == USER_ROLE.USER &&
                            doorbell.getState() != ArloSmartDevice.DEVICE_STATE.removed) {
                        deviceUtils.setupFriendBaseStation(doorbell);
                    }
                    return new Result(doorbell, changed);
                } catch (JSONException jsonException){
                    jsonException.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Lights are matched by uniqueId and only state changes count; unlike the other shared
         * devices, a light shared by another account gets an emulated parent bridge rather than a
         * base station.
         */
        static class LightParser extends DeviceParser {
            @Override
            Result parse(JSONObject jsonObject, DeviceUtils deviceUtils) {
                try {
                    boolean changed = true;
                    String uniqueId = jsonObject.getString("uniqueId");
                    LightInfo lightInfo = deviceUtils.getDeviceByUniqueId(uniqueId, LightInfo.class);
                    if (lightInfo != null) {
                        ArloSmartDevice.DEVICE_STATE previousState = lightInfo.getState();
                        lightInfo.parseDatabaseJsonObject(jsonObject);
                        if (lightInfo.getState() == previousState) changed = false;
                    } else {
                        lightInfo = new LightInfo();
                        lightInfo.parseDatabaseJsonObject(jsonObject);
                        deviceUtils.addDevice(lightInfo);
                    }
                    if (lightInfo.getUserRole() == USER_ROLE.USER &&
                            lightInfo.getState() != ArloSmartDevice.DEVICE_STATE.removed) {
                        deviceUtils.setupFriendBridge(lightInfo);
                    }
                    return new Result(lightInfo, changed);
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Implementations register any device they create through deviceUtils and return null on
         * JSON errors; otherwise the Result carries the registered device.
         */
        abstract Result parse(JSONObject jsonObject, DeviceUtils deviceUtils);
    }

    /**
     * Get instance of {@link DeviceUtils} class
     *
     * @return Instance of {@link DeviceUtils}
     */
    public static DeviceUtils getInstance(){
        // Creates the shared instance on the first call and again after reset has cleared it.
        if(mDeviceUtils == null){
            mDeviceUtils = new DeviceUtils();
        }

        return mDeviceUtils;
    }

    /**
     * Each base station's modes, rules and schedules are emptied before the registry is dropped,
     * so any code still holding those BaseStation objects sees them cleared. Afterwards both sets
     * are emptied and the instance is released, and the next getInstance call builds an empty one
     * with isDevicesReady false.
     */
    public static void reset(){
        if(mDeviceUtils != null) {
            mDeviceUtils.getDeviceStream()
                    .select(BaseStation.class)
                    .forEach(baseStation -> {
                        if(baseStation.getModes() != null)
                            baseStation.getModes().clear();
                        if (baseStation.getRules() != null)
                            baseStation.getRules().clear();
                        baseStation.setRulesParsed(false);
                        baseStation.clearSchedules();
                    });
            mDeviceUtils.mDevices.clear();
            mDeviceUtils.mBaseStations.clear();
            mDeviceUtils = null;
        }
    }

    /**
     * Take a JSONArray of devices and parse them in strict structure definitions for ArloSmart classes
     *
     * @param jsonArray - JSONArray of devices as returned by the cloud
     * @param fromCacheOrDB - flag whether data is coming from API or from database
     * @param fetchCapabilities - flag whether capabilities and permissions should be fetched for the parsed devices
     * @param replaceDevices - flag whether the array is the complete device list, so that devices missing from it are
     *                       removed or deactivated and the stored devices are replaced
     */
    public boolean parseDevicesJSON(JSONArray jsonArray, boolean fromCacheOrDB, boolean fetchCapabilities, boolean replaceDevices) {
        // Any exception thrown outside the per-entry type detection ends the parse with false, but
        // devices already created or updated earlier in the loop stay registered.
        try{
            // Cache data read before login has finished skips capability, permission and
            // certificate fetching for every entry in this pass.
            boolean isLoginOngoing = (fromCacheOrDB && !VuezoneModel.isLoginRequestFinished());
            // Collects the uniqueIds that need certificates so they can be requested together in
            // one call after the loop.
            Set<String> certificatesForUniqueIds = new HashSet<>();
            int length = jsonArray.length();
            // The snapshot is taken before parsing, so devices created during this pass, including
            // emulated friend base stations and bridges, are never candidates for the replace step
            // below.
            Set<ArloSmartDevice> oldDevices = getDevices();
            Set<ArloSmartDevice> updatedDevices = new HashSet<>();
            boolean changed = false;

            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                ArloSmartDevice.DEVICE_TYPE deviceType = null;
                try {
                    // Model id comes from the top-level "modelId" and, only when that is an empty
                    // string, from properties.modelId: {"modelId":"","properties":{"modelId":"X"}}
                    // yields X, while a missing top-level key leaves it empty.
                    String modelId = "";
                    if (jsonObject.has("modelId")) {
                        modelId = jsonObject.getString("modelId");
                        if (modelId.equalsIgnoreCase("")) {
                            if (jsonObject.has("properties")) {
                                JSONObject properties = jsonObject.getJSONObject("properties");
                                if (properties.has("modelId")) {
                                    modelId = properties.getString("modelId");
                                }
                            }
                        }
                    }
                    // A type is derived from the model id only when deviceType is absent or empty,
                    // and it is written into the JSON itself, so the parser and the database copy
                    // both see it. If no type can be derived, the getString below throws
                    // JSONException, the outer catch swallows it and the entry is skipped.
                    if (jsonObject.optString("deviceType", "").isEmpty()) {
                        setDeviceTypeFromModelID(modelId, jsonObject);
                    }

                    try {
                        // A deviceType string outside the enum falls back to the model id lookup
                        // instead of dropping the entry.
                        deviceType = ArloSmartDevice.DEVICE_TYPE.valueOf(jsonObject.getString("deviceType"));
                    } catch (IllegalArgumentException iae){
                        // Handle exception and check for device type by model ID
                        iae.printStackTrace();
                        deviceType = ArloSmartDevice.getDeviceTypeByModelId(modelId);
                    }
                } catch (Throwable throwable) {
                }

                DeviceParser deviceParser = DeviceParser.forType(deviceType);

                if (deviceParser != null){
                    // The parser receives this registry and adds to it during the loop, so later
                    // entries can find devices created by earlier ones, such as a siren finding
                    // its camera.
                    DeviceParser.Result deviceHandlingResult = deviceParser.parse(jsonObject, this);

                    if(deviceHandlingResult != null) {
                        updatedDevices.add(deviceHandlingResult.getDevice());
                        // Accumulates across all entries: one changed device is enough to fire
                        // DEVICES_ADDED at the end.
                        changed |= deviceHandlingResult.isChanged();
                        ArloSmartDevice device = deviceHandlingResult.getDevice();
                        if (!isLoginOngoing && fetchCapabilities) {
                            // Sirens skip capability and permission fetching, but they can still
                            // be queued for a certificate below.
                            if(!(device instanceof SirenInfo)) {
                                DeviceCapabilities.fetchCapabilities(AppSingleton.getInstance(),
                                        device.getModelId(),
                                        device.getInterfaceVersion(),
                                        device.getInterfaceSchemaVer());
                                // Permissions are fetched only when the device names a non-empty
                                // permissions file path.
                                if(device.getPermissionsFilePath() != null && !device.getPermissionsFilePath().isEmpty()) {
                                    HttpApi.getInstance().fetchPermissions(true, device.getModelId(), device.getPermissionsVersion(),
                                            device.getPermissionsSchemaVersion(), device.getPermissionsFilePath());
                                }
                            }
                            // A certificate is queued only for a provisioned device that
                            // advertises one and for which SecurityUtils has none ready yet.
                            if (device.isCertificateAvailable() && device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned && !SecurityUtils.getInstance().isCertificateReady(device.getUniqueId())) {
                                certificatesForUniqueIds.add(device.getUniqueId());
                            }
                        }
                        // Runs even when fetching is skipped, so a removed or deactivated device
                        // loses its certificates on a cache parse too.
                        if(device.getState() == ArloSmartDevice.DEVICE_STATE.removed || device.getState() == ArloSmartDevice.DEVICE_STATE.deactivated){
                            SecurityUtils.getInstance().removeCertificates(device.getUniqueId());
                        }
                    }
                }

            }

            if (!certificatesForUniqueIds.isEmpty()) {
                HttpApi.getInstance().getDeviceCertificates(certificatesForUniqueIds, null);
            }
            if (replaceDevices){
                // Presence in the full list is judged by uniqueId, not by object identity or
                // deviceId.
                Set<String> updatedDeviceIds = Stream.of(updatedDevices)
                        .map(ArloSmartDevice::getUniqueId)
                        .collect(Collectors.toSet());
                // For each device missing from the list, a camera is removed outright (which also
                // cascades through onDeviceRemoved), while an owner-role device is deactivated. A
                // shared (USER role) device is left untouched and does not mark a change, and so
                // is a base station that still parents a provisioned camera from this list: base
                // station B missing, with camera C whose parentId is B provisioned, keeps B as it
                // is.
                for (ArloSmartDevice oldDevice : oldDevices){
                    if(!updatedDeviceIds.contains(oldDevice.getUniqueId())){
                        if(oldDevice instanceof CameraInfo){
                            removeDevice(oldDevice);
                        }
                        else if(oldDevice.getUserRole() != USER_ROLE.USER &&
                            !(oldDevice instanceof BaseStation &&
                                    Stream.of(updatedDevices).select(CameraInfo.class)
                                    .anyMatch(cameraInfo -> cameraInfo.getParentId().equals(oldDevice.getDeviceId())
                                            && cameraInfo.getState() == DEVICE_STATE.provisioned))){
                            oldDevice.setState(DEVICE_STATE.deactivated);
                        } else
                            continue;
                        changed = true;
                    }
                }
                // Only network data with capability fetching enabled prunes stored capabilities;
                // the keep list is built from every device still registered, deactivated ones
                // included.
                if (!fromCacheOrDB && fetchCapabilities) {
                    Set<String> usedDeviceKeys = getDeviceStream()
                            .map(arloSmartDevice -> DeviceCapabilities.getDeviceCapabilitiesKey(arloSmartDevice.getModelId(), arloSmartDevice.getInterfaceVersion()))
                            .distinct()
                            .collect(Collectors.toSet());
                    DeviceCapabilities.deleteUnusedDeviceCapabilities(usedDeviceKeys);
                }
            }
            // Only network data marks the registry ready and is persisted; cache and database data
            // is already stored.
            if (!fromCacheOrDB) {
                isDevicesReady = true;
                try {
                    DatabaseModelController databaseModelController = new DatabaseModelController();
                    try {
                        // A partial update is merged with addDevices, while a full list replaces
                        // the stored devices through saveDevices.
                        if (!replaceDevices) {
                            databaseModelController.addDevices(jsonArray);
                        } else {
                            databaseModelController.saveDevices(jsonArray);
                        }
                        // Quick stream modes for the current user are restored after the save so
                        // that they are applied to the freshly stored rows.
                        databaseModelController.restoreQuickStreamModes(VuezoneModel.getUserID());
                    } finally {
                        // The database is closed even when saving fails; a save failure is only
                        // logged and does not make the parse return false.
                        databaseModelController.CloseDatabase();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception when saving devices to the DB");
                    e.printStackTrace();
                }
            }

            // The pending flag on AppSingleton is merged in, so a change not yet consumed still
            // yields DEVICES_ADDED, and this method never lowers the flag itself.
            changed |= AppSingleton.getInstance().isDevicesChanged();
            AppSingleton.getInstance().setDevicesChanged(changed);
            if (changed) {
                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
            }
            else {
                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_REFRESHED);
            }
            // Trigger local streaming discovery
            LocalStreamingUtils.getInstance().discoverLocalVideo();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set device type from model ID. Only for devices that don't have device type in the response
     * for now we have only LTE camera, to which device type is not part of a response.
     * @param modelId Model ID as a String
     * @param jsonObject JSON object of a device as returned by the cloud
     */
    private void setDeviceTypeFromModelID(String modelId, JSONObject jsonObject) {
        // Exactly one model id, VML4030, maps to a type, lteCamera; any other model leaves the
        // JSON without a deviceType.
        try {
            String deviceType = null;
            if (modelId.contentEquals("VML4030")) {
                deviceType = IHttpResponse.JSON_NAMES.lteCamera.name();
            }
            if (deviceType != null) {
                jsonObject.put("deviceType", deviceType);
            }
        } catch (Throwable throwable) {
            Log.d(TAG, "Unable to set device from model id" + modelId);
        }
    }

    /**
     * Get the model id for a given device type
     *
     * @param type The type of the device
     * @return The model id of the model type
     */
    public String getModelIdFromDeviceType(String type)
    {
        // Unmatched types default to VMB3010, the same value as the basestation branch. Matching
        // ignores case and compares against the enum names, so "ArloQ" matches arloq; type must be
        // non-null because equalsIgnoreCase is called on it.
        String modelId = "VMB3010";

        if(type.equalsIgnoreCase(IHttpResponse.JSON_NAMES.arloq.name())){
            modelId = "VMC3040";
        }
        else if(type.equalsIgnoreCase(IHttpResponse.JSON_NAMES.arloqs.name())){
            modelId = "VMC3040S";
        }
        else if(type.equalsIgnoreCase(IHttpResponse.JSON_NAMES.lteCamera.name())){
            modelId = "VML4030";
        }
        else if(type.equalsIgnoreCase(IHttpResponse.JSON_NAMES.camera.name())){
            modelId = "VMC3030";
        }
        else if(type.equalsIgnoreCase(IHttpResponse.JSON_NAMES.basestation.name())){
            modelId = "VMB3010";
        }
        else if(type.equalsIgnoreCase(IHttpResponse.JSON_NAMES.router.name())) {
            modelId = "R7000";
        }
        else if(type.equalsIgnoreCase(IHttpResponse.JSON_NAMES.arlobaby.name())){
            modelId = "ABC1000";
        }

        return modelId;
    }

    /**
     * When a device from a friend comes up a fake base station is created to handle the events
     *
     * @param basestation The device
     */
    private void setupFriendBaseStation(ArloSmartDevice basestation)
    {
        if(basestation.getParentId() != null)
        {
            BaseStation fakeBasestation = getBaseStation(basestation.getParentId());
            if (fakeBasestation == null) {
                fakeBasestation = new BaseStation();
                fakeBasestation.setEmulated(true);
                // The deviceId must be set before the uniqueId is built, because the uniqueId
                // reads it back through getDeviceId.
                fakeBasestation.setDeviceId(basestation.getParentId());
                fakeBasestation.setUserRole(USER_ROLE.USER);
                fakeBasestation.setState(ArloSmartDevice.DEVICE_STATE.provisioned);
                fakeBasestation.setModelId("VMB4000");
                fakeBasestation.setDeviceType(ArloSmartDevice.DEVICE_TYPE.basestation);
                fakeBasestation.setDeviceName(basestation.getParentId());
                fakeBasestation.setxCloudId(basestation.getxCloudId());
                String newUniqueId = basestation.getOwnerPerson().getOwnerId() + "_" + fakeBasestation.getDeviceId();

                fakeBasestation.setUniqueId(newUniqueId);
                addDevice(fakeBasestation);
                fakeBasestation.startDiscovery();
            }
            else
            {
                // An existing base station under this id is switched to USER role so it is treated
                // as shared from now on.
                fakeBasestation.setUserRole(USER_ROLE.USER);
            }
        }
    }

    /**
     * When a light from a friend comes up a fake bridge is created to handle the events
     *
     * @param device The device
     */
    private void setupFriendBridge(ArloSmartDevice device) {
        // Mirrors setupFriendBaseStation for lights, creating an emulated bridge keyed by the
        // parent deviceId with the same ownerId_parentId uniqueId scheme; an existing bridge only
        // has its role switched to USER.
        if (device.getParentId() != null) {
            BridgeInfo fakeBridge = getBridge(device.getParentId());
            if (fakeBridge == null) {
                fakeBridge = new BridgeInfo();
                fakeBridge.setEmulated(true);
                fakeBridge.setDeviceId(device.getParentId());
                fakeBridge.setUserRole(USER_ROLE.USER);
                fakeBridge.setState(ArloSmartDevice.DEVICE_STATE.provisioned);
                fakeBridge.setModelId("ABB1000");
                fakeBridge.setDeviceType(ArloSmartDevice.DEVICE_TYPE.arlobridge);
                fakeBridge.setDeviceName(device.getParentId());
                fakeBridge.setxCloudId(device.getxCloudId());
                String newUniqueId = device.getOwnerPerson().getOwnerId() + "_" + fakeBridge.getDeviceId();
                fakeBridge.setUniqueId(newUniqueId);
                addDevice(fakeBridge);
                fakeBridge.startDiscovery();
            } else {
                fakeBridge.setUserRole(USER_ROLE.USER);
            }
        }
    }

    /**
     * Take a JSONArray of devices and parse them in strict structure definitions for ArloSmart classes.
     * It is expected that parsed data are from devices local database
     *
     * @param jsonArray - {@link JSONArray} of devices as returned from the database
     */
    public void parseDevicesJSONDataFromDatabase(JSONArray jsonArray){
        // Runs as cache data with a full replace: devices missing from the database rows are
        // removed or deactivated, nothing is written back, and isDevicesReady is left unchanged.
        parseDevicesJSON(jsonArray, true, true, true);
    }

    /**
     * Set flag that devices are already parsed and are ready
     */
    public void setDevicesReady(boolean devicesReady){
        isDevicesReady = devicesReady;
    }

    /**
     * Query if the devices are parsed through {@link #parseDevicesJSON(JSONArray, boolean, boolean, boolean)}
     * @return True is parsed, false if not
     */
    public boolean isDevicesReady(){
        // Only network parses and setDevicesReady raise this flag, so a database-only parse leaves
        // it false.
        return isDevicesReady;
    }
    /**
     * Call {@link HttpApi} for devices fetching.
     *
     * @param context The context
     */
    public void callGetDevices(final Context context, @Nullable IAsyncResponseProcessor processor)
    {
        // A second call while a request is pending is ignored and its processor is never called,
        // so callers must not rely on getting a callback.
        if (getDevicesTask != null) {
            Log.d(TAG, "Get devices is already ongoing, do not trigger new call.");
            return;
        }
        final DeviceUtils deviceUtils = this;
        // The callback clears getDevicesTask before forwarding the result, so callGetDevices can
        // start a new request once the processor runs; the processor is optional.
        getDevicesTask = HttpApi.getInstance().getDevices(context, false, (success, resultCode, data) -> {
            if (deviceUtils.getDevicesTask != null) {
                deviceUtils.getDevicesTask.cancel(true);
                deviceUtils.getDevicesTask = null;
            }
            if (processor != null) {
                processor.onHttpFinished(success, resultCode, data);
            }
        });
    }

    /**
     * Cancel device-related tasks
     */
    public void cancelTasks() {
        // Clearing the field after cancelling allows a later callGetDevices to start a new
        // request.
        if (getDevicesTask != null) {
            getDevicesTask.cancel(true);
            getDevicesTask = null;
        }
    }

    /**
     * Returns if the display state has changed.
     */
    public static boolean isCameraDisplayStateChanged(CameraInfo oldCameraState, JSONObject deviceObject) {
        // A change counts when the state moves into or out of provisioned, or when the display
        // order differs. A state that is missing or outside the enum is treated as unchanged, and
        // so is a missing displayOrder. For example provisioned to removed gives true, while
        // removed to deactivated with order 2 on both sides gives false; an old display order of
        // null gives true every time.
        DEVICE_STATE oldState = oldCameraState.getState();
        DEVICE_STATE newState;
        try{
            newState = ArloSmartDevice.DEVICE_STATE.valueOf(deviceObject.getString("state"));
        } catch (JSONException | IllegalArgumentException e) {
            newState = oldState;
        }

        Integer oldDisplayOrder = oldCameraState.getDisplayOrder();
        Integer newDisplayOrder = oldDisplayOrder;
        try {
            newDisplayOrder = deviceObject.getInt("displayOrder");
        } catch (JSONException e) {
            //ignore
        }
        return ((oldState == DEVICE_STATE.provisioned || newState == DEVICE_STATE.provisioned)
                && oldState != newState)
                || (oldDisplayOrder == null || !oldDisplayOrder.equals(newDisplayOrder));
    }

    /**
     * Returns {@link Set} of all provisioned owned baby cameras
     * @return {@link Set} of all provisioned owned baby cameras
     */
    public Set<CameraInfo> getProvisionedOwnedBabyCameras() {
        // Matches the model id ABC1000 literally and keeps only cameras that the user owns and
        // that are provisioned.
        return getDeviceStream()
                .select(CameraInfo.class)
                .filter(cameraDevice -> "ABC1000".equals(cameraDevice.getModelId()) && cameraDevice.isOwnerRole() && cameraDevice.getState() == DEVICE_STATE.provisioned)
                .collect(Collectors.toSet());
    }

    /**
     * Returns {@link Stream} of all devices
     * @return {@link Stream} of {@link ArloSmartDevice}
     */
    public Stream<ArloSmartDevice> getDeviceStream(){
        // Each call copies both registries into a new sorted set, so devices added or removed
        // while the stream is consumed do not affect it; onDeviceRemoved relies on this when it
        // removes children in the middle of the stream.
        return Stream.of(getDevices())
                .sorted();
    }

    /**
     * Adds a travel-mode baby camera, which is its own base station, as the cloud would list it.
     * A null uniqueId falls back to the deviceId.
     */
    public CameraInfo initOfflineLolaBBC(String deviceId, @Nullable String uniqueId, String deviceName, int displayOrder) {
        // Builds a camera entry whose parentId equals its own deviceId and parses it as cache
        // data, without capability fetching and without a replace, so nothing is saved to the
        // database and the ready flag is left alone. The camera is then looked up by deviceId, so
        // a failed parse returns null or an earlier camera with that id.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("uniqueId", uniqueId != null ? uniqueId : deviceId);
            jsonObject.put("parentId", deviceId);
            jsonObject.put("deviceName", deviceName);
            jsonObject.put("modelId", CameraInfo.ARLOBABY_CAMERA_MODEL_ID);
            jsonObject.put("deviceType", ArloSmartDevice.DEVICE_TYPE.camera.name());
            jsonObject.put("state", ArloSmartDevice.DEVICE_STATE.provisioned.name());
            jsonObject.put("displayOrder", displayOrder);
            parseDevicesJSON(new JSONArray().put(jsonObject), true, false, false);
        } catch (JSONException e) {
            Log.e(TAG, "Travel mode camera " + deviceId + " not added: " + e.getMessage());
        }
        return getCamera(deviceId);
    }

    public void restoreLolaCamerasFromDB() {
        // The database is closed in finally even when restoring throws; the exception itself still
        // reaches the caller.
        DatabaseModelController databaseModelController = new DatabaseModelController();
        try {
            databaseModelController.restoreLolaCameras();
        } finally {
            databaseModelController.CloseDatabase();
        }
    }

    /**
     * Routes to the set that holds the device, then runs onDeviceRemoved for its cascading
     * cleanup.
     */
    public void removeDevice(ArloSmartDevice device) {
        if(device instanceof BaseStation){
            mBaseStations.remove(device);
        } else {
            mDevices.remove(device);
        }
        onDeviceRemoved(device);
    }

    /**
     * Base stations go to mBaseStations and everything else to mDevices; parsers call this only
     * after failing to find the device.
     */
    public void addDevice(ArloSmartDevice device){
        if(device instanceof BaseStation){
            mBaseStations.add((BaseStation) device);
        } else {
            mDevices.add(device);
        }
    }

    /**
     * Puts the siren straight into mDevices without the type routing of addDevice.
     */
    public void addSiren(SirenInfo siren){
        mDevices.add(siren);
    }

    /**
     * select keeps instances of the class and its subclasses, so asking for BaseStation also
     * returns its subtypes.
     */
    public <T extends ArloSmartDevice> TreeSet<T> getDevices(Class<T> type){
        return getDeviceStream()
                .select(type)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Sorted copy of both registries; if elements of the two sets compare as equal, the merged set
     * keeps only one of them.
     */
    public TreeSet<ArloSmartDevice> getDevices() {
        TreeSet<ArloSmartDevice> allDevices = new TreeSet<>(mDevices);
        allDevices.addAll(mBaseStations);
        return allDevices;
    }

    /**
     * Only OWNER role counts; shared USER devices are excluded.
     */
    public <T extends ArloSmartDevice> TreeSet<T> getOwnedDevices(Class<T> type){
        return getDeviceStream()
                .select(type)
                .filter(device -> device.getUserRole() == USER_ROLE.OWNER)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public <T extends ArloSmartDevice> TreeSet<T> getProvisionedDevices(Class<T> type){
        return getDeviceStream()
                .select(type)
                .filter(device -> device.getState() == DEVICE_STATE.provisioned)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Stops at the first provisioned device of the type without building a set.
     */
    public <T extends ArloSmartDevice> boolean hasProvisionedDevicesOfType(Class<T> type){
        return getDeviceStream()
                .select(type)
                .anyMatch(device -> device.getState() == DEVICE_STATE.provisioned);
    }

    public <T extends ArloSmartDevice> TreeSet<T> getProvisionedDevicesForOwner(Class<T> type){
        return getDeviceStream()
                .select(type)
                .filter(device -> device.getState() == DEVICE_STATE.provisioned && device.getUserRole() == USER_ROLE.OWNER)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Provisioned children of the given parent, leaving out a gateway whose parentId is its own
     * deviceId so that a self-parented gateway is not listed as its own child.
     */
    public <T extends ArloSmartDevice> TreeSet<T> getProvisionedDevicesByParentId(String parentId, Class<T> type){
        return getDeviceStream()
                .select(type)
                .filter(device -> device.getParentId() != null && device.getParentId().equals(parentId) && device.getState() == DEVICE_STATE.provisioned)
                .filterNot(device -> device instanceof GatewayArloSmartDevice && device.getParentId().equals(device.getDeviceId()))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Devices without a uniqueId are skipped; when several match, the first in sort order wins.
     */
    public <T extends ArloSmartDevice> T getDeviceByUniqueId(String uniqueId, Class<T> type){
        return getDeviceStream()
                .select(type)
                .filter(device -> device.getUniqueId() != null && device.getUniqueId().equals(uniqueId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Devices without a deviceId are skipped; the first match in sort order wins, which matters
     * because a camera and the base station built from the same entry can share a deviceId.
     */
    public <T extends ArloSmartDevice> T getDeviceByDeviceId(String deviceId, Class<T> type){
        return getDeviceStream()
                .select(type)
                .filter(device -> device.getDeviceId() != null && device.getDeviceId().equals(deviceId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Get the camera that match deviceId
     *
     * @param deviceId - The id of the ArloSmart device
     * @return The {@link CameraInfo} object or null if not found
     */
    public CameraInfo getCamera(String deviceId){
        return getDeviceByDeviceId(deviceId, CameraInfo.class);
    }

    /**
     * Gateway types are filtered out, so when a gateway and another device share a deviceId the
     * non-gateway device is returned.
     */
    public ArloSmartDevice getNonGatewayDevice(String deviceId) {
        return getDeviceStream()
                .filter(device -> !(device instanceof GatewayArloSmartDevice))
                .filter(device -> device.getDeviceId() != null && device.getDeviceId().equals(deviceId))
                .findFirst()
                .orElse(null);
    }

    public ArloSmartDevice getNonGatewayNonEmulatedDevice(String deviceId) {
        return getDeviceStream()
                .filter(device -> !(device instanceof GatewayArloSmartDevice))
                .filter(device -> device.getDeviceId() != null && device.getDeviceId().equals(deviceId))
                .filter(device -> !device.isEmulated())
                .findFirst()
                .orElse(null);
    }

    /**
     * Same gateway exclusion as getNonGatewayDevice, but matched by uniqueId.
     */
    public ArloSmartDevice getNonGatewayDeviceByUniqueId(String uniqueId) {
        return getDeviceStream()
                        .filter(device -> !(device instanceof GatewayArloSmartDevice))
                        .filter(device -> device.getUniqueId() != null && device.getUniqueId().equals(uniqueId))
                        .findFirst()
                        .orElse(null);
    }

    /**
     * Get the camera that match uniqueId
     *
     * @param uniqueId - The id of the ArloSmart device
     * @return The {@link CameraInfo} object or null if not found
     */
    public CameraInfo getCameraByUniqueId(String uniqueId){
        return getDeviceByUniqueId(uniqueId, CameraInfo.class);
    }

    /**
     * Get the gateway that matches the uniqueId
     *
     * @param uniqueId - The id of the ArloSmart device
     * @return The {@link GatewayArloSmartDevice} object or null if not found
     */
    public GatewayArloSmartDevice getGatewayArloSmartDeviceByUniqueId(String uniqueId){
        return getDeviceByUniqueId(uniqueId, GatewayArloSmartDevice.class);
    }

    /**
     * Get the base station that match deviceId
     *
     * @param deviceId - The id of the ArloSmart device
     * @return The {@link BaseStation} object or null if not found
     */
    public BaseStation getBaseStation(String deviceId){
        return getDeviceByDeviceId(deviceId, BaseStation.class);
    }

    /**
     * Get the siren that match deviceId
     *
     * @param deviceId - The id of the ArloSmart device
     * @return The {@link SirenInfo} object or null if not found
     */

    public SirenInfo getSiren(String deviceId) { return getDeviceByDeviceId(deviceId, SirenInfo.class); }

    /**
     * Get the bridge that match deviceId
     *
     * @param deviceId - The id of the ArloSmart device
     * @return The {@link BridgeInfo} object or null if not found
     */

    public BridgeInfo getBridge(String deviceId) { return getDeviceByDeviceId(deviceId, BridgeInfo.class); }

    /**
     * Get the light that match deviceId
     *
     * @param deviceId - The id of the ArloSmart device
     * @return The {@link LightInfo} object or null if not found
     */

    public LightInfo getLight(String deviceId){ return getDeviceByDeviceId(deviceId, LightInfo.class); }
    /**
     * Get all the devices for given parentId
     *
     * @param parentId - The id of the base station
     * @param type Super class to which parsed devices should be of
     * @return The found devices, in the sort order of a {@link TreeSet}
     */
    public <T extends ArloSmartDevice> List<T> getDevicesByParentId(String parentId, Class<T> type){
        // Like getProvisionedDevicesByParentId but without the provisioned filter, and returned as
        // a list that keeps the sorted order.
        return new ArrayList<>(getDeviceStream()
                .select(type)
                .filter(device -> device.getParentId() != null && device.getParentId().equals(parentId))
                .filterNot(device -> device instanceof GatewayArloSmartDevice && device.getParentId().equals(device.getDeviceId()))
                .collect(Collectors.toCollection(TreeSet::new)));
    }

    /**
     * Get all devices whose parent has the given unique id.
     *
     * @param parentUniqueId - The unique id of the gateway
     * @param type Super class to which parsed devices should be of - can be set to {@link ArloSmartDevice} to return all
     * @return The {@link TreeSet} of found devices
     */
    public <T extends ArloSmartDevice> TreeSet<T> getDevicesByParentUniqueId(String parentUniqueId, Class<T> type){
        // Matches on the parent object's uniqueId rather than on the parentId string; devices
        // whose getParent returns null are skipped.
        return getDeviceStream()
                .select(type)
                .filter(child -> child.getParent() != null && child.getParent().getUniqueId().equals(parentUniqueId))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Get the child devices that are eligible for automation creation
     *
     * @param parentUniqueId - The unique id of the parent device
     * @return The {@link TreeSet} of eligible provisioned child devices
     */
    public TreeSet<ArloSmartDevice> getAutomationRuleEligibleChildDevices(String parentUniqueId) {
        // Sirens qualify on type alone, while other devices need capabilities that support
        // automation triggers; in both cases the device must be provisioned and belong to the
        // given parent.
        return getDeviceStream()
                .filter(device -> device instanceof SirenInfo || (device.getDeviceCapabilities()!= null && device.getDeviceCapabilities().hasAutomationTriggerRuleSupport()))
                .filter(device -> device.getParent() != null && device.getParent().getUniqueId().equals(parentUniqueId))
                .filter(device -> device.getState() == DEVICE_STATE.provisioned)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Return base stations that are neither removed nor deactivated and that the user may see
     */
    public TreeSet<BaseStation> getVisibleBaseStations() {
        // Base stations in any state other than removed or deactivated, filtered further by the
        // user's permission to see them.
        return getDeviceStream()
                .select(BaseStation.class)
                .filter(baseStation -> baseStation.getState() != DEVICE_STATE.removed && baseStation.getState() != DEVICE_STATE.deactivated && baseStation.getPermissions().canSeeBasestation())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Return gateways that are neither removed nor deactivated and that the user may see
     */
    public TreeSet<GatewayArloSmartDevice> getVisibleGatewayDevices() {
        // Same filter as getVisibleBaseStations, applied to every gateway type.
        return getDeviceStream()
                .select(GatewayArloSmartDevice.class)
                .filter(gatewayArloSmartDevice -> gatewayArloSmartDevice.getState() != DEVICE_STATE.removed && gatewayArloSmartDevice.getState() != DEVICE_STATE.deactivated && gatewayArloSmartDevice.getPermissions().canSeeBasestation())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public TreeSet<GatewayArloSmartDevice> getOwnedSeparateGatewayDevices() {
        // Owned, not removed or deactivated, and excluding cameras that act as their own base
        // station.
        return getDeviceStream()
                .select(GatewayArloSmartDevice.class)
                .filter(gatewayArloSmartDevice -> gatewayArloSmartDevice.getState() != DEVICE_STATE.removed && gatewayArloSmartDevice.getState() != DEVICE_STATE.deactivated && gatewayArloSmartDevice.getUserRole() == USER_ROLE.OWNER && !gatewayArloSmartDevice.isCameraBuiltInBasestation())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public Stream<SirenInfo> getSirensForArloSmart() {
        // Decided by the parent base station being provisioned with Siren capability; the siren's
        // own state and capabilities are not checked here.
        return getDeviceStream()
                .select(SirenInfo.class)
                .filter(device -> device.getParentBasestation() != null && device.getParentBasestation().getDeviceCapabilities() != null &&
                        device.getParentBasestation().getState() == DEVICE_STATE.provisioned && device.getParentBasestation().getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Siren));
    }

    public Stream<SirenInfo> getSirensForGatewayAndCameras() {
        // Decided by the siren's own provisioned state and its own Siren capability, unlike
        // getSirensForArloSmart.
        return getDeviceStream()
                .select(SirenInfo.class)
                .filter(device -> device.getDeviceCapabilities() != null && device.getState() == DEVICE_STATE.provisioned && device.getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Siren));
    }

    /**
     * Any base station that has Siren capability, whatever its state or role.
     */
    public Stream<BaseStation> getGatewaysAsSirens(){
        return getDeviceStream().select(BaseStation.class)
                .filter(baseStation -> baseStation.getDeviceCapabilities() != null && baseStation.getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Siren));
    }

    public Stream<BridgeInfo> getBridgesForLightSetup() {
        // Reads the shared instance rather than this object, keeping provisioned bridges the user
        // owns.
        return getInstance()
                .getDeviceStream().select(BridgeInfo.class)
                .filter(bridge -> bridge.getState() == DEVICE_STATE.provisioned)
                .filter(bridge -> bridge.getUserRole() == USER_ROLE.OWNER);
    }

    public Stream<BaseStation> getGatewayDevices(){
        // Owned, provisioned base stations that are not cameras acting as their own base station.
        return Stream.of(getInstance().getDevices(BaseStation.class))
                .filter(baseStation -> baseStation.getUserRole() == USER_ROLE.OWNER
                        && baseStation.getState() == DEVICE_STATE.provisioned
                        && !baseStation.isCameraBuiltInBasestation()
                );
    }

    private void onDeviceRemoved(ArloSmartDevice removedDevice){
        // A removed camera's rules are cleared from its parent gateway and its stream is stopped;
        // the parent is cast to BaseStation.
        if(removedDevice instanceof CameraInfo){
            BaseStation gateway = (BaseStation) removedDevice.getParent();
            if (gateway != null) {
                gateway.clearRules(removedDevice.getDeviceId());
            }
            StreamUtils.getInstance().stop(removedDevice.getDeviceId());
        } else if(removedDevice instanceof BaseStation) {
            // Removing a base station removes every device whose parentId is its deviceId, and
            // each removal runs this method again, so removing base station B with camera C clears
            // B's rules for C and stops C's stream.
            getDeviceStream()
                    .filter(device -> device.getParentId() != null && device.getParentId().equals(removedDevice.getDeviceId()))
                    .forEach(this::removeDevice);
        }
    }

    public Stream<ArloSmartDevice> getDevicesWithUpdateAvailable(){
        // Only provisioned or synced devices are considered, and only those that have an update
        // and that the user is permitted to update.
        return getDeviceStream()
                .filter(device -> device.getState() == DEVICE_STATE.provisioned || device.getState() == DEVICE_STATE.synced)
                .filter(device -> device.isUpdateAvailable() && device.getPermissions().canUpdateDevice());
    }
}
