/*
 * Runs device discovery while the screen is resumed and moves to the next setup page when a camera
 * sync reports that it has finished. The flow is cast once in onCreate. Discovery starts in
 * onResume and stops in onPause or on back, so each return to the screen starts a new discovery
 * run.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.discovery.CameraSyncCallback;
import com.torvilor.android.setupnew.flow.DeviceDiscoverySetupFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.utils.VuezoneModel;

public class SetupDeviceDiscoveryFragment extends SetupInformationalFragment implements CameraSyncCallback {

    private DeviceDiscoverySetupFlow deviceDiscoveryFlow;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is a plain cast with no type check. A null flow stays null and the null checks
        // below skip discovery, but a flow of another type throws here.
        deviceDiscoveryFlow = (DeviceDiscoverySetupFlow)setupFlow;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(deviceDiscoveryFlow != null) {
            deviceDiscoveryFlow.startDiscovery(new OperationCallback() {
                @Override
                public void onComplete(boolean result, String errorMessage) {
                    if (!result) {
                        // When the flow gives no error text, the generic unexpected-error string
                        // is shown instead.
                        VuezoneModel.reportUIError(null, errorMessage == null ? getString(R.string.error_unexpected) : errorMessage);
                    }
                }

                @Override
                public void onLoading(boolean result) {

                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(deviceDiscoveryFlow != null) {
            deviceDiscoveryFlow.stopDiscovery(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onBackClick() {
        if(deviceDiscoveryFlow != null) {
            deviceDiscoveryFlow.stopDiscovery(null);
        }

        // Discovery is stopped before the parent handles back, so it does not keep running after
        // the user leaves. onPause will also call stopDiscovery afterwards.
        super.onBackClick();
    }

    @Override
    public void onCameraSyncFinished(String deviceId, boolean success) {
        // Every reported sync moves to the next page, whatever the value of success.
        setupFlow.getFlowHandler().onNext();
    }
}
