/*
 * Discovers a lights bridge's resources on top of the shared devices and self discovery. Lights
 * and the bridge itself are requested only while the devices list is not pending. A reply whose
 * resource starts with "lights" and carries a properties array updates the bridge's lights and
 * clears the lights flag. A devices reply updates the bridge's own properties from its entry and
 * passes every other entry to parseJsonLights.
 */
package com.torvilor.android.camera;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.bridge.BridgeInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeResourcesDiscoverer extends DeviceResourcesDiscoverer {
    /**
     * Set true by initDiscoveryParameters and cleared only when a lights reply with a properties
     * array is parsed.
     */
    private boolean isLightsDiscoveryNeeded;
    private BridgeInfo bridgeInfo;

    public BridgeResourcesDiscoverer(BridgeInfo bridgeInfo) {
        super(bridgeInfo);
        this.bridgeInfo = bridgeInfo;
    }

    @Override
    public void initDiscoveryParameters() {
        super.initDiscoveryParameters();
        isLightsDiscoveryNeeded = true;
    }

    @Override
    public void startDiscovery() {
        super.startDiscovery();

        // Skipped while the devices request is pending; the devices reply also feeds each
        // non-bridge entry to parseJsonLights.
        if(isLightsDiscoveryNeeded && !isNeedsDevicesDiscovery()){
            HttpApi.getInstance().getLights(bridgeInfo, this);
        }

        // The bridge self request follows the same rule and is sent only once the devices list is
        // no longer pending.
        if (isNeedsSelfDiscovery() && !isNeedsDevicesDiscovery()) {
            HttpApi.getInstance().getBridge(bridgeInfo, this);
        }
    }

    @Override
    public void parseJsonResponseObject(JSONObject aResponseObj) {

        super.parseJsonResponseObject(aResponseObj);

        try {
            String aResourceString = aResponseObj.getString("resource");
            // The prefix match accepts "lights" and any resource starting with it. A "properties"
            // value that is an object makes getJSONArray throw, which is caught below with the
            // flag left set.
            if(aResourceString != null && aResourceString.startsWith(HttpApi.BS_RESOURCE.lights.name()) && aResponseObj.has("properties")) {
                JSONArray aProperties = aResponseObj.getJSONArray("properties");
                if(aProperties != null) {
                    //we have array of lights here
                    bridgeInfo.parseJsonLights(aProperties);
                    isLightsDiscoveryNeeded = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseJsonDevicesObject(JSONObject aDevicesJsonObject) {
        // The superclass first updates the states of registered child devices.
        super.parseJsonDevicesObject(aDevicesJsonObject);
        try {
            JSONObject aDevicesJsonOnlyObject = aDevicesJsonObject.getJSONObject("devices");
            Iterator<String> anIterator = aDevicesJsonOnlyObject.keys();
            while(anIterator.hasNext()) {
                String aDeviceId = anIterator.next();
                if(aDeviceId.equalsIgnoreCase(bridgeInfo.getDeviceId())) {
                        // The bridge entry is parsed only when it carries a "properties" object;
                        // the loop continues with the remaining entries either way.
                        JSONObject aBridgeProperties = aDevicesJsonOnlyObject.getJSONObject(aDeviceId).optJSONObject("properties");
                        if(aBridgeProperties != null) {
                            this.bridgeInfo.parsePropertiesJsonObject(aBridgeProperties);
                        }
                } else {
                    // Non-bridge entries are normalized to an array before parsing. For example,
                    // {"properties":{...}} becomes a one-element array, an array is used as is,
                    // and anything else gives an empty array.
                    JSONObject element = aDevicesJsonOnlyObject.getJSONObject(aDeviceId);
                    JSONArray properties = new JSONArray();

                    if(element.optJSONObject("properties") != null){
                        properties.put(element.optJSONObject("properties"));
                    } else if (element.optJSONArray("properties") != null){
                        properties = element.getJSONArray("properties");
                    }

                    this.bridgeInfo.parseJsonLights(properties);
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, so entries after it are not parsed.
            e.printStackTrace();
        }
    }
}
