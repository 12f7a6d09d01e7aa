/*
 * Keeps the app-wide record of which Feature values are enabled for the account and for each
 * device. The record is filled from a JSON object passed to parseFeatures: the "accountSettings"
 * array gives the account set, and the "deviceSpecificSettings" object gives one set per device
 * unique id, with parseFeaturesArray turning the strings into sets. When a device newly gains
 * personDetection, smart alerts are requested for its camera before the device map is replaced.
 * Callers share one instance obtained from getInstance.
 */
package com.torvilor.android.service;

import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesProvisioned {

    /**
     * Constant names must match the JSON strings exactly, because parseFeaturesArray converts them
     * with Feature.valueOf.
     */
    public enum Feature {
        callFriend,
        personDetection,
        cvr,
        e911,
        mvnoDeviceEnabled,
        cloudActivityZones;
    }

    private Set<Feature> accountEnabledFeatures;
    private Map<String, Set<Feature>> deviceEnabledFeatures;

    private static FeaturesProvisioned instance;

    private FeaturesProvisioned() {

        accountEnabledFeatures = new HashSet<>();
        deviceEnabledFeatures = new HashMap<>();
    }

    /**
     * Null input is ignored, and a missing section keeps its previous value. The two sections have
     * separate try blocks, so a malformed device section does not undo freshly parsed account
     * features.
     */
    public void parseFeatures(JSONObject jsonFeatures) {
        if (jsonFeatures == null) {
            return;
        }

        if (jsonFeatures.has("accountSettings")) {
            try {
                JSONArray jsonAccountFeatures = jsonFeatures.getJSONArray("accountSettings");
                accountEnabledFeatures = parseFeaturesArray(jsonAccountFeatures);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonFeatures.has("deviceSpecificSettings")) {
            try {
                JSONObject jsonDeviceFeatures = jsonFeatures.getJSONObject("deviceSpecificSettings");

                Iterator<String> keys = jsonDeviceFeatures.keys();
                // The new map is built on the side, so a JSONException on any device, such as one
                // lacking "enabledFeatures", leaves the previous device map untouched.
                Map<String, Set<Feature>> newDeviceFeatures = new HashMap<>();

                while (keys.hasNext()) {
                    String deviceUniqueId = keys.next();
                    JSONArray jsonDeviceEnabledFeatures = jsonDeviceFeatures.getJSONObject(deviceUniqueId).getJSONArray("enabledFeatures");
                    Set<Feature> deviceFeatures = parseFeaturesArray(jsonDeviceEnabledFeatures);
                    newDeviceFeatures.put(deviceUniqueId, deviceFeatures);
                }

                // This call must come while deviceEnabledFeatures still holds the old map, because
                // it compares the old and new sets.
                loadSmartAlertsForNewCameras(deviceEnabledFeatures, newDeviceFeatures);

                deviceEnabledFeatures = newDeviceFeatures;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null gives an empty set, and entries that are not strings or not Feature names are skipped;
     * for example ["cvr", "foo"] yields {cvr} and logs foo.
     */
    private Set<Feature> parseFeaturesArray(JSONArray jsonFeatures) {

        Set<Feature> features = new HashSet<>();

        if (jsonFeatures != null) {
            String featureName = null;
            for (int i = 0; i < jsonFeatures.length(); i++) {
                try {
                    featureName = jsonFeatures.getString(i);
                    features.add(Feature.valueOf(featureName));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    Log.e("FeaturesProvision", "parseFeaturesArray: Features has no feature with name "
                            + featureName, e);
                }
            }
        }
        return features;
    }


    /**
     * A device absent from the old map counts as having no features, so with old {A:[cvr]}, new
     * {A:[cvr, personDetection]} alerts are requested for A's camera. The request is skipped when
     * DeviceUtils finds no camera for the id.
     */
    @SuppressWarnings("unchecked")
    private void loadSmartAlertsForNewCameras(Map<String, Set<Feature>> oldDeviceFeatures, Map<String,Set<Feature>> newDeviceFeatures) {
        Stream.of(newDeviceFeatures.keySet()).forEach((deviceUniqueId) ->
        {
            Set<Feature> oldFeatures = oldDeviceFeatures.containsKey(deviceUniqueId) ?
                    oldDeviceFeatures.get(deviceUniqueId) : new HashSet<>();
            Set<Feature> newFeatures = newDeviceFeatures.get(deviceUniqueId);

            if (!oldFeatures.contains(Feature.personDetection)
                    && newFeatures.contains(Feature.personDetection)) {

                CameraInfo camera = DeviceUtils.getInstance().getCameraByUniqueId(deviceUniqueId);

                if (camera != null) {
                    HttpApi.getInstance().getSmartAlerts(camera, null);
                }
            }
        });

        deviceEnabledFeatures = newDeviceFeatures;
    }

    /**
     * For a known id this returns the stored set itself; for an unknown id it returns a new empty
     * set, so adding to that set stores nothing.
     */
    public Set<Feature> getDeviceFeatures(String deviceUniqueId) {
        return deviceEnabledFeatures.containsKey(deviceUniqueId) ? deviceEnabledFeatures.get(deviceUniqueId) : new HashSet<>();
    }

    public Set<Feature> getAccountFeatures() {
        return accountEnabledFeatures;
    }

    public boolean deviceHasFeature(String uniqueId, Feature feature) {
        Set<Feature> deviceFeatres = getDeviceFeatures(uniqueId);
        return deviceFeatres != null && deviceFeatres.contains(feature);
    }

    /**
     * Clears the current sets in place, so sets handed out earlier by the getters empty too.
     */
    public void reset() {
        accountEnabledFeatures.clear();
        deviceEnabledFeatures.clear();
    }

    public static FeaturesProvisioned getInstance() {
        if (instance == null) {
            instance = new FeaturesProvisioned();
        }
        return instance;
    }

}
