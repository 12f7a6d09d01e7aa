/*
 * Thirteen storage status values, from NotPresent through NotReady.
 */
package com.torvilor.android.devices.enums;

public enum StorageStatus
{
	NotPresent, 
	NotMounted, 	
	Mounting,
	Unmounting,
	Formatting,
	Erasing,
	Ready,
	NotPartitioned,
	NotMountable,
	NotWritable,
	IOError,
	InsufficientSpace,
	NotReady
}
