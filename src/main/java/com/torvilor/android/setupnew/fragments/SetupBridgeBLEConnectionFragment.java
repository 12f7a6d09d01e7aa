/*
 * Connects to a bridge found by the base class's BLE scan. In onCreate it clears the flow's BLE
 * timeout flag and installs a scan callback. On a match, that callback builds a BridgeGattService
 * with the bridge key, wraps it in a BLEConnection stored on the flow, and connects. Scan and
 * connection outcomes move the flow forward only while the fragment is not stopped. A failure that
 * arrives while stopped is remembered in connectionErrorEnum and replayed in onResume.
 */
package com.torvilor.android.setupnew.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.ble.BLEConnection;
import com.torvilor.android.setupnew.ble.BLEConnectionCallback;
import com.torvilor.android.setupnew.ble.BLEScannerCallback;
import com.torvilor.android.setupnew.ble.BridgeGattService;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;

public class SetupBridgeBLEConnectionFragment extends SetupBaseBLEConnectionFragment {

    private static final String TAG = SetupBridgeBLEConnectionFragment.class.getName();

    private BridgeSetupFlow bridgeSetupFlow;
    private BLEConnectionCallback mConnectionCallback;
    /**
     * True between onStop and the next onResume, and the callbacks check it before navigating.
     */
    private boolean stopped = false;
    /**
     * Holds a failure that could not be acted on while stopped, and NONE means nothing is pending.
     */
    private ConnectionErrorEnum connectionErrorEnum = ConnectionErrorEnum.NONE;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSetupFlow() instanceof BridgeSetupFlow) {
            bridgeSetupFlow = (BridgeSetupFlow) getSetupFlow();

            bridgeSetupFlow.setBridgeBLETimeout(false);

            setScannerCallback(new BLEScannerCallback() {
                @Override
                public void onScanSuccess(BluetoothDevice device) {
                    Log.d(TAG, "onScanSuccess");

                    // mConnectionCallback is assigned later in onCreate, but this runs only after
                    // a scan result, by which time it is set.
                    BridgeGattService service =
                            new BridgeGattService(mConnectionCallback,
                                    bridgeSetupFlow.getBridgeKey());
                    BLEConnection connection =
                            new BLEConnection(getContext(), device, service);

                    bridgeSetupFlow.setBleConnection(connection);
                    connection.connect();
                }

                @Override
                public void onScanFail(String reason) {
                    Log.e(TAG, "Scan failed. Reason: " + reason);
                    // Recorded first, then cleared when the fragment is active, so only failures
                    // seen while stopped survive until onResume.
                    connectionErrorEnum = ConnectionErrorEnum.SCAN_FAILED;
                    if (!stopped) {
                        connectionErrorEnum = ConnectionErrorEnum.NONE;
                        onNextClick();
                    }
                }
            });

            mConnectionCallback = new BLEConnectionCallback() {
                @Override
                public void onConnectionSuccess() {
                    Log.d(TAG, "onConnectionSuccess");
                    // A success seen while stopped is not recorded, unlike the failures.
                    if (!stopped) {
                        setupFlow.getFlowHandler().onNext();
                    }
                }

                @Override
                public void onConnectionFailure() {
                    Log.d(TAG, "onConnectionFailure");
                    connectionErrorEnum = ConnectionErrorEnum.CONNECTION_FAILED;
                    if (!stopped) {
                        connectionErrorEnum = ConnectionErrorEnum.NONE;
                        // A scan failure advances through onNextClick, but this failure advances
                        // directly through the flow handler.
                        setupFlow.getFlowHandler().onNext();
                    }
                }
            };
        } else {
            Log.e(TAG, "Cannot get BridgeSetupFlow!");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
        // Replays a failure from the stopped period: a scan failure in the background leaves
        // SCAN_FAILED, so returning clears it and calls onNextClick once.
        if(connectionErrorEnum != ConnectionErrorEnum.NONE){
            connectionErrorEnum = ConnectionErrorEnum.NONE;
            onNextClick();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }


    private enum ConnectionErrorEnum
    {
        NONE,SCAN_FAILED,CONNECTION_FAILED
    }
}
