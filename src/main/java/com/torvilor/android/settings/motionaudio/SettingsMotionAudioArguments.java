/*
 * Turns a settings Bundle into the two devices it names, resolving them through DeviceUtils. parse
 * accepts only Bundles flagged as motion-and-audio, as built by getDefaultBundle.
 */
package com.torvilor.android.settings.motionaudio;

import android.os.Bundle;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.base.Arguments;

public class SettingsMotionAudioArguments implements Arguments {
    private ArloSmartDevice device;
    private ArloSmartDevice actionDevice;

    @Override
    public boolean parse(Bundle b) {
        if(!b.getBoolean("com.torvilor.android.MOTION_AND_AUDIO", false)){
            return false;
        }

        // The source is looked up by unique id and the action device by device id; parse returns
        // true whatever the lookups find.
        this.device = DeviceUtils.getInstance().getDeviceByUniqueId(b.getString("com.torvilor.android.UNIQUE_ID", ""), ArloSmartDevice.class);
        this.actionDevice = DeviceUtils.getInstance().getDeviceByDeviceId(b.getString("com.torvilor.android.ACTION_DEVICE_ID", ""), ArloSmartDevice.class);
        return true;
    }

    public ArloSmartDevice getDevice() {
        return this.device;
    }

    public ArloSmartDevice getActionDevice() {
        return this.actionDevice;
    }

    /**
     * Returns the stored action device when it already has the requested type, otherwise looks the
     * same device id up again as that class; null when no action device was resolved.
     */
    public <V extends ArloSmartDevice> V getActionDevice(Class<V> klass) {
        if(actionDevice != null) {
            if(klass.isInstance(actionDevice)){
                return klass.cast(actionDevice);
            }

            return DeviceUtils.getInstance().getDeviceByDeviceId(actionDevice.getDeviceId(), klass);
        }
        return null;
    }
}
