/*
 * Shows a device found during setup so the user can confirm which discovered base station to
 * claim, pick its time zone and, for bridge and router flows, give it a name. onCreate selects a
 * station, builds the serial and time-zone rows, and starts an async time-zone load. That load's
 * callback preselects a zone and unlocks Continue. Row taps open SelectionActivity, and
 * onActivityResult applies the choice according to selectingType. Continue copies the zone onto
 * the chosen station and then does one of three things: sends users with no token to account
 * setup, claims the device over HTTP for signed-in users, or opens the naming screen for other
 * page types. The chosen station reaches later screens through the inherited bsDiscovered field.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.SelectionActivity;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.SetupInformational.SetupType;
import com.torvilor.android.setup.sso.SetupNetgearAccountGetStarted;
import com.torvilor.android.setup.sso.SetupNetgearAccountTC;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.SelectionObject;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupDeviceDiscoveredActivity extends SetupBase implements NetgearTimeZone.OnNetgearTimeZonesParsed, AdapterView.OnItemClickListener {

    public static final String TAG = SetupDeviceDiscoveredActivity.class.getName();

    /**
     * Gives the setup base its screen description; only the title string and the layout resource
     * are set, and the field array is empty.
     */
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null,
                R.string.system_setup_lte_title_claim_your_device, R.layout.activity_setup_device_discovered, null, new SetupField[0]);
    }

    /**
     * Zone found by the async lookup or picked by the user; while it is null, Continue does not
     * copy a zone onto the base station.
     */
    private NetgearTimeZone mSelectedTimeZone;
    private BaseStation mSelectedBS;
    /**
     * Rows of the list; mItemNetwork is created only on the bridge connection page.
     */
    private EntryItem mItemSerial, mItemTimezone, mItemName, mItemNetwork;
    private EntryAdapter mAdapter;
    /**
     * Records which picker was opened last, 1 for serial and 2 for time zone. Both pickers use
     * request code 2000, so onActivityResult tells them apart only by this value.
     */
    private int selectingType = 1;
    /**
     * Set when the time-zone callback arrives, whether or not it brought a list; Continue stays
     * disabled until then.
     */
    private boolean timezoneAsyncCallCompleted = false;

    private Button btnContinue;
    /**
     * Found and shown only on the bridge connection page and the router page types, and null
     * otherwise; updateContinueAvailability treats null as no name being required.
     */
    private EditTextVerified etDeviceName;

    /**
     * For a user without a session: if both cached credentials exist, opens the screen that
     * receives them, with the email lowercased in the root locale so the result does not depend on
     * the device language. Otherwise it opens the get-started screen, clearing any activities
     * above it if it is already in the task.
     */
    private void gotoAccountSetup() {
        if (VuezoneModel.getCachedSSOUsername() != null && VuezoneModel.getCachedSSOPassword() != null) {
            Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, SetupNetgearAccountTC.class);
            intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", VuezoneModel.getCachedSSOUsername().toLowerCase(java.util.Locale.ROOT));
            intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", VuezoneModel.getCachedSSOPassword());
            startActivity(intent);
        } else {
            Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, SetupNetgearAccountGetStarted.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Every base station the app singleton reports as available; filled in onCreate, listed by the
     * serial picker, and used to resolve a picked serial back to a station.
     */
    BaseStation[] bases;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (SetupInformational.currentPageType == SetupInformational.SetupType.routerOrbi) {
            setActionBarTitleCentered(actionBar, getString(R.string.system_setup_title_claim_your_camera));
        } else {
            setActionBarTitleCentered(actionBar, getString(R.string.system_setup_lte_title_claim_your_device));
        }

        // With no stations there is nothing to claim, so a failure alert is shown and the activity
        // finishes; the return keeps the code below from reading bases[0].
        bases = AppSingleton.getInstance().getBaseStationInfo().getAvailableBasestations();
        if (bases == null || bases.length == 0) {
            Alert error = new Alert(this, Alert.ALERT_TYPE.FAILURE);
            error.show(getString(R.string.error_internal_title), getString(R.string.system_setup_error_no_base_station));
            finish();
            return;
        }

        // The first station is the default; bsDiscovered is set too because getDeviceImageId below
        // reads it.
        mSelectedBS = bases[0];
        bsDiscovered = mSelectedBS;

        // On the bridge connection page, the bridge connected over BLE wins: its serial is
        // compared case-insensitively with each device id. If none matches, the first station
        // stays selected.
        if (SetupInformational.currentPage == SetupInformational.SetupPages.arloBridge_connectionInProgress) {
            //find the one connected
            for (BaseStation currentBaseStation : bases) {
                if (BLEUtils.getInstance().getBridgeSerialNumber().equalsIgnoreCase(currentBaseStation.getDeviceId())) {
                    bsDiscovered = currentBaseStation;
                    mSelectedBS = bsDiscovered;
                    break;
                }
            }
        }

        AppSingleton.getInstance().sendViewGA("Setup_DeviceDiscovered");

        final TextView tvDiscoveredTitle = (TextView) findViewById(R.id.setup_device_discovered_title);
        final TextView tvDiscoveredMessage = (TextView) findViewById(R.id.setup_device_discovered_message);
        btnContinue = (Button) findViewById(R.id.setup_device_discovered_btn_continue);

        // Results arrive through onNetgearTimeZonesParsed, which fills the zone row and
        // re-evaluates Continue.
        NetgearTimeZone.asyncGetNetgearTimeZones(SetupDeviceDiscoveredActivity.this);

        ImageView imageDevice = (ImageView) findViewById(R.id.setup_device_discovered_image_device);
        imageDevice.setImageResource(getDeviceImageId());

        ListView listView = (ListView) findViewById(R.id.setup_device_discovered_listview);
        ArrayList<Item> listItems = new ArrayList<>();

        mItemSerial = new EntryItem(getString(R.string.system_setup_label_serial_number), mSelectedBS.getSerialNumber());
        // The arrow appears only with more than one station, matching onItemClick, which opens the
        // serial picker only in that case.
        mItemSerial.setArrowVisible(bases.length > 1);

        // With no zone selected yet, the row shows the placeholder and is disabled until the
        // callback finds one.
        mItemTimezone = new EntryItem(getString(R.string.base_station_settings_label_time_zone), (mSelectedTimeZone != null ? mSelectedTimeZone.getUi() : getString(R.string.system_setup_timezone_choose_place_holder)));
        if (mSelectedTimeZone == null) {
            mItemTimezone.setEnabled(false);
        }


        // Bridge connection page: the title is hidden and replaced by the connected message, the
        // name field is shown, and a network row with the cached SSID goes between the serial and
        // zone rows.
        if (SetupInformational.currentPage == SetupInformational.SetupPages.arloBridge_connectionInProgress) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            tvDiscoveredTitle.setVisibility(View.GONE);
            tvDiscoveredMessage.setText(getString(R.string.bridge_setup_status_bridge_connected));
            tvDiscoveredMessage.setVisibility(View.VISIBLE);

            RelativeLayout rlDeviceName = (RelativeLayout) findViewById(R.id.rlDeviceName);
            rlDeviceName.setVisibility(View.VISIBLE);
            TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
            tvDeviceName.setText(getString(R.string.mode_wiz_label_name));
            tvDeviceName.setVisibility(View.VISIBLE);
            etDeviceName = (EditTextVerified) findViewById(R.id.etDeviceName);
            etDeviceName.setVisibility(View.VISIBLE);
            // Every edit re-evaluates Continue, so an empty or invalid name keeps it disabled.
            etDeviceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateContinueAvailability();
                }
            });

            mItemNetwork = new EntryItem(getString(R.string.bridge_setup_label_wifi_network), VuezoneModel.getCachedBridgeNetworkSSID());

            listItems.add(mItemSerial);
            listItems.add(mItemNetwork);
            listItems.add(mItemTimezone);

        } else if (SetupInformational.currentPageType == SetupType.routerOrbi || SetupInformational.currentPageType == SetupType.routerM1) {
            tvDiscoveredMessage.setVisibility(View.GONE);

            if (SetupInformational.currentPageType == SetupType.routerOrbi) {
                tvDiscoveredMessage.setText(R.string.orbi_setup_label_found_orbi);
            } else if (SetupInformational.currentPageType == SetupType.routerM1) {
                tvDiscoveredMessage.setText(R.string.mr_setup_label_found_device);
            }
            tvDiscoveredMessage.setVisibility(View.VISIBLE);

            RelativeLayout rlDeviceName = (RelativeLayout) findViewById(R.id.rlDeviceName);
            rlDeviceName.setVisibility(View.VISIBLE);
            TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
            tvDeviceName.setText(getString(R.string.mode_wiz_label_name));
            tvDeviceName.setVisibility(View.VISIBLE);
            etDeviceName = (EditTextVerified) findViewById(R.id.etDeviceName);
            etDeviceName.setHint(R.string.cwc_name);
            etDeviceName.setVisibility(View.VISIBLE);
            etDeviceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateContinueAvailability();
                }
            });

            listItems.add(mItemSerial);
            listItems.add(mItemTimezone);
        } else {
            listItems.add(mItemSerial);
            listItems.add(mItemTimezone);
        }

        // Applied for every page type so the keyboard does not open over the list on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mAdapter = new EntryAdapter(this, listItems);
        listView.setAdapter(mAdapter);
        // Row taps go to this activity's onItemClick, which opens the matching picker.
        listView.setOnItemClickListener(this);

        btnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard(SetupDeviceDiscoveredActivity.this);

                // The zone is written onto the chosen station before any branch, because
                // claimDevice later reads it back from bsDiscovered.
                if (mSelectedTimeZone != null) {
                    mSelectedBS.setNetgearTimeZone(mSelectedTimeZone);
                }
                // Bridge and router types claim the device here or after account setup; every
                // other type publishes the station in bsDiscovered and moves on to the naming
                // screen.
                if ((SetupInformational.currentPageType == SetupType.arloBridge ||
                        SetupInformational.currentPageType == SetupType.arloBridgeAndLights ||
                        SetupInformational.currentPageType == SetupType.routerOrbi ||
                        SetupInformational.currentPageType == SetupType.routerM1)) {
                    bsDiscovered = mSelectedBS;
                    // The name is stored both in the model, which claimDevice reads first for
                    // deviceName, and on the station itself.
                    if (bsDiscovered != null &&
                            etDeviceName.getText() != null) {
                        VuezoneModel.setDeviceNameDuringSetup(etDeviceName.getText().toString());
                        bsDiscovered.setDeviceName(etDeviceName.getText().toString());
                    }

                    /**
                     * Case 1: You are new and setting up a bridge or a router
                     *
                     * (Get you the account setup)
                     */
                    if (VuezoneModel.getToken() == null && (SetupInformational.currentPageType == SetupType.arloBridge ||
                            SetupInformational.currentPageType == SetupType.routerOrbi ||
                            SetupInformational.currentPageType == SetupType.routerM1)) {
                        Log.d(TAG, "New user, setup arloBridge or routerOrbi or routerM1");
                        gotoAccountSetup();

                    } else if (VuezoneModel.getToken() == null && SetupInformational.currentPageType == SetupType.arloBridgeAndLights) {
                        /**
                         * Case 2: You are new and setting up bridge and lights
                         *
                         * (Get you the account setup)
                         */
                        Log.d(TAG, "New user, setup arloBridgeAndLights");
                        gotoAccountSetup();
                    } else if (VuezoneModel.getToken() != null && (SetupInformational.currentPageType == SetupType.arloBridgeAndLights ||
                            SetupInformational.currentPageType == SetupType.routerOrbi ||
                            SetupInformational.currentPageType == SetupType.routerM1)) {
                        /**
                         * Case 3: You are an existing user and are setting up bridge in lights+bridge sequence, or a router
                         */
                        Log.d(TAG, "Existing user, setup arloBridgeAndLights , routerOrbi, or routerM1");
                        // The wait dialog opened here is closed in the claim response handler.
                        AppSingleton.getInstance().startWaitDialog(SetupDeviceDiscoveredActivity.this);
                        claimDevice(false);

                    } else if (SetupInformational.currentPageType == SetupType.arloBridge) {
                        /**
                         * Case 4: You are an existing user and are setting up bridge in bridge-only sequence
                         */
                        Log.d(TAG, "Existing user, setup arloBridge");
                        // Reached only with a token, because a null token with this page type was
                        // already taken by case 1; for example, a signed-in user on the
                        // bridge-only flow lands here and claims directly.
                        AppSingleton.getInstance().startWaitDialog(SetupDeviceDiscoveredActivity.this);
                        claimDevice(false);
                    }

                } else {
                    // Non-bridge, non-router types are named on a later screen, which picks up the
                    // station from bsDiscovered.
                    Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, SetupNameDeviceActivity.class);
                    bsDiscovered = mSelectedBS;
                    startActivity(intent);
                }
            }
        });

        // Evaluated once at creation; Continue stays disabled unless the zone callback has already
        // run.
        updateContinueAvailability();
    }

    /**
     * Continue is enabled only after the zone callback has run and, if the name field is visible,
     * only when its text is non-empty and passes isInputValid. Example: callback done, field
     * visible, text empty gives false; field null gives true. The result is posted to the button
     * so setEnabled runs on the UI thread whichever thread calls this.
     */
    private void updateContinueAvailability() {
        final boolean continueEnabled = timezoneAsyncCallCompleted &&
                (etDeviceName == null ||
                        etDeviceName.getVisibility() != View.VISIBLE
                        || !etDeviceName.getText().toString().isEmpty() && etDeviceName.isInputValid());

        btnContinue.post(new Runnable() {
            @Override
            public void run() {
                btnContinue.setEnabled(continueEnabled);
            }
        });
    }

    @Override
    public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones) {
        // Set even when the list is null, so a failed load cannot leave Continue blocked forever.
        timezoneAsyncCallCompleted = true;
        if (netgearTimeZones != null) {
            // The zone comes from TimeZoneUtils.findTimeZone rather than from the passed list; if
            // it returns null, the row keeps its placeholder and stays disabled.
            mSelectedTimeZone = TimeZoneUtils.findTimeZone();
            if (mSelectedTimeZone != null) {
                mItemTimezone.setSubtitle(mSelectedTimeZone.getUi());
                mItemTimezone.setArrowVisible(true);
                mItemTimezone.setEnabled(true);
                mAdapter.notifyDataSetChanged();
            }
            updateContinueAvailability();
        } else {
            // A null list still re-evaluates Continue and is then reported through the failure
            // handler.
            updateContinueAvailability();
            onNetgearTimeZonesParseFailed();
        }
    }

    @Override
    public void onNetgearTimeZonesParseFailed() {
        // The error is reported through the model with generic internal-error strings rather than
        // shown by this activity.
        VuezoneModel.reportUIError(getString(R.string.error_internal_title), getString(R.string.error_unexpected));
    }

    /**
     * Picks the device picture from the current page type; for the base-station type, one specific
     * model id gets its own picture. Unknown types fall back to the default base-station image.
     * bsDiscovered must already be set, which onCreate does before calling this.
     */
    private int getDeviceImageId() {
        int imageId;

        switch (SetupInformational.currentPageType) {
            case basestation:
                imageId = R.drawable.ic_device_basestation_vmb4000;
                if (bsDiscovered.getModelId().contentEquals("VMB3500")) {
                    imageId = R.drawable.ic_device_basestation_vmb3500_big;
                }
                break;
            case arloq:
                imageId = R.drawable.ic_device_arloq_vmc3040_big;
                break;
            case arloqs:
                imageId = R.drawable.ic_device_arloq_vmc3040s_big;
                break;
            case arloBridgeAndTracker:
            case arloBridgeAndLights:
            case arloBridge:
                imageId = R.drawable.ic_device_arlobridge_abb1000_sync;
                break;
            case lteCamera:
                imageId = R.drawable.ic_device_lte_vml4030_big;
                break;
            case arlobaby:
                imageId = R.drawable.ic_device_arlobaby_abc1000_big;
                break;
            case routerOrbi:
                imageId = R.drawable.ic_device_router_rbr50_big;
                break;
            case routerM1:
                imageId = R.drawable.ic_device_router_m1_big;
                break;
            default:
                imageId = R.drawable.ic_device_basestation_vmb4000;
                break;
        }
        return imageId;
    }

    /**
     * The serial row opens the picker only when there is more than one station; the zone row
     * always opens it. Each passes the full option list and the current choice to mark, and sets
     * selectingType so the shared request code can be told apart.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = mAdapter.getItem(position);

        if (item == mItemSerial) {
            if (bases.length > 1) {
                Bundle extras = new Bundle();
                ArrayList<SelectionObject> serialsSelectionObjectList = getSerialsSelectionObjectList();
                extras.putSerializable("com.torvilor.android.SELECTION_OBJECT_LIST", serialsSelectionObjectList);
                if (mSelectedBS != null) {
                    // For serials, both the name and the id of the selection object are the serial
                    // number.
                    SelectionObject selectionObject = new SelectionObject(mSelectedBS.getSerialNumber(), mSelectedBS.getSerialNumber());
                    extras.putSerializable("com.torvilor.android.SELECTION_OBJECT", selectionObject);
                }
                selectingType = 1;
                Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, SelectionActivity.class);
                intent.putExtras(extras);
                startActivityForResult(intent, 2000);
            }

        } else if (item == mItemTimezone) {
            Bundle extras = new Bundle();
            ArrayList<SelectionObject> timezoneSelectionObjectList = getTimezoneSelectionObjectList();
            extras.putSerializable("com.torvilor.android.SELECTION_OBJECT_LIST", timezoneSelectionObjectList);
            if (mSelectedTimeZone != null) {
                // The mark carries the zone's UI label as its name and the zone id as its id;
                // onActivityResult matches zones by the label.
                SelectionObject selectionObject = new SelectionObject(mSelectedTimeZone.getUi(), mSelectedTimeZone.getId());
                extras.putSerializable("com.torvilor.android.SELECTION_OBJECT", selectionObject);
            }
            selectingType = 2;
            Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, SelectionActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, 2000);
        }
    }

    /**
     * Builds the zone options from the model's stored zone list, each as its UI label with its id.
     */
    private ArrayList<SelectionObject> getTimezoneSelectionObjectList() {
        ArrayList<SelectionObject> listObjects = new ArrayList<>();
        for (NetgearTimeZone netgearTimeZone : VuezoneModel.getTimeZones()) {
            listObjects.add(new SelectionObject(netgearTimeZone.getUi(), netgearTimeZone.getId()));
        }
        return listObjects;
    }

    /**
     * One option per available station, labelled and identified by its serial number.
     */
    private ArrayList<SelectionObject> getSerialsSelectionObjectList() {
        ArrayList<SelectionObject> listObjects = new ArrayList<>();
        for (BaseStation bs : bases) {
            listObjects.add(new SelectionObject(bs.getSerialNumber(), bs.getSerialNumber()));
        }
        return listObjects;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reports a choice through SelectionActivity.SELECTION_RESULT_CODE, not through
        // the request code. Any other result, such as a back press, leaves the current serial and
        // time zone unchanged.
        if (resultCode == SelectionActivity.SELECTION_RESULT_CODE) {
            // Both the intent and the extra are checked, because a result without a selection
            // object carries nothing to apply.
            if (data != null && data.getSerializableExtra("com.torvilor.android.SELECTION_OBJECT") != null) {
                SelectionObject so = (SelectionObject) data.getSerializableExtra("com.torvilor.android.SELECTION_OBJECT");
                // Serial choice: the station whose serial equals the returned id becomes selected.
                // With no match, the previous station and row text stay unchanged.
                if (selectingType == 1) {
                    for (BaseStation bs : bases) {
                        if (bs.getSerialNumber().equals(so.getId())) {
                            mSelectedBS = bs;
                            mItemSerial.setSubtitle(mSelectedBS.getSerialNumber());
                            mAdapter.notifyDataSetChanged();
                            break;
                        }

                    }
                } else if (selectingType == 2) {
                    // Zone choice: matched by displayed label against the returned name, so the
                    // first zone with an equal label wins.
                    for (NetgearTimeZone netgearTimeZone : VuezoneModel.getTimeZones()) {
                        if (netgearTimeZone.getUi().contentEquals(so.getName())) {
                            mSelectedTimeZone = netgearTimeZone;
                            mItemTimezone.setSubtitle(mSelectedTimeZone.getUi());
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the claim body from bsDiscovered: xCloudId, deviceId, and a timeZone object with
     * location and id from the zone stored on the station, plus deviceName and an optional
     * location. It then sends the body through HttpApi with useV2; both callers here pass false.
     */
    private void claimDevice(boolean useV2) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("xCloudId", bsDiscovered.getxCloudId());
            obj.put("deviceId", bsDiscovered.getDeviceId());
            NetgearTimeZone netgearTimeZone = bsDiscovered.getNetgearTimeZone();
            String location = netgearTimeZone.getLocation();
            String id = netgearTimeZone.getId();
            JSONObject jsonObject = new JSONObject();
            // The nested object is attached before it is filled; it is the same object that
            // receives location and id, so the body still ends up with both fields.
            obj.put("timeZone", jsonObject);
            jsonObject.put("location", location);
            jsonObject.put("id", id);

            // A name typed during setup wins; otherwise the device id is used, and if both are
            // null the deviceName key is left out.
            if (VuezoneModel.getDeviceNameDuringSetup() != null){
                String sSet = VuezoneModel.getDeviceNameDuringSetup();
                obj.put("deviceName", sSet);
            } else if (bsDiscovered != null && bsDiscovered.getDeviceId() != null) {
                obj.put("deviceName", bsDiscovered.getDeviceId());
            }

            // setupLocation is inherited and added as a location object only when it has been set.
            if (setupLocation != null) {
                obj.put("location", setupLocation.getSetupJSONObj());
            }

            HttpApi.getInstance().claimDevice(useV2, bsDiscovered, this, obj, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean isStatusOK, int httpStatusCode, String inErrMessage) {
                    // The wait dialog started by Continue is closed first, whatever the outcome.
                    AppSingleton.getInstance().stopWaitDialog();
                    // On success, both bridge flows go to the update-check page, passing the page
                    // and its type, and the router types go to the service screen with the add
                    // payment flow type. Any other type stays here.
                    if (isStatusOK) {
                        if (SetupInformational.currentPageType == SetupType.arloBridge) {
                            Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, SetupInformational.class);
                            intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_updateCheck);
                            intent.putExtra("currentPageType", SetupInformational.currentPageType);
                            startActivity(intent);

                        } else if (VuezoneModel.getToken() != null && SetupInformational.currentPageType == SetupType.arloBridgeAndLights) {
                            Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, SetupInformational.class);
                            intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_updateCheck);
                            intent.putExtra("currentPageType", SetupInformational.currentPageType);
                            startActivity(intent);
                        } else if (SetupInformational.currentPageType == SetupType.routerOrbi || SetupInformational.currentPageType == SetupType.routerM1) {
                            Intent intent = new Intent(SetupDeviceDiscoveredActivity.this, Setup4Service.class);
                            intent.putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE", Setup4Service.PAYMENT_FLOW_TYPE.addNonAMFlow);
                            startActivity(intent);
                        }
                    } else {
                        // A failure is reported with an empty title and the message from the HTTP
                        // layer.
                        VuezoneModel.reportUIError("", inErrMessage);
                    }
                }
            });

        } catch (JSONException e) {
            // A JSON error is only printed, and no request is sent.
            e.printStackTrace();
        }
    }
}
