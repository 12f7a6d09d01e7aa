/*
 * Models a siren's state, volume, pattern, duration and type, kept current from property JSON
 * pushed for the device, and links an active siren to the camera that set it off. updateSirenInfo,
 * setSirenState and setTriggeredByCamera raise devicesChanged and a SIREN_CHANGE event so
 * listeners refresh. The volume, pattern, duration and type setters only store their value.
 * timestampTriggered and duration together drive the countdown in getMillisecondsLeft.
 * PropertiesEditor builds outgoing property JSON with the same keys updateSirenInfo reads.
 */
package com.torvilor.android.camera;

import android.util.Log;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SirenInfo extends ArloSmartDevice {

    private static final String TAG =  SirenInfo.class.getSimpleName();

    protected SIREN_STATE sirenState = null;
    protected int volume = 0;
    protected PATTERN pattern = null;
    protected int duration = 0;
    protected SIREN_TYPE sirenType = null;
    /**
     * null before any state is known, -1 after the siren turns off, otherwise the time in
     * milliseconds when it turned on.
     */
    protected Long timestampTriggered = null;

    /**
     * Camera whose siren-triggered flag this siren has set. Only one camera is linked at a time.
     */
    protected CameraInfo triggeredByCamera;

    protected boolean isLoading = false;

    public enum SIREN_STATE {
        on, off
    }
    public enum SIREN_TYPE {
        PCM, Tone
    }
    public enum PATTERN {
        alert, alarm
    }

    public SirenInfo() {
        super();
    }

    public SirenInfo(JSONObject info) {
        super(info);
    }

    /**
     * Gives -1 both before any state arrives and while off.
     */
    public long getTimestampTriggered() { return timestampTriggered != null ? timestampTriggered : -1L; }

    public void updateSirenInfo(JSONObject properties) {
        try {
            if (properties.has("sirenState")) {
                // Unlinks the previous trigger camera before the new state is applied; this fires
                // an event only if a camera was linked.
                setTriggeredByCamera(null);
                String rawSirenState = properties.getString("sirenState");
                // Staying -1 makes setSirenEnabledByCamera use the current time.
                long triggerTimestamp = -1; //default is "not triggered"
                if(rawSirenState.equalsIgnoreCase(SIREN_STATE.on.name())) {
                    sirenState = SIREN_STATE.on;

                    if(properties.has("timestamp"))
                    {
                        triggerTimestamp = properties.getLong("timestamp");
                        timestampTriggered = triggerTimestamp;
                    }
                    else
                    {
                        // Without a server timestamp the countdown starts now, but
                        // triggerTimestamp stays -1.
                        timestampTriggered = System.currentTimeMillis();
                    }

                    if(properties.has("sirenTrigger")) {
                        String sirenTrigger = properties.getString("sirenTrigger");

                        // Any value other than "manual" is taken as a camera id; an unknown id
                        // leaves no trigger camera.
                        if(!sirenTrigger.equalsIgnoreCase("manual"))
                        {
                            CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(sirenTrigger);
                            if (cameraInfo != null) {
                                setSirenEnabledByCamera(cameraInfo, triggerTimestamp);
                            }
                        }
                        else
                        {
                            // For a manual trigger under an LTE camera parent, the loop with break
                            // links only the first camera sharing parentId, and links none if the
                            // list is empty.
                            if(getParentBasestation()!= null && getParentBasestation().getDeviceType()== DEVICE_TYPE.lteCamera) {
                                List<CameraInfo> cameraInfos = DeviceUtils.getInstance().getDevicesByParentId(parentId, CameraInfo.class);

                                for (CameraInfo cameraInfo : cameraInfos) {
                                    setSirenEnabledByCamera(cameraInfo, triggerTimestamp);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // With no sirenTrigger key at all, the same first-camera rule applies.
                        if(getParentBasestation()!= null && getParentBasestation().getDeviceType()== DEVICE_TYPE.lteCamera) {
                            List<CameraInfo> cameraInfos = DeviceUtils.getInstance().getDevicesByParentId(parentId, CameraInfo.class);

                            for (CameraInfo cameraInfo : cameraInfos) {
                                setSirenEnabledByCamera(cameraInfo, triggerTimestamp);
                                break;
                            }
                        }
                    }

                } else if(rawSirenState.equalsIgnoreCase(SIREN_STATE.off.name())) {
                    sirenState = SIREN_STATE.off;
                    timestampTriggered = -1L;
                } else {
                    // An unknown state leaves sirenState and the timestamp as they were, though
                    // the trigger camera has already been cleared above.
                    Log.d(TAG, "Unsupported sirenState: " + rawSirenState);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable per field lets a failure in one key still let the later keys
            // parse.
            t.printStackTrace();
            Log.e(TAG, "Exception sirenState");
            if (t.getMessage() != null) {
                Log.e(TAG, t.getMessage());
            }
        }
        try {
            if(properties.has("volume")) {
                volume = properties.getInt("volume");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "Exception volume");
            if (t.getMessage() != null) {
                Log.e(TAG, t.getMessage());
            }
        }
        try {
            if (properties.has("pattern")) {
                String rawPatternState = properties.getString("pattern");
                if(rawPatternState.equalsIgnoreCase(PATTERN.alarm.name())) {
                    pattern = PATTERN.alarm;
                } else if(rawPatternState.equalsIgnoreCase(PATTERN.alert.name())) {
                    pattern = PATTERN.alert;
                } else {
                    Log.d(TAG, "Unsupported pattern: " + rawPatternState);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "Exception pattern");
            if (t.getMessage() != null) {
                Log.e(TAG, t.getMessage());
            }
        }
        try {
            if(properties.has("duration")) {
                duration = properties.getInt("duration");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "Exception duration");
            if (t.getMessage() != null) {
                Log.e(TAG, t.getMessage());
            }
        }
        try {
            if (properties.has("sirenType")) {
                String rawSirenType = properties.getString("sirenType");
                if(rawSirenType.equalsIgnoreCase(SIREN_TYPE.PCM.name())) {
                    sirenType = SIREN_TYPE.PCM;
                } else if(rawSirenType.equalsIgnoreCase(SIREN_TYPE.Tone.name())) {
                    sirenType = SIREN_TYPE.Tone;
                } else {
                    Log.d(TAG, "Unsupported sirenType: " + rawSirenType);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "Exception sirenType");
            if (t.getMessage() != null) {
                Log.e(TAG, t.getMessage());
            }
        }

        // Runs on every call, even when none of the keys were present.
        AppSingleton.getInstance().setDevicesChanged(true);
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SIREN_CHANGE, deviceId);
    }

    @Override
    public ArloSmartDevice getParent() {
        if (parentId != null){
            final SirenInfo sirenInfo = this;
            // First BaseStation whose id equals parentId, or null when there is no parentId or no
            // match.
            return (ArloSmartDevice) DeviceUtils.getInstance().getDeviceStream().select(BaseStation.class).filter((station) -> sirenInfo.parentId.equals(station.getDeviceId())).findFirst().orElse(null);
        }

        return null;
    }

    public BaseStation getParentBasestation() {
        ArloSmartDevice parentDevice = getParent();
        // Gives null unless the parent found is a BaseStation.
        if(parentDevice instanceof BaseStation) {
            return (BaseStation)parentDevice;
        } else {
            return null;
        }
    }

    public abstract boolean isOnline();

    public boolean isOn() {
        return sirenState == SIREN_STATE.on;
    }

    public SIREN_STATE getSirenState() {
        return sirenState;
    }

    public void setSirenState(SIREN_STATE sirenState) {
        this.sirenState = sirenState;

        // Turning on here starts the countdown from now; any other state marks the siren as not
        // triggered.
        if (sirenState == SIREN_STATE.on) {
            timestampTriggered = System.currentTimeMillis();
        } else {
            timestampTriggered = -1L;
        }
        // Exactly one SIREN_CHANGE fires either way, directly here or through
        // setTriggeredByCamera(null), which fires after unlinking the camera.
        if(triggeredByCamera == null) {
            AppSingleton.getInstance().setDevicesChanged(true);
            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SIREN_CHANGE, deviceId);
        } else {
            setTriggeredByCamera(null);
        }
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public PATTERN getPattern() {
        return pattern;
    }

    public void setPattern(PATTERN pattern) {
        this.pattern = pattern;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public SIREN_TYPE getSirenType() {
        return sirenType;
    }

    public void setSirenType(SIREN_TYPE sirenType) {
        this.sirenType = sirenType;
    }

    /**
     * Chained builder for outgoing properties: only keys that were set appear, and each setter
     * returns this. The enum-valued setters call name(), so their argument must be non-null.
     */
    public class PropertiesEditor {
        JSONObject json = new JSONObject();

        public PropertiesEditor setVolume(int volume) {
            try {
                json.put("volume", volume);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public PropertiesEditor setSirenState(SIREN_STATE sirenState) {
            try {
                // Writes the enum name, on or off, which updateSirenInfo accepts
                // case-insensitively when it comes back.
                json.put("sirenState", sirenState.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public PropertiesEditor setPattern(PATTERN pattern) {
            try {
                json.put("pattern", pattern.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public PropertiesEditor setDuration(int duration) {
            try {
                json.put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public PropertiesEditor setSirenType(SIREN_TYPE sirenType) {
            try {
                json.put("sirenType", sirenType.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JSONObject getJson() {
            // Returns the live object, so later setter calls still change it.
            return json;
        }
    }


    /**
     * A fresh editor on each call, so separate edits never share keys.
     */
    public PropertiesEditor edit() {
        return new PropertiesEditor();
    }

    /**
     * True once any path has set a state, including off.
     */
    public boolean isReady() {
        return sirenState != null;
    }

    public void setSirenEnabledByCamera(CameraInfo cameraInfo, long turnOnSirenTimestamp) {
        sirenState = SIREN_STATE.on;
        timestampTriggered = -1L;
        // -1 means no server timestamp, so the current time is used instead.
        if(turnOnSirenTimestamp == -1) {
            timestampTriggered = System.currentTimeMillis();
        } else {
            timestampTriggered = turnOnSirenTimestamp;
        }

        // Links the camera and fires a change event; a null camera here only unlinks the current
        // one.
        setTriggeredByCamera(cameraInfo);
    }

    public void setTriggeredByCamera(CameraInfo cameraInfo) {
        if(cameraInfo != null) {
            // Clears the previous camera's flag, so only the current camera shows as triggered by
            // this siren.
            if(triggeredByCamera != null) {
                triggeredByCamera.setSirenTriggered(false);
            }
            triggeredByCamera = cameraInfo;
            cameraInfo.setSirenTriggered(true);
            AppSingleton.getInstance().setDevicesChanged(true);
            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SIREN_CHANGE, deviceId);
        } else {
            // With null and nothing linked, no event fires.
            if(triggeredByCamera != null) {
                triggeredByCamera.setSirenTriggered(false);
                triggeredByCamera = null;
                AppSingleton.getInstance().setDevicesChanged(true);
                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SIREN_CHANGE, deviceId);
            }
        }
    }

    public CameraInfo getTriggeredByCamera() {
        return triggeredByCamera;
    }

    public Long getMillisecondsLeft() {
        if(timestampTriggered == null) return null;

        // Example: duration 30 with the siren triggered 10000 ms ago gives 20000. The result goes
        // negative once the time is up, and is a large negative number while timestampTriggered is
        // -1.
        long millisecondsLeft = duration * 1000 - (System.currentTimeMillis()-timestampTriggered);

        return millisecondsLeft;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        // Fires only on an actual change, and does not set devicesChanged.
        if(this.isLoading != isLoading) {
            this.isLoading = isLoading;
            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SIREN_CHANGE, deviceId);
        }
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities() {
        // A camera-type device uses its own model and interface version, with a fixed fallback
        // when the version is null or empty.
        if (deviceType == DEVICE_TYPE.camera) {
            final String fallback = "i000";
            return DeviceCapabilities.getDeviceCapabilities(modelId, interfaceVersion != null && !interfaceVersion.isEmpty() ? interfaceVersion : fallback);
        } else {
            // Any other type borrows its parent's capabilities, or null without a parent; the
            // parent is looked up twice.
            return getParent() != null ? getParent().getDeviceCapabilities() : null;
        }
    }
}
