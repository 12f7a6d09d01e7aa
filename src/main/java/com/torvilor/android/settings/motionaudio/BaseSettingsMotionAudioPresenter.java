/*
 * Base for presenters that edit a device's automation rule: it keeps the device, hands out a copy
 * of its current rule to modify, and sends the modified rule to the server. On a successful
 * response the device's local states are updated before the optional processor is told, so a
 * refresh run from that callback shows the new values.
 */
package com.torvilor.android.settings.motionaudio;

import android.support.annotation.Nullable;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.SettingsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSettingsMotionAudioPresenter<S extends ArloSmartDevice, V extends SettingsView> extends SettingsPresenter<V> {
    private S device;

    private DeviceCapabilities capabilities;

    public BaseSettingsMotionAudioPresenter(S device){
        this.device = device;
        this.capabilities = device.getDeviceCapabilities();
    }

    protected S getDevice() {
        return this.device;
    }

    protected DeviceCapabilities getCapabilities() {
        return this.capabilities;
    }

    /**
     * Edits go to a copy, so the device's own rule stays unchanged until the server answers; the
     * device must already have states and a rule.
     */
    protected ArloRule createTempRule() {
        return (ArloRule) getDevice().getStates().getRule().createCopy();
    }

    protected void submitTempRule(ArloRule rule, @Nullable IAsyncResponseProcessor processor) {
        HttpApi.getInstance().setDeviceStates(getDevice(), rule.getJSONObject(), new IAsyncSSEResponseProcessor(){

            @Override
            public void parseJsonResponseObject(JSONObject object) {
                // Prefers the states the server sends back; without them the submitted rule itself
                // is applied to the device locally.
                if (object.has("states")) {
                    try {
                        JSONObject statesJson = object.getJSONObject("states");
                        getDevice().parseStatesJsonObject(statesJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    getDevice().parseStatesJsonObject(rule.getJSONObject());
                }

                // Success is reported with response code 0 and no body; the processor may be null
                // when the caller needs no callback.
                if(processor != null){
                    processor.onHttpFinished(true,0 , null);
                }
            }

            @Override
            public void onHttpSSEFailed(boolean expired, int responseCode, String response, String e) {
                // Failures reach the processor through onHttpFinished with code 0 and the raw
                // response, whatever responseCode was.
                onHttpFinished(false, 0, response);
            }

            @Override
            public void parseJsonResponseArray(JSONArray response) {

            }

            @Override
            public void onHttpFinished(boolean succeeded, int responseCode, String response){
                // Only failures are forwarded from here; success is signalled solely from
                // parseJsonResponseObject.
                if (!succeeded) {
                    if(processor != null){
                        processor.onHttpFinished(false, responseCode, response);
                    }
                    return;
                }
            }
        });
    }
}
