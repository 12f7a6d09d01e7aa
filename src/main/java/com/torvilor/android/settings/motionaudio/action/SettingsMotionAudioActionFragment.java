/*
 * Screen that shows the action list: it reads the two device ids from its arguments, looks up both
 * devices, and asks forDevice for a matching presenter. The view methods for a message and a
 * legacy alarm item do nothing here.
 */
package com.torvilor.android.settings.motionaudio.action;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.action.ModeWizardActionView;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsChildListViewFragment;

public class SettingsMotionAudioActionFragment extends BaseSettingsChildListViewFragment implements ModeWizardActionView {

    @Override
    protected ListViewBundle getListViewBundle() {
        return new ListViewBundle(R.layout.fragment_motion_audio_action, R.id.motion_audio_action_listview);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        // The rule's device is looked up by unique id and the action device by device id, using
        // the same keys that the router's default bundle writes.
        ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(arguments.getString("com.torvilor.android.UNIQUE_ID", ""), ArloSmartDevice.class);
        ArloSmartDevice actionDevice = DeviceUtils.getInstance().getDeviceByDeviceId(arguments.getString("com.torvilor.android.ACTION_DEVICE_ID", ""), ArloSmartDevice.class);
        // Returns no presenter if either device is not found or if forDevice has no variant for
        // the pair.
        if (device != null && actionDevice != null) {
            return SettingsDeviceActionPresenter.forDevice(device, actionDevice);
        }
        return null;
    }

    /**
     * The message, legacy alarm item and listener calls are all ignored by this view.
     */
    @Override
    public void setMessage(@Nullable Spannable message) {
    }

    @Override
    public void setLegacyAlarmItem(@Nullable EntryItem legacyAlarmItem) {

    }

    @Override
    public void setLegacyAlarmActionListener(LegacyAlarmActionListener legacyAlarmActionListener) {

    }
}
