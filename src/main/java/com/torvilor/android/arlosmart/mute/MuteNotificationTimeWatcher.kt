package com.torvilor.android.arlosmart.mute

import android.os.CountDownTimer
import com.torvilor.android.utils.OnTimeLeftChangeListener
import com.torvilor.android.utils.SimpleCountDownTimer
import java.util.concurrent.TimeUnit

/**
 * Turns configuration changes into time-left reports, one at each change and one per timer tick.
 */
class MuteNotificationTimeWatcher(private val configuration: MuteConfiguration, private val listener: OnMuteNotificationTimeLeftListener) : OnTimeLeftChangeListener, OnMuteConfigurationChangeListener {

	private var timer: CountDownTimer? = null
	/**
	 * The finish the running timer counts towards. A differing configuration finish means the
	 * timer must restart.
	 */
	private var finishMillis = MuteConfiguration.TIME_INVALID

	companion object {
		/**
		 * Ticks report the time left about once per 60 000 ms.
		 */
		private const val INTERVAL_SECONDS = 1L * 60L //60 seconds
		private const val INVALID = -1L
	}

	fun start() {
		configuration.addListener(this)
		//Triggering update:
		onMuteConfigurationChange(configuration)
	}

	fun stop() {
		// Unregistering first means no configuration change can restart the timer after stop.
		configuration.removeListener(this)
		stopTimer()
	}

	private fun isTimerRunning(): Boolean {
		return timer != null
	}

	private fun startTimer() {
		finishMillis = configuration.finishMillis

		val interval = TimeUnit.SECONDS.toMillis(INTERVAL_SECONDS) //every x-seconds
		// The countdown length is the time left at this moment.
		timer = SimpleCountDownTimer(configuration.timeLeft, interval, this).start()
	}

	private fun stopTimer() {
		timer?.cancel()
		timer = null
		finishMillis = INVALID
	}

	private fun restartTimer() {
		stopTimer()
		startTimer()
	}

	private fun notifyListeners(millisLeft: Long) {
		listener.onMuteNotificationTimeLeftChange(configuration, millisLeft)
	}

	override fun onTimeLeftChange(millisLeft: Long) {
		notifyListeners(millisLeft)
	}

	override fun onMuteConfigurationChange(configuration: MuteConfiguration) {

		if (!isTimerRunning() && configuration.isMuted) {
			//Start timer to report time left periodically:
			startTimer()
			//Update listener instantly:
			notifyListeners(configuration.timeLeft)

		} else if (isTimerRunning() && !configuration.isMuted) {
			//Timer is running, but no mute is active atm:
			stopTimer()
			//Report that no time is left:
			notifyListeners(0L)

		} else if (isTimerRunning() && configuration.finishMillis != finishMillis) {
			//Timer is running, but running against old finishMillis:
			//Restarting timer to reflect new timeLeft:
			restartTimer()
			//Update listener instantly with new timeLeft:
			notifyListeners(configuration.timeLeft)
		}
	}
}
