/*
 * Reads plan limits from a JSON object: recording resolution, a local-recording flag and a day
 * count for library access. Each value is read only if present, with strict getters, so a wrongly
 * typed value throws JSONException. Absent values stay null, false or 0, and an absent day count
 * cannot be told apart from a real 0.
 */
package com.torvilor.android.arlosmart;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanFeaturesModel {

    private String eventRecordingResolution;
    private boolean localRecording;
    private int libraryAccessDays;


    /**
     * Package-private, so only code in this package can construct it, such as FeatureModel.
     */
    PlanFeaturesModel(JSONObject featureJsonObject) throws JSONException {
        if (featureJsonObject.has("eventRecordingResolution")) {
            eventRecordingResolution = featureJsonObject.getString("eventRecordingResolution");
        }
        if (featureJsonObject.has("localRecording")) {
            localRecording = featureJsonObject.getBoolean("localRecording");
        }
        if (featureJsonObject.has("libraryAccessDays")) {
            libraryAccessDays = featureJsonObject.getInt("libraryAccessDays");
        }
    }

    public void setEventRecordingResolution(String eventRecordingResolution) {
        this.eventRecordingResolution = eventRecordingResolution;
    }

    public String getEventRecordingResolution(){
        return eventRecordingResolution;
    }

    public boolean isLocalRecording() {
        return localRecording;
    }

    public int getLibraryAccessDays() {
        return libraryAccessDays;
    }
}
