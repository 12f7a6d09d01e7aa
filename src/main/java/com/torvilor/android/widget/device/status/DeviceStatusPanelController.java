/*
 * Copies a device's status into a status panel. Motion and audio states are always passed on.
 * Network, power and storage states are passed only when the device implements the matching
 * interface, and null is passed otherwise, which makes the panel hide that icon. The constructor
 * refreshes right away, so the panel shows the current state at once; refresh must be called again
 * after the device changes.
 */
package com.torvilor.android.widget.device.status;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.state.NetworkStateful;
import com.torvilor.android.devices.state.PowerStateful;
import com.torvilor.android.devices.state.StorageStateful;

public class DeviceStatusPanelController {

    public DeviceStatusPanelController(DeviceStatusPanel panel, ArloSmartDevice device) {
        // Both fields must be set before refresh, which reads them.
        this.panel = panel;
        this.device = device;
        refresh();
    }

    public void refresh() {

        panel.setMotionState(device.getMotionState());
        panel.setAudioState(device.getAudioState());

        // A device without network state gets null, so an icon left from an earlier update is
        // hidden.
        if (device instanceof NetworkStateful) {
            panel.setNetworkState(((NetworkStateful) device).getNetworkState());
        } else {
            panel.setNetworkState(null);
        }

        if (device instanceof PowerStateful) {
            panel.setPowerState(((PowerStateful) device).getPowerState());
        } else {
            panel.setPowerState(null);
        }

        if (device instanceof StorageStateful) {
            panel.setStorageState(((StorageStateful) device).getStorageState());
        } else {
            panel.setStorageState(null);
        }

    }

    protected DeviceStatusPanel getPanel() {
        return panel;
    }

    protected ArloSmartDevice getDevice() {
        return device;
    }

    private DeviceStatusPanel panel;
    private ArloSmartDevice device;
}
