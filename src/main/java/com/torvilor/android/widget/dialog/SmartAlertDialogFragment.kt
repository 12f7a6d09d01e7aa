/*
 * Image dialog variant that differs only by showing the close cross; newInstance builds it through
 * the base factory using the reified type.
 */
package com.torvilor.android.widget.dialog

import android.view.View

class SmartAlertDialogFragment:ImageAlertDialogFragment() {

    override fun showCrossButton():Int{
        return View.VISIBLE
    }

    companion object {

        @JvmStatic
        fun newInstance(title: String, subtitle: String, drawableId: Int): SmartAlertDialogFragment {
            return ImageAlertDialogFragment.createNewInstance(title,subtitle, drawableId)
        }
    }
}
