/*
 * Contract for turning any Error into the text shown to the user.
 */
package com.torvilor.android.stream.error

interface ErrorAdapter {

    fun getMessage(error: Error): String

}
