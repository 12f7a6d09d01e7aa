/*
 * Generic base for the per-device row builders. It holds one device, fixed at construction, and
 * builds the device-info and device-utilities rows that every device type shares. Subclasses read
 * state through getDevice and resolve strings through the two getString helpers, which go through
 * the application singleton, so no Context has to be passed in.
 */
package com.torvilor.android.settings.device.itemcreator;

import android.support.annotation.StringRes;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.utils.AppSingleton;

public class SettingsDeviceItemCreator<V extends ArloSmartDevice>
{
    /**
     * Assigned once in the constructor and never replaced, so every row a creator builds describes
     * the same device.
     */
    private V mDevice;

    public SettingsDeviceItemCreator(V device)
    {
        mDevice = device;
    }

    public V getDevice()
    {
        return mDevice;
    }

    public EntryItem createDeviceInfoItem(View alert)
    {
        EntryItem itemDeviceInfo = new EntryItem(getString(R.string.system_settings_device_settings_label_device_info), null);
        itemDeviceInfo.setArrowVisible(true);

        // The alert view is attached in two cases. The first is when the device itself has an
        // update, manual updating is allowed, and the user may update. The second is when the
        // device's parent has an update the user may update; the manual-update flag is not checked
        // for the parent.
        if ((getDevice().isUpdateAvailable() && getDevice().isManualUpdateAllowed() && getDevice().getPermissions().canUpdateDevice()) || (getDevice().getParent() != null && getDevice().getParent().isUpdateAvailable() && getDevice().getParent().getPermissions().canUpdateDevice()))
        {
            itemDeviceInfo.setView(alert);
        }
        return itemDeviceInfo;
    }

    public EntryItem createDeviceUtilitiesItem()
    {
        EntryItem itemDeviceUtilities = new EntryItem(getString(R.string.device_settings_label_device_utilities), null);
        itemDeviceUtilities.setArrowVisible(true);
        return itemDeviceUtilities;
    }

    protected String getString(@StringRes int resId)
    {
        return AppSingleton.getInstance().getString(resId);
    }

    /**
     * Formats the resource string with the given arguments, as used for the flicker "auto" label.
     */
    protected String getString(@StringRes int resId, Object... parameter)
    {
        return AppSingleton.getInstance().getString(resId, parameter);
    }
}
