/*
 * Models one registered device (a camera, a base station, a router or another DEVICE_TYPE value)
 * and fills it from JSON. parseDatabaseJsonObject reads the top-level fields and derives a
 * uniqueId. It then passes the "properties" object to parsePropertiesJsonObject, which parses
 * automation states first and version and update data after. Subclasses extend parsing through the
 * @CallSuper hooks and may override getDevicePriorityType, which compareTo uses as its first sort
 * key before displayOrder and deviceId. Capability questions go to DeviceCapabilities, keyed by
 * modelId and interfaceVersion, with hard-coded model lists used when no capabilities are found.
 * Parent and trigger lookups go through the shared DeviceUtils and ArloAutomationConfig instances.
 */
package com.torvilor.android.devices;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.AutomationStates;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.Person;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.FirmwareUpgradeCapability;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.update.UpdateInfo;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.USER_ROLE;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ArloSmartDevice is the parent class for camera or Arlo base station
 *
 */
public class ArloSmartDevice implements java.lang.Comparable<ArloSmartDevice> {

    /**
     * Log tag shared by every message in this class, including those logged while a subclass
     * instance is parsing.
     */
    private final static String TAG = ArloSmartDevice.class.getSimpleName();

    /**
     * Parsed with valueOf from the "state" key, so the JSON text must match a constant name
     * exactly, case included. Only provisioned counts as active for updates, local streaming
     * discovery and sort priority.
     */
    public enum DEVICE_STATE {provisioned, removed, synced, deactivated}

    /**
     * Set from the "deviceType" key by exact constant name. Unknown names fall back to
     * getDeviceTypeByModelId, and the drawable methods switch on these constants.
     */
    public enum DEVICE_TYPE {basestation, router, camera, arloq, arloqs, lteCamera, arlobridge, routerM1, siren, lights, light, orbi, doorbell, chime}

    protected String userId;

    protected String deviceId;
    protected String parentId;
    protected String uniqueId;
    protected String deviceName;
    protected String xCloudId;
    /**
     * Starts as USER, and keeps that value when "userRole" is missing or names no USER_ROLE
     * constant, because the parse failure is caught and the field is left as it was.
     */
    protected USER_ROLE userRole = USER_ROLE.USER;
    protected String lastModified;
    protected String dateCreated;
    protected DEVICE_STATE state;
    protected String modelId;
    protected DEVICE_TYPE deviceType;
    /**
     * Boxed so that null can mean "no order given". compareTo treats null differently from any
     * number.
     */
    protected Integer displayOrder;
    /**
     * May be filled from the top level, from "properties", or with the "i000" default during
     * parsing. getDeviceCapabilities also substitutes "i000" whenever this is null or empty.
     */
    protected String interfaceVersion;
    protected String interfaceSchemaVer;
    protected boolean isRestricted = false;
    protected boolean isCriticalBatteryState = false;
    protected boolean isCertificateAvailable = false;
    /**
     * Created lazily by getPermissions and bound to this device instance.
     */
    protected ArloSmartPermissions permissions;

    protected String permissionsVersion;
    protected String permissionsSchemaVersion;
    protected String permissionsFilePath;

    private String swVersion;
    private String hwVersion;

    /**
     * Null means no pending update. parseVersionJsonObject clears it when the update's version
     * equals swVersion.
     */
    protected UpdateInfo availableUpdateInfo;

    /**
     * Declaration order is the sort order. compareTo subtracts ordinals, so SIREN_TRIGGERED
     * devices come first and DISABLED devices come last. Reordering these constants changes how
     * device lists are sorted.
     */
    public enum DevicePriorityType {
        SIREN_TRIGGERED,
        SIREN_ON,
        CAMERA_ACTIVE_SIREN,
        REGULAR, DISABLED
    }

    /**
     * Null until a "states" object is parsed. isTriggerEnabled then falls back to the parent's
     * automation mode.
     */
    protected AutomationStates states;
    /**
     * Created eagerly, so an "owner" object can be parsed into it without a null check, and
     * getOwnerPerson returns an empty Person when no owner was ever parsed.
     */
    protected Person ownerPerson = new Person();

    protected String spaceName = null;

    /**
     * Not read from JSON. It changes only through setEmulated.
     */
    private boolean isEmulated = false;


    public ArloSmartDevice() {
    }

    /**
     * The field initializers above, such as ownerPerson and userRole, run before this call. Fields
     * declared in a subclass are not yet initialized while an override of parseDatabaseJsonObject
     * runs from here.
     */
    public ArloSmartDevice(JSONObject deviceObject) {
        parseDatabaseJsonObject(deviceObject);
    }

    /**
     * Parses a device object, or a device's answer that carries its "properties", the same way
     * as the stored device objects.
     */
    public void parseJsonResponseObject(JSONObject response) {
        // Delegates entirely, so responses and stored objects use the same key names and the same
        // fallbacks.
        parseDatabaseJsonObject(response);
    }

    /**
     * Each key is read in its own try block, so a bad value for one key is logged and the
     * remaining keys are still read. A missing key leaves the current field value in place, which
     * lets a partial update be parsed over an existing device. Overrides must call super because
     * the uniqueId and properties steps at the end depend on the fields set here.
     */
    @CallSuper
    public void parseDatabaseJsonObject(JSONObject deviceObject) {
        try {
            // userId
            if(deviceObject.has("userId")) {
                this.userId = deviceObject.getString("userId");
            }
            else {
                Log.d(TAG, "Missing Parameter: userId");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: userId");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // ownerPerson
        try {
            if(deviceObject.has("owner")) {
                JSONObject personObj = deviceObject.getJSONObject("owner");
                // Parses into the existing Person rather than replacing it, so references held
                // elsewhere to ownerPerson stay current.
                this.ownerPerson.parseJsonResponseObject(personObj);
            }
            else {
                Log.d(TAG, "Missing Parameter: owner");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: owner");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // deviceId
        try {
            if(deviceObject.has("deviceId")) {
                this.deviceId = deviceObject.getString("deviceId");
            }
            else {
                Log.d(TAG, "Missing Parameter: deviceId");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: deviceId");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // parentId
        try {
            if(deviceObject.has("parentId")) {
                this.parentId = deviceObject.getString("parentId");
            }
            else {
                Log.d(TAG, "Missing Parameter: parentId");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: parentId");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // uniqueId
        try {
            if(deviceObject.has("uniqueId")) {
                this.uniqueId = deviceObject.getString("uniqueId");
            }
            else {
                Log.d(TAG, "Missing Parameter: uniqueId");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: uniqueId");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // deviceName
        try {
            if(deviceObject.has("deviceName")) {
                this.deviceName = deviceObject.getString("deviceName");
            }
            else {
                Log.d(TAG, "Missing Parameter: deviceName");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: deviceName");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        //xCloudId
        try {
            if(deviceObject.has("xCloudId")) {
                this.xCloudId = deviceObject.getString("xCloudId");
            }
            else {
                Log.d(TAG, "Missing Parameter: xCloudId");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: xCloudId");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // userRole
        try {
            if(deviceObject.has("userRole")) {
                // A string that names no USER_ROLE constant throws IllegalArgumentException. The
                // outer catch handles it and the previous role, USER by default, remains.
                this.userRole = USER_ROLE.valueOf(deviceObject.getString("userRole"));
            }
            else {
                Log.d(TAG, "Missing Parameter: userRole");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: userRole");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // lastModified
        try {
            if(deviceObject.has("lastModified")) {
                this.lastModified = deviceObject.getString("lastModified");
            }
            else {
                Log.d(TAG, "Missing Parameter: lastModified");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: lastModified");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // dateCreated
        try {
            if(deviceObject.has("dateCreated")) {
                this.dateCreated = deviceObject.getString("dateCreated");
            }
            else {
                Log.d(TAG, "Missing Parameter: dateCreated");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: dateCreated");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // state
        try {
            if(deviceObject.has("state")) {
                // As with userRole, an unrecognised state string is only logged and the previous
                // state is kept.
                this.state = DEVICE_STATE.valueOf(deviceObject.getString("state"));
            }
            else {
                Log.d(TAG, "Missing Parameter: state");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: state");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // modelId
        try {
            if(deviceObject.has("modelId")) {
                this.modelId = deviceObject.getString("modelId");
            }
            else {
                Log.d(TAG, "Missing Parameter: modelId");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: modelId");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // deviceType
        try {
            // This block must stay after the modelId block. The fallback reads this.modelId, which
            // has just been updated from the same object. For example, an unknown type name with
            // modelId "VMC3040" yields arloq.
            if(deviceObject.has("deviceType")) {
                try {
                    this.deviceType = ArloSmartDevice.DEVICE_TYPE.valueOf(deviceObject.getString("deviceType"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Unknown deviceType: " + deviceObject.getString("deviceType"));
                    // If modelId was in neither this object nor an earlier parse,
                    // getDeviceTypeByModelId(null) returns camera.
                    this.deviceType = ArloSmartDevice.getDeviceTypeByModelId(this.modelId);
                }
            }
            else {
                Log.d(TAG, "Missing Parameter: deviceType");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: deviceType");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // displayOrder
        try {
            if(deviceObject.has("displayOrder")) {
                // getInt also accepts a numeric string such as "3". A non-numeric value throws
                // JSONException, which is caught, and the previous order is kept.
                this.displayOrder = deviceObject.getInt("displayOrder");
            }
            else {
                Log.d(TAG, "Missing Parameter: displayOrder");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: displayOrder");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // interfaceVersion
        try {
            if(deviceObject.has("interfaceVersion")) {
                this.interfaceVersion = deviceObject.getString("interfaceVersion");
            }
            else {
                Log.d(TAG, "Missing Parameter: interfaceVersion");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: interfaceVersion");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // interfaceSchemaVer
        try {
            if(deviceObject.has("interfaceSchemaVer")) {
                this.interfaceSchemaVer = deviceObject.getString("interfaceSchemaVer");
            }
            else {
                Log.d(TAG, "Missing Parameter: interfaceSchemaVer");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: interfaceSchemaVer");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // interfaceVersion from properties
        try {
            // Runs only when no usable top-level interfaceVersion exists, so a top-level value
            // always wins over the one inside "properties".
            if((this.interfaceVersion==null) || (this.interfaceVersion.isEmpty())) {
                if(deviceObject.has("properties")) {
                    // If "properties" lacks "interfaceVersion", the field stays null or empty.
                    // getDeviceCapabilities still uses "i000" in that case.
                    JSONObject propertiesObject = deviceObject.getJSONObject("properties");
                    if(propertiesObject.has("interfaceVersion")) {
                        this.interfaceVersion = propertiesObject.getString("interfaceVersion");
                    }
                    if(propertiesObject.has("interfaceSchemaVer")) {
                        this.interfaceSchemaVer = propertiesObject.getString("interfaceSchemaVer");
                    }
                } else {
                    // i000 - default value if no interface version
                    this.interfaceVersion = "i000";
                    // This default branch also replaces any interfaceSchemaVer read from the top
                    // level a few lines above.
                    this.interfaceSchemaVer = "1";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: properties interfaceVersion");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }

        // permissionsVersion
        try {
            // When "permissionsVersion" is absent, the differently spelled key checked next is
            // read instead. If both are present, the first one wins.
            if(deviceObject.has("permissionsVersion")) {
                this.permissionsVersion = deviceObject.getString("permissionsVersion");
            }
            else if(deviceObject.has("permissionsVerison")) {
                this.permissionsVersion = deviceObject.getString("permissionsVerison");
            }
            else {
                Log.d(TAG, "Missing Parameter: permissionsVersion");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: permissionsVersion");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // permissionsSchemaVer
        try {
            if(deviceObject.has("permissionsSchemaVer")) {
                this.permissionsSchemaVersion = deviceObject.getString("permissionsSchemaVer");
            }
            else {
                Log.d(TAG, "Missing Parameter: permissionsSchemaVer");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: permissionsSchemaVer");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // permissionsFilePath
        try {
            if(deviceObject.has("permissionsFilePath")) {
                this.permissionsFilePath = deviceObject.getString("permissionsFilePath");
            }
            else {
                Log.d(TAG, "Missing Parameter: permissionsFilePath");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: permissionsFilePath");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // restricted
        try {
            // For this and the next two flags, a missing key is not logged and leaves the current
            // boolean unchanged, false by default.
            if(deviceObject.has("restricted")) {
                this.isRestricted = deviceObject.getBoolean("restricted");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: restricted");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // criticalBatteryState
        try {
            if(deviceObject.has("criticalBatteryState")) {
                this.isCriticalBatteryState = deviceObject.getBoolean("criticalBatteryState");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: criticalBatteryState");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // certAvailable
        try {
            if(deviceObject.has("certAvailable")) {
                this.isCertificateAvailable = deviceObject.getBoolean("certAvailable");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: certAvailable");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }

        // create uniqueId from userId and deviceId
        if((this.uniqueId == null) && (this.userId != null) && (this.deviceId != null)) {
            this.uniqueId = this.userId +"_"+this.deviceId;
        }

        // parse properties
        try {
            // Properties are parsed last so that deviceId is already set when
            // parseStatesJsonObject creates AutomationStates with it.
            if(deviceObject.has("properties")) {
                JSONObject propertiesObject = deviceObject.getJSONObject("properties");
                this.parsePropertiesJsonObject(propertiesObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * States are parsed before versions. A failure in states is logged at debug level and does not
     * stop version parsing. Subclasses add their own property keys and must call super.
     */
    @CallSuper
    public void parsePropertiesJsonObject(JSONObject propertiesObject) {
        try {
            if (propertiesObject.has("states")) {
                this.parseStatesJsonObject(propertiesObject.getJSONObject("states"));
            }
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

        this.parseVersionJsonObject(propertiesObject);
    }

    /**
     * Decides whether availableUpdateInfo survives. An explicit JSON null clears it. An object
     * replaces it. An absent key clears it only when swVersion is present in the same object, and
     * otherwise leaves it unchanged.
     */
    protected void parseVersionJsonObject(JSONObject propertiesObject) {
        // swVersion
        try {
            if(propertiesObject.has("swVersion")) {
                this.swVersion = propertiesObject.getString("swVersion");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: swVersion");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // hwVersion
        try {
            if(propertiesObject.has("hwVersion")) {
                this.hwVersion = propertiesObject.getString("hwVersion");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception hwVersion");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // updateAvailable
        try {
            if(propertiesObject.has("updateAvailable")) {
                // The key must be checked for null before getJSONObject, which would throw for a
                // JSON null rather than return null.
                if(propertiesObject.isNull("updateAvailable")) {
                    this.setAvailableUpdateInfo(null);
                } else {
                    JSONObject updateInfoObj = propertiesObject.getJSONObject("updateAvailable");
                    this.setAvailableUpdateInfo(new UpdateInfo(updateInfoObj));
                }
            } else if(propertiesObject.has("swVersion")) {
                // reset update info when there is no update info
                // but a software version of the device is present
                this.setAvailableUpdateInfo(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: updateAvailable");
            if(e.getMessage()!=null) {
                Log.e(TAG, e.getMessage());
            }
        }
        // reset update if update info version is same as current software version
        if(    (this.availableUpdateInfo != null)
            && (this.availableUpdateInfo.getVersion() != null)
            && this.availableUpdateInfo.getVersion().equalsIgnoreCase(this.swVersion)) {
            this.setAvailableUpdateInfo(null);
        }
    }

    /**
     * The AutomationStates object is created once with the deviceId current at that moment. Later
     * calls parse into the same object, so states accumulate rather than being replaced.
     */
    public void parseStatesJsonObject(JSONObject statesObjects) {
        if(this.states == null) {
            this.states = new AutomationStates(this.deviceId);
        }

        this.states.parseJsonObject(statesObjects);
    }

    public AutomationStates getStates() {
        return this.states;
    }

    public Integer getDisplayOrder() {
        return this.displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Comparator for ordering devices
     * @param o device to compare
     * @return order of a device, zero if equals, -# if "o" should be higher, # if "o" should be lower
     */
    @Override
    public int compareTo(@NonNull ArloSmartDevice o) {
        // same deviceId (base device and camera for example): compare class names
        if(this.deviceId.equals(o.deviceId)) {
            return this.getClass().getName().compareTo(o.getClass().getName());
        }

        DevicePriorityType priorityType = getDevicePriorityType();
        DevicePriorityType otherPriorityType = o.getDevicePriorityType();
        if (priorityType != otherPriorityType) {
            // Ordinal difference follows DevicePriorityType order. For example, a provisioned
            // REGULAR device (ordinal 3) against a deactivated DISABLED one (ordinal 4) gives -1,
            // so the provisioned device sorts first.
            return priorityType.ordinal() - otherPriorityType.ordinal();
        }

        if(this.displayOrder != null && o.getDisplayOrder()!= null) {
            // For example, orders 2 and 5 give -3, so the device with order 2 comes first. Equal
            // orders fall through to a case-insensitive deviceId comparison.
            int rc =  this.displayOrder - o.getDisplayOrder();
            if(rc == 0) {
                // if displayOrder is same use deviceId
                return this.deviceId.compareToIgnoreCase(o.deviceId);
            }

            return rc;
        }

        if(this.displayOrder == null && o.getDisplayOrder()== null) {
            // if neither has displayOrder use deviceId
            return this.deviceId.compareToIgnoreCase(o.deviceId);
        }
        else if(this.displayOrder != null) {
            // Only this device has a displayOrder, so it sorts after the other. Devices without an
            // order come before ordered ones.
            return 1;
        }

        return -1;
    }

    /**
     * Returns model id, example: VMC3040
     */
    public String getModelId() {
        return this.modelId;
    }

    public void setModelId(String model_id) {
        this.modelId = model_id;
    }

    public DEVICE_STATE getState() {
        return state;
    }

    public void setState(DEVICE_STATE state) {
        this.state = state;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public USER_ROLE getUserRole() {
        return userRole;
    }

    public void setUserRole(USER_ROLE userRole) {
        this.userRole = userRole;
    }

    public String getxCloudId() {
        return xCloudId;
    }

    public void setxCloudId(String xCloudId) {
        this.xCloudId = xCloudId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    @Nullable
    public UpdateInfo getAvailableUpdateInfo() {
        return availableUpdateInfo;
    }

    public void setAvailableUpdateInfo(UpdateInfo updateInfo) {
        this.availableUpdateInfo = updateInfo;
    }

    /**
     * Requires the provisioned state, so update info left on a removed or deactivated device is
     * ignored.
     */
    public boolean isUpdateAvailable() {
        return state == DEVICE_STATE.provisioned &&
           this.availableUpdateInfo != null;
    }


    public boolean isUrgentUpdateRequired() {
        // The short-circuit on isUpdateAvailable guarantees that availableUpdateInfo is non-null
        // before isUrgent is called.
        return isUpdateAvailable() && this.availableUpdateInfo.isUrgent();
    }

    public boolean isManualUpdateAllowed() {
        // Each getDeviceCapabilities call repeats the lookup by modelId and interfaceVersion. All
        // three checks must pass, and no capabilities means false.
        return (getDeviceCapabilities() != null) &&
               (getDeviceCapabilities().getFirmwareUpgradeCapability() != null) &&
               (getDeviceCapabilities().getFirmwareUpgradeCapability().hasOption(FirmwareUpgradeCapability.Option.manual));
    }

    public String getInterfaceVersion() {
        return this.interfaceVersion;
    }

    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public String getInterfaceSchemaVer() {
        return this.interfaceSchemaVer;
    }

    public void setInterfaceSchemaVer(String interfaceSchemaVer) {
        this.interfaceSchemaVer = interfaceSchemaVer;
    }

    public boolean isRestricted() {
        return this.isRestricted;
    }

    public ArloSmartPermissions getPermissions() {
        // Built on first access and then reused. The permissions object receives this device, not
        // a copy of its fields.
        if(this.permissions == null) {
            this.permissions = new ArloSmartPermissions(this);
        }
        return this.permissions;
    }

    /**
     * This device have a gateway device
     */
    public boolean hasGateway() {
        // Capabilities, when found, are the only source of the answer, and the model list below is
        // not consulted. The list is compared case-insensitively, and a null modelId gives false.
        if(getDeviceCapabilities() != null) {
            return getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Gateway);
        } else {
            if(this.modelId != null) {
                return (this.modelId.equalsIgnoreCase("VML4030") ||
                        this.modelId.equalsIgnoreCase("ABC1000")||
                        this.modelId.equalsIgnoreCase("vmc3040") ||
                        this.modelId.equalsIgnoreCase("vmc3040s") ||
                        this.modelId.equalsIgnoreCase("vmb4010") ||
                        this.modelId.equalsIgnoreCase("vmb4000") ||
                        this.modelId.equalsIgnoreCase("vmb3010") ||
                        this.modelId.equalsIgnoreCase("vmb3010r2") ||
                        this.modelId.equalsIgnoreCase("vmb3500") ||
                        this.modelId.equalsIgnoreCase("vmb4500") ||
                        this.modelId.equalsIgnoreCase("vmb5000") ||
                        this.modelId.equalsIgnoreCase("r7000") ||
                        this.modelId.equalsIgnoreCase("mr1100") ||
                        this.modelId.equalsIgnoreCase("abb1000") ||
                        modelId.equalsIgnoreCase("rbr50"));
            }
        }

        return false;
    }

    /**
     * True if camera and basestation is built in same device
     */
    public boolean isCameraBuiltInBasestation() {
        // Requires both the Gateway and the Camera resource types. The fallback list is the first
        // four models from hasGateway's list.
        if(getDeviceCapabilities() != null) {
            return getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Gateway) &&
                   getDeviceCapabilities().hasResourceType(DeviceCapabilities.ResourceType.Camera);
        } else {
            if(this.modelId != null) {
                return (this.modelId.equalsIgnoreCase("VML4030") ||
                        this.modelId.equalsIgnoreCase("ABC1000")||
                        this.modelId.equalsIgnoreCase("vmc3040") ||
                        this.modelId.equalsIgnoreCase("vmc3040s"));
            }
        }

        return false;
    }

    public boolean isCriticalBatteryState() {
        return this.isCriticalBatteryState;
    }

    public String getPermissionsVersion() {
        return permissionsVersion;
    }

    public String getPermissionsSchemaVersion() {
        return permissionsSchemaVersion;
    }

    public String getPermissionsFilePath() {
        return permissionsFilePath;
    }

    public boolean isCertificateAvailable() {
        return this.isCertificateAvailable;
    }

    public void setRestricted(boolean restricted) {
        this.isRestricted = restricted;
    }

    public DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Return deviceType from modelId
     */
    public static DEVICE_TYPE getDeviceTypeByModelId(String modelId) {
        // Both a null modelId and any model not listed below map to camera. Matching ignores case,
        // so "vmb3010r2" yields basestation.
        if(modelId == null) {
            return DEVICE_TYPE.camera;
        }
        if(modelId.equalsIgnoreCase("VMC3040")) {
            return DEVICE_TYPE.arloq;
        } else if(
                modelId.equalsIgnoreCase("VMB3010") ||
                modelId.equalsIgnoreCase("VMB4000") ||
                modelId.equalsIgnoreCase("VMB5000") ||
                modelId.equalsIgnoreCase("VMB3500") ||
                modelId.equalsIgnoreCase("VMB4500") ||
                modelId.equalsIgnoreCase("VMB3010r2") ||
                modelId.equalsIgnoreCase("VZB3010") ||
                modelId.equalsIgnoreCase("VMB3500") ||
                modelId.equalsIgnoreCase("VMB4500") ||
                modelId.equalsIgnoreCase("VZB5000")) {
            return DEVICE_TYPE.basestation;
        } else if(modelId.equalsIgnoreCase("VML4030")) {
            return DEVICE_TYPE.lteCamera;
        } else if(modelId.equalsIgnoreCase("VMC3040S")) {
            return DEVICE_TYPE.arloqs;
        }else if(modelId.equalsIgnoreCase("ABB1000")) {
            return DEVICE_TYPE.arlobridge;
        }else if(modelId.equalsIgnoreCase("MR1100")) {
            return DEVICE_TYPE.routerM1;
        } else if(modelId.equalsIgnoreCase("R7000")) {
            return DEVICE_TYPE.router;
        }

        return DEVICE_TYPE.camera;
    }

    /**
     * Return modelId by deviceType
     */
    public static String getModelIdByDeviceType(DEVICE_TYPE deviceType) {
        // For the eight types handled here, mapping a type to a model and back through
        // getDeviceTypeByModelId returns the same type. A null type and every other type (siren,
        // lights, light, orbi, doorbell, chime) give "VMB3010", which maps back to basestation.
        if(deviceType == null) {
            return "VMB3010";
        }
        switch (deviceType) {
            case arloq:
                return "VMC3040";
            case arloqs:
                return "VMC3040S";
            case camera:
                return "VMC3030";
            case lteCamera:
                return "VML4030";
            case basestation:
                return "VMB3010";
            case router:
                return "R7000";
            case routerM1:
                return "MR1100";
            case arlobridge:
                return "ABB1000";
        }

        return "VMB3010";
    }

    /**
     * Return drawable id for current device type
     */
    public int getDrawableId() {
        // Returns 0 when no type is known, so callers must treat 0 as "no image".
        if(this.deviceType == null) {
            return 0;
        }
        switch (this.deviceType) {
            case arloq:
            case arloqs:
                return R.drawable.ic_arloq;
            case arlobridge:
                return R.drawable.ic_bridge;
            case basestation:
                return R.drawable.ic_basestation;
            case camera:
                // Within camera, model "ABC1000" gets its own icon. The check handles a null
                // modelId.
                if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("ABC1000"))) {
                    return R.drawable.ic_baby;
                }
                return R.drawable.ic_camera;
            case lteCamera:
                return R.drawable.ic_camera;
            case router:
                // The router type is refined by model: "MR1100" and "RBR50" get their own icons,
                // and any other router uses the base-station icon.
                if(getModelId()!=null && getModelId().equalsIgnoreCase("MR1100")) {
                    return R.drawable.ic_netgearmobile;
                }
                if(getModelId()!=null && getModelId().equalsIgnoreCase("RBR50")) {
                    return R.drawable.ic_orbi;
                }
                return R.drawable.ic_basestation;
            case routerM1:
                return R.drawable.ic_netgearmobile;
            case siren:
                return R.drawable.ic_siren;
            case light:
            case lights:
                return R.drawable.ic_arlolight;
            case orbi:
                return R.drawable.ic_orbi;
            case chime:
                return R.drawable.ic_chime;
            case doorbell:
                return R.drawable.ic_doorbell;
        }

        // Every DEVICE_TYPE constant returns inside the switch. This line exists because Java does
        // not treat a switch statement on an enum as exhaustive.
        return R.drawable.ic_camera;
    }

    /**
     * Return drawable id of big image for current device type
     */
    public int getDrawableIdBig() {
        // Types the switch does not handle (router, siren, orbi) keep this camera image, while a
        // null type returns 0 before the switch.
        int drawableId =  R.drawable.ic_device_camera_vmc3030_big;

        if(this.deviceType == null) {
            return 0;
        }
        switch (this.deviceType) {
            case basestation:
                // Base stations are refined by model, case-insensitively. Unlisted or null models
                // get the generic large station image.
                if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VMB3500"))) {
                    drawableId = R.drawable.ic_device_basestation_vmb3500_big;
                } else if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VMB5000"))) {
                    drawableId = R.drawable.img_gen5bs_lg;
                } else if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VMB4500"))) {
                    drawableId = R.drawable.ic_device_basestation_vmb4500;
                }else if((this.modelId!=null) && ((this.modelId.equalsIgnoreCase("VMB3010") || this.modelId.equalsIgnoreCase("VMB3010r2")))) {
                    drawableId = R.drawable.ic_device_gen3bs_big;
                } else {
                    drawableId = R.drawable.img_onboarding_largestation;
                }
                break;
            case camera:
                // Camera images depend on model. Any other or null model keeps the default camera
                // image.
                if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VMC4030p"))) {
                    drawableId = R.drawable.ic_device_camera_vmc4030p_big;
                } else if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VMC4030"))) {
                    drawableId = R.drawable.ic_device_camera_vmc4030_big;
                }else if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VML4030"))) {
                    drawableId = R.drawable.ic_device_lte_vml4030_big;
                }else if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("ABC1000"))) {
                    drawableId = R.drawable.ic_device_arlobaby_abc1000_big;
                }else if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VMC5040"))) {
                    drawableId = R.drawable.ic_device_camera_gen5_big;
                } else {
                    drawableId = R.drawable.ic_device_camera_vmc3030_big;
                }
                break;
            case lteCamera:
                drawableId = R.drawable.ic_device_lte_vml4030_big;
                break;
            case arloq:
                drawableId = R.drawable.ic_device_arloq_vmc3040_big;
                break;
            case arloqs:
                drawableId = R.drawable.ic_device_arloq_vmc3040s_big;
                break;
            case arlobridge:
                drawableId = R.drawable.ic_device_arlobridge_abb1000_big;
                break;
            case chime:
                drawableId = R.drawable.img_onboarding_chime_litwhite;
                break;
            case doorbell:
                drawableId = R.drawable.img_onboarding_doorbell_front_litwhite;
                break;
            case light:
            case lights:
                drawableId = R.drawable.ic_device_arlo_light_al1101_big;
                break;
            case routerM1:
                drawableId = R.drawable.ic_device_router_m1_big;
                break;
        }

        return drawableId;
    }

    /**
     * Returns 0 for a null type. Otherwise only cameras with model "VML4030" or "VMC5040" get a
     * different image, and every other case returns the same image.
     */
    public int getDrawableIdBigLft() {
        if(this.deviceType == null) {
            return 0;
        }
        if(this.deviceType == DEVICE_TYPE.camera) {
            if ((this.modelId != null) && (this.modelId.equalsIgnoreCase("VMC4030p"))) {
                return R.drawable.ic_device_camera_vmc4030_lft;
            } else if ((this.modelId != null) && (this.modelId.equalsIgnoreCase("VML4030"))) {
                return R.drawable.ic_device_lte_vml4030_lft;
            }else if((this.modelId!=null) && (this.modelId.equalsIgnoreCase("VMC5040"))) {
                return R.drawable.ic_device_camera_gen5_big;
            } else {
                return R.drawable.ic_device_camera_vmc4030_lft;
            }
        }

        return R.drawable.ic_device_camera_vmc4030_lft;
    }

    /**
     * The base rule ranks non-provisioned devices last and all others as REGULAR. Overrides can
     * return the siren-related constants to move a device ahead in compareTo.
     */
    protected DevicePriorityType getDevicePriorityType() {
        if (this.state != DEVICE_STATE.provisioned) {
            return DevicePriorityType.DISABLED;
        }

        return DevicePriorityType.REGULAR;
    }

    /**
     * @return the parent gateway when it is a base station, otherwise null
     */
    public BaseStation getParentBasestation() {
        ArloSmartDevice parent = getParent();
        // Returns null both when no parent is found and when the parent is a gateway of another
        // kind.
        return parent instanceof BaseStation ? (BaseStation) parent : null;
    }

    @Nullable
    public ArloSmartDevice getParent() {
        if(parentId != null) {
            final ArloSmartDevice device = this;
            // Searches the shared device stream for a gateway whose deviceId equals parentId,
            // excluding this device itself by equals, so a gateway whose parentId is its own id
            // does not resolve to itself. The first match wins, and null is returned when none is
            // found.
            return DeviceUtils.getInstance().getDeviceStream().select(GatewayArloSmartDevice.class)
                    .filter(gateway -> device.parentId.equals(gateway.getDeviceId()) && !gateway.equals(device))
                    .findFirst().orElse(null);
        }
        return null;
    }

    @Nullable
    public TriggerState getMotionState() {
        DeviceCapabilities deviceCapabilities = getDeviceCapabilities();
        // Null means the device cannot detect motion at all, which callers can tell apart from
        // disarmed. Either motion trigger kind is enough.
        if(deviceCapabilities != null && (deviceCapabilities.hasIVMotionDetectionTrigger() || deviceCapabilities.hasPIRMotionDetectionTrigger())) {
            return isTriggerEnabled(BaseRule.TriggerProxyType.motion) ? TriggerState.armed : TriggerState.disarmed;
        }
        return null;
    }

    @Nullable
    public TriggerState getAudioState() {
        DeviceCapabilities deviceCapabilities = getDeviceCapabilities();
        // Same contract as getMotionState, but for the audio detection trigger.
        if(deviceCapabilities != null && deviceCapabilities.hasAudioDetectionTrigger()) {
            return isTriggerEnabled(BaseRule.TriggerProxyType.audio) ? TriggerState.armed : TriggerState.disarmed;
        }
        return null;
    }

    private boolean isTriggerEnabled(BaseRule.TriggerProxyType type) {
        // Device-reported states take precedence. The automation fallback below is used only when
        // no "states" object has been parsed.
        if(this.states != null) {
            return this.states.isTriggerEnabled(type);
        }

        // if states are not available use automation
        ArloSmartDevice parent = getParent();
        if (parent == null) {
            return false;
        }

        // The location is looked up by the parent's uniqueId, not its deviceId. If no location is
        // found and the parent is itself a BaseLocation, the parent is used directly.
        BaseLocation location = ArloAutomationConfig.getInstance().getLocationById(parent.getUniqueId());
        if (location == null) {
            if (parent instanceof BaseLocation) {
                location = (BaseLocation) parent;
            } else {
                return false;
            }
        }

        BaseMode mode = location.getActiveMode();
        // A trigger counts as enabled only when there is an active mode, that mode is not
        // DISARMED, and the mode enables this type for this deviceId.
        if (mode != null && mode.getModeType() != BaseMode.ModeType.DISARMED && mode.isTriggerEnabled(this.deviceId,type)) {
            return true;
        }
        return false;
    }

    public Person getOwnerPerson() {
        return ownerPerson;
    }

    /**
     * Return device capabilities for this device
     */
    @Nullable
    public DeviceCapabilities getDeviceCapabilities() {
        // A null or empty interfaceVersion is replaced with "i000" for the lookup. The result is
        // looked up on every call, not cached in this object.
        return DeviceCapabilities.getDeviceCapabilities(this.modelId, (this.interfaceVersion!=null) && (!this.interfaceVersion.isEmpty()) ? this.interfaceVersion : "i000");
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public boolean needLocalStreamingDiscovery() {
        // Non-provisioned devices never need discovery, whatever their capabilities.
        if(this.state != DEVICE_STATE.provisioned) {
            return false;
        }

        DeviceCapabilities deviceCapabilities = getDeviceCapabilities();
        if(deviceCapabilities!=null) {
            // True only when capabilities report a connectivity object with local video discovery.
            // A missing connectivity entry means false.
            return getDeviceCapabilities().getConnectivity() == null || !getDeviceCapabilities().getConnectivity().hasLocalVideoDiscovery() ? false : true;
        } else {
            // Without capabilities, only models "ABC1000" and "VMB5000" qualify. The
            // constant-first equalsIgnoreCase returns false for a null modelId instead of
            // throwing.
            return "ABC1000".equalsIgnoreCase(this.modelId) ||
                    "VMB5000".equalsIgnoreCase(modelId) ? true : false;
        }
    }

    public boolean isEmulated() {
        return isEmulated;
    }

    public void setEmulated(boolean emulated) {
        isEmulated = emulated;
    }
}
