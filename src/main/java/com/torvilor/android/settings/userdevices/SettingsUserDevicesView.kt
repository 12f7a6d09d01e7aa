/*
 * Declares the view that receives the presenter's rebuilt device rows.
 */
package com.torvilor.android.settings.userdevices

import com.torvilor.android.settings.base.view.SettingsView

interface SettingsUserDevicesView : SettingsView {
    fun setItems(items: List<SettingsUserDevicesPresenter.DeviceItem>)

}
