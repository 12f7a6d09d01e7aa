/*
 * Generic base for color picker presenters that edit a light's color as an action of another
 * device. bind registers this presenter as the color change listener and pushes the current color
 * into the view through refresh, which subclasses also call after each submission. Two factories
 * choose either the single-color or the indexed multi-color doorbell presenter.
 */
package com.torvilor.android.settings.motionaudio.light.colorpicker;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerView;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

public abstract class SettingsLightActionColorPickerPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, LightInfo, SettingsLightColorPickerView> implements SettingsLightColorPickerView.OnColorChangeListener {
    public SettingsLightActionColorPickerPresenter(T device, LightInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    public void bind(SettingsLightColorPickerView view) {
        super.bind(view);

        view.setOnColorChangeListener(this);

        refresh();
    }

    /**
     * Reads the subclass's getColor each time it runs, so it needs a bound view.
     */
    protected void refresh() {
        getView().setColor(getColor());
    }

    public static SettingsLightActionColorPickerPresenter single(ArloSmartDevice device, LightInfo actionDevice) {
        if (device instanceof DoorbellInfo)
            return new SettingsDoorbellLightSingleColorPresenter((DoorbellInfo) device, actionDevice);

        return null;
    }

    /**
     * multiIndex is passed unchecked to the multi-color presenter; as with single, non-doorbell
     * devices get null.
     */
    public static SettingsLightActionColorPickerPresenter multi(ArloSmartDevice device, LightInfo actionDevice, int multiIndex) {
        if (device instanceof DoorbellInfo)
            return new SettingsDoorbellLightMultiColorPickerPresenter((DoorbellInfo) device, actionDevice, multiIndex);

        return null;
    }

    protected abstract int getColor();
}
