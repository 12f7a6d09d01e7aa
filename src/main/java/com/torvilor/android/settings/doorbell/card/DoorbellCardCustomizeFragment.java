/*
 * Lets the user switch a doorbell's silent mode, incoming-call muting and per-chime muting, and
 * sends each change to the doorbell. onCreate looks up the DoorbellInfo by the unique ID argument,
 * and onCreateView ties each widget to a controller whose toggle listener first stores the new
 * state in the controller and then calls updateDoorbellSettings. That method turns controller
 * state into a silentMode JSON through getSilentMode, sends it over HttpApi behind a wait dialog,
 * and refreshes the widgets when a response arrives or the request fails. Between onStart and
 * onStop the fragment also listens for SSE notifications and data model events, and refreshes on
 * the UI thread when they concern this doorbell or its parent.
 */
package com.torvilor.android.settings.doorbell.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.doorbell.card.DoorbellCardChimeSettingsController;
import com.torvilor.android.widget.doorbell.card.DoorbellCardChimeSettingsWidget;
import com.torvilor.android.widget.doorbell.card.DoorbellCardSilentModeController;
import com.torvilor.android.widget.doorbell.card.DoorbellCardSilentModeWidget;

import java.util.EventObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellCardCustomizeFragment extends Fragment implements INotificationListener, DataModelEventClassListener {

    private static final String TAG = DoorbellCardCustomizeFragment.class.getSimpleName();

    private DoorbellCardSilentModeController mSilentModeController;
    private DoorbellCardChimeSettingsController mChimeSettingsController;

    private DoorbellCardSilentModeWidget mSilentModeWidget;
    private DoorbellCardChimeSettingsWidget mChimeSettingsWidget;

    /**
     * Stays null when the arguments lack the unique ID key; the listeners, refresh and
     * onNotification all check for null before using it.
     */
    DoorbellInfo mDoorbellInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve doorbell device via unique ID
        if (getArguments() != null && getArguments().containsKey("com.torvilor.android.UNIQUE_ID")) {
            // Reads the same key that DoorbellCardFragment.displayCustomizeFragment puts into the
            // arguments.
            mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(
                    getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the root's XML layout params are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.fragment_doorbell_card_customize, null);

        ArloTextView doorbellCustomizeTextView = v.findViewById(R.id.doorbell_card_customize_textview);
        doorbellCustomizeTextView.setTypeface(AppTypeface.MEDIUM);

        mSilentModeWidget = v.findViewById(R.id.doorbell_card_silent_mode_widget);
        // The controller gets the same DoorbellInfo instance, which may be null here.
        mSilentModeController = new DoorbellCardSilentModeController(mSilentModeWidget, mDoorbellInfo);
        // Set silent mode toggle listener, similar to setOnCheckedListener
        mSilentModeController.setOnSilentModeChangedListener((widget, silentModeEnabled) -> {
            // A toggle is stored and sent only when the model already has silent mode data;
            // otherwise the change is dropped. The controller is updated before sending because
            // updateDoorbellSettings reads its state from the controllers.
            if(mDoorbellInfo != null && mDoorbellInfo.getSilentMode() != null) {
                mSilentModeController.setSilentModeEnabled(silentModeEnabled);
                updateDoorbellSettings();
            }
        });

        mChimeSettingsWidget = v.findViewById(R.id.doorbell_card_chime_settings_widget);
        mChimeSettingsController = new DoorbellCardChimeSettingsController(mChimeSettingsWidget, mDoorbellInfo);
        // Set call toggle listener, similar to setOnCheckedListener
        mChimeSettingsController.setOnIncomingCallChangedListener((widget, incomingCallEnabled) -> {
            if(mDoorbellInfo != null && mDoorbellInfo.getSilentMode() != null) {
                mChimeSettingsController.setIncomingCallEnabled(incomingCallEnabled);
                updateDoorbellSettings();
            }
        });
        // Set chimes mute listeners, similar to setOnCheckedListener
        mChimeSettingsController.setOnChimeMuteChangedListener((widget, chimeName, muteEnabled) -> {
            if(mDoorbellInfo != null && mDoorbellInfo.getSilentMode() != null) {
                // Records the chime's toggle under its name in the controller's chime map, which
                // getSilentMode and updateDoorbellSettings both read.
                mChimeSettingsController.putChimeState(chimeName, muteEnabled);
                updateDoorbellSettings();
            }
        });

        return v;
    }

    /**
     * Returns the silent mode state to send. If silent mode is on while the incoming call
     * toggle and every chime toggle are enabled, those toggles are reset to false and
     * silent mode is reported as off.
     *
     * @return the expected silent mode state
     */
    private boolean getSilentMode() {
        // This has side effects: it may reset the chime and call toggles in the controller, so it
        // must run before the call and chime fields are read.
        boolean originalSilentModeState = mSilentModeController.isSilentModeEnabled();
        boolean needToResetSilentMode = false;
        if (originalSilentModeState) {
            // An empty chime map skips the loop, and only the incoming-call toggle then decides
            // whether a reset happens.
            if (!mChimeSettingsController.getChimesStates().isEmpty()) {
                boolean hasNotMute = true;
                for (String chimeName: mChimeSettingsController.getChimesStates().keySet()) {
                    if (!mChimeSettingsController.getChimesStates().get(chimeName)) {
                        hasNotMute = false;
                        break;
                    }
                }
                // Example: silent on, chimes {a:true, b:true}, call on gives a reset: both chimes
                // become false, call becomes false, and false is returned. With chimes {a:true,
                // b:false} nothing changes and true is returned.
                if (hasNotMute && mChimeSettingsController.isIncomingCallEnabled()) {
                    needToResetSilentMode = true;
                    // Update the chime and incoming call toggle settings to the default
                    for (String chimeName: mChimeSettingsController.getChimesStates().keySet()) {
                        mChimeSettingsController.getChimesStates().put(chimeName, false);
                    }
                    mChimeSettingsController.setIncomingCallEnabled(false);
                }
            } else if (mChimeSettingsController.isIncomingCallEnabled()) {
                needToResetSilentMode = true;
                for (String chimeName: mChimeSettingsController.getChimesStates().keySet()) {
                    mChimeSettingsController.getChimesStates().put(chimeName, false);
                }
                mChimeSettingsController.setIncomingCallEnabled(false);
            }
        }

        // Silent mode off always returns false without touching the other toggles.
        return originalSilentModeState && !needToResetSilentMode;
    }

    /**
     * Sends the current silent mode, call and chime settings to the doorbell. Call this method when a silent mode toggle is clicked
     */
    private void updateDoorbellSettings() {
        // Update doorbell object
        try {
            JSONObject silentModeJson = new JSONObject();
            JSONObject chimesJson = new JSONObject();

            // getSilentMode runs first, so any toggle reset it makes is already reflected in the
            // call and chimes fields written below.
            if (getSilentMode()) {
                silentModeJson.put("active", true);
                if (mDoorbellInfo.getSilentMode() != null && mDoorbellInfo.getSilentMode().getChimes() != null) {
                    for (String chimeName: mChimeSettingsController.getChimesStates().keySet()) {
                        // Each chime is sent as the negation of its stored toggle. When silent
                        // mode is inactive, the chimes object stays empty.
                        chimesJson.put(chimeName, !mChimeSettingsController.getChimesStates().get(chimeName));
                    }
                }
            } else {
                silentModeJson.put("active", false);
            }

            // Written in both branches. Example: silent on, chimes {a:true, b:false}, call off
            // sends {"silentMode":{"active":true,"call":true,"chimes":{"a":false,"b":true}}}.
            silentModeJson.put("call", !mChimeSettingsController.isIncomingCallEnabled());
            silentModeJson.put("chimes", chimesJson);

            JSONObject json = new JSONObject();
            json.put("silentMode", silentModeJson);

            // The dialog is closed either in parseJsonResponseObject or in onHttpFinished when the
            // request fails.
            AppSingleton.getInstance().startWaitDialog(getActivity());

            HttpApi.getInstance().setDoorbell(json, mDoorbellInfo, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject response) {
                    try {
                        // Update UI to reflect latest data
                        if (response.has("properties")) {
                            // Merges the returned properties into the shared DoorbellInfo, so the
                            // following refresh shows the doorbell's reported state rather than
                            // the local toggles.
                            mDoorbellInfo.parsePropertiesJsonObject(response.getJSONObject("properties"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                    if (getActivity() != null) {
                        // The UI work is posted to the main thread, and is skipped when the
                        // fragment no longer has an activity.
                        getActivity().runOnUiThread(() -> refresh());
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray response) {

                }

                @Override
                public void onHttpFinished(boolean success, int statusCode, String message) {
                    // Handle error
                    if (!success) {
                        // Only failures are handled here, because the success path already closed
                        // the dialog and refreshed.
                        AppSingleton.getInstance().stopWaitDialog();
                        if (DoorbellCardCustomizeFragment.this.isAdded() && DoorbellCardCustomizeFragment.this.getActivity() != null) {
                            // Refreshing restores the widgets from the model, which undoes the
                            // local toggle that the request failed to apply.
                            getActivity().runOnUiThread(() -> refresh());
                        }
                    }
                }

                @Override
                public void onHttpSSEFailed(boolean success, int status_code, String json_response, String url) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates UI to reflect latest data model
     */
    final void refresh() {
        // Update silent mode
        if (mDoorbellInfo != null && mDoorbellInfo.getSilentMode() != null) {
            // Visibility follows the model's active flag, not the silent mode toggle in the
            // controller.
            if(mDoorbellInfo.getSilentMode().isActive()) {
                mChimeSettingsWidget.setVisibility(View.VISIBLE);
            } else {
                mChimeSettingsWidget.setVisibility(View.GONE);
            }
            // Update silent mode and chime settings widgets
            mSilentModeController.refresh();
            mChimeSettingsController.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Add broadcast interface calls
        SseUtils.addSSEListener(this);
        VuezoneModel.addDataModelListener(this);
        // Refreshes once on start to pick up changes made while the fragment was stopped.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove broadcast interface calls
        SseUtils.removeSSEListener(this);
        VuezoneModel.removeDataModelListener(this);
    }

    /**
     * Handles basestation change event. Refreshes the UI when the doorbell's basestation changes
     */
    @Override
    public void handleDataModelChange(EventObject eventObject) {
        // Assumes every event delivered by VuezoneModel is a DataModelEventClass.
        DataModelEventClass event = (DataModelEventClass) eventObject;
        // Basestation change
        if (mDoorbellInfo != null && event.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE
                && event.getDeviceID() != null && event.getDeviceID().equals(mDoorbellInfo.getParentId())) {
            // Reacts only to basestation changes whose device ID equals the doorbell's parent ID.
            getActivity().runOnUiThread(() -> refresh());
        }
    }


    @Override
    public void onNotification(IBSNotification sseNotification) {
        if(getActivity() == null || mDoorbellInfo == null){
            return;
        }

        // Refreshes when the notification names the doorbell itself (by unique ID) or its gateway
        // (by device ID matched against the doorbell's parent ID).
        if ((sseNotification.getSmartDevice() != null && sseNotification.getSmartDevice().getUniqueId().equals(mDoorbellInfo.getUniqueId()))
                || (sseNotification.getGatewayDevice() != null && sseNotification.getGatewayDevice().getDeviceId().equals(mDoorbellInfo.getParentId()))) {
                getActivity().runOnUiThread(() -> refresh());
        }
    }

    /**
     * Callback shape matching the lambda given to the silent mode controller in onCreateView.
     */
    public interface OnSilentModeChangedListener {
        void onSilentModeChanged(DoorbellCardSilentModeWidget widget, boolean silentModeEnabled);
    }

    /**
     * Callback shape matching the incoming-call lambda given to the chime settings controller.
     */
    public interface OnIncomingCallChangedListener {
        void OnIncomingCallChanged(DoorbellCardChimeSettingsWidget widget, boolean incomingCallEnabled);
    }

    /**
     * Callback shape matching the per-chime mute lambda, which carries the chime's name as the key
     * for the controller's chime map.
     */
    public interface OnChimeMuteChangedListener {
        void OnChimeMuteChanged(DoorbellCardChimeSettingsWidget widget, String chimeName, boolean muteEnabled);
    }
}
