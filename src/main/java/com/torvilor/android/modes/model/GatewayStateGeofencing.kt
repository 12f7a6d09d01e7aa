/*
 * Active-mode state chosen when geofencing is enabled and the manager is active.
 */
package com.torvilor.android.modes.model

class GatewayStateGeofencing (modeName: String?) : GatewayStateActiveMode(modeName)
