/*
 * Turns an MEP lock status into localized display text for Go devices, looking up one string
 * resource per status through the given context.
 */
package com.torvilor.android.devices.go;

import android.content.Context;

import com.torvilor.android.R;
import com.torvilor.android.devices.enums.MEPStatus;

/**
 * @file GoTextUtils.java
 * @brief Text helpers for Go devices.
 */
public class GoTextUtils
{
	// *************************** public ********************************
	public static String getMEPStatusString(Context context, MEPStatus status)
	{
		// A null status gives a null string, so callers must handle a missing label.
		if(status == null)
			return null;
		switch (status)
		{
			case locked:
			{
				return context.getString(R.string.system_settings_lte_camera_apn_settings_status_locked);
			}
			case notLocked:
			{
				return context.getString(R.string.system_settings_label_info_not_locked);
			}
			case unknown:
				return context.getString(R.string.account_settings_label_unknown);
		}
		
		// Not reached for the three current constants; Java still needs a return after a switch on
		// an enum.
		return null;
	}
}
