/*
 * Presenter for the cycle duration of a light opened from plain light arguments. bind registers it
 * as the view's listener and attaches a binder whose options come from the device capabilities and
 * whose selection is the device's current cycle. A chosen cycle is written into the device model,
 * then the device's multi JSON is posted to the light. If the request fails, the previous cycle is
 * put back into the model.
 */
package com.torvilor.android.settings.lights.cycle;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsDevicePresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightCyclePresenter extends SettingsDevicePresenter<LightInfo, SettingsLightCycleView> implements SettingsLightCycleView.OnCycleChangeListener {
    /**
     * Recreated on each bind, so it always wraps the view most recently bound.
     */
    private SettingsLightCycleBinder binder;

    public SettingsLightCyclePresenter(LightInfo device) {
        super(device);
    }

    @Override
    public void bind(SettingsLightCycleView view) {
        super.bind(view);
        view.setOnCycleChangeListener(this);
        binder = new SettingsLightCycleBinder() {
            @Override
            protected List<Integer> getOptions() {
                DeviceCapabilities capabilities = getCapabilities();
                // Any missing link in the capability chain leaves the list empty instead of
                // throwing.
                if(capabilities != null &&
                    capabilities.getLightSetting() != null &&
                    capabilities.getLightSetting().getColor() != null &&
                        capabilities.getLightSetting().getColor().getMulti() != null &&
                        capabilities.getLightSetting().getColor().getMulti().getCycle() != null) {
                    return capabilities.getLightSetting().getColor().getMulti().getCycle().getValues();
                }
                return new ArrayList<>();
            }

            @Override
            protected int getCycle() {
                return getDevice().getCycle();
            }
        };
        binder.bind(view);
    }

    @Override
    public void onCycleChanged(int cycle) {
        // Saved so the failure callback can restore the device's previous cycle.
        int previousCycle = getDevice().getCycle();
        getDevice().setCycle(cycle);
        // Read after setCycle, so the multi JSON already contains the new cycle.
        JSONObject json = getDevice().getMultiJson();
        try {
            JSONObject postJson = new JSONObject();
            postJson.put("multi", json);
            // Loading starts only after put succeeds; if put throws, no request is sent and no
            // loading state is shown.
            getView().startLoading();
            HttpApi.getInstance().setLight(postJson, getDevice(), true, (success, errorId, errorMessage) -> {
                if(!success) {
                    getDevice().setCycle(previousCycle);
                }
                // Runs whatever the outcome, matching the earlier startLoading.
                getView().stopLoading();
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
