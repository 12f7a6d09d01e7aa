package com.torvilor.android.setupnew.discovery;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;

import java.util.Collections;
import java.util.HashSet;

/**
 * Waits for a camera of the account, named by the parameters' device identifier (its unique id),
 * to come back after it was moved to another network. The camera is already claimed, so it is not
 * located: its base station is marked offline and pinged, and it counts as found once it is online
 * again or sends any event. The callback gets that base station, or an empty set after the timeout
 * or when no such device is known.
 */
public class CameraNetworkChangeDeviceDiscoverer extends DeviceDiscoverer implements INotificationListener {

    private static final String TAG = CameraNetworkChangeDeviceDiscoverer.class.getSimpleName();

    private BaseStation baseStation;

    private final Runnable onlineCheckRunnable = this::checkOnline;

    @Override
    public void startDiscovery(DiscoveryCallParameters discoveryParameters, DeviceDiscovererCallback callback) {
        stopDiscovery();
        this.discoveryParameters = discoveryParameters;
        this.callback = callback;

        String uniqueId = discoveryParameters != null ? discoveryParameters.getDeviceIdentifier() : null;
        baseStation = uniqueId != null ? DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, BaseStation.class) : null;
        if (baseStation == null && uniqueId != null) {
            CameraInfo camera = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, CameraInfo.class);
            baseStation = camera != null ? camera.getParentBasestation() : null;
        }
        if (baseStation == null) {
            Log.e(TAG, "No base station known for " + uniqueId);
            handler.post(() -> finishDiscovery(new HashSet<>()));
            return;
        }

        // It is offline until it answers from its new network.
        baseStation.setOnline(false);
        SseUtils.addSSEListener(this);
        SseUtils.restartPing();
        handler.postDelayed(onlineCheckRunnable, RETRY_INTERVAL);
        handler.postDelayed(timeoutRunnable, DISCOVERY_TIMEOUT);
    }

    @Override
    public void stopDiscovery() {
        SseUtils.removeSSEListener(this);
        super.stopDiscovery();
    }

    private void checkOnline() {
        if (callback == null) {
            return;
        }
        if (baseStation.isOnline()) {
            finishDiscovery(Collections.singleton(baseStation));
        } else {
            SseUtils.restartPing();
            handler.postDelayed(onlineCheckRunnable, RETRY_INTERVAL);
        }
    }

    /**
     * Any event from the base station shows that it is connected again. SSE events arrive off the
     * main thread, so the result is handed to it.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        final BaseStation station = baseStation;
        if (station != null && notification.getGatewayDevice() != null
                && station.getDeviceId().equals(notification.getGatewayDevice().getDeviceId())) {
            handler.post(() -> {
                if (callback != null && station == baseStation) {
                    finishDiscovery(Collections.singleton(station));
                }
            });
        }
    }
}
