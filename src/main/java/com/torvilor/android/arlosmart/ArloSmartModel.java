/*
 * Parses a smart-feature JSON root into up to three sub-models: pending engagements, per-feature
 * integer availability values, and per-device features keyed by id. Each sub-model is built only
 * when its key is present, so any field may stay null and callers must check every getter. A
 * present key whose value is not an object, or a sub-model that fails to parse, makes the
 * constructor throw JSONException.
 */
package com.torvilor.android.arlosmart;

import android.support.annotation.Nullable;

import com.torvilor.android.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ArloSmartModel {

    private EngagementsPendingModel engagementsPending;
    private FeatureAvailabilityOnMaxCamerasModel featureAvailabilityOnMaxCameras;
    private FeaturesModel features;

    public ArloSmartModel(JSONObject rootJsonObject) throws JSONException {
        // Logs the entire received JSON at debug level before any parsing.
        Log.d("ArloSmartModel","Arlo Smart JSON: " + rootJsonObject.toString());


        if (rootJsonObject.has("engagementsPending")) {
            JSONObject engagementsPendingJsonObject = rootJsonObject.getJSONObject("engagementsPending");
            this.engagementsPending = new EngagementsPendingModel(engagementsPendingJsonObject);
        }

        if (rootJsonObject.has("featureAvailabilityOnMaxCameras")) {
            JSONObject featureAvailabilityOnMaxCamerasJsonObject = rootJsonObject.getJSONObject("featureAvailabilityOnMaxCameras");
            this.featureAvailabilityOnMaxCameras = new FeatureAvailabilityOnMaxCamerasModel(featureAvailabilityOnMaxCamerasJsonObject);
        }

        if (rootJsonObject.has("features")) {
            JSONObject featureObject = rootJsonObject.getJSONObject("features");
            this.features = new FeaturesModel(featureObject);
        }
    }

    @Nullable
    public EngagementsPendingModel getEngagementsPending() {
        return engagementsPending;
    }

    public void setEngagementsPending(EngagementsPendingModel engagementsPending) {
        this.engagementsPending = engagementsPending;
    }

    public FeatureAvailabilityOnMaxCamerasModel getFeatureAvailabilityOnMaxCameras() {
        return featureAvailabilityOnMaxCameras;
    }

    public void setFeatureAvailabilityOnMaxCameras(FeatureAvailabilityOnMaxCamerasModel featureAvailabilityOnMaxCameras) {
        this.featureAvailabilityOnMaxCameras = featureAvailabilityOnMaxCameras;
    }

    public FeaturesModel getFeatures() {
        return features;
    }

    public void setFeatures(FeaturesModel features) {
        this.features = features;
    }

}
