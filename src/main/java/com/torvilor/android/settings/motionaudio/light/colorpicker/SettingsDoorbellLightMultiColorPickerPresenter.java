/*
 * Shows and edits one entry of a doorbell rule's multi-color list for a linked light, addressed by
 * the index given at construction. Reads come from the rule, and writes go through a temporary
 * rule submission.
 */
package com.torvilor.android.settings.motionaudio.light.colorpicker;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;

public class SettingsDoorbellLightMultiColorPickerPresenter extends SettingsLightActionColorPickerPresenter<DoorbellInfo> {

    /**
     * Fixed for the presenter's lifetime; both getColor and onColorChanged use it to address the
     * same entry.
     */
    private int multiIndex;

    public SettingsDoorbellLightMultiColorPickerPresenter(DoorbellInfo device, LightInfo actionDevice, int multiIndex) {
        super(device, actionDevice);
        this.multiIndex = multiIndex;
    }

    @Override
    protected int getColor() {
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getMultiColor(getActionDevice().getDeviceId(), multiIndex);
        }

        // With no states or no rule, the picker shows color 0.
        return 0;
    }

    @Override
    public void onColorChanged(int newColor) {
        getView().startLoading();

        ArloRule tempRule = createTempRule();

        tempRule.setMultiColor(getActionDevice().getDeviceId(), multiIndex, newColor);
        submitTempRule(tempRule, (result, code, message) -> {
            getView().stopLoading();

            if(!result) {
                getView().displayError(message);
            }

            // Queued through the view after either outcome, so refresh rereads the entry at
            // multiIndex.
            getView().post(this::refresh);
        });
    }
}
