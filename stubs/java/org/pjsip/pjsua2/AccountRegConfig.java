/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): an account's registration settings.
 */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri;

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRegistrarUri(String value) {
        registrarUri = value;
    }
}
