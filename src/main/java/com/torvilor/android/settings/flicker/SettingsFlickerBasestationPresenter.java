/*
 * Sends a new anti-flicker mode for a BaseStation to the server and updates the device model from
 * the reply. When the base presenter reports a changed selection, onFlickerVersionChanged shows
 * the loader and posts the mode through HttpApi together with the device's stored auto-default
 * value. The response callback then copies properties.antiFlicker back onto the device and
 * rebuilds the list with refresh(). The new tick therefore appears only after the device model has
 * taken the values from the reply.
 */
package com.torvilor.android.settings.flicker;

import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFlickerBasestationPresenter extends SettingsFlickerPresenter<BaseStation> {
    private static final String TAG = SettingsFlickerBasestationPresenter.class.getSimpleName();

    public SettingsFlickerBasestationPresenter(BaseStation device) {
        super(device);
    }

    @Override
    protected int getFlickerVersion() {
        return getDevice().getflickerVersion();
    }

    @Override
    protected String getDescription() {
        return getString(R.string.info_flicker_adjustment);
    }

    @Override
    protected void onFlickerVersionChanged(int flickerVersion) {

        try {
            // 1 is sent when the device has no stored auto-default (null); otherwise the stored
            // value is unboxed and passed on unchanged.
            int autoDefault = 1;
            if (getDevice().getflickerVersionAutoDefault() != null)
                autoDefault = getDevice().getflickerVersionAutoDefault();


            getView().startLoading();
            HttpApi.getInstance().setSmartDeviceFlicker(getDevice(), new SimpleAsyncSSEResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int statusCode, String msg) {
                    // On success the loader keeps running, because parseJsonResponseObject stops
                    // it after refreshing; only a failed request stops it here.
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
                                int mode = jsonAntiFlicker.getInt("mode");
                                // mode is written before autoDefault is read, so a reply with mode
                                // but no autoDefault updates mode, then lands in the catch below
                                // with the old autoDefault kept.
                                getDevice().setflickerVersion(mode);
                                int autoDefaultValue = jsonAntiFlicker.getInt("autoDefault");
                                getDevice().setflickerVersionAutoDefault(autoDefaultValue);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error Parsing JSON from BS response for antiFlicker");
                            e.printStackTrace();

                        }
                    }
                    // Runs whether or not the reply held antiFlicker or parsed cleanly, so the
                    // list always redraws from whatever the device now stores.
                    refresh();
                    getView().stopLoading();
                }
            }, flickerVersion, autoDefault);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
