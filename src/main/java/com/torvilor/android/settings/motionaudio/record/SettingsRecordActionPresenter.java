/*
 * Base presenter for the record action settings of a camera. bind registers the presenter for
 * timeout and mode changes, builds the list of stop modes from the camera's capabilities, and
 * fills in the mode, duration range and timeout from the abstract getters. Subclasses read and
 * save these values. forDevice picks the subclass for the triggering device.
 */
package com.torvilor.android.settings.motionaudio.record;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.record.ModeWizardRecordView;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsRecordActionPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, CameraInfo, ModeWizardRecordView> implements ModeWizardRecordView.OnTimeoutChangeListener, ModeWizardRecordView.OnRecordingModeChangeListener {
    public SettingsRecordActionPresenter(T device, CameraInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    public void bind(ModeWizardRecordView modeWizardView) {
        super.bind(modeWizardView);

        modeWizardView.setOnTimeoutChangeListener(this);
        modeWizardView.setOnRecordingModeChangeListener(this);

        // FixedTime is always offered. AutomatedStop is inserted at index 0 when the camera
        // supports it, giving [AutomatedStop, FixedTime], and otherwise the list is just
        // [FixedTime].
        List<DeviceCapabilities.RecordingAction> availableModes = new ArrayList<>();
        availableModes.add(DeviceCapabilities.RecordingAction.FixedTime);
        if(getActionCapabilities().hasRecordingActionAutomatedStop()) {
            availableModes.add(0, DeviceCapabilities.RecordingAction.AutomatedStop);
        }
        modeWizardView.setAvailableModes(availableModes);
        modeWizardView.setMode(getMode());
        // The range is set before the timeout, so the timeout is placed within this camera's
        // bounds.
        modeWizardView.setTimeoutRange(getMinRecordingDuration(), getMaxRecordingDuration());
        modeWizardView.setTimeout(getTimeout());
    }

    /**
     * Returns null for any device that is not a DoorbellInfo, so callers must check the result.
     */
    public static SettingsRecordActionPresenter forDevice(ArloSmartDevice device, CameraInfo actionDevice) {
        if(device instanceof DoorbellInfo) {
            return new SettingsDoorbellRecordActionPresenter((DoorbellInfo) device, actionDevice);
        }

        return null;
    }

    protected abstract DeviceCapabilities.RecordingAction getMode();
    protected abstract int getMinRecordingDuration();
    protected abstract int getMaxRecordingDuration();
    protected abstract int getTimeout();
}
