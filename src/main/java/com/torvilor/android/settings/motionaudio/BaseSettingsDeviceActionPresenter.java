/*
 * Extends the motion-and-audio presenter with a second device, the one a rule acts on, and packs
 * both devices' ids into a Bundle for the next screen. The Bundle keys are the ones
 * SettingsMotionAudioArguments.parse reads back.
 */
package com.torvilor.android.settings.motionaudio;

import android.os.Bundle;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.base.view.SettingsView;

public class BaseSettingsDeviceActionPresenter<T extends ArloSmartDevice, A extends ArloSmartDevice, V extends SettingsView>
        extends BaseSettingsMotionAudioPresenter<T, V> {
    private A actionDevice;
    private DeviceCapabilities actionCapabilities;

    public BaseSettingsDeviceActionPresenter(T device, A actionDevice) {
        super(device);
        this.actionDevice = actionDevice;
        this.actionCapabilities = actionDevice.getDeviceCapabilities();
    }

    protected A getActionDevice() {
        return this.actionDevice;
    }

    protected DeviceCapabilities getActionCapabilities() {
        return this.actionCapabilities;
    }

    protected Bundle getDefaultBundle() {
        Bundle b = new Bundle();
        // Without this flag set to true, SettingsMotionAudioArguments.parse returns false and
        // resolves no devices.
        b.putBoolean("com.torvilor.android.MOTION_AND_AUDIO", true);
        b.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
        // The source device goes in by unique id but the action device by device id, matching the
        // two different lookups in parse.
        b.putString("com.torvilor.android.ACTION_DEVICE_ID", getActionDevice().getDeviceId());
        return b;
    }
}
