/*
 * Keeps a mute banner's text and visibility in step with a mute configuration. A refresh runs at
 * construction and on each assignment to suppressed. It posts its work to the banner's queue, so
 * the configuration is read when that work runs, not when refresh is called.
 */
package com.torvilor.android.widget.notification

import android.view.View

import com.torvilor.android.arlosmart.mute.MuteConfiguration

class MuteNotificationController(private val muteConfiguration: MuteConfiguration,
                                 private val muteNotificationBanner: MuteNotificationBanner) {

    var suppressed: Boolean = false
        set(value) {
            // The new value is stored before refresh so that the posted block sees it.
            field = value
            refresh()
        }

    init {
        refresh()
    }

    // Updates the banner on the UI thread; it is shown only while muted and not suppressed.
    fun refresh() {
        muteNotificationBanner.post {
            if (muteConfiguration.isMuted) {
                // The date is only written while muted, so finishDate is not read otherwise.
                muteNotificationBanner.setNotificationDueDate(muteConfiguration.finishDate)
            }
            // For example, muted with suppressed true gives GONE, and not muted gives GONE
            // whatever suppressed is.
            muteNotificationBanner.visibility = if (!suppressed && muteConfiguration.isMuted) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
