/*
 * Compares two sets by content, and gives null when the other set is null.
 */
package com.torvilor.android.utils.extension.date

infix fun <T> Set<T>.contentEquals(set: Set<T>?): Boolean? = set?.let{ other -> size == other.size && containsAll(other) }
