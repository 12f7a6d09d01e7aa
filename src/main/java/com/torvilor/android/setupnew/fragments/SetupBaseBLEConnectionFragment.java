/*
 * Base for screens that find a bridge over Bluetooth Low Energy. A subclass must supply its scan
 * callback through setScannerCallback before onStart. onStart then asks the hosting activity for
 * fine location permission; once it is granted, it builds a scanner for the session's model ID and
 * the bridge's serial number and starts it. Denial triggers back navigation, and onStop and
 * onBackClick both stop the scan.
 */
package com.torvilor.android.setupnew.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.setupnew.ble.BLEScanner;
import com.torvilor.android.setupnew.ble.BLEScannerCallback;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;
import com.torvilor.android.setupnew.models.SetupSessionModel;

abstract class SetupBaseBLEConnectionFragment extends SetupInformationalFragment {

    private static final String TAG = SetupBaseBLEConnectionFragment.class.getName();

    private BLEScanner mScanner;
    private BridgeSetupFlow mBridgeSetupFlow;
    private BLEScannerCallback mScannerCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast without a check, so this base class expects its flow to be a BridgeSetupFlow.
        mBridgeSetupFlow = (BridgeSetupFlow) getSetupFlow();
    }

    protected void setScannerCallback(BLEScannerCallback scannerCallback) {
        mScannerCallback = scannerCallback;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a callback no scan is started.
        if (mScannerCallback == null) {
            Log.e(TAG, "mScannerCallback not initialized!");
            return;
        }

        // Start BLE Scan
        if (getActivity() instanceof RequestPermissionsCompatActivity) {
            ((RequestPermissionsCompatActivity) getActivity()).checkPermissionsAndRun(
                    getString(R.string.arlo_app_location_permission),
                    () -> {
                        Log.d(TAG, "Location permission granted. Starting scan...");
                        SetupSessionModel model = getSetupFlow().getSetupSessionModel();
                        // A new scanner is created on every grant, so each start of the fragment
                        // scans afresh and results go to the subclass callback.
                        mScanner = new BLEScanner(model.getModelID(),
                                mBridgeSetupFlow.getSerialNumber(),
                                mScannerCallback);
                        mScanner.startScan();
                    },
                    this::onBackClick,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onStop() {
        if (mScanner != null) {
            mScanner.stopScan();
            // Cleared so a later stop or back press finds no scanner to stop.
            mScanner = null;
        }
        super.onStop();
    }

    @Override
    protected void onBackClick() {
        if (mScanner != null) {
            mScanner.stopScan();
        }
        super.onBackClick();
    }
}
