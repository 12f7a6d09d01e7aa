/*
 * A plain id and uniqueId pair, compared field by field by the generated equals.
 */
package com.torvilor.android.arlosmart.widget.model

data class ActiveSchedule(
    var id: String,
    var uniqueId: String
)
