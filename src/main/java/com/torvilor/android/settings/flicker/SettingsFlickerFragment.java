/*
 * Settings screen listing the anti-flicker choices for one device: it resolves the device from the
 * fragment arguments and hands it to the matching flicker presenter.
 */
package com.torvilor.android.settings.flicker;

import android.os.Bundle;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.SettingsListViewFragment;

public class SettingsFlickerFragment extends SettingsListViewFragment{
    @Override
    protected String[] getHeaderTexts() {
        // Back label, screen title, and no third header text.
        return new String[] { getBackString(), getString(R.string.bs_settings_label_flicker_adjustment), null };
    }

    @Override
    public SettingsPresenter createPresenter(Bundle args) {
        // Returns null when the arguments are missing, the unique-id key is absent, no device
        // matches, or SettingsFlickerPresenter.forDevice has no presenter for the device's type.
        if (args != null && args.containsKey("com.torvilor.android.UNIQUE_ID")) {
            String uniqueId = args.getString("com.torvilor.android.UNIQUE_ID");
            GatewayArloSmartDevice device = DeviceUtils.getInstance().getGatewayArloSmartDeviceByUniqueId(uniqueId);
            if (device != null) {
                return SettingsFlickerPresenter.forDevice(device);
            }
        }

        return null;
    }
}
