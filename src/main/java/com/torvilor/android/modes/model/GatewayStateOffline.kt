/*
 * Unavailable state for a missing or offline gateway device.
 */
package com.torvilor.android.modes.model

class GatewayStateOffline : GatewayState() {
    override val isAvailable: Boolean
        get() = false
}
