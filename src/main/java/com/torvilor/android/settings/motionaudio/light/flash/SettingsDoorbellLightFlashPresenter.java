/*
 * Shows and edits the flash mode that a doorbell's rule applies to one light action. bind lets the
 * parent classes attach the view and register the flash listener. It then builds a binder that
 * takes the flash options from the light's capabilities and the current flash from the doorbell's
 * rule. onFlashChanged writes the chosen mode into a fresh rule, submits it, and queues a binder
 * refresh.
 */
package com.torvilor.android.settings.motionaudio.light.flash;

import com.annimon.stream.Stream;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.flash.SettingsLightFlashBinder;
import com.torvilor.android.settings.lights.flash.SettingsLightFlashView;

import java.util.ArrayList;
import java.util.List;

public class SettingsDoorbellLightFlashPresenter extends SettingsLightActionFlashPresenter<DoorbellInfo> {

    /**
     * Set only in bind and used by onFlashChanged, so bind has to come first.
     */
    private SettingsLightFlashBinder binder;

    public SettingsDoorbellLightFlashPresenter(DoorbellInfo device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(SettingsLightFlashView view) {
        super.bind(view);
        binder = new SettingsLightFlashBinder() {
            @Override
            protected List<LightInfo.Flash> getOptions() {
                DeviceCapabilities capabilities = getActionCapabilities();
                // Any missing capability level gives an empty option list. Otherwise each
                // capability value is converted through LightInfo.Flash.valueOf, in order.
                return capabilities != null && capabilities.getLightSetting() != null
                        && capabilities.getLightSetting().getFlash() != null
                        ? Stream.of(capabilities.getLightSetting().getFlash().getValues()).map(LightInfo.Flash::valueOf).toList()
                        : new ArrayList<>();
            }

            @Override
            protected LightInfo.Flash getFlash() {
                // Returns null rather than a default mode when the doorbell has no states or rule,
                // unlike the cycle presenter's 0, so the binder must cope with no selection.
                return (getDevice().getStates() != null && getDevice().getStates().getRule() != null)
                        ? getDevice().getStates().getRule().getLightFlash(getActionDevice().getDeviceId())
                        : null;
            }
        };
        binder.bind(view);
    }

    @Override
    public void onFlashChanged(LightInfo.Flash flash) {
        getView().startLoading();
        ArloRule rule = createTempRule();
        // The new mode is keyed by the light's device id, so only this light's flash setting in
        // the rule changes.
        rule.setLightFlash(getActionDevice().getDeviceId(), flash);
        submitTempRule(rule, (success, apiCode, error) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(error);
            }
            // The error, if any, is shown before the refresh is queued; the refresh runs on both
            // outcomes.
            getView().post(binder::refresh);
        });
    }
}
