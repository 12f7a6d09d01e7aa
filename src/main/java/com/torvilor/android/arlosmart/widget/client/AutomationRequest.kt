/*
 * Builds the gateway list from a chain of async calls. It first fetches base stations, then
 * locations, and then, when locations don't match, active automations and definitions. Each
 * success handler starts the next call, and its parsed piece is stored in one shared
 * GatewayCreator, whose create() builds the final list. Any step's failure goes straight to the
 * caller through TransactionProcessor. A null response body ends the chain without calling the
 * caller at all.
 */
package com.torvilor.android.arlosmart.widget.client

import com.torvilor.android.arlosmart.widget.model.Gateway
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.processor.OnResultProcessor
import com.torvilor.android.utils.extension.date.contentEquals
import org.json.JSONArray
import org.json.JSONObject

class AutomationRequest(callback: OnResultProcessor<List<Gateway>>) : Request<List<Gateway>>(callback) {

    /**
     * Lazily created and shared by all steps, so every handler adds its piece to the same object
     * before create() runs.
     */
    private val gatewaysCreator by lazy { GatewayCreator() }

    val gatewayParser by lazy { GatewayParser() }

    override fun execute() {
        fetchBaseStations()
    }

    private fun fetchBaseStations() {
        HttpApi.getInstance().getGateways(object : TransactionProcessor<JSONObject>(callback) {
            override fun onSuccess(result: JSONObject?) {
                result?.let {
                    val gateways = gatewayParser.parseGateways(it)
                    // Unique ids are kept as a set, so duplicates collapse. The set is used to
                    // check locations and to scope the definitions request.
                    val baseIds = gateways.map { it.uniqueId }.toSet()
                    gatewaysCreator.gateways = gateways
                    fetchLocations(baseIds)
                }
            }
        })
    }

    private fun fetchLocations(baseIds: Set<String>) {
        HttpApi.getInstance().getLocations(object : TransactionProcessor<JSONArray>(callback) {
            override fun onSuccess(result: JSONArray?) {
                result?.let {
                    val locations = gatewayParser.parseLocations(it)
                    gatewaysCreator.locations = locations
                    // When the location data matches the base id set, the list is built now, and
                    // the active-mode and definition fetches are skipped.
                    if (locations.contentEquals(baseIds)!!) {
                        callback.onSuccess(gatewaysCreator.create())
                    } else {
                        fetchActiveModes(baseIds)
                    }
                }
            }
        })
    }

    private fun fetchActiveModes(baseIds: Set<String>) {
        HttpApi.getInstance().getActiveAutomations(object : TransactionProcessor<JSONArray>(callback) {
            override fun onSuccess(result: JSONArray?) {
                result?.let {
                    val activeAutomations = gatewayParser.parseActiveAutomation(it)
                    // This is stored before definitions are requested, so create() in the next
                    // step sees it.
                    gatewaysCreator.activeAutomation = activeAutomations
                    fetchDefinitions(baseIds)
                }
            }
        })
    }

    private fun fetchDefinitions(baseIds: Set<String>) {
        HttpApi.getInstance().getDefinitions(object : TransactionProcessor<JSONObject>(callback) {
            override fun onSuccess(result: JSONObject?) {
                result?.let {
                    val definitions = gatewayParser.parseDefinitions(it)
                    gatewaysCreator.definitionModes = definitions
                    // Last step: gateways, locations, active automations and definitions have all
                    // been stored in the creator.
                    callback.onSuccess(gatewaysCreator.create())
                }
            }
        }, baseIds)
    }

    /**
     * Wraps each step's handler so that every failure code and error goes to the request's
     * callback. Subclasses only supply onSuccess.
     */
    abstract class TransactionProcessor<T>(val callback: OnResultProcessor<List<Gateway>>) : OnResultProcessor<T> {
        override fun onFailure(code: Int, error: String?) {
            callback.onFailure(code, error)
        }
    }

}
