/*
 * Shows and edits the single color that a doorbell's rule sets for one linked light, reading it
 * from the rule and saving changes by submitting a temporary rule.
 */
package com.torvilor.android.settings.motionaudio.light.colorpicker;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;

public class SettingsDoorbellLightSingleColorPresenter extends SettingsLightActionColorPickerPresenter<DoorbellInfo> {
    public SettingsDoorbellLightSingleColorPresenter(DoorbellInfo device, LightInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    protected int getColor() {
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getSingleColor(getActionDevice().getDeviceId());
        }

        // Without states or a rule, 0 is shown. A 0 from the rule is also passed on as is, with no
        // capability default applied.
        return 0;
    }

    @Override
    public void onColorChanged(int newColor) {
        getView().startLoading();

        ArloRule tempRule = createTempRule();

        tempRule.setSingleColor(getActionDevice().getDeviceId(), newColor);

        submitTempRule(tempRule, (result, code, message) -> {
            getView().stopLoading();

            if(!result) {
                getView().displayError(message);
            }

            // Posted after success or failure, so the picker is reset to whatever the rule now
            // holds.
            getView().post(this::refresh);
        });
    }
}
