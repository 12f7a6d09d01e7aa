/*
 * Describes one device's smart features as read from a JSON object. It holds a nullable enabled
 * flag plus optional smart-feature and plan-feature sub-models, each built only when its key
 * exists.
 */
package com.torvilor.android.arlosmart;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureModel {

    private Boolean arloSmartEnabled;
    private SmartFeaturesModel smartFeatures;
    private PlanFeaturesModel planFeatures;

    public FeatureModel(JSONObject featureJsonObject) throws JSONException {

        // The Boolean stays null when the key is absent. A present but non-boolean value becomes
        // false, giving three states: null, false and true.
        if(featureJsonObject.has("arloSmartEnabled")){
            this.arloSmartEnabled = featureJsonObject.optBoolean("arloSmartEnabled", false);
        }
        // getJSONObject throws if the value is not an object, and sub-model parse errors propagate
        // out of this constructor.
        if(featureJsonObject.has("smartFeatures")){
            JSONObject smartFeaturesJsonObject = featureJsonObject.getJSONObject("smartFeatures");
            this.smartFeatures = new SmartFeaturesModel(smartFeaturesJsonObject);
        }

        if(featureJsonObject.has("planFeatures")){
            JSONObject planFeaturesJsonObject = featureJsonObject.getJSONObject("planFeatures");
            this.planFeatures = new PlanFeaturesModel(planFeaturesJsonObject);
        }
    }

    public Boolean getArloSmartEnabled() {
        return arloSmartEnabled;
    }

    public void setArloSmartEnabled(Boolean arloSmartEnabled) {
        this.arloSmartEnabled = arloSmartEnabled;
    }

    public SmartFeaturesModel getSmartFeatures() {
        return smartFeatures;
    }

    public void setSmartFeatures(SmartFeaturesModel smartFeatures) {
        this.smartFeatures = smartFeatures;
    }

    public PlanFeaturesModel getPlanFeatures() {
        return planFeatures;
    }

    @SuppressWarnings("unused")
    public void setPlanFeatures(PlanFeaturesModel planFeatures) {
        this.planFeatures = planFeatures;
    }
}
