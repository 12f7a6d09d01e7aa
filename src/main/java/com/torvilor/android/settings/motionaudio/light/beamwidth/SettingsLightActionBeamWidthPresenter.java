/*
 * Generic base for presenters that edit a light's beam width as an action of another device. bind
 * chains to the shared action presenter and then registers this presenter as the view's beam width
 * listener, so subclasses only supply the read and write logic.
 */
package com.torvilor.android.settings.motionaudio.light.beamwidth;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthView;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

public abstract class SettingsLightActionBeamWidthPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, LightInfo, SettingsLightBeamWidthView> implements SettingsLightBeamWidthView.OnBeamWidthChangeListener {

    public SettingsLightActionBeamWidthPresenter(T device, LightInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    public void bind(SettingsLightBeamWidthView view) {
        super.bind(view);

        view.setOnBeamWidthChangeListener(this);
    }

    /**
     * Only a DoorbellInfo yields a presenter; any other device type, including null, returns null,
     * so callers must check the result.
     */
    public static SettingsLightActionBeamWidthPresenter forDevice(ArloSmartDevice device, LightInfo actionDevice) {
        if (device instanceof DoorbellInfo)
            return new SettingsDoorbellLightBeamWidthPresenter((DoorbellInfo) device, actionDevice);

        return null;
    }
}
