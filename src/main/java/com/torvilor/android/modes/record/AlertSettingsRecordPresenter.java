/*
 * Edits the recording stop type and length of one camera's overridden alert rule outside the mode
 * wizard. Each change is written at once into a temporary copy of that rule, and the bar action
 * sends the copy to the server. A successful reply goes back, while a failed one shows the
 * returned error message.
 */
package com.torvilor.android.modes.record;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.modes.BaseLocation;

public class AlertSettingsRecordPresenter extends ModeWizardRecordPresenter {
    private CameraInfo camera;

    public AlertSettingsRecordPresenter(BaseLocation location, CameraInfo camera) {
        // Passing false marks this presenter as outside the wizard, so the base bind keeps an
        // existing stop type unless it is unset or unsupported.
        super(location, false, camera.getPropertiesData().getOverriddenRule().createTempCopy(), camera.getDeviceId());
        this.camera = camera;
    }

    @Override
    public void bind(ModeWizardRecordView view) {
        super.bind(view);

        view.setBarActionText(getString(R.string.activity_save));
    }

    @Override
    public void onRecordingModeChanged(DeviceCapabilities.RecordingAction recordingMode) {
        getRule().setStopType(getActionDeviceId(), recordingMode);
    }

    @Override
    public void onTimeoutChanged(int timeout) {
        getRule().setRecordingTimeout(getActionDeviceId(), timeout);
    }

    @Override
    public void onAction() {
        // Loading starts before the request and stops inside the callback, whatever the outcome.
        getView().startLoading();
        HttpApi.getInstance().setCameraOverriddenAlertSettings(camera, (RuleOverridden) getRule(), (success, errorCode, errorMessage) -> {
                    getView().stopLoading();
                    if (success) {
                        getView().onBack();
                    } else {
                        getView().displayError(errorMessage);
                    }
                });
    }
}
