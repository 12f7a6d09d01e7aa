/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): one media line of a call.
 */
package org.pjsip.pjsua2;

public class CallMediaInfo {

    private final pjmedia_type type;
    private final pjsua_call_media_status status;
    private final int videoIncomingWindowId;
    private VideoWindow videoWindow;

    CallMediaInfo(pjmedia_type type, pjsua_call_media_status status, int videoIncomingWindowId) {
        this.type = type;
        this.status = status;
        this.videoIncomingWindowId = videoIncomingWindowId;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }

    public int getVideoIncomingWindowId() {
        return videoIncomingWindowId;
    }

    public void setVideoWindow(VideoWindow value) {
        videoWindow = value;
    }
}
