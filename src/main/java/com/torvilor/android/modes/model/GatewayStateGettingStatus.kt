/*
 * Unavailable state used while loading, when there are no modes, or when connectivity is unknown.
 */
package com.torvilor.android.modes.model

class GatewayStateGettingStatus: GatewayState() {
    override val isAvailable: Boolean
        get() = false
}
