/*
 * Applies the same save flow as the base-station presenter to a BridgeInfo. A changed selection is
 * logged as an analytics event and the loader is shown. The mode and the stored auto-default then
 * go to HttpApi.setSmartDeviceFlicker, and the reply's properties.antiFlicker values are written
 * back onto the device before the list is rebuilt. Unlike the base-station variant, the loader
 * starts before the try block, and the analytics event fires even when setSmartDeviceFlicker
 * throws.
 */
package com.torvilor.android.settings.flicker;

import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFlickerBridgePresenter extends SettingsFlickerPresenter<BridgeInfo> {
    private static final String TAG = SettingsFlickerBridgePresenter.class.getSimpleName();

    public SettingsFlickerBridgePresenter(BridgeInfo device) {
        super(device);
    }

    @Override
    protected int getFlickerVersion() {
        return getDevice().getflickerVersion();
    }

    @Override
    protected String getDescription() {
        return getString(R.string.smart_device_settings_info_prevent_video_flickering);
    }

    @Override
    protected void onFlickerVersionChanged(int flickerVersion) {

        // Fires on every call, before the request is made, so it records the attempt rather than a
        // confirmed save.
        AppSingleton.getInstance().sendEventGA("DeviceSettings_Flicker", "Save", null);

        getView().startLoading();

        try {
            // Falls back to 1 when the bridge has no stored auto-default; a successful reply later
            // overwrites the stored value.
            int autoDefault = 1;
            if (getDevice().getflickerVersionAutoDefault() != null)
                autoDefault = getDevice().getflickerVersionAutoDefault();

            HttpApi.getInstance().setSmartDeviceFlicker(getDevice(), new SimpleAsyncSSEResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int statusCode, String msg) {
                    // Success leaves the loader up so that parseJsonResponseObject can stop it
                    // after it refreshes the list.
                    if (!success) {
                        getView().stopLoading();
                    }
                }

                @Override
                public void parseJsonResponseObject(final JSONObject jsonObject) {
                    if (jsonObject.has("properties")) {
                        try {
                            JSONObject jsonProperties = jsonObject.getJSONObject("properties");
                            if (jsonProperties.has("antiFlicker")) {
                                JSONObject jsonAntiFlicker = jsonProperties.getJSONObject("antiFlicker");
                                // A missing mode or autoDefault key throws JSONException; if only
                                // autoDefault is missing, mode has already been saved on the
                                // device.
                                int mode = jsonAntiFlicker.getInt("mode");
                                getDevice().setflickerVersion(mode);
                                int autoDefaultValue = jsonAntiFlicker.getInt("autoDefault");
                                getDevice().setflickerVersionAutoDefault(autoDefaultValue);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error Parsing JSON from BS response for antiFlicker");
                            e.printStackTrace();
                        }
                    }

                    // Redraws from the device model, so the tick moves only if mode was written
                    // above.
                    refresh();
                    getView().stopLoading();
                }
            }, flickerVersion, autoDefault);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
