/*
 * Shows the rule's light color mode for the action light and opens a mode-specific editor. bind
 * registers this presenter for both mode changes and edit clicks, then builds a binder that reads
 * the mode, pattern and single color from the rule. The single color falls back to the device's
 * default when the rule holds none. Selecting a mode stores it and refreshes the binder. Clicking
 * edit opens the editor fragment for that mode.
 */
package com.torvilor.android.modes.light.color;

import android.graphics.Color;
import android.os.Bundle;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthFragment;
import com.torvilor.android.settings.lights.color.SettingsLightColorBinder;
import com.torvilor.android.settings.lights.color.SettingsLightColorView;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerFragment;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

/**
 * Controller for Settings Color screen on Rule View Page.
 */
@SuppressWarnings("WeakerAccess")
public class ModeWizardLightColorPresenter extends ModeWizardPresenter<SettingsLightColorView>
        implements SettingsLightColorView.OnColorModeChangeListener,
        SettingsLightColorView.OnColorModeEditClickListener {

    private SettingsLightColorBinder binder;

    public ModeWizardLightColorPresenter(ModeWizardArguments modeWizardArguments) {
        super(modeWizardArguments);
    }

    @Override
    public void bind(SettingsLightColorView view) {
        super.bind(view);

        view.setEditableWhenUnselected(false);
        view.setOnColorModeChangeListener(this);
        view.setOnColorModeEditClickListener(this);

        binder = new SettingsLightColorBinder() {

            @Override
            protected LightInfo.ColorMode getColorMode() {
                return getRule().getLightColorMode(getActionDeviceId());
            }

            @Override
            protected LightInfo.Pattern getPattern() {
                return getRule().getLightPattern(getActionDeviceId());
            }

            @Override
            protected int getSingleColor() {
                // A stored color of 0 counts as unset, so the device default is used instead; a
                // stored fully transparent black, which is also 0, is therefore never shown as
                // such.
                int color = getRule().getSingleColor(getActionDeviceId());
                if (color != 0) {
                    return color;
                }
                try {
                    DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                    // A 0x prefix in the default is swapped for # because that is the form
                    // Color.parseColor reads, e.g. "0xFF8800" becomes "#FF8800", an opaque orange.
                    return Color.parseColor(deviceCapabilities.getLightSetting().getColor().getSingle().getDefaultColor().replace("0x", "#"));
                } catch (Exception e) {
                    // Any failure, such as a missing link in the capability chain or a string
                    // parseColor rejects, yields 0, the same value as an unset rule color.
                    return 0;
                }
            }
        };

        binder.bind(view);
    }

    @Override
    public void onColorModeChanged(LightInfo.ColorMode mode) {
        getRule().setLightColorMode(getActionDeviceId(), mode);
        binder.refresh();
    }

    @Override
    public void onColorModeEditClick(LightInfo.ColorMode colorMode) {
        // Each mode opens its own editor with the light id and the wizard arguments in a new
        // bundle: single opens the color picker, white the beam-width screen, and multi the
        // multi-color screen. Any other mode does nothing.
        switch (colorMode) {
            case single:
                Bundle singleBundle = new Bundle();
                singleBundle.putString("com.torvilor.android.LIGHT", getActionDeviceId());
                putDefaultWizardArgs(singleBundle);

                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(singleBundle, SettingsLightColorPickerFragment.class));
                break;
            case white:
                Bundle whiteBundle = new Bundle();
                whiteBundle.putString("com.torvilor.android.LIGHT", getActionDeviceId());
                putDefaultWizardArgs(whiteBundle);

                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(whiteBundle, SettingsLightBeamWidthFragment.class));
                break;
            case multi:
                Bundle multiBundle = new Bundle();
                multiBundle.putString("com.torvilor.android.LIGHT", getActionDeviceId());
                putDefaultWizardArgs(multiBundle);

                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(multiBundle, SettingsLightMultiColorFragment.class));
                break;
        }
    }
}
