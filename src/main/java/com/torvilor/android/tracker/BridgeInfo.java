/*
 * Models a bridge gateway and refreshes its details from the server. Construction marks both
 * bridge and lights discovery as needed. While subscribed, callDiscovery requests whichever of the
 * two is still pending, sharing one response processor. The processor routes each response by
 * resource prefix: lights properties update each known LightInfo by serial number, and basestation
 * properties fill version, SSID, activity state, time zone and anti-flicker settings, then
 * broadcast an update. Each successful parse clears its discovery flag, so later discovery calls
 * skip that request. Activity state also drives connectivity status and hides updates while one is
 * pending or in progress.
 */
package com.torvilor.android.tracker;

import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeInfo extends GatewayArloSmartDevice {

    private static final String TAG = BridgeInfo.class.getName();

    public static final String BRIDGE_MODEL_ID = "ABB1000";

    /**
     * Null until an antiFlicker block has been parsed or the setter is called.
     */
    private Integer flickerVersion = null;

    private Integer flickerVersionAutoDefault = null;

    /**
     * Null until a recognised state is parsed; an online bridge with no state reports unknown
     * connectivity.
     */
    private IBSNotification.ActivityState activityState;

    /**
     * Set by setNeedsDiscovery and cleared only after the matching response has been parsed, so a
     * failed or missing reply keeps the request pending.
     */
    private boolean isBridgeDiscoveryNeeded;
    private boolean isLightsDiscoveryNeeded;

    private String olsonTimeZone;

    private String ssid;

    public BridgeInfo() {
        super();
        // Runs after the superclass constructor, so both discovery flags start true.
        setNeedsDiscovery();
    }

     public BridgeInfo(JSONObject jsonBridge) {
        super(jsonBridge);
        setNeedsDiscovery();
    }

    @Override
    public void setNeedsDiscovery() {
        super.setNeedsDiscovery();
        isBridgeDiscoveryNeeded = true;
        isLightsDiscoveryNeeded = true;
    }

    @Override
    protected void callDiscovery() {
        super.callDiscovery();
        // When not subscribed nothing is sent and the flags stay set, so a later call tries again.
        if(isSubscribed) {
            if(isBridgeDiscoveryNeeded) {
                HttpApi.getInstance().getBridge(this, mSSEResponseProcessor);
            }
            if(isLightsDiscoveryNeeded){
                HttpApi.getInstance().getLights(this, mSSEResponseProcessor);
            }
        }
    }

    @Override
    public ConnectivityStatus getConnectivityStatus() {
        // Offline always gives offline. Online with a null activity state gives unknown, and
        // online with any state gives online.
        return isOnline ?
                activityState == null ? ConnectivityStatus.unknown : ConnectivityStatus.online
                : ConnectivityStatus.offline;
    }

    // Handles responses to the bridge and lights requests
    private IAsyncSSEResponseProcessor mSSEResponseProcessor = new IAsyncSSEResponseProcessor() {

        @Override
        public void onHttpFinished(boolean status, int requestID, String errorMsg) {
            // Do nothing
        }

        @Override
        public void onHttpSSEFailed(boolean timeOut, Integer errorCode, String errorResponse, String transID) {
           // Do nothing
        }

        @Override
        public void parseJsonResponseArray(JSONArray jarray) {
           //Do nothing
        }

        @Override
        public void parseJsonResponseObject(JSONObject resourceObject) {
            try {
                String resource = resourceObject.getString("resource");
                // Matched by prefix, so any resource name starting with the lights or basestation
                // name counts. Lights carry a properties array and the base station a properties
                // object.
                if (resource != null && resource.startsWith(HttpApi.BS_RESOURCE.lights.name())) {
                    if (resourceObject.has("properties")) {
                        JSONArray properties = resourceObject.getJSONArray("properties");
                        if (properties != null) {
                            parseJsonLights(properties);
                            // The flag is cleared only when properties were present; an error on a
                            // single light entry still counts as done.
                            isLightsDiscoveryNeeded = false;
                        }
                    }
                } else if (resource != null && resource.startsWith(HttpApi.BS_RESOURCE.basestation.name())) {
                    if (resourceObject.has("properties")) {
                        JSONObject properties = resourceObject.getJSONObject("properties");
                        if (properties != null) {
                            parseJsonBridge(properties);
                            isBridgeDiscoveryNeeded = false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };



    private void parseJsonLights(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonLight = jsonArray.getJSONObject(i);
                // An entry without a serial number is skipped alone, and lights not already known
                // to DeviceUtils are ignored.
                String deviceId = jsonLight.getString("serialNumber");
                LightInfo lightInfo = DeviceUtils.getInstance().getLight(deviceId);

                if(lightInfo != null) {
                    lightInfo.parseJsonResponseObject(jsonLight);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void parseJsonBridge(JSONObject jsonBridge) {

        // The superclass parses version fields before the bridge-specific ones.
        super.parseVersionJsonObject(jsonBridge);

        if (jsonBridge.has("connectivity")) {
            try {
                JSONArray connectivityArray = jsonBridge.getJSONArray("connectivity");
                // Only the first connectivity entry is read for the SSID; an empty array throws
                // here and the SSID is left unchanged.
                JSONObject connectivityObj = (JSONObject) connectivityArray.get(0);
                if (connectivityObj != null) {
                    if (connectivityObj.has("ssid")) {
                        ssid = connectivityObj.getString("ssid");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if (jsonBridge.has("state")) {
                // valueOf throws IllegalArgumentException for a name outside ActivityState; that
                // is logged and the previous state is kept.
                activityState = IBSNotification.ActivityState.valueOf(jsonBridge.getString("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            Log.d(TAG, "Not supported state: " + jsonBridge.optString("state","-"));
        }

        try {
            if (jsonBridge.has("olsonTimeZone")) {
                olsonTimeZone = jsonBridge.getString("olsonTimeZone");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonBridge.has("antiFlicker")) {
            try {
                JSONObject objFlick = jsonBridge.getJSONObject("antiFlicker");
                // mode is applied before autoDefault is read, so a block missing autoDefault still
                // updates the mode.
                int iFlicker = objFlick.getInt("mode");
                setflickerVersion(iFlicker);

                int iAuto = objFlick.getInt("autoDefault");
                setflickerVersionAutoDefault(iAuto);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sent even when some fields failed to parse, with a null resource.
        sendBridgeUpdated(null);
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public String getOlsonTimeZone() {
        return olsonTimeZone;
    }

    public void setOlsonTimeZone(String olsonTimeZone) {
        this.olsonTimeZone = olsonTimeZone;
    }

    private void sendBridgeUpdated(String resource) {
        DeviceNotification notification = new DeviceNotification();
        // The bridge acts as both the gateway and the smart device of the notification.
        notification.setGatewayDevice(this);
        notification.setSmartDevice(this);
        notification.setResource(resource);
        AppSingleton.getInstance().notificateSSEListeners(notification);
    }

    @Override
    public boolean isUpdateAvailable() {
        // An update reported by the superclass is hidden while the bridge is in updatePending or
        // upgradeInProgress.
        return super.isUpdateAvailable() &&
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
        return activityState == IBSNotification.ActivityState.updatePending ||
                activityState == IBSNotification.ActivityState.upgradeInProgress;
    }

    public Integer getflickerVersion() {
        return flickerVersion;
    }

    public void setflickerVersion(int flickerVersion) {
        this.flickerVersion = flickerVersion;
    }

    public void setflickerVersionAutoDefault(int flickerVersion) {
        this.flickerVersionAutoDefault = flickerVersion;
    }

    public Integer getflickerVersionAutoDefault() {
        return flickerVersionAutoDefault;
    }

}
