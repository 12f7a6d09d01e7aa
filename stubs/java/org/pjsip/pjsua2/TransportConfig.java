/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): settings of a SIP transport.
 */
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port = 0;

    public long getPort() {
        return port;
    }

    public void setPort(long value) {
        port = value;
    }
}
