/*
 * ArloMode is a BaseMode read from and written to the server document, with a name, an id, a type
 * ("armed" or "disarmed") and a "devices" object holding one rule per trigger device id.
 * parseJsonResponseObject updates fields in place, swaps server names for localized ones, and
 * merges rules through getRuleByTriggerDeviceId and addRule, where addRule replaces a rule with
 * the same trigger id instead of adding a second one. getJSONObject and getRulesJSONObject write
 * the rules back keyed by trigger device id. isRuleActiveForMode checks an incoming event against
 * this mode's rules for one device.
 */
package com.torvilor.android.automation;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.AppSingleton;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArloMode extends BaseMode {
    private static String TAG_LOG = "ArloMode";

    /**
     * Arlo specific json object
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject mode = new JSONObject();

        try {
            mode.put("name", modeName);
            mode.put("id", modeId);
            // The enum name is written in lower case, for example ARMED becomes "armed", which
            // parseJsonResponseObject reads back.
            mode.put("type", modeType.name().toLowerCase());

            // A JSON object keyed by trigger device id. A later rule with the same
            // id overwrites an earlier one.
            JSONObject rulesByDeviceJSONObject = new JSONObject();

            // When rules is null, the "devices" key is left out entirely.
            if (rules != null) {
                for (BaseRule rule : rules) {
                    rulesByDeviceJSONObject.put(rule.getTriggerDeviceId(), rule.getJSONObject());
                }
                mode.put("devices", rulesByDeviceJSONObject);
            }
        } catch (Exception ex) {
            Log.d(TAG_LOG, "APD Exception in getJSONObject: " + ex.getMessage());
        }

        return mode;
    }


    /**
     * returns rules json keyed by trigger device id
     *
     * @return rules json
     */
    public JSONObject getRulesJSONObject() {
        // Gives {"devices": {...}} built the same way as in getJSONObject, or an empty object when
        // rules is null.
        JSONObject rulesJSONObject = new JSONObject();

        try {
            JSONObject rulesByDeviceJSONObject = new JSONObject();

            if (rules != null) {
                for (BaseRule rule : rules) {
                    rulesByDeviceJSONObject.put(rule.getTriggerDeviceId(), rule.getJSONObject());
                }
                rulesJSONObject.put("devices", rulesByDeviceJSONObject);
            }
        } catch (Exception ex) {
            Log.d(TAG_LOG, "APD Exception in getRulesJSONObject: " + ex.getMessage());
        }

        return rulesJSONObject;
    }

    /**
     * Array responses are ignored; only parseJsonResponseObject updates a mode.
     */
    @Override
    public void parseJsonResponseArray(JSONArray jsonResponse) {
    }

    @Override
    public void parseJsonResponseObject(JSONObject jsonResponse) {
        // Each field sits in its own try, so a bad value only logs; a type other than "armed" or
        // "disarmed" leaves modeType unchanged.
        try {
            if (jsonResponse.has("name")) {
                modeName = jsonResponse.getString("name");
            }
        } catch (Exception ex) {
            Log.d(TAG_LOG, "APD exception while parsing modeName for Arlo Automation: " + ex.getMessage());
        }

        try {
            if (jsonResponse.has("id")) {
                modeId = jsonResponse.getString("id");
            }
        } catch (Exception ex) {
            Log.d(TAG_LOG, "APD exception while parsing modeId for Arlo Automation: " + ex.getMessage());
        }


        try {
            if (jsonResponse.has("type")) {
                String type = jsonResponse.getString("type");
                type = type.toLowerCase();
                if (type.contentEquals("disarmed")) {
                    setModeType(ModeType.DISARMED);
                } else if (type.contentEquals("armed")) {
                    setModeType(ModeType.ARMED);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG_LOG, "APD exception while parsing type for Arlo Automation: " + ex.getMessage());
        }

        // For armed and disarmed modes, the received name is always replaced by a localized
        // default, and a gateway found by parentDeviceId with model "ABC1000" gets a different
        // pair of strings. For other types, a name exactly equal to a stub string is swapped for a
        // filler string; because equals is checked first, replace swaps the whole name.
        if (modeType == ModeType.DISARMED) {
            GatewayArloSmartDevice gw = DeviceUtils.getInstance().getDeviceByDeviceId(parentDeviceId, GatewayArloSmartDevice.class);
            modeName = AppSingleton.getInstance().getString(R.string.default_mode_disarmed);
            if (gw != null && gw.getModelId().equalsIgnoreCase("ABC1000")) {
                modeName = AppSingleton.getInstance().getString(R.string.default_mode_bbc_monitoring_off);
            }
        } else if (modeType == ModeType.ARMED) {
            GatewayArloSmartDevice gw = DeviceUtils.getInstance().getDeviceByDeviceId(parentDeviceId, GatewayArloSmartDevice.class);
            modeName = AppSingleton.getInstance().getString(R.string.default_mode_armed);
            if (gw != null && gw.getModelId().equalsIgnoreCase("ABC1000")) {
                modeName = AppSingleton.getInstance().getString(R.string.default_mode_bbc_monitoring_on);
            }
        } else {
            if (modeName.equals(AppSingleton.getInstance().getString(R.string.default_mode_armed_stub))) {
                modeName = modeName.replace(AppSingleton.getInstance().getString(R.string.default_mode_armed_stub), AppSingleton.getInstance().getString(R.string.filler_mode_armed));
            } else if (modeName.equals(AppSingleton.getInstance().getString(R.string.default_mode_disarmed_stub))) {
                modeName = modeName.replace(AppSingleton.getInstance().getString(R.string.default_mode_disarmed_stub), AppSingleton.getInstance().getString(R.string.filler_mode_disarmed));
            }
        }

        try {
            // Device ids not registered in DeviceUtils are skipped, so their rules are not kept. A
            // matching rule is re-parsed in place, otherwise a new ArloRule is created and added.
            // An exception ends the loop over the remaining keys.
            if (jsonResponse.has("devices")) {
                JSONObject deviceJSONObject = jsonResponse.getJSONObject("devices");
                Iterator<String> keys = deviceJSONObject.keys();
                while (keys.hasNext()) {
                    String deviceId = keys.next();
                    ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByDeviceId(deviceId, ArloSmartDevice.class);
                    if (device == null)
                        continue;
                    BaseRule rule = getRuleByTriggerDeviceId(deviceId);
                    JSONObject ruleJSONObject = deviceJSONObject.getJSONObject(deviceId);
                    if (rule != null) {
                        rule.parseJsonResponseObject(ruleJSONObject);
                    } else {
                        BaseRule newRule = new ArloRule(deviceId);
                        newRule.parseJsonResponseObject(ruleJSONObject);
                        addRule(newRule);
                    }

                }
            }
        } catch (Exception ex) {
            Log.d(TAG_LOG, "APD exception while parsing rule in rule for Mode for Arlo Automation: " + ex.getMessage());
        }
    }

    /**
     * get ArloRule by trigger device id
     *
     * @param triggerDeviceId target device id
     * @return ArloRule instance
     */
    public BaseRule getRuleByTriggerDeviceId(String triggerDeviceId) {
        // Only ArloRule instances are checked, ids are compared case-insensitively, and the scan
        // runs to the end, so the last match wins; returns null if there is none.
        BaseRule result = null;
        for (BaseRule rule : rules) {
            if (rule instanceof ArloRule && triggerDeviceId.equalsIgnoreCase(((ArloRule) rule).getTriggerDeviceId())) {
                result = rule;
            }
        }
        return result;
    }

    /**
     * remove rule for this mode for given device id
     *
     * @param deviceId target device id
     */
    public void removeRule(String deviceId) {
        // Removes only the first rule whose trigger id matches, case-insensitively, then stops.
        Iterator<BaseRule> iter = rules.iterator();
        while (iter.hasNext()) {
            if (iter.next().getTriggerDeviceId().equalsIgnoreCase(deviceId)) {
                iter.remove();
                return;
            }
        }
    }

    /**
     * Adds rule for this mode or replaces an existing one for the same deviceId
     *
     * @param newRule ArloRule instance
     */
    @Override
    public void addRule(BaseRule newRule) {
        // On a match, the rules are rebuilt in order with newRule in place of the matching one.
        // Example: [A(dev1), B(dev2)] plus C(dev1) gives [C, B]. Several matches collapse into a
        // single C because the result is a set. With no match, newRule is appended.
        if (Stream.of(rules).anyMatch(r -> r.getTriggerDeviceId().equalsIgnoreCase(newRule.getTriggerDeviceId()))) {
            Set<BaseRule> newRules = new LinkedHashSet<>(4);
            for (BaseRule i : rules) {
                if (i.getTriggerDeviceId().equalsIgnoreCase(newRule.getTriggerDeviceId())) {
                    newRules.add(newRule);
                } else {
                    newRules.add(i);
                }
            }
            setRules(newRules);
        } else {
            rules.add(newRule);
        }
    }

    /**
     * returns true if rules applicable for given deviceId and mode are active
     *
     * @param eventJsonObject json response from event triggered webSocket call
     * @param deviceId        target device id
     * @return true if rules are active
     */
    public boolean isRuleActiveForMode(JSONObject eventJsonObject, String deviceId) {
        // An event with motionStart or audioStart and no rules at all is inactive. Otherwise the
        // result is true unless a rule for deviceId reports inactive, so a device without rules
        // counts as active. Every rule must be an ArloRule, or the cast throws. Example: rules
        // only for dev1 and a motion event for dev2 return true.
        boolean isRulesActive = true;

        if (rules.size() == 0 && (eventJsonObject.has("motionStart") || eventJsonObject.has("audioStart"))) {
            return false;
        }
        Iterator<BaseRule> iter = rules.iterator();
        while (iter.hasNext()) {
            ArloRule rule = (ArloRule) iter.next();
            if (rule.getTriggerDeviceId().equalsIgnoreCase(deviceId)) {
                if (!rule.isRuleActive(eventJsonObject)) {
                    isRulesActive = false;
                }
            }
        }
        return isRulesActive;
    }

    @Override
    public boolean hasAutomation() {
        return true;
    }
}
