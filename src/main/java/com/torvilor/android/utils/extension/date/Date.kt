/*
 * Checks dates against the device's current day through DateUtils. isTomorrow shifts the date back
 * 24 hours and asks whether that lands today.
 */
package com.torvilor.android.utils.extension.date

import android.text.format.DateUtils

import java.util.Date
import java.util.concurrent.TimeUnit

fun Date.isTomorrow(): Boolean {
	val oneDay = TimeUnit.HOURS.toMillis(24)
	return DateUtils.isToday(this.time - oneDay)
}

fun Date.isToday(): Boolean {
	return DateUtils.isToday(time)
}
