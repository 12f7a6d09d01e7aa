/*
 * Base presenter for a motion sensitivity screen. bind registers it as the view's change listener,
 * hides the restore-defaults and activity zone controls, sets the slider range, then shows the
 * current value through refresh. Min, max and default come from device capabilities, trying the
 * PIR trigger first, then the IV trigger, then the constants here. Subclasses supply the current
 * value and save changes, and forDevice picks the subclass. onNotification queues refresh through
 * the view when a notification concerns this device or its gateway.
 */
package com.torvilor.android.settings.motionaudio.motionsensitivity;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.motion.ModeWizardMotionView;
import com.torvilor.android.settings.motionaudio.BaseSettingsMotionAudioPresenter;

public abstract class SettingsMotionSensitivityPresenter<V extends ArloSmartDevice> extends BaseSettingsMotionAudioPresenter<V, ModeWizardMotionView> implements ModeWizardMotionView.OnMotionSensitivityChangeListener {
    /**
     * Used only when capabilities declare neither a PIR nor an IV motion trigger, giving a 1 to
     * 100 range with default 80.
     */
    public static final int DEFAULT_PIR_SENSITIVITY_VALUE = 80;
    public static final int MIN_PIR_SENSITIVITY_VALUE = 1;
    public static final int MAX_PIR_SENSITIVITY_VALUE = 100;

    public SettingsMotionSensitivityPresenter(V device) {
        super(device);
    }

    @Override
    public void bind(ModeWizardMotionView modeWizardView) {
        super.bind(modeWizardView);

        modeWizardView.setOnMotionSensitivityChangeListener(this);
        modeWizardView.setRestoreDefaultsButtonVisible(false);
        modeWizardView.setActivityZonesVisible(false);
        modeWizardView.setActivityZonesHint(null);
        // The range is set before refresh, so the current value is shown against this device's
        // bounds.
        modeWizardView.setMotionSensitivityRange(getMinSensitivity(), getMaxSensitivity());
        refresh();
    }

    protected void refresh() {
        getView().setMotionSensitivity(getCurrentSensitivity());
    }

    /**
     * Min, max and default each use the same order of checks, so a device with both triggers
     * always gets PIR values. For example, with no PIR trigger and an IV trigger of min 1 and max
     * 5, the slider runs 1 to 5.
     */
    protected int getMinSensitivity() {
        if(getCapabilities().hasPIRMotionDetectionTrigger()) {
            return getCapabilities().getPIRMotionDetectionTrigger().getMin();
        }

        if(getCapabilities().hasIVMotionDetectionTrigger()) {
            return getCapabilities().getIVMotionDetectionTrigger().getMin();
        }

        return MIN_PIR_SENSITIVITY_VALUE;
    }

    protected int getMaxSensitivity() {
        if(getCapabilities().hasPIRMotionDetectionTrigger()) {
            return getCapabilities().getPIRMotionDetectionTrigger().getMax();
        }

        if(getCapabilities().hasIVMotionDetectionTrigger()) {
            return getCapabilities().getIVMotionDetectionTrigger().getMax();
        }

        return MAX_PIR_SENSITIVITY_VALUE;
    }

    protected int getDefaultSensitivity() {
        if(getCapabilities().hasPIRMotionDetectionTrigger()) {
            return getCapabilities().getPIRMotionDetectionTrigger().getDefault();
        }

        if(getCapabilities().hasIVMotionDetectionTrigger()) {
            return getCapabilities().getIVMotionDetectionTrigger().getDefault();
        }

        return DEFAULT_PIR_SENSITIVITY_VALUE;
    }

    /**
     * Returns null for any device that is not a DoorbellInfo, so callers must check the result.
     */
    public static SettingsMotionSensitivityPresenter forDevice(ArloSmartDevice device) {
        if(device instanceof DoorbellInfo) {
            return new SettingsMotionSensitivityDoorbellPresenter((DoorbellInfo) device);
        }

        return null;
    }

    protected abstract int getCurrentSensitivity();

    @Override
    public void onNotification(DeviceNotification deviceNotification) {
        // Any one of three matches triggers a refresh: the notification's smart device has this
        // unique id, the notification's own unique id equals it, or the gateway's device id equals
        // this device's parent id.
        if((deviceNotification.getSmartDevice() != null && deviceNotification.getSmartDevice().getUniqueId().equals(getDevice().getUniqueId()))
                || (deviceNotification.getUniqueId() != null && deviceNotification.getUniqueId().equals(getDevice().getUniqueId()))
                || (deviceNotification.getGatewayDevice() != null && deviceNotification.getGatewayDevice().getDeviceId().equals(getDevice().getParentId()))) {
            // refresh is queued with the view's post instead of being called directly from the
            // notification handler.
            getView().post(this::refresh);
        }
    }
}
