package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.setupnew.flow.CameraSetupFlow;

/**
 * Asks to put the batteries into a camera that pairs by itself once powered. The camera flow
 * looks for it meanwhile: when it is found the flow moves on by itself, otherwise Continue leads
 * to the discovery page. The flow must be a CameraSetupFlow.
 */
public class SetupCameraAddBatteryFragment extends SetupInformationalFragment {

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
        // A failed or timed out search leaves the page to the user.
        if (isSuccess) {
            ((CameraSetupFlow) setupFlow).stopDiscovery(null);
            ((CameraSetupFlow) setupFlow).setCameraSyncCallback(null);
            setupFlow.getFlowHandler().onNext();
        }
    }
}
