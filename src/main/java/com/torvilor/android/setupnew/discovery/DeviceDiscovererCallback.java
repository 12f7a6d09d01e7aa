package com.torvilor.android.setupnew.discovery;

import com.torvilor.android.camera.BaseStation;

import java.util.Set;

/**
 * Receives the devices found by a DeviceDiscoverer. An empty set means nothing was found before
 * the discovery timed out.
 */
public interface DeviceDiscovererCallback {
    void onDiscoveryFinished(Set<BaseStation> baseStations);
}
