package com.torvilor.android.logger;

/**
 * A node that receives log data.
 */
public interface LogNode {

    /**
     * Prints the log data provided.
     * @param priority The priority/type of this log message
     * @param tag The tag associated with this log message
     * @param msg The actual message to be logged
     * @param tr The throwable associated with this log message
     */
    public void println(int priority, String tag, String msg, Throwable tr);
}
