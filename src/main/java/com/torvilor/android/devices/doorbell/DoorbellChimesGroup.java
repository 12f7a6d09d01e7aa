package com.torvilor.android.devices.doorbell;

import android.support.annotation.NonNull;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for Doorbell to Chimes grouping
 */
public class DoorbellChimesGroup {

    private static final String TAG = DoorbellChimesGroup.class.getName();

    private String groupID;             // ID of group
    private String doorbellID;          // ID of doorbell in group
    private String cameraID;            // ID of camera (if any) in group
    /**
     * Null until setChimes is called. getGroupsByChime calls getChimes() without a null check, so
     * every group must have a set assigned. Both parsers always assign one.
     */
    private Set<String> chimeIDs;       // IDs of chimes associated with doorbell



    /**
     * Parse JSON group data into an existing set of groups, updating group info.
     *
     * If group is not present, nothing is changed.
     *
     * @param groupsList - List in which to update group
     * @param groupData - JSONObject with new data
     */
    public static void parseJsonGroup(@NonNull List<DoorbellChimesGroup> groupsList, @NonNull JSONObject groupData) {
        // "id", "doorbell" and "chimes" are required. A missing key throws JSONException, which is
        // only logged. Any group fields written before the failure stay written.
        try {
            String groupId = groupData.getString("id");
            for (DoorbellChimesGroup group : groupsList) {
                // Every group in the list needs a non-null group ID. Only the first group with a
                // matching ID is updated.
                if (group.getGroupID().equals(groupId)) {
                    Log.d(TAG,"Updating group " + groupId);
                    group.setDoorbellID(groupData.getString("doorbell"));

                    // A missing "camera" key leaves the camera unchanged. A present but empty
                    // value clears it to null.
                    if(groupData.has("camera")) {
                        String cameraID = groupData.getString("camera");
                        if(cameraID != null && !cameraID.isEmpty()) {
                            // Have camera for this group
                            group.setCamera(groupData.getString("camera"));
                        }
                        else {
                            // removed camera
                            group.setCamera(null);
                        }
                    }

                    // Get chimes, then overwrite existing
                    JSONArray chimes = groupData.getJSONArray("chimes");
                    // A new set is filled, then replaces the group's: the event stream's thread
                    // never empties the set that a screen is reading on the main thread.
                    Set<String> chimeList = new HashSet<>();
                    if (chimes.length() > 0) {
                        for (int j = 0; j < chimes.length(); j++) {
                            chimeList.add(chimes.getString(j));
                        }
                    }
                    group.setChimes(chimeList);
                    return;
                }
            }
        }
        catch(JSONException exception) {
            Log.e(TAG,"Failed to parse group: " + exception.getMessage());
        }

    }

    /**
     * Parse group data containing one group entry.
     *
     * @param groupData - JSON data for group to be parsed
     * @return - parsed group, or null if it could not be parsed
     */
    private static DoorbellChimesGroup parseJsonGroup(JSONObject groupData) {
        // Returns null when "doorbell" is missing or when "id" or "chimes" cannot be read. The
        // caller drops such groups.
        try {
            DoorbellChimesGroup group = new DoorbellChimesGroup();

            // group ID
            String groupId = groupData.getString("id");
            group.setGroupID(groupId);

            // Doorbell ID
            if(!groupData.has("doorbell")) {
                Log.e(TAG,"Missing doorbell attribute from group! Skipping this group.");
                return null;
            }
            group.setDoorbellID(groupData.getString("doorbell"));

            // Camera ID
            if(groupData.has("camera")) {
                String cameraID = groupData.getString("camera");
                if(cameraID != null && !cameraID.isEmpty()) {
                    // Have camera for this group
                    group.setCamera(groupData.getString("camera"));
                }
            }

            // A missing "chimes" array throws, so the whole group is discarded rather than kept
            // with no chimes.
            JSONArray chimes = groupData.getJSONArray("chimes");
            // A HashSet silently drops duplicate chime IDs and does not keep the server's order.
            Set<String> chimeList = new HashSet<>();
            if (chimes.length() > 0) {
                for (int j = 0; j < chimes.length(); j++) {
                    chimeList.add(chimes.getString(j));
                }
            }
            group.setChimes(chimeList);

            return group;
        }
        catch(JSONException exception) {
            Log.e(TAG,"Failed to parse groups collection: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Parse group(s) data returned from a gateway.
     *
     * Accepts either a "groups" array, of which only entries of type "doorbell" are used,
     * or a single "group" object.
     *
     * @param responseObject - JSON response from server describing group(s)
     * @return - List of group(s) contained in JSON object.
     */
    public static List<DoorbellChimesGroup> parseJsonResponseObject(JSONObject responseObject) {
        // A null input returns null. An empty list means the response held no usable groups.
        if(responseObject == null) return null;

        List<DoorbellChimesGroup> groupsList = new ArrayList<>();
        try {
            // When both keys are present, "groups" wins and "group" is ignored. When neither is
            // present, the result is an empty list.
            if(responseObject.has("groups")) {
                // Any exception, including a ClassCastException when an entry is not an object,
                // ends the loop. Groups parsed before that point are still returned.
                try {
                    JSONArray groups = responseObject.getJSONArray("groups");

                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject groupData = (JSONObject) groups.get(i);
                        // The type must equal "doorbell" exactly. The single "group" path below
                        // does not check the type at all.
                        if(groupData.has("type") && groupData.getString("type").equals("doorbell")) {
                            DoorbellChimesGroup parsedGroup = parseJsonGroup(groupData);
                            if (parsedGroup != null) {
                                groupsList.add(parsedGroup);
                            }
                        }
                        else {
                            Log.d(TAG,"Not a doorbell group. Skipping");
                        }
                    }
                }
                catch(Exception e){
                    Log.e(TAG,"Caught exception while parsing groups: " + e.getMessage());
                }
            }
            else if(responseObject.has("group")) {
                Log.d(TAG,"Parsing as single group");
                    // If "group" is not an object, the outer catch runs and the whole method
                    // returns null.
                    JSONObject groupData = responseObject.getJSONObject("group");
                    DoorbellChimesGroup parsedGroup = parseJsonGroup(groupData);
                    if (parsedGroup != null) {
                        groupsList.add(parsedGroup);
                    }
            }

            return groupsList;
        }
        catch(JSONException exception) {
            Log.e(TAG,"Failed to parse groups collection: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Convenience function to retrieve group from gateway BaseStation based on group's
     * doorbell ID
     *
     * @param gateway - gateway containing doorbell
     * @param doorbellId - desired doorbell ID
     */
    public static DoorbellChimesGroup getGroupByDoorbell(@NonNull BaseStation gateway, @NonNull String doorbellId) {
        if(gateway == null) return null;

        List<DoorbellChimesGroup> doorbellChimesGroups = gateway.getDoorbellChimesGroups();
        if(doorbellChimesGroups != null) {
            for(DoorbellChimesGroup nextGroup : doorbellChimesGroups) {
                // Relies on every group having a non-null doorbell ID, which both parsers require.
                // The first match wins.
                if(nextGroup.getDoorbellID().equals(doorbellId)) {
                    return nextGroup;
                }
            }
        }

        Log.d(TAG,"No groups found for doorbell ID " + doorbellId);
        return null;
    }


    /**
     * Convenience function to retrieve group from gateway BaseStation based on group that contains
     * the specified chime
     *
     * @param gateway - gateway containing doorbell
     * @param chimeID - ID of chime contained in returned group(s)
     * @return - Group(s) containing the specified chime.
     */
    public static List<DoorbellChimesGroup> getGroupsByChime(@NonNull BaseStation gateway, @NonNull String chimeID) {
        // Never returns null; the list is empty when no group has the chime. Unlike
        // getGroupByDoorbell, the gateway is dereferenced here without a null check.
        List<DoorbellChimesGroup> inclusiveGroups = new ArrayList<>();

        List<DoorbellChimesGroup> doorbellChimesGroups = gateway.getDoorbellChimesGroups();
        if(doorbellChimesGroups != null) {
            for(DoorbellChimesGroup nextGroup : doorbellChimesGroups) {
                if(nextGroup.getChimes().contains(chimeID)) {
                    inclusiveGroups.add(nextGroup);
                }
            }
        }

        return inclusiveGroups;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    /**
     * Get the Doorbell ID for this group
     * @return ID of doorbell
     */
    public String getDoorbellID() {
        return doorbellID;
    }

    public void setDoorbellID(String doorbellID) {
        this.doorbellID = doorbellID;
    }

    /**
     * Get the camera ID for this group
     * @return ID of camera
     */
    public String getCameraID() {
        return cameraID;
    }

    /**
     * Set the camera ID for this group
     * @param cameraID - ID of camera to be set for group.
     */
    public void setCamera(String cameraID) {
        // Null means the group has no camera.
        this.cameraID = cameraID;
    }


    /**
     * Get a list of Chime IDs associated with this group
     * @return Set of chime IDs.
     */
    public Set<String> getChimes() {
        // Returns the live set, so changes made by the caller change this group.
        return chimeIDs;
    }

    /**
     * Set Chime IDs associated with this group
     * @param chimesList - list of chime IDs to set for the group.
     */
    public void setChimes(Set<String> chimesList) {
        this.chimeIDs = chimesList;
    }


}
