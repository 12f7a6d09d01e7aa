/*
 * Contract for the single-choice device picker: the presenter supplies the devices, may preselect
 * one, reads the current choice back, and can register a listener that is told about each
 * selection.
 */
package com.torvilor.android.modes.actiondevice;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.base.view.SettingsView;

import java.util.List;

public interface ModeWizardActionDeviceView extends SettingsView {

    interface OnDeviceSelectedListener {
        void onDeviceSelected(ArloSmartDevice device);
    }

    void setOnDeviceSelectedListener(OnDeviceSelectedListener listener);
    void setDevices(List<ArloSmartDevice> devices);
    void setSelectedDevice(ArloSmartDevice device);
    ArloSmartDevice getSelectedDevice();

}
