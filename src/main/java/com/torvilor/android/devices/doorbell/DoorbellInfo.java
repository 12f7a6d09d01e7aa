/*
 * Models a doorbell on top of ArloSmartDevice. parsePropertiesJsonObject reads a properties JSON
 * object into fields for battery, charger, signal, mic and speaker, connection, activity,
 * notification blocking, silent mode, chime melodies and motion. It then parses version data
 * through the superclass and broadcasts a DeviceNotification to SSE listeners. Each key is read
 * only when present, so a partial update leaves the other fields as they were. Network and power
 * states are reported only while connectionState is available. The parent base station is found by
 * searching every gateway's doorbell-to-chime groups for this device's id.
 */
package com.torvilor.android.devices.doorbell;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.BatteryTech;
import com.torvilor.android.devices.enums.ChargerTech;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.state.NetworkState;
import com.torvilor.android.devices.state.NetworkStateful;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.devices.state.PowerStateful;
import com.torvilor.android.logger.Log;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that holds Doorbell properties and methods for accessing the doorbell.
 */
public class DoorbellInfo extends ArloSmartDevice implements NetworkStateful, PowerStateful {

    private static final String TAG = DoorbellInfo.class.getSimpleName();
    public static final String AUDIO_DOORBELL_MODEL_ID = "AAD1001";

    private int batteryLevel;
    private BatteryTech batteryTech;
    private ChargerTech chargerTech;
    private int signalStrength;
    private OnOff chargingState;

    /**
     * Both mute flags start true, so a doorbell whose properties never carry a "mute" value reads
     * as muted.
     */
    private boolean micMute = true;
    private int micVolume;
    private boolean speakerMute = true;
    private int speakerVolume;
    private ConnectionState connectionState;

    private boolean incomingCall;

    private boolean arloChime;
    private boolean traditionalChime;
    private IBSNotification.ActivityState activityState;

    /**
     * Only changed when a "blockNotifications" object with a "block" key is parsed; the duration
     * stays 0 until a "duration" is seen.
     */
    private boolean blockNotifications = false;
    private int blockNotificationDuration = 0;

    //Sound properties
    private Hashtable<String,ChimeMelody> melodyList;
    /**
     * Null until a properties object containing "silentMode" has been parsed.
     */
    private SilentMode silentMode;

    private boolean motionDetected = false;
    public DoorbellInfo() {
    }

    public DoorbellInfo(JSONObject object) {
        super(object);
    }


    @Override
    public void parsePropertiesJsonObject(JSONObject properties){
        // The superclass parses its shared properties first; the fields below are then filled from
        // the same object.
        super.parsePropertiesJsonObject(properties);

        // BatteryLevel
        if(properties.has("batteryLevel")) {
            try {
                batteryLevel = properties.getInt("batteryLevel");
            } catch (JSONException e) {
                //Not supported field
                e.printStackTrace();
            }
        }

        // BatteryTech
        if(properties.has("batteryTech")) {
            try {
                // The string is lowercased before valueOf because the enum constants are
                // lowercase, so "NONE" becomes "none". An unknown name throws
                // IllegalArgumentException, and the field falls back to none.
                batteryTech = BatteryTech.valueOf(
                        properties.getString("batteryTech").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                batteryTech = BatteryTech.none;
                Log.d(TAG, "Not supported batteryTech: " + properties.optString("batteryTech", "-"));
            }
        }
        // ChargerTech
        if(properties.has("chargerTech")) {
            try {
                chargerTech = ChargerTech.valueOf(
                        properties.getString("chargerTech").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                chargerTech = ChargerTech.none;
                Log.d(TAG, "Not supported chargerTech: " + properties.optString("chargerTech", "-"));
            }
        }
        // ChargingState
        if(properties.has("chargingState")) {
            try {
                chargingState = OnOff.valueOf(
                        properties.getString("chargingState").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                chargingState = OnOff.off;
                Log.d(TAG, "Not supported chargingState: " + properties.optString("chargingState", "-"));
            }
        }

        // signalStrength
        if(properties.has("signalStrength")) {
            try {
                signalStrength = properties.getInt("signalStrength");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                signalStrength = 0;
                Log.d(TAG, "Not supported signalStrength: " + properties.optInt("signalStrength", 0));
            }
        }


        // Microphone
        if (properties.has("mic")) {
            // Volume and mute each have their own try, so a bad volume value does not stop mute
            // from being read. The outer catch handles a "mic" value that is not a JSON object.
            try {
                JSONObject jsonObject = properties.getJSONObject("mic");
                try {
                    if (jsonObject.has("volume")) {
                        micVolume = jsonObject.getInt("volume");
                    }
                    else {
                        Log.d(TAG,"Missing Parameter:volume for mic");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Exception volume: " + t.getMessage());
                }

                try {
                    if (jsonObject.has("mute")) {
                        micMute = jsonObject.getBoolean("mute");
                    }
                    else {
                        Log.d(TAG,"Missing Parameter: mute for mic");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Exception mic: " + t.getMessage());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Missing Parameter: mic");
            }
        }

        // Speaker
        if (properties.has("speaker")) {
            try {
                JSONObject jsonObject = properties.getJSONObject("speaker");
                try {
                    if (jsonObject.has("volume")) {
                        speakerVolume = jsonObject.getInt("volume");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Exception volume: " + t.getMessage());
                }

                try {
                    if (jsonObject.has("mute")) {
                        speakerMute = jsonObject.getBoolean("mute");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Exception mic: " + t.getMessage());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception speaker: " + e.getMessage());
            }
        }
        else {
            Log.e(TAG, "Missing Parameter: speaker");
        }

        //connectionState
        if (properties.has("connectionState")) {
            try {
                connectionState = ConnectionState.valueOf(
                        properties.getString("connectionState").toLowerCase());
            } catch (JSONException e) {
                Log.e(TAG, "Exception connectionState: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                connectionState = ConnectionState.unavailable;
                Log.d(TAG, "Not supported connectionState: " + properties.optString("connectionState", "-"));
            }
        }

        // ActivityState
        if(properties.has("activityState")) {
            try {
                // Unlike the other enums this string is not lowercased, so it must match the
                // constant's case exactly. An unknown value only logs, and the previous
                // activityState is kept.
                activityState = IBSNotification.ActivityState.valueOf(
                        properties.getString("activityState"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Not supported activityState: " + properties.optString("activityState", "-"));
            }
        }

        // Traditional Chime
        if(properties.has("traditionalChime")) {
            try {
                traditionalChime = properties.getBoolean("traditionalChime");
            } catch (JSONException e) {
                Log.e(TAG, "Exception connectionState: " + e.getMessage());
            }
        }

        // Notifications
        if (properties.has("blockNotifications")) {
            try {
                JSONObject jsonObject = properties.getJSONObject("blockNotifications");
                // getBoolean throws when "block" is missing, which skips the duration as well and
                // leaves both fields unchanged. A missing "duration" keeps the earlier duration.
                blockNotifications = jsonObject.getBoolean("block");
                if (jsonObject.has("duration")){
                    blockNotificationDuration = jsonObject.getInt("duration");
                }

            } catch (JSONException e) {
                Log.e(TAG, "Exception connectionState: " + e.getMessage());
            }
        }

        // Silent mode
        if (properties.has("silentMode")) {
            // SilentMode receives the whole properties object because its parser looks up the
            // "silentMode" key itself. A new instance replaces the old one, so per-chime flags
            // from earlier updates are dropped.
            silentMode = new SilentMode(properties);
        }


        //Chime melodies
        if (properties.has("chimes")) {
            // A fresh table replaces the old one whenever "chimes" is present, so melodies from
            // earlier updates are discarded. If a later entry fails to parse, the table keeps only
            // the entries added before the error.
            melodyList = new Hashtable<>();
            try {
                JSONObject jsonObject = properties.getJSONObject("chimes");
                Iterator keys = jsonObject.keys();
                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    // Every key other than "traditionalChime" is taken as a chime ID whose value
                    // must be an object. For example {"abc":{"trackId":"t1","volume":5}} gives one
                    // melody with chimeID abc, track t1 and volume 5.
                    if (key.equals("traditionalChime")){
                        //ignore
                    } else {
                        JSONObject chime = jsonObject.getJSONObject(key);
                        ChimeMelody melody = new ChimeMelody(chime);
                        melody.setChimeID(key);
                        melodyList.put(key, melody);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception chimes: " + e.getMessage());
            }
        }

        // Motion detected
        if (properties.has("motionDetected")) {
            // The current value is the fallback, so a value that cannot be read as a boolean
            // leaves motionDetected unchanged.
            motionDetected = properties.optBoolean("motionDetected", motionDetected);
        }



        // Versions are parsed and listeners are notified only after every field above is updated,
        // so a listener reading this device sees the new values.
        super.parseVersionJsonObject(properties);

        sendDoorbellUpdated();
    }

    /**
     * Builds a notification that carries this device, its uniqueId and the doorbell resource
     * string, and hands it to SseUtils for delivery to listeners.
     */
    public void sendDoorbellUpdated() {
        DeviceNotification deviceNotification = new DeviceNotification();
        deviceNotification.setSmartDevice(this);
        deviceNotification.setUniqueId(uniqueId);
        deviceNotification.setResource("com.torvilor.android.RESOURCE_DOORBELL");
        SseUtils.notificateSSEListeners(deviceNotification);
    }

    @Override
    public void parseStatesJsonObject(JSONObject states) {
        // The states object is created on the first call and reused afterwards, so later calls
        // update the same DoorbellStates instead of replacing it.
        if(this.states == null) {
            this.states = new DoorbellStates(this.deviceId);
        }
        this.states.parseJsonObject(states);
    }

    @Override
    public NetworkState getNetworkState() {
        // Also returns null before any connectionState has been parsed, since the field is then
        // null and not equal to available.
        if(connectionState != ConnectionState.available)
            return null;
        return new NetworkState.LinkedToBasestation(signalStrength,null);
    }

    @Override
    public PowerState getPowerState(){
        if(connectionState != ConnectionState.available)
            return null;
        // Always reported as battery power with the last parsed level; chargingState and
        // chargerTech are not consulted.
        return new PowerState.OnBattery(batteryLevel);
    }

    public SilentMode getSilentMode() {
        return silentMode;
    }

    public void setSilentMode(SilentMode silentMode) {
        this.silentMode = silentMode;
    }

    public int getSignalStrength() {
        return signalStrength;
    }


    public boolean isMicMute() {
        return micMute;
    }

    public int getMicVolume() {
        return micVolume;
    }

    public boolean isSpeakerMute() {
        return speakerMute;
    }

    public int getSpeakerVolume() {
        return speakerVolume;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }


    public boolean isIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
    }

    public boolean isArloChime() {
        return arloChime;
    }

    public void setArloChime(boolean arloChime) {
        this.arloChime = arloChime;
    }

    public boolean isTraditionalChime() {
        return traditionalChime;
    }

    public void setTraditionalChime(boolean traditionalChime) {
        this.traditionalChime = traditionalChime;
    }

    @Override
    public TriggerState getAudioState() {
        // This device reports no audio trigger state; callers must handle null.
        return null;
    }

    @Override
    public TriggerState getMotionState() {
        // Armed unless the last properties update reported motionDetected as true.
        return motionDetected ? TriggerState.triggered: TriggerState.armed;
    }

    public boolean isBlockNotifications() {
        return blockNotifications;
    }

    public int getBlockNotificationDuration() {
        return blockNotificationDuration;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public BatteryTech getBatteryTech() {
        return batteryTech;
    }

    public ChargerTech getChargerTech() {
        return chargerTech;
    }

    public OnOff getChargingState() {
        return chargingState;
    }

    /**
     * Walks every gateway in order and returns the first one whose group list has a group for this
     * doorbell's deviceId, or null if none has. The cost grows with the number of gateways times
     * their groups.
     */
    public BaseStation getParentBasestation() {
        // Iterate over-all base stations to find the base station that has a Group associated with this doorbell
        for (BaseStation baseStation: DeviceUtils.getInstance().getGatewayDevices().toList()) {
            // Retrieve Doorbell to Chime group that has this doorbell..
            DoorbellChimesGroup doorbellChimesGroup =
                    DoorbellChimesGroup.getGroupByDoorbell(baseStation, deviceId);

            if(doorbellChimesGroup != null) {
                return baseStation;
            }
        }

        return null;
    }

    public boolean isUpdateInProgress() {
        // A null activityState, before any has been parsed, counts as no update in progress.
        return activityState == IBSNotification.ActivityState.updatePending ||
                activityState == IBSNotification.ActivityState.upgradeInProgress;
    }

    public IBSNotification.ActivityState getActivityState() {
        return activityState;
    }

    public Collection<ChimeMelody> getChimesMelodies() {
        // Returns the table's live values view, so a later parse, which replaces the table, is not
        // reflected in a view obtained earlier. It is null until a properties object with "chimes"
        // has been parsed.
        if(melodyList != null) {
            return melodyList.values();
        }
        else {
            return null;
        }
    }

    /**
     * A non-static inner class, so it can only be created through a DoorbellInfo instance. The
     * chimeID is set by the caller after construction, and the title is set only through setTitle.
     */
    public class ChimeMelody {
        private String chimeID;
        private String title;
        private String trackID;
        private int volume;

        public ChimeMelody(JSONObject melodyJSON) {
            parseJsonObject(melodyJSON);
        }

        public void parseJsonObject(JSONObject melodyObject) {
            try {
                // trackId and volume are read only when present, so volume stays 0 otherwise. If
                // reading trackId throws, volume is not read.
                if (melodyObject.has("trackId")) {
                    trackID = melodyObject.getString("trackId");
                }
                if (melodyObject.has("volume")) {
                    volume = melodyObject.getInt("volume");
                }

            } catch (JSONException e) {
                Log.e(TAG, "Exception ChimeMelody: " + e.getMessage());
            }
        }

        public String getChimeID() {
            return chimeID;
        }

        public void setChimeID(String chimeID) {
            this.chimeID = chimeID;
        }

        public String getTrackID() {
            return trackID;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getVolume() {
            return volume;
        }
    }

    /**
     * Expects the enclosing object that contains a "silentMode" key, not the inner silentMode
     * object itself. Flags that are absent stay false.
     */
    public class SilentMode{
        private boolean isActive = false;
        private boolean isCall = false;
        private Hashtable<String, Boolean> chimes = new Hashtable<>();

        public SilentMode(JSONObject silentModeObject) {
            parseJsonObject(silentModeObject);
        }

        public void parseJsonObject(JSONObject silentMode) {
            try {
                if (silentMode.has("silentMode")) {
                    JSONObject jsonObject = silentMode.getJSONObject("silentMode");
                    if (jsonObject.has("active")) {
                        isActive = jsonObject.getBoolean("active");
                    }
                    if (jsonObject.has("call")) {
                        isCall = jsonObject.getBoolean("call");
                    }
                    if (jsonObject.has("chimes")) {
                        JSONObject chimesJsonObject = jsonObject.getJSONObject("chimes");
                        Iterator keys = chimesJsonObject.keys();
                        while( keys.hasNext() ) {
                            String key = (String)keys.next();
                            // Each chime value must be readable as a boolean. A bad value throws
                            // and ends the loop, keeping the entries already added. Entries are
                            // added to the existing table, so calling this again on the same
                            // instance merges chime keys.
                            boolean mode = chimesJsonObject.getBoolean(key);
                            chimes.put(key, mode);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception silentMode: " + e.getMessage());
            }
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }

        public boolean isCall() {
            return isCall;
        }

        public void setCall(boolean call) {
            isCall = call;
        }

        public Hashtable<String, Boolean> getChimes() {
            return chimes;
        }

        /**
         * Replaces the table reference; getChimes returns the live table, so changes made by
         * callers affect this object.
         */
        public void setChimes(Hashtable<String, Boolean> chimes) {
            this.chimes = chimes;
        }
    }

}
