/*
 * Gives the common user-devices fragment its my-devices title and a SettingsMyDevicesPresenter,
 * and that fragment builds the list and header from them.
 */
package com.torvilor.android.settings.userdevices

import android.os.Bundle
import com.torvilor.android.R
import com.torvilor.android.settings.base.presenter.SettingsPresenter

class SettingsMyDevicesFragment : SettingsUserDevicesFragment() {
    override fun getTitleResourceId(): Int = R.string.system_settings_left_pane_title_my_devices
    override fun createPresenter(bundle: Bundle?): SettingsPresenter<*> = SettingsMyDevicesPresenter()
}
