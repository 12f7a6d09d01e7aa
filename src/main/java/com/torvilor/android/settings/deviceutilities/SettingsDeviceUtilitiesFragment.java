/*
 * Settings screen listing device utilities: it looks up the device by the unique id passed in its
 * arguments and hands it to the presenter chosen by SettingsDeviceUtilitiesPresenter.forDevice.
 */
package com.torvilor.android.settings.deviceutilities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.SettingsListViewFragment;

public class SettingsDeviceUtilitiesFragment extends SettingsListViewFragment {
    public static final String TAG = "com.torvilor.android.settings.deviceutilities.SettingsDeviceUtilitiesFragment";

    @Override
    protected String[] getHeaderTexts() {
        // Back label, screen title, and no third header text.
        return new String[]{getBackString(), getString(R.string.device_settings_label_device_utilities), null};
    }

    @Override
    public SettingsPresenter createPresenter(Bundle args) {
        // Returns null when the id is missing, no non-gateway device matches it, or the device is
        // neither a camera nor a light.
        if (args != null && args.containsKey("com.torvilor.android.UNIQUE_ID")) {
            String uniqueId = args.getString("com.torvilor.android.UNIQUE_ID");
            ArloSmartDevice arloSmartDevice = DeviceUtils.getInstance().getNonGatewayDeviceByUniqueId(uniqueId);
            if (arloSmartDevice != null) {
                return SettingsDeviceUtilitiesPresenter.forDevice(arloSmartDevice);
            }
        }
        return null;
    }

    public static boolean shouldDisplay(@NonNull ArloSmartDevice device) {
        // Builds an unbound presenter only to ask whether the screen would have anything to show.
        SettingsDeviceUtilitiesPresenter presenter = SettingsDeviceUtilitiesPresenter.forDevice(device);
        return presenter != null && presenter.shouldDisplay();
    }
}
