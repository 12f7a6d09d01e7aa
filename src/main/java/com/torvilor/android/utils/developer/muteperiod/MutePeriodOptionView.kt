package com.torvilor.android.utils.developer.muteperiod

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

import com.torvilor.android.R
import com.torvilor.android.logger.Log

class MutePeriodOptionView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) :
	FrameLayout(context, attrs, defStyleAttr) {

	companion object {
		private val TAG = MutePeriodOptionView::class.java.simpleName
	}

	init {
		inflate(context, R.layout.view_mute_period_dev_option, this)
	}

	/**
	 * Reading parses the field text. Text that is no whole number, such as an empty field or "-",
	 * reads as -1, which the repository refuses, so the stored period stays.
	 */
	var value: Int
		get() = findViewById<EditText>(R.id.mutePeriodEditText).text.toString().toIntOrNull() ?: -1
		set(seconds) {
			// Negative values are logged, and the field keeps its current text.
			if (!isValidValue(seconds)) {
				Log.e(TAG, "Mute period should be a positive number of minutes")
				return
			}
			findViewById<EditText>(R.id.mutePeriodEditText).setText(seconds.toString())
		}

	private fun isValidValue(seconds: Int): Boolean = seconds >= 0
}
