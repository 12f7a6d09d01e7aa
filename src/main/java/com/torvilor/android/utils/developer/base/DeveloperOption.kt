/*
 * Pairs a view with a callback, and apply() runs that callback on the same view.
 */
package com.torvilor.android.utils.developer.base

import android.view.View

class DeveloperOption<V : View>(
    val view: V,
    private val applyCallback: (V) -> Unit
) {

    fun apply() {
        applyCallback.invoke(view)
    }
}
