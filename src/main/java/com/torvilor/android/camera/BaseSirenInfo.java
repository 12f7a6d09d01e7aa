/*
 * Builds siren state for a base station, either by handing a JSON object to the SirenInfo
 * constructor or from a device JSON object combined with the base station's identity. The second
 * constructor reads each siren key in its own try block, so a missing or bad key only logs,
 * leaving that field at its inherited value while later keys are still read. When the siren is on
 * and its trigger is not "manual", the trigger is looked up as a camera id through the DeviceUtils
 * singleton, linking the alarm to that camera. Online status comes from the parent base station.
 */
package com.torvilor.android.camera;

import android.util.Log;

import com.torvilor.android.devices.DeviceUtils;

import org.json.JSONObject;

public class BaseSirenInfo extends SirenInfo {

    private final static String TAG = BaseSirenInfo.class.getSimpleName();

    public BaseSirenInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Identity fields come from base, not from device; deviceId keeps whatever the superclass's
     * no-argument constructor left and falls back to the base station's id when that is null.
     */
    public BaseSirenInfo(JSONObject device, BaseStation base) {

        this.parentId = base.getDeviceId();
        this.deviceName = base.getDeviceName();
        this.state = base.getState();
        if(deviceId == null) {
            deviceId = parentId;
        }

        // SirenState
        try {
            if (device.has("sirenState")) {
                String sirenStateString = device.getString("sirenState");
                if (sirenStateString.equalsIgnoreCase(SIREN_STATE.on.name())) {
                    sirenState = SIREN_STATE.on;
                    // Stays -1 when the key is absent, and that -1 is still passed to
                    // setSirenEnabledByCamera; timestampTriggered changes only when a timestamp is
                    // present.
                    long timestamp = -1;
                    if (device.has("timestamp")) {
                        timestamp = device.getLong("timestamp");
                        timestampTriggered = timestamp;
                    }

                    if (device.has("sirenTrigger")) {
                        String sirenTrigger = device.getString("sirenTrigger");
                        // Any value other than "manual", ignoring case, is taken as a camera id;
                        // an id with no matching camera is skipped silently, leaving the siren on
                        // with no linked camera.
                        if (!sirenTrigger.equalsIgnoreCase("manual")) {
                            //this siren is triggered by camera!
                            CameraInfo trigerSirenCamera = DeviceUtils.getInstance().getCamera(sirenTrigger);
                            if(trigerSirenCamera != null){
                                setSirenEnabledByCamera(trigerSirenCamera, timestamp);
                            }
                        }
                    }

                } else if (sirenStateString.equalsIgnoreCase(SIREN_STATE.off.name())) {
                    sirenState = SIREN_STATE.off;
                } else {
                    Log.d(TAG, "Unsupported sirenState: " + sirenStateString);
                    sirenState = SIREN_STATE.off;
                }
            } else {
                Log.d(TAG, "Missing Parameter: sirenState");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "Exception sirenState");
            if (throwable.getMessage() != null) Log.e(TAG, throwable.getMessage());
        }

        // Volume
        try {
            if (device.has("volume")) {
                volume = device.getInt("volume");
            } else {
                Log.d(TAG, "Missing Parameter: volume");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "Exception volume");
            if (throwable.getMessage() != null) Log.e(TAG, throwable.getMessage());
        }

        //Pattern
        try {
            if (device.has("pattern")) {
                String patternString = device.getString("pattern");
                // Matching ignores case; an unknown pattern is only logged and the previous
                // pattern is kept, unlike sirenState, which falls back to off.
                if (patternString.equalsIgnoreCase(PATTERN.alarm.name())) {
                    pattern = PATTERN.alarm;
                } else if (patternString.equalsIgnoreCase(PATTERN.alert.name())) {
                    pattern = PATTERN.alert;
                } else {
                    Log.d(TAG, "Unsupported pattern: " + patternString);
                }
            } else {
                Log.d(TAG, "Missing Parameter: pattern");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "Exception pattern");
            if (throwable.getMessage() != null) Log.e(TAG, throwable.getMessage());
        }

        //Duration
        try {
            if (device.has("duration")) {
                duration = device.getInt("duration");
            } else {
                Log.d(TAG, "Missing Parameter: duration");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "Exception duration");
            if (throwable.getMessage() != null) Log.e(TAG, throwable.getMessage());
        }

        //Type
        try {
            if (device.has("sirenType")) {
                String sirenTypeString = device.getString("sirenType");
                if (sirenTypeString.equalsIgnoreCase(SIREN_TYPE.PCM.name())) {
                    sirenType = SIREN_TYPE.PCM;
                } else if (sirenTypeString.equalsIgnoreCase(SIREN_TYPE.Tone.name())) {
                    sirenType = SIREN_TYPE.Tone;
                } else {
                    Log.d(TAG, "Unsupported sirenType: " + sirenTypeString);
                }
            } else {
                Log.d(TAG, "Missing Parameter: sirenType");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "Exception sirenType");
            if (throwable.getMessage() != null) Log.e(TAG, throwable.getMessage());
        }
    }

    /**
     * Reports online only when the parent base station's connectivity is exactly online; the
     * siren's own state field is not consulted.
     */
    @Override
    public boolean isOnline() {
        return getParentBasestation().getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online;
    }
}
