package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.flow.BridgeUpdateFlow;
import com.torvilor.android.utils.AppSingleton;

/**
 * This class checks whether a firmware update is available for a bridge
 *
 */

public class SetupBridgeUpdateCheck extends SetupInformationalFragment {
    static final String TAG = SetupBridgeUpdateCheck.class.getName();

    BridgeUpdateFlow mFlow;
    private Thread bridgeFWCheckThread = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFlow = (BridgeUpdateFlow)getSetupFlow();
        // Reset so a result left from an earlier run is not read as this check's outcome.
        mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.None);

        // Get list of devices so we can get the bridge object
        HttpApi.getInstance().getDevices(AppSingleton.getInstance().getApplicationContext(), false, (success, id, errMessage) -> {

            if (success) {
                // once complete, we can proceed with the check for a bridge
                startBridgeFWCheckThread(mFlow.getSerialNumber());
            } else {
                Log.d(TAG, "getDevices failed! Cannot proceed with bridge FW check.");
                mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateCheckFailed);
                onNextClick();
            }

        });

    }

    @Override
    protected void onBackClick() {
        super.onBackClick();

        if (bridgeFWCheckThread != null) {
            bridgeFWCheckThread.interrupt();
        }
    }

    private void startBridgeFWCheckThread(@NonNull String serialNumber) {
        BridgeInfo bridge = DeviceUtils.getInstance().getBridge(serialNumber);
        if (bridge == null) {
            android.util.Log.d(TAG, "Cannot find bridge!");
            return;
        }

        // Remove the bridge's software version
        bridge.setSwVersion(null);

        // Subscribe to the bridge and start receiving notifications (including swVersion)
        bridge.setSubscribed(true);
        bridge.startDiscovery();

        // Keep at most one polling thread for this fragment.
        if (bridgeFWCheckThread != null) {
            bridgeFWCheckThread.interrupt();
            bridgeFWCheckThread = null;
        }

        // Start listening for SSE events. Necessary to receive the bridge swVersion
        SseUtils.startSse();

        // Polls once a second for up to 120 rounds. Only an urgent update routes to
        // FWUpdateAvailable; a non-urgent one is treated as unnecessary.
        bridgeFWCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int counter = 0;

                // Keep trying for 120 seconds
                while (counter < 120) {

                    // If no response received after 60 seconds, trigger getDevices again
                    if (counter == 60) {
                        android.util.Log.d(TAG, "60 seconds passed with no response. Triggering getDevices again...");
                        HttpApi.getInstance().getDevices(AppSingleton.getInstance().getApplicationContext(), false, (success, id, errMessage) -> {
                            if (!success) {
                                android.util.Log.d(TAG, "Triggering failed for getDevices.");
                                mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateCheckFailed);
                                onNextClick();
                            }
                        });
                    }

                    // If swVersion was set again, then SSE event has arrived
                    if (bridge.getSwVersion() != null) {

                        // Determine whether there is an available FW update for this version of firmware
                        if (bridge.isUpdateAvailable() && bridge.getAvailableUpdateInfo().isUrgent()) {
                            android.util.Log.d(TAG, "Bridge FW checked - update is available.");
                            // If urgent FW update, inform user that it's needed
                            mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateAvailable);
                            new Handler(Looper.getMainLooper()).post(SetupBridgeUpdateCheck.this::onNextClick);
                        } else {
                            if (bridge.isUpdateAvailable()) {
                                android.util.Log.d(TAG, "Bridge FW checked - non-urgent update available.");
                            } else {
                                android.util.Log.d(TAG, "Bridge FW checked - no updates available");
                            }
                            // No FW update available or not urgent - can proceed with standard bridge flow
                            mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateUnnecessary);
                            new Handler(Looper.getMainLooper()).post(SetupBridgeUpdateCheck.this::onNextClick);
                        }
                        return;
                    }


                    // Logs on rounds 0, 10, 20 and so on.
                    if (counter % 10 == 0) {
                        // Log to the console every 10 seconds
                        Log.d(TAG, "Waiting for bridge SSE message...");
                    }

                    // Wait to proceed with another iteration
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interrupted from onBackClick: leave without setting a status or
                        // advancing.
                        AppSingleton.getInstance().stopWaitDialog();
                        return;
                    }

                    counter++;

                }

                // We've waited for 120 seconds for SSE message, no response received. Timeout occurred
                android.util.Log.e(TAG, "FW Check taking longer than expected. Please retry");
                mFlow.setStatus(BridgeUpdateFlow.BridgeUpdateStatusEnum.FWUpdateCheckFailed);
                new Handler(Looper.getMainLooper()).post(SetupBridgeUpdateCheck.this::onNextClick);
            }
        });
        bridgeFWCheckThread.start();
    }

}
