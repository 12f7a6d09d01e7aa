/*
 * Holds one friend record: name, email, id, invitation status, admin flag, the unique ids of the
 * devices shared with them, and a set of feature flags. An instance is built empty and filled
 * through setters, or parsed from a JSON object in which each key is read on its own. A bad or
 * missing key leaves that field at its default. createCopy builds an independent copy through the
 * setters, which copy both sets.
 */
package com.torvilor.android.camera;

import com.torvilor.android.e911.E911LocationStorage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend {

    /**
     * Each feature constant decides its own availability; e911 is available only when
     * E911LocationStorage reports owned emergency locations. Feature.valueOf maps JSON keys onto
     * these constants.
     */
    public enum Feature {
        e911 {
            @Override
            public boolean isAvailableForFriend() {
                return !E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty();
            }
        };

        public abstract boolean isAvailableForFriend();
    }
    /**
     * Parsed with valueOf, so JSON values must match these names exactly: "ACCEPTED" works, while
     * "accepted" fails and leaves status unchanged.
     */
    public enum Status {
        ACCEPTED,
        PENDING,
        EXPIRED
    }

    private String firstName;
    private String lastName;
    private String email;
    private String id;
    private Status status;
    private boolean isAdminUser = false;
    /**
     * The getters return the live sets, but the setters copy their argument, so later changes to
     * the caller's set don't reach this object.
     */
    private Set<String> uniqueIds = new HashSet<>();
    private Set<Feature> features = new HashSet<>();

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isAdminUser() {
        return isAdminUser;
    }

    public void setAdminUser(boolean adminUser) {
        isAdminUser = adminUser;
    }

    public Set<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(Set<String> uniqueIds) {
        // new HashSet throws NullPointerException for a null argument.
        this.uniqueIds = new HashSet<>(uniqueIds);
    }

    public Set<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(Set<Feature> features) {
        this.features = new HashSet(features);
    }

    public void setFeatureEnabled(Feature feature, boolean enabled) {
        if(enabled){
            this.features.add(feature);
        } else {
            this.features.remove(feature);
        }
    }

    public boolean hasFeature(Feature feature) {
        return features.contains(feature);
    }

    public Friend() {
    }

    public Friend(JSONObject item) {
        parseJsonObject(item);
    }

    /**
     * Reads each key only when it is present. A wrong type is printed and skipped, so the other
     * fields still load and that field keeps its earlier value.
     */
    private void parseJsonObject(JSONObject item) {

        if (item.has("status")) {
            try {
                this.status = Status.valueOf(item.getString("status"));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (item.has("email")) {
            try {
                this.email = item.getString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (item.has("firstName")) {
            try {
                this.firstName = item.getString("firstName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (item.has("lastName")) {
            try {
                this.lastName = item.getString("lastName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (item.has("adminUser")) {
            try {
                this.isAdminUser = item.getBoolean("adminUser");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (item.has("id")) {
            try {
                this.id = item.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Devices and features are cleared even when their key is missing, so a parse always
        // leaves exactly what this JSON lists.
        uniqueIds.clear();
        if (item.has("devices")) {
            try {
                JSONArray devices = item.getJSONArray("devices");
                // Each element must be an object with a uniqueId string, and a bad element is
                // skipped: [{"uniqueId":"a"},5] yields {a}.
                for (int i = 0; i < devices.length(); i++) {
                    try {
                        String uniqueId = devices.getJSONObject(i).getString("uniqueId");
                        uniqueIds.add(uniqueId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        features.clear();
        if (item.has("features")) {
            try {
                JSONObject featuresJsonObject = item.getJSONObject("features");
                Iterator<String> keys = featuresJsonObject.keys();
                // Only known names with the value true are added: {"e911":true,"x":true} yields
                // {e911}, and {"e911":false} yields an empty set.
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        if(featuresJsonObject.getBoolean(key)){
                            features.add(Feature.valueOf(key));
                        }
                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the scalar fields and rebuilds both sets through the setters, so changes to the
     * copy's sets don't touch this object.
     */
    public Friend createCopy() {
        Friend copy = new Friend();
        copy.setEmail(this.email);
        copy.setFeatures(this.features);
        copy.setFirstName(this.firstName);
        copy.setLastName(this.lastName);
        copy.setId(this.id);
        copy.setAdminUser(this.isAdminUser);
        copy.setStatus(this.status);
        copy.setUniqueIds(this.uniqueIds);
        return copy;
    }
}
