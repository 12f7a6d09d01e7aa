/*
 * Lets a device report its current power state as a PowerState.
 */
package com.torvilor.android.devices.state;

public interface PowerStateful {
    PowerState getPowerState();
}
