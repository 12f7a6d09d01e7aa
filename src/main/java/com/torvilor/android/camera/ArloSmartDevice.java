/*
 * Models one cloud-registered device as read from a server JSON object. parseJsonResponseObject
 * copies each known key into a protected field, and subclasses and callers read the fields through
 * getters. Each key is parsed in its own try block, so a missing key is logged at debug level and
 * a malformed one is logged as an error without stopping the rest. After parsing, uniqueId is
 * derived from userId and deviceId when the response lacks it. Devices sort by displayOrder and
 * then by deviceId, and gateway questions are answered from DeviceCapabilities by modelId, with a
 * fixed model list as fallback.
 */
package com.torvilor.android.camera;

import android.support.annotation.NonNull;
import android.util.Log;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.utils.USER_ROLE;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArloSmartDevice implements Comparable<ArloSmartDevice>, IServerResponseParser
{
    private static final String TAG = ArloSmartDevice.class.getSimpleName();

    /**
     * These are the values accepted for the "state" key. Parsing uses valueOf, so the server
     * string must match a constant name exactly, case included.
     */
    public enum DEVICE_STATE
    {
        provisioned,
        removed,
        synced,
        deactivated
    }

    protected String userId;
    protected String deviceId;
    protected String uniqueId;
    protected String parentId;
    protected String deviceName;
    /**
     * Defaults to USER. A missing or unrecognized userRole key keeps this default, because a
     * failed valueOf throws before the assignment and is caught.
     */
    protected USER_ROLE userRole = USER_ROLE.USER;
    protected String xCloudId;
    protected String lastModified;
    protected String dateCreated;
    protected DEVICE_STATE state;
    protected String modelId;
    /**
     * Boxed so that null can mean "no order given", which compareTo treats separately from any
     * number.
     */
    protected Integer displayOrder;
    protected String interfaceVersion;
    protected String interfaceSchemaVer;
    protected String permissionsVersion;
    protected String permissionsSchemaVersion;
    protected String permissionsFilePath;
    /**
     * These flags stay false unless the response carries their key, and unlike the string fields a
     * missing key here is not logged.
     */
    protected boolean isRestricted = false;
    protected boolean isCriticalBatteryState = false;
    protected boolean isCertificateAvailable = false;
    /**
     * Created on the first getPermissions call and reused after that.
     */
    protected ArloSmartPermissions permissions;

    /**
     * A field whose key is absent keeps its previous value, so calling this again with a partial
     * response updates only the keys present. Each key has its own catch of Throwable, so one bad
     * value (wrong type, unknown enum name) is logged and skipped while the remaining keys are
     * still read.
     */
    @Override
    public void parseJsonResponseObject(JSONObject response)
    {
        try
        {
            if (response.has("userId"))
                this.userId = response.getString("userId");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: userId");
        }
        catch (Throwable t)
        {
            // Writes the stack trace and an error line naming the key, and adds the message line
            // only when the throwable has one.
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: userId");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("deviceId"))
                this.deviceId = response.getString("deviceId");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: deviceId");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: deviceId");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("parentId"))
                this.parentId = response.getString("parentId");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: parentId");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: parentId");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("uniqueId"))
                this.uniqueId = response.getString("uniqueId");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: uniqueId");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: uniqueId");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("deviceName"))
                this.deviceName = response.getString("deviceName");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: deviceName");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: deviceName");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("xCloudId"))
                this.xCloudId = response.getString("xCloudId");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: xCloudId");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: xCloudId");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            // valueOf throws IllegalArgumentException for an unknown role name. It is caught
            // below, and userRole keeps its previous value.
            if (response.has("userRole"))
                this.userRole = USER_ROLE.valueOf(response.getString("userRole"));
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: userRole");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: userRole");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("lastModified"))
                this.lastModified = response.getString("lastModified");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: lastModified");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: lastModified");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("dateCreated"))
                this.dateCreated = response.getString("dateCreated");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: dateCreated");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: dateCreated");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            // An unrecognized state string is caught the same way and leaves state unchanged,
            // which is null on a fresh object.
            if (response.has("state"))
                this.state = DEVICE_STATE.valueOf(response.getString("state"));
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: state");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: state");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("modelId"))
                this.modelId = response.getString("modelId");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: modelId");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: modelId");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            // getInt throws when the value is not a number, which leaves displayOrder unset.
            if (response.has("displayOrder"))
                this.displayOrder = response.getInt("displayOrder");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: displayOrder");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: displayOrder");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("interfaceVersion"))
                this.interfaceVersion = response.getString("interfaceVersion");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: interfaceVersion");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: interfaceVersion");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("interfaceSchemaVer"))
                this.interfaceSchemaVer = response.getString("interfaceSchemaVer");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: interfaceSchemaVer");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: interfaceSchemaVer");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            // The correctly spelled key wins when both spellings are present.
            if (response.has("permissionsVersion"))
                this.permissionsVersion = response.getString("permissionsVersion");
            // fallback for the misspelled permissions version parameter name
            else if(response.has("permissionsVerison"))
                this.permissionsVersion = response.getString("permissionsVerison");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: permissionsVersion");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: permissionsVersion");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            // The JSON key is permissionsSchemaVer while the field is named
            // permissionsSchemaVersion.
            if (response.has("permissionsSchemaVer"))
                this.permissionsSchemaVersion = response.getString("permissionsSchemaVer");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: permissionsSchemaVer");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: permissionsSchemaVer");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("permissionsFilePath"))
                this.permissionsFilePath = response.getString("permissionsFilePath");
            else
                Log.d(ArloSmartDevice.TAG, "Missing Parameter: permissionsFilePath");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: permissionsFilePath");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            // getBoolean accepts a boolean or the strings "true"/"false". Anything else throws and
            // leaves the flag at its previous value.
            if (response.has("restricted"))
                this.isRestricted = response.getBoolean("restricted");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: restricted");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("criticalBatteryState"))
                this.isCriticalBatteryState = response.getBoolean("criticalBatteryState");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: criticalBatteryState");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        try
        {
            if (response.has("certAvailable"))
                this.isCertificateAvailable = response.getBoolean("certAvailable");
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            Log.e(ArloSmartDevice.TAG, "Exception: certAvailable");
            if(t.getMessage() != null)
                Log.e(ArloSmartDevice.TAG, t.getMessage());
        }

        // The derivation runs only when uniqueId is still null and both parts are known. For
        // example, userId "U1" and deviceId "D9" give "U1_D9". An explicit uniqueId from the
        // response is never overwritten.
        if(this.uniqueId == null && this.userId != null && this.deviceId != null)
            this.uniqueId = this.userId + "_" + this.deviceId;
    }

    public void parseJsonObjectArloSmartDevice(JSONObject response)
    {

    }

    /**
     * Only object responses are supported, and array input always throws
     * UnsupportedOperationException.
     */
    @Override
    public void parseJsonResponseArray(JSONArray response)
    {
        throw new UnsupportedOperationException();
    }

    public Integer getDisplayOrder()
    {
        return displayOrder;
    }

    /**
     * Takes a primitive, so this setter can set an order but never clear it back to null.
     */
    public void setDisplayOrder(int displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    /**
     * When both devices have an order, they sort by ascending displayOrder, and ties fall to a
     * case-insensitive deviceId comparison. When only one has an order, that device sorts after
     * the unordered one. When neither has one, deviceId alone decides. deviceId must be non-null
     * whenever the comparison reaches it.
     */
    @Override
    public int compareTo(@NonNull ArloSmartDevice another)
    {
        int result;
        if(displayOrder != null && another.getDisplayOrder() != null)
        {
            // The sign of the difference gives the order. For example, orders 2 and 5 give 2 - 5 =
            // -3, so the first device comes first.
            result = displayOrder - another.getDisplayOrder();
            if (result == 0)
                result = deviceId.compareToIgnoreCase(another.getDeviceId());
        } else if(displayOrder != null) {
            // An ordered device sorts after one without an order, and the case below is the mirror
            // of this one.
            result = 1;
        } else if(another.getDisplayOrder() != null) {
            result = -1;
        } else {
            result = deviceId.compareToIgnoreCase(another.getDeviceId());
        }
        return result;
    }

    public String getModelId()
    {
        return modelId;
    }

    public void setModelId(String modelId)
    {
        this.modelId = modelId;
    }

    public DEVICE_STATE getState()
    {
        return state;
    }

    public void setState(DEVICE_STATE state)
    {
        this.state = state;
    }

    public String getDateCreated()
    {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    public String getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    public USER_ROLE getUserRole()
    {
        return userRole;
    }

    public void setUserRole(USER_ROLE userRole)
    {
        this.userRole = userRole;
    }

    public String getxCloudId()
    {
        return xCloudId;
    }

    public void setxCloudId(String xCloudId)
    {
        this.xCloudId = xCloudId;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getInterfaceVersion()
    {
        return interfaceVersion;
    }

    public void setInterfaceVersion(String interfaceVersion)
    {
        this.interfaceVersion = interfaceVersion;
    }

    public String getInterfaceSchemaVer()
    {
        return interfaceSchemaVer;
    }

    public void setInterfaceSchemaVer(String interfaceSchemaVer)
    {
        this.interfaceSchemaVer = interfaceSchemaVer;
    }

    public boolean isRestricted()
    {
        return this.isRestricted;
    }

    /**
     * Builds the permissions from this device on the first call and returns the same instance
     * afterwards. It is not rebuilt if fields such as the role change later.
     */
    public ArloSmartPermissions getPermissions()
    {
        if(permissions == null)
            permissions = new ArloSmartPermissions(this);
        return permissions;
    }

    /**
     * Prefers the capabilities entry looked up by modelId. Only when no entry exists does it fall
     * back to a fixed list of model ids compared case-insensitively. With no entry and a null
     * modelId the result is false.
     */
    public boolean hasGateway()
    {
        boolean result = false;

        if(DeviceCapabilities.getDeviceCapabilitiesByModelId(modelId) != null)
        {
            result = DeviceCapabilities.getDeviceCapabilitiesByModelId(modelId).hasResourceType(DeviceCapabilities.ResourceType.Gateway);
        }
        else if(modelId != null)
        {
            if(modelId.equalsIgnoreCase("VML4030")
                    || modelId.equalsIgnoreCase("ABC1000")
                    || modelId.equalsIgnoreCase("vmc3040")
                    || modelId.equalsIgnoreCase("vmc3040s")
                    || modelId.equalsIgnoreCase("vmb4010")
                    || modelId.equalsIgnoreCase("vmb4010")
                    || modelId.equalsIgnoreCase("vmb4000")
                    || modelId.equalsIgnoreCase("vmb3010")
                    || modelId.equalsIgnoreCase("vmb3010r2")
                    || modelId.equalsIgnoreCase("r7000"))
            {
                return true;
            }
        }
        return result;
    }

    /**
     * Requires both the Gateway and Camera resource types in the capabilities entry. The fallback
     * list is a subset of the one in hasGateway, so any model that is true here without an entry
     * is also true there.
     */
    public boolean isCameraBuiltInBasestation()
    {
        boolean result = false;

        if(DeviceCapabilities.getDeviceCapabilitiesByModelId(modelId) != null)
        {
            result = DeviceCapabilities.getDeviceCapabilitiesByModelId(modelId).hasResourceType(DeviceCapabilities.ResourceType.Gateway)
                    && DeviceCapabilities.getDeviceCapabilitiesByModelId(modelId).hasResourceType(DeviceCapabilities.ResourceType.Camera);
        }
        else if(modelId != null){
            if(modelId.equalsIgnoreCase("VML4030")
                    || modelId.equalsIgnoreCase("ABC1000")
                    || modelId.equalsIgnoreCase("vmc3040")
                    || modelId.equalsIgnoreCase("vmc3040s"))
                result = true;
        }
        return result;
    }

    public boolean isCriticalBatteryState()
    {
        return isCriticalBatteryState;
    }

    public String getPermissionsVersion() { return permissionsVersion; }

    public String getPermissionsSchemaVersion() { return permissionsSchemaVersion; }

    public String getPermissionsFilePath() { return permissionsFilePath; }

    public boolean isCertificateAvailable()
    {
        return isCertificateAvailable;
    }

    public void setRestricted(boolean isRestricted)
    {
        this.isRestricted = isRestricted;
    }
}
