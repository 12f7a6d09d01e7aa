/*
 * Lets the user disconnect a traditional chime from the doorbell named by the UNIQUE_ID argument.
 * processDisconnect removes the fixed "traditionalChime" entry from the doorbell's chime group and
 * uploads the whole group to the parent base station. When that request returns an object, the
 * returned properties are applied and a second request sets the doorbell's traditionalChime
 * property to false. The toast and onBack are posted right after the second request is sent,
 * without waiting for its reply.
 */
package com.torvilor.android.settings.doorbell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class SettingsTraditionalChimeFragment extends SettingsBaseFragment {

    static final String TAG = SettingsTraditionalChimeFragment.class.getCanonicalName();

    private ArloButton mDisconnectButton;

    /**
     * Resolved once in onCreateView; while it is null, processDisconnect returns without doing
     * anything.
     */
    DoorbellInfo mDoorbellInfo;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_traditional_chime, null,
                new SetupField[] {
                });
    }

    @Override
    public void setupHeader(View v) {

        View header_v = v.findViewById(R.id.settings_bar_doorbell);
        if (header_v == null) {
            return;
        }
        String[] text = new String[]{getBackString(), getString(R.string.chime_device_settings_traditional_chime), null};
        bar.setup(header_v, text, null, this);
    }


    @Override
    public void onTextCmdClick(final String text) {

        if (text.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();

        // Unlike the paired-devices screen, the lookup runs in onCreateView. On failure the button
        // is still wired, but a tap does nothing because of the null check.
        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(args.getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
        if (mDoorbellInfo == null) {
            delayedFinish();
        }

        mDisconnectButton = result.findViewById(R.id.settings_device_disconnect_button);
        // A tap disconnects at once; no confirmation dialog is shown.
        mDisconnectButton.setOnClickListener(view -> processDisconnect());

        return result;
    }

    // Disconnect the traditional chime from the doorbell
    private void processDisconnect() {
        Log.d(TAG, "processDisconnect");
        if (mDoorbellInfo == null) {
            return;
        }
        AppSingleton.getInstance().startWaitDialog(getActivity());

        // Look in the chime group for the traditional chime
        // Remove this chime and re-upload the list
        DoorbellChimesGroup chimeGroupForDoorbell = DoorbellChimesGroup.getGroupByDoorbell(mDoorbellInfo.getParentBasestation(), mDoorbellInfo.getDeviceId());
        // With no group there is nothing to remove, so the dialog is stopped and onBack is posted
        // to the main thread.
        if (chimeGroupForDoorbell == null) {
            AppSingleton.getInstance().stopWaitDialog();
            (new Handler(Looper.getMainLooper())).post(() -> onBack());
            return;
        }
        Set<String> chimeIds = chimeGroupForDoorbell.getChimes();
        // The group stores the traditional chime under the literal id "traditionalChime". A
        // missing entry is only logged, and the unchanged set is uploaded anyway.
        if (chimeIds != null && !chimeIds.remove("traditionalChime")) {
            Log.d(TAG, "Failed to find traditionalChime in list of chimes!");
        }
        chimeGroupForDoorbell.setChimes(chimeIds);
        HttpApi.getInstance().setDoorbellChimeGroup(mDoorbellInfo.getParentBasestation(), chimeGroupForDoorbell, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject data) {
                // The dialog is stopped before the follow-up request, so that request runs without
                // it.
                AppSingleton.getInstance().stopWaitDialog();

                try {
                    // Properties from the group response are applied when present.
                    if (data.has("properties")) {
                        mDoorbellInfo.getParentBasestation().parsePropertiesJsonObject(data.getJSONObject("properties"));
                    }
                    // Set traditional chime back to false
                    JSONObject changeData = new JSONObject();
                    changeData.put("traditionalChime", false);
                    // This request goes to the doorbell itself rather than the base station, and
                    // its returned properties are applied to mDoorbellInfo.
                    HttpApi.getInstance().setDoorbell(changeData, mDoorbellInfo, new IAsyncSSEResponseProcessor() {
                        @Override
                        public void parseJsonResponseObject(JSONObject data) {
                            try {
                                if (data.has("properties")) {
                                    mDoorbellInfo.parsePropertiesJsonObject(data.getJSONObject("properties"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppSingleton.getInstance().stopWaitDialog();
                        }

                        @Override
                        public void parseJsonResponseArray(JSONArray data) {

                        }

                        @Override
                        public void onHttpSSEFailed(boolean shouldRetry, int errorCode, String errorMsg, String deviceId) {

                        }

                        @Override
                        public void onHttpFinished(boolean success, int errorCode, String errorMsg) {
                            // The fallback text comes from AppSingleton rather than the fragment,
                            // since this callback can run after the posted onBack has closed the
                            // screen.
                            if (!success) {
                                AppSingleton.getInstance().stopWaitDialog();
                                VuezoneModel.reportUIError(null, errorMsg == null ? AppSingleton.getInstance().getString(R.string.error_operation_failed) : errorMsg);
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Only the put above can throw here. The follow-up request is then skipped,
                    // but the toast and onBack still run.
                    e.printStackTrace();
                }

                (new Handler(Looper.getMainLooper())).post(() -> {
                    // The toast names the chime by the same string used as the screen title.
                    Toast.makeText(getActivity(), getString(R.string.cam_device_settings_info_cam_disconnected, getString(R.string.chime_device_settings_traditional_chime)), Toast.LENGTH_SHORT).show();
                    onBack();
                });
            }

            @Override
            public void parseJsonResponseArray(JSONArray data) {

            }

            @Override
            public void onHttpSSEFailed(boolean shouldRetry, int errorCode, String errorMsg, String deviceId) {

            }

            @Override
            public void onHttpFinished(boolean success, int errorCode, String errorMsg) {
                Log.d(TAG, "Disconnect success: " + success);

                // Stopping the dialog here as well covers a group request that ends without a
                // response object; a failure is reported with a generic fallback message.
                AppSingleton.getInstance().stopWaitDialog();
                if (!success) {
                    VuezoneModel.reportUIError(null, errorMsg == null ? getResourceString(R.string.error_operation_failed) : errorMsg);
                }
            }
        });
    }
}
