package com.torvilor.android.widget;

/**
 * The clicked widget is passed, so one listener can serve several widgets.
 */
public interface OnDeviceWidgetSettingsButtonClickListener {

    /**
     * Called when settings button in one of the device widgets has been clicked.
     *
     * @param deviceWidget - the clicked device widget.
     */
    void onDeviceWidgetSettingsButtonClicked(BaseDeviceWidget deviceWidget);
}
