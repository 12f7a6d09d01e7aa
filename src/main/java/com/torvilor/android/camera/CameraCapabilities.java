/*
 * Turns a JSON capability array, shaped like the sample below, into string sets, trigger
 * sensitivities, resolution modes and numeric limits that the getters expose. Bare strings are
 * stored as capabilities. Each object is routed by the first key it has, in a fixed order:
 * Resolutions, Actions, Triggers, TimedStreamDuration, TriggerEndStreamDuration, nightLight. Only
 * parseJsonResponseArray fills the state, and the object variant throws. Call setModelId before
 * parsing, because the siren action is added only at the end of a parse. The sets are never
 * cleared, so a second parse adds to what the first one left.
 */
package com.torvilor.android.camera;

import android.util.Log;

import com.torvilor.android.communication.IServerResponseParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 	capabilities": [
 "FW3.1~0.0.26",
 "RecordVideoActions",
 {
 "Actions": [
 "sendEmailAlert",
 {
 "recordVideo": [
 {
 "MaxRecordingTime": 120,
 "MinRecordingTime": 1,
 "RecordingType": "Timed",
 "StopActions": [
 "timeout"
 ]
 },
 {
 "MaxRecordingTime": 0,
 "MinRecordingTime": 0,
 "RecordingType": "TriggerTimed",
 "StopActions": [
 "triggerEndDetected",
 "timeout"
 ]
 }
 ]
 }
 ]
 },
 "ETC1",
 {
 "Triggers": [
 {
 "count": 5,
 "defaultThreshold": 50,
 "maxThreshold": 255,
 "minThreshold": 1,
 "type": "audioAmplitude"
 },
 {
 "count": 5,
 "defaultThreshold": 100,
 "maxThreshold": 255,
 "minThreshold": 1,
 "type": "ivMotionActive"
 }
 ]
 }
 ]
 */
public class CameraCapabilities implements IServerResponseParser {

    /**
     * Holds every bare string element of the array, such as the firmware and feature tags in the
     * sample.
     */
    Set<String> capabilities = new HashSet<>();
    /**
     * Holds the plain action names from Actions, "recordVideo" when its object appears, and
     * "sirenAlert" for the matching model.
     */
    Set<String> actions = new HashSet<>();
    /**
     * Stop actions are gathered from all recordVideo entries together, so the sample yields both
     * timeout and triggerEndDetected.
     */
    Set<CameraInfo.StopAction> setStopActions = new HashSet<>();
    public static final String TAG = CameraCapabilities.class.getName();

    /**
     * Keyed by frame height. It stays null until a parse ends, and is then filled from Resolutions
     * or from the defaults.
     */
    private HashMap<Integer, Resolution> mapResolutionModes = null;
    private TriggerSensitivity motionTriggerSensitivity;
    private TriggerSensitivity audioTriggerSensitivity;
    /**
     * Night light bounds stay 0 unless a nightLight object supplies them.
     */
    private int nightLightMinColor = 0;
    private int nightLightMaxColor = 0;
    private int nightLightMinSweepTime = 0;
    private int nightLightMaxSweepTime = 0;
    private boolean isInitialized = false;

    /**
     * -1 means the capability array never reported that duration.
     */
    private int minRecordingDuration = -1;
    private int maxRecordingDuration = -1;
    private int defaultRecordingDuration = -1;
    private int maxTriggerEndRecordingDuration = -1;
    private String modelId;

    /**
     * Each element gets its own try block, so one malformed element is logged and skipped while
     * later elements are still parsed.
     */
    public void parseJsonResponseArray(JSONArray respArray) {
        for (int i = 0; i < respArray.length(); i++) {
            try {
                Object object = respArray.get(i);
                if (object instanceof String) {
                    capabilities.add((String) object);
                } else if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;

                    // Because this is an else-if chain, an object that has both Resolutions and
                    // Actions is read only for Resolutions.
                    if (jsonObject.has("Resolutions")) {
                        JSONArray arrayResolutions = jsonObject.getJSONArray("Resolutions");
                        parseResolutions(arrayResolutions);
                    } else if (jsonObject.has("Actions")) {
                        JSONArray arrayActions = jsonObject.getJSONArray("Actions");
                        for (int j = 0; j < arrayActions.length(); j++) {
                            Object tempObject = arrayActions.get(j);
                            if (tempObject instanceof String) {
                                String action = arrayActions.getString(j);
                                actions.add(action);
                            } else if (tempObject instanceof JSONObject) {
                                JSONObject objectAction = (JSONObject) tempObject;
                                // The enum name and the literal key passed below are the same
                                // string, "recordVideo".
                                if (objectAction.has(CapabilitiesAction.recordVideo.name())) {
                                    JSONArray arrayRecordVideo = objectAction.getJSONArray("recordVideo");
                                    actions.add(CapabilitiesAction.recordVideo.name());

                                    for (int k = 0; k < arrayRecordVideo.length(); k++) {
                                        JSONObject recordVideoArrayObject = arrayRecordVideo.getJSONObject(k);
                                        if (recordVideoArrayObject.has("StopActions")) {
                                            JSONArray arrayStopActions = recordVideoArrayObject.getJSONArray("StopActions");
                                            for (int ai = 0; ai < arrayStopActions.length(); ai++) {
                                                String stopAction = arrayStopActions.getString(ai);
                                                // The match ignores case, so "Timeout" maps to
                                                // timeout. Names matching neither constant are
                                                // dropped.
                                                if (stopAction.equalsIgnoreCase(CameraInfo.StopAction.timeout.name())) {
                                                    setStopActions.add(CameraInfo.StopAction.timeout);
                                                } else if (stopAction.equalsIgnoreCase(CameraInfo.StopAction.triggerEndDetected.name())) {
                                                    setStopActions.add(CameraInfo.StopAction.triggerEndDetected);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (jsonObject.has("Triggers")) {
                        JSONArray arrayTriggers = jsonObject.getJSONArray("Triggers");
                        for (int j = 0; j < arrayTriggers.length(); j++) {
                            JSONObject triggerObject = arrayTriggers.getJSONObject(j);
                            if (triggerObject.has("type")) {
                                String type = triggerObject.getString("type");
                                // Trigger types are compared with exact case. A later entry with
                                // the same type replaces the earlier sensitivity.
                                if (TriggerSensitivity.TriggerType.ivMotionActive.name().equals(type)) {
                                    motionTriggerSensitivity = new TriggerSensitivity(TriggerSensitivity.TriggerType.ivMotionActive, triggerObject);
                                } else if (TriggerSensitivity.TriggerType.audioAmplitude.name().equals(type)) {
                                    audioTriggerSensitivity = new TriggerSensitivity(TriggerSensitivity.TriggerType.audioAmplitude, triggerObject);
                                }
                            }
                        }
                    } else if (jsonObject.has("TimedStreamDuration")) {
                        JSONObject objectDurations = jsonObject.getJSONObject("TimedStreamDuration");
                        // getInt throws when a key is missing, and the outer catch ends this
                        // element. If min and max exist but default does not, the first two are
                        // set and the default stays -1.
                        minRecordingDuration = objectDurations.getInt("min");
                        maxRecordingDuration = objectDurations.getInt("max");
                        defaultRecordingDuration = objectDurations.getInt("default");
                    } else if (jsonObject.has("TriggerEndStreamDuration")) {
                        JSONObject objectDurations = jsonObject.getJSONObject("TriggerEndStreamDuration");
                        maxTriggerEndRecordingDuration = objectDurations.getInt("max");
                    } else if (jsonObject.has("nightLight")) {
                        JSONObject nightLightObject = jsonObject.getJSONObject("nightLight");
                        if (nightLightObject.has("color")) {
                            JSONObject colorObject = nightLightObject.getJSONObject("color");
                            // A missing min or max falls back to 0 instead of throwing.
                            nightLightMinColor = colorObject.optInt("min", 0);
                            nightLightMaxColor = colorObject.optInt("max", 0);
                        }
                        if (nightLightObject.has("sweepTime")) {
                            JSONObject sweepTimeObject = nightLightObject.getJSONObject("sweepTime");
                            nightLightMinSweepTime = sweepTimeObject.optInt("min", 0);
                            nightLightMaxSweepTime = sweepTimeObject.optInt("max", 0);
                        }
                    }

                }

            } catch (Throwable e) {
                // Catching Throwable means even non-JSON failures inside one element cannot abort
                // the loop.
                e.printStackTrace();
                Log.e(TAG, "Exception parseJsonResponseArray");
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
            }

        }
        // Defaults apply when no Resolutions object was seen, or when parseResolutions reset the
        // map to null after a failure.
        if (mapResolutionModes == null) {
            initDefaultMapResolutions();
        }
        //Hardcoded Siren Alert
        if (modelId != null &&  modelId.equals("VMC4030")){
            // This only takes effect if setModelId ran before this parse. If it is set later,
            // sirenAlert is missing until another parse.
            actions.add(CapabilitiesAction.sirenAlert.name());
        }
        // Set even when every element failed, so it marks that a parse finished, not that the data
        // was valid.
        isInitialized = true;
    }

    /**
     * A single bad entry discards the whole map, including entries already added, which lets the
     * defaults take over.
     */
    private void parseResolutions(JSONArray arrayResolutions) {
        mapResolutionModes = new HashMap<>();
        try {
            int length = arrayResolutions.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = arrayResolutions.getJSONObject(i);
                // For example, {"text":"720p","x":1280,"y":720} is stored under key 720. Two
                // entries with the same y keep the last one.
                mapResolutionModes.put(object.getInt("y"), new Resolution(object.getString("text"), object.getInt("x"), object.getInt("y")));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when parsing Resolutions in Capabilites. Message: " + e.getMessage());
            mapResolutionModes = null;
        }
    }

    public HashMap<Integer, Resolution> getMapResolutionModes() {
        // Returns the map itself, so changes made by a caller show up here.
        return mapResolutionModes;
    }

    @Override
    public void parseJsonResponseObject(JSONObject respObject) {
        // Capabilities come only as an array, so an object response is rejected.
        throw new UnsupportedOperationException();
    }

    public String[] getAllCapabilities() {
        return capabilities.toArray(new String[]{});
    }

    public Set<String> getAllCapabilitiesAsSet() {
        // Returns the live set, not a copy.
        return capabilities;
    }

    public boolean contains(String s) {
        // Checks only bare string entries. Actions live in a separate set.
        return capabilities.contains(s);
    }

    public Set<String> getActionsSet() {
        return actions;
    }

    /**
     * The constant names double as the strings stored in the actions set.
     */
    public enum CapabilitiesAction {recordVideo, recordSnapshot, sendEmailAlert, pushNotification, sirenAlert}

    ;

    /**
     * Keys are heights. 1080p is keyed by 1088, so a lookup with 1080 returns null.
     */
    private void initDefaultMapResolutions() {
        Integer[] arrayResolution = new Integer[]{1088, 720, 480, 352, 240};
        mapResolutionModes = new HashMap<>();
        for (int resolution : arrayResolution) {
            switch (resolution) {
                case 1088:
                    mapResolutionModes.put(resolution, new Resolution("1080p", 1920, 1088));
                    break;
                case 720:
                    mapResolutionModes.put(resolution, new Resolution("720p", 1280, 720));
                    break;
                case 480:
                    mapResolutionModes.put(resolution, new Resolution("480p", 848, 480));
                    break;
                case 352:
                    mapResolutionModes.put(resolution, new Resolution("360p", 640, 352));
                    break;
                case 240:
                    mapResolutionModes.put(resolution, new Resolution("240p", 416, 240));
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public TriggerSensitivity getMotionTriggerSensitivity() {
        return motionTriggerSensitivity;
    }

    public void setMotionTriggerSensitivity(TriggerSensitivity motionTriggerSensitivity) {
        this.motionTriggerSensitivity = motionTriggerSensitivity;
    }

    public TriggerSensitivity getAudioTriggerSensitivity() {
        return audioTriggerSensitivity;
    }

    public void setAudioTriggerSensitivity(TriggerSensitivity audioTriggerSensitivity) {
        this.audioTriggerSensitivity = audioTriggerSensitivity;
    }

    public boolean hasMotionTrigger() {
        // True only if a Triggers entry of type ivMotionActive was parsed or a sensitivity was set
        // directly.
        return motionTriggerSensitivity != null;
    }

    public boolean hasAudioTrigger() {
        return audioTriggerSensitivity != null;
    }


    public boolean hasStopAction(CameraInfo.StopAction stopAction) {
        // True only if some recordVideo StopActions list named this action.
        return setStopActions != null && setStopActions.contains(stopAction);
    }


    public boolean hasCapabilitiesAction(CapabilitiesAction action) {
        // Compares by the enum's name, so it agrees with the String overload below.
        return actions != null && actions.contains(action.name());
    }

    public boolean hasCapabilitiesAction(String action) {
        return actions != null && actions.contains(action);
    }


    public int getMinRecordingDuration() {
        // Equals -1 if TimedStreamDuration was absent or unreadable.
        return minRecordingDuration;
    }

    public int getMaxRecordingDuration() {
        return maxRecordingDuration;
    }

    public int getDefaultRecordingDuration() {
        return defaultRecordingDuration;
    }

    public int getMaxTriggerEndRecordingDuration() {
        // Comes only from TriggerEndStreamDuration. Otherwise it is -1.
        return maxTriggerEndRecordingDuration;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        // Must be called before parseJsonResponseArray for the model check at the end of the parse
        // to see it.
        this.modelId = modelId;
    }

    public int getNightLightMinColor() {
        // Returns 0 when nightLight.color was not reported.
        return nightLightMinColor;
    }

    public int getNightLightMaxColor() {
        return nightLightMaxColor;
    }

    public int getNightLightMinSweepTime() {
        return nightLightMinSweepTime;
    }

    public int getNightLightMaxSweepTime() {
        return nightLightMaxSweepTime;
    }
}
