package com.torvilor.android.arlosmart.mute

import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

class MuteConfiguration {
	var startMillis = 0L
		private set
	var finishMillis = 0L
		private set

	companion object {
		const val TIME_INVALID = -1L
	}

	/**
	 * Never below TIME_INVALID: a finish 5000 ms in the past gives -1, not -5000. With the default
	 * 0/0 it is always -1, so isMuted is false.
	 */
	val timeLeft: Long
		get() {
			val now = System.currentTimeMillis()
			//Keep the value in rational range:
			return max(finishMillis - now, TIME_INVALID)
		}

	val startDate: Date
		get() = Date(startMillis)

	val finishDate: Date
		get() = Date(finishMillis)

	val isMuted: Boolean
		get() {
			return timeLeft > 0
		}

	/**
	 * Copy-on-write lets a listener add or remove itself while notifyListeners is iterating.
	 */
	private val listeners: MutableList<OnMuteConfigurationChangeListener> =
		CopyOnWriteArrayList<OnMuteConfigurationChangeListener>()

	constructor() : this(0,0)
	constructor(startMillis: Long, finishMillis: Long) {
		this.startMillis = startMillis
		this.finishMillis = finishMillis
	}

	/**
	 * Resets mute configuration to default state: `startMillis = finishMillis = 0`
	 */
	fun reset() {
		this.startMillis = 0
		this.finishMillis = 0
		notifyListeners()
	}

	/**
	 * Parses given {@code json} to set startMillis and finishMillis values.
	 */
	fun parseJsonObject(json: JSONObject) {
		//Special case of empty config:
		if (!json.has("alerts")) {
			reset()
			return
		}

		//Regular parsing:
		try {
			val muteJson = json.getJSONObject("alerts").getJSONObject("all")
			this.startMillis = muteJson.getLong("from")
			this.finishMillis = muteJson.getLong("to")
		} catch (e: JSONException) {
			// A malformed object can leave "from" updated and "to" not, and listeners are still
			// notified below.
			e.printStackTrace()
		}

		notifyListeners()
	}

	/**
	 * Generates mute configuration from current {@link #startMillis} and {@link #finishMillis} values.
	 */
	fun toJsonObject(): JSONObject {
		val muteJson = JSONObject()
		muteJson.put("from", startMillis)
		muteJson.put("to", finishMillis)

		val allJson = JSONObject()
		allJson.put("all", muteJson)

		val alertsJson = JSONObject()
		alertsJson.put("alerts", allJson)

		return alertsJson
	}

	private fun notifyListeners() {
		val listeners = this.listeners

		//Notify listeners about new configuration:
		for (listener in listeners) {
			listener.onMuteConfigurationChange(this)
		}
	}

	fun addListener(listener: OnMuteConfigurationChangeListener) {
		val listeners = this.listeners

		// Duplicates are ignored, so each listener gets one call per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener)
		}
	}

	fun removeListener(listener: OnMuteConfigurationChangeListener) {
		listeners.remove(listener)
	}
}
