/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): parameters of a call operation (make, answer, hang up).
 */
package org.pjsip.pjsua2;

public class CallOpParam {
    private final CallSetting opt = new CallSetting();
    private pjsip_status_code statusCode;
    private final SipTxOption txOption = new SipTxOption();

    public CallOpParam() {
    }

    /**
     * With useDefaultCallSetting the call setting starts at the library's defaults (one audio, one video).
     */
    public CallOpParam(boolean useDefaultCallSetting) {
        if (useDefaultCallSetting) {
            opt.setAudioCount(1);
            opt.setVideoCount(1);
        }
    }

    public CallSetting getOpt() {
        return opt;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(pjsip_status_code value) {
        statusCode = value;
    }

    public SipTxOption getTxOption() {
        return txOption;
    }
}
