/*
 * Base presenter for the settings of a light that acts when another device's rule fires. Binding
 * registers it for brightness, duration and option clicks, and the color and flash options open
 * their own settings fragments. Subclasses supply the brightness and duration handling, and
 * forDevice picks the subclass by the triggering device's type.
 */
package com.torvilor.android.settings.motionaudio.light;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.light.ModeWizardLightView;
import com.torvilor.android.settings.lights.color.SettingsLightColorFragment;
import com.torvilor.android.settings.lights.flash.SettingsLightFlashFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

public abstract class SettingsLightActionPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, LightInfo, ModeWizardLightView>
        implements ModeWizardLightView.OnBrightnessChangeListener, ModeWizardLightView.OnOptionClickListener, ModeWizardLightView.OnDurationChangeListener {

    public SettingsLightActionPresenter(T device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(ModeWizardLightView view) {
        super.bind(view);
        view.setOnBrightnessChangeListener(this);
        view.setOnDurationChangeListener(this);
        view.setOnOptionClickListener(this);
    }

    @Override
    public void onColorOptionClicked() {
        // Both option screens receive getDefaultBundle from the base presenter and are started
        // through the view's navigator.
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightColorFragment.class));
    }

    @Override
    public void onFlashOptionClicked() {
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightFlashFragment.class));
    }

    /**
     * Only a doorbell as the triggering device gets a presenter; for other types, and for null,
     * the result is null.
     */
    public static SettingsLightActionPresenter forDevice(ArloSmartDevice device, LightInfo action) {
        if (device instanceof DoorbellInfo) {
            return new SettingsDoorbellLightActionPresenter((DoorbellInfo) device, action);
        } else {
            return null;
        }
    }
}
