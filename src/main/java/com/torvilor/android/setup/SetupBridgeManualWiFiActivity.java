/*
 * Lets the user type a network name by hand during bridge setup and passes it to the password page
 * while a two-minute bridge deadline runs. onCreate reads the countdown start from the intent, or
 * uses now if it is absent. It keeps the continue button disabled until the field has text, and
 * schedules a Handler runnable that opens the Wi-Fi error page when the deadline passes.
 * Continuing cancels that runnable, records the name in the shared SetupWiFiListActivity.setSSIDs
 * collection and forwards the name with the same start time, so the next page counts down from the
 * same moment.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.ble.SSIDResult;
import com.torvilor.android.logger.Log;
import com.torvilor.android.widget.ArloButton;

/**
 * Page for manually entering the SSID network for bridge setup
 */
public class SetupBridgeManualWiFiActivity extends SetupBase {

    public static final String TAG = SetupBridgeManualWiFiActivity.class.getName();
    public static final String SSID = SetupBridgeManualWiFiActivity.class.getSimpleName() + ".SSID";
    /**
     * Intent key for the time in milliseconds when the bridge countdown began; each page forwards
     * it unchanged so they all share one deadline.
     */
    public static final String TIMESTAMP_PARAM = "timestamp";
    /**
     * 2 * 60 * 1000 = 120000 milliseconds after the forwarded start time.
     */
    private static final int BRIDGE_TIMEOUT = 2 * 60 * 1000; //120 seconds

    private EditTextVerified mSSIDEditView;
    private ArloButton btnContinue;
    private TextView mWifiText;
    private Runnable mBridgeTimeout;
    private Handler mHandler;
    private long mTimestamp;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.bridge_setup_title_connect_wifi, R.layout.activity_setup_wifi_manual_name, null, new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitleCentered(getActionBar(), getString(R.string.setup_wifi_select_btn_manually_enter));

        // With no extra the start is now, so this page gets the full 120 seconds.
        mTimestamp = getIntent().getLongExtra(TIMESTAMP_PARAM, System.currentTimeMillis());

        btnContinue = (ArloButton) findViewById(R.id.setup_manual_wifi_btn_continue);
        btnContinue.setEnabled(false);
        btnContinue.setOnClickListener(v -> {
            // Must happen before leaving, or the pending runnable would later open the error page
            // on top of the next screen.
            mHandler.removeCallbacks(mBridgeTimeout); //stop bridge from timing out
            String ssid = mSSIDEditView.getText().toString();
            SSIDResult ssidResult = new SSIDResult();
            ssidResult.setSsid(ssid);
            // A typed name has no scan data, so it is tagged wpa2; SetupBridgeWiFiActivity later
            // finds this entry by name to choose the bridge Wi-Fi mode.
            ssidResult.setFlag(SSIDResult.SSID_FLAG.wpa2);
            SetupWiFiListActivity.setSSIDs.add(ssidResult);

            Intent intent = new Intent(SetupBridgeManualWiFiActivity.this, SetupBridgeWiFiActivity.class);
            intent.putExtra(SetupBridgeWiFiActivity.SSID, ssid);
            // Forwarding the original start rather than the current time keeps the deadline fixed
            // across pages.
            intent.putExtra(SetupBridgeWiFiActivity.TIMESTAMP_PARAM, mTimestamp);
            startActivity(intent);
        });

        mSSIDEditView = (EditTextVerified)findViewById(R.id.tvSSID);
        mSSIDEditView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            public void afterTextChanged(Editable s){
                // Any non-empty text enables the button, including text that is only spaces.
                boolean isEntered = SetupBridgeManualWiFiActivity.this.mSSIDEditView.getText().toString().length() > 0;
                btnContinue.setEnabled(isEntered);
            }
        });

        mWifiText = (TextView) findViewById(R.id.tvConnectWifiMessage);
        mWifiText.setText(getString(R.string.setup_wifi_manual_text_manually_enter) + " " + getString(R.string.wifi_2_4_ghz));

        mBridgeTimeout = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Bridge has timed out already. Showing Wifi error page");
                Intent intent = new Intent(SetupBridgeManualWiFiActivity.this, SetupInformational.class);
                intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_wifiError);
                intent.putExtra("currentPageType", SetupInformational.currentPageType);
                startActivity(intent);
            }
        };
        mHandler = new Handler();
        // Example: if the start was 30 s ago, remaining = 120000 - 30000 = 90000 ms; once the
        // deadline has passed the value is negative and the runnable is due immediately.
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
        // Leaving by back cancels the deadline, so the error page never opens after this page is
        // gone.
        mHandler.removeCallbacks(mBridgeTimeout);
    }

}
