/*
 * Builds the settings rows for a light: a read-only "connected to" row that names its parent
 * device, and a dusk-to-dawn row that only navigates.
 */
package com.torvilor.android.settings.device.itemcreator;

import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.EntryItem;

public class SettingsLightItemCreator extends SettingsDeviceItemCreator<LightInfo>
{
    public SettingsLightItemCreator(LightInfo device)
    {
        super(device);
    }

    public EntryItem createConnectedToItem()
    {
        // A light with no parent gets no "connected to" row; the method returns null, so callers
        // must check for it.
        if(getDevice().getParent()==null)
        {
            return null;
        }
        EntryItem itemConnectedTo = new EntryItem(getString(R.string.chime_device_settings_connected_to), null);
        // The text is the parent's name. No arrow is set here, unlike the other rows.
        itemConnectedTo.setText(getDevice().getParent().getDeviceName());
        itemConnectedTo.setTextColorId(R.color.arlo_green);
        return itemConnectedTo;
    }

    public EntryItem createDuskToDawnItem()
    {
        EntryItem itemDuskSettings = new EntryItem(getString(R.string.lights_setting_title_dusk_to_dawn), null);
        itemDuskSettings.setArrowVisible(true);
        return itemDuskSettings;
    }
}
