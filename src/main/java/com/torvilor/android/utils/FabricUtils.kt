/*
 * Reports caught exceptions to Crashlytics, holding back any that arrive before Fabric is ready
 * and sending them from the initialization success callback. In debug builds initialize skips
 * setting Fabric up. logException and sendReports both lock cachedExceptions, so an exception
 * cannot be queued while a flush is in progress. The JvmName makes these top-level functions
 * callable from Java as static methods on FabricUtils.
 */
@file:JvmName("FabricUtils")

package com.torvilor.android.utils

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import io.fabric.sdk.android.InitializationCallback
import java.util.LinkedList

private const val TAG = "FabricUtils"
// Exceptions reported before Fabric is initialized, sent once it is ready
private val cachedExceptions = LinkedList<Throwable>()

fun initialize(context: Context, isDebug: Boolean) {
    if (!isDebug) {
        val fabric = Fabric.Builder(context)
            .kits(Crashlytics())
            .initializationCallback(object : InitializationCallback<Fabric> {
                override fun success(fabric: Fabric) {
                    sendReports()
                }

                // On failure nothing is sent, and any queued exceptions stay in the list.
                override fun failure(e: Exception) {
                }
            })
            .build()

        Fabric.with(fabric)
    }
}

fun logException(throwable: Throwable) {
    synchronized(cachedExceptions) {
        // The check runs under the same lock that sendReports holds while draining the queue.
        if (Fabric.isInitialized()) {
            log(throwable)
        } else {
            // push adds at the head and pop takes from the head, so queued exceptions are sent
            // newest first: A then B are reported as B, then A.
            cachedExceptions.push(throwable)
        }
    }
}

private fun log(throwable: Throwable) {
    Crashlytics.logException(throwable)
}

private fun sendReports() {
    synchronized(cachedExceptions) {
        if (cachedExceptions.isNotEmpty()) {
            if (FeatureAvailability.isLoggingEnabled())
                Log.e(TAG, "Crashlytics initialized. Send cached exceptions.")

            while (cachedExceptions.isNotEmpty()) {
                val exception = cachedExceptions.pop()
                log(exception)
            }
        }
    }
}
