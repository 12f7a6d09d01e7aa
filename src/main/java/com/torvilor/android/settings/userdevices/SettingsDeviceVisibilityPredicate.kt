/*
 * Decides whether a device may appear in the user-devices settings lists; the my-devices and
 * shared-devices predicates run it first and then add their own role checks. Emulated devices are
 * rejected before the state is looked at.
 */
package com.torvilor.android.settings.userdevices

import com.annimon.stream.function.Predicate
import com.torvilor.android.camera.CameraInfo
import com.torvilor.android.camera.SirenInfo
import com.torvilor.android.devices.ArloSmartDevice
import com.torvilor.android.devices.chime.ChimeInfo
import com.torvilor.android.devices.doorbell.DoorbellInfo
import com.torvilor.android.devices.lights.LightInfo
import com.torvilor.android.utils.USER_ROLE

class SettingsDeviceVisibilityPredicate : Predicate<ArloSmartDevice> {
    override fun test(device: ArloSmartDevice): Boolean {
        if (device.isEmulated) {
            return false
        }

        when (device.state) {
            // A provisioned device passes if the user owns it, or, for any role, if it is a
            // camera, light, siren, doorbell or chime.
            ArloSmartDevice.DEVICE_STATE.provisioned -> return if (
                device.userRole == USER_ROLE.OWNER ||
                device is CameraInfo ||
                device is LightInfo ||
                device is SirenInfo ||
                device is DoorbellInfo ||
                device is ChimeInfo) {
                true
            } else false
            // A synced device needs the owner role and either CameraInfo or
            // isCameraBuiltInBasestation; every other state returns false.
            ArloSmartDevice.DEVICE_STATE.synced -> return if (
                device.userRole == USER_ROLE.OWNER &&
                (device is CameraInfo || device.isCameraBuiltInBasestation)
            ) {
                true
            } else false
            else -> return false
        }
    }
}
