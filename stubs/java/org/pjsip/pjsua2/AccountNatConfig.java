/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): an account's NAT traversal settings.
 */
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled = false;

    public void setIceEnabled(boolean value) {
        iceEnabled = value;
    }
}
