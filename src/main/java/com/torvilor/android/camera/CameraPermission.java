/*
 * Declares thirteen argument-free boolean checks for camera actions: play or pause, six library
 * operations, configuration, lighting, privacy mode, snapshot, recording and talk.
 */
package com.torvilor.android.camera;

/**
 * Special permission interface for each action with camera.
 *
 */
public interface CameraPermission {
    boolean canPlayPause();
    boolean canLibDownload();
    boolean canLibShare();
    boolean canLibDelete();
    boolean canLibFilter();
    boolean canLibPlayBack();
    boolean canLibFavorite();
    boolean canConfig();
    boolean canAdjustLighting();
    boolean canAdjustPrivacyMode();
    boolean canSnapshot();
    boolean canRecord();
    boolean canTalk();
}
