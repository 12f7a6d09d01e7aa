/*
 * Android fragment that shows the recording step: two radio buttons for an automatic or a
 * fixed-length stop, plus a slider for the fixed length. It builds one of three presenters from
 * its arguments, and that presenter drives it through setAvailableModes, setMode, setTimeoutRange
 * and setTimeout. The slider stores offsets from the minimum timeout, so the range must be set
 * before a timeout is. User choices flow back through the mode and timeout listeners, and the
 * alarm-detection link goes out through the navigate listener.
 */
package com.torvilor.android.modes.record;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.modes.AlertSettingsArguments;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.record.SettingsRecordActionPresenter;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.ClickableTextUtils;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mode Wizard step view for setting
 * properties of recording.
 */
public class ModeWizardRecordFragment extends BaseSettingsViewFragment implements ModeWizardRecordView,
        CompoundButton.OnCheckedChangeListener {

    private SeekBar mSeekBarRecording;
    private ArloTextView mTextLength;

    private ArloTextView alarmDetectionNotification;

    private ArloTextView textViewMinTimeout;
    private ArloTextView textViewMaxTimeout;
    private LinearLayout layoutSlider;

    private RadioButton automatedButton;
    private RadioButton fixedButton;

    private OnRecordingModeChangeListener modeChangeListener;
    private OnNavigateListener onNavigateListener;
    private OnTimeoutChangeListener timeoutChangeListener;

    /**
     * Modes whose radio buttons may be shown. onCreate fills this with every enum value, and
     * setAvailableModes replaces the contents later.
     */
    private List<DeviceCapabilities.RecordingAction> availableModes;

    /**
     * Slider progress is stored relative to this lower bound, so every conversion between seconds
     * and progress adds or subtracts it.
     */
    private int minTimeout;
    private int maxTimeout;

    /**
     * The checked mode, or null when none has been chosen or the chosen one was dropped as
     * unavailable.
     */
    private DeviceCapabilities.RecordingAction selectedMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        availableModes = new ArrayList<>(Arrays.asList(DeviceCapabilities.RecordingAction.values()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        automatedButton = v.findViewById(R.id.automated_radio);
        automatedButton.setText(String.format(getResourceString(R.string.mode_rule_label_record_until_motion_stops), 300));
        // Both buttons start hidden; the refresh call at the end of this method decides which ones
        // show.
        automatedButton.setVisibility(View.GONE);
        automatedButton.setOnCheckedChangeListener(this);

        fixedButton = v.findViewById(R.id.fixed_radio);
        fixedButton.setText(getResourceString(R.string.mode_rule_label_record_fixed_length));
        fixedButton.setVisibility(View.GONE);
        fixedButton.setOnCheckedChangeListener(this);

        layoutSlider = v.findViewById(R.id.mode_wizard_recording_seekbar_layout);
        mTextLength = v.findViewById(R.id.slider_value_indication_text);
        mSeekBarRecording = v.findViewById(R.id.mode_wizard_recording_seekbar);
        alarmDetectionNotification = v.findViewById(R.id.mode_wizard_alarm_detection);
        // A LinkMovementMethod is needed so that the clickable span set later in
        // showAlarmDetectionNotification receives taps.
        alarmDetectionNotification.setMovementMethod(LinkMovementMethod.getInstance());
        mSeekBarRecording.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // While dragging, only the seconds label changes; for example, progress 20 with
                // minTimeout 10 shows 30.
                final int selectedLength = progress + minTimeout;
                refreshRecordingLengthText(selectedLength);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener hears the length once, when the touch ends, rather than on every
                // progress step.
                final int selectedLength = seekBar.getProgress() + minTimeout;
                if (timeoutChangeListener != null) {
                    timeoutChangeListener.onTimeoutChanged(selectedLength);
                }
            }
        });

        textViewMinTimeout = v.findViewById(R.id.mode_wizard_recording_min_text);
        textViewMaxTimeout = v.findViewById(R.id.mode_wizard_recording_max_text);
        // refresh needs every view looked up above, so it runs last.
        refresh();
        return v;
    }

    /**
     * Shows a button only for modes in availableModes and checks the one equal to selectedMode.
     * The slider shows only when the fixed button is visible and checked. A setChecked call that
     * changes state fires onCheckedChanged, which can report the mode to the listener.
     */
    private void refresh() {

        if (availableModes.contains(DeviceCapabilities.RecordingAction.AutomatedStop)) {
            automatedButton.setVisibility(View.VISIBLE);
            automatedButton.setChecked(selectedMode == DeviceCapabilities.RecordingAction.AutomatedStop);
        } else {
            automatedButton.setVisibility(View.GONE);
        }

        if (availableModes.contains(DeviceCapabilities.RecordingAction.FixedTime)) {
            fixedButton.setVisibility(View.VISIBLE);
            fixedButton.setChecked(selectedMode == DeviceCapabilities.RecordingAction.FixedTime);
            layoutSlider.setVisibility(fixedButton.isChecked() ? View.VISIBLE : View.GONE);
        } else {
            layoutSlider.setVisibility(View.GONE);
            fixedButton.setVisibility(View.GONE);
        }
    }

    void refreshRecordingLengthText(int selectedRecordingLength) {
        mTextLength.setText(String.format(getString(R.string.rule_label_recording_time_unit_seconds), selectedRecordingLength));
    }

    @Override
    public void setOnRecordingModeChangeListener(OnRecordingModeChangeListener listener) {
        this.modeChangeListener = listener;
    }

    @Override
    public void setOnNavigateListener(OnNavigateListener listener) {
        this.onNavigateListener = listener;
    }

    @Override
    public void setOnTimeoutChangeListener(OnTimeoutChangeListener listener) {
        this.timeoutChangeListener = listener;
    }

    @Override
    public void setAvailableModes(List<DeviceCapabilities.RecordingAction> availableModes) {
        this.availableModes.clear();
        this.availableModes.addAll(availableModes);
        if (selectedMode != null && !this.availableModes.contains(selectedMode)) {
            selectedMode = null;
        }
        refresh();
    }

    @Override
    public void setMode(DeviceCapabilities.RecordingAction mode) {
        // A mode missing from availableModes leaves no visible button checked.
        selectedMode = mode;
        refresh();
    }

    @Override
    public DeviceCapabilities.RecordingAction getMode() {
        return selectedMode;
    }

    @Override
    public void setTimeout(int timeout) {
        // This needs setTimeoutRange to run first. For example, with a range of 10 to 120 and a
        // timeout of 30, the progress is 20. SeekBar clamps progress to the range 0 to max.
        mSeekBarRecording.setProgress(timeout - minTimeout);
        refreshRecordingLengthText(timeout);
    }

    @Override
    public void setTimeoutRange(int minTimeout, int maxTimeout) {
        this.minTimeout = minTimeout;
        this.maxTimeout = maxTimeout;

        textViewMinTimeout.setText(getString(R.string.mode_rule_label_min_video_start_with_param, this.minTimeout));
        textViewMaxTimeout.setText(getString(R.string.mode_rule_label_max_video_start_with_param, this.maxTimeout));

        // The slider's max is the width of the range. When min equals max the slider is disabled,
        // because there is nothing to pick.
        mSeekBarRecording.setMax(maxTimeout - minTimeout);
        mSeekBarRecording.setEnabled((maxTimeout - minTimeout) > 0);
    }

    @Override
    public int getTimeout() {
        // This converts progress back to seconds and is the inverse of setTimeout.
        return mSeekBarRecording.getProgress() + minTimeout;
    }

    @Override
    public void showAlarmDetectionNotification(int recordingTimeout) {
        // Builds the notice text with the timeout filled in. It contains a green clickable part
        // that asks the navigate listener to open smart settings.
        SpannableString smartNotificationClickable = ClickableTextUtils.createLink(
                String.format(getString(R.string.a89196270e72c9a1ceef67f460a34b15a), recordingTimeout),
                getString(R.string.a5ed6f32e7a0a3f427948c6b3c9fef0c6),
                new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(CommonFlowBaseFragment.getResourceColor(R.color.arlo_dark_green));
                    }

                    @Override
                    public void onClick(@NonNull View widget) {
                        onNavigateListener.onNavigateToSmartSettings();
                    }
                });
        alarmDetectionNotification.setText(smartNotificationClickable);
        alarmDetectionNotification.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAlarmDetectionNotification() {
        alarmDetectionNotification.setVisibility(View.GONE);
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.mode_wizard_recording);
    }

    @Override
    public void setupHeader(View v) {
        View layoutRules = v.findViewById(R.id.mode_wizard_recording_bar);
        // Layouts without this bar skip header setup entirely.
        if (layoutRules == null) {
            return;
        }
        // The back label and the step title fill the first two slots; the third slot is left null.
        String[] texts = {getBackString(), getResourceString(R.string.mode_wiz_tittle_recording_settings), null};
        bar.setup(layoutRules, texts, null, this);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        // The arguments are tried in this order: alert settings, then mode wizard, then motion
        // audio. The first that parses decides the presenter, and null is returned when none of
        // them parses.
        final ModeWizardArguments modeWizardArguments = new ModeWizardArguments();
        final SettingsMotionAudioArguments motionAudioArguments = new SettingsMotionAudioArguments();
        final AlertSettingsArguments alertSettingsArguments = new AlertSettingsArguments();

        if (alertSettingsArguments.parse(arguments)) {
            return new AlertSettingsRecordPresenter(
                    alertSettingsArguments.getLocation(),
                    alertSettingsArguments.getCamera()
            );
        } else if (modeWizardArguments.parse(arguments)) {
            return new ModeWizardRecordRulePresenter(modeWizardArguments);
        } else if (motionAudioArguments.parse(arguments)) {
            return SettingsRecordActionPresenter.forDevice(
                    motionAudioArguments.getDevice(),
                    motionAudioArguments.getActionDevice(CameraInfo.class)
            );
        } else {
            return null;
        }
    }

    @Override
    public boolean shouldKeepWizardOnReturn() {
        return true;
    }

    /**
     * Stores the user's choice and re-syncs the buttons and the slider before telling the
     * listener, so the slider shows or hides together with the fixed button.
     */
    private void onModeChanged(DeviceCapabilities.RecordingAction mode) {
        this.selectedMode = mode;
        refresh();
        if (modeChangeListener != null) {
            modeChangeListener.onRecordingModeChanged(selectedMode);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a newly checked button acts. The other button is unchecked by hand, which fires
        // this method again with isChecked false, and that call is ignored.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.automated_radio:
                    fixedButton.setChecked(false);
                    onModeChanged(DeviceCapabilities.RecordingAction.AutomatedStop);
                    break;
                case R.id.fixed_radio:
                    automatedButton.setChecked(false);
                    onModeChanged(DeviceCapabilities.RecordingAction.FixedTime);
                    break;
            }
        }
    }
}
