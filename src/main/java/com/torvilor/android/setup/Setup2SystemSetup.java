/*
 * Runs the setup screen where the user picks a discovered base station, a time zone and a device
 * name, then either hands off to account setup or claims the device at once. onCreate fills the
 * station spinner from the app singleton and starts the asynchronous time-zone load. The continue
 * button stays disabled until onNetgearTimeZonesParsed has filled the zone spinner and
 * CheckContinueButton sees a selected zone and a valid name. The name watcher and the zone
 * listener both re-run that check, so either input can switch the button. onContinue stores the
 * chosen zone on the chosen station and branches on login state.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.sso.SetupNetgearAccountTC;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen 2: System setup.
 */
public class Setup2SystemSetup extends SetupBase implements NetgearTimeZone.OnNetgearTimeZonesParsed {
    public static final String TAG = "Setup2SystemSetup";
    Spinner bStationVgnSpinner;
    Spinner timezoneSpinner;
    EditTextVerified deviceName;
    /**
     * Stays null until the time zones arrive, and CheckContinueButton treats null as not ready, so
     * the button cannot be enabled before then.
     */
    TimeZoneSpinnerAdapter adapter = null;
    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---------- set head -------------------
        ActionBar actionBar = getActionBar();
        String sHeadLine = getString(R.string.system_setup_title_claim_your_camera);
        setActionBarTitleCentered(actionBar, sHeadLine);

        bStationVgnSpinner = (Spinner) findViewById(R.id.setup_2_basestation_vgn);
        // The stations come from the shared singleton, so this screen only shows what an earlier
        // discovery step stored there.
        BaseStation bStations[] = AppSingleton.getInstance().getBaseStationInfo().getAvailableBasestations();

        // With no station to choose, the screen alerts and finishes; the return keeps the rest of
        // onCreate from wiring up a screen that is closing.
        if (bStations == null || bStations.length == 0) {
            Alert alert = new Alert(this, Alert.ALERT_TYPE.FAILURE);
            alert.show(getString(R.string.error_internal_title), getString(R.string.system_setup_error_no_base_station));
            finish();
            return;
        }
        AppSingleton.getInstance().sendViewGA("Setup_DeviceDiscovered");

        bStationVgnSpinner.setAdapter(new BSSpinnerAdapter(this, R.layout.custom_spinner_item, bStations));
        // If only one base station is available, make it green to indicate that it is OK
        if (bStations.length == 1) {
            bStationVgnSpinner.setBackgroundResource(R.drawable.edittext_verified_good_background);
        }else{
            bStationVgnSpinner.setBackgroundResource(R.drawable.rounded_gray_border_spinner_background);
        }
        // Padding is reset after the background swap because setBackgroundResource can apply the
        // drawable's own padding to the view.
        bStationVgnSpinner.setPadding(0,0,0,0);

        timezoneSpinner = (Spinner) findViewById(R.id.setup_2_timezone_spinner);
        btnContinue = (Button) findViewById(R.id.setup_2_btn_continue);
        // Starts disabled; only CheckContinueButton results, applied from the watcher and the
        // time-zone code, turn it on.
        btnContinue.setEnabled(false);

        // asynchronously load the time zones; the result arrives in onNetgearTimeZonesParsed
        NetgearTimeZone.asyncGetNetgearTimeZones(Setup2SystemSetup.this);

        ImageView iv = (ImageView) findViewById(R.id.setup_2_optionalimage);
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }

        ArloTextView av = (ArloTextView) findViewById(R.id.setup_2_optional_header);
        if (av != null) {
            av.setVisibility(View.GONE);
        }

        AppSingleton.getInstance().sendViewGA("NewSystemSetup_LocateDevices");

        deviceName = (EditTextVerified) findViewById(R.id.setup_device_name);
        if (deviceName != null) {
            // Each edit to the name field now re-evaluates the continue button through
            // MyVerifiedTextWatcher.
            deviceName.addTextChangedListener(newTextWatcher = new MyVerifiedTextWatcher(deviceName));
            deviceName.setRegExp(getString(R.string.regexpr_device_name));
        }

        ArloTextView textViewDeviceName = (ArloTextView) findViewById(R.id.setup_2_device_name_label);
        textViewDeviceName.setTypeface(OpenSans.BOLD);

        ArloTextView textViewTimeZone = (ArloTextView) findViewById(R.id.setup_2_time_zone_label);
        textViewTimeZone.setTypeface(OpenSans.BOLD);
    }

    /**
     * Holds the watcher attached to deviceName in onCreate.
     */
    MyVerifiedTextWatcher newTextWatcher;

    /**
     * Lets the base watcher handle the text change first, then syncs the continue button with the
     * new name.
     */
    private class MyVerifiedTextWatcher extends VerifiedTextWatcher {

        public MyVerifiedTextWatcher(EditTextVerified textField) {
            super(textField);
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            // Runs after super.afterTextChanged, so any validity state the base watcher updates is
            // already in place when CheckContinueButton reads isInputValid.
            btnContinue.setEnabled(CheckContinueButton());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any wait dialog still open from a claim request, so it does not outlive this
        // screen when another activity starts.
        AppSingleton.getInstance().stopWaitDialog();
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Marks this screen as entry 3 of the shared SetupScreens table.
        return SetupScreens.screens[3];
    }

    @Override
    public void onContinue(View view) {

        // A null result means the input passed; a non-null string is the message shown in the
        // alert at the end.
        String err = checkInputData();

        if (deviceName != null) {
            // A false result means the check has already shown its own error, so the method only
            // stops.
            boolean checkResult = AppSingleton.getInstance().CheckFieldForNullAndDisplayError(this, deviceName, null);
            if (!checkResult) {
                return;// the error is already done inside the check - just interrupt further execution
            }

        }
        // The name is stored before err is checked, so it is kept even when the alert path is
        // taken.
        VuezoneModel.setDeviceNameDuringSetup(deviceName.getText().toString());
        if (null == err) {
            BaseStation bs = (BaseStation) bStationVgnSpinner.getSelectedItem();
            NetgearTimeZone tz = (NetgearTimeZone) timezoneSpinner.getSelectedItem();
            // The zone is stored on the station so later steps, such as
            // formJSONObjectForCachedCredentials, can read it from bsDiscovered.
            bs.setNetgearTimeZone(tz);

            bsDiscovered = bs;
            VuezoneModel.setDistributorModelId(bsDiscovered.getModelId());

            // Users who are neither logged in nor in pure-friend mode go down the account path;
            // everyone else claims the device directly from this screen.
            if (!VuezoneModel.GetIsPureFriend() && !VuezoneModel.isLoggedIn()) {
                if ((VuezoneModel.getCachedSSOUsername() != null) &&
                        (VuezoneModel.getCachedSSOPassword() != null)) {
                    // SSO case: pass the cached credentials on to the terms screen
                    Intent intent = new Intent(Setup2SystemSetup.this, SetupNetgearAccountTC.class);
                    // Lower-casing with Locale.ROOT keeps the email the same on every device
                    // locale, for example avoiding the Turkish dotless i.
                    intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", VuezoneModel.getCachedSSOUsername().toLowerCase(java.util.Locale.ROOT));
                    intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", VuezoneModel.getCachedSSOPassword());
                    startActivity(intent);
                } else {
                    // Without cached credentials, the base class handles navigation to the next
                    // setup step.
                    super.onContinue(view);
                }
            } else {
                Log.d(TAG, "User is logged in, so performing Claim");

                // The request body has the form {xCloudId, deviceId, timeZone: {location, id},
                // deviceName}.
                final JSONObject jsonRequest = new JSONObject();
                try {
                    jsonRequest.put("xCloudId", bs.getxCloudId());
                    jsonRequest.put("deviceId", bs.getDeviceId());
                    NetgearTimeZone timezone = (NetgearTimeZone) timezoneSpinner.getSelectedItem();
                    String timezoneLocation = timezone.getLocation();
                    String timezoneID = timezone.getId();
                    JSONObject jsonTimeZoneID = new JSONObject();
                    // The nested object is added before it is filled; org.json stores the
                    // reference, so the later puts still appear in the request.
                    jsonRequest.put("timeZone", jsonTimeZoneID);
                    jsonTimeZoneID.put("location", timezoneLocation);
                    jsonTimeZoneID.put("id", timezoneID);


                    // The name was stored at the top of this method, so the device-id fallback
                    // applies only when that stored value is null.
                    if (VuezoneModel.getDeviceNameDuringSetup() != null) {
                        String sSet = VuezoneModel.getDeviceNameDuringSetup();
                        jsonRequest.put("deviceName", sSet);
                    } else {
                        // set to discovered bs device id if user has not specify a device name
                        if (bsDiscovered != null && bsDiscovered.getDeviceId() != null){
                            jsonRequest.put("deviceName", bsDiscovered.getDeviceId());
                        }
                    }

                    AppSingleton.getInstance().startWaitDialog(Setup2SystemSetup.this);
                    // This local shadows the btnContinue field; it is the button whose id comes
                    // from setupScreen.nextButtonId. It is disabled to block repeat submits and
                    // re-enabled in the callback on both success and failure.
                    final Integer btnContinue = setupScreen.nextButtonId;
                    final Button bContinue = ((Button) findViewById(btnContinue));
                    bContinue.setEnabled(false);
                    HttpApi.getInstance().claimDevice(bs, this, jsonRequest, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int code, String response) {
                            AppSingleton.getInstance().stopWaitDialog();
                            bContinue.setEnabled(true);
                            if (success) {
                                // Login is checked again once the response arrives. For the two
                                // page types listed, setup exits; other types go to the sync
                                // instructions.
                                if (VuezoneModel.isLoggedIn()) {
                                    if (SetupInformational.currentPageType == SetupInformational.SetupType.arloq ||
                                            SetupInformational.currentPageType == SetupInformational.SetupType.arloqs) {
                                        Setup2SystemSetup.this.exitSetup(Setup2SystemSetup.this, true);
                                    } else {
                                        Intent intent = new Intent(Setup2SystemSetup.this, Setup6SyncInstructions.class);
                                        // The static page index is set before startActivity so the
                                        // next screen opens on page 1.
                                        Setup6SyncInstructions.iSynchPage = 1;
                                        startActivity(intent);
                                    }
                                } else {
                                    // The flag is set before moving to the service screen when the
                                    // user is no longer logged in at response time.
                                    VuezoneModel.setWasInSetup(true);
                                    Intent intent = new Intent(Setup2SystemSetup.this, Setup4Service.class);
                                    startActivity(intent);
                                }
                            } else {
                                // On failure the raw response is passed on for display, with an
                                // empty title.
                                VuezoneModel.reportUIError("", response);
                            }
                        }
                    });

                } catch (JSONException e) {
                    // If building the JSON fails, no request is sent and no wait dialog was
                    // started, so the button keeps its current state.
                    e.printStackTrace();
                }

            }
        } else {
            Alert alert = new Alert(this, Alert.ALERT_TYPE.ERROR);
            // Shows the message returned by checkInputData.
            alert.show(getString(android.R.string.dialog_alert_title), err);
        }
    }

    /**
     * Builds an account-creation body from the cached SSO credentials with agreeTos set to true.
     * It reads the time zone from bsDiscovered, so it needs onContinue to have set bsDiscovered
     * and its zone first. On a JSONException it returns whatever fields were added before the
     * failure.
     */
    private JSONObject formJSONObjectForCachedCredentials() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("email", VuezoneModel.getCachedSSOUsername().toLowerCase(java.util.Locale.ROOT));
            jsonRequest.put("password", VuezoneModel.getCachedSSOPassword());
            jsonRequest.put("agreeTos", true);
            // Add time zone details when submitting request to create account

            BaseStation bs = bsDiscovered;

            JSONObject jsonTimeZoneID = new JSONObject();
            jsonTimeZoneID.put("location", bs.getNetgearTimeZone().getLocation());
            jsonTimeZoneID.put("id", bs.getNetgearTimeZone().getId());
            jsonRequest.put("timeZone", jsonTimeZoneID);

            // The wifi block is added only when the station carries wifi data; otherwise the key
            // is left out.
            BaseStation.WifiData wifiData = bs.getWifiData();
            if (wifiData != null) {
                JSONObject jsonWifi = new JSONObject();
                jsonWifi.put("ssId", wifiData.getSsId());
                jsonWifi.put("password", wifiData.getPassword());

                jsonRequest.put("wifi", jsonWifi);
            }

            if (VuezoneModel.getDeviceNameDuringSetup() != null) {
                String sSet = VuezoneModel.getDeviceNameDuringSetup();
                jsonRequest.put("deviceName", sSet);
            }else {
                // set to discovered bs device id if user has not specify a device name
                if (bsDiscovered != null && bsDiscovered.getDeviceId() != null){
                    jsonRequest.put("deviceName", bsDiscovered.getDeviceId());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Returns the current Wi-Fi SSID with quote marks removed, e.g. "HomeNet" becomes HomeNet, or
     * an empty string when the manager or connection info is null.
     */
    public String detectWiFiName() {
        String sRet = "";

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                sRet = wifiInfo.getSSID();
                sRet = sRet.replace("\"", "");
            }
        }


        return sRet;
    }

    @Override
    public void onNetgearTimeZonesParsed(final List<NetgearTimeZone> netgearTimeZones) {

        // A null list is handled the same as a parse failure: the error is reported and the screen
        // closes.
        if (netgearTimeZones != null) {

            adapter = new TimeZoneSpinnerAdapter(Setup2SystemSetup.this, R.layout.custom_spinner_item, netgearTimeZones);
            adapter.setDropDownViewResource(R.layout.custom_spinner_item);
            timezoneSpinner.setAdapter(adapter);

            timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0) {
                        String sChoose = getString(R.string.system_setup_timezone_choose_place_holder);
                        NetgearTimeZone obj = netgearTimeZones.get(position);

                        // The placeholder entry is recognized by its display text. Picking it
                        // colors the shown item red and disables continue until a real zone is
                        // picked.
                        if (obj.getUi().contentEquals(sChoose)) {
                            try {
                                // Child 0 is the view showing the current selection; the catch
                                // covers it being missing or not a TextView.
                                TextView selectedTextView = (TextView) parent.getChildAt(0);
                                selectedTextView.setTextColor(getResources().getColor(R.color.arlo_alert_red));
                            } catch (Throwable t) {
                                Log.e(TAG, "Unable to set color on alert item");
                            }
                            btnContinue.setEnabled(false);
                        } else {
                            // Records the real choice in the adapter before the button check reads
                            // the selection.
                            adapter.setSelectedIndex(position);
                            btnContinue.setEnabled(CheckContinueButton());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Picks a default from the device zone. For example, "America/New_York" has '/' at
            // index 7, giving "New_York". The search tries that text, then "New York", then the
            // GMT offset in minutes. An ID with no '/' is kept whole, since indexOf returns -1 and
            // substring(0) returns the full string.
            TimeZone t = TimeZone.getDefault();
            String sCity = t.getID().toString();
            int iVal = sCity.indexOf('/');
            sCity = sCity.substring(iVal + 1);
            int iCPos = com.torvilor.android.utils.TimeZoneUtils.findNetgearTimeZoneIndexContains(sCity);
            if (iCPos == -1) {
                iCPos = com.torvilor.android.utils.TimeZoneUtils.findNetgearTimeZoneIndexContains(sCity.replace('_', ' '));
            }


            if (iCPos == -1) {
                iCPos = TimeZoneUtils.findNetgearTimeZoneIndexContainsByOffsetInMinutes(TimeZoneUtils.getDefaultTimeZoneGMTOffsetInMinutes());
            }

            // A match at index 0 or above is selected at once, and the button check runs
            // immediately.
            if (iCPos >= 0) {
                timezoneSpinner.setSelection(iCPos);
                btnContinue.setEnabled(CheckContinueButton());
            } else {
                // Show the "choose" place holder as the first entry
                String sChoose = getString(R.string.system_setup_timezone_choose_place_holder);
                // With no match, a placeholder with empty location and id is put at position 0.
                // The listener's netgearTimeZones.get(position) then sees it, and continue stays
                // disabled until the user picks.
                NetgearTimeZone objHint = new NetgearTimeZone("", "", sChoose);

                netgearTimeZones.add(0, objHint);

                timezoneSpinner.setSelection(0);
                btnContinue.setEnabled(false);
            }

        } else {
            onNetgearTimeZonesParseFailed();
        }
    }

    /**
     * Returns true only when the adapter exists, the zone spinner has a selected item, and the
     * device name is non-empty and reported valid. For example, an empty name gives false whatever
     * zone is chosen.
     */
    private boolean CheckContinueButton() {
        if (adapter == null || timezoneSpinner == null ||
                (timezoneSpinner.getCount() == 0) ||
                (timezoneSpinner.getSelectedItem() == null) || deviceName == null ||
                (deviceName.getText() == null) || (deviceName.getText().length() <= 0) ||
                (deviceName.isInputValid() == false)) {
            return false;
        }

        return true;
    }

    @Override
    public void onNetgearTimeZonesParseFailed() {
        // The screen cannot go on without time zones, so the error is reported and the activity
        // closes.
        VuezoneModel.reportUIError(getString(R.string.error_internal_title), getString(R.string.error_unexpected));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBack(View v) {
        // Sends the on-screen back button down the same path as the system back key.
        onBackPressed();
    }
}
