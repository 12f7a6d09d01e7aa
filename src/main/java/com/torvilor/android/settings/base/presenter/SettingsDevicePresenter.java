/*
 * Presenter base for settings screens tied to one device of type T. It keeps the device passed at
 * construction and exposes the device and its capabilities to subclasses.
 */
package com.torvilor.android.settings.base.presenter;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.base.view.SettingsView;

public class SettingsDevicePresenter<T extends ArloSmartDevice, V extends SettingsView> extends SettingsPresenter<V>{

    //Fields
    //*******************************************************
    protected T device;

    //Constructors
    //*******************************************************
    public SettingsDevicePresenter(T device) {
        super();
        this.device = device;
    }

    //Protected Methods
    //*******************************************************
    protected T getDevice() {
        return device;
    }

    /**
     * Reads the capabilities from the device on every call instead of caching them.
     */
    protected DeviceCapabilities getCapabilities() {
        return device.getDeviceCapabilities();
    }

}
