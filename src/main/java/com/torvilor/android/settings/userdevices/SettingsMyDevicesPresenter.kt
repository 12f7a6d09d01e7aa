/*
 * Limits the common device list to matches of SettingsMyDevicesVisibilityPredicate, and each time
 * the view becomes visible it runs the base handling first and then passes Settings_MyDevices to
 * sendViewGA.
 */
package com.torvilor.android.settings.userdevices

import com.torvilor.android.devices.ArloSmartDevice
import com.torvilor.android.utils.AppSingleton

class SettingsMyDevicesPresenter : SettingsUserDevicesPresenter() {
    override fun onViewVisible() {
        super.onViewVisible()
        AppSingleton.getInstance().sendViewGA("Settings_MyDevices")
    }

    override fun shouldDisplayDevice(device: ArloSmartDevice): Boolean = SettingsMyDevicesVisibilityPredicate().test(device)
}
