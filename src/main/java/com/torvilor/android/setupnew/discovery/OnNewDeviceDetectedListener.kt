/*
 * Receives the gateway's id and the matching device that detection found.
 */
package com.torvilor.android.setupnew.discovery

import com.torvilor.android.devices.SyncedDevice

interface OnNewDeviceDetectedListener {
    fun onNewDeviceDetected(gatewayDeviceId: String, syncedDevice: SyncedDevice)
}
