/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): one codec and its priority.
 */
package org.pjsip.pjsua2;

public class CodecInfo {
    private String codecId;
    private short priority = 0;

    public String getCodecId() {
        return codecId;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short value) {
        priority = value;
    }
}
