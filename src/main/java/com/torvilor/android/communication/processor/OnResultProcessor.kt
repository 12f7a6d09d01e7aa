/*
 * Callback contract that receives either a result, which may be null, or a failure code with an
 * optional message.
 */
package com.torvilor.android.communication.processor

interface OnResultProcessor<T> {

    fun onSuccess(result: T?)

    fun onFailure(code:Int, error:String?)
}
