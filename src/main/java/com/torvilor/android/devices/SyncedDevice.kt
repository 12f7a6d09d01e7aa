/*
 * Holds a device's serial number and model id, read from JSON, with null for any key that is
 * absent.
 */
package com.torvilor.android.devices

import org.json.JSONObject

data class SyncedDevice(
        val serialNumber: String?,
        val modelId: String?) {

    constructor(deviceJson: JSONObject) : this(
            deviceJson.optString("serialNumber", null),
            deviceJson.optString("modelId", null)
    )
}
