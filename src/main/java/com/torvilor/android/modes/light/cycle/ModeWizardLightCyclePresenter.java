/*
 * Lets a mode-wizard step choose the multi-color cycle value for the rule's action light. bind
 * registers this presenter as the view's listener and builds a binder that reads the current cycle
 * from the rule and the selectable values from the device capabilities. Each change is stored in
 * the rule and then the binder is refreshed, so bind must come first.
 */
package com.torvilor.android.modes.light.cycle;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleBinder;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for Cycle screen on Rule View Page.
 */
public class ModeWizardLightCyclePresenter extends ModeWizardPresenter<SettingsLightCycleView>
        implements SettingsLightCycleView.OnCycleChangeListener {

    private SettingsLightCycleBinder binder;

    public ModeWizardLightCyclePresenter(ModeWizardArguments modeWizardArguments) {
        super(modeWizardArguments);
    }

    @Override
    public void bind(SettingsLightCycleView view) {
        super.bind(view);

        view.setOnCycleChangeListener(this);

        binder = new SettingsLightCycleBinder() {
            @Override
            protected int getCycle() {
                return getRule().getMultiColorCycle(getActionDeviceId());
            }

            @Override
            protected List<Integer> getOptions() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                // Every link of the capability chain is checked, so a device without a multi-color
                // cycle gets an empty list rather than null or an exception.
                if ((deviceCapabilities != null)
                        && (deviceCapabilities.getLightOnActionColor() != null)
                        && (deviceCapabilities.getLightOnActionColor().getMulti() != null)
                        && (deviceCapabilities.getLightOnActionColor().getMulti().getCycle() != null)) {

                    return deviceCapabilities.getLightOnActionColor().getMulti().getCycle().getValues();
                }

                return new ArrayList<>();
            }
        };

        binder.bind(view);
    }

    @Override
    public void onCycleChanged(int i) {
        // The value i is stored as is; nothing here checks it against the offered options.
        getRule().setMultiColorCycle(getActionDeviceId(), i);
        binder.refresh();
    }
}
