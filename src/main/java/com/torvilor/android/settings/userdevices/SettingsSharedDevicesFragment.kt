/*
 * Gives the common user-devices fragment its shared-devices title and a
 * SettingsSharedDevicesPresenter, and that fragment builds the list and header from them.
 */
package com.torvilor.android.settings.userdevices

import android.os.Bundle
import com.torvilor.android.R
import com.torvilor.android.settings.base.presenter.SettingsPresenter

class SettingsSharedDevicesFragment : SettingsUserDevicesFragment() {
    override fun getTitleResourceId(): Int = R.string.settings_label_shared_devices

    override fun createPresenter(bundle: Bundle?): SettingsPresenter<*> = SettingsSharedDevicesPresenter()
}
