/*
 * Shows the terms and conditions in a WebView and, when the user taps agree, registers the account
 * and claims the discovered devices, then opens the next setup screen for the current setup type.
 * onCreate reads the credentials from the intent, and formJSONObject combines them with the
 * inherited bsDiscovered and setupLocation and with VuezoneModel state to build the registration
 * body. A tracker-only setup skips registration and only claims the tracker. Bridge-and-tracker
 * setup registers, then refreshes devices and claims the tracker. Bridge and lights setups go to
 * the update check, and all other types go to the Setup4Service payment flow.
 */
package com.torvilor.android.setup.sso;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupNetgearAccountTC extends SetupBase {

    final static String TAG = SetupNetgearAccountTC.class.getSimpleName();
    /**
     * Kept as a field so the register callback can enable the button again after the request ends.
     */
    View mAgreeButton;
    /**
     * Filled from intent extras in onCreate and read only by formJSONObject when the request body
     * is built.
     */
    private String mUsername;
    private String mPassword;
    private WebView mWebView;
    private View mProgressBar;

    @Override
    public SetupScreen getSetupScreen() {
        // Describes this screen to SetupBase: its layout, the agree button id and Setup4Service as
        // the related class, with no input fields to collect.
        return new SetupScreen(
                Setup4Service.class,
                R.id.setup_netgear_account_button_agree,
                null,
                null,
                R.layout.setup_netgear_account_tc,
                null,
                new SetupField[0]
        );
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar can return null, for example under a theme without an action bar, so it is
        // checked before hiding.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Both extras are required. finish() does not return from onCreate, so the button and
        // WebView setup below still runs before the activity closes.
        if (getIntent().hasExtra("com.torvilor.android.ACCOUNT_EMAIL") && getIntent().hasExtra("com.torvilor.android.ACCOUNT_PASSWORD")) {
            mUsername = getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL");
            mPassword = getIntent().getStringExtra("com.torvilor.android.ACCOUNT_PASSWORD");
        } else {
            Log.d(TAG, "Tried to start SetupNetgearAccountTC without ACCOUNT_EMAIL and/or ACCOUNT_PASSWORD provided");
            finish();
        }

        mAgreeButton = findViewById(R.id.setup_netgear_account_button_agree);
        mAgreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tracker-only setup claims the tracker directly, with no account registration and
                // no base station claim.
                if (SetupInformational.currentPageType == SetupInformational.SetupType.arloTracker) {
                    //skip Bridge register and claim if tracker, claim tracker flow
                    AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountTC.this);
                    HttpApi.getInstance().postClaimTracker(SetupNetgearAccountTC.this, trackerDiscovered, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int id, String errMessage) {
                            // The wait dialog is closed on both outcomes before the result is
                            // handled.
                            AppSingleton.getInstance().stopWaitDialog();
                            Log.d("NetgearAccountReg", "APD BLE - postClaimTracker finished with result: " + success + " errMessage: " + errMessage);
                            if (success) {
                                // On success the flag is set and the tracker's
                                // connection-in-progress page opens, keeping the same setup type.
                                VuezoneModel.setWasInSetup(true);
                                Intent bIntent = new Intent(SetupNetgearAccountTC.this, SetupInformational.class);
                                bIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                                bIntent.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);

                                startActivity(bIntent);
                            } else {
                                VuezoneModel.reportUIError("", errMessage);
                            }
                        }
                    });
                } else {
                    //disable agree button to prevent double register/claims flows
                    mAgreeButton.setEnabled(false);
                    AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountTC.this);
                    // The body is built at tap time, so it reflects the device name, location and
                    // Wi-Fi data as they are at that moment.
                    HttpApi.getInstance().register(useRegisterOrClaimV2(), bsDiscovered, true, formJSONObject(), new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int id, String errMessage) {
                            AppSingleton.getInstance().stopWaitDialog();
                            // Enabled again on success and on failure, so a failed registration
                            // can be retried from this screen.
                            mAgreeButton.setEnabled(true);
                            if (success) {
                                VuezoneModel.setWasInSetup(true);
                                if ((SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndTracker)) {
                                    // Refreshes the device list so DeviceUtils can resolve the
                                    // bridge by its deviceId. The tracker claim below is started
                                    // without waiting for this callback, so the two may finish in
                                    // either order, and navigation depends only on the claim.
                                    HttpApi.getInstance().getDevices(SetupNetgearAccountTC.this, false, (devicesSuccess, devicesId, devicesErrMessage) -> {

                                        Log.d("NetgearAccountReg", "APD BLE - getDevices to get Bridge uniqueId with result: " + devicesSuccess + " errMessage: " + devicesErrMessage);

                                        if (devicesSuccess) {
                                            BaseStation bs = DeviceUtils.getInstance().getBaseStation(bsDiscovered.getDeviceId());
                                            // If the refreshed list has no base station with the
                                            // discovered deviceId, the low-power zone post is
                                            // skipped and only a log line records it.
                                            if (bs == null) {
                                                Log.d(TAG, "APD - Aborting call to postBridgeLowPowerZoneInfo.  Bridge not found in get devices.");
                                            } else {
                                                HttpApi.getInstance().postBridgeLowPowerZoneInfo(SetupNetgearAccountTC.this, bs, new IAsyncResponseProcessor() {
                                                    @Override
                                                    public void onHttpFinished(boolean success, int id, String errMessage) {
                                                        // This result is only logged and changes neither
                                                        // navigation nor error reporting.
                                                        Log.d("NetgearAccountReg", "APD BLE - postBridgeLowPowerZoneInfo with result: " + success + " errMessage: " + errMessage);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                    //skip payment flow for tracker
                                    //after Bridge creation, claim tracker
                                    HttpApi.getInstance().postClaimTracker(SetupNetgearAccountTC.this, trackerDiscovered, new IAsyncResponseProcessor() {
                                        @Override
                                        public void onHttpFinished(boolean success, int id, String errMessage) {
                                            Log.d(TAG, "APD BLE - postClaimTracker finished with result: " + success + " errMessage: " + errMessage);
                                            // Success opens the same tracker connection page as
                                            // the tracker-only branch; failure reports the server
                                            // message.
                                            if (success) {
                                                VuezoneModel.setWasInSetup(true);
                                                Intent bIntent = new Intent(SetupNetgearAccountTC.this, SetupInformational.class);
                                                bIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                                                bIntent.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);

                                                startActivity(bIntent);
                                            } else {
                                                VuezoneModel.reportUIError("", errMessage);
                                            }
                                        }
                                    });
                                } else if ((SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndLights) || (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridge)) {
                                    //skip payment flow for lights and bridge
                                    Log.d(TAG, "Finished registering and claiming bridge.");
                                    // Bridge and lights setups have no payment step and continue
                                    // to the bridge update check page.
                                    Intent bIntent = new Intent(SetupNetgearAccountTC.this, SetupInformational.class);
                                    bIntent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_updateCheck);
                                    bIntent.putExtra("currentPageType", SetupInformational.currentPageType);

                                    startActivity(bIntent);
                                } else {
                                    // Every other setup type goes to the service and payment
                                    // screen. A mobile camera additionally gets the newMobileFlow
                                    // payment flow type.
                                    Intent intent = new Intent(SetupNetgearAccountTC.this, Setup4Service.class);

                                    if (isArloMobileCamera(bsDiscovered)) {
                                        intent.putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE", Setup4Service.PAYMENT_FLOW_TYPE.newMobileFlow);
                                    }

                                    SetupNetgearAccountTC.this.startActivity(intent);
                                }
                            } else {
                                // The registration failed, so no device-list refresh or claim is
                                // attempted and the server message is reported.
                                VuezoneModel.reportUIError("", errMessage);
                            }
                        }
                    });
                }
            }
        });

        // Terms and Conditions WebView
        mProgressBar = findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webView);
        // The progress bar stays visible until the first page load finishes, and then it is
        // swapped for the WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });
        // The timestamp makes the URL differ on every load, so a response cached for an earlier
        // request URL does not match it.
        String url = AppSingleton.getInstance().getVuezoneUrl() + "/termsAndConditions?t=" + System.currentTimeMillis();
        mWebView.loadUrl(url);
    }

    /**
     * Builds the registration body from the stored credentials, the inherited bsDiscovered and
     * setupLocation, and names and device name from VuezoneModel. A JSONException is caught, and
     * the object is returned holding whatever was added before the failure.
     */
    final JSONObject formJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", mUsername.toLowerCase(java.util.Locale.ROOT));
            obj.put("password", mPassword);
            // Both agreement flags are always true, because this body is only built after the
            // agree button is tapped.
            obj.put("agreeTos", true);
            obj.put("agreePrivacyPolicy", true);
            obj.put("firstName", VuezoneModel.getUserFirstName());
            obj.put("lastName", VuezoneModel.getUserLastName());

            BaseStation claimingBS = bsDiscovered;

            // time zone
            JSONObject time = new JSONObject();
            // claimingBS is dereferenced here, so bsDiscovered must already be set when
            // registration starts.
            time.put("location", claimingBS.getNetgearTimeZone().getLocation());
            time.put("id", claimingBS.getNetgearTimeZone().getId());
            obj.put("timeZone", time);

            // location
            if (setupLocation != null) {
                // Location is included only when setup collected one; otherwise the key is left
                // out.
                JSONObject jobj = setupLocation.getSetupJSONObj();
                obj.put("location", jobj);
            }

            // wifi Data
            BaseStation.WifiData wifiData = claimingBS.getWifiData();
            // The Wi-Fi block is added only when the base station holds Wi-Fi data.
            if (wifiData != null) {
                JSONObject wifi = new JSONObject();
                wifi.put("ssId", wifiData.getSsId());
                wifi.put("password", wifiData.getPassword());
                obj.put("wifi", wifi);
            }

            // A user-chosen name from setup takes precedence. Without one, the discovered base
            // station's deviceId is used, and if that is also absent, deviceName is left out.
            if (VuezoneModel.getDeviceNameDuringSetup() != null) {
                String sSet = VuezoneModel.getDeviceNameDuringSetup();
                obj.put("deviceName", sSet);//save the user-chosen name of the device
            } else {
                if (bsDiscovered != null && bsDiscovered.getDeviceId() != null) {
                    obj.put("deviceName", bsDiscovered.getDeviceId());//or it's base station id
                }
            }

        } catch (JSONException e) {
            // After an error the method still returns the partly filled object, and the register
            // call sends it as it is.
            e.printStackTrace();
        }
        return obj;
    }
}
