/*
 * Runs the siren duration and loudness screen of the mode wizard. Each of the two seek bars
 * indexes into a list of allowed values that the presenter supplies, and each value's label is
 * redrawn as its bar moves. createPresenter picks the presenter from whichever argument set
 * parses. That presenter pushes the value lists and the current selection through the view
 * methods. It learns of user changes through the registered listeners, or by reading getTimeout
 * and getVolume.
 */
package com.torvilor.android.modes.siren;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.SirenCapabilities;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.siren.SettingsSirenActionPresenter;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Stringifier;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

public class ModeWizardSirenFragment extends BaseSettingsViewFragment implements ModeWizardSirenView {

    /**
     * Allowed values in seek bar order. A bar's progress is an index into its list, so the list
     * and the bar's max are replaced together by the matching setValues method.
     */
    private List<Integer> volumeValues = new ArrayList<>();
    private List<Integer> timeoutValues = new ArrayList<>();

    private ArloTextView mTextViewTimeout;
    private SeekBar mSeekBarTimeoutSiren;
    private View sirenVolumeContainer;
    private ArloTextView mTextViewVolume;
    private SeekBar mSeekBarVolumeSiren;

    private ModeWizardSirenView.OnTimeoutChangeListener timeoutListener;
    private ModeWizardSirenView.OnVolumeChangeListener volumeListener;
    /**
     * Gives the word used for the siren in titles, given whether it should be capitalised; when
     * null, getNotifyTerm falls back to string resources.
     */
    private Stringifier<Boolean> notifyTermStringifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ArloTextView durationTitle = (ArloTextView) view.findViewById(R.id.mode_wizard_siren_duration_title);
        // These four labels are formatted only here, so a stringifier set after the view is
        // created does not reach them.
        durationTitle.setText(getString(R.string.system_settings_gen4_bs_subtitle_notify_term_duration, getNotifyTerm(true)));
        ArloTextView durationSubtitle = (ArloTextView) view.findViewById(R.id.mode_wizard_siren_duration_subtitle);
        durationSubtitle.setText(getString(R.string.system_settings_gen4_bs_label_how_long_to_sound_notify_term, getNotifyTerm(false)));
        ArloTextView loudnessTitle = (ArloTextView) view.findViewById(R.id.mode_wizard_siren_loudness_title);
        loudnessTitle.setText(getString(R.string.system_settings_gen4_bs_subtitle_notify_term_loudness, getNotifyTerm(true)));
        ArloTextView loudnessSubtitle = (ArloTextView) view.findViewById(R.id.mode_wizard_siren_loudness_subtitle);
        loudnessSubtitle.setText(getString(R.string.system_settings_gen4_bs_label_how_loud_notify_term_to_be, getNotifyTerm(false)));

        mTextViewTimeout = (ArloTextView) view.findViewById(R.id.mode_wizard_siren_timeout_text);
        mSeekBarTimeoutSiren = view.findViewById(R.id.mode_wizard_siren_timeout_seekbar);
        mSeekBarTimeoutSiren.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Runs for programmatic setProgress calls as well as drags, so the label follows
                // every change; for example, progress 1 on values [10, 30, 60] shows the text for
                // 30.
                final int timeout = timeoutValues.get(progress);
                updateTimeoutValueTextview(timeout);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // The listener hears only when a touch ends, so intermediate drag positions and
                // selections made through setTimeout do not reach it.
                if (timeoutListener != null) {
                    timeoutListener.onTimeoutChanged(timeoutValues.get(seekBar.getProgress()));
                }
            }
        });

        sirenVolumeContainer = view.findViewById(R.id.mode_wizard_siren_volume_container);

        mTextViewVolume = (ArloTextView) view.findViewById(R.id.mode_wizard_siren_volume_text);
        mSeekBarVolumeSiren = view.findViewById(R.id.mode_wizard_siren_volume_seekbar);
        mSeekBarVolumeSiren.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                final int volume = volumeValues.get(progress);
                updateVolumeValueTextview(volume);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // As with the timeout bar, there is one notification per finished touch, carrying
                // the value at the final index.
                if (volumeListener != null) {
                    volumeListener.onVolumeChanged(volumeValues.get(seekBar.getProgress()));
                }
            }
        });
        // Both bars stay disabled until a non-empty value list arrives, so the user cannot move a
        // bar whose progress has no value to index.
        mSeekBarTimeoutSiren.setEnabled(false);
        mSeekBarVolumeSiren.setEnabled(false);
        return view;
    }

    @Override
    public void setOnTimeoutChangeListener(ModeWizardSirenView.OnTimeoutChangeListener listener) {
        this.timeoutListener = listener;
    }

    @Override
    public void setOnVolumeChangeListener(ModeWizardSirenView.OnVolumeChangeListener listener) {
        this.volumeListener = listener;
    }

    @Override
    public void setNotifyTermStringifier(Stringifier<Boolean> stringifier) {
        this.notifyTermStringifier = stringifier;
    }

    @Override
    public void setVolume(int volume) {
        // Values not in the list are ignored, leaving the bar and label unchanged; with values [1,
        // 2, 3], setVolume(2) moves to index 1 and setVolume(5) does nothing.
        if (volumeValues.contains(volume)) {
            int index = volumeValues.indexOf(volume);
            mSeekBarVolumeSiren.setProgress(index);
            updateVolumeValueTextview(volumeValues.get(index));
        }
    }

    @Override
    public int getVolume() {
        // Returns 0 when no values were supplied instead of indexing an empty list.
        return !volumeValues.isEmpty() ? volumeValues.get(mSeekBarVolumeSiren.getProgress()) : 0;
    }

    @Override
    public void setVolumeValues(List<Integer> list) {
        volumeValues.clear();
        volumeValues.addAll(list);
        // Max is the last index, so a three-value list gives positions 0 to 2. The label shows the
        // first value, but progress is not reset here; setVolume sets the real selection.
        mSeekBarVolumeSiren.setMax(list.size() - 1);
        mSeekBarVolumeSiren.setEnabled(!list.isEmpty());
        if (!list.isEmpty()) {
            updateVolumeValueTextview(list.get(0));
        }
    }

    @Override
    public void setVolumeVisible(boolean visible) {
        // GONE also removes the container from layout, not just from sight.
        sirenVolumeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTimeout(int timeout) {
        // Same lookup as setVolume, so an unknown timeout is skipped and setTimeoutValues must
        // come first.
        if (this.timeoutValues.contains(timeout)) {
            int index = this.timeoutValues.indexOf(timeout);
            mSeekBarTimeoutSiren.setProgress(index);
            updateTimeoutValueTextview(this.timeoutValues.get(index));
        }
    }

    @Override
    public int getTimeout() {
        return !this.timeoutValues.isEmpty() ? this.timeoutValues.get(mSeekBarTimeoutSiren.getProgress()) : 0;
    }

    @Override
    public void setTimeoutValues(List<Integer> list) {
        this.timeoutValues.clear();
        this.timeoutValues.addAll(list);
        // Mirrors setVolumeValues: an empty list disables the bar and leaves the label untouched.
        mSeekBarTimeoutSiren.setMax(list.size() - 1);
        mSeekBarTimeoutSiren.setEnabled(!list.isEmpty());
        if (!list.isEmpty()) {
            updateTimeoutValueTextview(list.get(0));
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.mode_wizard_siren);
    }

    @Override
    public void setupHeader(View parent) {
        // Layouts without this bar get no header.
        View view = parent.findViewById(R.id.mode_wizard_audio_bar);
        if(view == null){
            return;
        }

        // Back text, title with the siren term, and an empty third string are passed to the bar in
        // this order.
        bar.setup(view, new String[]{
                getBackString(),
                getString(R.string.mode_wiz_title_notify_term_settings, getNotifyTerm(true)),
                ""
        }, null, this);
    }

    /**
     * Uses the stringifier when one is set, otherwise picks the capitalised or lower-case alarm
     * word from resources.
     */
    private String getNotifyTerm(boolean upperCase) {
        if (notifyTermStringifier != null) {
            return notifyTermStringifier.stringify(upperCase);
        } else {
            return AppSingleton.getInstance().getString(upperCase ? R.string.common_word_cap_alarm : R.string.common_word_alarm);
        }
    }

    private void updateTimeoutValueTextview(int timeout) {
        // Turning the raw value into display text is left to SirenCapabilities.
        String timeoutStr = SirenCapabilities.getDurationString(timeout);
        mTextViewTimeout.setText(timeoutStr);
    }

    private void updateVolumeValueTextview(int volume) {
        String volumeStr = SirenCapabilities.getVolumeString(volume);
        mTextViewVolume.setText(volumeStr);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        ModeWizardArguments modeWizardArguments = new ModeWizardArguments();
        SettingsMotionAudioArguments settingsMotionAudioArguments = new SettingsMotionAudioArguments();
        // Mode-wizard arguments are tried first. The second branch builds a device settings
        // presenter from the parsed device and its siren action device. If neither set parses,
        // null is returned.
        if (modeWizardArguments.parse(arguments)) {
            return new ModeWizardSirenRulePresenter(modeWizardArguments);
        } else if (settingsMotionAudioArguments.parse(arguments)) {
            return SettingsSirenActionPresenter.forDevice(settingsMotionAudioArguments.getDevice(), (SirenInfo) settingsMotionAudioArguments.getActionDevice(SirenInfo.class));
        }
        return null;
    }
}
