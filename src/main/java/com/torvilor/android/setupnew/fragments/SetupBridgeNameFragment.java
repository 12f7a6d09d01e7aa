/*
 * Collects a bridge name and a time zone during bridge setup, then claims the discovered bridge
 * with them. onCreateView inflates the layout, attaches a text watcher and fills the time zone
 * spinner. updateNextButton enables Next only when a zone is selected and the trimmed name is
 * non-empty and valid. displayTimezoneSpinner shows an empty, disabled spinner until the shared
 * VuezoneModel time zones load asynchronously, then calls itself again to fill the spinner.
 * onNextClick hides the keyboard, shows a wait dialog and calls claimDevice, which builds a JSON
 * payload from the bridge, the name and the zone; the flow advances only after a successful claim.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.discovery.DeviceClaimCallback;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is handling bridge naming and time zone selection
 */

public class SetupBridgeNameFragment extends SetupSimpleFragment {
    private static final String TAG = SetupBridgeNameFragment.class.getName();

    private EditTextHintMaterial etDeviceName;
    private Spinner spinnerTimezone;
    private ArloTextView tvHint;

    /**
     * Set in onCreate only when the hosting setup flow is a BridgeSetupFlow; otherwise it stays
     * null and the mismatch is only logged.
     */
    private BridgeSetupFlow bridgeSetupFlow = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the bridge setup flow
        if (getSetupFlow() instanceof BridgeSetupFlow) {
            bridgeSetupFlow = (BridgeSetupFlow) getSetupFlow();
        } else {
            Log.e(TAG, "Cannot get BridgeSetupFlow!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass builds the view that is returned; the content inflated below becomes part
        // of it only through setMainContentView.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        View contentView = inflater.inflate(R.layout.setup_device_name_fragment, null);

        etDeviceName = (EditTextHintMaterial) contentView.findViewById(R.id.etDeviceName);
        tvHint = (ArloTextView) contentView.findViewById(R.id.setup_text_hint);
        // The shared layout's hint is replaced with the bridge-specific example text.
        tvHint.setText(getResources().getString(R.string.setup_cam_info_text_example_bridge));

        spinnerTimezone = (Spinner) contentView.findViewById(R.id.setup_spinner_timezone);
        // The spinner and its prompt are made visible here because the claim payload needs a
        // selected time zone.
        spinnerTimezone.setVisibility(View.VISIBLE);
        View tvTimezonePrompt = contentView.findViewById(R.id.setup_text_hint_timezone);
        tvTimezonePrompt.setVisibility(View.VISIBLE);

        // The layout's own continue button is hidden when present, so only the fragment's Next
        // button, driven by updateNextButton, moves the flow on.
        if (contentView.findViewById(R.id.setup_fragment_btn_continue) != null) {
            contentView.findViewById(R.id.setup_fragment_btn_continue).setVisibility(View.GONE);
        }

        // At this point the spinner has no adapter, so getSelectedItem is null and Next starts
        // disabled.
        updateNextButton();
        setMainContentView(contentView);

        // Next is re-evaluated after every edit; for example, a name of only spaces keeps it
        // disabled because the text is trimmed.
        etDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        // The spinner may fill asynchronously, so displayTimezoneSpinner calls updateNextButton
        // itself whenever the selection can change.
        displayTimezoneSpinner();

        etDeviceName.requestFocus();

        return v;
    }

    @Override
    protected void onNextClick() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed before the wait dialog appears; the hide call uses the name
        // field's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(etDeviceName.getWindowToken(), 0);

        // The callback stops this dialog on both success and failure, so every path in claimDevice
        // must call the callback.
        AppSingleton.getInstance().startWaitDialog(getActivity());
        claimDevice(etDeviceName.getText().trim(), new DeviceClaimCallback() {
            @Override
            public void onDeviceClaimFinished(boolean success) {
                AppSingleton.getInstance().stopWaitDialog();
                if (success) {
                    Log.d(TAG, "Bridge claimed successfully!");
                    // Calling super.onNextClick advances the flow; calling this class's
                    // onNextClick instead would start another claim.
                    SetupBridgeNameFragment.super.onNextClick();
                } else {
                    // On failure the user stays on this screen with the entered name and can tap
                    // Next to retry.
                    Log.e(TAG, "Failed to claim bridge!");
                }
            }
        });
    }

    private void displayTimezoneSpinner() {
        // A null list means the shared time zones have not been loaded yet.
        if (VuezoneModel.getTimeZones() == null) {
            spinnerTimezone.setEnabled(false);
            // An empty adapter keeps getSelectedItem null, so Next stays disabled while the list
            // loads.
            spinnerTimezone.setAdapter(new SetupTimezoneAdapter(getContext(), R.layout.setup_timezone_spinner_item, Collections.<NetgearTimeZone>emptyList()));
            TimeZoneUtils.asyncGetNetgearTimeZones(new TimeZoneUtils.OnNetgearTimeZonesParsed() {
                @Override
                public void onNetgearTimeZonesParsed(List<NetgearTimeZone> zones) {
                    // The shared model is checked again instead of using zones, so the recursive
                    // call reaches the else branch only if the list was stored there; otherwise an
                    // unexpected error is reported and the spinner stays disabled.
                    if (VuezoneModel.getTimeZones() != null) {
                        displayTimezoneSpinner();
                    } else {
                        VuezoneModel.reportUIError(null, getString(R.string.error_unexpected));
                    }
                }

                @Override
                public void onNetgearTimeZonesParseFailed(String err) {
                    VuezoneModel.reportUIError(null, err);
                }
            });
        } else {
            spinnerTimezone.setEnabled(true);
            SetupTimezoneAdapter adapter = new SetupTimezoneAdapter(getContext(), R.layout.setup_timezone_spinner_item, VuezoneModel.getTimeZones());
            // The adapter must get the spinner before the dropdown opens, because getDropDownView
            // reads its selected position.
            adapter.setSpinner(spinnerTimezone);
            spinnerTimezone.setAdapter(adapter);
            // Preselects the zone that TimeZoneUtils.findTimeZone returns, located by its index in
            // the shared list.
            spinnerTimezone.setSelection(VuezoneModel.getTimeZones().indexOf(TimeZoneUtils.findTimeZone()));
        }
        updateNextButton();
    }

    private void updateNextButton() {
        // All three conditions must hold; for example, a selected zone and the name "Garage" still
        // leave Next disabled if isInputValid returns false.
        if ( ( (spinnerTimezone.getSelectedItem() != null) && ( ! TextUtils.isEmpty(etDeviceName.getText().trim())) ) && (etDeviceName.isInputValid()) ) {
            setNextButtonEnabled(true);
            Log.d(TAG, "button is enabled");
        } else {
            setNextButtonEnabled(false);
            Log.d(TAG, "button is disabled");
        }
    }

    /**
     * Each NetgearTimeZone is shown by its getUi text; the closed row shows the arrow rotated 270
     * degrees, while the open list marks only the current row with a check and an arrow rotated 90
     * degrees.
     */
    private class SetupTimezoneAdapter extends ArrayAdapter<NetgearTimeZone> {
        private Spinner mSpinner;

        public SetupTimezoneAdapter(@NonNull Context context, int resource, @NonNull List<NetgearTimeZone> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Both views reuse convertView when it is given and otherwise inflate the same item
            // layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.setup_timezone_spinner_item, null);
            }

            TextView title = (TextView)  convertView.findViewById(R.id.time_zone_item_title);
            title.setText(getItem(position).getUi());

            convertView.findViewById(R.id.time_zone_item_check).setVisibility(View.GONE);
            ImageView dropDown = (ImageView) convertView.findViewById(R.id.time_zone_item_dropdown);
            dropDown.setRotation(270);
            dropDown.setVisibility(View.VISIBLE);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.setup_timezone_spinner_item, null);
            }
            // A row counts as selected when its position equals the spinner's current selection.
            boolean selected = position == mSpinner.getSelectedItemPosition();
            TextView title = (TextView)  convertView.findViewById(R.id.time_zone_item_title);

            title.setText(getItem(position).getUi());
            // INVISIBLE rather than GONE keeps the check's space, so row text stays aligned.
            convertView.findViewById(R.id.time_zone_item_check).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            ImageView dropDown = (ImageView) convertView.findViewById(R.id.time_zone_item_dropdown);
            if (selected) { // only for current one
                dropDown.setRotation(90);
                dropDown.setVisibility(View.VISIBLE);
            } else {
                dropDown.setVisibility(View.GONE);
            }

            return convertView;
        }

        public void setSpinner(Spinner spinner) {
            mSpinner = spinner;
        }
    }

    // Perform the HTTP claimDevice() request
    private void claimDevice(@NonNull String deviceName, DeviceClaimCallback callback) {

        // Without a discovered bridge the claim fails at once through the callback, which also
        // closes the wait dialog.
        final BaseStation discoveredBridge = bridgeSetupFlow.getDiscoveredDevice();
        if (discoveredBridge == null) {
            Log.e(TAG, "Device has not been claimed yet!");
            if (callback != null) {
                callback.onDeviceClaimFinished(false);
            }
            return;
        }

        JSONObject deviceInfo = new JSONObject();
        try {
            // Create the payload for the HTTP claimDevice() request
            deviceInfo.put("xCloudId", discoveredBridge.getxCloudId());
            deviceInfo.put("deviceId", discoveredBridge.getDeviceId());

            // Read the name the user entered
            deviceInfo.put("deviceName", deviceName);

            // Next is enabled only when a zone is selected, so tz is non-null when this is reached
            // from onNextClick; the payload then looks like {"xCloudId":…, "deviceId":…,
            // "deviceName":"Garage", "timeZone":{"location":…, "id":…}}.
            NetgearTimeZone tz = (NetgearTimeZone) spinnerTimezone.getSelectedItem();
            String location = tz.getLocation();
            String timeZoneId = tz.getId();

            JSONObject timeZoneObject = new JSONObject();
            timeZoneObject.put("location", location);
            timeZoneObject.put("id", timeZoneId);
            deviceInfo.put("timeZone", timeZoneObject);

        } catch (JSONException e) {
            // A JSON error is reported as failure through the same callback, so the wait dialog
            // still closes.
            if (callback != null) {
                callback.onDeviceClaimFinished(false);
            }
            e.printStackTrace();
            return;
        }

        // Send the request to claim the device, then refresh the device list
        HttpApi.getInstance().claimDevice(false, bridgeSetupFlow.getDiscoveredDevice(), null, deviceInfo, (success, id, errMessage) -> {
            // The device list is refreshed whatever the claim result, its own result is ignored,
            // and the claim callback runs without waiting for the refresh.
            HttpApi.getInstance().getDevices(AppSingleton.getInstance(), false, (success1, id1, errMessage1) -> {

            });
            if (callback != null)
            callback.onDeviceClaimFinished(success);
        });
    }

}
