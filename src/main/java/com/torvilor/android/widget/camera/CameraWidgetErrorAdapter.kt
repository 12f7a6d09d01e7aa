package com.torvilor.android.widget.camera

import android.content.Context
import com.torvilor.android.R
import com.torvilor.android.stream.error.BasestationError
import com.torvilor.android.stream.error.Error
import com.torvilor.android.stream.error.ErrorAdapter
import com.torvilor.android.stream.error.MessageError

/**
 * This class is a simple error adapter that takes all kinds of errors and returns corresponding strings
 */
class CameraWidgetErrorAdapter(private val context: Context) : ErrorAdapter {

    /**
     * MessageError text is returned as is, BasestationError maps to its string resource, and any
     * other Error gets the generic unrecognized-error string.
     */
    override fun getMessage(error: Error): String {
        if (error is MessageError) {
            return error.error
        } else if (error is BasestationError) {
            return context.getString(error.stringResource)
        } else {
            return context.getString(R.string.camera_state_device_error_unrecognized_error)
        }
    }

}
