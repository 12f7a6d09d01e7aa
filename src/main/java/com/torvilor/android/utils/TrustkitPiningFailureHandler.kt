/*
 * Detects TLS handshake failures caused by a failed certificate pin check, and reports them.
 */
@file:JvmName("TrustkitPiningFailureHandler")

package com.torvilor.android.utils

import android.util.Log
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException

private const val TAG = "PiningFailureHandler"

/**
 * True only for an SSLHandshakeException whose cause is a CertificateException with a message
 * containing the phrase in any case; a null message gives false.
 */
fun isPinningException(throwable: Throwable): Boolean {
    return if (throwable is SSLHandshakeException
        && throwable.cause is CertificateException
        && throwable.cause!!.message?.contains("Pin verification failed", ignoreCase = true) == true) {
            true
    } else {
        false
    }
}

fun handlePinningException(throwable: Throwable) {
    // Goes through logException, so the error is queued if Fabric is not ready yet; the logcat
    // line appears only when logging is enabled.
    logException(throwable)
    if (FeatureAvailability.isLoggingEnabled())
        Log.e(TAG, "Pin verification failed caught", throwable)
}
