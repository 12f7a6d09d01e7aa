package com.torvilor.android.automation;

import android.support.annotation.NonNull;

import com.torvilor.android.modes.BaseRule;

import org.json.JSONObject;

/**
 * Class used for holding states of an Automation.
 */
public class AutomationStates {
    private ArloRule rule;
    private String deviceId;

    /**
     * Create new Automation state object for that device
     * @param deviceId id of the trigger device
     */
    public AutomationStates(String deviceId) {
        this.deviceId = deviceId;
        rule = new ArloRule();
        // The rule is bound to this device id once, at construction.
        rule.setTriggerDeviceId(deviceId,false);
    }

    /**
     * Parse JSON received in web services
     * @param jsonObject json object received from web services
     */
    public void parseJsonObject(JSONObject jsonObject) {
        // Updates the same rule instance in place, so a reference obtained from getRule sees the
        // new state.
        rule.parseJsonResponseObject(jsonObject);
    }

    /**
     * Is trigger with that type turned on
     * @param triggerType trigger type
     * @return true if it is turned on, false otherwise
     */
    public boolean isTriggerEnabled(BaseRule.TriggerProxyType triggerType) {
        return rule.getTriggerEnabled(triggerType);
    }

    /**
     * Is device disarmed - audio and motion triggers turned off
     * @return true if it is disarmed, false otherwise
     */
    public boolean isDisarmed() {
        // Only audio and motion triggers are checked. Other trigger types do not affect this
        // result.
        return (!isTriggerEnabled(BaseRule.TriggerProxyType.audio) && !isTriggerEnabled(BaseRule.TriggerProxyType.motion));
    }

    /**
     * Is action with that type turned on
     * @param actionType action type
     * @return true if it is turned on, false otherwise
     */
    public boolean isActionEnabled(BaseRule.ActionProxyType actionType) {
        return rule.getActionEnabled(null, actionType);
    }

    /**
     * Does the state of this automation match another rule (used for checking if rule has changed)
     * @param rule rule that needs to be compared with this automation states
     * @return true if it matches, false otherwise
     */
    public boolean matches(@NonNull ArloRule rule) {
        // The parameter shadows the field; this.rule is the stored state and rule is the one being
        // compared.
        return this.rule.matches(rule,true);
    }

    /**
     * Get current rule from automation states
     * @return rule from automation states
     */
    public ArloRule getRule() {
        // Returns the live instance, not a copy. Changes made through it affect later matches and
        // isTriggerEnabled calls.
        return rule;
    }
}
