/*
 * Receives pjsua2 log entries after PjSipApp.init installs it as the log writer. It prints each
 * message to standard output, prefixed with its tag and the current epoch milliseconds. The
 * finalize, delete and SWIG ownership overrides only print a trace line when logging is enabled,
 * then defer to the base class. write prints whether or not the logging flag is set.
 */
package com.torvilor.android.sip;

import com.torvilor.android.utils.FeatureAvailability;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/*
 * This class implements pjsua2 log writer.
 */


public class PjSipLogWriter extends LogWriter
{

    public static final String TAG = "PjSipLogWriter";

    public PjSipLogWriter() {
        super();
    }

    @Override
    protected void finalize() {
        if (FeatureAvailability.isLoggingEnabled()) {
            System.out.println(TAG + " finalize: ");
        }
        super.finalize();
    }

    @Override
    public synchronized void delete() {
        if (FeatureAvailability.isLoggingEnabled()) {
            System.out.println(TAG + " delete: ");
        }
        super.delete();

    }

    @Override
    protected void swigDirectorDisconnect() {
        if (FeatureAvailability.isLoggingEnabled()) {
            System.out.println(TAG + " swigDirectorDisconnect: ");
        }
        super.swigDirectorDisconnect();

    }

    @Override
    public void swigReleaseOwnership() {
        if (FeatureAvailability.isLoggingEnabled()) {
            System.out.println(TAG + " swigReleaseOwnership: ");
        }
        super.swigReleaseOwnership();

    }

    @Override
    public void swigTakeOwnership() {
        if (FeatureAvailability.isLoggingEnabled()) {
            System.out.println(TAG + " swigTakeOwnership: ");
        }
        super.swigTakeOwnership();

    }

    @Override
    public void write(LogEntry entry) {
        // The label is UTC because currentTimeMillis counts milliseconds since the UTC epoch. The
        // entry's own timestamp is not used here; it may already appear in the message text
        // through the time decoration set in init.
        long currTime = System.currentTimeMillis();
        System.out.println(TAG + " UTC=" + currTime + " " + entry.getMsg());
    }
}
