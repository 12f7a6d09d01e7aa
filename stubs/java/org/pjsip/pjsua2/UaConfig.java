/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): user agent settings.
 */
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent;

    public void setUserAgent(String value) {
        userAgent = value;
    }
}
