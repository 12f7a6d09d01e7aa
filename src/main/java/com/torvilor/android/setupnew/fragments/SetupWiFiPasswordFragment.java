/*
 * Asks for the Wi-Fi password, and in a device flow also the SSID, and writes them into whichever
 * setup flow this screen belongs to. For SetupWiFiDeviceFlow, the SSID comes from the phone's
 * current network when fine location is granted and from the SSID field otherwise. refreshUI
 * switches the screen between those two modes and runs again on each connection change while the
 * listener is registered. For BridgeSetupFlow, refreshUI does nothing, and a timer continues the
 * bridge deadline stored on the flow; the timer is cancelled on back or next, and if it fires it
 * disconnects and advances.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;
import com.torvilor.android.setupnew.flow.SetupWiFiDeviceFlow;
import com.torvilor.android.utils.ConnectionChangeReceiver;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.IConnectionChangeListener;

/**
 * Fragment for setting up Wi-Fi password.
 */
public class SetupWiFiPasswordFragment extends WiFiPasswordFragment implements IConnectionChangeListener {

    private final static String TAG = SetupWiFiPasswordFragment.class.getName();

    /**
     * Same 120 s window as the Wi-Fi list step, measured from the timestamp stored on the bridge
     * flow.
     */
    private static final int BRIDGE_TIMEOUT = 120000;

    private SetupWiFiDeviceFlow setupWiFiDeviceFlow;
    private BridgeSetupFlow bridgeSetupFlow;
    private Handler mHandler;
    private Runnable mBridgeTimeout;
    /**
     * Decides where the SSID comes from in refreshUI and onNextClick: the current network when
     * true, the SSID field when false.
     */
    private boolean isLocationPermissionGranted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get location permissions for API 27+
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O && !((IPermissionChecker)getActivity()).isPermissionsGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            ((IPermissionChecker) getActivity()).checkPermissionsAndRun(null, () -> {
                // A later grant switches the screen to current-network mode and redraws it.
                isLocationPermissionGranted = true;
                refreshUI();
            }, null, android.Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Below API 27, or when the permission is already held, no request is made.
            isLocationPermissionGranted = true;
        }

        //retrieve the setup flow
        if(setupFlow instanceof SetupWiFiDeviceFlow) {
            setupWiFiDeviceFlow = (SetupWiFiDeviceFlow) setupFlow;
        } else if (setupFlow instanceof BridgeSetupFlow) {
            bridgeSetupFlow = (BridgeSetupFlow) setupFlow;

            // Starting bridge timeout
            // Bridge will be disconnected after this timeout

            long remainingTime = (bridgeSetupFlow.getBridgeTimestamp() + BRIDGE_TIMEOUT) - System.currentTimeMillis();
            // Unlike the list step, a deadline that has already passed gives a fresh full window
            // instead of firing at once. Example: a timestamp 150 s old gives 120000 - 150000 =
            // -30000, so the timer is set for 120000 ms.
            if (remainingTime < 0) {
                remainingTime = BRIDGE_TIMEOUT;
            }
            Log.d(TAG, "Remaining time until bridge timesout: " + remainingTime / 1000 + " secs");
            mBridgeTimeout = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Bridge timed out");
                    bridgeSetupFlow.getBleConnection().disconnect();
                    bridgeSetupFlow.setBridgeBLETimeout(true);
                    onNextClick();
                }
            };
            // The handler exists only for the bridge flow, which is why onBackClick checks it.
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(mBridgeTimeout, remainingTime);
        }
    }

    @Override
    public void refreshUI() {
        // The bridge flow needs no SSID on this screen, so no mode switch is done.
        if (bridgeSetupFlow != null) {
            return;
        }

        if (isLocationPermissionGranted) {
            // Continue follows Wi-Fi availability, and a null SSID is shown as an empty string in
            // the title.
            setContinueButtonEnabled(NetworkUtils.getInstance().isWiFiAvailable());
            String ssid = NetworkUtils.getInstance().getCurrentSsid(getActivity());
            setTitle(getString(R.string.setup_bridge_tittle_conneting_to_dynamic_name, ssid == null ? "" : ssid));
            getEditTextSSID().setVisibility(View.GONE);
        } else {
            // Continue is forced off only for an empty field; otherwise the TextWatcher's last
            // decision stands.
            if (getEditTextSSID().getText().isEmpty()) {
                setContinueButtonEnabled(false);
            }
            getEditTextSSID().setVisibility(View.VISIBLE);
            setTitle(getString(R.string.bridge_setup_title_connecting_to_wifi));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionChangeReceiver.addConnectionChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConnectionChangeReceiver.removeConnectionChangeListener(this);
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
        if (bridgeSetupFlow != null && mHandler != null) {
            mHandler.removeCallbacks(mBridgeTimeout);
        }
    }

    @Override
    protected void onNextClick() {
        // In bridge mode the timer is cancelled so it cannot call onNextClick again after the
        // password is saved; in both flows the password is trimmed of surrounding whitespace.
        super.onNextClick();
        if(setupWiFiDeviceFlow != null) {
            if (isLocationPermissionGranted) {
                setupWiFiDeviceFlow.setSsid(NetworkUtils.getInstance().getCurrentSsid(getActivity()));
            } else {
                setupWiFiDeviceFlow.setSsid(getEditTextSSID().getText());
            }
            setupWiFiDeviceFlow.setPassword(getEditTextPassword().getText().trim());
        } else if(bridgeSetupFlow != null) {
            mHandler.removeCallbacks(mBridgeTimeout);
            bridgeSetupFlow.setSSIDPassword(getEditTextPassword().getText().trim());
        } else {
            Log.w(TAG, "Password was not saved!");
        }
    }

    @Override
    public void onConnectionChanged(ConnectionStatus status) {
        if (getView() != null) {
            // Posted to the view so refreshUI runs on the UI thread; it is skipped when there is
            // no view.
            getView().post(this::refreshUI);
        }
    }

    @Override
    protected TextWatcher getSSIDEditTextWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty SSID disables Continue; otherwise Continue is enabled only if Wi-Fi is
                // available.
                if (s.toString().isEmpty()) {
                    getBtnContinue().setEnabled(false);
                } else {
                    getBtnContinue().setEnabled(NetworkUtils.getInstance().isWiFiAvailable());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }
}
