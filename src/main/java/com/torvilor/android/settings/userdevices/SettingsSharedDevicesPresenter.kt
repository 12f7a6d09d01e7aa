/*
 * Limits the common device list to matches of SettingsSharedDevicesVisibilityPredicate, and each
 * time the view becomes visible it runs the base handling first and then passes
 * Settings_SharedDevices to sendViewGA.
 */
package com.torvilor.android.settings.userdevices

import com.torvilor.android.devices.ArloSmartDevice
import com.torvilor.android.utils.AppSingleton

class SettingsSharedDevicesPresenter : SettingsUserDevicesPresenter() {
    override fun onViewVisible() {
        super.onViewVisible()
        AppSingleton.getInstance().sendViewGA("Settings_SharedDevices")
    }

    override fun shouldDisplayDevice(device: ArloSmartDevice): Boolean = SettingsSharedDevicesVisibilityPredicate().test(device)
}
