/*
 * Call and registration states; PjSipCall reports callInProgress when an outgoing call is
 * confirmed.
 */
package com.torvilor.android.sip;

public enum PjSipCallStatus {
    registration,
    registered,
    registrationFailed,
    ringing,
    calling,
    callInProgress,
    disconnected,
    none
}
