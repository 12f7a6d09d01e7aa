/*
 * Normal-level base-station error using the 4015 message string.
 */
package com.torvilor.android.stream.error

import com.torvilor.android.R

class MotionAlertError : BasestationError(Error.LEVEL_NORMAL, R.string.base_station_error_4015)
