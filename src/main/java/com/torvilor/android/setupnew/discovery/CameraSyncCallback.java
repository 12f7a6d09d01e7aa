package com.torvilor.android.setupnew.discovery;

/**
 * Told when the camera discovery of a setup flow ends. deviceId is null when the result does not
 * name a single camera.
 */
public interface CameraSyncCallback {
    void onCameraSyncFinished(String deviceId, boolean success);
}
