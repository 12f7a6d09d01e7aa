/*
 * Holds two nullable lists of active modes and schedules; null is a separate state from an empty
 * list.
 */
package com.torvilor.android.arlosmart.widget.model

data class ActiveAutomation(
    var activeMode: List<ActiveMode>?,
    var activeSchedule: List<ActiveSchedule>?
)
