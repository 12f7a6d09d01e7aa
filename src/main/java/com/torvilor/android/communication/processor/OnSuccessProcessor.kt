/*
 * Gives success callbacks no argument, the Void result being dropped before it reaches
 * implementers.
 */
package com.torvilor.android.communication.processor

interface OnSuccessProcessor : OnResultProcessor<Void> {

    override fun onSuccess(result: Void?) = onSuccess()

    fun onSuccess()
}
