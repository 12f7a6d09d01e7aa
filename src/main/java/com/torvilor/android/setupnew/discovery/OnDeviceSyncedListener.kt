/*
 * Receives the synced device's id on success, or a failure with no details.
 */
package com.torvilor.android.setupnew.discovery

interface OnDeviceSyncedListener {
    fun onDeviceSynced(deviceId: String)
    fun onDeviceSyncFailed()
}
