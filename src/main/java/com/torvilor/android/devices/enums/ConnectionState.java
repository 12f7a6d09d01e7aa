/*
 * Six connection state values, including two thermal shutdown states.
 */
package com.torvilor.android.devices.enums;

public enum ConnectionState
{
	
	connecting, 
	available, 
    batteryCritical, 
	unavailable, 
    thermalShutdownHot, 
    thermalShutdownCold

}
