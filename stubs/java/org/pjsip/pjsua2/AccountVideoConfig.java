/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): an account's video settings.
 */
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private boolean autoShowIncoming = false;
    private boolean autoTransmitOutgoing = false;

    public void setAutoShowIncoming(boolean value) {
        autoShowIncoming = value;
    }

    public void setAutoTransmitOutgoing(boolean value) {
        autoTransmitOutgoing = value;
    }
}
