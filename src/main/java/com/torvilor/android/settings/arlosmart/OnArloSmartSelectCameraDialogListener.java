package com.torvilor.android.settings.arlosmart;

import com.torvilor.android.camera.CameraInfo;

/**
 * Callbacks for back navigation and camera selection in ArloSmartSelectCameraDialogFragment.
 */
public interface OnArloSmartSelectCameraDialogListener {

    /**
     * Called for back navigation, with the dialog that raised it.
     */
    void onBackClick(ArloSmartSelectCameraDialogFragment arloSmartSelectCameraDialogFragment);

    /**
     * Called with the camera the user picked in the dialog.
     */
    void onCameraClick(ArloSmartSelectCameraDialogFragment arloSmartSelectCameraDialogFragment, CameraInfo cameraInfo);
}
