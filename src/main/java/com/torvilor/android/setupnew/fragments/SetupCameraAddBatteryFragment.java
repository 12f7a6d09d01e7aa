package com.torvilor.android.setupnew.fragments;

/**
 * Asks to put the batteries into a camera that pairs by itself once powered. The camera flow
 * looks for it meanwhile, as on the discovery page: when it is found the flow moves on by itself,
 * otherwise Continue leads to the discovery page. The flow must be a CameraSetupFlow.
 */
public class SetupCameraAddBatteryFragment extends SetupCameraDiscoveryFragment {

    @Override
    public void onCameraSyncFinished(String cameraId, boolean isSuccess) {
        // A failed or timed out search leaves the page to the user.
        if (isSuccess) {
            super.onCameraSyncFinished(cameraId, true);
        }
    }
}
