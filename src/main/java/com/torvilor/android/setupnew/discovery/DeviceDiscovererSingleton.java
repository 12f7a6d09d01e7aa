package com.torvilor.android.setupnew.discovery;

/**
 * The app's shared DeviceDiscoverer, so that the page which starts a discovery and the one which
 * stops it reach the same one.
 */
public class DeviceDiscovererSingleton extends DeviceDiscoverer {

    private static final DeviceDiscovererSingleton instance = new DeviceDiscovererSingleton();

    private DeviceDiscovererSingleton() {
    }

    public static DeviceDiscovererSingleton getInstance() {
        return instance;
    }
}
