/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): one log line.
 */
package org.pjsip.pjsua2;

public class LogEntry {

    private final int level;
    private final String msg;

    LogEntry(int level, String msg) {
        this.level = level;
        this.msg = msg;
    }


    public String getMsg() {
        return msg;
    }
}
