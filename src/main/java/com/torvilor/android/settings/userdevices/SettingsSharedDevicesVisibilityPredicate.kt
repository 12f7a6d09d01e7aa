/*
 * Accepts non-owner devices that pass the general predicate, so only provisioned cameras, lights,
 * sirens, doorbells and chimes qualify and synced devices never do.
 */
package com.torvilor.android.settings.userdevices

import com.annimon.stream.function.Predicate
import com.torvilor.android.devices.ArloSmartDevice
import com.torvilor.android.utils.USER_ROLE

class SettingsSharedDevicesVisibilityPredicate : Predicate<ArloSmartDevice> {
    override fun test(device: ArloSmartDevice): Boolean =
        SettingsDeviceVisibilityPredicate().test(device) &&
                device.getUserRole() != USER_ROLE.OWNER

}
