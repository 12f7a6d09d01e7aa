/*
 * Shared base for light-action cycle screens. bind attaches the view through the base presenter,
 * then registers this presenter as the view's cycle listener, leaving onCycleChanged to
 * subclasses. forDevice chooses the concrete subclass from the device's runtime type.
 */
package com.torvilor.android.settings.motionaudio.light.cycle;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleView;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

public abstract class SettingsLightActionCyclePresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, LightInfo, SettingsLightCycleView> implements SettingsLightCycleView.OnCycleChangeListener {

    public SettingsLightActionCyclePresenter(T device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(SettingsLightCycleView view) {
        super.bind(view);
        view.setOnCycleChangeListener(this);
    }

    /**
     * Only a DoorbellInfo gets a presenter; any other device type, including null, returns null,
     * so callers must check the result.
     */
    public static SettingsLightActionCyclePresenter forDevice(ArloSmartDevice device, LightInfo lightInfo) {
        if (device instanceof DoorbellInfo) {
            return new SettingsDoorbellLightCyclePresenter((DoorbellInfo) device, lightInfo);
        } else
            return null;
    }
}
