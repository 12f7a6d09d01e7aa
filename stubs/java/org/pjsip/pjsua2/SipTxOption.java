/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): headers added to an outgoing SIP message.
 */
package org.pjsip.pjsua2;

public class SipTxOption {
    private SipHeaderVector headers = new SipHeaderVector();

    public SipHeaderVector getHeaders() {
        return headers;
    }

    public void setHeaders(SipHeaderVector value) {
        headers = value;
    }
}
