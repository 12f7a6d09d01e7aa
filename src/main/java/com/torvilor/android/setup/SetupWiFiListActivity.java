/*
 * Lists the Wi-Fi networks a bridge reports over BLE so the user can pick one, then opens the next
 * setup screen with the chosen SSID or sends the user to manual entry. The list starts from the
 * static setSSIDs, sorted with the phone's current network first and the rest by signal strength,
 * strongest first. A swipe-to-refresh starts a new scan on a background thread, and its result is
 * posted back through mHandler. The same handler runs two delayed tasks: a 30-second refresh
 * timeout that dismisses the wait dialog, and a two-minute bridge timeout that opens the Wi-Fi
 * error page. Continue, manual and back cancel both tasks; onStop cancels the bridge timeout and
 * onRestart re-arms it.
 */
package com.torvilor.android.setup;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.ble.OnBLEListener;
import com.torvilor.android.ble.SSIDResult;
import com.torvilor.android.logger.Log;
import com.torvilor.android.tracker.PetTrackerInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SetupWiFiListActivity extends SetupBase implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	final static String TAG = SetupWiFiListActivity.class.getSimpleName();
	@Override
	public SetupScreen getSetupScreen() {
		// Only the title and the layout are supplied; every other screen field is null.
		return new SetupScreen(null, null, null, R.string.bridge_setup_title_select_wifi, R.layout.activity_setup_wifi_list,
				null);
	}

	private ListView mListView;
	WiFiListAdapter mAdapter;
	List<SSIDResult> mSSIDList;
	private ArloButton mContinueButton;
	private ArloTextView mManualButton;
	/**
	 * Set at creation and again each time a scan starts, then passed to the next screen as the
	 * "timestamp" extra.
	 */
	private long mTimestamp;
	private Thread bleThread;
	Runnable refreshTimeoutRunnable;
	/**
	 * 30 * 1000 = 30,000 ms.
	 */
	private static final int REFRESH_TIMEOUT = 30 * 1000;
	ImageView mArloIcon;
	AnimationDrawable mArloAnimation;
	ArloTextView mSwipeRefreshHint;
	SwipeRefreshLayout mSwipeLayout;
	/**
	 * Shared across instances: a non-empty scan replaces it with this screen's list, so the next
	 * instance starts from the latest results.
	 */
	public static List<SSIDResult> setSSIDs = new ArrayList<>();
	private ArloTextView mWifiText;

	private Runnable mBridgeTimeout;
	private Handler mHandler;
	/**
	 * 2 * 60 * 1000 = 120,000 ms.
	 */
	private static final int BRIDGE_TIMEOUT = 2 * 60 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarTitleCentered(getActionBar(), getString(R.string.bridge_setup_title_select_wifi));

		mSwipeRefreshHint = (ArloTextView) findViewById(R.id.setup_wifi_list_swipe_refresh);

		mArloIcon = (ImageView) findViewById(R.id.iv_arlo_icon);
		// The cast requires the icon's background in the layout to be an AnimationDrawable.
		mArloAnimation = (AnimationDrawable) mArloIcon.getBackground();

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.setup_wifi_swipe_refresh);
		mSwipeLayout.setOnRefreshListener(this);

		mContinueButton = (ArloButton) findViewById(R.id.setup_wifi_list_button_continue);
		// Stays disabled until a row is selected, although getView also enables it whenever it
		// draws the row that matches the selected SSID.
		mContinueButton.setEnabled(false);
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The scan thread is interrupted and both timeouts removed before leaving, so the
				// wait-dialog dismissal and the bridge error page cannot fire after the user moves
				// on.
				if (bleThread != null && bleThread.isAlive()) {
					android.util.Log.d(TAG, "Stopping BLE thread");
					bleThread.interrupt();
				}

				if (refreshTimeoutRunnable != null)
					mHandler.removeCallbacks(refreshTimeoutRunnable);

				mHandler.removeCallbacks(mBridgeTimeout);


				// Never null here, because the button is enabled only once a row matching a
				// non-null selection has been drawn or clicked.
				final String ssid = mAdapter.getSelectedSSID();

				Intent intent = new Intent(SetupWiFiListActivity.this, SetupBridgeWiFiActivity.class);
				intent.putExtra(SetupBridgeWiFiActivity.SSID, ssid);
				intent.putExtra("timestamp", mTimestamp);
				startActivity(intent);
			}
		});

		mManualButton = (ArloTextView) findViewById(R.id.setup_wifi_manual_button);
		mManualButton.setVisibility(View.VISIBLE);
		mManualButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (bleThread != null && bleThread.isAlive()) {
					android.util.Log.d(TAG, "Stopping BLE thread");
					bleThread.interrupt();
				}

				if (refreshTimeoutRunnable != null)
					mHandler.removeCallbacks(refreshTimeoutRunnable);

				mHandler.removeCallbacks(mBridgeTimeout);

				Intent intent = new Intent(SetupWiFiListActivity.this, SetupBridgeManualWiFiActivity.class);
				intent.putExtra("timestamp", mTimestamp);
				startActivity(intent);
			}
		});

		mWifiText = (ArloTextView) findViewById(R.id.setup_wifi_list_hint_textview);
		mWifiText.setText(getString(R.string.bridge_setup_info_select_wifi) + " " + getString(R.string.wifi_2_4_ghz));


		mListView = (ListView) findViewById(R.id.setup_wifi_list_listview);

		// Current network first, the rest by descending signal level
		final String currentSSID = AppSingleton.getInstance().getWifiNetworkSSID();
		// Example: with current network Home, A at -50, B at -70 and Home at -80, the order
		// becomes Home, A, B.
		mSSIDList = Stream.of(setSSIDs)
				.sorted((x, y) -> {
					if(x.getSsid().equals(currentSSID)) {
						return -1;
					}
					if(y.getSsid().equals(currentSSID)) {
						return 1;
					}
					// The arguments are swapped, which gives descending order: for x=A(-50) and
					// y=B(-70), comparing -70 with -50 is negative, so A comes first.
					return Integer.valueOf(y.getLevel()).compareTo(x.getLevel());
				})
				.collect(Collectors.toList());
		mAdapter = new WiFiListAdapter(this, 0, mSSIDList);
		// If the current network is not in the list, no row shows a check and Continue stays
		// disabled until the user taps a row.
		mAdapter.setSelectedSSID(currentSSID);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);


		mTimestamp = System.currentTimeMillis();

		// This only dismisses the wait dialog; the icon animation keeps running until a scan
		// result arrives.
		refreshTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Refresh timed out");
				AppSingleton.getInstance().stopWaitDialog();
			}
		};

		mBridgeTimeout = new Runnable() {
			@Override
			public void run() {
				com.torvilor.android.logger.Log.e(TAG, "Bridge has timed out already. Showing Wifi error page");
				Intent intent = new Intent(SetupWiFiListActivity.this, SetupInformational.class);
				intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_wifiError);
				intent.putExtra("currentPageType", SetupInformational.currentPageType);
				SetupWiFiListActivity.this.startActivity(intent);
			}
		};

		mHandler = new Handler();
		// The two-minute countdown starts as soon as the screen is created, even before any
		// refresh.
		mHandler.postDelayed(mBridgeTimeout, BRIDGE_TIMEOUT);
	}

	@Override
	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back resets the BLE helper, stops any scan, cancels both timeouts and returns to the
		// start of setup.
		BLEUtils.getInstance().reset();

		if (bleThread != null && bleThread.isAlive()) {
			android.util.Log.d(TAG, "Stopping BLE thread");
			bleThread.interrupt();
		}

		if (refreshTimeoutRunnable != null)
			mHandler.removeCallbacks(refreshTimeoutRunnable);

		mHandler.removeCallbacks(mBridgeTimeout);
		restartSetup(SetupInformational.currentPageType, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Prevents the error page from opening while the screen is hidden; onRestart then grants a
		// fresh two minutes.
		mHandler.removeCallbacks(mBridgeTimeout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mHandler.removeCallbacks(mBridgeTimeout);
		mHandler.postDelayed(mBridgeTimeout, BRIDGE_TIMEOUT);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SSIDResult ssidResult = mAdapter.getItem(position);
		mAdapter.setSelectedSSID(ssidResult.getSsid());
		mAdapter.notifyDataSetChanged();
		// Enables Continue as soon as any row is chosen.
		mContinueButton.setEnabled(mAdapter.getSelectedSSID() != null);
	}

	@Override
	public void onRefresh() {
		Log.d(TAG, "onRefresh: SSID scan restarted");

		mSwipeRefreshHint.setVisibility(View.GONE);
		mArloIcon.setVisibility(View.VISIBLE);
		mArloAnimation.start();
		// The layout's own spinner is hidden straight away; the animated icon is the progress
		// indicator instead.
		mSwipeLayout.setRefreshing(false);

		discoverWiFiNetworksFromBridge();
	}

	private void discoverWiFiNetworksFromBridge() {
		// When Bluetooth is off, no scan or timeout starts; the progress icon is stopped and the
		// swipe hint is shown again.
		if (BLEUtils.getInstance().isBLEOn()) {

			final Handler handler = mHandler;
			// If no scan result arrives within 30 seconds, the wait dialog is dismissed.
			handler.postDelayed(refreshTimeoutRunnable, REFRESH_TIMEOUT);

			android.util.Log.d("BLE", "APD BLE - Scan started");
			Runnable bleRunnable = new Runnable() {
				@Override
				public void run() {
					BLEUtils.getInstance().startWiFiScan(new OnBLEListener() {
								@Override
								public void onBLEScanFinished(@Nullable BluetoothDevice device, @Nullable String errMessage) {
								}

								@Override
								public void onWiFiScanFinished(final Set<SSIDResult> ssids) {
									Log.d(TAG, "onWifiScanFinished");

									// mHandler was created on the main thread in onCreate, so
									// these view updates run there whichever thread delivers the
									// callback.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// stop timeout handler
											handler.removeCallbacks(refreshTimeoutRunnable);

											mSwipeLayout.setRefreshing(false);
											mSwipeRefreshHint.setVisibility(View.VISIBLE);
											mArloAnimation.stop();
											mArloIcon.setVisibility(View.GONE);

											// A null or empty result leaves the previous list on
											// screen.
											if (ssids != null && ssids.size() > 0) {
												android.util.Log.d(TAG, "APD BLE - onWiFiScanFinished with WiFi count: " + ssids.size());
												final String currentSSID = AppSingleton.getInstance().getWifiNetworkSSID();
												// The list is refilled in place because the adapter
												// holds this same list object; assigning a new list
												// would leave the adapter showing the old data.
												mSSIDList.clear();
												mSSIDList.addAll(Stream.of(ssids)
														.sorted((x, y) -> {
															if(x.getSsid().equals(currentSSID)) {
																return -1;
															}
															if(y.getSsid().equals(currentSSID)) {
																return 1;
															}
															return Integer.valueOf(y.getLevel()).compareTo(x.getLevel());
														})
														.collect(Collectors.toList()));

												// Makes the static list the same object as this
												// screen's list, so later in-place changes affect
												// both.
												setSSIDs = mSSIDList;
												mAdapter.notifyDataSetChanged();
											} else {
												Log.d(TAG, "APD BLE - onWiFiScanFinished. No SSIDs!");
											}
										}
									});
								}

								@Override
								public void onTrackerInfoReceived(PetTrackerInfo trackerInfo) {

								}
							}

					);
				}
			};
			// Stop the thread if it's already running
			if (bleThread != null && bleThread.isAlive()) {
				// Only one scan thread is kept; an earlier scan is interrupted before a new one
				// starts.
				bleThread.interrupt();
			}
			bleThread = new Thread(bleRunnable);
			bleThread.start();

			// Each scan resets the timestamp and restarts the two-minute bridge timeout from now.
			mTimestamp = System.currentTimeMillis();

			mHandler.removeCallbacks(mBridgeTimeout);
			mHandler.postDelayed(mBridgeTimeout, BRIDGE_TIMEOUT);
		} else {
			Log.e("BLE", "APD BLE: Bluetooth is not turned on! Cannot initiate WiFi scan.");
			mArloAnimation.stop();
			mArloIcon.setVisibility(View.GONE);
			mSwipeRefreshHint.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Draws each network with its signal icon and a check mark on the selected SSID.
	 */
	class WiFiListAdapter extends ArrayAdapter<SSIDResult> {

		private String mSelectedSSID;

		public WiFiListAdapter(@NonNull Context context, int resource, @NonNull List<SSIDResult> objects) {
			super(context, resource, objects);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				// The constructor is given resource 0, so rows are inflated here from the item
				// layout instead.
				convertView = View.inflate(getContext(), R.layout.wifi_list_item_layout, null);
			}

			ImageView imageLevel = (ImageView) convertView.findViewById(R.id.wifi_list_item_image);
			ArloTextView textViewSSID = (ArloTextView) convertView.findViewById(R.id.wifi_list_item_textview);
			View check = convertView.findViewById(R.id.wifi_list_item_check);

			SSIDResult ssidResult = getItem(position);
			// The signal is mapped to 4 buckets (0 to 3), which selects the level of the signal
			// drawable.
			int rssiLevel = WifiManager.calculateSignalLevel(ssidResult.getLevel(), 4);
			imageLevel.setImageLevel(rssiLevel);
			textViewSSID.setText(ssidResult.getSsid());

			if (ssidResult.getSsid().equals(mSelectedSSID)) {
				check.setVisibility(View.VISIBLE);
				// This is a side effect of drawing the selected row, so a preselected current
				// network enables Continue without a tap.
				mContinueButton.setEnabled(true);
			} else {
				// INVISIBLE rather than GONE keeps the check's space, so rows stay the same width.
				check.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		public void setSelectedSSID(String ssid) {
			mSelectedSSID = ssid;
		}

		public String getSelectedSSID() { return mSelectedSSID;}
	}
}
