/*
 * Represents one rule action as a property holder tagged with an ActionType. An action of type
 * external instead carries a map from device id to that device's own actions, keyed by type.
 * getJSONObject builds the payload, isActionActive compares this action with a JSON description of
 * it, and matches compares two local actions. Each of these recurses into the per-device maps when
 * the type is external. Properties and their JSON, matching and emptiness come from
 * ArloPropertyHolder.
 */
package com.torvilor.android.automation;

import com.annimon.stream.Stream;
import com.torvilor.android.logger.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ArloAction extends ArloPropertyHolder {

    private static String TAG_LOG = "ArloAction";
    private ActionType actionType;
    /**
     * Keyed by device id, then by action type. It is serialized and checked against JSON only for
     * external actions, but matches and isEmpty always take it into account.
     */
    private HashMap<String, HashMap<ActionType, ArloAction>> externalActions = new HashMap<>();

    public ArloAction(ActionType actionType) {
        this.actionType = actionType;
    }

    public HashMap<ActionType, ArloAction> getExternalActionsForDeviceId(String deviceId) {
        return externalActions.get(deviceId);
    }

    public void addExternalActionsForDeviceId(String deviceId, HashMap<ActionType, ArloAction> actionHashMap){
        externalActions.put(deviceId,actionHashMap);
    }

    public void removeExternalActionsForDeviceId(String deviceId){
        externalActions.remove(deviceId);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public HashMap<String, HashMap<ActionType, ArloAction>> getExternalActions() {
        return externalActions;
    }

    public void setExternalActions(HashMap<String, HashMap<ActionType, ArloAction>> externalActions) {
        this.externalActions = externalActions;
    }

    /**
     * An action with no enabled property is treated as disabled.
     */
    public boolean isEnabled() {
        ArloProperty enable = getProperty(ArloProperty.Property.enabled);
        return enable != null && enable.getBoolean();
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // External actions serialize to an object of device id, then type name, then nested
            // action JSON, and this replaces the property JSON entirely.
            if(actionType == ActionType.external){
                JSONObject externalActionsJSON = new JSONObject();
                for (String deviceId : externalActions.keySet()) {
                    JSONObject externalActionJSON = new JSONObject();
                    for (ActionType externalActionType : externalActions.get(deviceId).keySet()) {
                        // Email and push-notification entries are skipped, so a device holding
                        // only those still gets an empty object under its id.
                        if (externalActionType == ActionType.sendEmail || externalActionType == ActionType.pushNotification) {
                            //not included for external actions
                        } else {
                            ArloAction externalAction = externalActions.get(deviceId).get(externalActionType);
                            externalActionJSON.put(externalActionType.name(), externalAction.getJSONObject());
                        }
                    }
                    externalActionsJSON.put(deviceId, externalActionJSON);
                }
                jsonObject = externalActionsJSON;
            }else {
                jsonObject = super.getJSONObject();
            }
        } catch (Exception e) {
            // On failure the method returns the empty object created at the start, because
            // jsonObject is reassigned only after building has finished.
            Log.d(TAG_LOG,"APD - Exception in getJSONObject: " + e.getMessage());
        }

        return jsonObject;
    }

    public boolean isActionActive(JSONObject jsonObject) {
        boolean ret = false;
        try {
            if (jsonObject.has(actionType.name())) {
                if(actionType == ActionType.external){
                    JSONObject actionObject = jsonObject.getJSONObject(actionType.name());

                    // The keys of the JSON object are counted through its iterator. A device count
                    // that differs from the local map means the action is not active.
                    int externalActionsLength = 0;
                    Iterator<String> keys = actionObject.keys();
                    while (keys != null && keys.hasNext()) {
                        keys.next();
                        externalActionsLength++;
                    }

                    if(externalActions.size() != externalActionsLength){
                        ret = false;
                    }else{
                        for (String deviceId : externalActions.keySet()) {
                            HashMap<ActionType, ArloAction> deviceActionMap = externalActions.get(deviceId);
                            // getJSONObject throws when the JSON lacks this device id; that
                            // exception is caught below and the method returns false.
                            JSONObject deviceActionJSON = actionObject.getJSONObject(deviceId);

                            for (ActionType externalActionType : deviceActionMap.keySet()) {
                                // Each nested action is checked against its device's object,
                                // recursing with that action's own type-name lookup.
                                if(!deviceActionMap.get(externalActionType).isActionActive(deviceActionJSON)){
                                    return false;
                                }
                            }
                        }

                        ret = true;
                    }
                }else {
                    JSONObject actionObject = jsonObject.getJSONObject(actionType.name());

                    // A missing enabled flag in the JSON counts as false.
                    boolean cloudEnabled = actionObject.optBoolean("enabled", false);
                    // The action is inactive when the local enabled property is absent or differs
                    // from the JSON. When both sides are disabled it counts as active without
                    // comparing other properties, so local false and JSON false gives true.
                    if (getProperty(ArloProperty.Property.enabled) == null || getProperty(ArloProperty.Property.enabled).getBoolean() != cloudEnabled) {
                       //do nothing
                    } else {
                        // Only when both sides are enabled do the remaining properties decide,
                        // through arePropertiesActive on this action's JSON object.
                        if (getProperty(ArloProperty.Property.enabled).getBoolean()) {
                            return arePropertiesActive(jsonObject.getJSONObject(actionType.name()));
                        }
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG_LOG, e.getMessage());
            ret = false;
        }
        return ret;
    }

    public boolean matches(ArloAction action) {
        if (actionType != action.actionType) {
            return false;
        }

        if (externalActions.size() != action.externalActions.size()) {
            return false;
        }
        // Device ids are checked in one direction only, which is enough because the map sizes were
        // already found equal. Each shared device's action maps must then agree through
        // ArloRuleActionsMatcher before the inherited properties are compared.
        if (!externalActions.isEmpty() && !Stream.of(externalActions.keySet())
                .allMatch(deviceId -> action.externalActions.containsKey(deviceId)
                        && new ArloRuleActionsMatcher(externalActions.get(deviceId), action.externalActions.get(deviceId)).matches())) {
            return false;
        }

        return super.matches(action);
    }

    @Override
    public boolean isEmpty() {
        // Empty only when there are no external device entries and the inherited properties are
        // also empty.
        return externalActions.isEmpty() && super.isEmpty();
    }

    public enum ActionType {
        recordVideo,
        recordSnapshot,
        sendEmail,
        pushNotification,
        lightOn,
        external,
        sirenAlert,
        playTrack;

        /**
         * Lists the types a device itself performs; sendEmail, pushNotification and external are
         * left out.
         */
        public static List<ActionType> getDeviceActionTypes() {
            return Arrays.asList(recordVideo, recordSnapshot, lightOn, sirenAlert, playTrack);
        }

    }
}
