/*
 * Contract for a push-to-talk session: start and end it, switch outgoing audio, and report
 * connecting, connected or failed to a listener.
 */
package com.torvilor.android.pushtotalk;

public interface IPushToTalkSession {
    enum PTT_CONNECTION_STATE {
        connecting,
        connected,
        failed
    }

    void startSession();

    void endSession();

    void setAudioEnabled(boolean isEnabled);

    void setConnectionListener(OnPTTConnectionListener connectionListener);

    PTT_CONNECTION_STATE getConnectionState();
}
