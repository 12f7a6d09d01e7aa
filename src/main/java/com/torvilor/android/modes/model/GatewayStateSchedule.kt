/*
 * Active-mode state chosen when an active schedule drives the location.
 */
package com.torvilor.android.modes.model

class GatewayStateSchedule  (modeName: String?) : GatewayStateActiveMode(modeName)
