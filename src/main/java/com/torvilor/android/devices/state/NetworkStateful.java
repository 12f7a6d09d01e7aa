/*
 * Lets a device report its current network state as a NetworkState.
 */
package com.torvilor.android.devices.state;

public interface NetworkStateful {
    NetworkState getNetworkState();
}
