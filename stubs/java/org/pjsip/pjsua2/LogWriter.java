/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the receiver of the
 * library's log lines, which the program subclasses.
 */
package org.pjsip.pjsua2;

public class LogWriter {

    private boolean owned = true;

    public LogWriter() {
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        owned = false;
    }

    protected void swigDirectorDisconnect() {
        delete();
    }

    public void swigReleaseOwnership() {
        owned = false;
    }

    public void swigTakeOwnership() {
        owned = true;
    }

    public void write(LogEntry entry) {
    }
}
