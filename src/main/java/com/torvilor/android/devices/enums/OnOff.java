/*
 * Two-value switch state: on or off.
 */
package com.torvilor.android.devices.enums;

public enum OnOff
{
	on,
	off

}
