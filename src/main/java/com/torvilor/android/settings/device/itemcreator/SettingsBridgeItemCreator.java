/*
 * Builds the settings rows for a bridge: time zone, Wi-Fi and flicker. It follows the same pattern
 * as the base station creator, where each call reads the bridge's current state and returns a new
 * EntryItem. Readiness of the time zone row is judged from whether an Olson zone is present rather
 * than from connectivity. createFlickerItem can return null.
 */
package com.torvilor.android.settings.device.itemcreator;

import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.TimeZoneUtils;

public class SettingsBridgeItemCreator extends SettingsDeviceItemCreator<BridgeInfo>
{
    public SettingsBridgeItemCreator(BridgeInfo device)
    {
        super(device);
    }

    public EntryItem createTimeZoneItem()
    {
        EntryItem itemTimeZone = new EntryItem(getString(R.string.base_station_settings_label_time_zone), null);
        itemTimeZone.setEnabled(true);
        itemTimeZone.setArrowVisible(true);
        itemTimeZone.setTextColorId(R.color.arlo_green);
        itemTimeZone.setTextMaxWidth((int)(180));
        // A missing Olson zone is treated as "not yet loaded": the row shows a getting-information
        // message and is disabled.
        if (getDevice().getOlsonTimeZone() == null)
        {
            itemTimeZone.setText(getString(R.string.status_getting_information));
            itemTimeZone.setEnabled(false);
        }
        else
        {
            // The device's Olson zone is matched against known zones by containment. When no match
            // is found, a placeholder is shown but the row stays enabled, so the user can choose a
            // zone.
            NetgearTimeZone tz = TimeZoneUtils.findNetgearTimeZoneContains(getDevice().getOlsonTimeZone());
            if (tz != null)
            {
                itemTimeZone.setText(tz.getUi());
            }
            else
            {
                itemTimeZone.setText(getString(R.string.system_setup_timezone_choose_place_holder));
            }
            itemTimeZone.setEnabled(true);
        }
        return itemTimeZone;
    }

    public EntryItem createWifiItem()
    {
        EntryItem itemWifi = new EntryItem(getString(R.string.system_settings_device_settings_label_wifi), null);
        itemWifi.setArrowVisible(true);
        itemWifi.setEnabled(true);
        // The current network SSID is shown as a subtitle under the label, not as the right-hand
        // text used by the other rows.
        itemWifi.setSubtitle(getDevice().getSSID());
        return itemWifi;
    }

    @Nullable
    public EntryItem createFlickerItem()
    {
        // As with the base station, a null flicker version produces no row.
        if (getDevice().getflickerVersion() == null)
        {
            return null;
        }
        EntryItem item = new EntryItem(getString(R.string.bs_settings_label_flicker_adjustment), null);
        // index 0 = auto, 1 = 60hz, 2 = 50hz
        String[] strItemTitle = new String[3];

        // Only an auto-default of 2 labels the auto entry with 50hz; null or any other value
        // labels it 60hz.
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

        // The version indexes the three labels directly, so only 0, 1 or 2 fit the array.
        item.setText(strItemTitle[getDevice().getflickerVersion()]);
        item.setTextColorId(R.color.arlo_green);
        item.setArrowVisible(true);
        return item;
    }
}
