/*
 * Tracks, per device, the hostname found by video-service discovery through JMDNSUtils, so a
 * camera can stream on the local network through its parent base station. discoverLocalVideo
 * starts one discovery for each device that needs it and has no hostname yet. Each discovery
 * result, success or failure, marks the device as finished and sends a device notification to SSE
 * listeners. getLocalStreamingHostname and isCameraReadyForLocalStreaming read the stored hostname
 * through the camera's parent base station, and readiness also depends on certificate and key
 * state from SecurityUtils. Losing WiFi stops all discovery and clears the stored hostnames.
 */
package com.torvilor.android.stream.local;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.local.JMDNSUtils;
import com.torvilor.android.communication.local.LocalServiceDiscoveryListener;
import com.torvilor.android.communication.local.LocalServiceInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.utils.FeatureAvailability;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class contains the necessary logic to prepare the device for local streaming mode (discovery, certificate
 * preparations etc).
 */

public class LocalStreamingUtils {

    public final static String TAG = LocalStreamingUtils.class.getName();

    /**
     * Lazily created shared instance; reset() drops it, so the next getInstance() builds a new one
     * with empty collections.
     */
    private static LocalStreamingUtils mInstance = null;

    /**
     * Device id to discovered hostname; an entry also stops discoverLocalVideo() from starting
     * another discovery for that device.
     */
    private ConcurrentHashMap<String, String> mapDeviceHostnames = new ConcurrentHashMap<>();
    /**
     * Device ids whose discovery has ended, either with a hostname or with a failure.
     */
    private CopyOnWriteArraySet<String> setDeviceDiscoveryFinished = new CopyOnWriteArraySet<>();

    /**
     * 554 is the well-known RTSP port.
     */
    public static final int PORT_VIDEO = 554;

    public static LocalStreamingUtils getInstance() {
        if (mInstance == null) {
            mInstance = new LocalStreamingUtils();
        }
        return mInstance;
    }

    public static void reset() {
        if (mInstance != null) {
            // Running discoveries are stopped before the instance is dropped.
            mInstance.stopDiscovery();
            mInstance = null;
        }
    }

    public LocalStreamingUtils(){
    }

    /**
     * When WiFi is lost, hostnames are forgotten, so the next available connection rediscovers
     * every device that needs it.
     */
    public void onWiFiConnectionAvailable(boolean availableConnection) {
        if (availableConnection) {
            discoverLocalVideo();
        } else {
            stopDiscovery();
            mapDeviceHostnames.clear();
        }
    }

    public void discoverLocalVideo() {
        // For example, a base station that already has a hostname in the map is skipped, even if
        // it still reports that it needs discovery.
        DeviceUtils.getInstance().getDeviceStream()
                .filter(device -> device.needLocalStreamingDiscovery()
                        && mapDeviceHostnames.get(device.getDeviceId()) == null)
                .forEach(this::discoverLocalVideo);
    }

    public void discoverLocalVideo(final ArloSmartDevice device) {
        // Skips the device if a video discovery is already running for its id, so no second
        // listener is registered.
        if(JMDNSUtils.getInstance().hasDiscoveryOn(device.getDeviceId(), LocalServiceInfo.LocalServiceType.video))
            return;
        JMDNSUtils.getInstance().startDiscovery(device.getDeviceId(), LocalServiceInfo.LocalServiceType.video, new
                LocalServiceDiscoveryListener() {
            @Override
            public void onServiceDiscovered(LocalServiceInfo serviceInfo) {
                // retrieve service hostname
                String hostname = serviceInfo.getInetAddress().getHostName();
                // InetAddress.getHostName() may return the address text when no name resolves.
                mapDeviceHostnames.put(device.getDeviceId(), hostname);
                setDeviceDiscoveryFinished.add(device.getDeviceId());
                // Notifies listeners with the local-hostname resource, so they can check readiness
                // again.
                sendDeviceLocalHostResourceNotification(device);
            }

            @Override
            public void onServiceDiscoveryFailed() {
                if(FeatureAvailability.isLoggingEnabled())
                Log.d(TAG, "jmdns service discovery failed for " + device.getDeviceId() +"; modelId: " + device.getModelId());
                // A failure also counts as finished, so isDiscoveryFinished() is true while no
                // hostname is stored.
                setDeviceDiscoveryFinished.add(device.getDeviceId());
                sendDeviceLocalHostResourceNotification(device);
            }
        });
    }

    public void stopDiscovery() {
        JMDNSUtils.getInstance().stopAll();
    }

    public void stopDiscovery(ArloSmartDevice device) {
        JMDNSUtils.getInstance().stopDiscovery(device.getDeviceId(), LocalServiceInfo.LocalServiceType.video);
    }

    /**
     * The hostname comes from the camera's parent base station, not from the camera itself. The
     * result is null if the camera is unknown, has no parent, or its parent has not been
     * discovered.
     */
    public String getLocalStreamingHostname(CameraInfo cameraInfo) {
        // get proxy device
        BaseStation proxyBaseStation = getLocalStreamingProxyBaseStationForCamera(cameraInfo.getDeviceId());
        String localHostname = null;
        if(proxyBaseStation != null && mapDeviceHostnames.get(proxyBaseStation.getDeviceId()) != null)
            localHostname = mapDeviceHostnames.get(proxyBaseStation.getDeviceId());
        return localHostname;
    }

    /**
     * A camera's local streaming proxy device is its parent base station.
     */
    private BaseStation getLocalStreamingProxyBaseStationForCamera(String deviceId) {
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(deviceId);
        return cameraInfo == null ? null : cameraInfo.getParentBasestation();
    }

    /**
     * Whether local video discovery has finished (successfully or not) for the device.
     */
    public boolean isDiscoveryFinished(ArloSmartDevice device)
    {
        return setDeviceDiscoveryFinished.contains(device.getDeviceId());
    }

    private void sendDeviceLocalHostResourceNotification(ArloSmartDevice arloSmartDevice) {
        DeviceNotification deviceNotification = new DeviceNotification();
        deviceNotification.setSmartDevice(arloSmartDevice);
        deviceNotification.setResource("com.torvilor.android.RESOURCE_LOCAL_HOST_NAME");
        SseUtils.notificateSSEListeners(deviceNotification);
    }

    public boolean isCameraReadyForLocalStreaming(String cameraId){
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(cameraId);
        if(cameraInfo != null){
            boolean ready = false;
            final BaseStation proxyBaseStation = getLocalStreamingProxyBaseStationForCamera(cameraId);
            // Every condition must hold. Because && short-circuits, SecurityUtils is asked only
            // after the camera allows local streaming and its proxy hostname is known.
            ready = cameraInfo.canStreamLocal() && getLocalStreamingHostname(cameraInfo) != null && proxyBaseStation != null
                    && !proxyBaseStation.isLoadingCertificates()
                    && SecurityUtils.getInstance().isCertificateReady(proxyBaseStation.getUniqueId())
                    && SecurityUtils.getInstance().isPKCS1PrivateKeyReady();
            return ready;
        }
        return false;
    }
}
