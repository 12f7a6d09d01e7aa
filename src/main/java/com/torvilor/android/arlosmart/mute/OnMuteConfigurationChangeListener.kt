/*
 * Callback fired whenever a MuteConfiguration's mute times are reset or parsed.
 */
package com.torvilor.android.arlosmart.mute

interface OnMuteConfigurationChangeListener {
	fun onMuteConfigurationChange(configuration: MuteConfiguration)
}
