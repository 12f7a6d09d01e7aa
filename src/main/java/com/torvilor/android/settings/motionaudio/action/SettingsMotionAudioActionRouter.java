/*
 * Opens the detail screens for the video, siren and light actions. Each one starts its fragment
 * with the same bundle, which names the rule's device and the action device.
 */
package com.torvilor.android.settings.motionaudio.action;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.light.ModeWizardLightFragment;
import com.torvilor.android.modes.record.ModeWizardRecordFragment;
import com.torvilor.android.modes.siren.ModeWizardSirenFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.device.router.SettingsDeviceRouter;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class SettingsMotionAudioActionRouter extends SettingsDeviceRouter<ArloSmartDevice> {

    /**
     * The device whose actions are edited, as opposed to the rule's device held by the superclass.
     */
    private ArloSmartDevice actionDevice;

    public SettingsMotionAudioActionRouter(@NonNull SettingsRouter.Navigator navigator, ArloSmartDevice device, ArloSmartDevice actionDevice) {
        super(navigator, device);
        this.actionDevice = actionDevice;
    }

    protected ArloSmartDevice getActionDevice() {
        return actionDevice;
    }

    /**
     * Writes a motion-and-audio flag plus the unique id of the rule's device and the device id of
     * the action device. These are the same keys that the action fragment reads from its
     * arguments.
     */
    private Bundle getDefaultBundle() {
        Bundle result = new Bundle();
        result.putBoolean("com.torvilor.android.MOTION_AND_AUDIO", true);
        result.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        result.putString("com.torvilor.android.ACTION_DEVICE_ID", getActionDevice().getDeviceId());
        return result;
    }

    public void toVideoRecordSettings() {
        startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), ModeWizardRecordFragment.class));
    }

    public void toAlarmSettings() {
        startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), ModeWizardSirenFragment.class));
    }

    public void toLightSettings() {
        startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), ModeWizardLightFragment.class));
    }
}
