/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the states of one media line of a call.
 */
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_ACTIVE(1);

    private final int swigValue;

    pjsua_call_media_status(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
