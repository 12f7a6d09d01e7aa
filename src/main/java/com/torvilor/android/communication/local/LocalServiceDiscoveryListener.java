package com.torvilor.android.communication.local;

/**
 * Listener for service discovery.
 */
public interface LocalServiceDiscoveryListener {

    /**
     * Called when service has been successfully discovered on the network.
     * @param serviceInfo info of discovered service
     */
    void onServiceDiscovered(LocalServiceInfo serviceInfo);

    /**
     * Called when discovery failed and the service cannot be discovered.
     */
    void onServiceDiscoveryFailed();
}
