/*
 * Doorbell presenter for the settings of a camera's record action. The stop mode, duration range
 * and timeout are read from the doorbell's state rule, keyed by the camera's device id. A mode or
 * timeout change is saved by setting it on a rule from createTempRule and submitting that rule.
 * After each submit, the view is reset from what the state rule then holds.
 */
package com.torvilor.android.settings.motionaudio.record;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.doorbell.DoorbellInfo;

public class SettingsDoorbellRecordActionPresenter extends SettingsRecordActionPresenter<DoorbellInfo> {
    public SettingsDoorbellRecordActionPresenter(DoorbellInfo device, CameraInfo cameraInfo) {
        super(device, cameraInfo);
    }

    @Override
    protected DeviceCapabilities.RecordingAction getMode() {
        // With no states or no rule, this falls back to FixedTime. The duration and timeout
        // getters below fall back to 0, giving a 0 to 0 range.
        if(getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getStopType(getActionDevice().getDeviceId());
        }

        return DeviceCapabilities.RecordingAction.FixedTime;
    }

    @Override
    protected int getMinRecordingDuration() {
        if(getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getMinRecordingDuration(getActionDevice().getDeviceId());
        }

        return 0;
    }

    @Override
    protected int getMaxRecordingDuration() {
        if(getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getMaxRecordingDuration(getActionDevice().getDeviceId());
        }

        return 0;
    }

    @Override
    protected int getTimeout() {
        if(getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return getDevice().getStates().getRule().getRecordingTimeout(getActionDevice().getDeviceId());
        }

        return 0;
    }

    @Override
    public void onRecordingModeChanged(DeviceCapabilities.RecordingAction mode) {
        getView().startLoading();
        final ArloRule tempRule = createTempRule();
        // Only the stop type entry for this camera's id is set before the rule is submitted.
        tempRule.setStopType(getActionDevice().getDeviceId(), mode);
        submitTempRule(tempRule, (success, errorCode, messageStr) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(messageStr);
            }
            // This runs on both success and failure, so the selector shows the mode read from the
            // rule, not simply the user's pick.
            getView().setMode(getMode());
        });
    }

    @Override
    public void onTimeoutChanged(int timeout) {
        getView().startLoading();
        final ArloRule tempRule = createTempRule();
        tempRule.setRecordingTimeout(getActionDevice().getDeviceId(), timeout);
        submitTempRule(tempRule, (success, errorCode, messageStr) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(messageStr);
            }
            // As with the mode, the timeout is read again after every submit, whatever the
            // outcome.
            getView().setTimeout(getTimeout());
        });
    }
}
