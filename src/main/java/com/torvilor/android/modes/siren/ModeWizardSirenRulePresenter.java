/*
 * Siren presenter that reads and writes timeout and volume on the mode rule for the action device,
 * with durations taken from that device's capabilities. The chosen values are taken from the view
 * only when the action is performed.
 */
package com.torvilor.android.modes.siren;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.modes.ModeWizardArguments;

import java.util.ArrayList;
import java.util.List;

public class ModeWizardSirenRulePresenter extends ModeWizardSirenPresenter {

    public ModeWizardSirenRulePresenter(ModeWizardArguments arguments) {
        super(arguments);
    }

    @Override
    protected int getVolume() {
        return getRule().getSirenVolume(getActionDeviceId());
    }

    @Override
    protected int getTimeout() {
        return getRule().getSirenTimeout(getActionDeviceId());
    }

    @Override
    protected List<Integer> getTimeoutValues() {
        List<Integer> list = new ArrayList<>();
        // No action device or no duration capability yields an empty list, which leaves the
        // timeout bar disabled.
        if (getActionDevice() != null) {
            DeviceCapabilities capabilities = getActionDevice().getDeviceCapabilities();
            if(capabilities.getSirenDuration()!=null){
                list.addAll(capabilities.getSirenDuration().getValues());
            }
        }
        return list;
    }

    @Override
    public void onTimeoutChanged(int timeout) {

    }

    @Override
    public void onVolumeChanged(int volume) {

    }

    @Override
    protected boolean isVolumeSupported() {
        // Volume is not offered when the rule is triggered by a VML4030 device
        return getRule().getTriggerDevice()!=null && !"VML4030".equalsIgnoreCase(getRule().getTriggerDevice().getModelId());
    }

    @Override
    public void onAction() {
        // Volume is written only when supported, so the 0 that an empty volume list yields is not
        // stored; the screen then closes.
        getRule().setSirenTimeout(getActionDeviceId(), getView().getTimeout());
        if (isVolumeSupported()) {
            getRule().setSirenVolume(getActionDeviceId(), getView().getVolume());
        }
        getView().onBack();
    }
}
