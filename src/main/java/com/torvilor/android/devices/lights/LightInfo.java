/*
 * Holds the state of a light device and fills it from a JSON properties object.
 * parsePropertiesJsonObject lets the superclass parse first, then reads each known key only when
 * it is present. It lowercases enum names, falls back to a fixed enum value when a name is not
 * recognised, and turns "0x" hex colour strings into Android colour ints. It then has the
 * superclass parse version fields and finally passes this device to the SSE listeners through
 * sendLightUpdated. Derived views such as power state, charger connection and update progress are
 * computed from the fields when asked for, and getMultiJson writes the colours back in the hex
 * form the parser reads.
 */
package com.torvilor.android.devices.lights;

import android.graphics.Color;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.enums.BatteryTech;
import com.torvilor.android.devices.enums.ChargerTech;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.devices.state.PowerStateful;
import com.torvilor.android.logger.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightInfo extends ArloSmartDevice implements PowerStateful {

    /**
     * Tag for the Log.d messages written when a parsed enum name is not supported.
     */
    private static final String TAG = LightInfo.class.getSimpleName();

    public static final String LIGHT_MODEL_ID = "AL1101";
    /**
     * Starting value of motionSetupModeSensitivity, kept until a parsed or set value replaces it.
     */
    public static final int DEFAULT_SENSITIVITY_VALUE = 80;
    public static final int PREVIEW_SECONDS = 10;

    private String mUUID = "";
    private String mAuthCode = "";
    private ColorMode colorMode;
    private Pattern pattern;
    /**
     * singleColor and color1 to color3 hold ARGB ints produced by Color.parseColor; they stay 0
     * until a colour is parsed or set.
     */
    private int singleColor;
    private int color1;
    private int color2;
    private int color3;
    /**
     * Read from the nested "multi" object and written back next to the colours by getMultiJson.
     */
    private int cycle;
    private int duration;
    private Flash flash;
    private int brightness;
    private int batteryLevel;
    private BatteryTech batteryTech;
    private ChargerTech chargerTech;
    private OnOff chargingState;
    private boolean isChargeNotificationLedEnabled;
    private OnOff lampState;
    private boolean isMotionDetected;
    private long sleepTime;
    private long sleepTimeRel;
    /**
     * Boxed so it stays null until a "manual" key is parsed, letting callers of isManualLight tell
     * "unknown" apart from false.
     */
    private Boolean isManualLight;
    /**
     * Starts as connecting, and getPowerState returns null for every state except available.
     */
    private ConnectionState connectionState = ConnectionState.connecting;
    private boolean isLowBatteryAlertEnabled;
    /**
     * Null until a "recipients" array is parsed; each parse replaces the whole set rather than
     * adding to it.
     */
    private Set<String> lowBatteryAlertRecipients;
    private IBSNotification.ActivityState activityState;
    private boolean isRangeFinderTestEnabled;
    /**
     * Stays -1 until an "alsSensitivity" value is parsed or set.
     */
    private int alsSensitivity = -1;
    private int motionSetupModeSensitivity =  DEFAULT_SENSITIVITY_VALUE;
    private boolean motionSetupModeEnabled = false;

    public String getUUID() {
        return mUUID;
    }

    public void setUUID (String UUID) {
        this.mUUID = UUID;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public void setAuthCode(String authCode) {
        mAuthCode = authCode;
    }

    /**
     * Updates this object in place: a key that is absent leaves the previous value untouched, and
     * a JSONException from a wrongly typed value is only printed, so that field also keeps its old
     * value. The listeners are notified at the end whether or not any key matched.
     */
    public void parsePropertiesJsonObject(JSONObject jsonObject) {
        super.parsePropertiesJsonObject(jsonObject);

        // Enum names are matched after lowercasing, so "MULTI" gives multi; a name that does not
        // match any constant sets single and logs the raw value.
        if (jsonObject.has("colorMode"))
            try {
                colorMode = ColorMode.valueOf(jsonObject.getString("colorMode").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                colorMode = ColorMode.single;
                Log.d(TAG, "Not supported colorMode: " + jsonObject.optString("colorMode", "-"));
            }

        // The whole lookup sits inside a catch of Throwable, so any failure reading this key keeps
        // the current sensitivity.
        try {
            if (jsonObject.has("motionSetupModeSensitivity")){
                motionSetupModeSensitivity = jsonObject.getInt("motionSetupModeSensitivity");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // An unknown pattern name falls back to flood.
        if (jsonObject.has("pattern"))
            try {
                pattern = Pattern.valueOf(jsonObject.getString("pattern").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                pattern = Pattern.flood;
                Log.d(TAG, "Not supported pattern: " + jsonObject.optString("pattern", "-"));
            }

        // The "0x" prefix is swapped for "#" so Color.parseColor accepts it: "0xFF8000" becomes
        // "#FF8000", giving 0xFFFF8000, with full alpha added for six-digit input.
        if (jsonObject.has("single"))
            try {
                singleColor = Color.parseColor(jsonObject.getString("single").replace("0x", "#"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // Inside "multi", each colour and the cycle are read only when present, so a partial
        // object updates only the fields it carries.
        if (jsonObject.has("multi"))
            try {
                JSONObject multiColour = jsonObject.getJSONObject("multi");
                if (multiColour.has("color1"))
                    try {
                        color1 = Color.parseColor(multiColour.getString("color1").replace("0x", "#"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                if (multiColour.has("color2"))
                    try {
                        color2 = Color.parseColor(multiColour.getString("color2").replace("0x", "#"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                if (multiColour.has("color3"))
                    try {
                        color3 = Color.parseColor(multiColour.getString("color3").replace("0x", "#"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                if (multiColour.has("cycle"))
                    try {
                        cycle = multiColour.getInt("cycle");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (jsonObject.has("duration"))
            try {
                duration = jsonObject.getInt("duration");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // An unknown flash name falls back to off.
        if (jsonObject.has("flash"))
            try {
                flash = Flash.valueOf(jsonObject.getString("flash").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                flash = Flash.off;
                Log.d(TAG, "Not supported flash: " + jsonObject.optString("flash", "-"));
            }

        if (jsonObject.has("brightness"))
            try {
                brightness = jsonObject.getInt("brightness");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (jsonObject.has("batteryLevel"))
            try {
                batteryLevel = jsonObject.getInt("batteryLevel");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // An unknown battery technology falls back to none.
        if (jsonObject.has("batteryTech"))
            try {
                batteryTech = BatteryTech.valueOf(jsonObject.getString("batteryTech").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                batteryTech = BatteryTech.none;
                Log.d(TAG, "Not supported batteryTech: " + jsonObject.optString("batteryTech", "-"));
            }

        // An unknown charger technology falls back to none, which isConnectedToPowerSource then
        // reports as false.
        if (jsonObject.has("chargerTech"))
            try {
                chargerTech = ChargerTech.valueOf(jsonObject.getString("chargerTech").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                chargerTech = ChargerTech.none;
                Log.d(TAG, "Not supported chargerTech: " + jsonObject.optString("chargerTech", "-"));
            }

        // An unknown charging state falls back to off; lampState below does the same.
        if (jsonObject.has("chargingState"))
            try {
                chargingState = OnOff.valueOf(jsonObject.getString("chargingState").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                chargingState = OnOff.off;
                Log.d(TAG, "Not supported chargingState: " + jsonObject.optString("chargingState", "-"));
            }

        if (jsonObject.has("chargeNotificationLedEnable"))
            try {
                isChargeNotificationLedEnabled = jsonObject.getBoolean("chargeNotificationLedEnable");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (jsonObject.has("lampState"))
            try {
                lampState = OnOff.valueOf(jsonObject.getString("lampState").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                lampState = OnOff.off;
                Log.d(TAG, "Not supported lampState: " + jsonObject.optString("lampState", "-"));
            }

        // Both sleep values are stored exactly as received, with no conversion between them.
        if (jsonObject.has("sleepTimeRel"))
            try {
                sleepTimeRel = jsonObject.getLong("sleepTimeRel");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (jsonObject.has("sleepTime"))
            try {
                sleepTime = jsonObject.getLong("sleepTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (jsonObject.has("manual"))
            try {
                isManualLight = jsonObject.getBoolean("manual");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (jsonObject.has("motionDetected"))
            try {
                isMotionDetected = jsonObject.getBoolean("motionDetected");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // An unknown connection state becomes unavailable, which makes getPowerState return null.
        if (jsonObject.has("connectionState"))
            try {
                connectionState = ConnectionState.valueOf(jsonObject.getString("connectionState").toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                connectionState = ConnectionState.unavailable;
                Log.d(TAG, "Not supported connectionState: " + jsonObject.optString("connectionState", "-"));
            }

        // The nested alert object is handed to parseJSONLowBatteryAlert, which reads its own
        // optional keys.
        if (jsonObject.has("lowBatteryAlert"))
            try {
                JSONObject lowBatteryAlert = jsonObject.getJSONObject("lowBatteryAlert");
                parseJSONLowBatteryAlert(lowBatteryAlert);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // Unlike the other enums, this name is matched without lowercasing, and an unknown name
        // only logs and leaves the previous activityState in place.
        if (jsonObject.has("activityState"))
            try {
                activityState = IBSNotification.ActivityState.valueOf(jsonObject.getString("activityState"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Not supported activityState: " + jsonObject.optString("activityState", "-"));
            }

        if (jsonObject.has("alsSensitivity"))
            try {
                alsSensitivity = jsonObject.getInt("alsSensitivity");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // Guarded by a catch of Throwable like the sensitivity above, so a failure keeps the
        // current flag.
        try {
            if (jsonObject.has("motionSetupModeEnabled")){
                motionSetupModeEnabled = jsonObject.getBoolean("motionSetupModeEnabled");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Version fields are parsed after the light's own fields and before the notification, so
        // listeners reading this object see both.
        super.parseVersionJsonObject(jsonObject);

        // Sent last, so a listener receiving this device reads the values from this parse.
        sendLightUpdated();
    }

    /**
     * Reads the optional "enabled" flag and "recipients" list; either key may be missing, and the
     * other is still parsed.
     */
    private void parseJSONLowBatteryAlert(JSONObject lowBatteryAlert) {
        if (lowBatteryAlert.has("enabled"))
            try {
                isLowBatteryAlertEnabled = lowBatteryAlert.getBoolean("enabled");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (lowBatteryAlert.has("recipients"))
            try {
                JSONArray lowBatteryAlertRecipientsJSON = lowBatteryAlert.getJSONArray("recipients");
                // The received list replaces the previous set, so an empty array leaves an empty
                // set, and repeated addresses collapse into one entry.
                Set<String> recipients = new HashSet<>();
                for (int i = 0; i < lowBatteryAlertRecipientsJSON.length(); i++) {
                    recipients.add(lowBatteryAlertRecipientsJSON.getString(i));
                }
                lowBatteryAlertRecipients = recipients;
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Wraps this device, its uniqueId and the light resource string in a DeviceNotification and
     * hands it to SseUtils for the registered listeners. It is public, so code that changes state
     * through the setters can broadcast the same way the parser does.
     */
    public void sendLightUpdated() {
        DeviceNotification deviceNotification = new DeviceNotification();
        deviceNotification.setSmartDevice(this);
        deviceNotification.setUniqueId(uniqueId);
        deviceNotification.setResource("com.torvilor.android.RESOURCE_LIGHT");

        SseUtils.notificateSSEListeners(deviceNotification);
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public int getSingleColor() {
        return singleColor;
    }

    public void setSingleColor(int singleColor) {
        this.singleColor = singleColor;
    }

    /**
     * Indexes 1 and 2 pick those colours; 3 and any other index, such as 0 or 4, return color3.
     */
    public int getColor(int i) {
        switch (i) {
            case 1:
                return color1;

            case 2:
                return color2;

            case 3:
            default:
                return color3;
        }
    }

    /**
     * Only indexes 1 to 3 change a colour; any other index leaves all three unchanged.
     */
    public void setColor(int i, int color) {
        switch (i) {
            case 1:
                this.color1 = color;
                break;

            case 2:
                this.color2 = color;
                break;
            case 3:
                this.color3 = color;
                break;
        }
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public BatteryTech getBatteryTech() {
        return batteryTech;
    }

    public void setBatteryTech(BatteryTech batteryTech) {
        this.batteryTech = batteryTech;
    }

    public ChargerTech getChargerTech() {
        return chargerTech;
    }

    public void setChargerTech(ChargerTech chargerTech) {
        this.chargerTech = chargerTech;
    }

    public OnOff getChargingState() {
        return chargingState;
    }

    public void setChargingState(OnOff chargingState) {
        this.chargingState = chargingState;
    }

    public boolean isChargeNotificationLedEnabled() {
        return isChargeNotificationLedEnabled;
    }

    public void setChargeNotificationLedEnabled(boolean chargeNotificationLedEnabled) {
        isChargeNotificationLedEnabled = chargeNotificationLedEnabled;
    }

    public OnOff getLampState() {
        return lampState;
    }

    public void setLampState(OnOff lampState) {
        this.lampState = lampState;
    }

    public boolean isMotionDetected() {
        return isMotionDetected;
    }

    public void setMotionDetected(boolean motionDetected) {
        isMotionDetected = motionDetected;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isLowBatteryAlertEnabled() {
        return isLowBatteryAlertEnabled;
    }

    public void setLowBatteryAlertEnabled(boolean lowBatteryAlertEnabled) {
        isLowBatteryAlertEnabled = lowBatteryAlertEnabled;
    }

    public Set<String> getLowBatteryAlertRecipients() {
        return lowBatteryAlertRecipients;
    }

    public void setLowBatteryAlertRecipients(Set<String> lowBatteryAlertRecipients) {
        this.lowBatteryAlertRecipients = lowBatteryAlertRecipients;
    }

    public int getAlsSensitivity() {
        return alsSensitivity;
    }

    public void setAlsSensitivity(int alsSensitivity) {
        this.alsSensitivity = alsSensitivity;
    }

    /**
     * Masks off the alpha byte and prints six uppercase hex digits, so 0xFFFF8000 becomes
     * "0xFF8000". This is the same "0x" form the parser reads, but any alpha below full is lost,
     * and a reparse yields an opaque colour.
     */
    public JSONObject getMultiJson() {
        JSONObject multiColour = new JSONObject();
        try {
            multiColour.put("color1", String.format("0x%06X", (0xFFFFFF & color1)));
            multiColour.put("color2", String.format("0x%06X", (0xFFFFFF & color2)));
            multiColour.put("color3", String.format("0x%06X", (0xFFFFFF & color3)));
            multiColour.put("cycle", cycle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return multiColour;
    }

    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    public long getSleepTimeRel() {
        return sleepTimeRel;
    }

    public void setSleepTimeRel(long sleepTimeRel) {
        this.sleepTimeRel = sleepTimeRel;
    }

    /**
     * Returns null when no charger technology has been parsed or set, false for none, and true for
     * every other value.
     */
    public Boolean isConnectedToPowerSource() {
        return chargerTech == null ? null : chargerTech != ChargerTech.none;
    }

    public boolean isRangeFinderTestEnabled() {
        return isRangeFinderTestEnabled;
    }

    public Boolean isManualLight() {
        return isManualLight;
    }

    public void setRangeFinderTestEnabled(boolean rangeFinderTestEnabled) {
        isRangeFinderTestEnabled = rangeFinderTestEnabled;
    }

    /**
     * True only for updatePending or upgradeInProgress; a null activityState gives false.
     */
    public boolean isUpdateInProgress() {
        return activityState == IBSNotification.ActivityState.updatePending || activityState == IBSNotification.ActivityState.upgradeInProgress;
    }

    public boolean isUpdateAvailable() {
        return false;
    }

    /**
     * True only when the parent is a BridgeInfo that reports a device update; any other parent, or
     * none, gives false.
     */
    public boolean isBridgeUpdateInProgress() {
        return getParent() != null && getParent() instanceof BridgeInfo && ((BridgeInfo) getParent()).isDeviceUpdating();
    }

    @Override
    public PowerState getPowerState() {
        // Battery and charger values are ignored unless the device is available, so callers get
        // null while it is connecting or unavailable.
        if (connectionState != ConnectionState.available) return null;
        return PowerState.calculate(batteryTech, batteryLevel, chargerTech, chargingState);
    }

    public IBSNotification.ActivityState getActivityState() {
        return activityState;
    }

    public void setActivityState(IBSNotification.ActivityState activityState) {
        this.activityState = activityState;
    }

    @Override
    public TriggerState getMotionState() {
        // A detected-motion flag forces triggered; otherwise the superclass decides.
        return isMotionDetected ? TriggerState.triggered : super.getMotionState();
    }

    /**
     * Boxed for callers, but never null because the field is a primitive.
     */
    public Integer getMotionSetupModeSensitivity() {
        return motionSetupModeSensitivity;
    }

    public void setMotionSetupModeSensitivity(int motionSetupModeSensitivity) {
        this.motionSetupModeSensitivity = motionSetupModeSensitivity;
    }

    public boolean getMotionSetupModeEnabled() {
        return motionSetupModeEnabled;
    }

    public void setMotionSetupModeEnabled(boolean motionSetupModeEnabled) {
        this.motionSetupModeEnabled = motionSetupModeEnabled;
    }

    /**
     * Constant names are lowercase to match the lowercased strings that parsePropertiesJsonObject
     * passes to valueOf.
     */
    public enum ColorMode {
        white,
        single,
        multi
    }

    public enum Pattern {
        flood,
        spot
    }

    /**
     * Each speed carries a value exposed by getDuration: off 0, slow 1000 and fast 500, so fast is
     * half of slow.
     */
    public enum Flash {
        off(0L),
        slow(1000L),
        fast(500L);

        private long duration;

        Flash(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }
    }
}
