/*
 * Pairs a card widget with the device it shows; both are fixed at construction, and subclasses
 * implement refresh to copy the device's current data into the widget.
 */
package com.torvilor.android.widget.card;

import android.support.annotation.NonNull;

import com.torvilor.android.devices.ArloSmartDevice;

public abstract class DeviceCardWidgetController<V extends DeviceCardWidget, T extends ArloSmartDevice> {

    private V mWidget;
    private T mDeviceInfo;

    public DeviceCardWidgetController(@NonNull V widget, @NonNull T deviceInfo) {
        mWidget = widget;
        mDeviceInfo = deviceInfo;
    }

    /**
     * Subclasses call this whenever the device data changes.
     */
    public abstract void refresh();

    public V getWidget() {
        return mWidget;
    }

    public T getDevice() {
        return mDeviceInfo;
    }
}
