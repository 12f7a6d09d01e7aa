/*
 * Lets a mode-wizard step pick the flash setting of the rule's action light. bind registers this
 * presenter as the view's listener and builds a binder that lists the flash values allowed by the
 * device's light settings and reads the current one from the rule. A change from the view is
 * stored in the rule and the binder is refreshed, which needs bind to have run first.
 */
package com.torvilor.android.modes.light.flash;

import com.annimon.stream.Stream;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.flash.SettingsLightFlashBinder;
import com.torvilor.android.settings.lights.flash.SettingsLightFlashView;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for Flash screen on Rule View Page.
 */
@SuppressWarnings("WeakerAccess")
public class ModeWizardLightFlashPresenter extends ModeWizardPresenter<SettingsLightFlashView>
        implements SettingsLightFlashView.OnFlashChangeListener {

    private SettingsLightFlashBinder binder;

    public ModeWizardLightFlashPresenter(ModeWizardArguments modeWizardArguments) {
        super(modeWizardArguments);
    }


    @Override
    public void bind(SettingsLightFlashView view) {
        super.bind(view);

        view.setOnFlashChangeListener(this);

        binder = new SettingsLightFlashBinder() {

            @Override
            protected List<LightInfo.Flash> getOptions() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                if ((deviceCapabilities != null)
                        && (deviceCapabilities.getLightSetting() != null)
                        && (deviceCapabilities.getLightSetting().getFlash() != null)) {

                    // Each capability string goes to LightInfo.Flash.valueOf unfiltered, unlike
                    // the beam-width options, so every value has to match a Flash name exactly.
                    return Stream.of(deviceCapabilities.getLightSetting().getFlash().getValues())
                            .map(LightInfo.Flash::valueOf)
                            .toList();
                }
                // A missing capability chain gives an empty list, never null.
                return new ArrayList<>();
            }

            @Override
            protected LightInfo.Flash getFlash() {
                return getRule().getLightFlash(getActionDeviceId());
            }
        };

        binder.bind(view);
    }

    @Override
    public void onFlashChanged(LightInfo.Flash flash) {
        // Storing before the refresh lets getFlash return the new value.
        getRule().setLightFlash(getActionDeviceId(), flash);
        binder.refresh();
    }
}
