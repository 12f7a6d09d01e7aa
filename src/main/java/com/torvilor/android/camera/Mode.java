/*
 * Builds a mode from a server JSON object by reading its name, id and type, giving default modes
 * localized resource names and turning the listed rule ids into rules held by the parent base
 * station. The station is looked up by parentDeviceId, so that field must be set before parsing.
 * Rules this mode held before but the response omits are removed from that station.
 */
package com.torvilor.android.camera;

import android.content.res.Resources;

import com.torvilor.android.R;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.AppSingleton;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mode extends BaseMode {

    public static final String TAG = Mode.class.getCanonicalName();

    /**
     * Returns the first rule whose id equals ruleId, or null when none matches; returning right
     * after the removal stops the loop from stepping over the changed list.
     */
    public BaseRule removeRuleById(String ruleId) {
        for (BaseRule rule : rules) {
            if (rule.getId().equals(ruleId)) {
                rules.remove(rule);
                return rule;
            }
        }
        return null;
    }

    @Override
    public void parseJsonResponseObject(JSONObject jsonObject) {
        // Any failure, such as a missing name or id key, is only printed, and fields set before
        // the failing step keep their new values.
        try {

            modeName = jsonObject.getString("name");
            modeId = jsonObject.getString("id");

            final Resources res = AppSingleton.getInstance().getResources();

            // The type is reset on every parse, so an unknown string such as "away" leaves CUSTOM.
            setModeType(BaseMode.ModeType.CUSTOM); //Custom if no type provided

            if(jsonObject.has("type")){
                // Lowercasing lets "ARMED" and "Armed" both map to ARMED.
                String modeTypeString = jsonObject.getString("type").toLowerCase();

                if(modeTypeString.contentEquals("disarmed")){
                    setModeType(BaseMode.ModeType.DISARMED);
                }else if(modeTypeString.contentEquals("armed")){
                    setModeType(BaseMode.ModeType.ARMED);
                }
            }

            //Default modes get localized names
            if (modeId.contentEquals("mode0") && getModeType() == BaseMode.ModeType.DISARMED) {
                // When no station is found, the generic string is used.
                BaseStation baseStation = DeviceUtils.getInstance().getBaseStation(parentDeviceId);

                if (baseStation != null && baseStation.getModelId()
                        .equalsIgnoreCase("ABC1000")) {//For BBC mode0 disarmed is named differently
                    modeName = res.getString(R.string.default_mode_bbc_monitoring_off);
                } else {
                    modeName = res.getString(R.string.default_mode_disarmed);
                }
            } else if (modeId.contentEquals("mode1") && getModeType() == BaseMode.ModeType.ARMED) {
                BaseStation baseStation = DeviceUtils.getInstance().getBaseStation(parentDeviceId);

                if (baseStation != null && baseStation.getModelId()
                        .equalsIgnoreCase("ABC1000")) {//For BBC mode1 armed is named differently
                    modeName = res.getString(R.string.default_mode_bbc_monitoring_on);
                } else {
                    modeName = res.getString(R.string.default_mode_armed);
                }
                } else if (modeName.equals(res.getString(R.string.default_mode_armed_stub))){
                    // Reached only when the id and type are not one of the two default pairs; a
                    // name exactly equal to the stub is swapped for the filler string.
                    modeName = modeName.replace(res.getString(R.string.default_mode_armed_stub),res.getString(R.string.filler_mode_armed));
                }
                else if (modeName.equals(res.getString(R.string.default_mode_disarmed_stub))){
                    modeName = modeName.replace(res.getString(R.string.default_mode_disarmed_stub),res.getString(R.string.filler_mode_disarmed));
                }

            // A missing or JSON-null rules key leaves the rules and the station untouched.
            if (!jsonObject.isNull("rules")) {
                JSONArray arrayRules = jsonObject.getJSONArray("rules");

                // Example: held {r1, r2} and response [r2, r3] leave {r1} to remove.
                Set<String> ruleIds = new HashSet<>();
                for (BaseRule rule : rules)
                    ruleIds.add(rule.getId());

                BaseStation baseStation = DeviceUtils.getInstance().getBaseStation(parentDeviceId);
                for (int i = 0; i < arrayRules.length(); i++) {
                    String id = arrayRules.getString(i);
                    ruleIds.remove(id);
                    // An id is added only if the station already has that rule; otherwise it is
                    // logged and skipped, as every id is when no station is found.
                    BaseRule rule = baseStation != null ? baseStation.getRule(id) : null;
                    if (rule != null) {
                        addRule(rule);
                    } else {
                        Log.e(TAG, "Parsing mode. Failed adding rule with id " + id + ": null!");
                    }
                }
                // Dropped ids leave the station's rules, not this mode's own list.
                for(String remainingRuleId : ruleIds){
                    if (baseStation != null) {
                        baseStation.removeRule(remainingRuleId);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void parseJsonResponseArray(JSONArray jsonArray) {
        throw new RuntimeException("We should not be here");
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        return null;
    }

    @Override
    public boolean hasAutomation() {
        return false;
    }
}
