package com.torvilor.android.utils;

/**
 * Error reported by the service or met while reading its answers; the message is the one shown to
 * the user.
 */
public class NetgearException extends Exception {

    public NetgearException(String message) {
        super(message);
    }
}
