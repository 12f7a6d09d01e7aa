package com.torvilor.android.arlosmart.widget.model

/**
 * Turns an active mode into the widget's mode: "disarmed" gives DisarmedMode, any other type
 * (armed or a custom mode) gives ArmedMode.
 */
class ModeFactory {

    fun getMode(activeMode: ActiveMode): Mode =
        if (activeMode.type.equals("disarmed", ignoreCase = true)) DisarmedMode() else ArmedMode()
}
