/*
 * Maps each top-level key of a JSON object, used as a device unique id by the activity-zone check,
 * to a parsed FeatureModel. Any value that is not an object aborts the whole parse. An empty
 * object yields an empty map rather than null.
 */
package com.torvilor.android.arlosmart;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesModel {

    private Map<String, FeatureModel> models;

    public FeaturesModel(JSONObject rootJsonObject) throws JSONException {

        Iterator<String> keys = rootJsonObject.keys();

        if(keys!=null){
            models = new HashMap<>();
            while(keys.hasNext()){
                String key = keys.next();
                FeatureModel featureModel = new FeatureModel(rootJsonObject.getJSONObject(key));
                models.put(key,featureModel);
            }
        }
    }

    public Map<String, FeatureModel> getModels() {
        return models;
    }

    public void setModels(Map<String, FeatureModel> models) {
        this.models = models;
    }

    @Nullable
    public FeatureModel getModelByIdUniqueId(String uniqueId){
        // Returns null both for an unknown id and when setModels has stored null.
        return models != null ? models.get(uniqueId) : null;
    }
}
