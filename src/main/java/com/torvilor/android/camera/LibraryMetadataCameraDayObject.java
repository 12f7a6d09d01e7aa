/*
 * Wraps one device's metadata for one day, kept as the raw JSON object keyed by trigger section
 * (motion, audio, manual, ifttt, missedCall, acceptedCall). Each section is split into favorite
 * and nonFavorite parts that name the detected objects. parseJsonResponseObject stores that object
 * and flags whether the motion or audio sections mention any smart object, which Library ORs into
 * its own flag. isComplies walks trigger type, record type and smart type in nested loops to
 * decide whether the day has an entry matching a LibFilter, and Library compares getJson strings
 * to find days that changed.
 */
package com.torvilor.android.camera;

import com.annimon.stream.function.Function;
import com.torvilor.android.camera.CameraInfo.ANALYTICS_OBJECT;
import com.torvilor.android.camera.LibFilter.RECORD_TYPE;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem.RECORDING_TRIGGER_TYPE;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryMetadataCameraDayObject implements IServerResponseParser {
    public static final String TAG = LibraryMetadataCameraDayObject.class.getName();
    private String uniqueId;
    /**
     * Only parsing ever sets this, and only to true, because |= never clears it; a second parse
     * cannot turn it back off.
     */
    boolean hasSmartRecordings = false;
    private JSONObject jsonDay;

    public LibraryMetadataCameraDayObject(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public void parseJsonResponseObject(JSONObject jObj) {
        // The object is kept even when the checks below throw, so isComplies and getJson still see
        // it.
        jsonDay = jObj;
        try {
            // If the motion value is not a JSON object, getJSONObject throws and the audio check
            // below is skipped.
            if (jObj.has("motion")) {
                JSONObject jMotion = jObj.getJSONObject("motion");
                hasSmartRecordings |= isHasSmartRecording(jMotion);
            }
            if (jObj.has("audio")) {
                JSONObject jAudio = jObj.getJSONObject("audio");
                hasSmartRecordings |= isHasSmartRecording(jAudio);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when parsing LibraryMetadataCameraDayObject");
            e.printStackTrace();
        }
    }

    /**
     * Only the five named smart keys count, so an entry holding just Other yields false. The
     * favorite and nonFavorite parts are each checked, and either one is enough.
     */
    private boolean isHasSmartRecording(JSONObject jObj) {
        try {
            Function<JSONObject, Boolean> isSmartRecord = jRecording ->
                    jRecording.has("Person")
                            || jRecording.has("Package")
                            || jRecording.has("Animal")
                            || jRecording.has("Vehicle")
                            || jRecording.has("SmokeCOAlarm");

            if (jObj.has("nonFavorite") && isSmartRecord.apply(jObj.getJSONObject("nonFavorite"))) {
                return true;
            }
            if (jObj.has("favorite") && isSmartRecord.apply(jObj.getJSONObject("favorite"))) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void parseJsonResponseArray(JSONArray jsonArray) {
        // Only logs; the object's state is left unchanged.
        Log.e(TAG, "LibraryMetadataCameraDayObject doesn't support array parser.");
    }

    public boolean hasSmartRecordings() {
        return hasSmartRecordings;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Accepts the day when a trigger section, one of its favorite or nonFavorite parts and a
     * selected smart key all exist together. The camera check runs first, so an excluded device is
     * rejected without reading its JSON.
     */
    public boolean isComplies(LibFilter filter) {

        // With no selection in any dimension, the day is accepted without reading its JSON.
        if (!filter.isFilterSet()) {
            return true;
        }

        if (filter.isFilteredByCamera(uniqueId)) {
            return false;
        }

        //get all allowed filter objects - using available list so order is alway the same
        ArrayList<RECORDING_TRIGGER_TYPE> triggerTypeList = new ArrayList<>(filter.getTriggerTypesToShow());
        // An empty selection stands for all six trigger types, so each section that exists is
        // tried.
        if(triggerTypeList.isEmpty()){
            triggerTypeList.add(RECORDING_TRIGGER_TYPE.motion);
            triggerTypeList.add(RECORDING_TRIGGER_TYPE.sound);
            triggerTypeList.add(RECORDING_TRIGGER_TYPE.manual);
            triggerTypeList.add(RECORDING_TRIGGER_TYPE.ifttt);
            triggerTypeList.add(RECORDING_TRIGGER_TYPE.acceptedCall);
            triggerTypeList.add(RECORDING_TRIGGER_TYPE.missedCall);
        }
        ArrayList<RECORD_TYPE> recordTypeList = new ArrayList<>(filter.getRecordTypesToShow());
        // Likewise, an empty record selection tries both the favorite and the nonFavorite part.
        if(recordTypeList.isEmpty()) {
            recordTypeList.add(RECORD_TYPE.FAVORITE);
            recordTypeList.add(RECORD_TYPE.NON_FAVORITE);
        }
        ArrayList<ANALYTICS_OBJECT> smartTypeList = new ArrayList<>(filter.getSmartTypesToShow());

        //For each trigger type check its favorite and non favorite recordings
        for(RECORDING_TRIGGER_TYPE triggerType : triggerTypeList){
            //get json for trigger type
            JSONObject triggerJsonObject = getJSONObjectByTriggerType(jsonDay, triggerType);
            if(triggerJsonObject == null){continue;}

            //for each record type check if exists
            for(RECORD_TYPE recordType : recordTypeList){
                JSONObject recordJsonObject = getJSONObjectByRecordType(triggerJsonObject, recordType);
                //if record doesn't exists we can skip the case
                if(recordJsonObject == null){
                    continue;
                }

                // With no smart types chosen, the first existing trigger and record part is enough
                // to accept the day.
                if(smartTypeList.isEmpty()){ //smart object is not a case here so no need to check it
                    return true;
                }

                //for each smart object type check if exists
                for(ANALYTICS_OBJECT smartObjectType : smartTypeList){
                    if(smartObjectType == ANALYTICS_OBJECT.person && recordJsonObject.has("Person")){
                        return true;
                    }
                    if(smartObjectType == ANALYTICS_OBJECT.packages && recordJsonObject.has("Package")){
                        return true;
                    }
                    if(smartObjectType == ANALYTICS_OBJECT.animal && recordJsonObject.has("Animal")){
                        return true;
                    }
                    if(smartObjectType == ANALYTICS_OBJECT.vehicle && recordJsonObject.has("Vehicle")){
                        return true;
                    }
                    if(smartObjectType == ANALYTICS_OBJECT.smokeAlarm && recordJsonObject.has("SmokeCOAlarm")){
                        return true;
                    }
                    // Other appears in both sections, so it counts as otherAudio only under audio
                    // and as otherMotion only under motion. For example, selecting only otherAudio
                    // rejects a day whose sole entry is motion.favorite.Other.
                    if (triggerType == RECORDING_TRIGGER_TYPE.sound && smartObjectType == ANALYTICS_OBJECT.otherAudio
                            && recordJsonObject.has("Other")){
                        return true;
                    }
                    if (triggerType == RECORDING_TRIGGER_TYPE.motion && smartObjectType == ANALYTICS_OBJECT.otherMotion
                            && recordJsonObject.has("Other")){
                        return true;
                    }
                }
            }
        }

        // Reached when no combination of trigger, record part and smart key matched.
        return false;
    }

    private JSONObject getJSONObjectByTriggerType(JSONObject jObj, RECORDING_TRIGGER_TYPE triggerType) {
        try {
            // Maps each trigger type to its JSON section name, with sound reading the audio key. A
            // missing section, or one that is not an object, yields null.
            if (triggerType == RECORDING_TRIGGER_TYPE.motion && jObj.has("motion")) {
                return jObj.getJSONObject("motion");
            }
            if (triggerType == RECORDING_TRIGGER_TYPE.sound && jObj.has("audio")) {
                return jObj.getJSONObject("audio");
            }
            if (triggerType == RECORDING_TRIGGER_TYPE.manual && jObj.has("manual")) {
                return jObj.getJSONObject("manual");
            }
            if (triggerType == RECORDING_TRIGGER_TYPE.ifttt && jObj.has("ifttt")) {
                return jObj.getJSONObject("ifttt");
            }
            if (triggerType == RECORDING_TRIGGER_TYPE.missedCall && jObj.has("missedCall")) {
                return jObj.getJSONObject("missedCall");
            }
            if (triggerType == RECORDING_TRIGGER_TYPE.acceptedCall && jObj.has("acceptedCall")) {
                return jObj.getJSONObject("acceptedCall");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private JSONObject getJSONObjectByRecordType(JSONObject jObj, RECORD_TYPE recordType) {
        try {
            // Any other record type, ALL included, yields null, so it never matches in isComplies.
            if (recordType == RECORD_TYPE.FAVORITE && jObj.has("favorite")) {
                return jObj.getJSONObject("favorite");
            } else if (recordType == RECORD_TYPE.NON_FAVORITE && jObj.has("nonFavorite")) {
                return jObj.getJSONObject("nonFavorite");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject getJson() {
        return jsonDay;
    }
}
