/*
 * Camera controller: after the shared widget refresh, it shows the device-on toggle only for an
 * online camera whose capabilities support enabling and whose permissions allow privacy mode. It
 * then pushes motion, audio, network, power and storage states to the widget. Storage is set to
 * null when the camera lacks SD card capability, and all widget updates go through the base post
 * helper.
 */
package com.torvilor.android.widget.productinfo;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.widget.ArloSettingsProductInfoWidget;

/**
 * Controller for product info view and camera.
 *
 */

public class ProductInfoCameraController extends ProductInfoController<CameraInfo> {

    public ProductInfoCameraController(ArloSettingsProductInfoWidget widget, CameraInfo device) {
        super(widget, device);
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        post(() -> {
            CameraInfo device = getDevice();
            // Null capabilities hide the panel, and permissions are read only after the capability
            // checks pass.
            if (isOnline() && device.getDeviceCapabilities() != null && device.getDeviceCapabilities().hasCameraEnable()
                    && device.getPermissions().canAdjustPrivacyMode()) {
                getWidget().setDeviceOnPanelVisible(true);
                // The toggle reads as on when privacy mode is not active.
                getWidget().setDeviceOnState(!device.getPropertiesData().isPrivacyActive());
            } else {
                getWidget().setDeviceOnPanelVisible(false);
            }
            getWidget().setMotionState(device.getMotionState());
            getWidget().setAudioState(device.getAudioState());
            getWidget().setNetworkState(device.getNetworkState());
            getWidget().setPowerState(device.getPowerState());
            if (device.getDeviceCapabilities() != null && device.getDeviceCapabilities().hasSDCardStorage()) {
                getWidget().setStorageState(device.getStorageState());
            } else {
                getWidget().setStorageState(null);
            }
        });
    }

    /**
     * Online covers both the available and batteryCritical connection states, so a camera on
     * critical battery still gets the toggle.
     */
    private boolean isOnline() {
        return getDevice().getPropertiesData().getConnectionState()
                == IBSNotification.ConnectionState.available
                || getDevice().getPropertiesData().getConnectionState()
                        == IBSNotification.ConnectionState.batteryCritical;
    }
}
