/*
 * Image dialog variant whose secondary button is always a learn-more link that opens a web page in
 * WebFrameActivity; title, subtitle and image come through the base factory.
 */
package com.torvilor.android.widget.dialog

import android.content.DialogInterface
import android.content.Intent
import com.torvilor.android.R
import com.torvilor.android.activity.WebFrameActivity
import com.torvilor.android.utils.LocaleChangeReceiver
import com.torvilor.android.utils.alert.AlertButton

class SmartIntelligentDialogFragment : ImageAlertDialogFragment() {

    /**
     * The getter builds a new button on each read and the setter discards its value, so callers
     * cannot replace or hide this button.
     */
    override var secondaryAlertButton:AlertButton?
         get() = AlertButton(getString(R.string.activity_learn_more), object :DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface?, i: Int) {
                    val intent:Intent = Intent(activity,WebFrameActivity::class.java)
                    // The URL is the resource string followed by the current language from
                    // LocaleChangeReceiver.
                    intent.putExtra("URL", getString(R.string.cross_trigger_learn_more_url) + LocaleChangeReceiver.getLanguage());
                    startActivity(intent)
                }
            } )
         set(value) {}

    companion object {

        @JvmStatic
        fun newInstance(title: String, subtitle: String, drawableId: Int): SmartIntelligentDialogFragment {
            return ImageAlertDialogFragment.createNewInstance(title,subtitle, drawableId)
        }
    }
}
