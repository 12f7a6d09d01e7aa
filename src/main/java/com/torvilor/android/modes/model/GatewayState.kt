/*
 * Sorts a location's gateway into one display state, checked in priority order: offline, status
 * still loading, geofencing, schedule, then plain active mode. A final step swaps the result for
 * an overridden state. Data comes from the location's gateway device, modes and schedules, and
 * from the shared geo-location manager.
 */
package com.torvilor.android.modes.model

import com.torvilor.android.automation.ArloLocation
import com.torvilor.android.camera.BaseStation
import com.torvilor.android.camera.GatewayArloSmartDevice
import com.torvilor.android.modes.BaseLocation
import com.torvilor.android.utils.AppSingleton

abstract class GatewayState {
    companion object {
        @JvmStatic
        fun from(baseLocation: BaseLocation): GatewayState {
            val isBaseStationLocation = baseLocation is BaseStation
            val gatewayArloSmartDevice = baseLocation.gatewayDevice
            // A missing gateway device counts as offline, and this check runs before any loading
            // check.
            if (gatewayArloSmartDevice == null || gatewayArloSmartDevice.connectivityStatus == GatewayArloSmartDevice.ConnectivityStatus.offline) {
                return GatewayStateOffline()
            }
            val isLoading = AppSingleton.getInstance().geoLocationManager.isLoading
            // These early returns skip the override step below, so a loading gateway is never
            // shown as overridden.
            if (isLoading || baseLocation.modes.isEmpty() || gatewayArloSmartDevice.connectivityStatus == GatewayArloSmartDevice.ConnectivityStatus.unknown) {
                return GatewayStateGettingStatus()
            }
            if (isBaseStationLocation && (baseLocation as BaseStation).scheduleForBasestation == null) {
                return GatewayStateGettingStatus()
            }
            val isGeoLocationEnabledForLocation = AppSingleton.getInstance().geoLocationManager.isGeoLocationEnabledForLocation(
                    baseLocation)
            val modeName = baseLocation.activeMode?.modeName
            // Geofencing wins over schedules only when it is enabled for this location and the
            // manager is active.
            val ret: GatewayState = if (isGeoLocationEnabledForLocation && AppSingleton.getInstance().geoLocationManager.isActive) {
                GatewayStateGeofencing(modeName)
            } else {
                // For example, a BaseStation whose schedule exists but is inactive falls through
                // to the plain active-mode state.
                val isScheduled = (baseLocation is ArloLocation && !baseLocation.activeSchedules.isEmpty()) || (isBaseStationLocation &&
                    (baseLocation as BaseStation).scheduleForBasestation?.isActive == true)
                (if (isScheduled) {
                    GatewayStateSchedule(modeName)
                } else {
                    GatewayStateActiveMode(modeName)
                })
            }

            // Without an active mode, or with an overridden base station mode, the state is overridden
            return if (baseLocation.activeMode != null && (baseLocation is ArloLocation || !(baseLocation as BaseStation).isModeOverridden)) {
                ret
            } else {
                GatewayStateOverridden()
            }
        }
    }

    /**
     * The offline and getting-status states report false, and the other states report true.
     */
    abstract val isAvailable: Boolean
}
