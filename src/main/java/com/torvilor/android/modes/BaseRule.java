/*
 * Holds the device-independent state of a mode rule: trigger, action and parent device ids, a rule
 * id, email recipients and a protected flag. Storage that differs by rule, such as triggers,
 * actions, timeouts and zones, is left to subclasses through abstract getters and setters. Ranges
 * for recording duration, motion sensitivity and audio sensitivity are read from the capabilities
 * of devices found through DeviceUtils by id. Class constants are used when the device or its
 * capabilities are missing. Setting the trigger device can copy it to the action device and seed
 * default triggers and actions through the subclass's enable methods. The light, color and chime
 * accessors return 0 or null, or do nothing, unless a subclass overrides them.
 */
package com.torvilor.android.modes;

import android.support.annotation.Nullable;

import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.DeviceCapabilities.RecordingAction;
import com.torvilor.android.communication.ISErverRequestResponse;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * getJSONObject, required by the request/response interface, is declared abstract below, so each
 * concrete rule supplies its own serialized form.
 */
public abstract class BaseRule implements ISErverRequestResponse {

    public static final String TAG = "BaseRule";

    public static final String OWNER_EMAIL_STUB = "__OWNER_EMAIL__";

    /**
     * Only ids are stored here; getTriggerDevice and getActionDevice resolve them through
     * DeviceUtils on every call, so the methods below check the resolved device for null before
     * reading it.
     */
    protected String triggerDeviceId;
    protected String actionDeviceId;
    protected String parentDeviceId;
    /**
     * Only getId and setId touch this field; reset leaves it in place, and it also leaves
     * parentDeviceId in place.
     */
    private String id;


    /**
     * @param deviceId new camera id to be set
     */
    public void setTriggerDeviceId(String deviceId, boolean shouldAddMainAction) {
        triggerDeviceId = deviceId;
        // When the subclass reports automation, the action device follows the trigger device, so
        // both ids resolve to the same device afterwards.
        if(hasAutomation()) {
            setActionDeviceId(triggerDeviceId);
        }
        // This runs after triggerDeviceId is assigned because getTriggerDevice reads that field;
        // with a null or unresolvable id, onTriggerDeviceChanged receives null and changes
        // nothing.
        if(shouldAddMainAction){
            onTriggerDeviceChanged(getTriggerDevice());
        }


    }

    /**
     * @return id of the device that is being trigger
     */
    public String getTriggerDeviceId() {
        return triggerDeviceId;
    }

    public void setActionDeviceId(String actionDeviceId){
        this.actionDeviceId = actionDeviceId;
    }

    public String getActionDeviceId(){
        return this.actionDeviceId;
    }

    public String getParentDeviceId() {
        return parentDeviceId;
    }

    public void setParentDeviceId(String parentDeviceId) {
        this.parentDeviceId = parentDeviceId;
    }

    /**
     * If the camera has automated stop capability return automated stop. Otherwise fixed time
     */
    protected RecordingAction getDefaultRecordingAction(String device_id) {
        // Capabilities win over the model checks: a camera of an arloq type that has capabilities
        // but no AutomatedStop default gets FixedTime. The model list is consulted only when the
        // camera has no capabilities at all.
        CameraInfo camera = DeviceUtils.getInstance().getCamera(device_id);
        if (camera != null) {
            DeviceCapabilities deviceCapabilities = camera.getDeviceCapabilities();
            if (deviceCapabilities != null) {
                if (deviceCapabilities.hasRecordingActionDefault(RecordingAction.AutomatedStop)) {
                    return RecordingAction.AutomatedStop;
                } else {
                    return RecordingAction.FixedTime;
                }
            } else {
                // Fallback for cameras without capabilities. An arloq or arloqs device type, or
                // one of the three listed model ids compared case-insensitively, gets
                // AutomatedStop; any other camera gets FixedTime.
                if(camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs
                   || "ABC1000".equalsIgnoreCase(camera.getModelId())
                   || "VMC4030".equalsIgnoreCase(camera.getModelId())
                        || "VMC4030p".equalsIgnoreCase(camera.getModelId())){
                    return RecordingAction.AutomatedStop;
                }else{
                    return RecordingAction.FixedTime;
                }
            }
        } else {
            // Unlike the other helpers, this one looks the id up with getCamera, so an id that is
            // not a camera also ends here with FixedTime.
            return RecordingAction.FixedTime;
        }

    }

    /**
     * @return triggerDevice of the device that was set
     *         it could be camera or sensor device (Trigger device)
     */
    public ArloSmartDevice getTriggerDevice() {
        // Returns null when triggerDeviceId is null or does not resolve; every caller in this
        // class tests for that.
        return DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice(triggerDeviceId);
    }


    public ArloSmartDevice getActionDevice(){
        return DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice(actionDeviceId);
    }

    /**
     * Overload for an explicit id, used by the recording-duration helpers so they can query any
     * action device, not only actionDeviceId.
     */
    public ArloSmartDevice getActionDevice(String id){
        return DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice(id);
    }

// ========================= SCHEDULING AND RECORDING RELATED =====================================

    public final static int MAX_RULE_VIDEO_LENGTH = 120;
    /**
     * Fallback minimum used when a device has no fixed-time recording capability; 124 is the
     * larger fallback for the arloq family and the listed model.
     */
    public final static int MIN_RULE_VIDEO_LENGTH = 10;
    public final static int MIN_RULE_VIDEO_LENGTH_ARLOQ = 15;

    /**
     * Clears trigger, action, the default-email flag and the stored emails. It keeps id,
     * parentDeviceId, tempEmails and ruleProtected.
     */
    public void reset(){
        triggerDeviceId = null;
        actionDeviceId = null;
        isDefaultEmailEnabled = false;
        emails = new LinkedHashSet<>();
    }

    public String getId(){
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    /**
     * Chooses the minimum in order: the smoke/CO alarm recording range, then the fixed-time range
     * from capabilities, then a type or model fallback. For example, an arloq device with no
     * fixed-time capability gets 15, another such device gets 10, and an unknown id gets 10.
     */
    public int getMinRecordingDuration(String device_id){

        ArloSmartDevice camera = getActionDevice(device_id);

        if(camera != null) {
            DeviceCapabilities deviceCapabilities = camera.getDeviceCapabilities();
            // Alarm detection must be both on and supported; only then does its range minimum
            // replace the fixed-time minimum.
            if (ArloSmartUtils.isAlarmDetectionOn(camera) && ArloSmartUtils.isAlarmDetectionSupported(camera)) {
                return deviceCapabilities.getRecordingActionSmokeCOAlarmDetection().getMin();
            }
            if (deviceCapabilities != null && deviceCapabilities.getRecordingActionFixedTime() != null)
                return deviceCapabilities.getRecordingActionFixedTime().getMin();
            else {
                if (camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs
                    || "ABC1000".equalsIgnoreCase(camera.getModelId())
                        ){
                    return BaseRule.MIN_RULE_VIDEO_LENGTH_ARLOQ;
                }else{
                    return BaseRule.MIN_RULE_VIDEO_LENGTH;
                }
            }
        } else {
            return BaseRule.MIN_RULE_VIDEO_LENGTH;
        }
    }

    /**
     * Unlike the minimum, the maximum has no alarm-detection branch. It uses the fixed-time range
     * maximum or 120 for every other case, including an unknown id.
     */
    public int getMaxRecordingDuration(String device_id){

        ArloSmartDevice camera = getActionDevice(device_id);
        if(camera != null) {
            DeviceCapabilities deviceCapabilities = camera.getDeviceCapabilities();
            if (deviceCapabilities != null && deviceCapabilities.getRecordingActionFixedTime() != null)
                return deviceCapabilities.getRecordingActionFixedTime().getMax();
            else
                return BaseRule.MAX_RULE_VIDEO_LENGTH;
        } else {
            return BaseRule.MAX_RULE_VIDEO_LENGTH;
        }
    }

    /**
     * Timeout and stop type are stored by subclasses per device id, the same device_id the range
     * helpers above accept.
     */
    public abstract int getRecordingTimeout(String device_id);

    public abstract void setRecordingTimeout(String device_id, int durationSec);

    public abstract RecordingAction getStopType(String device_id);

    public abstract void setStopType(String device_id, RecordingAction recordingAction);


// ========================= MOTION RELATED =======================================================

    public abstract int getMotionSensitivity();

    public abstract void setMotionSensitivity(int motionSensitivity);

    /**
     * Fallbacks used when the trigger device exposes neither an IV nor a PIR motion range; only
     * these PIR values are used as fallbacks below.
     */
    public static final int DEFAULT_PIR_SENSITIVITY_VALUE = 80;
    public static final int MAX_PIR_SENSITIVITY_VALUE = 100;
    public static final int MIN_PIR_SENSITIVITY_VALUE = 1;

    public static final int DEFAULT_IV_SENSITIVITY_VALUE = 5;
    public static final int MAX_IV_SENSITIVITY_VALUE = 9;
    public static final int MIN_IV_SENSITIVITY_VALUE = 1;

    /**
     * @return default value for motion sensitivity range
     */
    public int getDefaultMotionSensitivity(){

        // IV motion detection is checked before PIR, so a device exposing both ranges reports the
        // IV default. The same order in the min and max helpers keeps all three values from one
        // range.
        ArloSmartDevice triggerDevice = this.getTriggerDevice();

        if(triggerDevice != null) {
            DeviceCapabilities deviceCapabilities = triggerDevice.getDeviceCapabilities();
            if (deviceCapabilities != null && deviceCapabilities.getIVMotionDetectionTrigger() != null)
                return deviceCapabilities.getIVMotionDetectionTrigger().getDefault();
            else if (deviceCapabilities != null && deviceCapabilities.getPIRMotionDetectionTrigger() != null)
                return deviceCapabilities.getPIRMotionDetectionTrigger().getDefault();
            else
                return BaseRule.DEFAULT_PIR_SENSITIVITY_VALUE;
        } else {
            return BaseRule.DEFAULT_PIR_SENSITIVITY_VALUE;
        }
    }


    /**
     * Taken from the device capabilities; if no negotiated range is available the
     * hardcoded value is used.
     */
    public int getMinMotionSensitivity(){

        // Same lookup order as the default: IV range, then PIR range, then 1 when the device or
        // its capabilities are missing.
        ArloSmartDevice triggerDevice = this.getTriggerDevice();

        if(triggerDevice != null) {
            DeviceCapabilities deviceCapabilities = triggerDevice.getDeviceCapabilities();
            if (deviceCapabilities != null && deviceCapabilities.getIVMotionDetectionTrigger() != null)
                return deviceCapabilities.getIVMotionDetectionTrigger().getMin();
            else if(deviceCapabilities != null && deviceCapabilities.getPIRMotionDetectionTrigger() != null)
                return deviceCapabilities.getPIRMotionDetectionTrigger().getMin();
            else
                return BaseRule.MIN_PIR_SENSITIVITY_VALUE;
        } else {
            return BaseRule.MIN_PIR_SENSITIVITY_VALUE;
        }
    }




    /**
     * Taken from the device capabilities; if no negotiated range is available the
     * hardcoded value is used.
     */
    public int getMaxMotionSensitivity(){
        // Same lookup order again; with no device or no motion range the upper bound falls back to
        // 100.
        ArloSmartDevice triggerDevice = this.getTriggerDevice();

        if(triggerDevice != null) {
            DeviceCapabilities deviceCapabilities = triggerDevice.getDeviceCapabilities();
            if (deviceCapabilities != null && deviceCapabilities.getIVMotionDetectionTrigger() != null)
                return deviceCapabilities.getIVMotionDetectionTrigger().getMax();
            else if(deviceCapabilities != null && deviceCapabilities.getPIRMotionDetectionTrigger() != null)
                return deviceCapabilities.getPIRMotionDetectionTrigger().getMax();
            else
                return BaseRule.MAX_PIR_SENSITIVITY_VALUE;
        } else {
            return BaseRule.MAX_PIR_SENSITIVITY_VALUE;
        }
    }



// ========================= AUDIO RELATED =======================================================

    public abstract int getAudioSensitivity();

    public abstract void setAudioSensitivity(int audioSensitivity);

    /**
     * Fallback audio range used when the trigger device has no audio detection trigger capability.
     */
    public static final int DEFAULT_AUDIO_SENSITIVITY_VALUE = 3;
    public static final int MAX_AUDIO_SENSITIVITY_VALUE = 5;
    public static final int MIN_AUDIO_SENSITIVITY_VALUE = 1;

    public static final int DEFAULT_AUDIO_STEP_VALUE = 1;


    /**
     * @return default value for audio sensitivity range
     */
    public int getDefaultAudioSensitivity(){

        // Audio has a single capability range; a null device, null capabilities or a missing audio
        // trigger all give 3.
        ArloSmartDevice triggerDevice = this.getTriggerDevice();

        if(triggerDevice != null) {
            DeviceCapabilities deviceCapabilities = triggerDevice.getDeviceCapabilities();
            if (deviceCapabilities != null && deviceCapabilities.getAudioDetectionTrigger() != null)
                return deviceCapabilities.getAudioDetectionTrigger().getDefault();
            else
                return BaseRule.DEFAULT_AUDIO_SENSITIVITY_VALUE;
        } else {
            return BaseRule.DEFAULT_AUDIO_SENSITIVITY_VALUE;
        }
    }

    /**
     * A device that does not resolve does not fail this check; only a resolved device in a state
     * other than provisioned does. For example, with no action device set and a provisioned
     * trigger device the result is true.
     */
    public boolean isRuleProvisioned(){
       ArloSmartDevice actionDevice =  getActionDevice();
       if(actionDevice != null && actionDevice.getState() != ArloSmartDevice.DEVICE_STATE.provisioned){
           return false;
       }
       ArloSmartDevice triggerDevice = getTriggerDevice();
       if(triggerDevice != null && triggerDevice.getState() != ArloSmartDevice.DEVICE_STATE.provisioned){
          return false;
       }
       return true;
    }

    /**
     * Taken from the device capabilities; if no negotiated range is available the
     * hardcoded value is used.
     */
    public int getMinAudioSensitivity(){

        // Reads the minimum from the same audio detection range as the default, or uses 1.
        ArloSmartDevice triggerDevice = this.getTriggerDevice();

        if(triggerDevice != null) {

            DeviceCapabilities deviceCapabilities = triggerDevice.getDeviceCapabilities();
            if (deviceCapabilities != null && deviceCapabilities.getAudioDetectionTrigger() != null)
                return deviceCapabilities.getAudioDetectionTrigger().getMin();
            else
                return BaseRule.MIN_AUDIO_SENSITIVITY_VALUE;
        } else {
            return BaseRule.MIN_AUDIO_SENSITIVITY_VALUE;
        }
    }




    /**
     * Taken from the device capabilities; if no negotiated range is available the
     * hardcoded value is used.
     */
    public int getMaxAudioSensitivity(){
        // Reads the maximum from the same audio detection range, or uses 5.
        ArloSmartDevice triggerDevice = this.getTriggerDevice();

        if(triggerDevice != null) {

            DeviceCapabilities deviceCapabilities = triggerDevice.getDeviceCapabilities();
            if (deviceCapabilities != null && deviceCapabilities.getAudioDetectionTrigger() != null)
                return deviceCapabilities.getAudioDetectionTrigger().getMax();
            else
                return BaseRule.MAX_AUDIO_SENSITIVITY_VALUE;
        } else {
            return BaseRule.MAX_AUDIO_SENSITIVITY_VALUE;
        }
    }


// ========================= MODE TYPE RELATED ====================================================

    /**
     * @return true if mode that requires scheduling
     */
    public abstract boolean hasAutomation();

// ========================= SIREN RELATED ========================================================

    public static final int MIN_SIREN_TIMEOUT = 60;
    /**
     * Stepping from MIN_SIREN_TIMEOUT by SIREN_TIMEOUT_STEP reaches this bound in four steps: 60,
     * 120, 180, 240, 300.
     */
    public static final int MAX_SIREN_TIMEOUT = 300;
    public static final int SIREN_TIMEOUT_STEP = 60;

    public abstract void setSirenTimeout(String device_id, int value);

    public abstract int getSirenTimeout(String device_id);

    public abstract void setSirenVolume(String device_id, int volume);

    public abstract int getSirenVolume(String device_id);

    // ========================= VZB RELATED =========================================================

    public int getSingleColor(String device_id){
       // The light getters here return 0 or null and the light setters have empty bodies. Unless a
       // subclass overrides them, values written through the setters are not kept.
       return 0;
    }

    public void setSingleColor(String device_id, int color){
        return;
    }

    public int getMultiColor(String device_id, int led){
        return 0;
    }

    public void setMultiColor(String device_id, int led, int color){
        return;
    }

    public int getMultiColorCycle(String device_id){
       return 0;
    }

    public void setMultiColorCycle(String device_id, int cycle){
        return;
    }

    public LightInfo.ColorMode getLightColorMode(String device_id){
       return null;
    }

    public void setLightColorMode(String deviceId, LightInfo.ColorMode mode){
        return;
    }

    public LightInfo.Pattern getLightPattern(String device_id){
      return null;
    }

    public void setLightPattern(String deviceId, LightInfo.Pattern pattern){
        return;
    }

    public int getLightBrightness(String device_id){
       return 0;
    }

    public void setLightBrightness(String deviceId, int brightness){
        return;
    }

    public int getLightDuration(String device_id){
       return 0;
    }

    public void setLightDuration(String deviceId, int duration){
        return;
    }

    public LightInfo.Flash getLightFlash(String device_id){
       return null;
    }

    public void setLightFlash(String deviceId, LightInfo.Flash flash){
        return;
    }



    // ============================= GENERIC ACTION / TRIGGER RELATED =======================

    private Set<String> emails = new LinkedHashSet<>(2);

    /* default email is configured differently than emails */
    protected boolean isDefaultEmailEnabled = false;

    /**
     * Kept apart from emails: getEmails does not include these addresses and reset does not clear
     * them.
     */
    private Set<String> tempEmails = new LinkedHashSet<>(2);

    /**
     * Only read and written through isRuleProtected and setRuleProtected in this class.
     */
    protected boolean ruleProtected = false;

    /**
     * Passed to getTriggerEnabled and setTriggerEnabled; onTriggerDeviceChanged seeds both kinds
     * from capabilities.
     */
    public enum TriggerProxyType {
        motion, audio;
    }

    public enum ActionProxyType {
        recordVideo, recordSnapshot, pushNotification, sendEmail, lightOn, sirenAlert, external, playTrack;
    }

    /**
     * Returned by getChimePlayTrackMode, which yields null in this class.
     */
    public enum ChimePlayTrackMode {
        SIREN, HOME_PRESENCE, MELODY
    }

    /**
     * The chime play-track accessors return 0 or null, and their setters and remover do nothing,
     * unless overridden.
     */
    public int getChimePlayTrackVolume(String deviceId) {
        return 0;
    }

    public void setChimePlayTrackVolume(String deviceId, int volume) {

    }

    public int getChimePlayTrackDuration(String deviceId) {
        return 0;
    }

    public void setChimePlayTrackDuration(String deviceId, int duration) {

    }

    public String getChimePlayTrackId(String deviceId) {
        return null;
    }

    public void setChimePlayTrackId(String deviceId, String playTrackId) {

    }

    public @Nullable ChimePlayTrackMode getChimePlayTrackMode(String deviceId) {
        return null;
    }

    public void removeChimePlayTrackDuration(String deviceId) {

    }

    /**
     * Empty here; nullable id is accepted without any effect.
     */
    public void setColorDefaults(@Nullable String deviceId) {

    }

    /**
     *
     * @param triggerType - one of TriggerProxyType
     * @return true if given trigger is set for the Mode
     */
    public abstract boolean getTriggerEnabled(TriggerProxyType triggerType);

    /**
     * Enable/disable trigger of the given type
     * @param triggerType - one of TriggerProxyType
     */
    public abstract void setTriggerEnabled(TriggerProxyType triggerType, boolean enable);

    /**
     * onTriggerDeviceChanged passes a null device id when enabling push and email, which are
     * general actions not tied to one device.
     */
    public abstract void setActionEnabled(String deviceId, ActionProxyType actionType, boolean enabled);

    /**
     * @return true if action of given type for device_id id is set,
     *         in case of general action (e.g. sending email - action for email list) the given device_id id is ignored
     *
     */
    public abstract boolean getActionEnabled(@Nullable String device_id, ActionProxyType actionType);

    public abstract boolean hasDeviceActions(String device_id);

    public abstract boolean hasDeviceActions();

    public abstract boolean hasEnabledDeviceActions(String device_id);

    public abstract boolean hasEnabledDeviceActions();

    /**
     * @return list of device which have enabled actions in current trigger action rule
     */
    public abstract Set<String> getActionDevicesIds();

    /**
     * @return Main action for children mode
     * For few actions it doesn't make sense - be careful when you are using it
     */
    public abstract @Nullable ActionProxyType getEnabledMainAction(String device_id);

    /**
     * @return List of enabled actions (excluding main action)
     */
    public abstract List<ActionProxyType> getEnabledOptionalActions(String device_id);

    /**
     * A null device id falls back to the trigger device id. sirenAlert is the only action that can
     * be optional; every other action returns false.
     */
    public boolean isActionOptional(String device_id, ActionProxyType action){
        if(device_id == null){
            device_id = getTriggerDeviceId();
        }
        switch (action){
            case sirenAlert:{
                return isSirenOptional(device_id);
            }
        }
        return false;
    }

    /**
     * True only when the id resolves to a siren that is emulated; an unknown id gives false.
     */
    public static boolean isSirenOptional(String deviceId){
        SirenInfo sirenInfo = DeviceUtils.getInstance().getSiren(deviceId);
        return sirenInfo != null && sirenInfo.isEmulated();
    }



    public boolean isDefaultEmailEnabled() {
        return isDefaultEmailEnabled;
    }

    public void setDefaultEmailEnabled(boolean defaultEmailEnabled) {
        isDefaultEmailEnabled = defaultEmailEnabled;
    }

    /**
     * Builds a new set on each call, so changes to the result do not reach the rule. The user's
     * address comes first when the flag is set, and the set drops it if it is also stored. For
     * example, flag on and stored {a, b} give {user, a, b}.
     */
    public Set<String> getEmails() {
        // One extra slot leaves room for the default address added below.
        Set<String> emails = new LinkedHashSet<>(this.emails.size() + 1);
        if (isDefaultEmailEnabled()) {
            String defaultEmail = VuezoneModel.getUserEmail();
            emails.add(defaultEmail);
        }
        emails.addAll(this.emails);
        return emails;
    }



    /**
     * Inverse of getEmails: the current user's address is moved out of the set and into the
     * default-email flag. For example, {user, a} leaves the flag on and stores {a}, so getEmails
     * returns {user, a} again. The set must be non-null; the passed set is itself stored, after
     * the removal.
     */
    public void setEmails(Set<String> emails) {
        String userEmail = VuezoneModel.getUserEmail();
        if (emails.contains(userEmail)) {
            setDefaultEmailEnabled(true);
            emails.remove(userEmail);
            this.emails = emails;
        } else {
            setDefaultEmailEnabled(false);
            this.emails = emails;
        }
    }

    /**
     * Adds to the stored set directly, without the user-address check that setEmails applies.
     */
    protected void addEmail(String email) {
        emails.add(email);
    }

    public Set<String> getTempEmails() {
        return tempEmails;
    }

    /**
     * Stores the given set as is; getTempEmails returns that same reference.
     */
    public void setTempEmails(Set<String> tempEmails) {
        this.tempEmails = tempEmails;
    }

    public boolean isRuleProtected() {
        return ruleProtected;
    }

    public void setRuleProtected(boolean ruleProtected) {
        this.ruleProtected = ruleProtected;
    }


    // ============================= LOCATION RELATED =======================================

    public abstract void refreshZonesList();
    public abstract ArrayList<String> getItemsActivityZones();
    public abstract void setItemsActivityZones(ArrayList<String> itemsActivityZones);

    // ========================== JSON RELATED ==========================================================
    @Override
    public abstract JSONObject getJSONObject();

    // ========================= BASE RULE NAME ==================================================

    public abstract String getName();
    public abstract void setName(String name);

    public abstract BaseRule createCopy();

    /**
     * Seeds defaults from the trigger device's capabilities, and from its parent's for push and
     * email. It only turns motion, push and email on. Audio can also be turned off when the new
     * device lacks audio detection.
     */
    private void onTriggerDeviceChanged(ArloSmartDevice triggerDevice) {
        if(triggerDevice == null){
            return;
        }
        DeviceCapabilities triggerDeviceCapabilities = triggerDevice.getDeviceCapabilities();
        // Parent capabilities matter only for the push and email defaults below; a null parent
        // capabilities object is skipped there.
        DeviceCapabilities parentDeviceCapabilities = triggerDevice.getParent().getDeviceCapabilities();
        // A trigger device without capabilities leaves all triggers and actions unchanged.
        if(triggerDeviceCapabilities != null){
            // Motion is enabled when either PIR or IV motion detection is a default automation
            // trigger, and is left alone if already on.
            if(!getTriggerEnabled(TriggerProxyType.motion)) {
                if (triggerDeviceCapabilities.hasAutomationTriggerDefault(DeviceCapabilities.AutomationTrigger.PIRMotionDetectionTrigger)
                    || triggerDeviceCapabilities.hasAutomationTriggerDefault(DeviceCapabilities.AutomationTrigger.IVMotionDetectionTrigger)) {
                    setTriggerEnabled(TriggerProxyType.motion, true);
                }
            }
            // For example, audio on with a new device lacking audio detection turns off. Audio off
            // with a device whose defaults include audio detection turns on.
            if(getTriggerEnabled(TriggerProxyType.audio)) {
                if(!triggerDeviceCapabilities.hasAudioDetectionTrigger()){
                    setTriggerEnabled(TriggerProxyType.audio, false);
                }
            }else if(triggerDeviceCapabilities.hasAutomationTriggerDefault(DeviceCapabilities.AutomationTrigger.AudioDetectionTrigger)){
                setTriggerEnabled(TriggerProxyType.audio, true);
            }

            // Push is checked and set with a null device id, as a general action; either the
            // device or its parent declaring the default is enough.
            if(!getActionEnabled(null, ActionProxyType.pushNotification)){
                if(triggerDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.PushNotificationAction) ||
                        (parentDeviceCapabilities != null && parentDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.PushNotificationAction))){
                    setActionEnabled(null,ActionProxyType.pushNotification,true);
                }
            }

            // Email follows the same rule as push, using the email list default from the device or
            // its parent.
            if(!getActionEnabled(null, ActionProxyType.sendEmail)) {
                if (triggerDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.EmailListAction) ||
                        (parentDeviceCapabilities != null && parentDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.EmailListAction))) {
                    setActionEnabled(null, ActionProxyType.sendEmail, true);
                }
            }
        }
    }
}
