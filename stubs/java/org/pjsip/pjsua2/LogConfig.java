/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): logging settings; the writer is the one the endpoint writes log lines to.
 */
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5;
    private long consoleLevel = 4;
    private long decor = pj_log_decoration.PJ_LOG_HAS_SENDER.swigValue() | pj_log_decoration.PJ_LOG_HAS_TIME.swigValue() | pj_log_decoration.PJ_LOG_HAS_MICRO_SEC.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue();
    private LogWriter writer;

    public long getLevel() {
        return level;
    }

    public void setLevel(long value) {
        level = value;
    }

    public void setConsoleLevel(long value) {
        consoleLevel = value;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long value) {
        decor = value;
    }

    public LogWriter getWriter() {
        return writer;
    }

    public void setWriter(LogWriter value) {
        writer = value;
    }
}
