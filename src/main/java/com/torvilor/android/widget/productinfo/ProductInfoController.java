/*
 * Base controller that binds one product info widget to one smart device. The constructor hands
 * the device to the widget and registers itself as the widget's device-on listener, and refresh
 * asks the widget to redraw through post. Device-on changes from the widget are forwarded,
 * together with the controller itself, to one optional outside listener. forDevice picks a typed
 * subclass by instanceof; those subclasses refresh in their constructors, while the plain base
 * controller does not.
 */
package com.torvilor.android.widget.productinfo;

import android.os.Handler;
import android.os.Looper;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.widget.ArloSettingsProductInfoWidget;

/**
 * Controller for product info view.
 *
 * @param <V> ArloSmartDevice type
 */

public class ProductInfoController<V extends ArloSmartDevice> implements ArloSettingsProductInfoWidget.DeviceOnListener {

    private OnDeviceOnChangedListener mDeviceOnListener;
    private ArloSettingsProductInfoWidget mWidget;
    private V mDevice;

    private Handler mHandler;

    public ProductInfoController(ArloSettingsProductInfoWidget widget, V device) {
        mWidget = widget;
        mDevice = device;
        mWidget.setArloSmartDevice(mDevice);
        mWidget.setDeviceOnListener(this);
        // Handler() binds to the looper of the thread running this constructor, so that thread
        // must have a looper.
        mHandler = new Handler();
    }

    protected ArloSettingsProductInfoWidget getWidget() {
        return mWidget;
    }

    protected V getDevice() {
        return mDevice;
    }

    protected void post(Runnable runnable) {
        // On the main thread the work runs at once and synchronously; from any other thread it is
        // queued on mHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public void refresh() {
        post(mWidget::refresh);
    }

    public void setOnDeviceOnChangedListener(OnDeviceOnChangedListener listener) {
        mDeviceOnListener = listener;
    }

    @Override
    public void deviceOnChanged(boolean on) {
        if (mDeviceOnListener != null) {
            // When no listener is set, the change is dropped.
            mDeviceOnListener.onDeviceOnChanged(this, on);
        }
    }

    public static ProductInfoController forDevice(ArloSettingsProductInfoWidget widget, ArloSmartDevice device) {
        // Checks run in this order, so a device matching several types gets the first matching
        // controller. Anything else gets the plain base controller, which is not refreshed here.
        if (device instanceof BaseStation) {
            return new ProductInfoBasestationController(widget, (BaseStation)device);
        } else if (device instanceof CameraInfo) {
            return new ProductInfoCameraController(widget, (CameraInfo)device);
        } else if (device instanceof BridgeInfo) {
            return new ProductInfoBridgeController(widget, (BridgeInfo)device);
        } else if (device instanceof LightInfo) {
            return new ProductInfoLightController(widget, (LightInfo)device);
        } else {
            return new ProductInfoController<>(widget, device);
        }
    }

    public interface OnDeviceOnChangedListener {
        void onDeviceOnChanged(ProductInfoController controller, boolean on);
    }
}
