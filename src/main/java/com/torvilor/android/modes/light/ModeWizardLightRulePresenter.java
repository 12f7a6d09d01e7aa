/*
 * Drives the light-action step of a mode wizard by reading and writing a rule's per-device light
 * values. In wizard mode the constructor seeds the rule from the action device's capabilities
 * before any view exists. bind registers this presenter as all three view listeners and builds an
 * anonymous binder whose getters read the rule and capabilities afresh on each call. Seek bar
 * changes are written straight back into the rule, and option clicks and the bar action navigate
 * to other screens with the default bundle.
 */
package com.torvilor.android.modes.light;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardNotificationsFragment;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.color.SettingsLightColorFragment;
import com.torvilor.android.settings.lights.flash.SettingsLightFlashFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class ModeWizardLightRulePresenter extends ModeWizardPresenter<ModeWizardLightView> implements ModeWizardLightView.OnBrightnessChangeListener, ModeWizardLightView.OnDurationChangeListener, ModeWizardLightView.OnOptionClickListener {

    /**
     * Created anew on every bind, so it is tied to the most recently bound view.
     */
    private ModeWizardLightBinder binder;

    public ModeWizardLightRulePresenter(ModeWizardArguments modeWizardArguments) {
        super(modeWizardArguments);

        // Defaults are applied only in wizard mode; otherwise the rule's stored values are shown
        // unchanged.
        if (isModeWizard()) {
            DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
            if (deviceCapabilities != null) {
                // Apply capability defaults; color mode and flash only when not already set
                if (deviceCapabilities.getLightOnActionDuration() != null) {
                    // Duration and brightness are overwritten with the capability defaults even if
                    // the rule already holds values.
                    getRule().setLightDuration(getActionDeviceId(), deviceCapabilities.getLightOnActionDuration().getDefault());
                }
                if (deviceCapabilities.getLightOnActionBrightness() != null) {
                    getRule().setLightBrightness(getActionDeviceId(), deviceCapabilities.getLightOnActionBrightness().getDefault());
                }
                if (deviceCapabilities.getLightOnActionColor() != null && getRule().getLightColorMode(getActionDeviceId()) == null) {
                    // valueOf needs the capability string to match an enum constant name exactly;
                    // any other string throws IllegalArgumentException.
                    getRule().setLightColorMode(getActionDeviceId(), LightInfo.ColorMode.valueOf(deviceCapabilities.getLightOnActionColor().getDefaultColorMode()));
                }
                if (deviceCapabilities.getLightOnActionFlash() != null && getRule().getLightFlash(getActionDeviceId()) == null) {
                    // The flash default is cast to String before lookup, so a default that is not
                    // a string throws ClassCastException.
                    getRule().setLightFlash(getActionDeviceId(), LightInfo.Flash.valueOf((String) deviceCapabilities.getLightOnActionFlash().getDefault()));
                }
            }
        }
    }

    @Override
    public void bind(ModeWizardLightView view) {
        super.bind(view);

        view.setOnBrightnessChangeListener(this);
        view.setOnDurationChangeListener(this);
        view.setOnOptionClickListener(this);

        if (isModeWizard()) {
            // The bar action reads Next only inside the wizard, where onAction advances to the
            // notifications step.
            view.setBarActionText(getString(R.string.activity_next));
        }

        binder = new ModeWizardLightBinder() {
            @Override
            public int getDuration() {
                return getRule().getLightDuration(getActionDeviceId());
            }

            @Override
            public int getMinDuration() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                // Missing capabilities give a 0..0 duration range with step 0, the same fallback
                // the other range getters use.
                if (deviceCapabilities==null || deviceCapabilities.getLightOnActionDuration() == null) {
                    return 0;
                }
                return deviceCapabilities.getLightOnActionDuration().getMin();
            }

            @Override
            public int getMaxDuration() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                if (deviceCapabilities==null || deviceCapabilities.getLightOnActionDuration() == null) {
                    return 0;
                }
                return deviceCapabilities.getLightOnActionDuration().getMax();
            }

            @Override
            public int getStepDuration() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                if (deviceCapabilities==null || deviceCapabilities.getLightOnActionDuration() == null) {
                    return 0;
                }
                return deviceCapabilities.getLightOnActionDuration().getStep();
            }

            @Override
            public boolean isBrightnessVisible() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                // Brightness is shown only when the device reports a brightness capability, so
                // hidden brightness and the 0 fallbacks below go together.
                return (deviceCapabilities!=null && deviceCapabilities.getLightOnActionBrightness() != null);
            }

            @Override
            public int getBrightness() {
                return getRule().getLightBrightness(getActionDeviceId());
            }

            @Override
            public int getMinBrightness() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                if (deviceCapabilities==null || deviceCapabilities.getLightOnActionBrightness() == null) {
                    return 0;
                }
                return deviceCapabilities.getLightOnActionBrightness().getMin();
            }

            @Override
            public int getMaxBrightness() {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                if (deviceCapabilities==null || deviceCapabilities.getLightOnActionBrightness() == null) {
                    return 0;
                }
                return deviceCapabilities.getLightOnActionBrightness().getMax();
            }

            @Override
            public LightInfo.ColorMode getColorMode() {
                // May return null when neither the rule nor the wizard defaults set a color mode;
                // the fragment passes it to its label helper as is.
                return getRule().getLightColorMode(getActionDeviceId());
            }

            @Override
            public LightInfo.Flash getFlash() {
                return getRule().getLightFlash(getActionDeviceId());
            }
        };

        // The binder is bound only after the listeners are registered on the view.
        binder.bind(view);
    }

    @Override
    public void onAction() {
        // Moves on to the notifications step, carrying the default bundle.
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), ModeWizardNotificationsFragment.class));
    }

    @Override
    public void onDurationChange(int duration) {
        // Writes each seek bar change into the rule immediately; this presenter has no separate
        // save step.
        getRule().setLightDuration(getActionDeviceId(), duration);
    }

    @Override
    public void onBrightnessChange(int brightness) {
        getRule().setLightBrightness(getActionDeviceId(), brightness);
    }

    @Override
    public void onColorOptionClicked() {
        // Color and flash are edited on their own screens, each opened with the same default
        // bundle.
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightColorFragment.class));
    }

    @Override
    public void onFlashOptionClicked() {
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightFlashFragment.class));
    }
}
