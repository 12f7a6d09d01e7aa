/*
 * Opens the mode wizard screens reached from one device's motion and audio settings. Each method
 * builds a fresh Bundle holding the motion-and-audio flag set to true and the device's unique id.
 * It then passes that Bundle with the target fragment class to the parent router's startFragment.
 * The three targets are the action device wizard, the motion sensitivity wizard and the emails
 * wizard.
 */
package com.torvilor.android.settings.motionaudio;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.actiondevice.ModeWizardActionDeviceFragment;
import com.torvilor.android.modes.emails.ModeWizardEmailsFragment;
import com.torvilor.android.modes.motion.ModeWizardMotionFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.device.router.SettingsDeviceRouter;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class SettingsMotionAudioRouter extends SettingsDeviceRouter<ArloSmartDevice> {
    public SettingsMotionAudioRouter(@NonNull SettingsRouter.Navigator navigator, ArloSmartDevice device) {
        super(navigator, device);
    }

    public void toAddEvent() {
        Bundle args = new Bundle();
        // The id key is the one the settings fragment's createPresenter reads, and the flag is set
        // the same way for that fragment's action child.
        args.putBoolean("com.torvilor.android.MOTION_AND_AUDIO", true);
        args.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(args, ModeWizardActionDeviceFragment.class));
    }

    public void toMotionSensitivity() {
        Bundle args = new Bundle();
        args.putBoolean("com.torvilor.android.MOTION_AND_AUDIO", true);
        args.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(args, ModeWizardMotionFragment.class));
    }

    public void toEmails() {
        Bundle args = new Bundle();
        args.putBoolean("com.torvilor.android.MOTION_AND_AUDIO", true);
        args.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        startFragment(new SupportFragmentKlassBundle(args, ModeWizardEmailsFragment.class));
    }
}
