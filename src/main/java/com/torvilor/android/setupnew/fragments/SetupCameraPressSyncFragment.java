/*
 * Waits for a camera to sync with the selected base station, then moves the setup flow on. onStart
 * sends the WPS listener command to that base station, while discovery and the sync callback are
 * active only between onResume and onPause, and are also stopped on back. setupFlow is cast both
 * to CameraSetupFlow and to DeviceDiscoverySetupFlow, so it must be both.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.setupnew.flow.DeviceDiscoverySetupFlow;

public class SetupCameraPressSyncFragment extends SetupInformationalFragment implements View.OnClickListener {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((CameraSetupFlow) (setupFlow)).sendWPSListenerCommandToBaseStation(((DeviceDiscoverySetupFlow) (setupFlow)).getSelectedBaseStation(), this);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((CameraSetupFlow) (setupFlow)).startDiscovery(null);
        ((CameraSetupFlow) (setupFlow)).setCameraSyncCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CameraSetupFlow) (setupFlow)).stopDiscovery(null);
        ((CameraSetupFlow) (setupFlow)).setCameraSyncCallback(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();

        ((CameraSetupFlow) (setupFlow)).stopDiscovery(null);
        ((CameraSetupFlow) (setupFlow)).setCameraSyncCallback(null);
    }

    @Override
    public void onCameraSyncFinished(String cameraId, boolean isSuccess) {
        // Moves on whatever isSuccess says.
        setupFlow.getFlowHandler().onNext();
    }
}
