/*
 * Builds the settings rows for a base station: time zone, flicker (powerline frequency), SD card
 * and USB storage. Each create method reads the device's current state through the base creator's
 * getDevice, fills a new EntryItem with localized strings, and returns it. No state is kept
 * between calls, so every call reflects the device as it is at that moment. createFlickerItem can
 * return null, so callers must check its result.
 */
package com.torvilor.android.settings.device.itemcreator;

import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.utils.TimeZoneUtils;

public class SettingsBasestationItemCreator extends SettingsDeviceItemCreator<BaseStation>
{
    public SettingsBasestationItemCreator(BaseStation device)
    {
        super(device);
    }

    public EntryItem createTimeZoneItem()
    {
        EntryItem itemTimeZone = new EntryItem(getString(R.string.base_station_settings_label_time_zone), null);
        itemTimeZone.setEnabled(true);
        itemTimeZone.setArrowVisible(true);
        // A connectivity status outside these three cases leaves the text unset and the row
        // enabled, as set above.
        switch (getDevice().getConnectivityStatus())
        {
            case online:
                String timeZone = TimeZoneUtils.getTimeZoneUi(getDevice());
                // A null result means no display name was resolved for the device's zone, so a
                // "choose" placeholder is shown instead, and the row stays tappable so the user
                // can pick one.
                if (timeZone == null)
                {
                    itemTimeZone.setText(getString(R.string.system_setup_timezone_choose_place_holder));
                }
                else
                {
                    itemTimeZone.setText(timeZone);
                }
                itemTimeZone.setEnabled(true);
                break;
            case unknown:
                itemTimeZone.setText(getString(R.string.status_getting_information));
                // Only the online case leaves the row enabled. Unknown and offline show a status
                // message in place of the zone and disable the row.
                itemTimeZone.setEnabled(false);
                break;
            case offline:
                itemTimeZone.setText(getString(R.string.status_label_offline));
                itemTimeZone.setEnabled(false);
                break;
        }
        itemTimeZone.setTextColorId(R.color.arlo_green);
        itemTimeZone.setTextMaxWidth((int)(180));
        return itemTimeZone;
    }

    @Nullable
    public EntryItem createFlickerItem()
    {
        // A null flicker version means the device reports no setting, so no row is built at all.
        if (getDevice().getflickerVersion() == null)
        {
            return null;
        }
        EntryItem item = new EntryItem(getString(R.string.bs_settings_label_flicker_adjustment), null);
        // index 0 = auto, 1 = 60hz, 2 = 50hz
        String[] strItemTitle = new String[3];

        // Only an auto-default of exactly 2 gives the auto entry the 50hz wording. Null or any
        // other value falls back to 60hz. For example, with auto-default 2 and version 0, the row
        // shows the auto label formatted with the 50hz string.
        if (getDevice().getflickerVersionAutoDefault() != null && getDevice().getflickerVersionAutoDefault() == 2)
        {//50hz
            strItemTitle[0] = getString(R.string.powerline_frequency_auto_value, getString(R.string.powerline_frequency_50hz));
        }
        else
        {//60hz
            strItemTitle[0] = getString(R.string.powerline_frequency_auto_value, getString(R.string.powerline_frequency_60hz));
        }
        strItemTitle[1] = getString(R.string.powerline_frequency_60hz);
        strItemTitle[2] = getString(R.string.powerline_frequency_50hz);

        // The version is used directly as the array index, so it must be 0, 1 or 2; any other
        // value would fall outside the array.
        item.setText(strItemTitle[getDevice().getflickerVersion()]);
        item.setTextColorId(R.color.arlo_green);
        item.setArrowVisible(true);
        return item;
    }

    public EntryItem createSdStorageItem()
    {
        EntryItem itemSdStorage = new EntryItem(getString(R.string.system_settings_sd_storage_label_sd_card), null);
        itemSdStorage.setText(getSdStorageStatus(getDevice()));
        itemSdStorage.setTextColorId(R.color.arlo_green);
        itemSdStorage.setArrowVisible(true);
        return itemSdStorage;
    }

    /**
     * Returns "enabled" only when the base station has a storage ID, a StorageInfo is found for
     * that ID and this device, its status is Ready, and the SD policy table exists with recording
     * on. A found StorageInfo with a null status gives "getting status". Every other path gives
     * "disabled".
     */
    private String getSdStorageStatus(BaseStation device)
    {
        if (device.getStorageDeviceID() != null)
        {
            StorageInfo storageInfo = StorageInfo.getStorageDeviceById(device.getStorageDeviceID(), device.getDeviceId());
            if (storageInfo != null)
            {
                if (storageInfo.getDeviceStatus() != null)
                {
                    // A Ready card with recording turned off, or with no policy table, still reads
                    // as disabled.
                    if (storageInfo.getDeviceStatus() == StorageStatus.Ready && device.getSDPolicyTable() != null && device.getSDPolicyTable().isRecordingEnabled())
                    {
                        return getString(R.string.system_settings_device_settings_sd_status_enabled);
                    }
                    else
                    {
                        return getString(R.string.system_settings_device_settings_sd_status_disabled);
                    }
                }
                else
                {
                    return getString(R.string.status_label_getting_status);
                }
            }
            else
            {
                return getString(R.string.system_settings_device_settings_sd_status_disabled);
            }
        }
        else
        {
            return getString(R.string.system_settings_device_settings_sd_status_disabled);
        }
    }

    /**
     * The USB row carries no status text; it is only a navigation entry with an arrow.
     */
    public EntryItem createUsbStorageItem()
    {
        EntryItem itemUsbStorage = new EntryItem(getString(R.string.settings_storage_title_storage_settings), null);
        itemUsbStorage.setArrowVisible(true);
        return itemUsbStorage;
    }
}
