/*
 * Shows and edits the color-cycle value that a doorbell's rule applies to one light action. bind
 * first lets the parent classes attach the view and register this presenter as its cycle listener.
 * It then builds a binder that reads the current cycle from the doorbell's rule state and the
 * allowed values from the light's capabilities, and fills the view. When the user picks a value,
 * onCycleChanged writes it into a fresh rule, submits it, and schedules a binder refresh.
 */
package com.torvilor.android.settings.motionaudio.light.cycle;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleBinder;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleView;

import java.util.ArrayList;
import java.util.List;

public class SettingsDoorbellLightCyclePresenter extends SettingsLightActionCyclePresenter<DoorbellInfo> {

    /**
     * Assigned only in bind, and onCycleChanged dereferences it, so bind must run before any cycle
     * change arrives.
     */
    private SettingsLightCycleBinder binder;

    public SettingsDoorbellLightCyclePresenter(DoorbellInfo device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(SettingsLightCycleView view) {
        super.bind(view);
        binder = new SettingsLightCycleBinder() {
            @Override
            protected int getCycle() {
                // Falls back to 0 when the doorbell has no states or no rule yet, so the view
                // still gets a number to show. The cycle is looked up by the light's device id.
                return (getDevice().getStates() != null && getDevice().getStates().getRule() != null)
                        ? getDevice().getStates().getRule().getMultiColorCycle(getActionDevice().getDeviceId())
                        : 0;
            }

            @Override
            protected List<Integer> getOptions() {
                DeviceCapabilities capabilities = getActionCapabilities();
                // Each level of the capability chain is null-checked. A null at any level yields
                // an empty list, so the view gets no options instead of an exception.
                return capabilities != null && capabilities.getLightSetting() != null
                        && capabilities.getLightSetting().getColor() != null
                        && capabilities.getLightSetting().getColor().getMulti() != null
                        && capabilities.getLightSetting().getColor().getMulti().getCycle() != null
                        ? capabilities.getLightSetting().getColor().getMulti().getCycle().getValues()
                        : new ArrayList<>();
            }
        };
        binder.bind(view);
    }

    @Override
    public void onCycleChanged(int cycle) {
        getView().startLoading();
        ArloRule rule = createTempRule();
        rule.setMultiColorCycle(getActionDevice().getDeviceId(), cycle);
        // The loading state opened above is closed in this callback whether submission succeeded
        // or not. The error is shown only on failure.
        submitTempRule(rule, (success, apiCode, error) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(error);
            }
            // The refresh is queued through the view's post rather than run directly in the
            // callback, and it happens after both outcomes.
            getView().post(binder::refresh);
        });
    }
}
