/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): an incoming call, which
 * only a SIP server stand-in (SipNetwork) sends.
 */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {

    private final int callId;
    private final SipRxData rdata;

    OnIncomingCallParam(int callId, SipRxData rdata) {
        this.callId = callId;
        this.rdata = rdata;
    }

    public int getCallId() {
        return callId;
    }

    public SipRxData getRdata() {
        return rdata;
    }
}
