/*
 * Available state with no mode name, used when no mode is active or a base station's mode is
 * overridden.
 */
package com.torvilor.android.modes.model

class GatewayStateOverridden : GatewayState() {
    override val isAvailable: Boolean
        get() = true
}
