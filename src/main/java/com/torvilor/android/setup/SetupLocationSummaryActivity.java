/*
 * Shows the setup location's name and address and, when Continue is tapped, picks the next setup
 * screen. The choice depends on whether a session token exists and which setup type
 * SetupInformational.currentPageType holds. In the bridge-plus-lights flow with a discovered base
 * station in bsDiscovered, it claims the device through HttpApi. The request body holds the
 * station's identifiers and time zone, the setup location and a device name. The response callback
 * then opens the lights plug-in page or leaves setup. Other branches go to QR scanning, a
 * Bluetooth prompt, bridge selection or account sign-in. setupLocation and bsDiscovered are
 * inherited fields filled by earlier setup screens.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.sso.SetupNetgearAccountGetStarted;
import com.torvilor.android.setup.sso.SetupNetgearAccountTC;
import com.torvilor.android.tracker.BridgeInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the location chosen during setup and continues to the next setup step.
 */
public class SetupLocationSummaryActivity extends SetupBase {

    /**
     * Log tag built from the fully qualified class name.
     */
    public static final String TAG = SetupLocationSummaryActivity.class.getName();

    private ArloTextView tvLocationName;
    private ArloTextView tvLocationAddress;

    private Button btnContinue;

    @Override
    public SetupScreen getSetupScreen() {
        // Supplies only the title string and the layout; the other four slots are null.
        return new SetupScreen(null,
                null,
                null,
                R.string.system_setup_location_screen_title,
                R.layout.activity_setup_location_summary,
                null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        setActionBarTitleCentered(actionBar, getString(R.string.system_setup_location_screen_title));

        // Reports this screen view through AppSingleton under a fixed screen name.
        AppSingleton.getInstance().sendViewGA( "Setup_BRIDGE_ZONE_SUMMMARY");

        tvLocationName = (ArloTextView) findViewById(R.id.tvName);
        tvLocationAddress = (ArloTextView) findViewById(R.id.tvLocation);

        // setupLocation can be null here; both text views then keep their layout defaults.
        if (setupLocation != null) {
            tvLocationName.setText(setupLocation.getLocationName());
            tvLocationAddress.setText(setupLocation.getAddress());
        }

        btnContinue = (Button) findViewById(R.id.setup_location_zone_btn_continue);
        // Starts enabled; the claim branch disables it until the HTTP callback runs, so a second
        // tap cannot send a duplicate claim.
        btnContinue.setEnabled(true);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            // Branches are tested in order: a non-null token with the bridge-plus-lights type,
            // then bridge only, then lights only. Anything else, including a null token, goes to
            // account sign-in.
            @Override
            public void onClick(View v) {
                //if user is signed in
                //DO the claim, move onto Lights
                if( VuezoneModel.getToken() != null
                        && SetupInformational.currentPageType== SetupInformational.SetupType.arloBridgeAndLights) {
                    Log.d(TAG, "User is logged in, so performing Claim");

                    // A claim needs the discovered station. Without one, the user goes to find the
                    // bridge first: by QR scan if Bluetooth is on, or to the Bluetooth
                    // instructions page otherwise.
                    if (bsDiscovered != null) {
                        //claim the device
                        AppSingleton.getInstance().startWaitDialog(SetupLocationSummaryActivity.this);
                        btnContinue.setEnabled(false);
                        // Both flags are true: a successful claim continues to the lights plug-in
                        // page, and HttpApi is asked for its v2 claim call.
                        claimDevice(true, true);
                    }else
                    {

                        // getDefaultAdapter returns null on hardware without Bluetooth, so a
                        // missing adapter and a disabled one both lead to the instructions page.
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            // Looks up the bridge entry's qrHowTo URL and hands it to the scanner
                            // screen under the SETUP_URL extra.
                            String sRet = DeviceSupport.getInstance().getDeviceByDeviceType("bridge").getUrl("qrHowTo");
                            Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupScanQRCodeActivity.class);
                            intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                            SetupLocationSummaryActivity.this.startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupInformational.class);
                            // The current setup type is forwarded so the informational page
                            // continues the same flow.
                            intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_bleAndroid);
                            intent.putExtra("currentPageType", SetupInformational.currentPageType );
                            SetupLocationSummaryActivity.this.startActivity(intent);
                        }
                    }
                }else if( VuezoneModel.getToken() != null
                        && SetupInformational.currentPageType == SetupInformational.SetupType.arloBridge) {
                    //bluetooth bridge
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Same Bluetooth routing as the bridge-plus-lights case without a station, but
                    // no claim is ever made in this branch.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        String sRet = DeviceSupport.getInstance().getDeviceByDeviceType("bridge").getUrl("qrHowTo");
                        Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupScanQRCodeActivity.class);
                        intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                        SetupLocationSummaryActivity.this.startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_bleAndroid);
                        intent.putExtra("currentPageType", SetupInformational.currentPageType );
                        SetupLocationSummaryActivity.this.startActivity(intent);
                    }
                } else if( VuezoneModel.getToken() != null
                        && SetupInformational.currentPageType == SetupInformational.SetupType.arloLights) {
                    //with several bridges let the user pick one, otherwise go to the page for plugging in lights
                    if(DeviceUtils.getInstance().getDevices( BridgeInfo.class) != null
                            && DeviceUtils.getInstance().getDevices( BridgeInfo.class).size() > 1) {
                        startActivity(new Intent(SetupLocationSummaryActivity.this, SetupSelectBridgeActivity.class));
                    } else {
                        // Reached when the bridge list is null or holds at most one bridge; for
                        // example, a single bridge goes straight to plugging in lights.
                        Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupInformational.class);
                        intent.putExtra("currentPageType", SetupInformational.currentPageType);
                        intent.putExtra("currentPage", SetupInformational.SetupPages.arloLights_plugin);
                        startActivity(intent);
                    }


                } else {
                    // Both cached credentials must be present to skip to the terms page. The email
                    // is lowercased with Locale.ROOT, so the result does not depend on the device
                    // language.
                    if(VuezoneModel.getCachedSSOUsername() != null && VuezoneModel.getCachedSSOPassword()!= null) {
                        Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupNetgearAccountTC.class);
                        intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", VuezoneModel.getCachedSSOUsername().toLowerCase(java.util.Locale.ROOT));
                        intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", VuezoneModel.getCachedSSOPassword());
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupNetgearAccountGetStarted.class);
                        // With FLAG_ACTIVITY_CLEAR_TOP, if that screen is already in the back
                        // stack, the activities above it are finished instead of a new copy being
                        // stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Builds the claim body and sends it through HttpApi. bsDiscovered must be non-null, because
     * its ids and time zone are read before any check.
     */
    private void claimDevice(final boolean continueToLightsSetup, boolean useV2){
        final JSONObject obj = new JSONObject();
        try {
            obj.put("xCloudId", bsDiscovered.getxCloudId());
            obj.put("deviceId", bsDiscovered.getDeviceId());
            NetgearTimeZone z = bsDiscovered.getNetgearTimeZone();
            String sTimeZoneGuess = z.getLocation();
            String sTimeZoneId = z.getId();
            JSONObject timeZone = new JSONObject();
            // timeZone is attached before it is filled; org.json stores the object itself, so the
            // later puts still show up in obj.
            obj.put("timeZone", timeZone);
            timeZone.put("location", sTimeZoneGuess);
            timeZone.put("id", sTimeZoneId);
            // The location key is left out entirely when setupLocation is null.
            if(setupLocation != null)
            {
                obj.put("location", setupLocation.getSetupJSONObj());
            }

            // Prefers a name entered earlier in setup; otherwise the device id serves as the name.
            // If that is also null, no deviceName key is sent.
            if(VuezoneModel.getDeviceNameDuringSetup() != null)
            {
                String sSet = VuezoneModel.getDeviceNameDuringSetup();
                obj.put("deviceName", sSet);

            }else
            {
                if( bsDiscovered != null && bsDiscovered.getDeviceId() != null) {
                    obj.put("deviceName", bsDiscovered.getDeviceId());
                }
            }

            // The callback runs once the request finishes, with bRet telling success from failure.
            HttpApi.getInstance().claimDevice( useV2, bsDiscovered, this, obj, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bRet, int nErrorNo, String sErrorMsg) {

                    // Both run in every outcome, so after a failed claim the user can retry with
                    // another tap.
                    AppSingleton.getInstance().stopWaitDialog();
                    btnContinue.setEnabled(true);

                    if (bRet) {
                        // currentPageType is read again here; only the bridge-plus-lights type
                        // continues to the plug-in page, and any other case ends setup through
                        // exitSetup.
                        if (continueToLightsSetup
                                && SetupInformational.currentPageType== SetupInformational.SetupType.arloBridgeAndLights) {
                            Intent intent = new Intent(SetupLocationSummaryActivity.this, SetupInformational.class);
                            intent.putExtra("currentPageType", SetupInformational.currentPageType);
                            intent.putExtra("currentPage", SetupInformational.SetupPages.arloLights_plugin);
                            startActivity(intent);
                        } else {
                            exitSetup(SetupLocationSummaryActivity.this, true);
                        }
                    } else {
                        // The server's message goes to reportUIError with an empty first argument,
                        // and the user stays on this screen.
                        VuezoneModel.reportUIError("", sErrorMsg);
                    }
                }
            });
        } catch (JSONException e) {
            // On a JSON error only the stack trace is printed and no request is sent.
            e.printStackTrace();
        }
    }
}
