/*
 * Models a chime attached to a parent device. It parses connection state, activity state, signal
 * strength and version data from property JSON, then broadcasts a chime resource notification to
 * SSE listeners. Network state is derived from the connection state and signal strength. The
 * parent is exposed as a base station only when it is one.
 */
package com.torvilor.android.devices.chime;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.state.NetworkState;
import com.torvilor.android.devices.state.NetworkStateful;
import com.torvilor.android.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChimeInfo extends ArloSmartDevice implements NetworkStateful {

    public static final String MODEL_ID = "AC1001";
    private static final String TAG = ChimeInfo.class.getCanonicalName();

    private ConnectionState connectionState;
    private IBSNotification.ActivityState activityState;
    /**
     * Stays -1 until a signalStrength property is parsed.
     */
    private int signalStrength = -1;

    public ChimeInfo() {
    }

    public ChimeInfo(JSONObject properties) {
        super(properties);
    }

    @Override
    public void parsePropertiesJsonObject(JSONObject properties) {
        super.parsePropertiesJsonObject(properties);

        if (properties.has("connectionState")) {
            try {
                //noinspection WrongConstant
                connectionState = ConnectionState.valueOf(properties.getString("connectionState").toLowerCase());
            } catch (JSONException e) {
                Log.e(TAG, "Exception connectionState: " + e.getMessage());
            }catch (IllegalArgumentException e){
                connectionState = ConnectionState.unavailable;
                Log.d(TAG, "Not supported connectionState: " + properties.optString("connectionState", "-"));
            }
        }
        if (properties.has("activityState")) {
            try {
                // Unlike connectionState, no case folding is done here, and an unknown name leaves
                // the previous activity state in place.
                activityState = IBSNotification.ActivityState.valueOf(properties.getString("activityState"));
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (IllegalArgumentException e){
                Log.d(TAG, "Not supported activityState: " + properties.optString("activityState", "-"));
            }
        }

        // Falls back to the current value, so a missing or non-numeric field keeps the last
        // reading.
        signalStrength = properties.optInt("signalStrength", signalStrength);

        super.parseVersionJsonObject(properties);

        // Broadcast on every parse, after all fields, including version data, are updated.
        sendChimeUpdated();
    }

    public void sendChimeUpdated() {
        DeviceNotification notification = new DeviceNotification();
        notification.setSmartDevice(this);
        notification.setUniqueId(uniqueId);
        notification.setResource("com.torvilor.android.RESOURCE_CHIME");

        SseUtils.notificateSSEListeners(notification);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public IBSNotification.ActivityState getActivityState() {
        return activityState;
    }

    /**
     * Returns false while activityState is null.
     */
    public boolean isUpdateInProgress() {
        return activityState == IBSNotification.ActivityState.updatePending ||
                activityState == IBSNotification.ActivityState.upgradeInProgress;
    }

    /**
     * Returns null when there is no parent or when the parent is not a BaseStation.
     */
    public BaseStation getParentBasestation() {
        ArloSmartDevice parentDevice = getParent();
        if (parentDevice != null && parentDevice instanceof BaseStation)
            return (BaseStation) parentDevice;
        return null;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    // region Network State

    @Override
    public NetworkState getNetworkState() {
        // Only the available state yields a network state; any other or null connection state
        // returns null.
        return connectionState == ConnectionState.available ?
                new NetworkState.LinkedToBasestation(signalStrength, null) : null;
    }

    /**
     * Chimes report no audio or motion trigger state through this interface.
     */
    @Override
    public TriggerState getAudioState() {
        return null;
    }

    @Override
    public TriggerState getMotionState() {
        return null;
    }

    // endregion
}
