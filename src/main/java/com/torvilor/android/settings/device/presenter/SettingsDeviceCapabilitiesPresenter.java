/*
 * Abstract base for device settings screens. It holds the device with its capabilities and
 * permissions, caches the item and button lists and pushes them, with the status, to the view;
 * subclasses supply getStatus, createItems and createButtons. bind registers the presenter as
 * click listener and fills each list only if it is empty, while refresh clears and rebuilds both.
 * While the view is visible it listens for capability announcements and refreshes when the model
 * id matches. forDevice picks the concrete subclass by device type.
 */
package com.torvilor.android.settings.device.presenter;

import android.support.annotation.CallSuper;

import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesView;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesView.ButtonModel;
import com.torvilor.android.widget.productinfo.ProductInfoController;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsDeviceCapabilitiesPresenter<V extends ArloSmartDevice>
        extends SettingsPresenter<SettingsDeviceCapabilitiesView>
        implements SettingsListView.OnItemClickListener, OnDeviceCapabilitiesReadyListener {

    /**
     * Set through setProductInfoController; refresh dereferences it without a check, so it must be
     * set before the view becomes visible.
     */
    private ProductInfoController mProductInfoController;
    /**
     * The same list instances are cleared and refilled in place and handed to the view each time.
     */
    private List<ButtonModel> mButtons = new ArrayList<>();
    private List<Item> mItems = new ArrayList<>();

    private V mDevice;
    private DeviceCapabilities mCapabilities;
    private ArloSmartPermissions mPermissions;

    public SettingsDeviceCapabilitiesPresenter(V device) {
        mDevice = device;
        // Captured once; capabilities are replaced in onDeviceCapabilitiesReady, but permissions
        // are never re-read.
        mCapabilities = mDevice.getDeviceCapabilities();
        mPermissions = mDevice.getPermissions();
    }

    @Override
    public void bind(SettingsDeviceCapabilitiesView view) {
        super.bind(view);
        view.setOnItemClickListener(this);

        if(getView() != null) {
            getView().setStatus(getStatus());

            // A list is rebuilt on bind only if it is empty, so a rebind reuses earlier items; a
            // subclass that returned no items gets createItems called again.
            if(mItems.isEmpty()) {
                mItems.addAll(createItems());
            }

            getView().setItems(mItems);

            if(mButtons.isEmpty()) {
                mButtons.addAll(createButtons());
            }

            getView().setButtons(mButtons);
        }
    }

    /**
     * Default does nothing; subclasses override it to route clicks.
     */
    @Override
    public void onItemClick(Item item) {
    }

    @Override
    public void onViewVisible() {
        // Registers while visible and refreshes at once so changes made while hidden are shown;
        // onViewInvisible unregisters to stop updates while hidden.
        DeviceCapabilities.addOnDeviceCapabilitiesReadyListener(this);
        refresh();
    }

    @Override
    public void onViewInvisible() {
        DeviceCapabilities.removeOnDeviceCapabilitiesReadyListener(this);
    }


    public void setProductInfoController(ProductInfoController productInfoController) {
        mProductInfoController = productInfoController;
    }

    protected ProductInfoController getProductInfoController() {
        return mProductInfoController;
    }

    public V getDevice() {
        return mDevice;
    }

    protected DeviceCapabilities getCapabilities() {
        return mCapabilities;
    }

    public ArloSmartPermissions getPermissions() {
        return mPermissions;
    }

    @CallSuper
    protected void refresh() {
        // The product info controller is refreshed even when no view is bound; the lists are
        // rebuilt only with a view.
        mProductInfoController.refresh();
        if(getView() != null) {
            mItems.clear();
            mItems.addAll(createItems());

            mButtons.clear();
            mButtons.addAll(createButtons());

            getView().setStatus(getStatus());
            getView().setButtons(mButtons);
            getView().setItems(mItems);
        }
    }

    /**
     * Returns null for any device that is none of the four types, so callers must handle null.
     */
    public static SettingsDeviceCapabilitiesPresenter forDevice(ArloSmartDevice device) {
        if(device instanceof CameraInfo) {
            return new SettingsCameraPresenter((CameraInfo)device);
        } else if(device instanceof BaseStation) {
            return new SettingsBasestationPresenter((BaseStation)device);
        } else if(device instanceof BridgeInfo) {
            return new SettingsBridgePresenter((BridgeInfo)device);
        } else if(device instanceof LightInfo) {
            return new SettingsLightPresenter((LightInfo)device);
        }
        return null;
    }

    protected abstract String getStatus();
    protected abstract List<Item> createItems();
    protected abstract List<ButtonModel> createButtons();

    @Override
    public void onDeviceCapabilitiesReady(String modelId, String interfaceVersion, DeviceCapabilities capabilities) {
        // Compares by model id only, and modelId must be non-null; capabilities are re-read from
        // the device instead of using the argument.
        if(modelId.equals(getDevice().getModelId())) {
            mCapabilities = getDevice().getDeviceCapabilities();
            refresh();
        }
    }
}
