/*
 * Links detection to syncing. start listens for a new device of one of the given models. The first
 * match stops detection and goes to DeviceSyncer, and a successful sync is passed on to the
 * caller's listener. When a sync fails, the adder either reports the failure (stopOnSyncFailed)
 * or, unless stop was called, restarts detection with the last gateway id and keeps retrying.
 */
package com.torvilor.android.setupnew.discovery

import com.torvilor.android.devices.SyncedDevice

class DeviceAdder(
        modelIds: Collection<String>,
        private val deviceSyncedListener: OnDeviceSyncedListener,
        private val stopOnSyncFailed: Boolean
) : OnNewDeviceDetectedListener, OnDeviceSyncedListener {

    /**
     * Sets stopOnSyncFailed to false, so the caller never hears about failures and detection just
     * restarts.
     */
    constructor(modelIds: Collection<String>, deviceSyncedListener: OnDeviceSyncedListener) : this(modelIds, deviceSyncedListener, false)

    private val deviceSyncer: DeviceSyncer = DeviceSyncer(this)
    private val deviceDetector: NewDeviceDetector = NewDeviceDetector(modelIds, this)
    private var gatewayId: String? = null
    private var stopped = false

    fun start(gatewayId: String?) {
        this.gatewayId = gatewayId
        stopped = false
        deviceDetector.start(gatewayId)
    }

    fun stop() {
        stopped = true
        deviceDetector.stop()
    }

    override fun onNewDeviceDetected(gatewayDeviceId: String, syncedDevice: SyncedDevice) {
        // Detection stops first so that further notifications can't start a second sync while this
        // one runs.
        deviceDetector.stop()
        deviceSyncer.syncDevice(gatewayDeviceId, syncedDevice)
    }

    override fun onDeviceSynced(deviceId: String) {
        deviceSyncedListener.onDeviceSynced(deviceId)
    }

    override fun onDeviceSyncFailed() {
        if (stopOnSyncFailed) {
            deviceSyncedListener.onDeviceSyncFailed()
        } else if (!stopped) {
            // Restart to try again.
            start(gatewayId)
        }
    }
}
