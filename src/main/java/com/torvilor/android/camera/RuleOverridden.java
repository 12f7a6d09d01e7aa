/*
 * Holds one camera's own detection rule in three parts: audio detection, motion detection and the
 * event action taken when one fires. The JSON sections "audioDetection", "motionDetection" and
 * "eventAction" are read into these parts and written back out from them. The BaseRule accessors
 * map proxy trigger and action types onto the inner objects. Parsing merges into the existing
 * objects, so keys left out of a partial JSON keep their current values. createTempCopy builds a
 * deep copy, and most siren, name and device-id setters do nothing here.
 */
package com.torvilor.android.camera;

import android.support.annotation.Nullable;

import com.annimon.stream.Stream;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.BaseRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleOverridden extends BaseRule {

    /**
     * Camera id for this rule. The constructor also uses it as trigger and action device, and
     * getItemsActivityZones uses it to look the camera up again.
     */
    private String deviceId;

    /**
     * Constant names are the exact strings read and written under "stopType" through valueOf and
     * toString, so renaming a constant changes the JSON format.
     */
    public enum StopType {
        timeout, motionStop
    }

    /**
     * Constant names are the exact strings read and written under "actionType". disabled and
     * notificationOnly are the two states that refreshActionType switches between.
     */
    public enum ActionType {
        disabled, recordVideo, recordSnapshot, notificationOnly
    }

    /**
     * The three parts start out non-null, so every accessor below can dereference them without
     * checks even before any JSON is parsed.
     */
    private AudioDetection mAudioDetection = new AudioDetection();
    private MotionDetection mMotionDetection = new MotionDetection();
    private EventAction mEventAction = new EventAction();

    /**
     * One id serves as both trigger and action device. The parent id is set only when DeviceUtils
     * knows the camera; otherwise it stays at whatever BaseRule holds.
     */
    public RuleOverridden(String deviceId) {
        super();
        this.deviceId = deviceId;
        triggerDeviceId = deviceId;
        actionDeviceId = deviceId;

        CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);
        if (camera != null) {
            parentDeviceId = camera.getParentId();
        }
    }

    /**
     * Runs the plain constructor first, so the JSON values are merged over the default parts.
     */
    public RuleOverridden(String deviceId, JSONObject jsonObject){
        this(deviceId);
        parseJsonObject(jsonObject);
    }

    /**
     * Each section is optional, and a missing key leaves that part untouched. A JSONException in
     * one section is logged and the remaining sections are still parsed.
     */
    public void parseJsonObject(JSONObject jsonObject) {
        if (jsonObject.has("audioDetection")) {
            try {
                JSONObject audioDetectionObject = jsonObject.getJSONObject("audioDetection");

                // Merges in place when the part exists, so references handed out by
                // getAudioDetection stay current.
                if (mAudioDetection == null) {
                    mAudioDetection = new AudioDetection(audioDetectionObject);
                } else {
                    mAudioDetection.parseJsonObject(audioDetectionObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonObject.has("motionDetection")) {
            try {
                JSONObject motionDetectionObject = jsonObject.getJSONObject("motionDetection");

                // Same in-place merge as audio, so existing MotionDetection references see the new
                // values.
                if (mMotionDetection == null) {
                    mMotionDetection = new MotionDetection(motionDetectionObject);
                } else {
                    mMotionDetection.parseJsonObject(motionDetectionObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonObject.has("eventAction")) {
            try {
                JSONObject eventActionObject = jsonObject.getJSONObject("eventAction");

                // Same in-place merge, so existing EventAction references see the new values.
                if (mEventAction == null) {
                    mEventAction = new EventAction(eventActionObject);
                } else {
                    mEventAction.parseJsonObject(eventActionObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setTriggerDeviceId(String deviceId, boolean enabled) {
        //not used
    }

    @Override
    public ArloSmartDevice getActionDevice(String deviceId) {
        return getActionDevice();
    }

    /**
     * Only audio and motion triggers are stored; every other trigger type is silently ignored.
     */
    @Override
    public void setTriggerEnabled(TriggerProxyType triggerType, boolean isEnabled) {
        switch (triggerType) {
            case audio:
                mAudioDetection.setArmed(isEnabled);
                break;
            case motion:
                mMotionDetection.setArmed(isEnabled);
                break;
        }
    }

    /**
     * Trigger types other than audio and motion always report false.
     */
    @Override
    public boolean getTriggerEnabled(TriggerProxyType triggerType) {
        switch (triggerType) {
            case audio:
                return mAudioDetection.isArmed();
            case motion:
                return mMotionDetection.isArmed();
        }

        return false;
    }

    /**
     * Unlike the no-argument overload, this one counts notificationOnly as enabled, so it is false
     * only for disabled.
     */
    @Override
    public boolean hasEnabledDeviceActions(String deviceId) {
        return ((mEventAction.getActionType() == ActionType.disabled) ? false : true);
    }

    @Override
    public boolean hasEnabledDeviceActions() {
        // True only for recordVideo or recordSnapshot, because notification-only rules have no
        // device action.
        return mEventAction.getActionType() != ActionType.disabled && mEventAction.getActionType() != ActionType.notificationOnly;
    }

    /**
     * For the record cases isEnabled is not consulted: picking one record type replaces the other.
     * The email and push setters call refreshActionType, which can move the action type between
     * disabled and notificationOnly.
     */
    @Override
    public void setActionEnabled(String deviceId, ActionProxyType actionType, boolean isEnabled) {
        switch (actionType) {
            case sendEmail:
                mEventAction.setEmailNotificationEnabled(isEnabled);
                break;
            case pushNotification:
                mEventAction.setPushNotificationEnabled(isEnabled);
                break;
            case recordVideo:
                mEventAction.setActionType(ActionType.recordVideo);
                break;
            case recordSnapshot:
                mEventAction.setActionType(ActionType.recordSnapshot);
                break;
        }
    }

    /**
     * The record cases compare against the single stored action type, so at most one of them is
     * true at a time.
     */
    @Override
    public boolean getActionEnabled(@Nullable String deviceId, ActionProxyType actionType) {
        switch (actionType) {
            case sendEmail:
                return mEventAction.isEmailNotificationEnabled();
            case pushNotification:
                return mEventAction.isPushNotificationEnabled();
            case recordVideo:
                return mEventAction.getActionType() == ActionType.recordVideo ;
            case recordSnapshot:
                return mEventAction.getActionType() == ActionType.recordSnapshot ;
        }

        return false;
    }

    @Override
    public void setMotionSensitivity(int sensitivity) {
        mMotionDetection.setSensitivity(sensitivity);
    }

    @Override
    public int getMotionSensitivity() {
        return mMotionDetection.getSensitivity();
    }

    @Override
    public void setAudioSensitivity(int sensitivity) {
        mAudioDetection.setSensitivity(sensitivity);
    }

    @Override
    public int getAudioSensitivity() {
        return mAudioDetection.getSensitivity();
    }

    /**
     * deviceId is ignored because the rule stores a single timeout for its one camera.
     */
    @Override
    public void setRecordingTimeout(String deviceId, int timeout) {
        mEventAction.setTimeout(timeout);
    }

    @Override
    public int getRecordingTimeout(String deviceId) {
        return mEventAction.getTimeout();
    }

    @Override
    public void setSirenTimeout(String deviceId, int timeout) {

    }

    @Override
    public int getSirenTimeout(String deviceId) {
        return 0;
    }

    @Override
    public void setSirenVolume(String deviceId, int volume) {

    }

    @Override
    public int getSirenVolume(String deviceId) {
        return 0;
    }

    /**
     * RecordingAction values other than FixedTime and AutomatedStop leave the stored stop type
     * unchanged.
     */
    @Override
    public void setStopType(String deviceId, DeviceCapabilities.RecordingAction stopType) {
        switch (stopType) {
            case FixedTime:
                mEventAction.setStopType(StopType.timeout);
                break;
            case AutomatedStop:
                mEventAction.setStopType(StopType.motionStop);
                break;
        }
    }

    /**
     * Reverse of the mapping in setStopType: timeout maps to FixedTime and motionStop to
     * AutomatedStop.
     */
    @Override
    public DeviceCapabilities.RecordingAction getStopType(String deviceId) {
        switch (mEventAction.getStopType()) {
            case timeout:
                return DeviceCapabilities.RecordingAction.FixedTime;
            case motionStop:
                return DeviceCapabilities.RecordingAction.AutomatedStop;
        }

        return null;
    }

    /**
     * Returns only the stored zone ids that are keys in the camera's current activity-zone map, so
     * zones missing there are hidden. The stored set itself is not changed. The lookup requires
     * getCamera to find deviceId.
     */
    @Override
    public ArrayList<String> getItemsActivityZones() {
        HashMap mapActivityZones = DeviceUtils.getInstance().getCamera(deviceId).getPropertiesData().getMapActivityZones();
        return new ArrayList<>(Stream.of(mMotionDetection.getZones())
                .filter(mapActivityZones::containsKey)
                .toList());
    }

    /**
     * Clears and refills the existing set instead of replacing it, so a set obtained earlier from
     * getZones stays the live one. A null list simply leaves the zones empty.
     */
    @Override
    public void setItemsActivityZones(ArrayList<String> activityZones) {
        mMotionDetection.getZones().clear();

        if (activityZones != null) {
            mMotionDetection.getZones().addAll(activityZones);
        }
    }

    @Override
    public void refreshZonesList() {

    }

    /**
     * Adds directly to the live email set held by the event action.
     */
    @Override
    protected void addEmail(String email) {
        mEventAction.getEmails().add(email);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public void setParentDeviceId(String id) {

    }

    @Override
    public void setActionDeviceId(String id) {

    }

    @Override
    public boolean hasAutomation() {
        return false;
    }

    @Override
    public boolean hasDeviceActions() {
        return true;
    }

    @Override
    public boolean hasDeviceActions(String deviceId) {
        return true;
    }

    /**
     * Copying is done by createTempCopy, so the copy shares no sets with this rule.
     */
    @Override
    public BaseRule createCopy() {
        return createTempCopy();
    }

    @Override
    public Set<String> getActionDevicesIds() {
        return null;
    }

    @Override
    public Set<String> getEmails() {
        return mEventAction.getEmails();
    }

    /**
     * Wraps the input in a new HashSet, so later changes to the caller's set do not reach the
     * rule. A null argument throws from the HashSet constructor.
     */
    @Override
    public void setEmails(Set<String> emails) {
        mEventAction.setEmails(new HashSet<>(emails));
    }

    /**
     * There is no separate temporary list: temp emails are the same live set as getEmails.
     */
    @Override
    public Set<String> getTempEmails() {
        return getEmails();
    }

    @Override
    public void setTempEmails(Set<String> emails) {
        setEmails(emails);
    }

    @Override
    public JSONObject getJSONObject() {
        return getJSON();
    }

    @Override
    public void parseJsonResponseArray(JSONArray response) {
        //not used
    }

    /**
     * Expects the same shape that getJSON produces, with the three section keys.
     */
    @Override
    public void parseJsonResponseObject(JSONObject response) {
        parseJsonObject(response);
    }

    /**
     * Returns null for disabled and notificationOnly, since neither is a main device action.
     */
    @Override
    public ActionProxyType getEnabledMainAction(String deviceId) {
        switch (mEventAction.getActionType()) {
            case recordVideo:
                return ActionProxyType.recordVideo;
            case recordSnapshot:
                return ActionProxyType.recordSnapshot;
        }

        return null;
    }

    @Override
    public List<ActionProxyType> getEnabledOptionalActions(String deviceId) {
        return new ArrayList<>();
    }

    public AudioDetection getAudioDetection() {
        return mAudioDetection;
    }

    public MotionDetection getMotionDetection() {
        return mMotionDetection;
    }

    public EventAction getEventAction() {
        return mEventAction;
    }

    /**
     * Audio trigger state. Sensitivity stays at -1 until it is set or parsed.
     */
    public class AudioDetection {
        private boolean isArmed = false;
        private int mSensitivity = -1;

        public AudioDetection() {

        }

        public AudioDetection(JSONObject jsonObject) {
            parseJsonObject(jsonObject);
        }

        /**
         * optBoolean and optInt fall back to the current values, so keys missing from the JSON
         * leave those fields as they are.
         */
        public void parseJsonObject(JSONObject audioDetectionObject) {
            isArmed = audioDetectionObject.optBoolean("armed", isArmed);
            mSensitivity = audioDetectionObject.optInt("sensitivity", mSensitivity);
        }

        public boolean isArmed() {
            return isArmed;
        }

        public int getSensitivity() {
            return mSensitivity;
        }

        public void setArmed(boolean armed) {
            isArmed = armed;
        }

        public void setSensitivity(int sensitivity) {
            mSensitivity = sensitivity;
        }

        public JSONObject getJSON() {
            JSONObject jsonAudio = new JSONObject();

            try {
                jsonAudio.put("armed", isArmed);
                jsonAudio.put("sensitivity", mSensitivity);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonAudio;
        }
    }

    /**
     * Motion trigger state, plus the set of zone ids it applies to.
     */
    public class MotionDetection {
        private boolean isArmed = false;
        private int mSensitivity = -1;
        private HashSet<String> mZones = new HashSet<>();

        public MotionDetection() {

        }

        public MotionDetection(JSONObject jsonObject) {
            parseJsonObject(jsonObject);
        }

        /**
         * Armed and sensitivity merge like the audio fields, but zones are always cleared. A
         * section without "zones" therefore ends up with no zones.
         */
        public void parseJsonObject(JSONObject motionDetectionObject) {
            isArmed = motionDetectionObject.optBoolean("armed", isArmed);
            mSensitivity = motionDetectionObject.optInt("sensitivity", mSensitivity);

            mZones.clear();
            JSONArray zonesArray = motionDetectionObject.optJSONArray("zones");
            if (zonesArray != null) {
                // An entry that fails to read is logged and skipped, and the rest are still added.
                // Duplicate ids collapse into one entry in the set.
                for (int i = 0; i < zonesArray.length(); i++) {
                    try {
                        mZones.add(zonesArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public boolean isArmed() {
            return isArmed;
        }

        public int getSensitivity() {
            return mSensitivity;
        }

        public void setArmed(boolean armed) {
            isArmed = armed;
        }

        public void setSensitivity(int sensitivity) {
            mSensitivity = sensitivity;
        }

        public HashSet<String> getZones() {
            return mZones;
        }

        /**
         * Stores a copy of the given set, so later changes to the caller's set do not show up
         * here.
         */
        public void setZones(HashSet<String> zones) {
            this.mZones = new HashSet<>(zones);
        }

        public JSONObject getJSON() {
            JSONObject jsonMotion = new JSONObject();

            try {
                jsonMotion.put("armed", isArmed);
                jsonMotion.put("sensitivity", mSensitivity);
                jsonMotion.put("zones", new JSONArray(mZones));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonMotion;
        }
    }

    /**
     * Action taken when a trigger fires. Defaults are disabled, stop on motion end, timeout 0, no
     * notifications and an empty email set.
     */
    public class EventAction {
        private ActionType mActionType = ActionType.disabled;
        private StopType mStopType = StopType.motionStop;
        private int mTimeout = 0;
        private boolean isEmailNotificationEnabled = false;
        private boolean isPushNotificationEnabled = false;
        private HashSet<String> mEmails = new HashSet<>();

        public EventAction() {

        }

        public EventAction(JSONObject jsonObject) {
            parseJsonObject(jsonObject);
        }

        /**
         * An actionType or stopType string that matches no constant is ignored, and the previous
         * value is kept.
         */
        public void parseJsonObject(JSONObject eventActionObject) {
            if (eventActionObject.has("actionType")) {
                try {
                    mActionType = ActionType.valueOf(eventActionObject.optString("actionType", ""));
                } catch (IllegalArgumentException e) {
                    //Enum does not exist
                }
            }

            if (eventActionObject.has("stopType")) {
                try {
                    mStopType = StopType.valueOf(eventActionObject.optString("stopType", ""));
                } catch (IllegalArgumentException e) {
                    //Enum does not exist
                }
            }

            // Timeout and push flag keep their current values when their keys are absent.
            mTimeout = eventActionObject.optInt("timeout", mTimeout);
            isPushNotificationEnabled = eventActionObject.optBoolean("pushNotification", isPushNotificationEnabled);

            // A missing "emailNotification" object turns email off but keeps the stored address
            // list.
            if (eventActionObject.has("emailNotification")) {
                try {
                    JSONObject emailNotificationObject = eventActionObject.getJSONObject("emailNotification");

                    isEmailNotificationEnabled = emailNotificationObject.optBoolean("enabled", isEmailNotificationEnabled);
                    JSONArray emailsArray = emailNotificationObject.optJSONArray("emailList");
                    if (emailsArray != null) {
                        // The list is replaced only when "emailList" is present. If a getString
                        // call fails partway, the set keeps only the entries read so far, and the
                        // enabled flag has already been updated.
                        mEmails.clear();
                        for (int i = 0; i < emailsArray.length(); i++) {
                            mEmails.add(emailsArray.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                isEmailNotificationEnabled = false;
            }
        }

        public ActionType getActionType() {
            return mActionType;
        }

        public StopType getStopType() {
            return mStopType;
        }

        public int getTimeout() {
            return mTimeout;
        }

        public boolean isEmailNotificationEnabled() {
            return isEmailNotificationEnabled;
        }

        public boolean isPushNotificationEnabled() {
            return isPushNotificationEnabled;
        }

        public HashSet<String> getEmails() {
            return mEmails;
        }

        public void setActionType(ActionType actionType) {
            this.mActionType = actionType;
        }

        public void setStopType(StopType stopType) {
            this.mStopType = stopType;
        }

        public void setTimeout(int timeout) {
            this.mTimeout = timeout;
        }

        /**
         * refreshActionType runs after the flag is stored, so it sees the new value.
         */
        public void setEmailNotificationEnabled(boolean emailNotificationEnabled) {
            isEmailNotificationEnabled = emailNotificationEnabled;

            refreshActionType();
        }

        public void setPushNotificationEnabled(boolean pushNotificationEnabled) {
            isPushNotificationEnabled = pushNotificationEnabled;

            refreshActionType();
        }

        /**
         * Keeps the given set itself rather than a copy. RuleOverridden.setEmails passes in a
         * fresh HashSet.
         */
        public void setEmails(HashSet<String> emails) {
            this.mEmails = emails;
        }

        /**
         * Record types are left alone; otherwise the two notification flags decide the type.
         * Example: starting from disabled, push set true gives notificationOnly; push then set
         * false with email false gives disabled again. From recordVideo, turning both flags off
         * keeps recordVideo.
         */
        private void refreshActionType() {
            if (mActionType != ActionType.recordVideo && mActionType != ActionType.recordSnapshot) {
                if (!isPushNotificationEnabled && !isEmailNotificationEnabled) {
                    mActionType = ActionType.disabled;
                } else {
                    mActionType = ActionType.notificationOnly;
                }
            }
        }

        /**
         * Always writes every key, including an emailNotification object with the full list, so
         * the output can be fed back to parseJsonObject.
         */
        public JSONObject getJSON() {
            JSONObject jsonEventAction = new JSONObject();

            try {
                jsonEventAction.put("actionType", mActionType.toString());
                jsonEventAction.put("stopType", mStopType.toString());
                jsonEventAction.put("timeout", mTimeout);
                jsonEventAction.put("pushNotification", isPushNotificationEnabled);

                JSONObject emailNotificationObject = new JSONObject();
                emailNotificationObject.put("enabled", isEmailNotificationEnabled);
                emailNotificationObject.put("emailList", new JSONArray(mEmails));
                jsonEventAction.put("emailNotification", emailNotificationObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonEventAction;
        }

    }

    /**
     * Deep copy. The new rule reruns the constructor lookup for the parent id. Event action fields
     * are assigned directly, so refreshActionType is not run and the action type is copied
     * exactly. Zones and emails go into new sets, so edits to the copy do not leak back to this
     * rule.
     */
    public RuleOverridden createTempCopy() {
        RuleOverridden tempRule = new RuleOverridden(deviceId);
        if (mMotionDetection != null) {
            tempRule.mMotionDetection = new MotionDetection();
            tempRule.mMotionDetection.setArmed(mMotionDetection.isArmed());
            tempRule.mMotionDetection.setSensitivity(mMotionDetection.getSensitivity());
            tempRule.mMotionDetection.mZones = new HashSet<>(mMotionDetection.getZones());
        }
        if (mAudioDetection != null) {
            tempRule.mAudioDetection = new AudioDetection();
            tempRule.mAudioDetection.setArmed(mAudioDetection.isArmed());
            tempRule.mAudioDetection.setSensitivity(mAudioDetection.getSensitivity());
        }
        if (mEventAction != null) {
            tempRule.mEventAction = new EventAction();
            tempRule.mEventAction.mActionType = mEventAction.getActionType();
            tempRule.mEventAction.mStopType = mEventAction.getStopType();
            tempRule.mEventAction.mTimeout = mEventAction.getTimeout();
            tempRule.mEventAction.isPushNotificationEnabled = mEventAction.isPushNotificationEnabled();
            tempRule.mEventAction.isEmailNotificationEnabled = mEventAction.isEmailNotificationEnabled();
            tempRule.mEventAction.mEmails = new HashSet<>(mEventAction.getEmails());
        }
        return tempRule;
    }

    /**
     * Each section has its own try, so a failure while writing one section does not drop the
     * others. The keys match those read by parseJsonObject.
     */
    public JSONObject getJSON() {
        JSONObject jsonMode = new JSONObject();

        try {
            jsonMode.put("motionDetection", mMotionDetection.getJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonMode.put("audioDetection", mAudioDetection.getJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonMode.put("eventAction", mEventAction.getJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonMode;
    }
}
