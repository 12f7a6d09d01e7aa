/*
 * The only base-station error here marked fatal, using the 4011 message string.
 */
package com.torvilor.android.stream.error

import com.torvilor.android.R

class MaxStreamsError : BasestationError(Error.LEVEL_FATAL, R.string.base_station_error_4011)
