/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): one digest credential.
 */
package org.pjsip.pjsua2;

/**
 * Kept with the account's settings; a SIP server stand-in (SipNetwork) checks the user and the
 * plain-text password.
 */
public class AuthCredInfo {
    private final String scheme;
    private final String realm;
    private final String username;
    private final int dataType;
    private final String data;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    String getUsername() {
        return username;
    }

    String getData() {
        return data;
    }
}
