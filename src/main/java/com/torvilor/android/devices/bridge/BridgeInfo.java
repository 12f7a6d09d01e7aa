/*
 * Models a bridge device on top of the shared gateway base class. It adds an SSID, an Olson time
 * zone, an activity state and anti-flicker settings, all read from property JSON. Parsing first
 * delegates to the base class, then reads each optional field in its own try block, and ends by
 * broadcasting a device notification to SSE listeners. The activity state drives both connectivity
 * and update availability. Light entries are routed to lights already registered in DeviceUtils.
 */
package com.torvilor.android.devices.bridge;

import com.torvilor.android.camera.BridgeResourcesDiscoverer;
import com.torvilor.android.camera.DeviceResourcesDiscoverer;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeInfo extends GatewayArloSmartDevice {
    public static final String BRIDGE_MODEL_ID = "ABB1000";
    private static final String TAG = BridgeInfo.class.getCanonicalName();

    private String ssid;
    private String olsonTimeZone;
    private IBSNotification.ActivityState activityState;
    private Integer flickerVersion = null;
    private Integer flickerVersionAutoDefault = null;

    public BridgeInfo() {}

    public BridgeInfo(JSONObject properties) {
        super(properties);
    }

    @Override
    public DeviceResourcesDiscoverer createDeviceResourceDiscoverer(){
        return new BridgeResourcesDiscoverer(this);
    }

    /**
     * Being online is not enough to report online: until a state property has been parsed, the
     * bridge reports unknown.
     */
    @Override
    public ConnectivityStatus getConnectivityStatus() {
        if (isOnline){
            if (activityState == null){
                return  ConnectivityStatus.unknown;
            } else {
                return ConnectivityStatus.online;
            }
        } else{
            return ConnectivityStatus.offline;
        }
    }

    /**
     * Fields absent from the JSON keep their previous values, so a partial update only overwrites
     * what it carries. A parse error in one field is logged and does not stop the others.
     */
    @Override
    public void parsePropertiesJsonObject(JSONObject properties) {
        super.parsePropertiesJsonObject(properties);

        if (properties.has("connectivity")) {
            try {
                // Only the first connectivity entry is read.
                JSONObject connectivityObj = (JSONObject) properties.getJSONArray("connectivity").get(0);
                if (connectivityObj != null && connectivityObj.has("ssid"))
                    ssid = connectivityObj.getString("ssid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (properties.has("state")) {
                // Enum valueOf is case-sensitive; a state name that matches no constant is logged
                // and the previous state stays.
                activityState = IBSNotification.ActivityState.valueOf(properties.getString("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            Log.d(TAG, "Not supported state: " + properties.optString("state", "-"));
        }
        try {
            if (properties.has("olsonTimeZone")) {
                olsonTimeZone = properties.getString("olsonTimeZone");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (properties.has("antiFlicker")) {
            try {
                JSONObject antiFlickerObj = properties.getJSONObject("antiFlicker");
                // The mode is stored before autoDefault is read, so an object like {mode: 1} with
                // no autoDefault sets the mode to 1 and then throws, leaving autoDefault
                // unchanged.
                setflickerVersion(antiFlickerObj.getInt("mode"));
                setflickerVersionAutoDefault(antiFlickerObj.getInt("autoDefault"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sent on every parse with a null resource, naming this bridge as both the gateway and the
        // smart device.
        sendBridgeUpdated(null);
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Only lights already known to DeviceUtils are updated; unknown serial numbers and entries
     * without a serialNumber are skipped.
     */
    public void parseJsonLights(JSONArray lightsProperties) {
        for (int i = 0; i < lightsProperties.length(); ++i) {
            try {
                JSONObject lightObj = lightsProperties.getJSONObject(i);
                String lightId = lightObj.getString("serialNumber");

                LightInfo light = DeviceUtils.getInstance().getLight(lightId);
                if (light != null) light.parsePropertiesJsonObject(lightObj);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getOlsonTimeZone() { return olsonTimeZone; }
    public void setOlsonTimeZone(String olsonTimeZone) {
        this.olsonTimeZone = olsonTimeZone;
    }

    private void sendBridgeUpdated(String resource) {
        DeviceNotification notification = new DeviceNotification();
        notification.setGatewayDevice(this);
        notification.setSmartDevice(this);
        notification.setResource(resource);
        SseUtils.notificateSSEListeners(notification);
    }

    /**
     * Requires a known activity state that is neither updatePending nor upgradeInProgress, so this
     * is false while isDeviceUpdating is true and also while the state is still null.
     */
    @Override
    public boolean isUpdateAvailable() {
        return super.isUpdateAvailable() && activityState != null &&
                activityState != IBSNotification.ActivityState.updatePending &&
                activityState != IBSNotification.ActivityState.upgradeInProgress;
    }

    public IBSNotification.ActivityState getActivityState() {
        return activityState;
    }

    public void setActivityState(IBSNotification.ActivityState activityState) {
        this.activityState = activityState;
    }

    public boolean isDeviceUpdating() {
        return activityState != null &&
                (activityState == IBSNotification.ActivityState.updatePending || activityState == IBSNotification.ActivityState.upgradeInProgress);
    }

    public Integer getflickerVersion() {
        return flickerVersion;
    }

    public void setflickerVersion(int flickerVersion) {
        this.flickerVersion = flickerVersion;
    }

    public void setflickerVersionAutoDefault(int flickerVersionAutoDefault) {
        this.flickerVersionAutoDefault = flickerVersionAutoDefault;
    }

    public Integer getflickerVersionAutoDefault() {
        return flickerVersionAutoDefault;
    }
}
