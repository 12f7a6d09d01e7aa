/*
 * Inflates the banner layout into itself when constructed and fills its text view with a message
 * built from a mute end time. The time is formatted by BannerMuteFinishTimeFormat before it is
 * placed into a string resource.
 */
package com.torvilor.android.widget.notification

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.torvilor.android.R
import com.torvilor.android.arlosmart.mute.format.BannerMuteFinishTimeFormat

import java.util.Date

class MuteNotificationBanner @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val timeFormat = BannerMuteFinishTimeFormat(context)

    /**
     * Passing true as the attach argument adds the inflated views as children of this banner,
     * which lets setNotificationDueDate find smartBannerText.
     */
    init {
        (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.notification_banner, this, true)

    }

    fun setNotificationDueDate(date: Date) {
        val formattedDate = timeFormat.format(date)
        val textView = findViewById<TextView>(R.id.smartBannerText)
        // The string resource is a format pattern whose placeholder receives the formatted date.
        // String.format uses the default locale.
        textView.text =
            String.format(context.getString(R.string.a6ca4457b441101930765dcd324a78420), formattedDate)
    }
}
