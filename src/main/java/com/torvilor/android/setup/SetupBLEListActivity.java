/*
 * Lists Wi-Fi networks that a device reports over Bluetooth LE during setup. onCreate starts a BLE
 * scan with this activity as the listener and shows a progress bar. When onWiFiScanFinished
 * delivers SSID results, setupWiFiList hides the progress bar, reveals the list and fills the
 * shared mItems with one row per network. Completion of the BLE device scan is only logged.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.ble.OnBLEListener;
import com.torvilor.android.ble.SSIDResult;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.tracker.PetTrackerInfo;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.Set;

public class SetupBLEListActivity extends SetupBase implements View.OnClickListener, OnBLEListener {
    private static final String TAG = SetupBLEListActivity.class.getSimpleName();

    private ArloTextView mDontSeeButton;
    private ListView mListView;
    private View mScrollView;
    private View mProgressBar;
    private ArrayList<Item> mItems;
    private EntryAdapter mAdapter;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,
                null,
                null,
                R.string.system_setup_title_connect_to_wifi_network,
                R.layout.activity_setup_ble_list,
                null,
                new SetupField[] {
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getActionBar();
        setActionBarTitleCentered(mActionBar, getString(R.string.system_setup_title_connect_to_wifi_network));

        BLEUtils.getInstance().startBLEScan(this);

        mProgressBar = findViewById(R.id.setup_wifi_list_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        mScrollView = findViewById(R.id.setup_wifi_list_scrollview);
        // The list stays hidden until the first Wi-Fi results arrive.
        mScrollView.setVisibility(View.GONE);

        mDontSeeButton = (ArloTextView)findViewById(R.id.setup_wifi_list_dont_see_button);
        mDontSeeButton.setTypeface(OpenSans.SEMIBOLD);
        mDontSeeButton.setText(Html.fromHtml(getString(R.string.system_setup_label_dont_see_your_network)));
        mDontSeeButton.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.setup_wifi_list_listview);
        mItems = new ArrayList<>();
        mAdapter = new EntryAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
    }

    /**
     * The progress bar is swapped for the list on every call, but rows are replaced only for a
     * non-empty set; a null or empty set leaves the previous rows, which are none on the first
     * call. Each SSID becomes a row with the RSSI-level drawable and no subtitle.
     */
    private void setupWiFiList(Set<SSIDResult> results){
        mProgressBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);

        if(results != null && !results.isEmpty()){
            mItems.clear();
            for(SSIDResult r : results){
                EntryItem entryItemNetwork = new EntryItem(r.getSsid(), null);
                entryItemNetwork.setDrawableId(R.drawable.lte_rssi_levels);
                mItems.add(entryItemNetwork);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){

            case R.id.setup_wifi_list_dont_see_button:

                break;

        }
    }

    @Override
    public void onBLEScanFinished(@Nullable BluetoothDevice bluetoothDevice, @Nullable String errMessage) {
        // A null device means the scan failed; the error text is appended only when present.
        if(bluetoothDevice != null) {
            Log.d(TAG, "BLE device found");
        }else{
            Log.e(TAG, "Scan failed." + (errMessage != null ? " Error: " + errMessage : ""));
        }
    }

    @Override
    public void onWiFiScanFinished(Set<SSIDResult> set) {
        setupWiFiList(set);
    }

    @Override
    public void onTrackerInfoReceived(PetTrackerInfo petTrackerInfo) {

    }
}
