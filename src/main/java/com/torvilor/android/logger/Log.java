package com.torvilor.android.logger;

/**
 * Static logging facade used throughout the app in place of android.util.Log. Every call is
 * handed to one LogNode, which prints to the system log.
 */
public class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Prints to the system log; a throwable is printed as its stack trace after the message.
     */
    private static final LogNode logNode = (priority, tag, msg, tr) -> {
        String text = msg;
        if (tr != null) {
            text = (msg == null ? "" : msg) + "\n" + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag, text == null ? "null" : text);
    };

    private static void println(int priority, String tag, String msg, Throwable tr) {
        logNode.println(priority, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        println(DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        println(INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        println(INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        println(WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        println(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(ERROR, tag, msg, tr);
    }
}
