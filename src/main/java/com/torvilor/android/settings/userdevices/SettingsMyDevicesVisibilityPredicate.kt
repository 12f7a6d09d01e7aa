/*
 * Accepts owned base stations and bridges that also pass the general settings predicate, so a
 * synced base station must also be a CameraInfo or have isCameraBuiltInBasestation set.
 */
package com.torvilor.android.settings.userdevices

import com.annimon.stream.function.Predicate
import com.torvilor.android.camera.BaseStation
import com.torvilor.android.devices.ArloSmartDevice
import com.torvilor.android.devices.bridge.BridgeInfo
import com.torvilor.android.utils.USER_ROLE

class SettingsMyDevicesVisibilityPredicate : Predicate<ArloSmartDevice> {
    override fun test(device: ArloSmartDevice): Boolean {
        return SettingsDeviceVisibilityPredicate().test(device) &&
                device.getUserRole() == USER_ROLE.OWNER &&
                (device is BaseStation || device is BridgeInfo)
    }
}
