/*
 * Lets implementers handle success with no argument, because the Void result is dropped.
 */
package com.torvilor.android.communication.processor

interface OnBooleanResultProcessor : OnResultProcessor<Void> {

    override fun onSuccess(result: Void?) = onSuccess()

    fun onSuccess()
}
