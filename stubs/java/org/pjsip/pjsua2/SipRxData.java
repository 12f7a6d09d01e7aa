/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a received SIP message.
 */
package org.pjsip.pjsua2;

public class SipRxData {

    private final String info;

    SipRxData(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
