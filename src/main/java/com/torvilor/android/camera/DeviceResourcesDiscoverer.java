/*
 * Base class for per-gateway discoverers. It keeps two shared flags, for self discovery and
 * devices discovery, sets them in initDiscoveryParameters, and sends the devices request in
 * startDiscovery. Each flag is cleared when the matching reply reaches parseJsonResponseObject.
 * Subclasses call these super methods first and then add their own resources. Replies arrive
 * asynchronously through the IAsyncSSEResponseProcessor callbacks; failures are only logged, so
 * pending flags stay set and a later startDiscovery retries.
 */
package com.torvilor.android.camera;

import android.util.Log;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic functionality of device discoverer using SSE
 */
public abstract class DeviceResourcesDiscoverer implements IAsyncSSEResponseProcessor {

    private static final String TAG = DeviceResourcesDiscoverer.class.getSimpleName();
    /**
     * Both flags default to false, so initDiscoveryParameters must run before startDiscovery or no
     * request is sent.
     */
    private boolean needsSelfDiscovery;
    private boolean needsDevicesDiscovery;
    private GatewayArloSmartDevice arloSmartDevice;

    DeviceResourcesDiscoverer(GatewayArloSmartDevice gatewayArloSmartDevice) {
        this.arloSmartDevice = gatewayArloSmartDevice;
    }

    /**
     * Initialize default parameters of resources discoverer process.
     */
    public void initDiscoveryParameters() {
        // Self discovery is needed only without automation support; devices discovery is needed
        // when capabilities are missing or automation is supported. For example, null capabilities
        // and no automation make both true.
        needsSelfDiscovery = !this.arloSmartDevice.hasAutomationSupport();
        needsDevicesDiscovery = this.arloSmartDevice.getDeviceCapabilities() == null || arloSmartDevice.hasAutomationSupport();
    }

    /**
     * Starts the process of discovery.
     */
    public void startDiscovery() {
        if (needsDevicesDiscovery) {
            HttpApi.getInstance().getGatewayDevices(arloSmartDevice, this);
        }
    }

    @Override
    public void parseJsonResponseObject(JSONObject aResponseObj) {
        try {
            String aResourceString = aResponseObj.getString("resource");
            // Routes by the reply's "resource" string; any other resource is left to the subclass
            // override.
            if (aResourceString.equals(HttpApi.BS_RESOURCE.devices.name())) {
                parseJsonDevicesObject(aResponseObj);
                // Cleared once a devices object came, even when single devices fail to parse,
                // because parseJsonDevicesObject catches those errors itself.
                this.needsDevicesDiscovery = aResponseObj.optJSONObject("devices") == null;
            } else if (aResourceString.equals(HttpApi.BS_RESOURCE.basestation.name())) {
                this.setNeedsSelfDiscovery(false);

                if (aResponseObj.has("properties")) {
                    JSONObject aPropertiesJsonObject = aResponseObj.getJSONObject("properties");
                    this.arloSmartDevice.parsePropertiesJsonObject(aPropertiesJsonObject);
                }
            }
        } catch (Throwable aThrowable) {
            Log.e(TAG, "Exception parseJsonResponseObject: " + aThrowable.getMessage());
        }
    }

    @Override
    public void parseJsonResponseArray(JSONArray aResponseArray) {
        try {
            // Array replies are not expected and are only logged with an indent of two; a failure
            // in toString is caught.
            Log.e(TAG, "Should not be here for the following message:" + aResponseArray.toString(2));
        } catch (Throwable aThrowable) {
            Log.e(TAG, "Exception parseJsonResponseArray: " + aThrowable.getMessage());
        }
    }

    @Override
    public void onHttpSSEFailed(boolean isTimeOut, int anErrorID, String aMessage, String transactionId) {
        // Failures are only logged and the flags stay set, so the next startDiscovery requests the
        // resource again.
        Log.e(TAG, "Request failed. Is Timeout?:" + isTimeOut + (null != transactionId ? " Transaction ID:" + transactionId : "") + " Error ID:" + anErrorID + " Details:" + aMessage);

    }

    @Override
    public void onHttpFinished(boolean isAccepted, int anErrorID, String aMessage) {

        if (isAccepted) {
            Log.d(TAG, "==== Request accepted by hmsweb.Waiting for response .... ======");
        } else {
            Log.e(TAG, "Request failed on hmsweb. Error ID:" + anErrorID + " Error message:" + aMessage);
        }

    }

    /**
     * For each device id under "devices", looks up a registered non-gateway, non-emulated device;
     * unknown ids are skipped.
     */
    public void parseJsonDevicesObject(JSONObject aDevicesJsonObject) {
        try {
            JSONObject aDevicesJsonOnlyObject = aDevicesJsonObject.getJSONObject("devices");
            Iterator<String> anIterator = aDevicesJsonOnlyObject.keys();
            while (anIterator.hasNext()) {
                String aDeviceId = anIterator.next();
                ArloSmartDevice anArloSmartDevice = DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice(aDeviceId);
                if (anArloSmartDevice != null) {
                    try {
                        // An entry without "states" throws here and is skipped silently while the
                        // other entries still get parsed. Each parsed device sends a
                        // RESOURCE_STATES notification to SSE listeners.
                        anArloSmartDevice.parseStatesJsonObject(aDevicesJsonOnlyObject.getJSONObject(aDeviceId).getJSONObject("states"));
                        SseUtils.notificateSSEListeners(new DeviceNotification(anArloSmartDevice, "com.torvilor.android.RESOURCE_STATES"));
                    } catch (JSONException ignored) {
                    }
                }
            }
        } catch (JSONException e) {
            // Reached when the reply has no "devices" object; only the stack trace is printed.
            e.printStackTrace();
        }
    }

    /**
     * Package-private accessors let subclasses read and clear the shared flags.
     */
    boolean isNeedsSelfDiscovery() {
        return needsSelfDiscovery;
    }

    void setNeedsSelfDiscovery(boolean needsSelfDiscovery) {
        this.needsSelfDiscovery = needsSelfDiscovery;
    }

    boolean isNeedsDevicesDiscovery() {
        return needsDevicesDiscovery;
    }
}
