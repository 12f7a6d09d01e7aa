/*
 * Assigns each gateway its current mode from the parsed fields, which must all be set before
 * calling create(). Geofenced gateways get a geofencing mode. Other gateways get a schedule mode
 * if they have an active schedule, otherwise the mode built from their named active mode.
 */
package com.torvilor.android.arlosmart.widget.client

import com.torvilor.android.arlosmart.widget.model.ActiveAutomation
import com.torvilor.android.arlosmart.widget.model.DefinitionAutomation
import com.torvilor.android.arlosmart.widget.model.Gateway
import com.torvilor.android.arlosmart.widget.model.GeofencingMode
import com.torvilor.android.arlosmart.widget.model.ModeFactory
import com.torvilor.android.arlosmart.widget.model.ScheduleMode

class GatewayCreator : Creator<List<Gateway>> {

    var gateways: List<Gateway> = ArrayList()
    var definitionModes: List<DefinitionAutomation>? = ArrayList()
    var activeAutomation: ActiveAutomation? = null
    var locations: Set<String> = LinkedHashSet()

    /**
     * Changes the gateway objects and the active automation lists in place, then returns the same
     * gateways list.
     */
    override fun create(): List<Gateway> {
        val activeMode = activeAutomation?.activeMode
        val activeSchedule = activeAutomation?.activeSchedule
        // Geofenced locations ignore their active modes and schedules
        activeMode?.removeAll { locations.contains(it.uniqueId) }
        activeSchedule?.removeAll { locations.contains(it.uniqueId) }
        for (gateway in gateways) {
            if (locations.contains(gateway.uniqueId)) {
                // These gateways keep this mode, because their modes and schedules were removed
                // above.
                gateway.mode = GeofencingMode()
            }
        }
        // Drops every active mode that has no definition with the same id.
        activeMode?.removeAll { mode -> definitionModes?.none { it.id == mode.id } ?: true }
        activeMode?.forEach {
            // Active modes without a definition with the same id were dropped above, so every
            // mode left has one and the !! holds.
            val automation = definitionModes?.find { automation -> it.id == automation.id }!!
            it.name = automation.name
            it.type = automation.type
        }
        for (gateway in gateways) {
            val schedule = activeSchedule?.find { schedule -> schedule.uniqueId == gateway.uniqueId }
            // A schedule wins over a mode: a gateway that has both gets ScheduleMode.
            if (schedule != null) {
                gateway.mode = ScheduleMode()
            } else {
                val mode = activeMode?.find { mode -> mode.uniqueId == gateway.uniqueId }
                if (mode != null) {
                    gateway.mode = ModeFactory().getMode(mode)
                }
            }
        }
        // Gateways that match no location, schedule or mode keep whatever mode they already had.
        return gateways
    }

}
