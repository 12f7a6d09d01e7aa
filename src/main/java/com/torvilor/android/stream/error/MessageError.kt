/*
 * Error that carries its text directly instead of a string resource.
 */
package com.torvilor.android.stream.error

class MessageError(val error: String, level: Int) : Error(level)
