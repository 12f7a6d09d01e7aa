/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): one SIP header.
 */
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName;
    private String hValue;

    public String getHName() {
        return hName;
    }

    public void setHName(String value) {
        hName = value;
    }

    public String getHValue() {
        return hValue;
    }

    public void setHValue(String value) {
        hValue = value;
    }
}
