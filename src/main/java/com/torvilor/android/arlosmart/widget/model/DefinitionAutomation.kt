/*
 * Holds an id, a name and a type string, all required and non-null.
 */
package com.torvilor.android.arlosmart.widget.model

data class DefinitionAutomation(
    var id: String,
    var name: String,
    var type: String
)
