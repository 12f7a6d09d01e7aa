package com.torvilor.android.setupnew.fragments;

import android.os.Handler;
import android.os.Looper;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.ble.BridgeGattService;
import com.torvilor.android.setupnew.ble.BridgeWiFiConnectionCallback;
import com.torvilor.android.setupnew.discovery.DeviceDiscovererSingleton;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;

/**
 * Sends the chosen network and password to the bridge over Bluetooth and waits until the bridge
 * has joined the network and is found in the cloud by its serial number. The flow then shows the
 * naming page, or the connection failure page. The flow must be a BridgeSetupFlow.
 */
public class SetupBridgeWifiConnectionFragment extends SetupInformationalFragment implements BridgeWiFiConnectionCallback {

    private static final String TAG = SetupBridgeWifiConnectionFragment.class.getSimpleName();

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private BridgeSetupFlow bridgeSetupFlow;
    private boolean connectionStarted = false;

    @Override
    public void onStart() {
        super.onStart();
        bridgeSetupFlow = (BridgeSetupFlow) setupFlow;
        // The bridge is told only once, also when the page is shown again.
        if (!connectionStarted) {
            connectionStarted = true;
            BridgeGattService gattService = (BridgeGattService) bridgeSetupFlow.getBleConnection().getGattService();
            gattService.setWifiName(bridgeSetupFlow.getSSIDName());
            gattService.setWifiPassword(bridgeSetupFlow.getSSIDPassword());
            gattService.connectToWiFi(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceDiscovererSingleton.getInstance().stopDiscovery();
    }

    /**
     * Comes from the Bluetooth thread.
     */
    @Override
    public void onWiFiConnectionSuccess() {
        mainThreadHandler.post(() -> DeviceDiscovererSingleton.getInstance().startDiscovery(
                new DiscoveryCallParameters(bridgeSetupFlow.getSerialNumber()),
                baseStations -> {
                    if (baseStations.isEmpty()) {
                        onConnectionFinished(false);
                    } else {
                        BaseStation bridge = baseStations.iterator().next();
                        bridgeSetupFlow.setDiscoveredDevice(bridge);
                        onConnectionFinished(true);
                    }
                }));
    }

    @Override
    public void onWiFiConnectionFailure(int errorCode) {
        Log.e(TAG, "Bridge could not join the network, error " + errorCode);
        mainThreadHandler.post(() -> onConnectionFinished(false));
    }

    private void onConnectionFinished(boolean success) {
        bridgeSetupFlow.setWifiConnectionSuccess(success);
        if (isAdded()) {
            setupFlow.getFlowHandler().onNext();
        }
    }
}
