/*
 * Base for requests run with execute() that hold a T result processor.
 */
package com.torvilor.android.arlosmart.widget.client

import com.torvilor.android.communication.processor.OnResultProcessor

abstract class Request<T>(val callback: OnResultProcessor<T>) {
    abstract fun execute()
}
