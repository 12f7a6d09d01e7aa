/*
 * Holds one mode's name, id, parent device id, type, active flag and ordered set of rules, and
 * answers questions about them: whether any rule enables an action or a trigger for a device, and
 * which rule matches an id. Subclasses decide hasAutomation, which switches how getRuleById
 * matches rules.
 */
package com.torvilor.android.modes;

import android.content.Context;

import com.torvilor.android.R;
import com.torvilor.android.communication.ISErverRequestResponse;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class BaseMode implements ISErverRequestResponse {
    protected String modeName;
    protected String modeId;
    protected String parentDeviceId;
    /**
     * LinkedHashSet keeps insertion order, so the scans below visit rules in the order they were
     * added; duplicates are dropped by BaseRule equality.
     */
    protected Set<BaseRule> rules = new LinkedHashSet<BaseRule>(4);
    private boolean isActive;
    /**
     * New modes default to CUSTOM until a setter changes the type.
     */
    protected ModeType modeType = ModeType.CUSTOM;

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public String getParentDeviceId() {
        return parentDeviceId;
    }

    public void setParentDeviceId(String parentDeviceId) {
        this.parentDeviceId = parentDeviceId;
    }

    public Set<BaseRule> getRules() {
        return rules;
    }

    public void setRules(Set<BaseRule> rules) {
        // Copies into the existing set instead of replacing it, so a set returned earlier by
        // getRules sees the new contents.
        this.rules.clear();
        this.rules.addAll(rules);
    }

    public void addRule(BaseRule rule) {
        rules.add(rule);
    }

    public void clearRules() {
        rules.clear();
    }

    public boolean isActionEnabled(String actionSubjectDeviceId, BaseRule.ActionProxyType activeProxyType) {
        Iterator<BaseRule> iterator = rules.iterator();
        BaseRule rule;

        while (iterator.hasNext()){
            rule = iterator.next();

            // Null rules and rules without an action device are skipped. A match needs the action
            // enabled for this device and proxy type, plus either automation on the rule or the
            // rule's action device being this device.
            if (rule != null && rule.getActionDeviceId() != null) {
                if (rule.getActionEnabled(actionSubjectDeviceId, activeProxyType) &&
                        (rule.hasAutomation() || rule.getActionDeviceId().equals(actionSubjectDeviceId)))
                    return true;
            }
        }
        return false;
    }

    public boolean isTriggerEnabled(String actionSubjectDeviceId, BaseRule.TriggerProxyType triggerProxyType) {
        Iterator<BaseRule> iterator = rules.iterator();
        BaseRule rule;

        while (iterator.hasNext()){
            rule = iterator.next();

            // Unlike actions, a trigger match always requires the rule's trigger device to equal
            // the given id.
            if (rule != null && rule.getTriggerDeviceId() != null) {
                if (rule.getTriggerEnabled(triggerProxyType) && rule.getTriggerDeviceId().equals(actionSubjectDeviceId))
                    return true;
            }
        }
        return false;
    }

    public abstract boolean hasAutomation();

    public BaseRule getRuleById(String ruleId) {
        // Without automation the id is compared with each rule's own id; with automation it is
        // compared with the rule's trigger device id instead. A null id finds nothing in either
        // case.
        if (!hasAutomation() && ruleId != null) {
            Iterator<BaseRule> iterator = rules.iterator();
            while (iterator.hasNext()) {
                BaseRule rule = iterator.next();

                if (ruleId.equals(rule.getId()))
                    return rule;
            }
        } else if (hasAutomation()) {
            Iterator<BaseRule> iterator = rules.iterator();
            while (iterator.hasNext()) {
                BaseRule rule = iterator.next();

                if (rule.getTriggerDeviceId() != null && rule.getTriggerDeviceId().equals(ruleId)) {
                    return rule;
                }
            }
        }
        return null;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public static Set<String> getForbiddenModeNames(Context context) {
        // Builds a new set from two localized strings on each call, so callers may change it
        // without affecting later calls.
        Set<String> forbiddenModeNames = new HashSet<String>();
        forbiddenModeNames.add(context.getString(R.string.geo_label_geofencing));
        forbiddenModeNames.add(context.getString(R.string.base_station_settings_label_schedule));
        return forbiddenModeNames;
    }

    @Override
    public String toString() {
        return getModeName();
    }

    public enum ModeType {
        CUSTOM,
        ARMED,
        DISARMED;
    }
}
