/*
 * Base for per-device utility presenters: bind registers this presenter as the click listener and
 * fills the list once, refresh rebuilds the list from the subclass's createItems, and forDevice
 * picks the subclass by device type.
 */
package com.torvilor.android.settings.deviceutilities;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.SettingsListView;

import java.util.List;

public abstract class SettingsDeviceUtilitiesPresenter<V extends ArloSmartDevice> extends SettingsPresenter<SettingsListView> implements SettingsListView.OnItemClickListener {

    private V mDevice;

    public SettingsDeviceUtilitiesPresenter(V device) {
        mDevice = device;
    }

    @Override
    public void bind(SettingsListView listView) {
        super.bind(listView);
        listView.setOnItemClickListener(this);
        // Runs after super.bind so getView returns the bound view that refresh writes to.
        refresh();
    }

    /**
     * Needs a bound view; replaces every item each time it runs.
     */
    protected void refresh() {
        List<Item> items = createItems();
        getView().setItems(items);
    }

    protected abstract List<Item> createItems();

    protected V getDevice() {
        return mDevice;
    }

    /**
     * Cameras and lights get a presenter; any other device, or null, gets null.
     */
    public static SettingsDeviceUtilitiesPresenter forDevice(ArloSmartDevice device) {
        if (device instanceof CameraInfo) {
            return new SettingsCameraUtilitiesPresenter((CameraInfo) device);
        } else if (device instanceof LightInfo) {
            return new SettingsLightUtilitiesPresenter((LightInfo) device);
        } else {
            return null;
        }
    }

    public abstract boolean shouldDisplay();

    /**
     * No-op by default; subclasses route their own entries.
     */
    @Override
    public void onItemClick(Item item) {

    }

}
