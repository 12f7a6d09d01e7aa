/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): an account's media settings.
 */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private pjmedia_srtp_use srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;

    public void setSrtpUse(pjmedia_srtp_use value) {
        srtpUse = value;
    }
}
