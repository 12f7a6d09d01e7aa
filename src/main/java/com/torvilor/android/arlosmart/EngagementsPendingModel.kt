/*
 * Holds a pending flag per engagement, built from a JSON object whose keys are matched to
 * Engagement constants; unknown keys are dropped.
 */
package com.torvilor.android.arlosmart

import org.json.JSONObject

class EngagementsPendingModel(json: JSONObject) {

    private val engagements = HashMap<Engagement, Boolean>()

    init {
        json.keys().asSequence()
                .map { Engagement.fromParameterName(it) }
                .filterNotNull()
                .map { it to json.optBoolean(it.parameterName) }
                .forEach { engagements[it.first] = it.second }
    }

    /**
     * Separates a key that never appeared from one stored as false, which get reports alike.
     */
    fun has(engagement: Engagement): Boolean {
        return engagements.containsKey(engagement)
    }

    operator fun get(engagement: Engagement): Boolean {
        return engagements[engagement] ?: false
    }

    operator fun set(engagement: Engagement, pending: Boolean) {
        engagements[engagement] = pending
    }
}
