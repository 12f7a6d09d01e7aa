/*
 * Shows the chosen network name, takes its password and hands both to bridge setup, under the same
 * two-minute deadline as the manual-entry page. The name and the countdown start arrive as intent
 * extras. A Handler schedules a runnable that opens the Wi-Fi error page when the deadline passes.
 * On continue, the name is matched against SetupWiFiListActivity.setSSIDs to find its security
 * flag, and the name and password are cached in VuezoneModel. The flag is sent to the current BLE
 * connection when both exist, then the timeout is cancelled and the connection-in-progress page
 * opens. An eye icon switches the password field between hidden and visible text.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsee.Appsee;
import com.torvilor.android.R;
import com.torvilor.android.ble.BLEConnection;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.ble.SSIDResult;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

/**
 * Page for setting the SSID network for bridge setup
 */
public class SetupBridgeWiFiActivity extends SetupBase {

    public static final String TAG = SetupBridgeWiFiActivity.class.getName();
    /**
     * 2 * 60 * 1000 = 120000 milliseconds, counted from the forwarded start time rather than from
     * when this page opened.
     */
    private static final int BRIDGE_TIMEOUT = 2 * 60 * 1000; //120 seconds

    private ArloButton btnContinue;
    private TextView mWifiText;
    private ImageView ivShowPassword;
    private EditText etNetworkPassword;
    private ArloTextView mSSIDTextView;
    private Runnable mBridgeTimeout;
    private Handler mHandler;

    private String mSSID;
    public static final String SSID = SetupBridgeWiFiActivity.class.getSimpleName() + ".SSID";
    /**
     * These keys have the same values as SetupBridgeManualWiFiActivity's, which fills them when it
     * starts this page.
     */
    public static final String TIMESTAMP_PARAM = "timestamp";
    private long mTimestamp;


    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.bridge_setup_title_connect_wifi, R.layout.activity_setup_bridge_connect_wifi, null, new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitleCentered(getActionBar(), getString(R.string.bridge_setup_title_connect_wifi));

        // Stays null when the caller supplied no network name.
        mSSID = null;
        if(getIntent().hasExtra(SSID))
            mSSID = getIntent().getStringExtra(SSID);

        // With no start time in the intent, the countdown restarts from now and gives a full 120
        // seconds.
        mTimestamp = getIntent().getLongExtra(TIMESTAMP_PARAM, System.currentTimeMillis());

        btnContinue = (ArloButton) findViewById(R.id.setup_informational_btn_continue);
        etNetworkPassword = (EditText) findViewById(R.id.etNetworkPassword);
        // Excludes the password field from Appsee session recordings.
        Appsee.markViewAsSensitive(etNetworkPassword);
        btnContinue.setOnClickListener(v -> {
            String passwordStr = etNetworkPassword.getText().toString();

            SSIDResult ssidSelected = null;
            // Exact text match, and the first match wins, so with duplicate names the earlier
            // entry's flag is used; a hand-typed name matches the wpa2 entry added by the manual
            // page.
            for(SSIDResult ssid : SetupWiFiListActivity.setSSIDs){
                if(SetupBridgeWiFiActivity.this.mSSID.contentEquals(ssid.getSsid())) {
                    ssidSelected = ssid;
                    break;
                }
            }
            // The name and password are cached even when no list entry matched.
            VuezoneModel.setCachedBridgeNetworkSSID(SetupBridgeWiFiActivity.this.mSSID);
            VuezoneModel.setCachedBridgeNetworkKey(passwordStr);
            BLEConnection conn = BLEUtils.getInstance().getBLEConnection();
            // The bridge mode is changed only when a connection exists and the entry carries a
            // flag; otherwise it is left as it was.
            if(conn != null && ssidSelected != null && ssidSelected.getFlag() != null)
                conn.setBridgeWiFiMode(ssidSelected.getFlag());
            mHandler.removeCallbacks(mBridgeTimeout); //stop bridge from timing out

            Intent intent = new Intent(SetupBridgeWiFiActivity.this, SetupInformational.class);
            intent.putExtra("currentPageType", SetupInformational.currentPageType);
            intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_connectionInProgress);
            startActivity(intent);
        });

        mWifiText = (TextView) findViewById(R.id.tvConnectWifiMessage);
        mWifiText.setText(getString(R.string.bridge_setup_info_select_wifi) + " "+getString(R.string.wifi_2_4_ghz));

        mSSIDTextView = (ArloTextView) findViewById(R.id.tvSSID);
        mSSIDTextView.setText(mSSID);

        ivShowPassword = (ImageView) findViewById(R.id.ivShowPassword);
        ivShowPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only this exact hidden-password combination counts as hidden; any other input
                // type falls to the else branch and becomes hidden.
                if(etNetworkPassword.getInputType() == (InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    ivShowPassword.setImageResource(R.drawable.ic_fish_eye);
                    //Show password
                    etNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Puts the cursor back after the last character once the input type has
                    // changed.
                    etNetworkPassword.setSelection(etNetworkPassword.getText().length());
                }
                else{
                    ivShowPassword.setImageResource(R.drawable.ic_fish_eye_closed);
                    //Hide password
                    etNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etNetworkPassword.setSelection(etNetworkPassword.getText().length());
                }
            }
        });

        mBridgeTimeout = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Bridge has timed out already. Showing Wifi error page");
                Intent intent = new Intent(SetupBridgeWiFiActivity.this, SetupInformational.class);
                intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_wifiError);
                intent.putExtra("currentPageType", SetupInformational.currentPageType);
                startActivity(intent);
            }
        };
        mHandler = new Handler();
        // Example: arriving 100 s after the start leaves 120000 - 100000 = 20000 ms before the
        // error page opens.
        long remaining = ((mTimestamp + BRIDGE_TIMEOUT) - System.currentTimeMillis());
        Log.d(TAG, "Remaining time until bridge timesout: " + remaining / 1000 + " secs");
        mHandler.postDelayed(mBridgeTimeout, remaining);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    public void onBack(View view){
        onBackPressed();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Leaving by back cancels the pending error page.
        mHandler.removeCallbacks(mBridgeTimeout);
    }

}
