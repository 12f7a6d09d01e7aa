/*
 * Gives an option two steps: init runs once while the option is built, and apply runs on each
 * apply() of the option.
 */
package com.torvilor.android.utils.developer.base

import android.view.View

abstract class DeveloperOptionController<V : View> {

    abstract fun init(view: V)
    abstract fun apply(view: V)
}
