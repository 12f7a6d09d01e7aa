/*
 * Generic base for presenters that edit a light's color mode as an action of another device. bind
 * registers this presenter for mode changes, which subclasses handle, and for edit clicks, which
 * it handles itself by opening the detail screen for the chosen mode. A static factory picks the
 * concrete presenter by device type.
 */
package com.torvilor.android.settings.motionaudio.light.color;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthFragment;
import com.torvilor.android.settings.lights.color.SettingsLightColorView;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerFragment;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

public abstract class SettingsLightActionColorPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, LightInfo, SettingsLightColorView> implements SettingsLightColorView.OnColorModeChangeListener, SettingsLightColorView.OnColorModeEditClickListener {

    public SettingsLightActionColorPresenter(T device, LightInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    public void bind(SettingsLightColorView view) {
        super.bind(view);
        view.setEditableWhenUnselected(false);
        view.setOnColorModeChangeListener(this);
        view.setOnColorModeEditClickListener(this);
    }

    @Override
    public void onColorModeEditClick(LightInfo.ColorMode colorMode) {
        // Each mode opens its own screen with the default bundle: white goes to beam width, single
        // to the color picker and multi to the multi-color list. Switching on a null mode throws
        // NullPointerException.
        switch (colorMode) {
            case white:
                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightBeamWidthFragment.class));
                break;
            case single:
                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightColorPickerFragment.class));
                break;
            case multi:
                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightMultiColorFragment.class));
                break;
        }
    }

    /**
     * Returns the doorbell presenter for a DoorbellInfo and null for every other device, including
     * null.
     */
    public static SettingsLightActionColorPresenter forDevice(ArloSmartDevice device, LightInfo actionDevice) {
        if (device instanceof DoorbellInfo)
            return new SettingsDoorbellLightColorPresenter((DoorbellInfo) device, actionDevice);

        return null;
    }
}
