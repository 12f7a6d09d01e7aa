/*
 * Lets a mode-wizard step edit the beam pattern of the rule's action light. bind registers this
 * presenter as the view's change listener and builds a binder whose getters read the allowed
 * patterns from the device capabilities and the current pattern from the rule. A change from the
 * view is written to the rule and the binder is then refreshed. bind must run before any change
 * arrives, because the binder only exists once bind has built it.
 */
package com.torvilor.android.modes.light.beamwidth;

import com.annimon.stream.Stream;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthBinder;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthView;

import java.util.List;

/**
 * Controller for Beam Width screen on Rule View Page.
 */
@SuppressWarnings("WeakerAccess")
public class ModeWizardLightBeamWidthPresenter extends ModeWizardPresenter<SettingsLightBeamWidthView>
        implements SettingsLightBeamWidthView.OnBeamWidthChangeListener {

    private SettingsLightBeamWidthBinder binder;

    public ModeWizardLightBeamWidthPresenter(ModeWizardArguments modeWizardArguments) {
        super(modeWizardArguments);
    }

    @Override
    public void bind(SettingsLightBeamWidthView view) {
        super.bind(view);

        view.setOnBeamWidthChangeListener(this);

        // The binder's getters call the rule and device each time they run, so they always reflect
        // the latest stored pattern rather than a copy taken at bind time.
        binder = new SettingsLightBeamWidthBinder() {
            @Override
            protected List<LightInfo.Pattern> getOptions() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                if ((deviceCapabilities.getLightOnActionColor() != null)
                    && (deviceCapabilities.getLightOnActionColor().getWhite() != null)
                    && (deviceCapabilities.getLightOnActionColor().getWhite().getPattern() != null)) {

                    // Each capability value is turned into a Pattern by name with Pattern.valueOf;
                    // a value that names no Pattern constant is skipped.
                    return Stream.of(deviceCapabilities.getLightOnActionColor().getWhite().getPattern().getValues())
                            .filter(value -> Stream.of(LightInfo.Pattern.values()).anyMatch(pattern -> pattern.name().equals(value)))
                            .map(LightInfo.Pattern::valueOf)
                            .toList();
                }
                // Returns null, not an empty list, when the capability chain has no white pattern
                // entry.
                return null;
            }

            @Override
            protected LightInfo.Pattern getBeamWidth() {
                return getRule().getLightPattern(getActionDeviceId());
            }
        };

        binder.bind(view);
    }

    @Override
    public void onBeamWidthChanged(LightInfo.Pattern pattern) {
        // Writing first and refreshing second lets getBeamWidth see the newly stored pattern.
        getRule().setLightPattern(getActionDeviceId(), pattern);
        binder.refresh();
    }
}
