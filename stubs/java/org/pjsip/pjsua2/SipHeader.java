/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): one SIP header.
 */
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName;
    private String hValue;

    public void setHName(String value) {
        hName = value;
    }

    public void setHValue(String value) {
        hValue = value;
    }
}
