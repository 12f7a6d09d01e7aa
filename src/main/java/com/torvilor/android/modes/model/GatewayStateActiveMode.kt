/*
 * Available state holding the active mode's name; the geofencing and schedule states extend it.
 */
package com.torvilor.android.modes.model

open class GatewayStateActiveMode (var modeName: String?) : GatewayState() {
    override val isAvailable: Boolean
        get() = true
}
