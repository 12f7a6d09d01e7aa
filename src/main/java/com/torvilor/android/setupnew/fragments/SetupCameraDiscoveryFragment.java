package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.setupnew.flow.CameraSetupFlow;

/**
 * Waits while the camera flow looks for the new camera. The flow must be a CameraSetupFlow; it
 * keeps the result and picks the next page from it.
 */
public class SetupCameraDiscoveryFragment extends SetupInformationalFragment {

    @Override
    public void onResume() {
        super.onResume();
        ((CameraSetupFlow) setupFlow).setCameraSyncCallback(this);
        ((CameraSetupFlow) setupFlow).startDiscovery(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CameraSetupFlow) setupFlow).stopDiscovery(null);
        ((CameraSetupFlow) setupFlow).setCameraSyncCallback(null);
    }

    @Override
    public void onCameraSyncFinished(String cameraId, boolean isSuccess) {
        // Found or timed out, the flow moves on and reads the result itself.
        ((CameraSetupFlow) setupFlow).stopDiscovery(null);
        ((CameraSetupFlow) setupFlow).setCameraSyncCallback(null);
        setupFlow.getFlowHandler().onNext();
    }
}
