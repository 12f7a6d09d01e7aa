/*
 * Holds the client-side state of one camera and derives its display and control status from that
 * state. parseDatabaseJsonObject fills the top-level fields from a stored device record, and
 * parsePropertiesJsonObject hands live status JSON to the inner PropertiesData parser.
 * onBSNotification applies single-field updates from notifications. Many changes end in
 * sendCameraUpdated, which wraps the camera registered in DeviceUtils in a DeviceNotification and
 * passes it to the SSE listeners. The query methods (trigger, power, network and storage state,
 * and streaming readiness) combine PropertiesData, DeviceCapabilities and the parent BaseStation,
 * which is looked up by parentId on every call. Thumbnails use two drawables, each under its own
 * lock, with a disk cache fallback and loading through CameraImageUtils; local streaming hosts
 * come from JMDNS or NSD discovery.
 */
package com.torvilor.android.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.camera.SensorConfig.SENSOR_TYPE;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.DeviceCapabilities.AutoStreamOption;
import com.torvilor.android.capabilities.DeviceCapabilities.SpotlightAnimation;
import com.torvilor.android.capabilities.DeviceCapabilities.SpotlightMode;
import com.torvilor.android.capabilities.DeviceCapabilities.SpotlightStreaming;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IBSNotification.ConnectionState;
import com.torvilor.android.communication.ISErverRequestResponse;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.local.DeviceMessaging;
import com.torvilor.android.communication.local.JMDNSUtils;
import com.torvilor.android.communication.local.LocalConnection;
import com.torvilor.android.communication.local.LocalServiceDiscoveryListener;
import com.torvilor.android.communication.local.LocalServiceInfo;
import com.torvilor.android.communication.local.NsdUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.state.NetworkState;
import com.torvilor.android.devices.state.NetworkStateful;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.devices.state.PowerStateful;
import com.torvilor.android.devices.state.StorageState;
import com.torvilor.android.devices.state.StorageStateful;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.mvno.ArloMobileStatistics;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.pushtotalk.PushToTalkData;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.local.LocalStreamingUtils;
import com.torvilor.android.timeline.TimelineDayEvents;
import com.torvilor.android.timeline.TimelineDayPlaylists;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.CameraImageUtils;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object holding camera information.
 * */
public class CameraInfo extends ArloSmartDevice implements OnDeviceCapabilitiesReadyListener, Serializable, PowerStateful, NetworkStateful, StorageStateful {

    /**
     * These model identifiers are compared against modelId, mostly with equalsIgnoreCase, by
     * isWired, canStreamLocal, isCVRSupported, shouldDisplayCVR, isLocalStreamingPossible and the
     * TCP transport methods, so a model check here changes several capability answers at once.
     */
    public static final String ARLOBABY_CAMERA_MODEL_ID = "ABC1000";
    public static final String GEN3_CAMERA_MODEL_ID = "VMC3030";
    public static final String GEN4_CAMERA_MODEL_ID = "VMC4030";
    public static final String GEN4_PLUS_CAMERA_MODEL_ID = "VMC4030p";
    public static final String GEN5_CAMERA_MODEL_ID = "VMC5040";
    public static final String LTE_CAMERA_MODEL_ID = "VML4030";

    /**
     * These are the values stored in PropertiesData.nightVisionMode. getNightVisionModeBoolean
     * tests only for NIGHT_VISION_MODE_ON, so any other stored integer, including
     * NIGHT_VISION_MODE_OFF, reads as off.
     */
    public static final int NIGHT_VISION_MODE_ON = 1;
    public static final int NIGHT_VISION_MODE_OFF = 2;
    /**
     * Nothing in this class applies this limit: the zone parsing in PropertiesData stores every
     * entry of the received zones array.
     */
    public static final int MAX_ACTIVITY_ZONES = 3;

    /**
     * This is the starting value of PropertiesData.motionSetupModeSensitivity, kept until a
     * "motionSetupModeSensitivity" key arrives in a status object.
     */
    public static final int DEFAULT_SENSITIVITY_VALUE = 80;

    /**
     * Both inner classes use this shared tag for their log output as well, so all camera parsing
     * messages are grouped under one tag.
     */
    private static String TAG_LOG = "com.torvilor.android.camera.CameraInfo";

    /**
     * The constant name forms the suffix of the disk cache key. For example, deviceId "ABC" gives
     * "ABC/lastImage" or "ABC/snapshot", so renaming a constant orphans every cached bitmap.
     */
    public enum IMAGE_TYPE {
        lastImage, snapshot
    }

    public enum StopAction {timeout, triggerEndDetected}

    /**
     * The name of each constant becomes the wrapping key in Alert.getJSONObject. The names match
     * the "lowBatteryAlert" and "lowSignalAlert" keys that PropertiesData parses into its two
     * Alert fields.
     */
    public enum CAMERA_ALERT implements Serializable {lowBatteryAlert, lowSignalAlert}

    /**
     * PropertiesData starts at unknown and moves to on or off only after a "smartTracking" key has
     * been seen. After that it never returns to unknown.
     */
    public enum SMART_TRACKING implements Serializable {on, off, unknown}

    /**
     * The value is parsed with valueOf from the "bestLocalLiveStreaming" string, so only the exact
     * names "on" and "off" are accepted. Any other string throws and leaves the previous value.
     */
    public enum BEST_LOCAL_STREAMING implements Serializable {on, off}

    /**
     * The "mode" string inside the "nightLight" object is parsed with valueOf. isBreathModeEnabled
     * is true only for rainbow, and a null mode makes isNightLightReady false.
     */
    public enum NIGHTLIGHT_MODE implements Serializable{rgb, temperature, rainbow}

    /**
     * The mode is parsed by valueOf from the "videoMode" string. An unrecognised name throws
     * IllegalArgumentException, the surrounding catch logs it, and the previous mode stays.
     */
    public enum VIDEO_MODE implements Serializable {superWide, wide, full}

    /**
     * The mode is parsed by valueOf from the "hdr" string, with the same rule: an unknown name
     * keeps the previous value.
     */
    public enum HDR implements Serializable {auto, on, off}

    public enum SMART_FEATURES implements Serializable {
        /**
         * Person detection
         */
        personDetection,
        /**
         * Vehicle detection
         */
        vehicleDetection,
        /**
         * Animal detection
         */
        animalDetection,
        /**
         * Package detection
         */
        packageDetection,
        /**
         * Smoke alarm/CO alarm detection
         */
        smokeCOAlarm,
        /**
         * License plate detection
         * (aka alpr)
         */
        licensePlateDetection,
        /**
         * Glass break detection
         */
        glassBreakDetection,

        /**
         * Detect other video objects
         */
        otherVideo,

        /**
         * Detect other audio objects
         */
        otherAudio
    }

    /**
     * supported analytics objects
     */
    public enum ANALYTICS_OBJECT implements Serializable {
        /**
         * person, animal and vehicle use the default getFeedbackName below. The other four
         * constants override it with a fixed string.
         */
        person,
        animal,
        vehicle,
        smokeAlarm {
            @Override
            public String getFeedbackName() {
                return "smokeCOAlarm";
            }
        },
        /**
         * otherAudio and otherMotion both return "Other", so once mapped to a feedback string the
         * two can no longer be told apart.
         */
        otherAudio {
            @Override
            public String getFeedbackName() {
                return "Other";
            }
        },
        otherMotion {
            @Override
            public String getFeedbackName() {
                return "Other";
            }
        },
        packages {
            @Override
            public String getFeedbackName() {
                return "Package";
            }
        };

        /**
         * Translate analytics object enum to string used in feedback
         *
         * @return one of feedback string when submitting feedback
         * */
        public String getFeedbackName() {
            // The default derives the feedback string from the constant name through
            // VuezoneModel.capitalizeFirstChar. Renaming a constant therefore changes the string
            // sent in feedback.
            return VuezoneModel.capitalizeFirstChar(this.name());
        }
    }

    private String stream = null;

    /**
     * cvrEnabled is loaded from the stored record in parseDatabaseJsonObject and changed only by
     * setCVREnabled. No notification is sent from here.
     */
    private boolean cvrEnabled = false;
    private String firmwareVersion = null;
    private String requiredFirmware;
    /**
     * This is epoch milliseconds. The default of 0 makes getMsecondsPeriodOfInactivity return the
     * whole current time, so getStringTimeOfLastActivity reports the days form until a timestamp
     * is set.
     */
    private long utcLastCameraTimestamp = 0;
    /**
     * The URL is set from the stored record and from mediaUploadNotification messages.
     * getLastImageDrawable compares it with the key of the cached image to decide whether to start
     * a reload.
     */
    private String presignedLastImageUrl = null;
    private String presignedSnapshotUrl = null;
    /**
     * The flag starts true. Callers may clear it, and countDownDelayForPlayAvailable sets it back
     * to true after a delay.
     */
    private boolean bPlayAvailable = true;
    private boolean bLocalRecodingActive = false; //local recording is active on the arloQ or arloQplus
    /**
     * The two drawables are guarded by different locks, lockLastImage and lockFullFrameSnapshot,
     * so loading one thumbnail never waits on the other.
     */
    private BitmapDrawable lastImageDrawable = null;
    private BitmapDrawable lastFullFrameSnapshotDrawable = null;
    /**
     * While this is true, getLastImageDrawable starts no second load. Only setLoadingLastImage
     * changes it, and that setter is not synchronized.
     */
    private Boolean isLoadingImage = false;
    private Boolean isLoadingFullFrameSnapshot = false;
    /**
     * This lock guards lastImageDrawable in the getter, setter and release methods.
     * hasLastImageDrawable reads the field without it.
     */
    private Object lockLastImage = new Object();

    /**
     * unclaimed device
     */
    private boolean bIsUnclaimed = false;

    /**
     * This is a plain flag read and written through the two accessors below. Nothing else in the
     * class consults it.
     */
    private boolean isPositionMode = false;

    public boolean isPositionMode() {
        return isPositionMode;
    }

    public void setPositionMode(boolean positionMode) {
        isPositionMode = positionMode;
    }

    /**
     * The count comes from the stored record and from mediaUploadNotification messages, and each
     * new value replaces the old one.
     */
    private int mediaObjectCount = 0;

    /**
     * setState clears the flag when the camera becomes deactivated or removed. While it is set,
     * getDevicePriorityType reports CAMERA_ACTIVE_SIREN.
     */
    private boolean isSirenTriggered = false;

    /**
     * The value is read from the stored record and returned by shouldMigrateActivityZone.
     */
    private boolean migrateActivityZone = false;

    private boolean cloudActivityZonesMigrationSuccessful = false;

    /**
     * The flag is true only when the record's "tempUnit" equals "C", ignoring case.
     */
    private boolean isCelsius = false;

    /**
     * When this is true and the statistics show 100 percent or more used, isNonStreamableState
     * blocks streaming.
     */
    private boolean isArloMobilePlan = false;

    /**
     * The threshold is a usage percentage loaded from "arloMobilePlanThreshold". The default of 0
     * stays until a record provides one.
     */
    private int mArloMobilePlanThreshold = 0;

    /**
     * setArloMobileStatistics replaces the statistics and notifies listeners with a dedicated
     * resource string.
     */
    private ArloMobileStatistics mArloMobileStatistics = null;

    /**
     * The flag is kept in memory only. Unlike the two flags below, it is not written by
     * getPropertiesJSON.
     */
    private boolean wasArloMobileThresholdNotificationDismissed = false;

    /**
     * This flag and the next are written by getPropertiesJSON and restored by
     * parseCachedProperties, so a dismissal survives a reload from the cache.
     */
    private boolean wasCVRZonesNotAvailableNotificationDismissed = false;

    private boolean wasArloSmartCloudActivityZonesNotAvailableDismissed = false;

    /** prevent showing fault charger message again */
    private boolean wasFaultChargerMessageDismissed = false;
    /* populated on demand */
    private RuleOverridden mOverriddenRule = null;

    /**
     * The data is held for other components through a plain getter and setter.
     */
    private PushToTalkData pushToTalkData;

    /**
     * This is set by callers when the user stops a stream and read back through wasStreamStopped.
     */
    private boolean wasStreamStopped = false;

    /**
     * The map is created lazily and keyed by TimelineDayEvents.getDate(). A second entry with the
     * same date replaces the first.
     */
    private HashMap<String, TimelineDayEvents> mapTimelineEvents;

    /**
     * The map is created lazily and keyed by TimelineDayPlaylists.getDate(), with the same
     * replace-on-duplicate rule.
     */
    private HashMap<String, TimelineDayPlaylists> mapTimelinePlaylists;

    /**
     * The value stays null until setQuickStreamMode, getQuickStreamMode or
     * onDeviceCapabilitiesReady fills it from the capabilities' auto-stream default.
     */
    private AutoStreamOption quickStreamMode; //from DeviceCapabilities

    /**
     * This sets the migration flag directly. A later parseDatabaseJsonObject that carries
     * "migrateActivityZone" overwrites it.
     */
    public void setMigrateActivityZone(boolean migrateActivityZone) {
        this.migrateActivityZone = migrateActivityZone;
    }

    /**
     * This replays the other camera's raw stored record through parseDatabaseJsonObject. Keys
     * missing from that record keep this camera's current values, and this.jsonObject then refers
     * to the other camera's object. The merge also runs discovery and notification like any parse.
     */
    public void mergeCamera(CameraInfo camera) {
        parseDatabaseJsonObject(camera.jsonObject);
    }

    @Override
    public void parseDatabaseJsonObject(JSONObject jsonObject) {
        super.parseDatabaseJsonObject(jsonObject);
        this.jsonObject = jsonObject;

        // Each key is read in its own try block, so one malformed value is logged and skipped
        // without stopping the rest. A missing key leaves the field unchanged.
        try {
            if (jsonObject.has("migrateActivityZone")) {
                migrateActivityZone = jsonObject.getBoolean("migrateActivityZone");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e(TAG_LOG, "Exception migrateActivityZone");
            if (ex.getMessage() != null) {
                Log.e(TAG_LOG, ex.getMessage());
            }
        }

        try {
            if (jsonObject.has("cvrEnabled")) {
                cvrEnabled = jsonObject.getBoolean("cvrEnabled");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e(TAG_LOG, "Exception cvrEnabled");
            if (ex.getMessage() != null) {
                Log.e(TAG_LOG, ex.getMessage());
            }
        }

        try {
            if (jsonObject.has("firmwareVersion")) {
                firmwareVersion = jsonObject.getString("firmwareVersion");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e(TAG_LOG, "Exception firmwareVersion");
            if (ex.getMessage() != null) {
                Log.e(TAG_LOG, ex.getMessage());
            }
        }

        // ArloQ cameras without a parent act as their own parent
        if (parentId == null && (deviceType == DEVICE_TYPE.arloq || deviceType == DEVICE_TYPE.arloqs)) {
            // With this fallback getBasestationSerial returns the camera's own deviceId, and
            // getParent then searches for a BaseStation carrying that id.
            parentId = deviceId;
        }

        try {
            // isNull is true both for a missing key and for an explicit JSON null, so a null in
            // the record never clears a URL already held.
            if (!jsonObject.isNull("presignedLastImageUrl")) {
                presignedLastImageUrl = jsonObject.getString("presignedLastImageUrl");
            }
        } catch (Throwable ex) {
            Log.e(TAG_LOG, "Failed to get last image url", ex);
        }

        try {
            // The snapshot URL follows the same rule: only a non-null string replaces the stored
            // value.
            if (!jsonObject.isNull("presignedFullFrameSnapshotUrl")) {
                presignedSnapshotUrl = jsonObject.getString("presignedFullFrameSnapshotUrl");
            }
        } catch (Throwable ex) {
            Log.e(TAG_LOG, "Failed to get full frame snapshot url", ex);
        }

        try {
            if (jsonObject.has("mediaObjectCount")) {
                // The count goes through the setter here. A missing key is logged at debug level
                // and is not treated as an error.
                setMediaObjectCount(jsonObject.getInt("mediaObjectCount"));
            } else {
                Log.d(TAG_LOG, "Missing Parameter:mediaObjectCount");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e(TAG_LOG, "Exception mediaObjectCount");
            if (ex.getMessage() != null) {
                Log.e(TAG_LOG, ex.getMessage());
            }
        }

        try {
            if (jsonObject.has("arloMobilePlan")) {
                isArloMobilePlan = jsonObject.getBoolean("arloMobilePlan");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e(TAG_LOG, "Exception arloMobilePlan");
            if (ex.getMessage() != null) {
                Log.e(TAG_LOG, ex.getMessage());
            }
        }

        try {
            if (jsonObject.has("arloMobilePlanThreshold")) {
                mArloMobilePlanThreshold = jsonObject.getInt("arloMobilePlanThreshold");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e(TAG_LOG, "Exception arloMobilePlanThreshold");
            if (ex.getMessage() != null) {
                Log.e(TAG_LOG, ex.getMessage());
            }
        }

        try {
            if (jsonObject.has("tempUnit")) {
                // For example "c" or "C" gives Celsius, and "F" or any other string gives false.
                // The flag changes only when the key is present.
                isCelsius = "C".equalsIgnoreCase(jsonObject.getString("tempUnit"));
            }
        } catch (Throwable ex) {
            Log.e(TAG_LOG, "Failed to get tempUnit", ex);
        }

        // Discovery runs only with a known deviceId, a model that needs it, and Wi-Fi up, and only
        // while the discoveryFinished field is false. discoverLocalVideo sets that field on
        // success and on failure alike, so after the first finished attempt later parses never
        // start another one here.
        if (deviceId != null && needLocalStreamingDiscovery() && NetworkUtils.getInstance().isWiFiAvailable()
                && !isLocalVideoDiscoveryFinished) {
            LocalStreamingUtils.getInstance().discoverLocalVideo(this);
        }
        // Listeners are notified after every parse, even when no field changed.
        sendCameraUpdated(null);
    }

    @Override
    public void parsePropertiesJsonObject(JSONObject jsonObject) {
        // super parses first, then PropertiesData reads the status keys, and a single update
        // notification follows.
        super.parsePropertiesJsonObject(jsonObject);
        propertiesData.parseJsonResponseObject(jsonObject);
        sendCameraUpdated(null);
    }

    /**
     * The listener receives the discovered host name, or null when discovery failed.
     */
    public interface OnLocalDiscoveryFinishedListener{
        void onLocalDiscoveryFinished(String hostName);
    }

    /**
     * discoverLocalVideo sets isLocalVideoDiscoveryRunning to keep a second discovery from
     * starting, and sets the finished flag in both of its callbacks.
     */
    private boolean isLocalVideoDiscoveryFinished = false;
    private boolean isLocalVideoDiscoveryRunning = false;
    private boolean isLocalCommandDiscoveryRunning = false;

    /**
     * Indicates whether user has clicked Not Now button on Create Activity Zone Dialog.
     * True if dialog appears second time (at least)
     */
    private boolean isActivityZoneNotNowClicked = false;

    /**
     * The flag is set by setPrivacyUpdating, which also raises a CAMERA_CHANGE data model event.
     */
    private boolean isPrivacyUpdating = false;

    private boolean isSirenDeactivated = false;

    /**
     * The flag stays false until a live connection state has been parsed or set. Until then
     * getPropertiesJSON, isOnlineForStreaming and isReadyForQuickStream fall back to the cached
     * connection state.
     */
    private boolean isCameraConnectionStateReceived = false;

    private boolean isLoadingStreamUri = false;


    /**
     * Hostname from which we will be able to get mpd
     * */
    private String hostNameVideo = null;

    /**
     * Forces UDP transport for local streaming
     */
    private boolean forceUDPLocal = false;

    /**
     * The raw record of the last parseDatabaseJsonObject call is kept as the same reference, not
     * as a copy.
     */
    JSONObject jsonObject; //for merging changes to the database/json cache

    /**
     * PropertiesData is a non-static inner class, so the instance is bound to this camera and its
     * methods read and write the camera's fields directly.
     */
    PropertiesData propertiesData = new PropertiesData();

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    /**
     * For the arloq and arloqs types without a parent, the fallback in parseDatabaseJsonObject
     * makes this the camera's own id.
     */
    public String getBasestationSerial() {
        return parentId;
    }

    public String getCameraSerial() {
        return deviceId;
    }

    public boolean getCVREnabled() {
        return cvrEnabled;
    }

    public void setCVREnabled(boolean cvrEnabled) {
        this.cvrEnabled = cvrEnabled;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public USER_ROLE getUserRoleEnum() {
        return userRole;
    }

    public long getUtcLastCameraTimestamp() {
        return utcLastCameraTimestamp;
    }

    /*
    The last seen time of the camera
    just now, in minutes, in hours or in days
     */


    public String getStringTimeOfLastActivity() {
        long secondsInActive = getMsecondsPeriodOfInactivity() / 1000;
        String result;
        if (secondsInActive < 60) { // less than minute
            result = AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_just_now);
        } else if (secondsInActive < (60 * 60)) { // less than hour
            long minuteInActive = secondsInActive / 60; // minutes
            result = String.format(AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_in_minutes), String.valueOf(minuteInActive));
        } else if (secondsInActive < (24 * 60 * 60)) {//less than day
            long hoursInActive = secondsInActive / (60 * 60); //hours
            result = String.format(AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_in_hours), String.valueOf(hoursInActive));
        } else { // more than days
            long daysInActive = secondsInActive / (24 * 60 * 60); // days
            result = String.format(AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_in_days), String.valueOf(daysInActive));
        }
        return result;
    }

    /**
     * Gets time of inactivity in miliseconds
     *
     * @return period of inactivity in miliseconds
     */
    public long getMsecondsPeriodOfInactivity() {
        // The result can be negative when the stored timestamp lies ahead of the device clock, and
        // then the "just now" branch of the caller is taken.
        long utcCurrentTimestamp = System.currentTimeMillis();
        return utcCurrentTimestamp - utcLastCameraTimestamp;
    }

    /**
     * @return TimeZone, base station cameras use the basestation's timezone
     */
    public TimeZone getActualTimeZone() {
        // Only deviceType camera uses the parent's zone; every other type uses its own
        // olsonTimeZone. TimeZone.getTimeZone returns GMT for an ID it cannot understand.
        String olsonTimeZone = null;
        if (deviceType == DEVICE_TYPE.camera && getParentBasestation() != null && getParentBasestation().getOlsonTimeZone() != null) {
            olsonTimeZone = getParentBasestation().getOlsonTimeZone();
        } else {
            olsonTimeZone = getPropertiesData().getOlsonTimeZone();
        }
        return TimeZone.getTimeZone(olsonTimeZone);
    }

    /**
     * @return OlsonTimeZone, the basestation's timezone when available
     */
    public String getActualOlsonTimeZone() {
        String olsonTimeZone = null;
        // Unlike getActualTimeZone there is no deviceType check here, so any device whose parent
        // base station reports a zone returns that zone.
        if (getParentBasestation() != null && getParentBasestation().getOlsonTimeZone() != null) {
            olsonTimeZone = getParentBasestation().getOlsonTimeZone();
        } else {
            olsonTimeZone = getPropertiesData().getOlsonTimeZone();
        }
        return olsonTimeZone;
    }

    public void setUtcLastCameraTimestamp(long utcLastCameraTimestamp) {
        // The new time is stored and then announced, so views that show "last seen" can refresh.
        this.utcLastCameraTimestamp = utcLastCameraTimestamp;
        // notify listeners about the change
        sendCameraUpdated(null);
    }

    public String getPresignedLastImageUrl() {
        return presignedLastImageUrl;
    }

    public String getPresignedSnapshotUrl() {
        return presignedSnapshotUrl;
    }

    public PropertiesData getPropertiesData() {
        return propertiesData;
    }

    public void setPropertiesData(PropertiesData propertiesData) {
        this.propertiesData = propertiesData;
    }

    /**
     * Setting lastImageDrawable
     *
     * @param lastImageDrawable BitmapDrawable
     */
    public void setLastImageDrawable(BitmapDrawable lastImageDrawable) {
        // The assignment is made under lockLastImage so that it cannot interleave with the
        // disk-cache check in getLastImageDrawable.
        synchronized (lockLastImage) {
            this.lastImageDrawable = lastImageDrawable;
        }
    }

    /**
     * Release LastImageDrawable just to effectively reclaim memory
     */
    public void releaseLastImageDrawable() {
        // Only the memory copy is dropped. The disk cache entry stays, so the next
        // getLastImageDrawable rebuilds the drawable from disk without a network load.
        synchronized (lockLastImage) {
            lastImageDrawable = null;
        }
    }

    /**
     * Gets last image drawable from memory or disk cache, starts loading a new one when needed
     *
     * @return BitmapDrawable preloaded
     */
    public BitmapDrawable getLastImageDrawable() {

        // There are three paths. With no drawable in memory, a cached bitmap is wrapped and kept.
        // With no cached bitmap either, a load starts if a URL is known, and null is returned
        // meanwhile. With a drawable present, a reload starts when the cached image key differs
        // from presignedLastImageUrl, and the older drawable is still returned until the load
        // replaces it.
        synchronized (lockLastImage) {
            if (lastImageDrawable == null) { //if lastImageDrawable is null check disk cache
                // This key must match the one hasLastImageDrawable builds and the one the image
                // cache writes under.
                String cacheKey = deviceId + "/" + IMAGE_TYPE.lastImage.name();
                Bitmap bitmap = AppSingleton.getInstance().getImageCache().getBitmapFromDiskCache(cacheKey);
                Log.e(TAG_LOG, "lastImage cached - " + bitmap);

                if (bitmap != null) {//if we have a bitmap cached update lastImageDrawable and return
                    // Keeping the wrapped bitmap in memory means the next call takes the
                    // compare-and-reload branch instead of reading the disk again.
                    lastImageDrawable = (new BitmapDrawable(AppSingleton.getInstance().getApplicationContext().getResources(), bitmap));
                } else {
                    if (presignedLastImageUrl != null && !isLoadingImage) {
                        // The loading flag is raised before the load starts, so a repeated call
                        // during the load finds isLoadingImage true and starts no duplicate.
                        setLoadingLastImage(true);
                        loadDrawable(IMAGE_TYPE.lastImage);
                    }
                }

            }else{
                String imageKey = CameraImageUtils.getInstance().getCurrentKeyForImage(this,IMAGE_TYPE.lastImage);
                //load new image only if the new image name diferent than the old one
                if((imageKey == null || !imageKey.equals(this.presignedLastImageUrl)) && !isLoadingImage) {

                    setLoadingLastImage(true);
                    loadDrawable(IMAGE_TYPE.lastImage);
                }
            }

            return lastImageDrawable;
        }

    }

    public boolean hasLastImageDrawable() {
        // The check covers memory or disk presence only; it does not decode the bitmap and does
        // not start a load.
        return lastImageDrawable != null || AppSingleton.getInstance().getImageCache().hasBitmapInDiskCache(deviceId + "/" + IMAGE_TYPE.lastImage.name());
    }

    public BitmapDrawable getLastFullFrameSnapshotDrawable() {
        // Unlike the last image, a missing snapshot is only looked up on disk; this getter never
        // starts a network load.
        synchronized (lockFullFrameSnapshot) {
            if (lastFullFrameSnapshotDrawable == null) {
                //first check if we have disk cache of this bitmaps
                String cacheKey = deviceId + "/" + IMAGE_TYPE.snapshot.name();
                Bitmap bitmap = AppSingleton.getInstance().getImageCache().getBitmapFromDiskCache(cacheKey);
                Log.e(TAG_LOG, "lastSnapshot cached - " + bitmap);
                if (bitmap != null) {//if we have a bitmap cached update lastFullFrameSnapshotDrawable and return
                    lastFullFrameSnapshotDrawable = (new BitmapDrawable(AppSingleton.getInstance().getApplicationContext().getResources(), bitmap));
                }

            }
            return lastFullFrameSnapshotDrawable;

        }
    }

    /**
     * Field initializers run in declaration order before any constructor body, so the lock exists
     * before any method can use it, even though it is declared after its first use.
     */
    private Object lockFullFrameSnapshot = new Object();

    public void setLastFullFrameSnapshotDrawable(BitmapDrawable lastFullFrameSnapshotDrawable) {
        // The assignment is made under the snapshot lock so that it does not race with the disk
        // lookup in the getter.
        synchronized (lockFullFrameSnapshot) {
            this.lastFullFrameSnapshotDrawable = lastFullFrameSnapshotDrawable;
        }
    }


    public void releaseLastFullFrameSnapshotDrawable() {
        synchronized (lockFullFrameSnapshot) {
            lastFullFrameSnapshotDrawable = null;
        }
    }

    /**
     * Each message type updates one field. This method sends no listener notification itself; only
     * the setters it calls may do so.
     */
    public void onBSNotification(IBSNotification msg) {


        // A message that names another device is ignored, while a message with no device at all is
        // applied to this camera.
        if (msg.getSmartDevice() != null && !msg.getSmartDevice().getDeviceId().equals(deviceId)) {
            return; // event for another device
        }
        if (msg.getType() == null)
            return;

        switch (msg.getType()) {

            case connectionState:
                // This goes through setConnectionState, so a change here can also notify listeners
                // and start or reset local discovery.
                getPropertiesData().setConnectionState(msg.getConnectionState());
                break;

            case error:
                if (msg.getActivityState() != null) {
                    getPropertiesData().setActivityState(msg.getActivityState());
                }
                break;

            case activityState:
                getPropertiesData().setActivityState(msg.getActivityState());
                break;

            case signalStrength:
                getPropertiesData().setSignalStrength(msg.getIntValue());
                break;

            case batteryLevel:
                getPropertiesData().setBatteryLevel(msg.getIntValue());
                break;

            case brightness:
                getPropertiesData().setBrightness(msg.getIntValue());
                break;

            case snapshotURL:
                // Both snapshot URL messages store the new URL and then start loading.
                // loadDrawable returns early unless the camera is provisioned.
                this.presignedSnapshotUrl = msg.getStringValue();
                loadDrawable(IMAGE_TYPE.snapshot);
                break;
            case presignedFullFrameSnapshotUrl:
                this.presignedSnapshotUrl = msg.getStringValue();
                loadDrawable(IMAGE_TYPE.snapshot);
                break;
            case fullFrameSnapshot:
                // Here the URL is passed straight to the loader and is not stored in
                // presignedSnapshotUrl.
                loadDrawable(IMAGE_TYPE.snapshot, msg.getStringValue());
                break;
            case mediaUploadNotification:
                // No load starts here. The next getLastImageDrawable finds that the cached key
                // differs from the new URL and reloads then.
                this.mediaObjectCount = msg.getIntValue();
                if(msg.getStringValue() != null)
                    presignedLastImageUrl = msg.getStringValue();
                break;
            case motionDetected:
                getPropertiesData().setMotionDetected(msg.getBooleanValue());
                break;
            case audioDetected:
                getPropertiesData().setAudioDetected(msg.getBooleanValue());
                break;
            case motionSetupModeEnabled:
                getPropertiesData().setMotionSetupModeEnabled(msg.getBooleanValue());
                break;
            case status:
                // The SD card status is written to the parent base station.
                getParentBasestation().setSDCardStatus(msg.getSDCardStatus());
                break;
            case spotlight:
                getPropertiesData().setSpotlightRunning(msg.getBooleanValue());
            default:
                break;
        }

    }

    public int getMediaObjectCount() {
        return mediaObjectCount;
    }

    public void setMediaObjectCount(int mediaObjectCount) {
        this.mediaObjectCount = mediaObjectCount;
    }

    @Override
    public void setState(DEVICE_STATE state) {
        if(isSirenTriggered){ //siren is reset when device is deactivated or removed
            if(state == ArloSmartDevice.DEVICE_STATE.deactivated || state == ArloSmartDevice.DEVICE_STATE.removed){
                isSirenTriggered = false;
            }
        }
        this.state = state;
        sendCameraUpdated(null);
    }

    /**
     * Get base station for camera device
     *  null if no base station
     */
    @Override
    public ArloSmartDevice getParent() {

        ArloSmartDevice basestation = null;
        if (parentId != null) {
            basestation = DeviceUtils.getInstance(). getDeviceStream()
                    .select(BaseStation.class)
                    .filter(baseStation -> parentId.equals(baseStation.getDeviceId()))
                    .findFirst()
                    .orElse(null);
        }
        return basestation;
    }

    /**
     * Whether the camera's smart features (analytics) are on.
     */
    public boolean isAnalyticsEnabled() {
        return ArloSmartUtils.isArloSmartEnabledForCamera(this);
    }

    /**
     * @return the camera's local (RTSP) streaming URL, or null while no local host is known
     */
    public String getLocalStreamingURL() {
        return StreamUtils.getInstance().getLocalStreamingUrl(this);
    }

    /**
     * Gets camera parent basestation
     *
     * @return parent basestation, null if there is no parent
     */
    public BaseStation getParentBasestation() {
        ArloSmartDevice parent = this.getParent();
        // Because getParent already selects BaseStation instances, the instanceof test acts only
        // as a null guard and a cast.
        if (parent != null && parent instanceof BaseStation) {
            return (BaseStation) parent;
        }
        return null;

    }

    /**
     * @return return true if user is camera owner
     */
    public boolean isOwnerRole() {
        // A null role makes this check and the next two false.
        return userRole != null && userRole == USER_ROLE.OWNER;
    }


    public boolean isFriendRole() {
        return userRole != null && userRole == USER_ROLE.USER;
    }


    public boolean isAdminRole() {
        return userRole != null && userRole == USER_ROLE.ADMIN;
    }


    /**
     * The answer defaults to true when there is no base station or no active mode. Otherwise it
     * comes from the active mode's recordVideo rule for this camera.
     */
    public boolean shouldCaptureVideoOnTriggerEvent() {
        BaseStation baseStation = getParentBasestation();
        if (baseStation == null) {
            return true;
        }
        BaseMode activeMode = baseStation.getActiveMode();
        if (activeMode == null) {
            return true;
        }
        return activeMode.isActionEnabled(deviceId, BaseRule.ActionProxyType.recordVideo);
    }

    @Override
    public TriggerState getAudioState() {
        DeviceCapabilities capabilities = getDeviceCapabilities();
        if (capabilities == null || !capabilities.hasAudio()) {
            return null;
        }

        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }
        // && binds tighter than ||, so this reads as (not wired and streaming) or privacy active.
        // A wired camera that is streaming is not disarmed here unless privacy is active.
        if (! isWired() && (StreamUtils.getInstance().isPlaying(deviceId)) || propertiesData.isPrivacyActive()) {
            return TriggerState.disarmed;
        } else if (propertiesData.audioDetected) {
            return TriggerState.triggered;
        } else if ((getParentBasestation() != null) && getParentBasestation().isModeOverridden() && getPropertiesData().getOverriddenRule() != null) {
            return propertiesData.getOverriddenRule().getAudioDetection().isArmed() ? TriggerState.armed : TriggerState.disarmed;
        } else {
            return super.getAudioState();
        }
    }

    /***
     * @return motion state of the camera
     */
    @Override
    public TriggerState getMotionState() {
        // This follows the same order as getAudioState but with no capability check, so every
        // camera reports a motion state while it is available.
        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }
        if (! isWired() && (StreamUtils.getInstance().isPlaying(deviceId)) || propertiesData.isPrivacyActive()) {
            return TriggerState.disarmed;
        } else if (propertiesData.motionDetected) {
            return TriggerState.triggered;
        } else if ((getParentBasestation() != null) && getParentBasestation().isModeOverridden() && getPropertiesData().getOverriddenRule() != null) {
            return propertiesData.getOverriddenRule().getMotionDetection().isArmed() ? TriggerState.armed : TriggerState.disarmed;
        } else
            return super.getMotionState();
    }

    /**
     * @return whether basestation sends audio/motion push notifications enabled
     */
    public boolean isAudioMotionPushNotificationEnabled() {
        BaseStation baseStation = getParentBasestation();
        if (baseStation != null) {
            BaseMode activeMode = baseStation.getActiveMode();
            if (activeMode != null) {
                return activeMode.isActionEnabled(deviceId, BaseRule.ActionProxyType.pushNotification);
            }
        }
        return false;
    }

    /**
     * Alert is an inner class, one instance per alert type. It reads enabled and recipients from
     * JSON and writes them back wrapped under its type name.
     */
    public class Alert implements ISErverRequestResponse {

        /**
         * low battery, low signal
         */
        CAMERA_ALERT alertType;

        /**
         * Alert recipients
         */
        String recipients[];

        /**
         * Is activated
         */
        boolean enabled;

        public Alert() {
        }

        public Alert(CAMERA_ALERT alertType) {
            this.alertType = alertType;
        }

        public CAMERA_ALERT getAlertType() {
            return alertType;
        }

        public void setAlertType(CAMERA_ALERT alertType) {
            this.alertType = alertType;
        }

        public String[] getRecipients() {
            return recipients;
        }

        public void setRecipients(String[] recipients) {
            this.recipients = recipients;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }


        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void parseJsonResponseObject(JSONObject jsonObject) {
            try {
                if (jsonObject.has("enabled")) {
                    enabled = jsonObject.getBoolean("enabled");
                } else {
                    Log.d(TAG_LOG, "Missing Parameter:enabled");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception enabled");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (jsonObject.has("recipients")) {
                    JSONArray jsonRecipients = jsonObject.getJSONArray("recipients");
                    recipients = new String[jsonRecipients.length()];
                    for (int i = 0; i < recipients.length; i++) {
                        recipients[i] = jsonRecipients.getString(i);
                    }
                } else {
                    Log.d(TAG_LOG, "Missing Parameter:recipients");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception Missing Param:recipients");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }
        }

        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONArray recipientsArray = new JSONArray();
            if (recipients != null) {
                for (int i = 0; i < recipients.length; i++) {
                    recipientsArray.put(recipients[i]);
                }
            }
            JSONObject valueJSONObject = new JSONObject();
            valueJSONObject.put("recipients", recipientsArray);
            valueJSONObject.put("enabled", enabled);
            JSONObject propertiesJSONObject = new JSONObject();
            propertiesJSONObject.put(this.alertType.name(), valueJSONObject);
            return propertiesJSONObject;
        }
    }

    /**
     * Composite Camera Property Object
     */
    public class PropertiesData implements IServerResponseParser {

        public static final int BRIGHTNESS_MIN_VALUE = -127;
        public static final int BRIGHTNESS_MAX_VALUE = 127;
        public static final int BRIGHTNESS_DEFAULT_VALUE = 0;
        public static final int BRIGHTNESS_NEGATIVE_STEP_VALUE = -2;
        public static final int BRIGHTNESS_POSITIVE_STEP_VALUE = 2;

        /**
         * Zoom and the two alerts receive their matching sub-objects through the parser table at
         * the top of parseJsonResponseObject.
         */
        Zoom zoom = new Zoom();

        /**
         * Serial number of the camera
         */
        String serialNumber;

        /**
         * Camera Alerts
         */
        Alert lowBatteryAlert = new Alert(CAMERA_ALERT.lowBatteryAlert);
        Alert lowSignalAlert = new Alert(CAMERA_ALERT.lowSignalAlert);

        /**
         * Camera Activity State
         */
        IBSNotification.ActivityState activityState;

        /**
         * Camera connection state
         */
        ConnectionState connectionState = ConnectionState.connecting;

        /**
         * Connection state read from the cache
         */
        ConnectionState cachedConnectionState = ConnectionState.connecting;

        /**
         * Battery level
         */
        Integer batteryLevel = 0;

        /**
         * Camera signal strength
         */
        Integer signalStrength;

        /**
         * LED brightness from -127 to 127
         * */
        Integer brightness;

        /**
         * Power save mode
         */
        Integer powerSaveMode;

        /**
         * if camera is flipped
         */
        Boolean flip = false;

        /**
         * time zone
         */
        String olsonTimeZone = "";

        /**
         * Prescribed Sensitivity for motion when the camera is in position mode
         */
        Integer motionSetupModeSensitivity = DEFAULT_SENSITIVITY_VALUE;

        /**
         * Field of view
         * */
        private int mFieldOfView;

        /**
         * Motion detection state of the camera
         */
        boolean motionDetected = false;

        /**
         * Sound detection of the camera
         * */
        boolean audioDetected = false;

        /**
         * Is privacy mode active on camera
         */
        boolean isPrivacyActive = false;

        /**
         * Charge notification LED enable/disable
         */
        Boolean chargeNotificationLedEnable = null;


        /**
         * Whether the camera is in Position Mode (motion detector active)
         */
        boolean motionSetupModeEnabled = false;

        /**
         * whether baby crying was detected, read from JSON object
         */
        private boolean isBabyCryingDetected = false;

        /**
         * Camera battery level LED enable/disable
         */
        Boolean lowBatteryLedEnable = true;

        /**
         * Idle LED enable/disable
         */
        Boolean idleLedEnable = false;


        /**
         * These fields default to empty strings and never hold null through the parser.
         * isConnectedToACPower and the charging checks call isEmpty or equalsIgnoreCase on them
         * directly.
         */
        private String batteryTech = "";
        private String lteSystemVersion = "";
        private String chargerTech = "";
        private String chargingState = "";

        /**
         * Night vision mode, NIGHT_VISION_MODE_ON or NIGHT_VISION_MODE_OFF
         */
        Integer nightVisionMode = NIGHT_VISION_MODE_ON;

        private boolean isNightLightEnabled = false;

        /**
         * -1 for sweep time and temperature, and null for the mode, mean that no value has been
         * reported yet.
         */
        private int mNightLightColor = Color.WHITE;
        private int mNightLightSweepTime = -1;
        private NIGHTLIGHT_MODE mNightLightMode = null;
        private int mNightLightTemperature = -1;
        private int mNightLightBrightness = 0;
        /**
         * The sleep time is an absolute deadline in epoch milliseconds, and 0 means no timer;
         * timeLeftBeforeNightLightSleep depends on both meanings.
         */
        private long mNightLightSleepTime = 0;

        private boolean isStatusLedEnabled;

        private boolean isBootLedEnabled;

        private boolean isBootChimeEnabled;

        private boolean isReduceWindNoiseEnabled;

        /**
         * Video mode
         */
        private VIDEO_MODE mVideoMode = VIDEO_MODE.superWide;

        /**
         * HDR mode
         */
        private HDR mHdr = HDR.off;

        /**
         * The spotlight settings are stored as strings initialised from the capability enums'
         * names, and the parser copies the received strings without validation.
         */
        private String mSpotlightAnimation =  SpotlightAnimation.constant.name();

        private boolean mSpotlightRunning = false;

        private String mSpotlightMode = SpotlightMode.auto.name();

        private int mSpotlightIntensity = 0;

        private String mSpotlightStreaming = SpotlightStreaming.color.name();


        /**
         * Speaker settings
         */
        int speakerVolume;
        /**
         * Both mute flags start true, so an audio device reads as muted until a mic or speaker
         * object says otherwise.
         */
        boolean speakerMute = true;

        int micVolume;
        boolean micMute = true;

        /**
         * Audio Detection properties
         */
        boolean audioDetection = false;
        int audioDetectionSensitivity;

        boolean motionSensitivityActivity;

        Boolean dvrEnabled;

        /**
         * The height stays -1 until parseArloqProperties reads a resolution object; getResolution
         * looks it up in the capabilities.
         */
        int resolutionHeight = -1;

        Resolution resolution;

        /**
         * The zones are keyed by ActivityZone id. The whole map is cleared and rebuilt each time a
         * "zones" array arrives.
         */
        HashMap<String, ActivityZone> mapActivityZones = new HashMap<>();

        /**
         * -1 means that no motion sensitivity has been reported yet.
         */
        int motionSensitivity = -1;

        private SmartZoom mSmartZoom;
        private SMART_TRACKING smartTracking = SMART_TRACKING.unknown;
        private BEST_LOCAL_STREAMING bestLocalLiveStreaming = BEST_LOCAL_STREAMING.off;

        /**
         * The map stays null until setSensorConfig first creates it, and getSensorsEnabled and
         * getSensorConfig treat null as empty.
         */
        private HashMap<SENSOR_TYPE, SensorConfig> mapSensorConfigs;

        public Boolean getChargeNotificationLedEnabled() {
            return chargeNotificationLedEnable;
        }

        public void setChargeNotificationLedEnabled(Boolean chargeNotificationLedEnable) {
            this.chargeNotificationLedEnable = chargeNotificationLedEnable;
        }

        public Boolean isLowBatteryLedEnabled() {
            return this.lowBatteryLedEnable;
        }

        public void setLowBatteryLedEnable(Boolean lowBatteryLedEnable) {
            this.lowBatteryLedEnable = lowBatteryLedEnable;
        }

        public boolean isLedEnabled() {
            // Any one condition turns the LED on: charge LED on, idle LED on with a status light
            // capability, status LED on for the LTE model, boot LED on, or the low battery LED on
            // for the baby model. For example, the baby model with only lowBatteryLedEnable true
            // returns true.
            return (this.chargeNotificationLedEnable == Boolean.TRUE || (this.idleLedEnable == Boolean.TRUE && getDeviceCapabilities() != null && getDeviceCapabilities().hasStatusLight()))
                    || (modelId.equalsIgnoreCase(LTE_CAMERA_MODEL_ID) && isStatusLedEnabled) || isBootLedEnabled
                    || (getModelId().equals(ARLOBABY_CAMERA_MODEL_ID) && isLowBatteryLedEnabled());
        }

        /**
         * Parses settings for active mode which overriddes camera settings
         *
         * @param jsonObject
         */
        public void parseOverriddenRule(JSONObject jsonObject){
            // The rule object is created on first need and reused afterwards; parsing updates it
            // in place. A status object without any of the three keys leaves the old rule
            // untouched.
            if( jsonObject.has("motionDetection") || jsonObject.has("audioDetection") || jsonObject.has("eventAction") ) {
                if (mOverriddenRule == null) {
                    mOverriddenRule = new RuleOverridden(deviceId);
                }
                mOverriddenRule.parseJsonObject(jsonObject);
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {
            throw new UnsupportedOperationException();
        }

        /**
         * parses all status properties received in the push notification
         *
         * @param jsonObject
         */
        @Override
        public void parseJsonResponseObject(JSONObject jsonObject) {
            // The whole incoming object is logged at debug level before parsing.
            Log.d(TAG_LOG, "APD - CameraInfo JSON: " + jsonObject.toString());

            // Captured before chargerTech is parsed below, so the AC power comparison further down
            // sees the old and new value. It is null while chargerTech is still empty, so the first report
            // never fires the AC event.
            Boolean connectedToACPowerOld = isConnectedToACPower();
            // The two arrays are matched by index, so a new nested parser must be added at the
            // same position in both.
            String camAttributes[] = {"zoom", "lowBatteryAlert", "lowSignalAlert"};
            IServerResponseParser parsers[] = {zoom, lowBatteryAlert, lowSignalAlert};
            for (int i = 0; i < camAttributes.length; i++) {
                try {
                    if (jsonObject.has(camAttributes[i])) {
                        parsers[i].parseJsonResponseObject(jsonObject.getJSONObject(camAttributes[i]));
                    }
                } catch (Throwable ex) {
                    Log.e(TAG_LOG, "Exception parseJsonResponseObject");
                    if (ex.getMessage() != null) {
                        Log.e(TAG_LOG, ex.getMessage());
                    }
                }
            }

            /**
             * parse overridden rule to determine modes state
             */
            parseOverriddenRule(jsonObject);

            // serial number
            try {
                if (jsonObject.has("serialNumber")) {
                    serialNumber = jsonObject.getString("serialNumber");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception serialNumber");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            //systemVersion
            try {
                if (jsonObject.has("systemVersion")) {
                    lteSystemVersion = jsonObject.getString("systemVersion");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception systemVersion");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }
            // activity state
            try {
                if (jsonObject.has("activityState")) {
                    // valueOf throws on an unknown state name; the catch logs it and the previous
                    // activity state stays.
                    getPropertiesData().setActivityState(IBSNotification.ActivityState.valueOf(jsonObject.getString("activityState")));
                }
            } catch (Throwable ex) {

                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception activityState");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }

            }

            //connection state
            try {
                if (jsonObject.has("connectionState")) {
                    // setConnectionState is used rather than a plain assignment, so a change here
                    // also sends notifications and starts or resets local discovery.
                    setConnectionState(IBSNotification.ConnectionState.valueOf(jsonObject.getString("connectionState")));
                    isCameraConnectionStateReceived = true;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                if (ex.getLocalizedMessage() != null) {
                    Log.d(TAG_LOG, ex.getLocalizedMessage());
                }
                ex.printStackTrace();
            }

            //is camera in privacy mode
            try {
                if (jsonObject.has("privacyActive")) {
                    this.isPrivacyActive = jsonObject.getBoolean("privacyActive");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception privacyActive");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (jsonObject.has("statusLed")) {
                    this.isStatusLedEnabled = jsonObject.getBoolean("statusLed");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception statusLed");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (jsonObject.has("bootLed")) {
                    this.isBootLedEnabled = jsonObject.getBoolean("bootLed");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception bootLed");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (jsonObject.has("bootChime")) {
                    this.isBootChimeEnabled = jsonObject.getBoolean("bootChime");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception bootChime");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (jsonObject.has("chargeNotificationLedEnable")) {
                    this.chargeNotificationLedEnable = jsonObject.getBoolean("chargeNotificationLedEnable");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception chargeNotificationLedEnable");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // roaming allowed
            try {
                if (jsonObject.has("roamingAllowed")) {
                    // The LTE settings are stored on the parent base station. When
                    // getParentBasestation returns null, the dereference throws and the
                    // surrounding catch logs it, so the value is dropped.
                    getParentBasestation().setLteRoamingAllowed(jsonObject.getBoolean("roamingAllowed"));
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception roamingAllowed");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // networkMode
            try {
                if (jsonObject.has("networkMode")) {
                    getParentBasestation().setLteNetworkMode(jsonObject.getString("networkMode"));
                } else {
                    Log.d(TAG_LOG, "Missing Parameter:networkMode");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception networkMode");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (jsonObject.has("apn")) {
                    getParentBasestation().setLteAPN(jsonObject.getString("apn"));
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception apn");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }
            try {
                if (jsonObject.has("apnUname")) {
                    getParentBasestation().setLTEAPNUsername(jsonObject.getString("apnUname"));
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception apnUname");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }
            try {
                if (jsonObject.has("apnAuth")) {
                    getParentBasestation().setLTEAPNAuth(jsonObject.getString("apnAuth"));
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception apnAuth");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            //saved camera state persistently to be read later
            SharedPreferences prefs = AppSingleton.getInstance().getSharedPreferences("Phoenix", AppSingleton.MODE_PRIVATE);
            ConnectionState cState = connectionState;
            if (cState == null)
                prefs.getString(deviceId, IBSNotification.ConnectionState.connecting.name());
            else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(deviceId, cState.name());
                editor.commit();
            }

            // battery level
            try {
                if (jsonObject.has("batteryLevel")) {
                    // getInt also accepts a numeric string here. A value that cannot be read as an
                    // int throws and leaves the old level.
                    batteryLevel = jsonObject.getInt("batteryLevel");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception batteryLevel");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // signal strength
            try {
                if (jsonObject.has("signalStrength")) {
                    signalStrength = jsonObject.getInt("signalStrength");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception signalStrength");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // brightness
            try {
                if (jsonObject.has("brightness")) {
                    brightness = jsonObject.getInt("brightness");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception brightness");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // permanent power save
            try {
                if (jsonObject.has("powerSaveMode")) {
                    powerSaveMode = jsonObject.getInt("powerSaveMode");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception powerSaveMode");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // flip
            try {
                if (jsonObject.has("flip")) {
                    flip = jsonObject.getBoolean("flip");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception flip");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // batteryTech
            try {
                if (jsonObject.has("batteryTech")) {
                    batteryTech = jsonObject.getString("batteryTech");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception batteryTech");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // chargerTech
            try {
                if (jsonObject.has("chargerTech")) {
                    // The setter is used so that a changed charger type resets the dismissed
                    // fault-charger message.
                    setChargerTech(jsonObject.getString("chargerTech"));
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception chargerTech");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // chargingState
            try {
                if (jsonObject.has("chargingState")) {
                    chargingState = jsonObject.getString("chargingState");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception chargingState");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }
            // time zone
            try {
                if (jsonObject.has("olsonTimeZone")) {
                    olsonTimeZone = jsonObject.getString("olsonTimeZone");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception olsonTimeZone");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // motion settings sensitivity
            try {
                if (jsonObject.has("motionSetupModeSensitivity")) {
                    motionSetupModeSensitivity = jsonObject.getInt("motionSetupModeSensitivity");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception motionSetupModeSensitivity");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // motion detected
            try {
                if (jsonObject.has("motionDetected")) {
                    this.motionDetected = jsonObject.getBoolean("motionDetected");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception motionDetected");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // audio detected
            try {
                if (jsonObject.has("audioDetected")) {
                    this.audioDetected = jsonObject.getBoolean("audioDetected");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception audioDetected");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }


            // motion detection mode enabled
            try {
                if (jsonObject.has("motionSetupModeEnabled")) {
                    this.motionSetupModeEnabled = jsonObject.getBoolean("motionSetupModeEnabled");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception motionSetupModeEnabled");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // night light
            try {
                if (jsonObject.has("nightLight")) {
                    JSONObject nightLight = jsonObject.getJSONObject("nightLight");
                    // optBoolean falls back to the current value. Like the other sub-keys, a
                    // missing "enabled" leaves the setting unchanged.
                    this.isNightLightEnabled = nightLight.optBoolean("enabled", this.isNightLightEnabled);
                    if (nightLight.has("mode")) {
                        // An unknown mode name throws here, which leaves the rest of the
                        // nightLight sub-fields below unparsed for this call.
                        this.mNightLightMode = NIGHTLIGHT_MODE.valueOf(nightLight.optString("mode"));
                    }
                    if (nightLight.has("temperature")) {
                        this.mNightLightTemperature = nightLight.optInt("temperature");
                    }
                    if (nightLight.has("brightness")) {
                        this.mNightLightBrightness = nightLight.optInt("brightness");
                    }
                    if (nightLight.has("rgb")) {
                        JSONObject rgb = nightLight.getJSONObject("rgb");
                        // Color.rgb packs the channels with full alpha, and a missing channel
                        // reads as 0. For example, red 255, green 0 and blue 0 give opaque red.
                        this.mNightLightColor = Color.rgb(rgb.optInt("red"), rgb.optInt("green"), rgb.optInt("blue"));
                    }
                    if (nightLight.has("sleepTime")) {
                        // The value arrives in seconds and is stored in milliseconds. For example
                        // 60 becomes 60000; getLong keeps the multiplication in long arithmetic.
                        this.mNightLightSleepTime = nightLight.getLong("sleepTime")*1000L; //convert seconds to milliseconds
                    }
                    // A missing "sweepTime" keeps the current value, which starts at -1.
                    this.mNightLightSweepTime = nightLight.optInt("sweepTime", this.mNightLightSweepTime);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception nightLight");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // field of view
            try {
                if (jsonObject.has("fov")) {
                    mFieldOfView = jsonObject.getInt("fov");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception fov");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // nightVisionMode
            try {
                if (jsonObject.has("nightVisionMode")) {
                    this.nightVisionMode = jsonObject.getInt("nightVisionMode");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception nightVisionMode");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            //Mic
            try {
                if (jsonObject.has("mic")) {
                    JSONObject micJSONObject = jsonObject.getJSONObject("mic");
                    // Volume and mute are read in separate try blocks, so a bad volume does not
                    // prevent the mute flag from being read.
                    try {
                        // mic volume
                        if (micJSONObject.has("volume")) {
                            this.micVolume = micJSONObject.getInt("volume");
                        } else {
                            Log.d(TAG_LOG, "Missing Parameter:volume for mic");
                        }

                    } catch (Throwable ex) {
                        Log.e(TAG_LOG, "Exception volume: " + ex.getMessage());

                    }
                    try {
                        if (micJSONObject.has("mute")) {
                            this.micMute = micJSONObject.getBoolean("mute");
                        } else {
                            Log.d(TAG_LOG, "Missing Parameter: mute for mic");
                        }
                    } catch (Throwable ex) {
                        Log.e(TAG_LOG, "Exception mic: " + ex.getMessage());

                    }

                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception mic: " + ex.getMessage());

            }

            //speaker
            try {
                if (jsonObject.has("speaker")) {
                    JSONObject speakerJSONObject = jsonObject.getJSONObject("speaker");
                    // The speaker object is handled like the mic object: each sub-field is read on
                    // its own, and missing sub-fields keep their values.
                    try {
                        // speaker volume
                        if (speakerJSONObject.has("volume")) {
                            this.speakerVolume = speakerJSONObject.getInt("volume");
                        }

                    } catch (Throwable ex) {
                        Log.e(TAG_LOG, "Exception volume: " + ex.getMessage());

                    }

                    try {
                        if (speakerJSONObject.has("mute")) {
                            this.speakerMute = speakerJSONObject.getBoolean("mute");
                        }
                    } catch (Throwable ex) {
                        Log.e(TAG_LOG, "Exception mic: " + ex.getMessage());

                    }

                } else {
                    Log.d(TAG_LOG, "Missing Parameter: speaker");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception speaker: " + ex.getMessage());
            }


            try {
                if (jsonObject.has("idleLedEnable")) {
                    idleLedEnable = jsonObject.getBoolean("idleLedEnable");
                }
            } catch (Throwable ex) {
                Log.e(TAG_LOG, "Exception volume: " + ex.getMessage());
            }

            try {
                if (jsonObject.has("lowBatteryLedEnable")) {
                    lowBatteryLedEnable = jsonObject.getBoolean("lowBatteryLedEnable");
                }
            } catch (Throwable ex) {
                Log.e(TAG_LOG, "Exception volume: " + ex.getMessage());
            }

            // "audioAnalytics": { "babyCryDetection" : { "triggered" :  true}}
            try {
                //check if we have audio analytics object
                if( jsonObject.has("audioAnalytics") ){
                    JSONObject audioAnalytics = jsonObject.getJSONObject("audioAnalytics");
                    // Only the nested path audioAnalytics, then babyCryDetection, then triggered
                    // changes the flag; any missing level leaves it unchanged.
                    if (audioAnalytics.has("babyCryDetection")){
                        JSONObject babyCryDetection = audioAnalytics.getJSONObject("babyCryDetection");
                        if (babyCryDetection.has("triggered")){
                            this.isBabyCryingDetected = babyCryDetection.getBoolean("triggered");
                        }
                    }

                }
            } catch (Throwable ex) {
                Log.e(TAG_LOG, "Exception babyCryDetection: " + ex.getMessage());
            }

            //parse resolution etc. only for ArloQ, Gen4, baby and LTE cameras
            if (deviceType == ArloSmartDevice.DEVICE_TYPE.arloq || deviceType == ArloSmartDevice.DEVICE_TYPE.arloqs ||
                    (modelId != null &&
                            (modelId.equalsIgnoreCase(CameraInfo.GEN4_CAMERA_MODEL_ID)
                                    || modelId.equalsIgnoreCase(CameraInfo.GEN4_PLUS_CAMERA_MODEL_ID)
                                    || modelId.equalsIgnoreCase(CameraInfo.ARLOBABY_CAMERA_MODEL_ID)
                            )
                    ) ||
                    (getParentBasestation() != null && getParentBasestation().getModelId().equalsIgnoreCase(CameraInfo.LTE_CAMERA_MODEL_ID))) {
                // Only these model groups read dvrEnabled and the resolution height, so for other
                // cameras those keep their defaults of null and -1.
                parseArloqProperties(jsonObject);
            }

            // The event fires only when the old value was known and it differs. For example,
            // "Regular" (true) changing to "None" (false) fires it, while the first report after
            // the empty default (null) does not.
            if (connectedToACPowerOld != null && connectedToACPowerOld != isConnectedToACPower()) {
                sendCameraUpdated("com.torvilor.android.RESOURCE_CONNECTED_TO_AC");
            }

            // videoMode
            try {
                if (jsonObject.has("videoMode")) {
                    mVideoMode = VIDEO_MODE.valueOf(jsonObject.optString("videoMode"));
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception video mode: " + ex.getMessage());
            }
            // reduce wind noise
            try {
                if (jsonObject.has("reduceWindNoiseEnable")) {
                    this.isReduceWindNoiseEnabled = jsonObject.getBoolean("reduceWindNoiseEnable");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception bootLed");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }
            // hdr
            try {
                if (jsonObject.has("hdr")) {
                    mHdr = HDR.valueOf(jsonObject.optString("hdr"));
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception hdr: " + ex.getMessage());
            }

            // spotlight
            try {
                if (jsonObject.has("spotlight")) {
                    JSONObject spotlight = jsonObject.getJSONObject("spotlight");
                    // Unlike the other spotlight sub-fields, "enabled" defaults to false, so a
                    // spotlight object without it marks the spotlight as not running.
                    this.mSpotlightRunning = spotlight.optBoolean("enabled", false);
                    this.mSpotlightMode = spotlight.optString("mode", this.mSpotlightMode);
                    if (spotlight.has("animations")) {
                        this.mSpotlightAnimation = spotlight.optString("animations", this.mSpotlightAnimation);
                    }
                    if (spotlight.has("intensity")) {
                        this.mSpotlightIntensity = spotlight.optInt("intensity", this.mSpotlightIntensity);
                    }
                    if (spotlight.has("streaming")) {
                        this.mSpotlightStreaming = spotlight.optString("streaming", this.mSpotlightStreaming);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception nightLight");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // motion sensitivity and activity zones
            try {
                if (jsonObject.has("motion")) {
                    JSONObject motionJSONObject = jsonObject.getJSONObject("motion");
                    // motion sensitivity
                    if (motionJSONObject.has("sensitivity")) {
                        motionSensitivity = motionJSONObject.getInt("sensitivity");
                    }
                    try {
                        //load camera activity zones
                        if (motionJSONObject.has("zones")) {
                            // The old zones are removed before parsing starts. If an entry fails
                            // partway through, the map keeps only the zones parsed before the
                            // failure.
                            mapActivityZones.clear();
                            JSONArray activityZones = motionJSONObject.getJSONArray("zones");
                            for (int i = 0; i < activityZones.length(); i++) {
                                ActivityZone activityZone = new ActivityZone();
                                activityZone.parseJsonResponseObject(activityZones.getJSONObject(i));
                                // Zones sharing an id collapse into one entry, and the later one
                                // wins.
                                mapActivityZones.put(activityZone.getId(), activityZone);
                            }
                        }
                    } catch (Throwable ex) {
                        Log.e(TAG_LOG, "Exception zones: " + ex.getMessage());

                    }

                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception motion: " + ex.getMessage());

            }

            if (jsonObject.has("smartTracking")) {
                // true maps to on and false to off. A value that optBoolean cannot read falls back
                // to the current on/off state, and from unknown that fallback gives off.
                this.smartTracking = jsonObject.optBoolean("smartTracking", this.smartTracking == SMART_TRACKING.on) ? SMART_TRACKING.on : SMART_TRACKING.off;
            }
            if (jsonObject.has("smartZoom")) {
                // A new SmartZoom replaces the old one on each "smartZoom" key, so no earlier zoom
                // fields carry over.
                mSmartZoom = new SmartZoom();
                mSmartZoom.parseSmartZoomJson(jsonObject.optJSONObject("smartZoom"));
            }
            try {
                // A missing key passes in the current name, so the value stays the same. An
                // unknown string throws IllegalArgumentException, which is caught here.
                this.bestLocalLiveStreaming = BEST_LOCAL_STREAMING.valueOf(jsonObject.optString("bestLocalLiveStreaming", this.bestLocalLiveStreaming.name()));
            } catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }
        }

        /**
         * Parse ArloQ specific properties for camera
         *
         * @param lastCameraResponseObject
         */

        private void parseArloqProperties(JSONObject lastCameraResponseObject) {
            // dvrEnabled
            try {
                // Both fields are read only for the models selected in parseJsonResponseObject.
                if (lastCameraResponseObject.has("dvrEnabled")) {
                    // dvrEnabled is a Boolean and stays null when the key has never been received.
                    dvrEnabled = lastCameraResponseObject.getBoolean("dvrEnabled");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception dvrEnabled");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // resolution
            try {
                if (lastCameraResponseObject.has("resolution")) {

                    JSONObject resolutionJSONObject = lastCameraResponseObject.getJSONObject("resolution");

                    if (resolutionJSONObject.has("height")) {
                        // Only the height is stored; getResolution maps it to a full Resolution
                        // through the capabilities.
                        resolutionHeight = resolutionJSONObject.getInt("height");
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception resolution: " + ex.getMessage());
            }
        }

        /**
         * Camera Parsing of the limited fields for fast caching camera to database
         */
        public void parseCachedProperties(JSONObject cachedResponseObject) {

            // connection state
            try {
                if (cachedResponseObject.has("connectionState")) {
                    if (IBSNotification.ConnectionState.valueOf(cachedResponseObject.getString("connectionState")) == IBSNotification.ConnectionState.available) {
                        // Only available is taken over from the cache. Any other cached state
                        // leaves cachedConnectionState as it was, so a stale offline value never
                        // overrides.
                        setCachedConnectionState(ConnectionState.available); // we care only camera is available or not
                    }
                } else {
                    Log.d(TAG_LOG, "CameraInfo json object missing connectionState");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                if (ex.getLocalizedMessage() != null) {
                    Log.d(TAG_LOG, ex.getLocalizedMessage());
                }
                ex.printStackTrace();
            }

            // time zone
            try {
                if (cachedResponseObject.has("olsonTimeZone")) {
                    olsonTimeZone = cachedResponseObject.getString("olsonTimeZone");
                } else {
                    Log.d(TAG_LOG, "Missing Parameter:olsonTimeZone");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception olsonTimeZone");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // battery level
            try {
                if (cachedResponseObject.has("batteryLevel")) {
                    batteryLevel = cachedResponseObject.getInt("batteryLevel");
                } else {
                    Log.d(TAG_LOG, "Missing Parameter:batteryLevel");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception batteryLevel");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (cachedResponseObject.has("wasCVRZonesNotAvailableNotificationDismissed")) {
                    wasCVRZonesNotAvailableNotificationDismissed = cachedResponseObject.getBoolean("wasCVRZonesNotAvailableNotificationDismissed");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception wasCVRZonesNotAvailableNotificationDismissed");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            try {
                if (cachedResponseObject.has("wasArloSmartCloudActivityZonesNotAvailableDismissed")) {
                    wasArloSmartCloudActivityZonesNotAvailableDismissed = cachedResponseObject.getBoolean("wasArloSmartCloudActivityZonesNotAvailableDismissed");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception wasArloSmartCloudActivityZonesNotAvailableDismissed");
                if (ex.getMessage() != null) {
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }

            // A missing key keeps the current transport choice.
            forceUDPLocal = cachedResponseObject.optBoolean("forceUDPLocal", forceUDPLocal);

            sendCameraUpdated(null);
        }

        public String getOlsonTimeZone() {
            return olsonTimeZone;
        }

        public void setOlsonTimeZone(String olsonTimeZone) {
            this.olsonTimeZone = olsonTimeZone;
        }

        public Zoom getZoom() {
            return zoom;
        }

        public void setZoom(Zoom zoom) {
            this.zoom = zoom;
        }

        public Alert getLowBatteryAlert() {
            return lowBatteryAlert;
        }

        public void setLowBatteryAlert(Alert lowBatteryAlert) {
            this.lowBatteryAlert = lowBatteryAlert;
        }

        public Alert getLowSignalAlert() {
            return lowSignalAlert;
        }

        public void setLowSignalAlert(Alert lowSignalAlert) {
            this.lowSignalAlert = lowSignalAlert;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getLteSystemVersion() {
            return lteSystemVersion;
        }

        public String getBatteryTech() {
            return batteryTech;
        }

        public void setBatteryTech(String batteryTech) {
            this.batteryTech = batteryTech;
        }

        public String getChargerTech() {
            return chargerTech;
        }

        /**
         * The old and new strings are compared with equals, which is case-sensitive, so "regular"
         * replacing "Regular" also counts as a change and resets the dismissed flag.
         */
        public void setChargerTech(@NonNull String chargerTech) {
            if(!chargerTech.equals(this.chargerTech)) //charger changed - show the fault charger warning again
                CameraInfo.this.wasFaultChargerMessageDismissed = false;
            this.chargerTech = chargerTech;
        }

        public String getChargingState() {
            return chargingState;
        }

        public void setChargingState(String chargingState) {
            this.chargingState = chargingState;
        }

        public IBSNotification.ActivityState getActivityState() {
            return activityState;
        }

        public void setActivityState(IBSNotification.ActivityState activityState) {
            this.activityState = activityState;
        }

        public int getFieldOfView() {
            return mFieldOfView;
        }

        public void setFieldOfView(int fieldOfView) {
            mFieldOfView = fieldOfView;
        }

        public IBSNotification.ConnectionState getConnectionState() {
            return connectionState;
        }

        /**
         * Both the change check and the came-back check must read the old state before the
         * assignment to this.connectionState; moved below it, both would always be false. An unchanged state
         * returns without any notification or discovery.
         */
        public void setConnectionState(IBSNotification.ConnectionState connectionState) {

            //if we set connection state first time we should trigger update
            boolean isUpdate = (this.connectionState != connectionState);

            // The flag is set even when the state is unchanged, so from now on the cached state is
            // ignored by the readiness checks.
            isCameraConnectionStateReceived = true;

            // Check if already offline and just went online
            boolean justCameBack = (this.connectionState == ConnectionState.unavailable && connectionState == ConnectionState.available);

            this.connectionState = connectionState;
            if (isUpdate) {

                // For example, unavailable to available sends the reconnect event, and available
                // to unavailable sends a plain update. Connecting to available changes the state
                // but sends no notification from here.
                if (this.connectionState == ConnectionState.unavailable || this.connectionState == ConnectionState.batteryCritical) {
                    sendCameraUpdated(null);
                } else if (justCameBack) {
                    sendCameraUpdated("com.torvilor.android.RESOURCE_CAMERA_RECONNECTED");
                }
                //discover local hostname when camera comes to available state
                try {
                    // Discovery starts only for a camera that needs it, while it is available or
                    // connecting, with no known host and with Wi-Fi up. Any other state clears
                    // hostNameVideo.
                    if (needLocalStreamingDiscovery()) {
                        if (connectionState == ConnectionState.available || connectionState == ConnectionState.connecting) {
                            //discover hostname only if there is none
                            if( LocalStreamingUtils.getInstance().getLocalStreamingHostname(CameraInfo.this) == null &&
                                    NetworkUtils.getInstance().isWiFiAvailable()) {
                                // The discovery call is inside the try, so an exception from it is
                                // printed and cannot escape into the status parser.
                                LocalStreamingUtils.getInstance().discoverLocalVideo( CameraInfo.this);
                            }
                        } else {
                            //reset hostNameVideo
                            hostNameVideo = null;
                        }

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }

        }

        public ConnectionState getCachedConnectionState() {
            return cachedConnectionState;
        }

        public void setCachedConnectionState(ConnectionState cachedConnectionState) {
            // The state is stored first, and then a camera that needs local streaming and has
            // Wi-Fi starts discovery as soon as the cache reports it available.
            this.cachedConnectionState = cachedConnectionState;
            try{ //discover local hostname when cached state is available
                if(needLocalStreamingDiscovery() && this.cachedConnectionState == ConnectionState.available  &&
                        NetworkUtils.getInstance().isWiFiAvailable()){
                    LocalStreamingUtils.getInstance().discoverLocalVideo( CameraInfo.this);
                }
            }catch (Exception ex){

                ex.printStackTrace();
            }
        }

        public Integer getBatteryLevel() {
            return batteryLevel;
        }

        public void setBatteryLevel(Integer batteryLevel) {
            this.batteryLevel = batteryLevel;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }

        public void setSignalStrength(Integer signalStrength) {
            this.signalStrength = signalStrength;
        }

        public Integer getBrightness() {
            return brightness;
        }

        public void setBrightness( Integer brightness) {
            this.brightness = brightness;
        }

        public Integer getPowerSaveMode() {
            return powerSaveMode;
        }

        public void setPowerSaveMode(Integer powerSaveMode) {
            this.powerSaveMode = powerSaveMode;
        }

        public Boolean getFlip() {
            return flip;
        }

        public void setFlip(Boolean flip) {
            this.flip = flip;
        }

        public Integer getMotionSetupModeSensitivity() {
            return motionSetupModeSensitivity;
        }

        public void setMotionSetupModeSensitivity(Integer motionSetupModeSensitivity) {
            this.motionSetupModeSensitivity = motionSetupModeSensitivity;
        }

        public boolean isStatusLedEnabled() {
            return isStatusLedEnabled;
        }

        public void setStatusLedEnabled(boolean isStatusLedEnabled) {
            this.isStatusLedEnabled = isStatusLedEnabled;
        }

        public boolean isBootLedEnabled() {
            return isBootLedEnabled;
        }

        public void setBootLedEnabled(boolean isBootLedEnabled) {
            this.isBootLedEnabled = isBootLedEnabled;
        }

        public boolean isBootChimeEnabled() {
            return isBootChimeEnabled;
        }

        public void setBootChimeEnabled(boolean bootChimeEnabled) {
            this.isBootChimeEnabled = bootChimeEnabled;
        }

        public boolean isMotionDetected() {
            return motionDetected;
        }

        public void setMotionDetected(boolean motionDetected) {
            this.motionDetected = motionDetected;
        }

        public boolean isAudioDetected() {
            return audioDetected;
        }

        public void setAudioDetected(boolean audioDetected) {
            this.audioDetected = audioDetected;
        }

        public Boolean getIdleLedEnable() {
            return idleLedEnable;
        }

        public void setIdleLedEnable(Boolean idleLedEnable) {
            this.idleLedEnable = idleLedEnable;
        }

        /**
         * True only when the stored mode is NIGHT_VISION_MODE_ON.
         */
        public boolean getNightVisionModeBoolean() {
            // The comparison unboxes the Integer, so a null stored through setNightVisionMode
            // would throw here.
            return nightVisionMode == NIGHT_VISION_MODE_ON;
        }

        public void setNightVisionMode(Integer nightVisionMode) {
            this.nightVisionMode = nightVisionMode;
        }


        public boolean isMicMute() {
            return micMute;
        }

        public void setMicMute(boolean micMute) {
            this.micMute = micMute;
        }

        public int getMicVolume() {
            return micVolume;
        }

        public void setMicVolume(int micVolume) {
            this.micVolume = micVolume;
        }

        public boolean isSpeakerMute() {
            return speakerMute;
        }

        public void setSpeakerMute(boolean speakerMute) {
            this.speakerMute = speakerMute;
        }

        public int getSpeakerVolume() {
            return speakerVolume;
        }

        public void setSpeakerVolume(int speakerVolume) {
            this.speakerVolume = speakerVolume;
        }

        public boolean isAudioDetection() {
            return audioDetection;
        }

        public void setAudioDetection(boolean audioDetection) {
            this.audioDetection = audioDetection;
        }

        public int getAudioDetectionSensitivity() {
            return audioDetectionSensitivity;
        }

        public void setAudioDetectionSensitivity(int audioDetectionSensitivity) {
            this.audioDetectionSensitivity = audioDetectionSensitivity;
        }

        public boolean isMotionSensitivityActivity() {
            return motionSensitivityActivity;
        }

        public void setMotionSensitivityActivity(boolean motionSensitivityActivity) {
            this.motionSensitivityActivity = motionSensitivityActivity;
        }

        public Resolution getResolution() {
            // The resolution is looked up again on every call while capabilities exist. With no
            // capabilities the previous result is reused, and with no match the placeholder "-1"
            // resolution is stored and returned.
            if (getDeviceCapabilities() != null) {
                resolution = getDeviceCapabilities().getResolutionByHeight(resolutionHeight);
            }
            if (resolution == null) {
                Log.d(TAG_LOG,"resolution is null for resolutionHeight  " + resolutionHeight + ".");
                resolution = new Resolution("-1", -1, -1);
            }
            return resolution;
        }

        public HashMap<String, ActivityZone> getMapActivityZones() {
            return mapActivityZones;
        }

        public int getMotionSensitivity() {
            return motionSensitivity;
        }

        public void setMotionSensitivity(int mSensitivity) {
            this.motionSensitivity = mSensitivity;
        }

        String ssid;

        public String getSSID() {
            return ssid;
        }

        public void setSSID(String ssid) {
            this.ssid = ssid;
        }

        public boolean isPrivacyActive() {
            return isPrivacyActive;
        }

        public void setPrivacyActive(boolean isPrivacyActive) {
            // Unlike most setters in this class, this one notifies listeners immediately, because
            // privacy affects the trigger and streaming checks.
            this.isPrivacyActive = isPrivacyActive;
            sendCameraUpdated(null);
        }

        public boolean getMotionSetupModeEnabled() {
            return motionSetupModeEnabled;
        }

        public void setMotionSetupModeEnabled(boolean motionSetupModeEnabled) {
            this.motionSetupModeEnabled = motionSetupModeEnabled;
        }

        public boolean isReduceWindNoiseEnabled() {
            return isReduceWindNoiseEnabled;
        }

        public void setReduceWindNoiseEnabled(boolean reduceWindNoiseEnabled) {
            isReduceWindNoiseEnabled = reduceWindNoiseEnabled;
        }

        public String getSpotlightAnimation() {
            return mSpotlightAnimation;
        }

        public void setSpotlightAnimation(String animation) {
            this.mSpotlightAnimation = animation;
        }

        public boolean isSpotlightRunning() {
            return mSpotlightRunning;
        }

        public void setSpotlightRunning(boolean running) {
            this.mSpotlightRunning = running;
        }

        public boolean isSpotlightEnabled() {
            // This is true whenever the mode string equals auto's name, regardless of
            // mSpotlightRunning.
            return SpotlightMode.auto.name().equals(mSpotlightMode); // this is enabled when the mode is on but not running.
        }

        public String getSpotlightMode() {
            return mSpotlightMode;
        }

        public void setSpotlightMode(String mode) {
            this.mSpotlightMode = mode;
        }

        public int getSpotlightIntensity() {
            return mSpotlightIntensity;
        }

        public void setSpotlightIntensity(int intensity) {
            this.mSpotlightIntensity = intensity;
        }

        public String getSpotlightStreaming() {
            return mSpotlightStreaming;
        }

        public void setSpotlightStreaming(String streaming) {
            this.mSpotlightStreaming = streaming;
        }



        /**
         * Gets details in json format that needs to be cached in database
         *
         * @return json containing fixed amount of parameters for the caching
         */
        public JSONObject getPropertiesJSON() {

            // Each key is written in its own try block, so one failed put leaves the others in the
            // cache JSON.
            JSONObject jsonObject = new JSONObject();
            try {
                // The deviceId is written under "serialNumber", not the serialNumber field parsed
                // from status.
                jsonObject.put("serialNumber", CameraInfo.this.getDeviceId());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting serialNumber to the caching JSON");
            }

            try {
                jsonObject.put("privacyActive", isPrivacyActive());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting privacyActive to the caching JSON");
            }

            try {
                jsonObject.put("bootLed", isBootLedEnabled);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting bootLed to the caching JSON");
            }

            try {
                jsonObject.put("bootChime", isBootChimeEnabled);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting bootChime to the caching JSON");
            }

            // connection state - received state if any, cached state otherwise
            try {
                // The live state is written once one has been received; before that the cached
                // state is written back, so a cache round trip cannot downgrade available.
                jsonObject.put("connectionState", isCameraConnectionStateReceived ? getConnectionState().name() : cachedConnectionState.name());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting connectionState to the caching JSON");
            }

            //put olson time zone
            try {
                jsonObject.put("olsonTimeZone", getOlsonTimeZone());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting olsonTimeZone to the caching JSON");
            }

            try {
                jsonObject.put("wasCVRZonesNotAvailableNotificationDismissed", wasCVRZonesNotAvailableNotificationDismissed);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting wasCVRZonesNotAvailableNotificationDismissed to the caching JSON");
            }

            //put no more zones allowed dismissed
            try {
                jsonObject.put("wasArloSmartCloudActivityZonesNotAvailableDismissed", wasArloSmartCloudActivityZonesNotAvailableDismissed);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting wasArloSmartCloudActivityZonesNotAvailableDismissed to the caching JSON");
            }

            // This literal equals GEN5_CAMERA_MODEL_ID, the only model for which
            // setTCPLocalStreamingEnabled accepts changes.
            if("VMC5040".equalsIgnoreCase(modelId)) {
                try {
                    jsonObject.put("forceUDPLocal", forceUDPLocal);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG_LOG, "Exception when putting forceTCPLocal to the caching JSON");
                }
            }

            return jsonObject;
        }

        /**
         * Returns modes rule overridden properties
         * @return
         */
        public RuleOverridden getOverriddenRule() {
            return mOverriddenRule;
        }

        public boolean isNightLightEnabled() {
            return isNightLightEnabled;
        }

        public void setNightLightEnabled( boolean isNightLightEnabled) {
            this.isNightLightEnabled = isNightLightEnabled;
        }

        public int getNightLightColor() {
            return mNightLightColor;
        }

        public void setNightLightColor(int nightLightColor) {
            this.mNightLightColor = nightLightColor;
        }

        public int getNightLightSweepTime() {
            return mNightLightSweepTime;
        }

        public void setNightLightSweepTime(int nightLightSweepTime) {
            this.mNightLightSweepTime = nightLightSweepTime;
        }

        public NIGHTLIGHT_MODE getNightLightMode() {
            return mNightLightMode;
        }

        public void setNightLightMode(NIGHTLIGHT_MODE mode) {
            this.mNightLightMode = mode;
        }

        public int getNightLightTemperature() {
            return mNightLightTemperature;
        }

        public void setNightLightTemperature( int mNightLightTemperature) {
            this.mNightLightTemperature = mNightLightTemperature;
        }

        public long getNightLightSleepTime() {
            return mNightLightSleepTime;
        }

        public void setNightLightSleepTime(long mNightLightSleepTime) {
            this.mNightLightSleepTime = mNightLightSleepTime;
        }

        /**
         * return time left to set night light sleep timer
         *
         * @return time interval in milliseconds
         */
        public long timeLeftBeforeNightLightSleep() {
            // For example, a deadline 30,000 ms ahead gives 30000. A deadline already passed gives
            // a negative value, which makes isNightLightTimerEnabled false.
            if (mNightLightSleepTime == 0) return 0;
            return mNightLightSleepTime - System.currentTimeMillis();
        }

        /**
         * @return true if night timer is running (time left to disable it)
         */
        public boolean isNightLightTimerEnabled() {
            return timeLeftBeforeNightLightSleep() > 0;
        }

        public int getNightLightBrightness() {
            return mNightLightBrightness;
        }

        /**
         * sets night light brightness value
         *
         * @param nightLightBrightness brightness value
         */
        public void setNightLightBrightness( int nightLightBrightness) {
            this.mNightLightBrightness = nightLightBrightness;
        }

        public boolean isBreathModeEnabled() {
            return mNightLightMode == NIGHTLIGHT_MODE.rainbow;
        }

        /**
         * @return true if night light mode is known
         */
        public boolean isNightLightReady() {
            return mNightLightMode != null;
        }

        /**
         * @return true if recording of any ambient sensor is enabled for this camera
         */
        public boolean getSensorsEnabled() {
            // The result is true if at least one stored sensor config has recording enabled, and
            // false for a null map or one where none do.
            if( mapSensorConfigs == null) return false;
            for(SensorConfig config : mapSensorConfigs.values() ) {
                if (config.recordingEnabled()) return true;
            }
            return false;
        }

        public  HashMap<SENSOR_TYPE, SensorConfig> getMapSensorConfigs() {
            return mapSensorConfigs;
        }

        public void setMapSensorConfigs(HashMap<SENSOR_TYPE, SensorConfig> mapSensorConfigs) {
            this.mapSensorConfigs = mapSensorConfigs;
        }

        public SensorConfig getSensorConfig(SENSOR_TYPE sensorType){
            if (mapSensorConfigs != null) {
                return mapSensorConfigs.get(sensorType);
            }

            return null;
        }

        public void setSensorConfig(SensorConfig sensorConfig) {
            // The map is created on first use. Each sensor type holds one config, and a new one
            // for the same type replaces it.
            if (mapSensorConfigs == null) {
                mapSensorConfigs = new HashMap<>();
            }
            mapSensorConfigs.put(sensorConfig.getSensorType(), sensorConfig);
        }

        public Boolean isConnectedToACPower(){
            // The result is null while no charger type has been reported. QuickCharger and Regular
            // count as AC power, ignoring case; every other type, SolarCharger included, gives
            // false.
            if (this.chargerTech.isEmpty()) return null;

            return this.chargerTech.equalsIgnoreCase("QuickCharger") || this.chargerTech.equalsIgnoreCase("Regular");
        }


        public Boolean isConnectedToPowerSource(){
            if (this.chargerTech.isEmpty()) return null;
            // Without parentheses this reads as (charger is not None) or (charging is On). For
            // example, chargerTech "None" with chargingState "On" gives true.
            return ! this.chargerTech.equalsIgnoreCase("None") || this.chargingState.equalsIgnoreCase("On");
        }

        public boolean isBabyCryingDetected() {
            return isBabyCryingDetected;
        }

        public void setBabyCryingDetected(boolean babyCryingDetected) {
            isBabyCryingDetected = babyCryingDetected;
        }

        public VIDEO_MODE getVideoMode() {
            return mVideoMode;
        }

        public void setVideoMode(VIDEO_MODE mode) {
            this.mVideoMode = mode;
        }

        public HDR getHdr() {
            return mHdr;
        }

        public void setHdr(HDR hdr) {
            this.mHdr = hdr;
        }

        public SMART_TRACKING getSmartTracking() {
            return smartTracking;
        }

        public SmartZoom getSmartZoom() {
            return mSmartZoom;
        }

        public BEST_LOCAL_STREAMING getBestLocalLiveStreaming() {
            return this.bestLocalLiveStreaming;
        }
    }

    /**
     * Set camera update, notify application
     */
    public void sendCameraUpdated(String type) {
        DeviceNotification notification = new DeviceNotification();
        // The notification carries the camera registered in DeviceUtils under this id, not
        // necessarily this instance. A null type means a general update, and a resource string
        // marks a specific event.
        notification.setSmartDevice(DeviceUtils.getInstance().getCamera(getDeviceId()));
        notification.setResource(type);
        SseUtils.notificateSSEListeners(notification);
    }

    /**
     * Load drawable bitmap from image cache or from the server
     */
    public void loadDrawable(IMAGE_TYPE image_type) {
        // Images are loaded only for provisioned cameras; for other states the call does nothing.
        if( getState() != ArloSmartDevice.DEVICE_STATE.provisioned){
            //load drawable only for provisioned cameras
            return;
        }
        if (image_type == IMAGE_TYPE.snapshot) {
            // Only the snapshot flag is set here. For the last image the caller sets
            // isLoadingImage before calling.
            synchronized (lockIsLoadingFFSnapshot) {
                isLoadingFullFrameSnapshot = true;
            }
        }
        CameraImageUtils.getInstance().loadDrawable(this, image_type);
    }

    private Object lockIsLoadingFFSnapshot = new Object();

    /**
     * Load drawable bitmap from image cache or from the server
     */
    public void loadDrawable(IMAGE_TYPE image_type, String ffSnapshotUrl) {
        // This overload passes an explicit snapshot URL to the loader and uses the same
        // provisioned-only rule.
        if( getState() != ArloSmartDevice.DEVICE_STATE.provisioned){
            //load drawable only for provisioned cameras
            return;
        }
        if (image_type == IMAGE_TYPE.snapshot) {
            setLoadingFullFrameSnapshot(true);
        }
        CameraImageUtils.getInstance().loadDrawable(this, image_type, ffSnapshotUrl);
    }

    /**
     * Makes play available again after the given delay and notifies listeners
     */
    public void countDownDelayForPlayAvailable(long countDownMillis) {
        // Each call creates its own Timer thread. The task cancels that timer after its single run
        // so that the thread ends; overlapping calls each set play back to true.
        Timer buttonTimer = new Timer();
        buttonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CameraInfo.this.setPlayAvailable(true);
                sendCameraUpdated(null);
                buttonTimer.cancel();
            }

        }, countDownMillis);
    }

    /**
     * Is play available on the UI (we can click on video thumbnail)
     */
    public boolean isPlayAvailable() {
        return bPlayAvailable;
    }

    public void setPlayAvailable(boolean bPlayAvailable) {
        this.bPlayAvailable = bPlayAvailable;
    }

    /**
     * Whether full frame snapshot is being loaded
     */
    public boolean isLoadingFullFrameSnapshot() {
        synchronized (lockIsLoadingFFSnapshot) {
            return isLoadingFullFrameSnapshot;
        }
    }

    /**
     * Sets state that loading full frame snapshot
     */
    public void setLoadingFullFrameSnapshot(boolean isLoading) {
        synchronized (lockIsLoadingFFSnapshot) {
            isLoadingFullFrameSnapshot = isLoading;
        }
    }

    /**
     * Sets state that loading last image
     *
     * @param isLoading
     */
    public void setLoadingLastImage(boolean isLoading) {
        // The write is not synchronized, while getLastImageDrawable reads the flag under
        // lockLastImage.
        this.isLoadingImage = isLoading;
    }

    /**
     * @return only if camera is online and idle, to be able to take snapshot
     */
    public boolean canTakeFullFrameSnapshot() {
        // isLoadingFullFrameSnapshot takes the same lock again; Java monitors are reentrant, so
        // the nested call does not block.
        synchronized (lockIsLoadingFFSnapshot) {
            PropertiesData data = getPropertiesData();          //return true if device is available - not streaming, no errors etc
            // A snapshot is allowed only when the camera is available, idle, not already loading a
            // snapshot and not in privacy mode.
            return data.getConnectionState() == IBSNotification.ConnectionState.available &&
                    data.getActivityState() == IBSNotification.ActivityState.idle && !isLoadingFullFrameSnapshot() && !data.isPrivacyActive();
        }
    }

    /**
     * Releases last image and full frame snapshot drawables
     */
    public void resetDrawables() {
        releaseLastImageDrawable();
        releaseLastFullFrameSnapshotDrawable();
    }

    public void discoverCameraWifiData() {
        // The SSID is read from the response's "properties" object and stored, then listeners are
        // notified. A missing key only logs, and the failure callbacks are empty.
        HttpApi.getInstance().getCameraWifi(getParentBasestation(), this, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {

            }

            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                try {
                    JSONObject jPropertiesObject = jsonObject.getJSONObject("properties");
                    propertiesData.setSSID(jPropertiesObject.getString("ssid"));
                    sendCameraUpdated(null);
                } catch (Exception ex) {
                    Log.e(TAG_LOG, "Exception when parsing camera ssid");
                }
            }

            @Override
            public void onHttpSSEFailed(boolean success, int responseCode, String method, String message) {

            }

            @Override
            public void onHttpFinished(boolean success, int responseCode, String message) {

            }

        });
    }

    public PushToTalkData getPushToTalkData() {
        return pushToTalkData;
    }

    public void setPushToTalkData(PushToTalkData pushToTalkData) {
        this.pushToTalkData = pushToTalkData;
    }

    public HashMap<String, TimelineDayEvents> getMapTimelineEvents() {
        // The map is created on first access, so callers never receive null.
        if( mapTimelineEvents == null){
            mapTimelineEvents = new HashMap<>();
        }
        return mapTimelineEvents;
    }

    public void addTimelineDayEvents(TimelineDayEvents timelineDayEvents) {
        if(mapTimelineEvents == null){
            mapTimelineEvents = new HashMap<>();
        }
        this.mapTimelineEvents.put(timelineDayEvents.getDate(), timelineDayEvents);
    }

    public HashMap<String, TimelineDayPlaylists> getMapTimelinePlaylists() {
        if( mapTimelinePlaylists == null )
            mapTimelinePlaylists = new HashMap<>();
        return mapTimelinePlaylists;
    }

    public void addTimelineDayPlaylists(TimelineDayPlaylists timelineDayPlaylists) {
        if(mapTimelinePlaylists == null){
            mapTimelinePlaylists = new HashMap<>();
        }
        this.mapTimelinePlaylists.put(timelineDayPlaylists.getDate(), timelineDayPlaylists  );
    }

    /**
     * checks whether there was loaded last image url from the server
     * @return
     */
    public Boolean isNonNullLastImageUrl() {
        return this.presignedLastImageUrl != null;
    }

    private boolean isForceUpdateNeeded;

    public boolean isDeviceUpdating() {
        // The camera type checks its own activity for upgrade in progress or update pending. Other
        // types check only whether the parent has an update pending, and with no parent the result
        // is false.
        if (this.deviceType == DEVICE_TYPE.camera) {
            return getPropertiesData().getActivityState() ==  IBSNotification.ActivityState.upgradeInProgress  || getPropertiesData().getActivityState() == IBSNotification.ActivityState.updatePending;
        }
        BaseStation basestation = getParentBasestation();
        return basestation != null && basestation.getActivityState() == IBSNotification.ActivityState.updatePending;
    }


    void JSONElementMissing(Throwable t) {
        Log.e(TAG_LOG, "JSON Parsing Exception for ArloQ Camera");
        if (t.getMessage() != null) {
            Log.e(TAG_LOG, t.getMessage());
        }
        t.printStackTrace();
    }

    public boolean isPrivacyUpdating() {
        return isPrivacyUpdating;
    }

    public void setPrivacyUpdating(boolean privacyUpdating) {
        // The flag is stored, then a CAMERA_CHANGE data model event is raised with this deviceId.
        isPrivacyUpdating = privacyUpdating;
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.CAMERA_CHANGE, deviceId);
    }

    public boolean isCameraConnectionStateReceived() {
        return isCameraConnectionStateReceived;
    }

    /**
     * @return whether local recording is active on the arloq or arloqs camera
     */
    public boolean getLocalRecordingActive() {
        return bLocalRecodingActive;
    }

    public void setLocalRecodingActive(boolean bActive) {
        bLocalRecodingActive = bActive;
    }

    public boolean isSirenTriggered() {
        return isSirenTriggered;
    }

    public void setSirenTriggered(boolean sirenTriggered) {
        // The setter marks the device list as changed and raises a CAMERA_CHANGE event; setState
        // can later clear the flag without raising either.
        isSirenTriggered = sirenTriggered;
        AppSingleton.getInstance().setDevicesChanged(true);
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.CAMERA_CHANGE, deviceId);
    }

    /**
     * checks whether is valid to start new stream or recording
     *
     * @return true if you can start new stream
     */
    public boolean canStream(boolean bCheckStreaming) {
        // Read as (not checking streaming, or not in one of the three stream states), combined by
        // && with three blocking states. For example, startUserStream with bCheckStreaming false
        // returns true, and userSnapshot returns false either way.
        IBSNotification.ActivityState activityState = getPropertiesData().getActivityState();
        return (!bCheckStreaming || activityState != IBSNotification.ActivityState.startUserStream
                && activityState != IBSNotification.ActivityState.startPositionStream
                && activityState != IBSNotification.ActivityState.startAlertStream)
                && activityState != IBSNotification.ActivityState.userSnapshot && activityState != IBSNotification.ActivityState.setupMotionStart
                && activityState != IBSNotification.ActivityState.alertSnapshot;
    }

    public boolean isWired() {
        // The arloq and arloqs types and the baby model count as wired. For them, a running stream
        // does not disarm audio or motion.
        return deviceType == DEVICE_TYPE.arloq || deviceType == DEVICE_TYPE.arloqs|| (modelId != null && modelId.equalsIgnoreCase(ARLOBABY_CAMERA_MODEL_ID)) ;
    }

    public void setSirenDeactivated(boolean sirenDeactivated) {
        isSirenDeactivated = sirenDeactivated;
    }

    public boolean isSirenDeactivated(){
        return isSirenDeactivated;
    }

    /**
     * API Request for Ambient Sensors configuration
     */
    public void discoverCameraSensorConfig() {

        // Only the object callback does any work; HTTP failures and array responses are ignored.
        IAsyncSSEResponseProcessor updateCallback = new IAsyncSSEResponseProcessor() {

            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                parseSensorsJSON(jsonObject);
            }

            @Override
            public void onHttpSSEFailed(boolean success, int responseCode, String method, String message) {

            }

            @Override
            public void onHttpFinished(boolean success, int responseCode, String message) {

            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {

            }

        };
        HttpApi.getInstance().getAmbientSensorsConfig(this, updateCallback);
    }

    /**
     * Existing configs are updated in place and stored back under their type, so fields missing
     * from the response keep their earlier values. Listeners are notified only on success; a
     * missing "properties" object returns false.
     */
    public boolean parseSensorsJSON(JSONObject jsonObject) {
        try {
            JSONObject jSensorsConfigs = jsonObject.getJSONObject("properties");
            if (jSensorsConfigs.has("temperature")) {
                SensorConfig config = propertiesData.getSensorConfig(SENSOR_TYPE.temperature);
                if (config == null) {
                    config = new SensorConfig(SENSOR_TYPE.temperature);
                }
                config.parseJsonResponseObject(jSensorsConfigs.getJSONObject("temperature"));
                propertiesData.setSensorConfig(config);
            }
            if (jSensorsConfigs.has("humidity")) {
                SensorConfig config = propertiesData.getSensorConfig(SENSOR_TYPE.humidity);
                if (config == null) {
                    config = new SensorConfig(SENSOR_TYPE.humidity);
                }
                config.parseJsonResponseObject(jSensorsConfigs.getJSONObject("humidity"));
                propertiesData.setSensorConfig(config);
            }
            if (jSensorsConfigs.has("airQuality")) {
                SensorConfig config = propertiesData.getSensorConfig(SENSOR_TYPE.airQuality);
                if (config == null) {
                    config = new SensorConfig(SENSOR_TYPE.airQuality);
                }
                config.parseJsonResponseObject(jSensorsConfigs.getJSONObject("airQuality"));
                propertiesData.setSensorConfig(config);
            }
            sendCameraUpdated(null);
        } catch (JSONException ex) {
            Log.e(TAG_LOG, "Exception when reading sensor config");
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isCelsius(){
        return isCelsius;
    }

    public void setCelsius(boolean isCelsius){
        this.isCelsius = isCelsius;
    }

    public void discoverLocalVideo( boolean isSecondTry, LocalServiceDiscoveryListener localServiceDiscoveryListener, final OnLocalDiscoveryFinishedListener listener  ){
        // The running flag keeps a second discovery from starting while one is in progress. Both
        // callbacks clear it and set the finished flag, so a failed attempt also counts as
        // finished.
        if(isLocalVideoDiscoveryRunning) return;

        isLocalVideoDiscoveryRunning = true;
        JMDNSUtils.getInstance().startDiscovery(getDeviceId(), LocalServiceInfo.LocalServiceType.video, new LocalServiceDiscoveryListener() {
            @Override
            public void onServiceDiscovered(LocalServiceInfo serviceInfo) {
                // InetAddress.getHostName may perform a reverse lookup; the result is stored
                // before the listener hears it, so getters already see the new host.
                hostNameVideo = serviceInfo.getInetAddress().getHostName();
                if(listener != null)listener.onLocalDiscoveryFinished(hostNameVideo);
                isLocalVideoDiscoveryRunning = false;
                isLocalVideoDiscoveryFinished = true;
                sendCameraUpdated("com.torvilor.android.RESOURCE_LOCAL_HOST_NAME");
            }

            @Override
            public void onServiceDiscoveryFailed() {
                if(listener != null)listener.onLocalDiscoveryFinished(null);
                isLocalVideoDiscoveryRunning = false;
                isLocalVideoDiscoveryFinished = true;
                sendCameraUpdated("com.torvilor.android.RESOURCE_LOCAL_HOST_NAME");
            }
        });
    }

    /**
     * Looks for the camera's local command service and registers a local connection to it with
     * DeviceMessaging. Both listeners, either may be null, hear the outcome.
     */
    public void discoverLocals(boolean isSecondTry, final OnLocalDiscoveryFinishedListener listener, final LocalServiceDiscoveryListener localServiceDiscoveryListener) {
        NsdUtils.getInstance().discoverCameraService(this, LocalServiceInfo.LocalServiceType.command, new LocalServiceDiscoveryListener() {
            @Override
            public void onServiceDiscovered(LocalServiceInfo serviceInfo) {
                // The connection is registered before either listener runs, so it is already in
                // DeviceMessaging when they are called.
                DeviceMessaging.getInstance().registerConnection(getDeviceId(), new LocalConnection(serviceInfo));
                if (listener != null) listener.onLocalDiscoveryFinished(serviceInfo.getInetAddress().getHostName());
                if (localServiceDiscoveryListener != null) localServiceDiscoveryListener.onServiceDiscovered(serviceInfo);
            }

            @Override
            public void onServiceDiscoveryFailed() {
                if (listener != null) listener.onLocalDiscoveryFinished(null);
                if (localServiceDiscoveryListener != null) localServiceDiscoveryListener.onServiceDiscoveryFailed();
            }
        });
    }

    public void setHostNameVideo(String hostNameVideo) {
        this.hostNameVideo = hostNameVideo;
    }

    /**
     * The Wi-Fi query runs for the arloq and arloqs types and the baby model. The sensor query
     * runs for the baby model only.
     */
    public void startCameraPropertiesDiscovery() {
        if (deviceType == ArloSmartDevice.DEVICE_TYPE.arloq || deviceType == ArloSmartDevice.DEVICE_TYPE.arloqs
                || (modelId != null && modelId.equalsIgnoreCase(ARLOBABY_CAMERA_MODEL_ID))) {
            discoverCameraWifiData();
        }
        if (modelId != null && modelId.equalsIgnoreCase(ARLOBABY_CAMERA_MODEL_ID)) {
            discoverCameraSensorConfig();
        }
    }

    /**
     * @return true if camera has ArloMobile plan
     */
    public boolean isArloMobilePlan()           { return isArloMobilePlan;      }

    /**
     * @return returns camera ArloMobile threshold - percentage of used data when we like to warn customer that he can run out of data
     */
    public int getArloMobilePlanThreshold()     { return mArloMobilePlanThreshold; }

    /**
     * sets whether camera has ArloMobile plan
     */
    public void setArloMobilePlan(boolean isArloMobilePlan)   { this.isArloMobilePlan = isArloMobilePlan;    }

    public ArloMobileStatistics getArloMobileStatistics() {
        return mArloMobileStatistics;
    }

    public void setArloMobileStatistics(ArloMobileStatistics arloMobileStatistics) {
        mArloMobileStatistics = arloMobileStatistics;

        // The statistics are stored and then announced with a dedicated resource string, since the
        // percentage used feeds isNonStreamableState.
        sendCameraUpdated("com.torvilor.android.RESOURCE_ARLO_MOBILE");
    }

    public boolean wasArloMobileThresholdNotificationDismissed() {
        return wasArloMobileThresholdNotificationDismissed;
    }

    public void setWasArloMobileThresholdNotificationDismissed(boolean wasArloMobileThresholdNotificationDismissed) {
        this.wasArloMobileThresholdNotificationDismissed = wasArloMobileThresholdNotificationDismissed;
    }

    /**
     *
     * @return true if the CVR zones not availabe notification was dismissed
     */
    public boolean wasCVRZonesNotAvailableNotificationDismissed(){
        return wasCVRZonesNotAvailableNotificationDismissed;
    }

    /**
     * sets the flag that the user dismissed the CVR zones not availabe notification
     * @param wasCVRZonesNotAvailableNotificationDismissed
     */
    public void setWasCVRZonesNotAvailableNotificationDismissed(boolean wasCVRZonesNotAvailableNotificationDismissed){
        this.wasCVRZonesNotAvailableNotificationDismissed = wasCVRZonesNotAvailableNotificationDismissed;
    }


    /**
     *
     * @return true if ArloSmartCloud activity zones not available notification was dismissed
     */
    public boolean wasArloSmartCloudActivityZonesNotAvailableDismissed() {
        return wasArloSmartCloudActivityZonesNotAvailableDismissed;
    }

    /**
     * sets the flag that indicates ArloSmart cloud activity zone is not available dismissed
     * @param wasArloSmartCloudActivityZonesNotAvailableDismissed
     */
    public void setWasArloSmartCloudActivityZonesNotAvailableDismissed(boolean wasArloSmartCloudActivityZonesNotAvailableDismissed) {
        this.wasArloSmartCloudActivityZonesNotAvailableDismissed = wasArloSmartCloudActivityZonesNotAvailableDismissed;
    }

    public boolean wasFaultChargerMessageDismissed() {
        return wasFaultChargerMessageDismissed;
    }

    public void setWasFaultChargerMessageDismissed(boolean wasFaultChargerMessageDismissed) {
        this.wasFaultChargerMessageDismissed = wasFaultChargerMessageDismissed;
    }

    /**
     * Sets whether stream was explicitly stopped by the user
     * @param wasStreamStopped
     */
    public void setWasStreamStopped(boolean wasStreamStopped) {
        this.wasStreamStopped = wasStreamStopped;
    }

    /**
     * returns whether stream was stopped explicitly by user
     * @return
     */
    public boolean wasStreamStopped(){
        return wasStreamStopped;
    }

    /**
     * Is local video discovery finished
     * @return
     */
    public boolean isLocalVideoDiscoveryFinished() {
        // This asks LocalStreamingUtils rather than reading the isLocalVideoDiscoveryFinished
        // field of the same name.
        return LocalStreamingUtils.getInstance().isDiscoveryFinished( this);
    }

    /**
     * If local streaming is possible to controller and camera
     * @return
     */
    public boolean isLocalStreamingPossible() {
        // Only the baby model qualifies, compared with case-sensitive equals, and only while Wi-Fi
        // is up.
        return this.modelId != null && this.modelId.equals(CameraInfo.ARLOBABY_CAMERA_MODEL_ID)
                && NetworkUtils.getInstance().isWiFiAvailable();
    }
    /**
     * quick stream mode, see <code>AutoStreamOption</code> enum
     */
    public AutoStreamOption getQuickStreamMode() {
        // The default is filled in lazily from the capabilities and then kept, so later capability
        // changes do not replace it.
        if (quickStreamMode == null && getDeviceCapabilities() != null && getDeviceCapabilities().hasAutoStream()) {
            quickStreamMode = getDeviceCapabilities().getAutoStream().getDefault();
        }
        return quickStreamMode;
    }

    public void setQuickStreamMode( AutoStreamOption quickStreamMode) {
        this.quickStreamMode = quickStreamMode;
    }

    /**
     * Sets camera default quick stream mode when capabilities ready
     * @param modelId
     * @param interfaceVersion
     * @param capabilities
     */
    @Override
    public void onDeviceCapabilitiesReady(String modelId, String interfaceVersion, DeviceCapabilities capabilities) {
        // A value already set, whether by the user or an earlier default, is never overwritten
        // here.
        if( capabilities.hasAutoStream() ){
            if( this.quickStreamMode == null) {
                this.quickStreamMode = capabilities.getAutoStream().getDefault();
            }
        }
    }

    /**
     * @param isLoadingStreamUri currently loading streaming URI
     */
    public void setLoadingStreamUri(boolean isLoadingStreamUri) {
        this.isLoadingStreamUri = isLoadingStreamUri;
    }

    /**
     * Is camera in the state that any streaming actions are not possible because of updates or privacy modes
     * @return true in these non streamable states
     */
    public boolean isNonStreamableState() {
        // Any one of these conditions blocks streaming: not provisioned, an urgent update on the
        // camera or base station, privacy, an update in progress on either, a restriction on
        // either, or a mobile plan at 100 percent or more used.
        BaseStation basestation = getParentBasestation();
        return   state != DEVICE_STATE.provisioned
                || this.isUrgentUpdateRequired()
                || (basestation != null && basestation.isUrgentUpdateRequired())
                || (propertiesData != null && propertiesData.isPrivacyActive())
                || (isDeviceUpdating())
                || (basestation != null && basestation.isDeviceUpdating())
                || isRestricted
                || (basestation != null && basestation.isRestricted())
                || (isArloMobilePlan && mArloMobileStatistics != null && mArloMobileStatistics.getPercentUsed() >= 100)
                ;
    }

    /**
     * Checks whether charging is stopped because camera is too hot or too cold
     * @return
     */
    public boolean isCriticalTemperatureCharging(){
        // This returns false when the charger type is None. Otherwise it is true for the charging
        // states OffTooHot and OffTooCold, ignoring case.
        if(this.propertiesData == null || this.propertiesData.getChargerTech().equalsIgnoreCase("None"))
            return false;
        return (this.propertiesData.getChargingState().equalsIgnoreCase("OffTooHot") || this.propertiesData.getChargingState().equalsIgnoreCase("OffTooCold"));
    }

    /**
     * Checks whether charging is stopped because of a wrong charger
     * @return
     */
    public boolean isWrongChargerCharging(){
        if(this.propertiesData == null || this.propertiesData.getChargerTech().equalsIgnoreCase("None"))
            return false;
        return (this.propertiesData.getChargingState().equalsIgnoreCase("OffWrongCharger"));
    }

    /**
     * checks whether camera has fault charger
     * @return
     */
    public boolean isFaultCharger(){
        // The check reads chargerTech directly, so it becomes true as soon as a "FaultCharger"
        // report is parsed.
        return this.propertiesData.getChargerTech().equalsIgnoreCase("FaultCharger");
    }
    /**
     * Checks whether camera is online to setup stream - if not stream button must be disabled
     * @return
     */
    public boolean isOnlineForStreaming() {
        // The cached state counts only until a live state has been received. The camera type also
        // needs an online parent; other types need only their own availability.
        BaseStation basestation = getParentBasestation();
        boolean isAvailable = this.propertiesData != null
                &&  ((!isCameraConnectionStateReceived && this.propertiesData.getCachedConnectionState() == ConnectionState.available)
                || this.propertiesData.getConnectionState() == ConnectionState.available);
        return isAvailable &&
                ( (deviceType == DEVICE_TYPE.camera && basestation != null && basestation.isOnline()) || (deviceType != DEVICE_TYPE.camera));
    }


    /**
     * Checks whether camera is ready to start direct streaming (basestation is available, not updating or privacy mode active)
     * @return
     */
    public boolean isReadyForQuickStream() {
        // Unlike isOnlineForStreaming, connecting also counts as ready here. Local streaming must
        // be settled first: either the camera is eligible, local streaming is not possible, or
        // discovery has finished and the parent is not loading certificates.
        return ((!isCameraConnectionStateReceived() && this.propertiesData.getCachedConnectionState() == ConnectionState.available) || this.propertiesData.getConnectionState() == ConnectionState.available
                || this.propertiesData.getConnectionState() == ConnectionState.connecting) && !isNonStreamableState()
                && ( StreamUtils.getInstance().isCameraEligibleForLocalStreaming(deviceId) || !isLocalStreamingPossible() ||
                (isLocalVideoDiscoveryFinished() &&  getParentBasestation() != null && !getParentBasestation().isLoadingCertificates()) );
    }

    /**
     * Calcualtes overall camera priority type
     *
     * @return device priority type
     */
    @Override
    protected DevicePriorityType getDevicePriorityType() {
        // An active siren outranks whatever priority the base class would compute.
        if( isSirenTriggered){
            return DevicePriorityType.CAMERA_ACTIVE_SIREN;
        }
        return super.getDevicePriorityType();
    }

    /**
     * Check if update is available
     *
     * @return is update available
     */
    @Override
    public boolean isUpdateAvailable() {
        // An update is offered only when the camera is reachable (available or battery critical)
        // and is not already pending or upgrading.
        return super.isUpdateAvailable() &&
                (propertiesData.getConnectionState() == ConnectionState.available || propertiesData.getConnectionState() == ConnectionState.batteryCritical)
                && propertiesData.getActivityState() != IBSNotification.ActivityState.updatePending
                && propertiesData.getActivityState() != IBSNotification.ActivityState.upgradeInProgress;
    }

    /**
     * Checks whether activity zones should be migrated
     *
     * @return true if migration is needed
     */
    public boolean shouldMigrateActivityZone() {
        return migrateActivityZone;
    }

    /**
     * @return true if position stream can be initiated on camera (also for CVR)
     */
    public boolean canPositionStream() {
        // A position stream needs an idle and available camera; null propertiesData returns false.
        return this.propertiesData != null && this.propertiesData.getActivityState() == IBSNotification.ActivityState.idle && this.propertiesData.getConnectionState() == ConnectionState.available;
    }

    /**
     * @return whether activity zones were successfully migrated to cloud
     */

    public boolean isCloudActivityZonesMigrationSuccessful() {
        return cloudActivityZonesMigrationSuccessful;
    }

    public void setCloudActivityZonesMigrationSuccessful( boolean cloudActivityZonesMigrationSuccessful){
        this.cloudActivityZonesMigrationSuccessful  = cloudActivityZonesMigrationSuccessful;
    }

    /**
     * Returns true if local streaming can be used for this stream
     * @return isLocalStreamingPossible
     */
    public boolean canStreamLocal() {

        // For a provisioned camera the capabilities decide when present. Only without them does
        // the model list apply.
        if( getState() != ArloSmartDevice.DEVICE_STATE.provisioned){
            return false;
        }
        if( getDeviceCapabilities() != null){
            return getDeviceCapabilities().hasStreamingLocal();
        }
        return CameraInfo.ARLOBABY_CAMERA_MODEL_ID.equalsIgnoreCase(modelId) || CameraInfo.GEN5_CAMERA_MODEL_ID.equalsIgnoreCase(getModelId());
    }

    public boolean isCVRSupported() {
        // Unlike shouldDisplayCVR, this list also accepts the Gen4 Plus model.
        DeviceCapabilities capabilities = getDeviceCapabilities();
        return (capabilities != null && capabilities.hasStreamingContinuous())
                || getDeviceType() == DEVICE_TYPE.arloq
                || getDeviceType() == DEVICE_TYPE.arloqs
                || getModelId().equalsIgnoreCase(ARLOBABY_CAMERA_MODEL_ID)
                || getModelId().equalsIgnoreCase(GEN4_PLUS_CAMERA_MODEL_ID)
                || getModelId().equalsIgnoreCase(GEN5_CAMERA_MODEL_ID);
    }

    /**
     * Whether activity zones are available for camera
     * @return true if activity zones are available
     */
    public boolean isActivityZonesAvailable() {
        return true;
    }

    /**
     * Determines if the alert settings must be displayed for the given camera.
     *
     * @return true if the alert settings must be displayed
     */
    public boolean shouldDisplayAlertSettings() {
        // All three conditions must hold: the baby model, alert permission, and an available
        // connection.
        return getModelId().equalsIgnoreCase(ARLOBABY_CAMERA_MODEL_ID)
                && getPermissions().canUseAlertSettings()
                && getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available;
    }

    /**
     * Determines if the CVR settings must be displayed for the given camera.
     *
     * @return true if the CVR settings must be displayed
     */
    public boolean shouldDisplayCVR() {
        // This matches isCVRSupported except for the Gen4 Plus model, which is absent here.
        DeviceCapabilities capabilities = getDeviceCapabilities();

        return (capabilities != null && capabilities.hasStreamingContinuous())
                || getDeviceType() == DEVICE_TYPE.arloq
                || getDeviceType() == DEVICE_TYPE.arloqs
                || getModelId().equalsIgnoreCase(ARLOBABY_CAMERA_MODEL_ID)
                || getModelId().equalsIgnoreCase(GEN5_CAMERA_MODEL_ID);
    }

    /**
     * @inheritDoc
     * */
    @Nullable
    @Override
    public PowerState getPowerState() {
        // A camera without battery capability, or not available, returns null. After that the
        // first matching branch picks the state.
        DeviceCapabilities capabilities = getDeviceCapabilities();
        if (capabilities == null || !capabilities.hasBattery()) {
            return null;
        }

        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }

        String batteryTech = this.propertiesData.getBatteryTech();
        String chargingState = this.propertiesData.getChargingState();
        String chargerTech = this.propertiesData.getChargerTech();

        // For example, chargerTech "Regular" with chargingState "OffTooHot" gives NotCharging even
        // though a charger is attached.
        if (!chargerTech.isEmpty() && !chargerTech.equalsIgnoreCase("None")
                && (chargingState.equalsIgnoreCase("OffTooHot")
                || chargingState.equalsIgnoreCase("OffTooCold")
                || chargingState.equalsIgnoreCase("OffWrongCharger"))) {
            return new PowerState.NotCharging( this.propertiesData.getBatteryLevel() );
        } else if (!chargerTech.isEmpty() && !chargerTech.equalsIgnoreCase("None")
                && (batteryTech.equalsIgnoreCase("None") || batteryTech.equalsIgnoreCase("NotSupported"))) {
            // A charger with no battery, or with battery tech NotSupported, means the camera runs
            // on mains power and no level is reported.
            return new PowerState.AcPowered();
        } else if (chargingState.equalsIgnoreCase("On") ) {
            return new PowerState.Charging( this.propertiesData.getBatteryLevel() );
        } else if (chargingState.equalsIgnoreCase("Off") && (chargerTech
                .equalsIgnoreCase("Regular") || chargerTech.equalsIgnoreCase("QuickCharger") || chargerTech.equalsIgnoreCase("SolarCharger"))) {
            // Charged requires chargingState Off with a mains or solar charger; every other
            // combination falls through to OnBattery.
            return new PowerState.Charged( this.propertiesData.getBatteryLevel() );
        } else {
            return new PowerState.OnBattery( this.propertiesData.getBatteryLevel() );
        }
    }

    /**
     * @inheritDoc
     * */
    @Nullable
    @Override
    public NetworkState getNetworkState() {
        // The preference order is Ethernet (only while the parent reports it connected), then LTE,
        // then Wi-Fi. A camera with none of these returns null.
        DeviceCapabilities capabilities = getDeviceCapabilities();
        if( capabilities == null || capabilities.getConnectivity() == null) {
            return null;
        }

        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }

        if (capabilities.getConnectivity().hasEthernet()
                && getParentBasestation() != null && getParentBasestation().isEthernetConnected()) {
            return getEthernetState();
        } else if (capabilities.getConnectivity().hasLTE()) {
            return getLteState();
        } else if (capabilities.getConnectivity().hasWiFi()) {
            return getWifiState();
        } else {
            return null;
        }
    }

    /**
     * Ethernet connection of the camera.
     *
     * @return Ethernet State, or null if not supported or unavailable.
     */
    @Nullable
    public NetworkState.Ethernet getEthernetState() {
        DeviceCapabilities capabilities = getDeviceCapabilities();
        if( capabilities == null || capabilities.getConnectivity() == null
                || !capabilities.getConnectivity().hasEthernet() ) {
            return null;
        }

        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }

        // The flag reflects the parent's Ethernet link, and false when there is no parent.
        return new NetworkState.Ethernet(
            getParentBasestation() != null && getParentBasestation().isEthernetConnected()
        );
    }

    /**
     * WiFi connection of the camera, or link to the base station.
     *
     * @return WiFi State, or null if not supported or unavailable.
     */
    @Nullable
    public NetworkState.Wifi getWifiState() {
        DeviceCapabilities capabilities = getDeviceCapabilities();
        if( capabilities == null || capabilities.getConnectivity() == null
                || !capabilities.getConnectivity().hasWiFi() ) {
            return null;
        }

        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }

        // A camera with the Gateway resource type reports its own Wi-Fi with the parent's online
        // flag; any other camera reports a link to the base station.
        if (capabilities.hasResourceType(DeviceCapabilities.ResourceType.Gateway)) {
            return new NetworkState.Wifi( propertiesData.getSignalStrength(), propertiesData.getSSID(),
                    getParentBasestation() != null && getParentBasestation().isOnline() );
        } else {
            return new NetworkState.LinkedToBasestation( propertiesData.getSignalStrength(), propertiesData.getSSID() );
        }
    }

    /**
     * Cellular connection of the camera.
     *
     * @return LTE State, or null if not supported or unavailable.
     */
    @Nullable
    public NetworkState.Lte getLteState() {
        DeviceCapabilities capabilities = getDeviceCapabilities();
        if( capabilities == null || capabilities.getConnectivity() == null
                || !capabilities.getConnectivity().hasLTE() ) {
            return null;
        }

        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }

        // Signal strength and network name come from the parent, defaulting to 0 and "". The
        // connected flag is always true here, because any state other than available has already
        // returned null.
        return new NetworkState.Lte(
                getParentBasestation() != null ? getParentBasestation().getLteSignalStrength() : 0,
                getParentBasestation() != null ? getParentBasestation().getLteNetworkName() : "",
                propertiesData.getConnectionState() == IBSNotification.ConnectionState.available || propertiesData.getConnectionState() == IBSNotification.ConnectionState.batteryCritical
        );
    }

    /**
     * @inheritDoc
     * */
    @Override
    @Nullable
    public StorageState getStorageState() {
        // While local recording is active, the parent's USB storage is preferred over SD.
        // Otherwise the parent's own storage state is returned, and null when there is no parent.
        if (propertiesData.getConnectionState() != IBSNotification.ConnectionState.available) {
            return null;
        }
        if ((bLocalRecodingActive) && getParentBasestation() != null && getParentBasestation().getDeviceCapabilities() != null) {
            DeviceCapabilities capabilities = getParentBasestation().getDeviceCapabilities();
            if (capabilities.hasUSBStorage()) {
                return new StorageState.Recording(StorageState.Type.USB);
            }
            if (capabilities.hasSDCardStorage()) {
                return new StorageState.Recording(StorageState.Type.SD);
            }
        }
        if (getParentBasestation() != null) {
            return getParentBasestation().getStorageState();
        }
        return null;
    }

    /**
     * Indicates whether user has clicked Not Now button on Create Activity Zone Dialog.
     * True if dialog appears second time (at least)
     *
     * @return True if the user has already clicked Not Now.
     */
    public boolean isActivityZoneNotNowClicked() {
        // Callers use this to tell a repeat showing of the zone dialog from the first one.
        return isActivityZoneNotNowClicked;
    }

    /**
     * Called when dialog "Create Activity Zone" appears second time (at least).
     *
     * @param activityZoneNotNowClicked True if the user has clicked Not Now button, false otherwise
     */
    public void setActivityZoneNotNowClicked(boolean activityZoneNotNowClicked) {
        isActivityZoneNotNowClicked = activityZoneNotNowClicked;
    }

    /**
     * @return unclaimed camera that need to be claimed
     */
    public boolean isUnclaimed() {
        return bIsUnclaimed;
    }

    /**
     * @param isUnclaimed set if the camera is not claimed yet
     */
    public void setUnclaimed( boolean isUnclaimed) {
        bIsUnclaimed = isUnclaimed;
    }

    /**
     * An invalid state reports failure to the processor with code 0 and an empty message.
     * Otherwise the loading flag is set and the processor is registered with CameraImageUtils
     * before the request.
     */
    public void callFullFrameSnapshot(boolean useCache, @Nullable final IAsyncResponseProcessor processor) {
        if (!canTakeFullFrameSnapshot()) {
            Log.e(TAG_LOG, "FullFrameSnapshot can not be taken - invalid state");
            if (processor != null) {
                processor.onHttpFinished(false, 0, "");
            }
            return;
        }
        setLoadingFullFrameSnapshot(true);
        CameraImageUtils.getInstance().addImageUpdateListener(getUniqueId(), processor);
        HttpApi.getInstance().fullFrameSnapshot(this, (success, code, url) -> {
            // Only failure is handled here: the flag is cleared, the listener is removed and the
            // processor is told. On success completion is left to the listener registered with
            // CameraImageUtils.
            if (!success) {
                setLoadingFullFrameSnapshot(false);
                CameraImageUtils.getInstance().removeImageUpdateListener(processor);
                if (processor != null) {
                    processor.onHttpFinished(success, code, url);
                }
            }
        });
    }

    public boolean isTCPLocalStreamingEnabled() {
        // TCP counts as enabled only for the Gen5 model and only while UDP has not been forced;
        // every other model reports false.
        return GEN5_CAMERA_MODEL_ID.equalsIgnoreCase(modelId) && !forceUDPLocal;
    }

    public void setTCPLocalStreamingEnabled( boolean tcpEnabled) {
        // Other models throw instead of storing a transport choice, which keeps forceUDPLocal
        // meaningful only where getPropertiesJSON persists it.
        if(!GEN5_CAMERA_MODEL_ID.equalsIgnoreCase(modelId)){
            throw new RuntimeException("Managing local streaming transport is currently available only for Gen5");
        }
        forceUDPLocal = !tcpEnabled;
    }
}
