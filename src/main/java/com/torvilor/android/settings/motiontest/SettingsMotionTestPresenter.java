/*
 * Base presenter for the motion-test screen, generic over the device type, with subclasses
 * supplying the title, description, sensitivity access and image. Binding fills the view and
 * registers the presenter as the sensitivity listener. Visibility changes switch the device's
 * motion setup mode on and off through the HTTP API. A released seek bar sends the new sensitivity
 * and stores it in the device model only when the request succeeds. forDevice picks the subclass
 * from the device's runtime type.
 */
package com.torvilor.android.settings.motiontest;

import android.support.annotation.NonNull;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;

/**
 * Base class for presenter connected to {@link SettingsMotionTestFragment}
 */
abstract public class SettingsMotionTestPresenter<V extends ArloSmartDevice> extends SettingsPresenter<SettingsMotionTestView>
        implements SettingsMotionTestFragment.OnSensitivityChangedListener {

    private V device;

    public SettingsMotionTestPresenter(V device) {
        this.device = device;
    }

    protected V getDevice() {
        return device;
    }

    @Override
    public void bind(SettingsMotionTestView view) {
        super.bind(view);
        // The listener is registered before the initial values are pushed; the initial
        // setSensitivity does not fire it, because the fragment reports only on touch release.
        view.setOnSensitivityChangedListener(this);
        view.setTitle(getTitle());
        view.setDescription(getDescription());
        view.setSensitivity(getSensitivity());
        view.setAnimationSource(getAnimationSource());
    }

    @Override
    public void onViewVisible() {
        // Motion setup mode goes on whenever the screen becomes visible and off when it leaves,
        // and each request carries the currently stored sensitivity; a failure is only shown as an
        // error and is not retried.
        setMotionSetupModeEnabled(true);
    }

    @Override
    public void onViewInvisible() {
        setMotionSetupModeEnabled(false);
    }

    @Override
    public void onSensitivityChanged(int sensitivity) {
        // Clamps the lower end to 1: a bar released at 0 sends 1, while 57 passes through
        // unchanged.
        int resultSensitivity = Math.max(sensitivity, 1);
        getView().startLoading();
        HttpApi.getInstance().setMotionSetupModeSensitivity(getDevice(), resultSensitivity, new SimpleAsyncSSEResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int statusCode, String errorMessage) {
                // The response can arrive after the view has been unbound, so each view access in
                // this callback is null-checked.
                if (getView() != null) {
                    getView().stopLoading();
                }
                // On success only the device model is updated and the bar stays where it was
                // released; on failure the bar is reset to the stored value, so it does not show
                // an unsaved setting.
                if (success) {
                    setSensitivity(resultSensitivity);
                } else if (getView() != null) {
                    getView().setSensitivity(getSensitivity());

                }
            }
        });
    }

    abstract protected void setSensitivity(int i);

    private void setMotionSetupModeEnabled(boolean enabled) {
        HttpApi.getInstance().setMotionSetupMode(getSensitivity(), getDevice(), enabled, new SimpleAsyncSSEResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int statusCode, String errorMessage) {
                if (!success && getView() != null) {
                    getView().displayError(errorMessage);
                }
            }
        });
    }

    public static SettingsMotionTestPresenter forDevice(@NonNull ArloSmartDevice device) {
        if (device instanceof CameraInfo) {
            return new SettingsCameraMotionTestPresenter((CameraInfo) device);
        } else if (device instanceof LightInfo) {
            return new SettingsLightMotionTestPresenter((LightInfo) device);
        }
        // Any device that is neither a camera nor a light yields null.
        return null;
    }

    abstract protected String getTitle();

    abstract protected String getDescription();

    abstract protected int getSensitivity();

    abstract protected SettingsMotionTestFragment.AnimationSource getAnimationSource();

}
