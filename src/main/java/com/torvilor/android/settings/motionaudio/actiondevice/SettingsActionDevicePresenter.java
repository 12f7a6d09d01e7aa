/*
 * Base presenter for the settings screen that picks a device to add as an action of the current
 * device's rule. Binding first runs the base setup, then registers this presenter as the selection
 * listener and fills the view with the list a subclass supplies. A static factory chooses the
 * concrete presenter by device type.
 */
package com.torvilor.android.settings.motionaudio.actiondevice;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.actiondevice.ModeWizardActionDeviceView;
import com.torvilor.android.settings.motionaudio.BaseSettingsMotionAudioPresenter;

import java.util.List;

public abstract class SettingsActionDevicePresenter<V extends ArloSmartDevice> extends BaseSettingsMotionAudioPresenter<V, ModeWizardActionDeviceView> implements ModeWizardActionDeviceView.OnDeviceSelectedListener {

    public SettingsActionDevicePresenter(V device) {
        super(device);
    }

    @Override
    public void bind(ModeWizardActionDeviceView view) {
        super.bind(view);
        view.setOnDeviceSelectedListener(this);
        view.setDevices(getDevices());
    }

    protected abstract List<ArloSmartDevice> getDevices();

    /**
     * Only doorbells get a presenter; any other type yields null, and so does a null device
     * because instanceof fails, so callers must check the result.
     */
    public static SettingsActionDevicePresenter forDevice(ArloSmartDevice device) {
        if (device instanceof DoorbellInfo) {
            return new SettingsDoorbellActionDevicePresenter((DoorbellInfo) device);
        } else {
            return null;
        }
    }

}
