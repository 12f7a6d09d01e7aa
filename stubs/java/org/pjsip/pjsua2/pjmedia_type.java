/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the kinds of media in a call.
 */
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int swigValue;

    pjmedia_type(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
