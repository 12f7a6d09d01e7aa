/*
 * Wizard presenter for the motion step. In wizard mode it labels the bar action "next", and its
 * action chooses the following screen. It opens the audio step when the audio trigger is on but
 * the camera has no audio detection enabled. Otherwise it opens the action screen for devices with
 * a gateway, and the action-device screen for the rest. Editing zones opens the zone editor for
 * the trigger device.
 */
package com.torvilor.android.modes.motion;

import android.os.Bundle;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardAudioFragment;
import com.torvilor.android.modes.action.ModeWizardActionFragment;
import com.torvilor.android.modes.actiondevice.ModeWizardActionDeviceFragment;
import com.torvilor.android.settings.activityzones.view.SettingsActivityZonesFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class ModeWizardMotionRulePresenter extends ModeWizardMotionPresenter {

    public ModeWizardMotionRulePresenter(ModeWizardArguments arguments) {
        super(arguments);
    }

    @Override
    public void bind(ModeWizardMotionView view) {
        super.bind(view);
        if (isModeWizard()) {
            getView().setBarActionText(getString(R.string.activity_next));
        }
    }

    @Override
    public void onAction() {
        SettingsRouter.Navigator navigator = getView().getNavigator();

        Bundle arguments = getDefaultBundle();
        // Example: an audio trigger on a camera whose audio detection is off leads to the audio
        // step, even when the device has a gateway.
        if (getRule().getTriggerEnabled(BaseRule.TriggerProxyType.audio)
                && !ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(getRule().getTriggerDevice())) {
            navigator.startFragment(new SupportFragmentKlassBundle(arguments, ModeWizardAudioFragment.class));
        } else if (getRule().getTriggerDevice().hasGateway()) {
            navigator.startFragment(new SupportFragmentKlassBundle(arguments, ModeWizardActionFragment.class));
        } else {
            // Only this branch adds the wizard flag to the bundle.
            arguments.putBoolean("com.torvilor.android.MODE_WIZARD", true);
            navigator.startFragment(new SupportFragmentKlassBundle(arguments, ModeWizardActionDeviceFragment.class));
        }
    }

    @Override
    public void onActivityZoneEditClicked() {
        getView().getNavigator().startFragment(SettingsActivityZonesFragment.bundleForDevice(getTriggerDevice()));
    }
}
