/*
 * Scans for the Wi-Fi networks the bridge can see over its Bluetooth LE link, lists them, and
 * passes the chosen SSID to the bridge setup flow. onCreate gets the BLE connection and GATT
 * service from BridgeSetupFlow and runs service discovery; on success it calls onRefresh.
 * onRefresh clears the list, starts the scan and arms two main-looper timers: a 30 s
 * refresh-indicator timeout and a 120 s bridge timeout. Scan results come back through
 * mWiFiScanCallback, which sorts them into mSSIDList, the list the adapter draws from. The bridge
 * deadline is kept as a timestamp on the flow, so onPause and onResume can cancel and re-arm the
 * timer without restarting the window; when it fires, the BLE link is dropped, the flow is flagged
 * as timed out and the step advances.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.ble.BLEConnection;
import com.torvilor.android.setupnew.ble.BridgeGattService;
import com.torvilor.android.setupnew.ble.BridgeWiFiScanCallback;
import com.torvilor.android.setupnew.ble.SSIDResult;
import com.torvilor.android.setupnew.ble.ServiceDiscoveryCallback;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloRadioButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Setup fragment which will scan for WiFi networks through bridge and show them to user.
 */
public class SetupWiFiListFragment extends SetupSimpleFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = SetupWiFiListFragment.class.getName();

    //refresh indicator stops after this much of a timeout
    private static final int REFRESH_TIMEOUT = 30000;
    //bridge is disconnected after this much of a timeout
    private static final int BRIDGE_TIMEOUT = 120000;

    private ArloTextView tvNetworkLabel;
    private ListView mListView;
    private WiFiListAdapter mAdapter;
    /**
     * Backing list handed to the adapter in onCreateView; it is cleared and refilled in place,
     * never replaced, so notifyDataSetChanged is enough for the list view to show new results.
     */
    private List<SSIDResult> mSSIDList = new ArrayList<>();
    private SwipeRefreshLayout mSwipeLayout;
    private ArloButton mContinueButton;
    private BLEConnection mBLEConnection;
    private BridgeGattService mBridgeGattService;

    /**
     * Main-looper handler that runs both timers and every view update from the scan; it is created
     * in onCreate only after the flow, connection and GATT service checks pass.
     */
    private Handler mHandler;
    private BridgeWiFiScanCallback mWiFiScanCallback;
    private BridgeSetupFlow bridgeSetupFlow;
    /**
     * Pending bridge timeout; null means none is scheduled, which is what onResume checks before
     * arming a new one.
     */
    private Runnable mBridgeTimeoutRunnable;
    /**
     * Stops the refresh spinner if no scan results arrive within REFRESH_TIMEOUT; it is removed as
     * soon as results come in.
     */
    private Runnable mRefreshTimeoutRunnable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each early return below leaves the GATT service, handler and scan callback unset, so
        // discovery and scanning never start.
        if(!(getSetupFlow() instanceof BridgeSetupFlow)) {
            Log.e(TAG, "Cannot get BridgeSetupFlow!");
            return;
        }
        bridgeSetupFlow = (BridgeSetupFlow) getSetupFlow();

        mBLEConnection = bridgeSetupFlow.getBleConnection();
        if(mBLEConnection == null) {
            Log.e(TAG, "No BLE connection to Gatt service! Cannot start service discovery!");
            return;
        }

        mBridgeGattService = (BridgeGattService)mBLEConnection.getGattService();
        if(mBridgeGattService == null) {
            Log.e(TAG, "Gatt service not initialized! Cannot start service discovery!");
            return;
        }

        // The bridge deadline starts with this step; onResume counts the remaining time from it.
        bridgeSetupFlow.setBridgeTimestamp(System.currentTimeMillis());

        // If the GATT link has already timed out, discovery is not attempted: the connection is
        // dropped, the flow is flagged as timed out and the step advances at once.
        if (!mBridgeGattService.isBluetoothGattTimeOut()) {
            mBridgeGattService.discoverServices(new ServiceDiscoveryCallback() {
                @Override
                public void onServiceDiscoverySuccess() {
                    Log.d(TAG, "Starting WiFi Scan");
                    // The first scan starts only after discovery succeeds, so the list stays empty
                    // until the bridge's services are known.
                    onRefresh();
                }

                @Override
                public void onServiceDiscoveryFailure(int status) {
                    Log.e(TAG, "Service Discovery Failed! Status = " + status);
                }
            });
        } else {
            Log.d(TAG,"Bridge timed out");
            mBLEConnection.disconnect();
            bridgeSetupFlow.setBridgeBLETimeout(true);
            onNextClick();
        }

        mHandler = new Handler(Looper.getMainLooper());

        // Results are handled on the main looper because they update views; the refresh timeout is
        // cancelled because the spinner is stopped here.
        mWiFiScanCallback = (wiFiSSIDS) -> {
            mHandler.post(() -> {
                Log.d(TAG, "Got scan results");
                mHandler.removeCallbacks(mRefreshTimeoutRunnable);
                mSwipeLayout.setRefreshing(false);
                displayWiFiList(wiFiSSIDS);
            });
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        View subview = inflater.inflate(R.layout.setup_wifi_list_fragment, null);
        setMainContentView(subview);

        tvNetworkLabel = (ArloTextView) subview.findViewById(R.id.tvNetworkLabel);
        // Builds the label from the text set in the layout, a space and the 2.4 GHz frequency
        // string.
        String label = tvNetworkLabel.getText() + " " + getResources().getString(R.string.system_network_frequency_2_4_ghz);
        tvNetworkLabel.setText(label);

        mSwipeLayout = (SwipeRefreshLayout) subview.findViewById(R.id.setup_wifi_swipe_refresh);
        mSwipeLayout.setOnRefreshListener(this);

        mContinueButton = (ArloButton) subview.findViewById(R.id.setup_fragment_btn_continue);
        // Continue stays disabled until a network is selected, either by a click or by a row drawn
        // as the preselected SSID.
        mContinueButton.setEnabled(false);
        // Both timers are cancelled and nulled before leaving, so neither can call onNextClick
        // again after this step; the selected SSID goes to both the GATT service and the flow.
        mContinueButton.setOnClickListener(v -> {
            mHandler.removeCallbacks(mRefreshTimeoutRunnable);
            mHandler.removeCallbacks(mBridgeTimeoutRunnable);
            mBridgeTimeoutRunnable = null;
            mRefreshTimeoutRunnable = null;
            mBridgeGattService.setWifiName(mAdapter.getSelectedSSID());
            bridgeSetupFlow.setSSIDName(mAdapter.getSelectedSSID());
            onNextClick();
        });

        mListView = (ListView)subview.findViewById(R.id.setup_wifi_list_listview);

        // The SSID remembered in AppSingleton is preselected, but it only shows as checked once a
        // scan result with the same name is drawn.
        String selectedSSID = AppSingleton.getInstance().getWifiNetworkSSID();
        mAdapter = new WiFiListAdapter(getActivity(), 0, mSSIDList);
        mAdapter.setSelectedSSID(selectedSSID);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mHandler is null when onCreate returned early.
        if (mHandler != null) {
            mHandler.removeCallbacks(mBridgeTimeoutRunnable);
        }
        // Nulling lets onResume re-arm the timer; the timestamp on the flow is left alone, so
        // pausing does not extend the deadline.
        mBridgeTimeoutRunnable = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A timer is armed only when none is pending, for example after onPause; the first resume
        // after onCreate arms it from the timestamp set there.
        if (mBridgeTimeoutRunnable == null && mHandler != null) {
            // Example: a timestamp 60 s old gives 120000 - 60000 = 60000 ms left. A deadline
            // already passed fires at once.
            long remainingTime = (bridgeSetupFlow.getBridgeTimestamp() + BRIDGE_TIMEOUT) - System.currentTimeMillis();
            if (remainingTime < 0) {
                remainingTime = 0;
            }
            Log.d(TAG, "Remaining time until bridge timesout: " + remainingTime / 1000 + " secs");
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

    /**
     * WiFi select handler
     *
     * @param parent        parent adapter view
     * @param view          clicked item view
     * @param position      clicked item position
     * @param id            clicked item database id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A click sends the row's flag to the GATT service and records its SSID in the adapter and
        // the flow; the redraw moves the check mark, and Continue is enabled once a selection
        // exists.
        SSIDResult clickedItem = mAdapter.getItem(position);
        mBridgeGattService.setSSIDFlag(clickedItem.getFlag());
        mAdapter.setSelectedSSID(clickedItem.getSsid());
        bridgeSetupFlow.setSSIDName(clickedItem.getSsid());
        mAdapter.notifyDataSetChanged();
        mContinueButton.setEnabled(mAdapter.getSelectedSSID() != null);
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh: SSID scan restarted");

        // The list reset is posted so the views are touched on the main looper, whichever caller
        // started the refresh.
        mHandler.post(() -> {
            mSSIDList.clear();
            mAdapter.notifyDataSetChanged();
            mSwipeLayout.setRefreshing(true);
        });

        // Any earlier refresh timer is removed first, so only the newest refresh can stop the
        // spinner by timeout.
        mHandler.removeCallbacks(mRefreshTimeoutRunnable);
        mRefreshTimeoutRunnable = () -> {
            Log.d(TAG, "Refresh timed out");
            mSwipeLayout.setRefreshing(false);
        };
        mHandler.postDelayed(mRefreshTimeoutRunnable, REFRESH_TIMEOUT);

        // restart bridge timeout
        mHandler.removeCallbacks(mBridgeTimeoutRunnable);
        // Each refresh restarts the full 120 s bridge window and stores its start on the flow;
        // onResume and the password step measure the remaining time from it.
        bridgeSetupFlow.setBridgeTimestamp(System.currentTimeMillis());
        mBridgeTimeoutRunnable = () -> {
            Log.d(TAG, "Bridge timed out");
            mBLEConnection.disconnect();
            bridgeSetupFlow.setBridgeBLETimeout(true);
            onNextClick();
        };
        bridgeSetupFlow.setBridgeTimestamp(System.currentTimeMillis());
        mHandler.postDelayed(mBridgeTimeoutRunnable, BRIDGE_TIMEOUT);

        // The scan starts after both timers are armed; its results arrive through
        // mWiFiScanCallback.
        mBridgeGattService.startWiFiScan(mWiFiScanCallback);
    }

    /**
     * Gets called when ssid scan finishes
     *
     * @param wiFiSSIDS the results from ssid scan.
     */
    private void displayWiFiList(Set<SSIDResult> wiFiSSIDS) {
        // A null or empty result set leaves the list as it is; onRefresh has already cleared it,
        // so the list stays empty.
        if(wiFiSSIDS != null && wiFiSSIDS.size() > 0) {
            Log.d(TAG, "APD BLE - displayWiFiList with WiFi count: " + wiFiSSIDS.size());
            String wifiSSID = AppSingleton.getInstance().getWifiNetworkSSID();
            mSSIDList.clear();
            // The remembered SSID is put first, and the rest are ordered from strongest level
            // down. Example: levels -40 and -70 compare as Integer(-70).compareTo(-40), which is
            // negative, so the -40 network comes first.
            mSSIDList.addAll(Stream.of(wiFiSSIDS)
                    .sorted((wiFiSSid, wiFiSSid2) -> {
                        // sort so the wifi network user used for setup is the first in the list
                        if(wiFiSSid.getSsid().equals(wifiSSID))
                            return -1;
                        else if (wiFiSSid2.getSsid().equals(wifiSSID))
                            return 1;
                        else
                            return Integer.valueOf(wiFiSSid2.getLevel()).compareTo(wiFiSSid.getLevel());
                    })
                    .collect(Collectors.toList()));
            mAdapter.notifyDataSetChanged();
        } else {
            Log.d(TAG, "APD BLE - onWiFiScanFinished. No SSIDs!");
        }
    }

    /**
     * WiFi list view adapter.
     */
    private class WiFiListAdapter extends ArrayAdapter<SSIDResult> {

        /**
         * SSID whose row shows a checked radio button; rows are matched to it by name with equals.
         */
        private String mSelectedSSID;

        public WiFiListAdapter(@NonNull Context context, int resource, @NonNull List<SSIDResult> objects) {

            super(context, resource, objects);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View listItemView;
            if (convertView == null) {
                // A row is inflated only when there is no view to reuse; a reused view gets its
                // icon, title and radio button overwritten below.
                listItemView = View.inflate(getContext(), R.layout.wifi_list_item_ux3_layout, null);
            } else {
                listItemView = convertView;
            }

            ImageView image = (ImageView) listItemView.findViewById(R.id.wifi_list_item_image);
            ArloTextView title = (ArloTextView) listItemView.findViewById(R.id.wifi_list_item_textview);
            ArloRadioButton radioButton = (ArloRadioButton) listItemView.findViewById(R.id.wifi_list_item_rb);
            SSIDResult ssidResult = getItem(position);
            int level = ssidResult.getLevel();
            // Maps the level onto 4 steps, 0 to 3, used as the image level of the signal icon.
            image.setImageLevel(WifiManager.calculateSignalLevel(level, 4));
            title.setText(ssidResult.getSsid());

            // Drawing the selected row also sends its flag to the GATT service and enables
            // Continue, so a preselected SSID becomes usable as soon as it appears in the results,
            // without a click.
            if (ssidResult.getSsid().equals(mSelectedSSID)) {
                mBridgeGattService.setSSIDFlag(ssidResult.getFlag());
                radioButton.setChecked(true);
                mContinueButton.setEnabled(true);
            } else {
                radioButton.setChecked(false);
            }

            return listItemView;
        }

       public void setSelectedSSID(String ssid) {
            mSelectedSSID = ssid;
        }

        public String getSelectedSSID() {
            return mSelectedSSID;
        }
    }

    /**
     * Both timers are cancelled and cleared before the base class handles the secondary action, so
     * neither can advance the flow afterwards.
     */
    @Override
    protected void onSecondaryActionClick() {
        Log.d(TAG,"Bridge cancel time out");
        mHandler.removeCallbacks(mRefreshTimeoutRunnable);
        mHandler.removeCallbacks(mBridgeTimeoutRunnable);
        mBridgeTimeoutRunnable = null;
        mRefreshTimeoutRunnable = null;
        super.onSecondaryActionClick();
    }
}
