package com.torvilor.android.utils.extension.date

import android.text.format.DateUtils

import java.util.Date
import java.util.concurrent.TimeUnit

fun Date.isTomorrow(): Boolean {
	// Shifting back 24 hours turns tomorrow into today in the device time zone.
	val now = TimeUnit.HOURS.toMillis(24)
	return DateUtils.isToday(this.time - now)
}

fun Date.isToday(): Boolean {
	return DateUtils.isToday(time)
}
