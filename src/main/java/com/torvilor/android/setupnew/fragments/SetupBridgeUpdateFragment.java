/*
 * Requests a firmware update for the bridge with the flow's serial number, waits until the bridge
 * reports the target version, records the outcome on the shared BridgeUpdateFlow and advances with
 * onNextClick. A missing bridge ends as failed, and a bridge without update info ends as
 * succeeded. After the update request succeeds, a background thread polls swVersion once a second
 * for up to 600 seconds and posts onNextClick to the main thread. onBackClick sets mBackPressed
 * and interrupts that thread, so neither the request callback nor the poll advances the flow after
 * the user leaves.
 */
package com.torvilor.android.setupnew.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.setupnew.flow.BridgeUpdateFlow;

/**
 * This class is handling bridge firmware update
 *
 */

public class SetupBridgeUpdateFragment extends SetupInformationalFragment {
    static final String TAG = SetupBridgeUpdateFragment.class.getName();

    BridgeUpdateFlow mFlow;
    private Thread bridgeFWUpgradeThread = null;
    /**
     * Volatile because the main thread writes it while the request callback and the polling thread
     * read it.
     */
    private volatile boolean mBackPressed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFlow = (BridgeUpdateFlow)getSetupFlow();
        // The status is reset so an outcome from an earlier run is not reused.
        mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.None);

        startBridgeFWUpdate(mFlow.getSerialNumber());
    }

    @Override
    public void onStart() {
        super.onStart();
        setSecondaryActionTextColor(Color.BLACK);
    }

    @Override
    protected void onBackClick() {
        // Set before super.onBackClick so that a callback arriving meanwhile returns early.
        mBackPressed = true;
        super.onBackClick();

        if (bridgeFWUpgradeThread != null) {
            bridgeFWUpgradeThread.interrupt();
        }
    }

    protected void startBridgeFWUpdate(@NonNull String serialNumber) {
        // Cleared so a restarted update is not treated as backed out; any earlier polling thread
        // is interrupted and dropped.
        mBackPressed = false;
        if (bridgeFWUpgradeThread != null) {
            bridgeFWUpgradeThread.interrupt();
            bridgeFWUpgradeThread = null;
        }

        // Get the bridge object
        final BridgeInfo bridge = DeviceUtils.getInstance().getBridge(serialNumber);
        if (bridge == null) {
            Log.e(TAG, "Bridge information not found! Cannot start FW update.");
            mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateFailed);
            onNextClick();
            return;
        } else if ( bridge.getAvailableUpdateInfo() == null ) {
            // If there is no FW update available, bridge is up to date - finish with success
            Log.d(TAG, "Bridge FW already up to date! Now at version " + bridge.getSwVersion());
            mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateSucceeded);
            onNextClick();
            return;
        } else {
            // Subscribe to the bridge and start receiving notifications (including swVersion)
            bridge.setSubscribed(true);
            // Subscribing starts the notifications that update swVersion, which the poll compares
            // against the target version.
            bridge.startDiscovery();
        }

        // Get the version we are upgrading to
        final String version = bridge.getAvailableUpdateInfo().getVersion();
        Log.d(TAG, "Upgrading to FW version " + version);
        try {
            // Request for the update
            new DeviceFwUpdater(bridge).requestUpdate((success, id, errMessage) -> {
                // Once the user has backed out, the request result is ignored.
                if (mBackPressed) {
                    return;
                }
                if (success) {
                    Log.d(TAG, "Started bridge FW update...");

                    // Thread keeps trying to check if the update is complete
                    bridgeFWUpgradeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int counter = 0;
                            // Keep trying for 600 seconds
                            while (counter < 600) {
                                if (mBackPressed) {
                                    return;
                                }
                                if (bridge.getSwVersion() != null && bridge.getSwVersion().equals(version)) {
                                    Log.d(TAG, "Bridge FW Upgrade succeeded! Now at version " + bridge.getSwVersion());
                                    mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateSucceeded);
                                    new Handler(Looper.getMainLooper()).post(SetupBridgeUpdateFragment.this::onNextClick);
                                    return;
                                }

                                if ( counter % 60 == 0) {
                                    // Log to the console every minute
                                    com.torvilor.android.logger.Log.d(TAG, "Waiting for upgrade to complete...");
                                }

                                // Wait to proceed with another iteration
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // Interruption from onBackClick or a restart ends the poll
                                    // without setting any status.
                                    e.printStackTrace();
                                    return;
                                }

                                counter++;
                            }

                            // After 600 seconds without the expected version, assume failure
                            mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateFailed);
                            new Handler(Looper.getMainLooper()).post(SetupBridgeUpdateFragment.this::onNextClick);
                        }
                    });
                    bridgeFWUpgradeThread.start();

                } else {
                    Log.e(TAG, "Failed to trigger FW update. id " + id + ", errMessage " + errMessage);

                    // If there is no FW update available, bridge is up to date - finish with success
                    if ( bridge.getAvailableUpdateInfo() == null ) {
                        Log.d(TAG, "Bridge FW already up to date! Now at version " + bridge.getSwVersion());
                        mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateSucceeded);
                        onNextClick();
                        return;
                    }

                    mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateFailed);
                    onNextClick();
                }
            });
        } catch (NoFwUpdateAvailableException e) {
            // DeviceFwUpdater can throw this when no update exists, and that case counts as
            // success.
            Log.w(TAG, "No FW update found! Continuing...");
            mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateSucceeded);
            onNextClick();
        }
    }

}
