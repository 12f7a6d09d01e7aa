/*
 * Three MEP status values: locked, notLocked and unknown.
 */
package com.torvilor.android.devices.enums;

public enum MEPStatus
{
	locked, notLocked, unknown
}
