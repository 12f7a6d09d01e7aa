/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a snapshot of a call.
 */
package org.pjsip.pjsua2;

public class CallInfo {

    private final pjsip_inv_state state;
    private final String stateText;
    private final CallSetting setting;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, String stateText, CallSetting setting, CallMediaInfoVector media) {
        this.state = state;
        this.stateText = stateText;
        this.setting = setting;
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    public CallSetting getSetting() {
        return setting;
    }

    /**
     * The video streams the remote side offers: none, as no media is negotiated here.
     */
    public long getRemVideoCount() {
        return 0;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
