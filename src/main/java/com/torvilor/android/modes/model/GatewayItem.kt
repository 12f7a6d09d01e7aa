/*
 * Pairs a location with the gateway state computed once, at construction.
 */
package com.torvilor.android.modes.model

import com.torvilor.android.modes.BaseLocation

class GatewayItem (var baseLocation: BaseLocation) {
    val gatewayState: GatewayState = GatewayState.from(baseLocation)

}
