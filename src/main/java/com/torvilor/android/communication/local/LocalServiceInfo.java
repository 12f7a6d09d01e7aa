/*
 * Holds one discovered service's type, IPv4 address, port, name and device ID, set in the
 * constructor and only read afterwards. Also maps a LocalServiceType to the service type prefix
 * that JMDNSDiscoveryHelper completes by appending "local.".
 */
package com.torvilor.android.communication.local;

import java.net.InetAddress;

/**
 * Service info holder.
 */
public class LocalServiceInfo {

    public static final String SERVICE_TYPE_COMMAND = "_arlo-cmd._tcp.";
    public static final String SERVICE_TYPE_VIDEO = "_arlo-video._tcp.";

    public enum LocalServiceType {
        command, video
    }

    /**
     * command yields SERVICE_TYPE_COMMAND and video yields SERVICE_TYPE_VIDEO; with "local."
     * appended, the helper listens for SERVICE_TYPE_VIDEO followed by local. for a video lookup.
     */
    public static String getServiceTypeString(LocalServiceType type, boolean hasCamera) {
        switch (type) {
            case command:
                return SERVICE_TYPE_COMMAND;
            case video:
                return SERVICE_TYPE_VIDEO;
        }
        return SERVICE_TYPE_COMMAND;
    }


    private LocalServiceType type;

    private InetAddress address;

    private int port;

    private String name;

    private String deviceId;

    public LocalServiceInfo(LocalServiceType type, InetAddress address, int port, String name, String deviceId) {
        this.type = type;
        this.address = address;
        this.port = port;
        this.name = name;
        this.deviceId = deviceId;
    }


    public LocalServiceType getType() {
        return type;
    }

    public InetAddress getInetAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
