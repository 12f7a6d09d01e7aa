/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a call state change.
 */
package org.pjsip.pjsua2;

public class OnCallStateParam {

    private final SipEvent e;

    OnCallStateParam(SipEvent e) {
        this.e = e;
    }

    public SipEvent getE() {
        return e;
    }
}
