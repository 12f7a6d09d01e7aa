package com.torvilor.android.setupnew.discovery;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.BaseStationInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Looks for new devices through the cloud's locate call. The call is repeated until it returns at
 * least one device matching the parameters, or until the discovery times out; the callback then
 * gets the located base stations, or an empty set after the timeout. Only one discovery runs per
 * discoverer: starting again replaces the running one.
 */
public class DeviceDiscoverer {

    private static final String TAG = DeviceDiscoverer.class.getSimpleName();

    /**
     * Discovery gives up after two minutes, as the other setup waits do.
     */
    protected static final long DISCOVERY_TIMEOUT = 120000;
    protected static final long RETRY_INTERVAL = 5000;

    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected DiscoveryCallParameters discoveryParameters;
    protected DeviceDiscovererCallback callback;

    private AsyncTask locateTask;
    /**
     * Counts the discoveries, so that an answer to an earlier one is told apart.
     */
    private int discoveryNumber = 0;

    private final Runnable locateRunnable = this::locate;

    /**
     * Also ends a discovery whose request never answers.
     */
    protected final Runnable timeoutRunnable = () -> finishDiscovery(new HashSet<>());

    /**
     * Starts a new discovery. The callback is told on the main thread, once.
     */
    public void startDiscovery(DiscoveryCallParameters discoveryParameters, DeviceDiscovererCallback callback) {
        stopDiscovery();
        this.discoveryParameters = discoveryParameters;
        this.callback = callback;
        handler.post(locateRunnable);
        handler.postDelayed(timeoutRunnable, DISCOVERY_TIMEOUT);
    }

    /**
     * Stops the running discovery; its callback is not told anymore.
     */
    public void stopDiscovery() {
        discoveryNumber++;
        callback = null;
        handler.removeCallbacksAndMessages(null);
        if (locateTask != null) {
            locateTask.cancel(true);
            locateTask = null;
        }
    }

    private void locate() {
        if (callback == null) {
            return;
        }
        final int requestDiscoveryNumber = discoveryNumber;
        locateTask = HttpApi.getInstance().locateDevice((success, responseCode, errorMessage) -> {
            // A response for a discovery that was stopped or replaced is dropped.
            if (requestDiscoveryNumber != discoveryNumber) {
                return;
            }
            locateTask = null;
            BaseStationInfo baseStationInfo = AppSingleton.getInstance().getBaseStationInfo();
            if (success && baseStationInfo != null && baseStationInfo.getAvailableBasestations().length > 0) {
                finishDiscovery(new LinkedHashSet<>(Arrays.asList(baseStationInfo.getAvailableBasestations())));
            } else {
                Log.d(TAG, "No device located yet: " + errorMessage);
                handler.postDelayed(locateRunnable, RETRY_INTERVAL);
            }
        }, false, discoveryParameters);
    }

    protected void finishDiscovery(Set<BaseStation> baseStations) {
        DeviceDiscovererCallback finishedCallback = callback;
        stopDiscovery();
        if (finishedCallback != null) {
            finishedCallback.onDiscoveryFinished(baseStations);
        }
    }
}
