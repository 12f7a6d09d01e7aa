/*
 * Lets the user type a Wi-Fi network name by hand for a bridge already connected over BLE, within
 * a two-minute window. onCreate takes the BLE connection and its BridgeGattService from the
 * BridgeSetupFlow and creates a main-thread handler only when both exist. Continue writes the name
 * and a WPA2 flag to the service, stores the name on the flow and advances. While the screen is
 * resumed, a timeout runnable counts down the time left since the flow's bridge timestamp. On
 * expiry it disconnects BLE, marks the flow as timed out and advances.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.ble.BLEConnection;
import com.torvilor.android.setupnew.ble.BridgeGattService;
import com.torvilor.android.setupnew.ble.SSIDResult;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.EditTextHintMaterial;

public class SetupBridgeManualWifiFragment extends SetupSimpleFragment {

    private static final String TAG = SetupBridgeManualWifiFragment.class.getName();
    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
     */
    private static final int BRIDGE_TIMEOUT = 2 * 60 * 1000;

    private BridgeSetupFlow bridgeSetupFlow;
    private EditTextHintMaterial ssidName;
    private ArloButton btnContinue;
    private BridgeGattService mBridgeGattService;
    private Handler mHandler;
    private BLEConnection mBLEConnection;
    private Runnable mBridgeTimeoutRunnable;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSetupFlow() instanceof BridgeSetupFlow) {
            bridgeSetupFlow = (BridgeSetupFlow) getSetupFlow();
            mBLEConnection = bridgeSetupFlow.getBleConnection();
            // Each early return leaves mHandler null, which makes onPause and onResume skip the
            // timeout.
            if (mBLEConnection == null) {
                Log.e(TAG, "No BLE connection to Gatt service! Cannot start service discovery!");
                return;
            }
            mBridgeGattService = (BridgeGattService) mBLEConnection.getGattService();
            if (mBridgeGattService == null) {
                Log.e(TAG, "Gatt service not initialized! Cannot start service discovery!");
                return;
            }

            mHandler = new Handler(Looper.getMainLooper());

        } else {
            Log.e(TAG, "Cannot get BridgeSetupFlow!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup viewGroup,
                             @Nullable Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, viewGroup, savedInstanceState);

        View viewSetup = inflater.inflate(R.layout.activity_setup_wifi_manual_ssid, null);

        ssidName = viewSetup.findViewById(R.id.tvSSID);
        btnContinue = viewSetup.findViewById(R.id.setup_manual_wifi_btn_continue);
        // Disabled until the watcher sees a valid, non-blank name.
        btnContinue.setEnabled(false);

        setMainContentView(viewSetup);

        ssidName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so a name of three spaces keeps Continue
                // disabled even if the field reports valid input.
                if (s.toString().trim().isEmpty() || !ssidName.isInputValid()) {
                    btnContinue.setEnabled(false);
                } else {
                    btnContinue.setEnabled(true);
                }
            }
        });

        // focus the SSID field and hide the keyboard
        ssidName.requestFocus();
        // Focus is requested first and the keyboard hidden afterwards, so the field is focused
        // without the soft keyboard appearing.
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(ssidName.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        btnContinue.setOnClickListener(v -> {
            final IBinder binder = ssidName.getWindowToken();
            imm.hideSoftInputFromWindow(binder, 0);
            // The timeout is cancelled before continuing so it cannot fire and advance a second
            // time.
            mHandler.removeCallbacks(mBridgeTimeoutRunnable);
            mBridgeTimeoutRunnable = null;

            // The security flag is always WPA2 on this path.
            mBridgeGattService.setSSIDFlag(SSIDResult.SSID_FLAG.wpa2);
            mBridgeGattService.setWifiName(ssidName.getText().toString());
            bridgeSetupFlow.setSSIDName(ssidName.getText().toString());

            onNextClick();
        });

        return layout;
    }

    @Override
    public void onPause() {
        // Cancelling on pause and rescheduling on resume keeps the deadline tied to the flow's
        // timestamp, so the two minutes do not restart each time the screen returns.
        super.onPause();
        if (mHandler == null) return;
        mHandler.removeCallbacks(mBridgeTimeoutRunnable);
        mBridgeTimeoutRunnable = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHandler == null) return;
        if ( mBridgeTimeoutRunnable == null) {
            // Time left in the window. For example, timestamp 10000 ms and now 70000 ms gives
            // 10000 + 120000 - 70000 = 60000 ms. Once the window has passed, the timeout fires at
            // once.
            long remainingTime = bridgeSetupFlow.getBridgeTimestamp() + BRIDGE_TIMEOUT - System.currentTimeMillis();
            if(remainingTime < 0) remainingTime = 0;
            // Logged in whole seconds, so 60000 ms prints 60.
            Log.d(TAG, "Remaining time until bridge timesout: " + remainingTime / 1000 + " secs");
            // Runs on the main looper. It disconnects the flow's current BLE connection, sets the
            // timeout flag that SetupBridgeBLEConnectionFragment clears in its onCreate, then
            // advances with onNextClick.
            mBridgeTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Bridge timed out");
                    bridgeSetupFlow.getBleConnection().disconnect();
                    bridgeSetupFlow.setBridgeBLETimeout(true);
                    onNextClick();
                }
            };
            mHandler.postDelayed(mBridgeTimeoutRunnable, remainingTime);
        }
    }
}
