/*
 * Doorbell presenter for siren action settings. The current volume and timeout come from the
 * doorbell's state rule, keyed by the siren's id. The timeout choices come from the siren's
 * duration capability, and the volume choices from three integer resources. Single control changes
 * are ignored. onAction reads both values from the view, sets them on one rule from
 * createTempRule, submits it, and leaves the screen when the submit returns.
 */
package com.torvilor.android.settings.motionaudio.siren;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.doorbell.DoorbellInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingsDoorbellSirenActionPresenter extends SettingsSirenActionPresenter<DoorbellInfo> {
    public SettingsDoorbellSirenActionPresenter(DoorbellInfo device, SirenInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    protected boolean isVolumeSupported() {
        return true;
    }

    @Override
    protected int getVolume() {
        // With no states or no rule, volume and timeout both fall back to 0.
        if(getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getSirenVolume(getActionDevice().getDeviceId());
        }

        return 0;
    }

    @Override
    protected int getTimeout() {
        if(getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getSirenTimeout(getActionDevice().getDeviceId());
        }

        return 0;
    }

    @Override
    protected List<Integer> getTimeoutValues() {
        // The list is empty when the siren has no capabilities or no duration capability, so the
        // view then gets no timeout choices.
        List<Integer> values = new ArrayList<>();
        DeviceCapabilities capabilities = getActionCapabilities();
        if(capabilities != null && capabilities.getSirenDuration() != null) {
            values.addAll(capabilities.getSirenDuration().getValues());
        }
        return values;
    }

    @Override
    protected List<Integer> getVolumeValues() {
        List<Integer> values = new ArrayList<>();
        // The resources are read through the view, so this needs a bound view. The values are
        // passed in the order faint, normal, loud.
        values.add(getView().getResources().getInteger(R.integer.siren_volume_faint));
        values.add(getView().getResources().getInteger(R.integer.siren_volume_normal));
        values.add(getView().getResources().getInteger(R.integer.siren_volume_loud));
        return values;
    }

    @Override
    public void onVolumeChanged(int volume) {
        //do nothing
    }

    @Override
    public void onTimeoutChanged(int timeout) {
        //do nothing
    }

    @Override
    public void onAction() {
        getView().startLoading();
        final ArloRule tempRule = createTempRule();
        // Both values go on the same rule, so they are saved in a single submit.
        tempRule.setSirenVolume(getActionDevice().getDeviceId(), getView().getVolume());
        tempRule.setSirenTimeout(getActionDevice().getDeviceId(), getView().getTimeout());

        submitTempRule(tempRule, (success, errorCode, messageStr) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(messageStr);
            }
            // onBack is called after both success and failure, following any error display, so the
            // screen closes either way.
            getView().onBack();
        });
    }
}
