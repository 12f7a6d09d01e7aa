/*
 * Four battery technology values, including not_supported and none.
 */
package com.torvilor.android.devices.enums;

public enum BatteryTech
{
	primary, 
	rechargeable, 
	not_supported, 
	none

}
