/*
 * Callback that receives each connection state a push-to-talk session reports.
 */
package com.torvilor.android.pushtotalk;

public interface OnPTTConnectionListener {
    void onConnectionChange(IPushToTalkSession.PTT_CONNECTION_STATE connectionState);
}
