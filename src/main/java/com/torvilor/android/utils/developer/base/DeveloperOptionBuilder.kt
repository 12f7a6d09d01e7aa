/*
 * Builds a developer option in a fixed order: the layout provider creates the view, then the
 * controller's init fills it. The returned option hands each apply() call to the controller.
 */
package com.torvilor.android.utils.developer.base

import android.content.Context
import android.view.View

abstract class DeveloperOptionBuilder<V : View> {

    fun build(context: Context): DeveloperOption<V> {
        val view = layoutProvider.getView(context)
        controller.init(view)

        return DeveloperOption(view) { controller.apply(it) }
    }

    protected abstract val layoutProvider: LayoutProvider<V>
    protected abstract val controller: DeveloperOptionController<V>
}
