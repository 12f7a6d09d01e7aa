/*
 * Its id and uniqueId drive the generated equals, hashCode and copy, while type and name are
 * assigned afterwards.
 */
package com.torvilor.android.arlosmart.widget.model

data class ActiveMode(
    var id: String,
    var uniqueId: String
) {
    /**
     * Both of these lateinit fields sit outside the constructor, so equality ignores them, and
     * reading one before it is assigned throws.
     */
    lateinit var type: String
    lateinit var name: String
}
