/*
 * Parses a wizard Bundle into location, rule, mode-wizard flag and action device id, using the
 * same keys ModeWizardBaseFragment reads. parse returns false when neither location key is
 * present, the location is not found, or no rule is available. Fields set before the failing step
 * remain set. In the mode wizard the rule comes from the location's creating rule; otherwise it
 * comes from AppSingleton's temp rule.
 */
package com.torvilor.android.modes;

import android.os.Bundle;

import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.base.Arguments;
import com.torvilor.android.utils.AppSingleton;

public class ModeWizardArguments implements Arguments {

    private BaseLocation location;
    private BaseRule rule;
    private String actionDeviceId;
    private boolean isModeWizard;

    @Override
    public boolean parse(Bundle extras)
    {
        if (!extras.containsKey("com.torvilor.android.BASESTATION") && !extras.containsKey("com.torvilor.android.ARLO_LOCATION")) {
            return false;
        }else{
            // BASESTATION wins when both keys are present.
            if (extras.containsKey("com.torvilor.android.BASESTATION")) {
                location = DeviceUtils.getInstance().getBaseStation(extras.getString("com.torvilor.android.BASESTATION"));

            }else if (extras.containsKey("com.torvilor.android.ARLO_LOCATION")) {
                location = ArloAutomationConfig.getInstance().getLocationById(extras.getString("com.torvilor.android.ARLO_LOCATION"));
            }

            if (location == null) {
                return false;
            }

            isModeWizard = extras.getBoolean("com.torvilor.android.MODE_WIZARD", false);
            // An exception while fetching the rule is printed, and a rule that stays null makes
            // parse return false.
            try {
                if(isModeWizard){
                    rule = location.getCreatingRule();
                } else {
                    rule = AppSingleton.getInstance().getTempRule();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rule == null) {
                return false;
            }

            // Optional; an absent key gives null and does not fail parsing.
            actionDeviceId = extras.getString("com.torvilor.android.ACTION_DEVICE_ID");
        }
        return true;
    }

    public BaseLocation getLocation() {
        return location;
    }

    public BaseRule getRule() {
        return rule;
    }

    public boolean isModeWizard() {
        return isModeWizard;
    }

    public String getActionDeviceId() {
        return actionDeviceId;
    }
}
