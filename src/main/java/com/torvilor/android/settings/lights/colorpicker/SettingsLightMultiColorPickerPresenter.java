/*
 * Presenter for one slot of a light's multi-color set, chosen when a multi-color index is given.
 * bind registers it as the view's change listener and shows that slot's color. Each change is
 * written into the device model first, then the device's whole multi JSON is sent. If the request
 * fails, the previous color is restored in both the model and the view.
 */
package com.torvilor.android.settings.lights.colorpicker;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsDevicePresenter;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightMultiColorPickerPresenter extends SettingsDevicePresenter<LightInfo, SettingsLightColorPickerView> implements SettingsLightColorPickerView.OnColorChangeListener {
    /**
     * Slot index passed to the device's getColor and setColor. It is fixed for the presenter's
     * lifetime.
     */
    private int multiIndex;

    public SettingsLightMultiColorPickerPresenter(LightInfo device, int multiIndex) {
        super(device);
        this.multiIndex = multiIndex;
    }

    @Override
    public void bind(SettingsLightColorPickerView view) {
        super.bind(view);
        view.setOnColorChangeListener(this);
        view.setColor(getDevice().getColor(multiIndex));
    }

    @Override
    public void onColorChanged(int color) {
        // Captured before overwriting so the failure callback can roll the model and the view back
        // to it.
        int previousColor = getDevice().getColor(multiIndex);
        getDevice().setColor(multiIndex, color);
        JSONObject json = new JSONObject();
        try {
            // Built after setColor, so the posted multi JSON already carries the new color for
            // this slot alongside the other slots.
            json.put("multi", getDevice().getMultiJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getView().startLoading();
        HttpApi.getInstance().setLight(json, getDevice(), true, (success, errorId, errorMessage) -> {
            if(!success) {
                getDevice().setColor(multiIndex, previousColor);
                // The view update goes through post, while the model rollback and stopLoading run
                // directly in the callback.
                getView().post(() -> {
                    getView().setColor(previousColor);
                });
            }
            // Runs on both success and failure, closing the startLoading issued before the
            // request.
            getView().stopLoading();
        });
    }
}
