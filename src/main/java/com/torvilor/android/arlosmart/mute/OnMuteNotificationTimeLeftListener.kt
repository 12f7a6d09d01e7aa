/*
 * Receives the remaining mute time in milliseconds, together with the configuration it belongs to.
 */
package com.torvilor.android.arlosmart.mute

interface OnMuteNotificationTimeLeftListener {
	fun onMuteNotificationTimeLeftChange(configuration: MuteConfiguration, millisLeft: Long)
}
