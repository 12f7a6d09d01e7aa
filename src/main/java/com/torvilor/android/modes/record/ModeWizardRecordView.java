/*
 * Contract between the recording-step presenters and their screen. The presenter supplies the
 * available stop modes, the current mode, the timeout range and value, and the alarm-detection
 * notice, and it reads the mode and timeout back on save. User actions return through the three
 * listener interfaces.
 */
package com.torvilor.android.modes.record;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.settings.base.view.SettingsView;

import java.util.List;

public interface ModeWizardRecordView extends SettingsView {

    void setOnRecordingModeChangeListener(OnRecordingModeChangeListener listener);

    void setOnTimeoutChangeListener(OnTimeoutChangeListener listener);

    void setAvailableModes(List<DeviceCapabilities.RecordingAction> recordingModes);

    void setMode(DeviceCapabilities.RecordingAction recordingMode);

    DeviceCapabilities.RecordingAction getMode();

    void setTimeoutRange(int min, int max);

    void setTimeout(int timeout);

    int getTimeout();

    /**
     * The presenters pass the rule's minimum recording duration here.
     */
    void showAlarmDetectionNotification(int minTimeout);

    void hideAlarmDetectionNotification();

    void setOnNavigateListener(OnNavigateListener onNavigateListener);

    interface OnTimeoutChangeListener {
        void onTimeoutChanged(int timeout);
    }

    interface OnRecordingModeChangeListener {
        void onRecordingModeChanged(DeviceCapabilities.RecordingAction recordingMode);
    }

    interface OnNavigateListener {
        void onNavigateToSmartSettings();
    }
}
