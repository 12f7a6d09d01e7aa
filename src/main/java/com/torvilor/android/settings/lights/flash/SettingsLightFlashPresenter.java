/*
 * Presents the flash setting of one light. It builds the option list from the device's
 * capabilities and shows the light's stored flash. On a new choice it updates the light locally,
 * sends the change over HTTP and refreshes the view when the reply arrives.
 */
package com.torvilor.android.settings.lights.flash;

import com.annimon.stream.Stream;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsDevicePresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightFlashPresenter extends SettingsDevicePresenter<LightInfo, SettingsLightFlashView> implements SettingsLightFlashView.OnFlashChangeListener {
    private SettingsLightFlashBinder binder;

    public SettingsLightFlashPresenter(LightInfo device) {
        super(device);
    }

    @Override
    public void bind(SettingsLightFlashView view) {
        super.bind(view);
        view.setOnFlashChangeListener(this);

        binder = new SettingsLightFlashBinder() {
            @Override
            protected List<LightInfo.Flash> getOptions() {
                DeviceCapabilities capabilities = getCapabilities();
                // A missing level anywhere in the capability chain yields an empty list, so the
                // screen shows no choices.
                if(capabilities == null || capabilities.getLightSetting() == null || capabilities.getLightSetting().getFlash() == null) {
                    return new ArrayList<>();
                }

                // Each capability value string is turned into a flash constant by its name.
                return Stream.of(capabilities.getLightSetting().getFlash().getValues()).map(LightInfo.Flash::valueOf).toList();
            }

            @Override
            protected LightInfo.Flash getFlash() {
                return getDevice().getFlash();
            }
        };

        binder.bind(view);
    }

    @Override
    public void onFlashChanged(LightInfo.Flash flash) {
        // The old value is kept so the local change made before the request can be undone if the
        // request fails.
        LightInfo.Flash previous = getDevice().getFlash();
        getDevice().setFlash(flash);

        JSONObject setup = new JSONObject();

        try {
            // The request body holds only the flash field, set to the constant's name.
            setup.put("flash", flash.name());
            getView().startLoading();

            HttpApi.getInstance().setLight(setup, getDevice(), true, (success, code, response) -> {
                // Roll back the local value when the request fails
                if(!success) {
                    getDevice().setFlash(previous);
                }

                getView().stopLoading();
                // Refreshing through the binder pushes the light's flash, new or rolled back, to
                // the view, and that moves the radio check mark.
                getView().post(binder::refresh);
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
