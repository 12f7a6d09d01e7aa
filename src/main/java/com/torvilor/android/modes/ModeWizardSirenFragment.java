/*
 * A mode-wizard screen that lets the user choose how long and how loud a siren sounds for a rule's
 * action device, using two seek bars. onCreate picks the action device if none was given, and
 * onCreateView fills the titles and calls setupSirenSeekBar. setupSirenSeekBar maps the rule's
 * stored timeout and volume to bar positions, using the device's duration list when it has one, or
 * else fixed steps of 60. In mode-wizard use the bar listeners write to the rule as the bars move.
 * onTextCmdClick writes both values on back or save in every case, then leaves the screen.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.SirenCapabilities;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class ModeWizardSirenFragment extends ModeWizardBaseFragment {

    /**
     * Label and bar for the siren duration, bound in setupSirenSeekBar and read again in
     * onTextCmdClick, so that method needs the view to exist first.
     */
    private ArloTextView mTextViewTimeout;
    private SeekBar mSeekBarTimeoutSiren;

    /**
     * Label and bar for the volume; for VML4030 trigger devices their container is hidden and the
     * bar is never read.
     */
    private ArloTextView mTextViewVolume;
    private SeekBar mSeekBarVolumeSiren;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no action device was passed in, the trigger device's parent id is used, and every
        // later getSiren, get and set call is keyed by it.
        if (actionDeviceId == null) {
            actionDeviceId = rule.getTriggerDevice().getParentId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ArloTextView titleDuration = (ArloTextView) v.findViewById(R.id.mode_wizard_siren_duration_title);
        titleDuration.setText(getString(R.string.system_settings_gen4_bs_subtitle_notify_term_duration, getNotifyTerm(true)));

        ArloTextView subtitleDuration = (ArloTextView) v.findViewById(R.id.mode_wizard_siren_duration_subtitle);
        subtitleDuration.setText(getString(R.string.system_settings_gen4_bs_label_how_long_to_sound_notify_term, getNotifyTerm(false)));

        ArloTextView titleLoudness = (ArloTextView) v.findViewById(R.id.mode_wizard_siren_loudness_title);
        titleLoudness.setText(getString(R.string.system_settings_gen4_bs_subtitle_notify_term_loudness, getNotifyTerm(true)));

        ArloTextView subtitleLoudness = (ArloTextView) v.findViewById(R.id.mode_wizard_siren_loudness_subtitle);
        subtitleLoudness.setText(getString(R.string.system_settings_gen4_bs_label_how_loud_notify_term_to_be, getNotifyTerm(false)));

        setupSirenSeekBar(v);

        return v;
    }

    /**
     * Uses the gateway's own wording when location is a GatewayArloSmartDevice, and otherwise the
     * common alarm word in the requested case.
     */
    private String getNotifyTerm(boolean capitalized) {
        return (location != null && location instanceof GatewayArloSmartDevice)
                ? ((GatewayArloSmartDevice) location).getNotifyTerm(capitalized)
                : AppSingleton.getInstance().getString(
                        capitalized ? R.string.common_word_cap_alarm :  R.string.common_word_alarm
                );
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied; there are no setup fields, so all input on this screen
        // comes from the two seek bars.
        return new SetupScreen(null, null, null, null, R.layout.mode_wizard_siren, null, new SetupField[0]);
    }

    @Override
    public void onTextCmdClick(String text) {
        // Back and save both commit the current bar positions to the rule before leaving, so
        // pressing back does not discard changes.
        if (getBackString().equals(text) || getSaveString().equals(text)) {

            DeviceCapabilities bsCapabilities = null;
            if (DeviceUtils.getInstance().getSiren(actionDeviceId) != null) {
                bsCapabilities = DeviceUtils.getInstance().getSiren(actionDeviceId).getDeviceCapabilities();
            }

            int duration;
            // The capability list is used only when the bar index falls inside it; otherwise the
            // fixed formula applies, as in setup, so a bar at 2 gives 180.
            if (bsCapabilities != null && bsCapabilities.getSirenDuration() != null
                    && bsCapabilities.getSirenDuration().getCount() > mSeekBarTimeoutSiren.getProgress()) {

                List<Integer> durationList = bsCapabilities.getSirenDuration().getValues();
                duration = durationList.get(mSeekBarTimeoutSiren.getProgress());
            } else {
                duration = (mSeekBarTimeoutSiren.getProgress() * 60) + 60;
            }

            rule.setSirenTimeout(actionDeviceId, duration);

            // Index order faint, normal, loud must match the bar positions 0 to 2 set up in
            // setupSirenSeekBar.
            int[] volumeArray = {
                    getResources().getInteger(R.integer.siren_volume_faint),
                    getResources().getInteger(R.integer.siren_volume_normal),
                    getResources().getInteger(R.integer.siren_volume_loud)
            };

            // The volume is not sent with the rule for VML4030
            if (rule.getTriggerDevice() != null && !rule.getTriggerDevice().getModelId().equalsIgnoreCase("VML4030")) {
                // The bar's max is the array length minus one, so the progress is always a valid
                // index here.
                rule.setSirenVolume(actionDeviceId, volumeArray[mSeekBarVolumeSiren.getProgress()]);
            }


            onBack();
        }
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.mode_wizard_audio_bar);

        if (view != null) {
            // The save button is left out in the mode wizard, where the listeners already write
            // each change to the rule as the bar moves.
            bar.setup(view, new String[]{getBackString(), getString(R.string.mode_wiz_title_notify_term_settings, getNotifyTerm(true)), isModeWizard ? null :getSaveString()}, null, this);
        }
    }


    private void setupSirenSeekBar(View v) {
        mTextViewTimeout = (ArloTextView) v.findViewById(R.id.mode_wizard_siren_timeout_text);
        mSeekBarTimeoutSiren = (SeekBar) v.findViewById(R.id.mode_wizard_siren_timeout_seekbar);
        int duration;

        DeviceCapabilities bsCapabilities = null;
        if (DeviceUtils.getInstance().getSiren(actionDeviceId) != null) {
            bsCapabilities = DeviceUtils.getInstance().getSiren(actionDeviceId).getDeviceCapabilities();
        }

        // The device's own list of allowed durations takes precedence; each bar position is an
        // index into that list.
        if (bsCapabilities != null && bsCapabilities.getSirenDuration() != null) {
            final List<Integer> durationList = bsCapabilities.getSirenDuration().getValues();

            mSeekBarTimeoutSiren.setMax(durationList.size() - 1);

            // If the stored timeout matches no listed value, the label shows the first value and
            // the bar's progress is left unchanged.
            duration = durationList.get(0);
            for (int i = 0; i < durationList.size(); i++) {
                if (rule.getSirenTimeout(actionDeviceId) == durationList.get(i).intValue()) {
                    duration = durationList.get(i);
                    mSeekBarTimeoutSiren.setProgress(i);
                    break;
                }
            }

            updateTimeoutValueTextview(duration);

            mSeekBarTimeoutSiren.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int duration = durationList.get(progress);
                    // Outside the mode wizard the rule is updated only when onTextCmdClick handles
                    // back or save.
                    if (isModeWizard) rule.setSirenTimeout(actionDeviceId, duration);
                    updateTimeoutValueTextview(duration);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            // Fallback of five positions, 0 to 4, mapping to 60, 120, 180, 240 and 300 through
            // progress times 60 plus 60.
            mSeekBarTimeoutSiren.setMax(4);

            // Inverse of that mapping: a stored 180 gives (180 - 60) / 60 = 2. Integer division
            // truncates, so 150 gives 1, and SeekBar clamps any result outside 0 to 4.
            mSeekBarTimeoutSiren.setProgress((rule.getSirenTimeout(actionDeviceId) - 60) / 60);
            // The label shows the stored value itself, which can differ from the value the bar
            // position maps to when it was not a multiple of 60.
            updateTimeoutValueTextview(rule.getSirenTimeout(actionDeviceId));

            mSeekBarTimeoutSiren.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int progress_value = (progress * 60) + 60;
                    if (isModeWizard) rule.setSirenTimeout(actionDeviceId, progress_value);
                    updateTimeoutValueTextview(progress_value);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }


        mTextViewVolume = (ArloTextView) v.findViewById(R.id.mode_wizard_siren_volume_text);
        mSeekBarVolumeSiren = (SeekBar) v.findViewById(R.id.mode_wizard_siren_volume_seekbar);
        // The whole volume section is shown or removed together through this container.
        View sirenVolumeContainer = v.findViewById(R.id.mode_wizard_siren_volume_container);

        int volume;


        // The volume option is hidden for VML4030
        if (rule.getTriggerDevice() != null && !rule.getTriggerDevice().getModelId().equalsIgnoreCase("VML4030")) {

            sirenVolumeContainer.setVisibility(View.VISIBLE);

            final int[] volumeArray = {
                    getResources().getInteger(R.integer.siren_volume_faint),
                    getResources().getInteger(R.integer.siren_volume_normal),
                    getResources().getInteger(R.integer.siren_volume_loud)
            };

            mSeekBarVolumeSiren.setMax(volumeArray.length - 1);

            // If the stored volume matches none of the three levels, the bar starts at 0 and the
            // label shows the faint level.
            volume = volumeArray[0];
            int volumeIndex = 0;
            for (int i = 0; i < volumeArray.length; i++) {
                if (volumeArray[i] == rule.getSirenVolume(actionDeviceId)) {
                    volume = volumeArray[i];
                    volumeIndex = i;
                    break;
                }
            }
            mSeekBarVolumeSiren.setProgress(volumeIndex);
            updateVolumeValueTextview(volume);

            mSeekBarVolumeSiren.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int volume = volumeArray[progress];
                    if (isModeWizard) rule.setSirenVolume(actionDeviceId, volume);
                    updateVolumeValueTextview(volume);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            sirenVolumeContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Formatting is delegated to SirenCapabilities. This is called with the initial value during
     * setup and again on every bar change.
     */
    void updateTimeoutValueTextview(int duration) {
        String text = SirenCapabilities.getDurationString(duration);
        mTextViewTimeout.setText(text);
    }

    /**
     * Same pattern for volume, called only when the volume section is visible.
     */
    void updateVolumeValueTextview(int volume) {
        String text = SirenCapabilities.getVolumeString(volume);
        mTextViewVolume.setText(text);
    }
}
