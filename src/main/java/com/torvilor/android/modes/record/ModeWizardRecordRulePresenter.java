/*
 * Recording step presenter for mode rules, used both inside the mode wizard and when editing a
 * rule outside it. Every mode or length change sends an analytics event tagged with the mode id.
 * In the wizard the change is written to the rule at once. Outside the wizard nothing is written
 * until the save action copies the view's mode and timeout into the rule and goes back.
 */
package com.torvilor.android.modes.record;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.utils.AppSingleton;

public class ModeWizardRecordRulePresenter extends ModeWizardRecordPresenter {

    private BaseMode baseMode;

    public ModeWizardRecordRulePresenter(ModeWizardArguments arguments) {
        super(arguments);

        // Event mode ids come from the mode the location is creating in the wizard, and otherwise
        // from the app-wide temp mode. When that mode is null, events carry a null id.
        if (isModeWizard() && getLocation() != null) {
            this.baseMode = getLocation().getCreatingMode();
        } else {
            baseMode = AppSingleton.getInstance().getTempMode();
        }
    }

    @Override
    public void bind(ModeWizardRecordView view) {
        super.bind(view);

        if (!isModeWizard()) {
            view.setBarActionText(getString(R.string.activity_save));
        }
    }

    @Override
    public void onRecordingModeChanged(DeviceCapabilities.RecordingAction recordingMode) {
        String modeId = null;
        // Any other enum value sends no event but still reaches the wizard write below.
        switch (recordingMode) {
            case FixedTime:
                if (baseMode != null) {
                    modeId = baseMode.getModeId();
                }
                AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "TypeFixed", modeId);
                break;
            case AutomatedStop:
                if (baseMode != null) {
                    modeId = baseMode.getModeId();
                }
                AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "TypeAutomated", modeId);
                break;
        }

        if(isModeWizard()) {
            getRule().setStopType(getActionDeviceId(), recordingMode);
        }
    }

    @Override
    public void onTimeoutChanged(int timeout) {
        String modeId = null;
        if (baseMode != null) {
            modeId = baseMode.getModeId();
        }
        AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "Duration", modeId);

        if(isModeWizard()) {
            getRule().setRecordingTimeout(getActionDeviceId(), timeout);
        }
    }

    @Override
    public void onAction() {
        String modeId = null;
        if (baseMode != null) {
            modeId = baseMode.getModeId();
        }
        AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "Save", modeId);

        getRule().setStopType(this.getActionDeviceId(), getView().getMode());
        getRule().setRecordingTimeout(this.getActionDeviceId(), getView().getTimeout());
        getView().onBack();
    }
}
