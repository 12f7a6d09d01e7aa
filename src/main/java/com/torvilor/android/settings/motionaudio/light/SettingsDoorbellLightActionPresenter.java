/*
 * Doorbell version of the light action settings: it shows how long, how bright and in what color
 * or flash pattern a chosen light acts when the doorbell's rule fires, and saves duration or
 * brightness changes. Binding first runs the base setup, then builds an anonymous binder that
 * reads current values from the doorbell's rule and allowed ranges from the light's capabilities,
 * and lets it fill the view. Each change builds a rule with createTempRule, sets one value for the
 * light's device id and submits it, with the view loading until the callback.
 */
package com.torvilor.android.settings.motionaudio.light;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.light.ModeWizardLightBinder;
import com.torvilor.android.modes.light.ModeWizardLightView;

public class SettingsDoorbellLightActionPresenter extends SettingsLightActionPresenter<DoorbellInfo> {

    /**
     * Created anew on each bind; its getters query the rule and capabilities every time they are
     * called.
     */
    private ModeWizardLightBinder binder;

    public SettingsDoorbellLightActionPresenter(DoorbellInfo device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(ModeWizardLightView view) {
        super.bind(view);

        binder = new ModeWizardLightBinder() {
            @Override
            protected int getDuration() {
                // Values are keyed by the light's device id, so one rule can hold separate
                // settings for each action device.
                if (getRule() != null) {
                    return getRule().getLightDuration(getActionDevice().getDeviceId());
                }
                return 0;
            }

            @Override
            public int getMinDuration() {
                // Range bounds come from the light's capabilities; if capabilities or the duration
                // range are missing, min, max and step each fall back to 0, giving a 0 to 0 range
                // with step 0.
                DeviceCapabilities capabilities = getActionCapabilities();
                if (capabilities != null && capabilities.getLightOnActionDuration() != null) {
                    return capabilities.getLightOnActionDuration().getMin();
                }
                return 0;
            }

            @Override
            public int getMaxDuration() {
                DeviceCapabilities capabilities = getActionCapabilities();
                if (capabilities != null && capabilities.getLightOnActionDuration() != null) {
                    return capabilities.getLightOnActionDuration().getMax();
                }
                return 0;
            }

            @Override
            public int getStepDuration() {
                DeviceCapabilities capabilities = getActionCapabilities();
                if (capabilities != null && capabilities.getLightOnActionDuration() != null) {
                    return capabilities.getLightOnActionDuration().getStep();
                }
                return 0;
            }

            @Override
            protected int getBrightness() {
                if (getRule() != null) {
                    return getRule().getLightBrightness(getActionDevice().getDeviceId());
                }
                return 0;
            }

            @Override
            public int getMinBrightness() {
                DeviceCapabilities capabilities = getActionCapabilities();
                if (capabilities != null && capabilities.getLightOnActionBrightness() != null) {
                    return capabilities.getLightOnActionBrightness().getMin();
                }
                return 0;
            }

            @Override
            public int getMaxBrightness() {
                DeviceCapabilities capabilities = getActionCapabilities();
                if (capabilities != null && capabilities.getLightOnActionBrightness() != null) {
                    return capabilities.getLightOnActionBrightness().getMax();
                }
                return 0;
            }

            @Override
            public boolean isBrightnessVisible() {
                DeviceCapabilities capabilities = getActionCapabilities();
                // The brightness control is shown only when the light reports a brightness range,
                // the same condition under which its bounds are not 0.
                return capabilities != null && capabilities.getLightOnActionBrightness() != null;
            }

            @Override
            protected LightInfo.ColorMode getColorMode() {
                if (getRule() != null) {
                    return getRule().getLightColorMode(getActionDevice().getDeviceId());
                }
                // Color mode and flash return null rather than a default when the rule is missing,
                // so the binder receives null.
                return null;
            }

            @Override
            protected LightInfo.Flash getFlash() {
                if (getRule() != null) {
                    return getRule().getLightFlash(getActionDevice().getDeviceId());
                }
                return null;
            }
        };

        binder.bind(view);
    }

    /**
     * Rule from the doorbell's states, or null when states are missing; every getter above checks
     * for null before using it.
     */
    private ArloRule getRule() {
        if (getDevice().getStates() != null) {
            return getDevice().getStates().getRule();
        }
        return null;
    }

    @Override
    public void onDurationChange(int duration) {
        getView().startLoading();

        // Only this light's duration is set on the rule from createTempRule before it is
        // submitted.
        final ArloRule rule = createTempRule();
        rule.setLightDuration(getActionDevice().getDeviceId(), duration);

        submitTempRule(rule, (success, code, error) -> {
            // Loading stops on both outcomes; a failure shows the error, but nothing here resets
            // the value the view displays.
            getView().stopLoading();
            if (!success) {
                getView().displayError(error);
            }
        });
    }

    @Override
    public void onBrightnessChange(int brightness) {
        // Same flow as the duration change, setting this light's brightness instead.
        getView().startLoading();

        final ArloRule rule = createTempRule();
        rule.setLightBrightness(getActionDevice().getDeviceId(), brightness);

        submitTempRule(rule, (success, code, error) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(error);
            }
        });
    }
}
