/*
 * Action presenter that forDevice uses when the rule's device is a DoorbellInfo. Its only
 * override, getAction, computes its result the same way as the base class.
 */
package com.torvilor.android.settings.motionaudio.action;

import android.support.annotation.Nullable;

import com.annimon.stream.Stream;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.BaseRule;

public class SettingsDoorbellActionPresenter extends SettingsDeviceActionPresenter<DoorbellInfo> {

    public SettingsDoorbellActionPresenter(DoorbellInfo device, ArloSmartDevice actionDevice) {
        super(device, actionDevice);
    }

    @Nullable
    @Override
    protected BaseRule.ActionProxyType getAction() {
        // Reads the rule from the doorbell's states. It returns the first enabled action for the
        // action device that is not email or push notification, or null when there is no state or
        // rule.
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            ArloRule rule = getDevice().getStates().getRule();
            return Stream.of(BaseRule.ActionProxyType.values())
                    .filterNot(actionType -> (actionType == BaseRule.ActionProxyType.sendEmail || actionType == BaseRule.ActionProxyType.pushNotification))
                    .filter(actionType -> rule.getActionEnabled(getActionDevice().getDeviceId(), actionType))
                    .findFirst()
                    .orElse(null);
        } else {
            return null;
        }
    }
}
