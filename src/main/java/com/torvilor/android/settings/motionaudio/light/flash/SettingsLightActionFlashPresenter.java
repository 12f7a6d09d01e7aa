/*
 * Shared base for light-action flash screens. bind attaches the view and registers this presenter
 * as its flash listener, while subclasses provide onFlashChanged. forDevice maps a device to its
 * concrete presenter.
 */
package com.torvilor.android.settings.motionaudio.light.flash;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.flash.SettingsLightFlashView;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

public abstract class SettingsLightActionFlashPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, LightInfo, SettingsLightFlashView> implements SettingsLightFlashView.OnFlashChangeListener {

    public SettingsLightActionFlashPresenter(T device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(SettingsLightFlashView view) {
        super.bind(view);
        view.setOnFlashChangeListener(this);
    }

    /**
     * Returns a doorbell flash presenter only for DoorbellInfo; every other input, null included,
     * gives null.
     */
    public static SettingsLightActionFlashPresenter forDevice(ArloSmartDevice device, LightInfo lightInfo) {
        if (device instanceof DoorbellInfo) {
            return new SettingsDoorbellLightFlashPresenter((DoorbellInfo) device, lightInfo);
        } else
            return null;
    }
}
