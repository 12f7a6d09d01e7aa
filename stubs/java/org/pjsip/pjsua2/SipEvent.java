/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the event behind a call
 * state change.
 */
package org.pjsip.pjsua2;

public class SipEvent {

    private final String type;

    SipEvent(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
