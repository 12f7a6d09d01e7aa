package com.torvilor.android.camera;

import android.util.Log;

import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.utils.USER_ROLE;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds available basestation info, parsed from the JSON basestation list.
 */
public class BaseStationInfo implements Serializable {

    /**
     * Logging tag
     */
    static final String TAG_LOG = BaseStationInfo.class.getName();

    /**
     * Map which holds basestations
     */
    Map<String, BaseStation> mapAvailableBasestation = new LinkedHashMap <> ();

    /**
     * Constructor
     */
    public BaseStationInfo() {
    }

    /**
     * Constructor
     *
     * @param jsonObject {@link JSONObject} which is base station list
     *                                    However, base station list is parsed and put into internal map. We are not
     *                                    holding JSON object
     *                                    but base station list objects
     * @param isRaw      unused
     */
    public BaseStationInfo(JSONObject jsonObject, boolean isRaw) {
        // Any JSONException ends the whole loop: entries parsed before it stay in the map, later
        // ones are dropped, and the error is only printed.
        try {
            Log.d(TAG_LOG, "" + jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getJSONArray("items"));
            JSONArray aBasestationList = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getJSONArray(IHttpResponse.JSON_NAMES.items.name());

            // Entries are keyed by serial number. A repeated hardwareId replaces the earlier entry
            // but keeps its original position in the LinkedHashMap.
            for (int i = 0; i < aBasestationList.length(); i++) {
                JSONObject aBasestationItemObj = (JSONObject) aBasestationList.get(i);
                BaseStation aBasestation = new BaseStation();
                // getString throws if _id, hardwareId, registrationToken or model is missing, so
                // one incomplete item stops parsing of that item and all that follow.
                aBasestation.setxCloudId(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES._id.name()));
                aBasestation.setSerialNumber(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.hardwareId.name()));
                // Serial number and device id both come from hardwareId, so they are always equal
                // for entries built here.
                aBasestation.setDeviceId(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.hardwareId.name()));
                aBasestation.setRegistrationToken(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.registrationToken.name()));
                aBasestation.setModelId(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.model.name()));
                // Every entry built by this constructor gets the OWNER role;
                // parseAvailableBasestations leaves the role unset.
                aBasestation.setUserRole(USER_ROLE.OWNER);
                aBasestation.setDeviceType(getDeviceTypeFromJSON(aBasestationItemObj));

                // discoveryData is optional and parsed only when present.
                if (aBasestationItemObj.has("discoveryData")) {
                    aBasestation.parseDiscoveryData(aBasestationItemObj.getString("discoveryData"));
                }
                this.mapAvailableBasestation.put(aBasestation.getSerialNumber(), aBasestation);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Parses available basestations from provided array list in JSON object
     *
     * @param jsonObject json object containing array list with all available basestations
     */
    public void parseAvailableBasestations(JSONObject jsonObject) {

        try {
            JSONArray aBasestationList = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getJSONArray(IHttpResponse.JSON_NAMES.items.name());
            // The map is cleared only after data.items was found. A response without that array
            // keeps the previous list, but a failure mid-loop leaves a partial list.
            mapAvailableBasestation.clear();
            for (int i = 0; i < aBasestationList.length(); i++) {
                JSONObject aBasestationItemObj = (JSONObject) aBasestationList.get(i);
                BaseStation aBasestation = new BaseStation();
                // The device name is set to the cloud _id here, the same value as the xCloud id.
                aBasestation.setDeviceName(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES._id.name()));
                aBasestation.setxCloudId(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES._id.name()));
                aBasestation.setSerialNumber(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.hardwareId.name()));
                aBasestation.setDeviceId(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.hardwareId.name()));
                aBasestation.setRegistrationToken(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.registrationToken.name()));
                aBasestation.setModelId(aBasestationItemObj.getString(IHttpResponse.JSON_NAMES.model.name()));

                aBasestation.setDeviceType(getDeviceTypeFromJSON(aBasestationItemObj));
                if (aBasestationItemObj.has("discoveryData")) {
                    aBasestation.parseDiscoveryData(aBasestationItemObj.getString("discoveryData"));
                }
                mapAvailableBasestation.put(aBasestation.getSerialNumber(), aBasestation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets array of base stations which are available
     *
     * @return Array of {@link BaseStation}
     */
    public BaseStation[] getAvailableBasestations() {

        // Returns a snapshot array. The lock only excludes other code that synchronizes on this
        // same map.
        synchronized (mapAvailableBasestation) {
            return mapAvailableBasestation.values().toArray(new BaseStation[0]);
        }
    }

    /**
     * Finds the type of device from the JSON response.
     *
     * @param jsonObj - the json object describing a device.
     * @return an element from device types if found, else null.
     */
    public ArloSmartDevice.DEVICE_TYPE getDeviceTypeFromJSON(JSONObject jsonObj) {

        // Matching is case-insensitive. The value "routerOrbi" maps to the orbi constant, and any
        // other value returns null.
        try {

            if (jsonObj.has(IHttpResponse.JSON_NAMES.deviceType.name())) {
                String aDeviceType = jsonObj.getString(IHttpResponse.JSON_NAMES.deviceType.name());
                if (aDeviceType.equalsIgnoreCase("basestation")) {
                    return ArloSmartDevice.DEVICE_TYPE.basestation;
                } else if (aDeviceType.equalsIgnoreCase("routerM1")) {
                    return ArloSmartDevice.DEVICE_TYPE.routerM1;
                } else if (aDeviceType.equalsIgnoreCase("routerOrbi")) {
                    return ArloSmartDevice.DEVICE_TYPE.orbi;
                }
            }

        } catch (Exception e) {
            Log.d("APD", e.getMessage());
        }
        //unknown or missing device type
        return null;
    }
}
