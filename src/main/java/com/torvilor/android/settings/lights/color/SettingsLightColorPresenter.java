/*
 * Drives the color settings screen for one light device. On bind it makes every row editable,
 * registers itself for mode changes and edit clicks, and creates a binder that reads the mode,
 * pattern and single color from the device. A mode change is sent to the light through HttpApi,
 * and the local device is updated only on success; the binder refreshes the view either way. An
 * edit click opens beam width, color picker or multi color settings for white, single or multi.
 * Notifications about this light refresh the view.
 */
package com.torvilor.android.settings.lights.color;

import android.os.Bundle;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsDevicePresenter;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthFragment;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerFragment;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightColorPresenter extends SettingsDevicePresenter<LightInfo, SettingsLightColorView> implements SettingsLightColorView.OnColorModeEditClickListener, SettingsLightColorView.OnColorModeChangeListener {

    /**
     * Created in bind. onColorModeChanged and onNotification use it, so both rely on bind having
     * run first.
     */
    private SettingsLightColorBinder binder;

    /**
     * Constructor accepting device
     */
    public SettingsLightColorPresenter(LightInfo device) {
        super(device);
    }

    @Override
    public void bind(SettingsLightColorView view) {
        super.bind(view);
        // On this screen every row shows its edit button, not only the selected one.
        view.setEditableWhenUnselected(true);
        view.setOnColorModeChangeListener(this);
        view.setOnColorModeEditClickListener(this);

        // Each getter reads the device at call time, so a refresh always reflects the device's
        // current state.
        binder = new SettingsLightColorBinder() {
            @Override
            protected LightInfo.ColorMode getColorMode() {
                return SettingsLightColorPresenter.this.getDevice().getColorMode();
            }

            @Override
            protected LightInfo.Pattern getPattern() {
                return SettingsLightColorPresenter.this.getDevice().getPattern();
            }

            @Override
            protected int getSingleColor() {
                return SettingsLightColorPresenter.this.getDevice().getSingleColor();
            }
        };

        binder.bind(view);
    }

    @Override
    public void onColorModeEditClick(LightInfo.ColorMode colorMode) {
        // Every case passes the light's device id under the same key. white opens beam width,
        // single opens the color picker and multi opens multi color settings.
        switch (colorMode){
            case white:
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", getDevice().getDeviceId());
                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(args, SettingsLightBeamWidthFragment.class));
                break;
            case single:
                args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", getDevice().getDeviceId());
                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(args, SettingsLightColorPickerFragment.class));
                break;
            case multi:
                args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", getDevice().getDeviceId());
                getView().getNavigator().startFragment(new SupportFragmentKlassBundle(args, SettingsLightMultiColorFragment.class));
                break;
        }
    }

    @Override
    public void onColorModeChanged(LightInfo.ColorMode colorMode) {
        JSONObject json = new JSONObject();
        try {
            // The request body carries only the mode's enum name; for example, single becomes
            // "single".
            json.put("colorMode", colorMode.name());
            // The loading indicator stays on until the callback below stops it.
            getView().startLoading();
            HttpApi.getInstance().setLight(json, getDevice(), true, (success, httpStatus, httpError) ->{
                // The device's mode changes only after the request succeeds. On failure the error
                // is shown, and the refresh below redraws the unchanged mode.
                if(success)
                    getDevice().setColorMode(colorMode);
                else
                    getView().displayError(httpError);

                getView().stopLoading();
                binder.refresh();
            });

        } catch (JSONException e) {
            // If building the body fails, startLoading has not yet run and no request is sent.
            e.printStackTrace();
        }
    }

    @Override
    public void onNotification(DeviceNotification notification) {
        // Ignores notifications that carry no device or that belong to another device.
        if(notification.getSmartDevice() != null && notification.getSmartDevice().equals(getDevice())){
            // The refresh is handed to the view's post rather than run directly inside the
            // notification callback.
            getView().post(binder::refresh);
        }
    }
}
