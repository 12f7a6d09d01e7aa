/*
 * Sends mute, extend, unmute and fetch requests through HttpApi and keeps the shared
 * MuteConfiguration in line with what the server accepted, which in turn notifies that
 * configuration's listeners. Each operation has a lambda form and an IAsyncResponseProcessor form
 * that adapts to it. muteFor and muteExtend only compute an absolute end time and hand it to
 * muteUntil. Failures go through MuteResultProcessor, which on a 401 re-authenticates and repeats
 * the whole operation once.
 */
package com.torvilor.android.arlosmart.mute

import com.torvilor.android.arlosmart.widget.client.CredentialAuthenticator
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.IAsyncResponseProcessor
import com.torvilor.android.communication.processor.OnResultProcessor
import kotlin.math.max
import org.json.JSONObject

class MuteNotificationClient(private val configuration: MuteConfiguration) {

	@JvmOverloads
	fun fetch(callback: (result: Boolean, message: String?) -> Unit = { _, _ -> }) {
		// The retry re-runs fetch with the wrapped callback. A null result leaves the
		// configuration untouched but is still reported as success.
		HttpApi.getInstance().getMuteConfiguration(object : MuteResultProcessor<JSONObject>(retryCallback = { fetch(it) }, callback = callback) {
			override fun onSuccess(result: JSONObject?) {
				result?.let { configuration.parseJsonObject(it) }
				callback.invoke(true, null)
			}
		})
	}

	/**
	 * Every adapter passes 0 as the code, so the numeric HTTP status never reaches
	 * IAsyncResponseProcessor callers.
	 */
	fun fetch(callback: IAsyncResponseProcessor) {
		fetch { result, message -> callback.onHttpFinished(result, 0, message) }
	}

	fun muteUntil(untilMillis: Long, callback: (result: Boolean, message: String?) -> Unit) {
		val now = System.currentTimeMillis()
		// Thrown synchronously, before any request is sent and before the callback is involved.
		if (untilMillis <= now) throw IllegalArgumentException("untilMillis should be time in future")

		//Create mute request for provided time:
		val muteConfig = MuteConfiguration(now, untilMillis)

		HttpApi.getInstance().setMuteConfiguration(muteConfig, object : MuteResultProcessor<Void>(retryCallback = { muteUntil(untilMillis, it) }, callback = callback) {
			override fun onSuccess(result: Void?) {
				//Upon successful mute we update current configuration:
				configuration.parseJsonObject(muteConfig.toJsonObject())
				callback.invoke(true, null)
			}
		})
	}

	fun muteUntil(untilMillis: Long, callback: IAsyncResponseProcessor) {
		muteUntil(untilMillis) { result, message -> callback.onHttpFinished(result, 0, message) }
	}

	fun muteFor(periodMillis: Long, callback: (result: Boolean, message: String?) -> Unit) {
		if (periodMillis <= 0) throw IllegalArgumentException("periodMillis should be a positive number, representing mute period in milliseconds")
		val untilTime = System.currentTimeMillis() + periodMillis
		muteUntil(untilTime, callback)
	}

	fun muteFor(periodMillis: Long, callback: IAsyncResponseProcessor) {
		muteFor(periodMillis) { result, message -> callback.onHttpFinished(result, 0, message) }
	}

	fun muteExtend(periodMillis: Long, callback: (result: Boolean, message: String?) -> Unit) {
		if (periodMillis <= 0) throw IllegalArgumentException("periodMillis should be a positive number, representing mute period in milliseconds")
		val now = System.currentTimeMillis()
		// Extends from the later of now and the current end. If the mute ends at now+10min,
		// extending by 5min gives now+15min. If nothing is muted, for example finishMillis is 0,
		// it gives now+5min.
		val currentMuteTill = max(now, configuration.finishMillis)
		val nextMuteTill = currentMuteTill + periodMillis
		muteUntil(nextMuteTill, callback)
	}

	fun muteExtend(periodMillis: Long, callback: IAsyncResponseProcessor) {
		muteExtend(periodMillis) { result, message -> callback.onHttpFinished(result, 0, message) }
	}

	fun unmute(callback: (result: Boolean, message: String?) -> Unit) {
		HttpApi.getInstance().clearMuteConfiguration(object : MuteResultProcessor<Void>(retryCallback = { unmute(it) }, callback = callback) {
			override fun onSuccess(result: Void?) {
				//Upon successful unmute we reset current configuration to empty one:
				configuration.reset()
				callback.invoke(true, null)
			}
		})
	}

	fun unmute(callback: IAsyncResponseProcessor) {
		unmute { result, message -> callback.onHttpFinished(result, 0, message) }
	}

	/**
	 * Subclasses supply only onSuccess. Failure handling is shared here.
	 */
	private abstract class MuteResultProcessor<T> internal constructor(
		val retryCallback: ((result: Boolean, message: String?) -> Unit) -> Unit,
		val callback: (result: Boolean, message: String?) -> Unit
	) : OnResultProcessor<T> {

		/**
		 * A 401 re-authenticates and then repeats the whole call once. The repeat's callback is
		 * marked as retried, so another 401 passes the error text to the callback, as other codes
		 * do.
		 */
		override fun onFailure(code: Int, error: String?) {
			// The Retried check allows only one re-authentication per call, so a repeated 401
			// cannot loop.
			if (code == CredentialAuthenticator.NOT_AUTHORIZED && callback !is Retried) {
				CredentialAuthenticator().authenticate { result ->
					if (result) {
						retryCallback.invoke(Retried(callback))
					} else {
						callback.invoke(false, error)
					}
				}
			} else {
				callback.invoke(false, error)
			}
		}
	}

	/**
	 * Forwards each invocation to the wrapped callback. The class itself is the marker for the
	 * retried case.
	 */
	private class Retried(callback: (result: Boolean, message: String?) -> Unit) : (Boolean, String?) -> Unit by callback
}
