/*
 * Lets the user set a rule's audio sensitivity with a SeekBar whose progress is the sensitivity
 * minus the rule's minimum. In the mode wizard it resets the value to the default on entry and
 * shows Restore Defaults, and Next leads to the action or action-device screen. With
 * ALERT_SETTINGS it edits a temp copy of a camera's overridden rule instead; Save sends it through
 * HttpApi and goes back on success.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.action.ModeWizardActionFragment;
import com.torvilor.android.modes.actiondevice.ModeWizardActionDeviceFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

public class ModeWizardAudioFragment extends ModeWizardBaseFragment {

    private SeekBar mSeekBarAudio;
    private ArloTextView mTextViewSensitivity;
    private ArloButton mButtonRestoreDefaults;
    private boolean isAlertSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects arguments to be set; the alert-settings path replaces what the base onCreate
        // derived.
        isAlertSettings = getArguments().getBoolean("com.torvilor.android.ALERT_SETTINGS", false);
        if (isAlertSettings) {
            isModeWizard = false;
            // The same BASESTATION id is used both to find the base station and to find the camera
            // whose overridden rule is edited; edits go to the object createTempCopy returns.
            location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            rule = DeviceUtils.getInstance().getCamera(
                    location.getLocationGatewayDeviceId()).getPropertiesData().getOverriddenRule().createTempCopy();
        }

        // Alert settings cleared isModeWizard above, so there the stored sensitivity is shown
        // unchanged.
        if (isModeWizard) {
            // Upon entering the Mode Wizard, apply the default audio sensitivity to the mode rule.
            rule.setAudioSensitivity(rule.getDefaultAudioSensitivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        setupAudioSeekBar(view);

        mButtonRestoreDefaults = (ArloButton) view.findViewById(R.id.mode_wizard_audio_restore_defaults_button);
        if (isModeWizard) {
            mButtonRestoreDefaults.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rule.setAudioSensitivity(rule.getDefaultAudioSensitivity());
                    // Maps the value back to progress, for example min 1 and default 5 give
                    // progress 4.
                    mSeekBarAudio.setProgress(rule.getAudioSensitivity() - rule.getMinAudioSensitivity());
                    setStartTriggerSensitivity(rule.getAudioSensitivity());
                }
            });
        } else {
            mButtonRestoreDefaults.setVisibility(View.GONE);
        }


        return view;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,null,null,
                null, R.layout.mode_wizard_audio, null, new SetupField[0]);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        // Commands are matched by their text; Save only appears in the header for alert settings.
        if(getBackString().equals(cmd)){
            getActivity().onBackPressed();
        }else if (cmd.equals(getNextString())) {
            Bundle args = getDefaultBundle();

            // A trigger device with a gateway goes to the action screen, and one without goes to
            // the action-device screen; both receive location, action device id and wizard flag.
            if (rule.getTriggerDevice().hasGateway()) {
                startNextFragment(new SupportFragmentKlassBundle(args, ModeWizardActionFragment.class));
            }else{
                startNextFragment(new SupportFragmentKlassBundle(args, ModeWizardActionDeviceFragment.class));
            }
        }else if(cmd.equals(getSaveString())) {
            sendUpdatedOverriddenRule();
        }
    }

    @Override
    public void setupHeader(View view) {
        View bar = view.findViewById(R.id.mode_wizard_audio_bar);

        if (bar == null) {
            return;
        }

        // Stays null when the screen is neither in the wizard nor in alert settings, leaving no
        // right-hand option.
        String optionRightText = null;
        if (isModeWizard) {
            optionRightText = getNextString();
        } else if (isAlertSettings) {
            optionRightText = getSaveString();
        }

        String menuOptions[] = new String[]{getBackString(),
                                getResourceString(R.string.mode_wiz_tittle_audio_settings),
                                optionRightText};

        this.bar.setup(bar, menuOptions, null, this);
    }

    private void sendUpdatedOverriddenRule() {
        // Only a RuleOverridden is sent, and its trigger device is cast to CameraInfo; any other
        // rule makes Save do nothing.
        if (rule instanceof RuleOverridden) {
            AppSingleton.getInstance().startWaitDialog(getActivity());

            ModeWizardAudioFragment callingFragment = this;
            HttpApi.getInstance().setCameraOverriddenAlertSettings((CameraInfo)rule.getTriggerDevice(),
                    (RuleOverridden)rule, (success, statusCode, message) ->
                    {
                        AppSingleton.getInstance().stopWaitDialog();
                        // The wait dialog is closed either way; on failure the error is reported
                        // and the screen stays open.
                        if (success) {
                            callingFragment.onBack();
                        } else {
                            VuezoneModel.reportUIError("", message);
                        }
                    }
            );
        }
    }

    private void setupAudioSeekBar(View view) {
        mTextViewSensitivity = (ArloTextView) view.findViewById(R.id.mode_wizard_audio_sensitivity_text);
        mSeekBarAudio = (SeekBar) view.findViewById(R.id.mode_wizard_audio_sensitivity_seekbar);

        // The bar spans the range width, for example min 1 and max 5 give progress 0 to 4.
        mSeekBarAudio.setMax(rule.getMaxAudioSensitivity() - rule.getMinAudioSensitivity());
        int audioSensitivity = rule.getAudioSensitivity();
        mSeekBarAudio.setProgress(audioSensitivity - rule.getMinAudioSensitivity());
        setStartTriggerSensitivity(audioSensitivity);
        mSeekBarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so the setProgress call in Restore Defaults also passes
                // through here and writes the same value back.
                int audioSensitivity = progress + rule.getMinAudioSensitivity();
                setStartTriggerSensitivity(audioSensitivity);
                rule.setAudioSensitivity(audioSensitivity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    void setStartTriggerSensitivity(int underValue){
        mTextViewSensitivity.setText(Integer.toString(underValue));
    }
}
