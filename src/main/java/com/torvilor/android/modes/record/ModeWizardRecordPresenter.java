/*
 * Shared presenter logic for the recording step. On bind it registers itself as the view's three
 * listeners and tells the view which stop modes the action device supports. It then settles the
 * rule's stop type and fills the slider from the rule's duration limits. refreshView runs again
 * each time the view becomes visible, and subclasses decide how mode changes, timeout changes and
 * the bar action are stored.
 */
package com.torvilor.android.modes.record;

import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.modes.record.router.SmartNotificationRouter;

import java.util.ArrayList;
import java.util.List;

public abstract class ModeWizardRecordPresenter extends ModeWizardPresenter<ModeWizardRecordView>
        implements ModeWizardRecordView.OnTimeoutChangeListener,
        ModeWizardRecordView.OnRecordingModeChangeListener, ModeWizardRecordView.OnNavigateListener {

    private static final String TAG = "ModeWizardRecordPresenter";
    private SmartNotificationRouter router;

    public ModeWizardRecordPresenter(ModeWizardArguments arguments) {
        super(arguments);
    }

    public ModeWizardRecordPresenter(BaseLocation location, boolean isModeWizard, BaseRule rule, String deviceId) {
        super(location, isModeWizard, rule, deviceId);
    }

    @Override
    public void bind(ModeWizardRecordView view) {
        super.bind(view);

        view.setOnTimeoutChangeListener(this);
        view.setOnRecordingModeChangeListener(this);
        view.setOnNavigateListener(this);

        // The router, built from the view's navigator, serves the smart settings link in
        // onNavigateToSmartSettings.
        router = new SmartNotificationRouter(view.getNavigator());

        List<DeviceCapabilities.RecordingAction> availableModes = new ArrayList<>();
        DeviceCapabilities capabilities = getActionDevice().getDeviceCapabilities();

        if (capabilities.hasRecordingActionAutomatedStop()) {
            availableModes.add(DeviceCapabilities.RecordingAction.AutomatedStop);
        }
        // Fixed time is always offered; automated stop is offered only when the device reports
        // that capability.
        availableModes.add(DeviceCapabilities.RecordingAction.FixedTime);

        view.setAvailableModes(availableModes);

        // In the wizard the rule uses automated stop whenever it is supported, unless it is
        // already fixed time. For example, an unset stop type on a capable device becomes
        // AutomatedStop.
        if(isModeWizard()) {
            boolean useAutomated = capabilities.hasRecordingActionAutomatedStop()
                    && getRule().getStopType(getActionDeviceId()) != DeviceCapabilities.RecordingAction.FixedTime;
            getRule().setStopType(getActionDeviceId(),
                    useAutomated ? DeviceCapabilities.RecordingAction.AutomatedStop : DeviceCapabilities.RecordingAction.FixedTime);
        } else {
            // Outside the wizard, an unset stop type takes the device default, and a throwing
            // lookup is logged and treated as fixed time. An automated stop the device lacks falls
            // back to fixed time, and any other value is kept.
            if(getRule().getStopType(getActionDeviceId()) == null) {
                boolean isAutomated = false;
                try{
                    isAutomated = capabilities.hasRecordingActionDefault(DeviceCapabilities.RecordingAction.AutomatedStop);
                }catch (Exception e){
                    Log.e(TAG, "Exception e: " + e.getMessage());
                }

                if(isAutomated){
                    getRule().setStopType(getActionDeviceId(), DeviceCapabilities.RecordingAction.AutomatedStop);
                } else {
                    getRule().setStopType(getActionDeviceId(), DeviceCapabilities.RecordingAction.FixedTime);
                }
            } else if(getRule().getStopType(getActionDeviceId()) == DeviceCapabilities.RecordingAction.AutomatedStop &&
                    !capabilities.hasRecordingActionAutomatedStop()){
                getRule().setStopType(getActionDeviceId(), DeviceCapabilities.RecordingAction.FixedTime);
            }
        }
        // setMode runs after setAvailableModes so the view does not drop the chosen mode as
        // unavailable.
        view.setMode(getRule().getStopType(getActionDeviceId()));

        refreshView();
    }

    @Override
    public void onViewVisible() {
        super.onViewVisible();
        refreshView();
    }

    public void refreshView() {
        int minTimeout = getRule().getMinRecordingDuration(getActionDeviceId());
        // The notice is shown only when alarm detection is both on and supported for the action
        // device.
        if (ArloSmartUtils.isAlarmDetectionOn(getActionDevice())
                && ArloSmartUtils.isAlarmDetectionSupported(getActionDevice())) {
            getView().showAlarmDetectionNotification(minTimeout);
        } else {
            getView().hideAlarmDetectionNotification();
        }

        // The range is set before the timeout because the fragment's slider is offset by the
        // minimum. A stored timeout below the minimum is raised to it; for example, a minimum of
        // 10 and a stored 5 gives 10.
        getView().setTimeoutRange(minTimeout, getRule().getMaxRecordingDuration(getActionDeviceId()));
        getView().setTimeout(Math.max(minTimeout, getRule().getRecordingTimeout(getActionDeviceId())));
    }

    @Override
    public void onNavigateToSmartSettings() {
        router.toManageAndNotificationsSettings(getActionDeviceId());
    }
}
