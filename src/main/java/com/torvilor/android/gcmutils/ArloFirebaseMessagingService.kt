/*
 * Handles Firebase Cloud Messaging callbacks. Each data payload goes first to Swrve's push
 * handler, and only reaches MessageReceivingUtils if Swrve does not handle it. New registration
 * tokens are passed on to FCMUtils.
 */
package com.torvilor.android.gcmutils

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torvilor.android.utils.FeatureAvailability
import com.swrve.sdk.SwrvePushServiceDefault

class ArloFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Handle data payload of FCM messages.
        if (!SwrvePushServiceDefault.handle(this, remoteMessage?.data)) {
            // If the message was not handled by Swrve, continue with normal handling.

            remoteMessage?.let { onPushNotificationReceived(it) }
        }
    }

    override fun onNewToken(newToken: String?) {
        super.onNewToken(newToken)

        if (FeatureAvailability.isLoggingEnabled()) Log.d(TAG, "onNewToken: $newToken")

        // A null token is dropped, and FCMUtils is not told about it.
        newToken?.also { FCMUtils.onNewTokenGenerated(it) }
    }

    private fun onPushNotificationReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data != null) {
            // Each data key and value is logged only when logging is enabled; processing goes
            // ahead either way.
            if (FeatureAvailability.isLoggingEnabled())
                for (key in remoteMessage.data.keys) {
                    Log.d(TAG, key + ": " + remoteMessage.data[key])
                }

            // Passes null as the second argument, and the application context rather than the
            // service itself.
            MessageReceivingUtils.processNotification(remoteMessage.data, null, applicationContext)
        }
    }

    companion object {
        val TAG: String? = ArloFirebaseMessagingService::class.qualifiedName
    }
}
