/*
 * Presenter for a light in single-color mode, used when no multi-color index is given. bind
 * registers it as the view's listener and shows the device's single color. A change is applied to
 * the model, sent as a hex string under "single", and reverted in the model and the view if the
 * request fails.
 */
package com.torvilor.android.settings.lights.colorpicker;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsDevicePresenter;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightSingleColorPickerPresenter extends SettingsDevicePresenter<LightInfo, SettingsLightColorPickerView> implements SettingsLightColorPickerView.OnColorChangeListener {
    public SettingsLightSingleColorPickerPresenter(LightInfo device) {
        super(device);
    }

    @Override
    public void bind(SettingsLightColorPickerView view) {
        super.bind(view);
        view.setOnColorChangeListener(this);
        view.setColor(getDevice().getSingleColor());
    }

    @Override
    public void onColorChanged(int color) {
        // Kept so the failure callback can restore both the device model and the wheel.
        int previousColor = getDevice().getSingleColor();
        getDevice().setSingleColor(color);
        JSONObject json = new JSONObject();
        try {
            // Alpha is masked off before formatting: Color.RED, 0xFFFF0000, becomes 0xFF0000 and
            // is sent as "0xFF0000". A color 0xFF0000FF becomes "0x0000FF".
            json.put("single", String.format("0x%06X", (0xFFFFFF & color)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getView().startLoading();
        HttpApi.getInstance().setLight(json, getDevice(), true, (success, errorId, errorMessage) -> {
            if(!success) {
                getDevice().setSingleColor(previousColor);
                getView().post(() -> {
                    getView().setColor(previousColor);
                });
            }
            // Clears the loading state whether or not the request succeeded.
            getView().stopLoading();
        });
    }
}
