/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the result of a
 * registration attempt.
 */
package org.pjsip.pjsua2;

public class OnRegStateParam {

    private static final int PJSIP_ERRNO_START_PJSIP = 171000;

    private final pjsip_status_code code;
    private final String reason;

    OnRegStateParam(pjsip_status_code code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * 0 on success, else the pjsip error number that carries the status code.
     */
    public int getStatus() {
        return code == pjsip_status_code.PJSIP_SC_OK ? 0 : PJSIP_ERRNO_START_PJSIP + code.swigValue();
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
