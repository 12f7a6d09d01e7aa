/*
 * Asks the server to add a detected device under its gateway and reports the result to a single
 * listener. The gateway is looked up by id first, and if it isn't found, failure is reported at
 * once without sending any request.
 */
package com.torvilor.android.setupnew.discovery

import com.torvilor.android.camera.GatewayArloSmartDevice
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor
import com.torvilor.android.devices.DeviceUtils
import com.torvilor.android.devices.SyncedDevice
import com.torvilor.android.logger.Log
import org.json.JSONObject

class DeviceSyncer(val deviceSyncedListener: OnDeviceSyncedListener) {

    companion object {
        @JvmStatic
        val TAG: String = DeviceSyncer::class.java.simpleName
    }

    fun syncDevice(gatewayDeviceId: String, syncedDevice: SyncedDevice) {

        val gateway: GatewayArloSmartDevice? =
                DeviceUtils.getInstance().getDeviceByDeviceId(gatewayDeviceId, GatewayArloSmartDevice::class.java)
        if (gateway == null) {
            deviceSyncedListener.onDeviceSyncFailed()
            return
        }
        // Success comes only from parseJsonResponseObject, which passes the device's serial.
        // onHttpFinished reports failures only and does nothing when success is true, and SSE
        // failures go through that same path.
        HttpApi.getInstance().addNewDevice(gateway, syncedDevice, object : SimpleAsyncSSEResponseProcessor() {
            override fun onHttpFinished(success: Boolean, id: Int, errMessage: String?) {
                Log.d(TAG, "syncDevice onHttpFinished - $success - $errMessage")
                if (!success) {
                    deviceSyncedListener.onDeviceSyncFailed()
                }
            }

            override fun onHttpSSEFailed(isTimeout: Boolean, id: Int, errMessage: String?, transId: String?) {
                onHttpFinished(false, id, errMessage)
            }

            override fun parseJsonResponseObject(jsonObject: JSONObject?) {
                Log.d(TAG, "syncDevice parseJsonResponseObject - $jsonObject")
                // When the device came from NewDeviceDetector, the serial is non-blank, because
                // that detector skips null or blank serials. Any other caller passing a null
                // serial would throw here.
                deviceSyncedListener.onDeviceSynced(syncedDevice.serialNumber!!)
            }
        })
    }
}
