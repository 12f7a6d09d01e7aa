/*
 * Lets PjSipCall report call events to its owner and read mute state from it. PjSipCall routes
 * most notifications through postWork.
 */
package com.torvilor.android.sip;

import org.pjsip.pjsua2.VideoWindow;

public interface PjSipCallHandler {
    void onCallDeleted();
    void onIncomingCall(PjSipCall call);
    void notifyCallStatus(PjSipCallStatus status);
    boolean isSpeakerOn();
    void postWork(Runnable runnable);
    boolean isOnMute();
    void onMessageReceived(String message);
    void onVideoReceived(VideoWindow videoWindow);
    void onHadNonEmptyVideoFrame();
    void onActionAcceptCall();
}
