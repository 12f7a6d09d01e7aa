/*
 * Turns JSON responses into gateways, geofenced unique ids, active modes and schedules, and mode
 * definitions. These match the types of GatewayCreator's fields. Each method catches
 * JSONException, logs it and returns what it had gathered before the error. Malformed input
 * therefore gives a partial or empty result instead of an exception.
 */
package com.torvilor.android.arlosmart.widget.client

import com.torvilor.android.arlosmart.widget.model.ActiveAutomation
import com.torvilor.android.arlosmart.widget.model.ActiveMode
import com.torvilor.android.arlosmart.widget.model.ActiveSchedule
import com.torvilor.android.arlosmart.widget.model.DefinitionAutomation
import com.torvilor.android.arlosmart.widget.model.Gateway
import com.torvilor.android.logger.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GatewayParser {

    fun parseGateways(json: JSONObject): List<Gateway> {
        val response = mutableListOf<Gateway>()
        try {
            // A missing "baseStationIds" key throws right away, so the method returns an empty
            // list.
            val baseStationIds = json.getJSONArray("baseStationIds")
            for (i in 0 until baseStationIds.length()) {
                val baseStation = baseStationIds.getJSONObject(i)
                // If "uniqueId" or "name" is missing, the loop stops here; gateways parsed before
                // this one are still returned.
                val uniqueId = baseStation.getString("uniqueId")
                val name = baseStation.getString("name")
                val gateway = Gateway(uniqueId, name)
                response.add(gateway)
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message)
        }
        return response
    }

    fun parseLocations(json: JSONArray): Set<String> {
        // The linked set removes duplicate ids across locations and keeps the order they were
        // first seen.
        val response = LinkedHashSet<String>()
        try {
            for (i in 0 until json.length()) {
                val locationData = json.getJSONObject(i)
                // Entries are skipped unless both keys are present and "geoEnabled" is true, so
                // disabled locations add no ids.
                if (!locationData.has("geoEnabled") || !locationData.has("uniqueIds") || !locationData.getBoolean("geoEnabled")) {
                    continue
                }

                val uniqueIds = locationData.getJSONArray("uniqueIds")
                for (u in 0 until uniqueIds.length()) {
                    val uniqueId = uniqueIds.getString(u)
                    response.add(uniqueId)
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message)
        }
        return response
    }

    /**
     * Flattens each entry's id lists into one list per kind. For example,
     * {"uniqueId":"A","activeModes":["m1","m2"]} gives two ActiveMode objects, from "m1" and "m2",
     * each paired with "A".
     */
    fun parseActiveAutomation(json: JSONArray): ActiveAutomation {
        val activeModes = mutableListOf<ActiveMode>()
        val activeSchedules = mutableListOf<ActiveSchedule>()
        try {
            for (i in 0 until json.length()) {
                val activeAutomation = json.getJSONObject(i)
                // Entries without a uniqueId are skipped, since their modes could not be tied to a
                // gateway.
                if (!activeAutomation.has("uniqueId")) {
                    continue
                }
                val uniqueId = activeAutomation.getString("uniqueId")

                if (activeAutomation.has("activeModes")) {
                    val modes = activeAutomation.getJSONArray("activeModes")
                    if (modes != null) {
                        for (j in 0 until modes.length()) {
                            val modeId = modes.getString(j)
                            val activeMode = ActiveMode(modeId, uniqueId)
                            activeModes.add(activeMode)
                        }
                    }
                }
                if (activeAutomation.has("activeSchedules")) {
                    val schedules = activeAutomation.getJSONArray("activeSchedules")
                    if (schedules != null) {
                        for (l in 0 until schedules.length()) {
                            val scheduleId = schedules.getString(l)
                            val activeSchedule = ActiveSchedule(scheduleId, uniqueId)
                            activeSchedules.add(activeSchedule)
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message)
        }
        // Always returns an object, with empty lists if nothing was parsed.
        return ActiveAutomation(activeModes, activeSchedules)
    }

    /**
     * Goes through every top-level key and collects the modes of each definition into one flat
     * list. If a key's value is not an object, a JSONException stops the whole scan.
     */
    fun parseDefinitions(json: JSONObject): List<DefinitionAutomation> {
        val result = mutableListOf<DefinitionAutomation>()
        try {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val automationDefinition = json.getJSONObject(key)
                if (!automationDefinition.has("modes")) {
                    continue
                }
                val modes = automationDefinition.getJSONArray("modes")
                for (i in 0 until modes.length()) {
                    val mode = modes.getJSONObject(i)
                    // Modes without an id are skipped. A mode with an id but without a name or
                    // type throws, and that ends parsing of all the remaining modes.
                    if (!mode.has("id")) {
                        continue
                    }
                    val modeId = mode.getString("id")
                    val modeName = mode.getString("name")
                    val modeType = mode.getString("type")
                    result.add(DefinitionAutomation(modeId, modeName, modeType))
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message)
        }
        return result
    }

    companion object {

        /**
         * Used as the log tag by every error handler above.
         */
        val TAG = GatewayParser::class.java.simpleName
    }
}
