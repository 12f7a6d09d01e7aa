/*
 * Listens to server notifications between start and stop and reports the first new device that
 * matches the given models. A notification counts only if it is a NEW action on the newDevices
 * resource, comes with a gateway, comes from the chosen base station when one is set, and is a
 * DeviceNotification. Within a notification, only the first synced device whose model is listed
 * and whose serial is not blank is reported.
 */
package com.torvilor.android.setupnew.discovery

import com.torvilor.android.communication.DeviceNotification
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.IBSNotification
import com.torvilor.android.communication.INotificationListener
import com.torvilor.android.communication.SseUtils
import com.torvilor.android.devices.SyncedDevice

class NewDeviceDetector(val modelIds: Collection<String>,
                        val deviceDetectedListener: OnNewDeviceDetectedListener) : INotificationListener {

    companion object {
        @JvmStatic
        val TAG: String = DeviceSyncer::class.java.simpleName
    }

    /**
     * Null means notifications from any gateway are accepted. stop leaves the value in place, and
     * the next start overwrites it.
     */
    private var baseStationId: String? = null

    /**
     * Start listening to SSE for device sync
     */
    fun start(baseStationId: String?) {
        this.baseStationId = baseStationId
        SseUtils.addSSEListener(this)
    }

    /**
     * Stop listening to SSE for device sync
     */
    fun stop() {
        SseUtils.removeSSEListener(this)
    }

    override fun onNotification(notification: IBSNotification) {
        // Check if the data is what we are looking for.
        if (notification.action != IBSNotification.ACTION.NEW ||
                notification.resourceType != HttpApi.BS_RESOURCE.newDevices ||
                notification.gatewayDevice == null) {
            return
        }
        if (baseStationId != null && baseStationId != notification.gatewayDevice.deviceId) {
            return
        }
        if (notification !is DeviceNotification) {
            return
        }
        val syncedDevices: List<SyncedDevice>? = notification.syncedDevices
        if (syncedDevices != null) {
            // For example, with modelIds {"A"} and devices [A with a blank serial, A with serial
            // "X"], the device with serial "X" is reported.
            val discoveredDevice = syncedDevices.firstOrNull {
                modelIds.contains(it.modelId) && !it.serialNumber.isNullOrBlank()
            }
            if (discoveredDevice != null) {
                deviceDetectedListener.onNewDeviceDetected(notification.gatewayDevice.deviceId,
                        discoveredDevice)
            }
        }
    }
}
