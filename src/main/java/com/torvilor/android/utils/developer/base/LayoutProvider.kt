/*
 * Creates the view a developer option shows for the given context.
 */
package com.torvilor.android.utils.developer.base

import android.content.Context
import android.view.View

interface LayoutProvider<V : View> {

    fun getView(context: Context): V
}
