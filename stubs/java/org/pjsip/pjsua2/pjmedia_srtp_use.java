/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): whether a call's media uses SRTP.
 */
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
    PJMEDIA_SRTP_DISABLED(0),
    PJMEDIA_SRTP_OPTIONAL(1),
    PJMEDIA_SRTP_MANDATORY(2);

    private final int swigValue;

    pjmedia_srtp_use(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
