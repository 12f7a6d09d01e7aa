/*
 * Stand-in for the android.net.sip SIP API, which the Android 15 API jar no longer holds: a failure of
 * a SIP operation.
 */
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
