/*
 * Equality and copy use uniqueId and bsName only, because mode is declared outside the
 * constructor.
 */
package com.torvilor.android.arlosmart.widget.model

data class Gateway(
    var uniqueId: String,
    var bsName: String
) {
    /**
     * Starts as null until assigned, and copy() does not carry it over.
     */
    var mode: Mode? = null
}
