/*
 * Presents and edits the motion sensitivity of a doorbell. The current value is read from the
 * sensitivity property of the motion trigger in the doorbell's state rule. A change is saved by
 * setting the new value on a rule from createTempRule and submitting it. The view shows loading
 * until the submit callback returns, and only a failure message is shown.
 */
package com.torvilor.android.settings.motionaudio.motionsensitivity;

import com.torvilor.android.automation.ArloProperty;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.BaseRule;

public class SettingsMotionSensitivityDoorbellPresenter extends SettingsMotionSensitivityPresenter<DoorbellInfo> {
    public SettingsMotionSensitivityDoorbellPresenter(DoorbellInfo device) {
        super(device);
    }

    @Override
    protected int getCurrentSensitivity() {
        // Any null link in this chain falls back to getDefaultSensitivity. So a doorbell with no
        // states or rule yet shows the capability default, or 80 when neither trigger capability
        // exists.
        if(getDevice().getStates() != null && getDevice().getStates().getRule() != null && getDevice().getStates().getRule().getTrigger(BaseRule.TriggerProxyType.motion) != null && getDevice().getStates().getRule().getTrigger(BaseRule.TriggerProxyType.motion).getProperty(ArloProperty.Property.sensitivity) != null  && getDevice().getStates().getRule().getTrigger(BaseRule.TriggerProxyType.motion).getProperty(ArloProperty.Property.sensitivity).getInteger() != null) {
            return getDevice().getStates().getRule().getTrigger(BaseRule.TriggerProxyType.motion).getProperty(ArloProperty.Property.sensitivity).getInteger();
        }
        return getDefaultSensitivity();
    }

    @Override
    public void onMotionSensitivityChanged(int value) {
        getView().startLoading();
        final ArloRule tempRule = createTempRule();
        tempRule.setMotionSensitivity(value);
        // The callback does not set the slider value again. After a failure, the slider keeps the
        // user's value unless a matching notification later runs refresh.
        submitTempRule(tempRule, (success, errorCode, messageStr) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(messageStr);
            }
        });
    }
}
