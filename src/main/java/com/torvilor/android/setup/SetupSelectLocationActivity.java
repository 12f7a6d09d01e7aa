/*
 * Lists the automation locations so the user can pick one or start a new one, and on Next stores
 * the chosen location's LocationInfo in the shared setupLocation. In arloLights setup, onCreate
 * routes onward at once by the number of linked bridges. More than one opens
 * SetupSelectBridgeActivity. Exactly one is copied into bsDiscovered and the lights plug-in page
 * opens. None finishes this screen. For the bridge setup types, Next goes to QR scanning when
 * Bluetooth is on and to a Bluetooth information page otherwise.
 */
package com.torvilor.android.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.SelectionActivity;
import com.torvilor.android.adapter.ArloSelectionAdapter;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.tracker.BridgeInfo;
import com.torvilor.android.utils.SelectionObject;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

public class SetupSelectLocationActivity extends SetupBase {

	public static final String TAG = SelectionActivity.class.getName();

	private ListView listView;
	private ArloSelectionAdapter adapter;
	public static final int SELECTION_RESULT_CODE = 2000;
	private ArrayList<SelectionObject> mListObjects = new ArrayList<>();
	private SelectionObject objSelected = null;
	private int selectedPosition;

	private ArloTextView tvAddItem;
	private ImageView ivAddItem;

	/**
	 * Static, so other screens can read it. Each onCreate resets it to false, and either add
	 * control sets it to true.
	 */
	public static boolean isNewLocation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNewLocation = false;
		getIntent().getExtras();

		listView = (ListView) findViewById(R.id.activity_selection_listview);
		tvAddItem = (ArloTextView) findViewById(R.id.tvAddItem);
		ivAddItem = (ImageView) findViewById(R.id.ivAddItem);

		mListObjects = new ArrayList<>();

		// A null list leaves the selection list empty.
		final ArrayList<ArloLocation> locations = ArloAutomationConfig.getInstance().getLocations();

		if (locations != null) {
			for (ArloLocation obj : locations) {
				LocationInfo location = obj.getLocationInfo();

				// Each row shows the location name and keeps its id, which Next uses to look the
				// location back up.
				SelectionObject selectionObj = new SelectionObject(location.getLocationName(), location.getLocationId());
				mListObjects.add(selectionObj);
			}
		}

		// Backed by mListObjects, so row i is the i-th location returned by getLocations.
		adapter = new ArloSelectionAdapter(this, R.layout.selection_item, mListObjects);
		listView.setAdapter(adapter);

		selectedPosition = 0;

		if (objSelected != null) {
			int i = 0;
			for (SelectionObject object : mListObjects) {
				if (object.getName().contentEquals(objSelected.getName())) {
					selectedPosition = i;
					break;
				}
				i++;
			}
		}

		// As with the bridge list, both the ListView selection and the adapter index are set
		// before redrawing.
		listView.setSelection(selectedPosition);
		listView.smoothScrollToPosition(selectedPosition);
		adapter.setSelectedIndex(selectedPosition);

		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listView.setSelection(position);
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
			}
		});

		// This routing runs on every onCreate and starts the next screen before the action bar or
		// add controls below are wired.
		if (SetupInformational.currentPageType == SetupInformational.SetupType.arloLights) {
			// show the bridge view if more than 1 bridge is found
			if (DeviceUtils.getInstance().getDevices(BridgeInfo.class) != null
					&& DeviceUtils.getInstance().getDevices(BridgeInfo.class).size() > 1) {
				// show the bridge list
				Intent i = new Intent(SetupSelectLocationActivity.this, SetupSelectBridgeActivity.class);
				startActivity(i);
			}
			// skip the bridge view and launch the informational page
			else if (DeviceUtils.getInstance().getDevices(BridgeInfo.class) != null
					&& DeviceUtils.getInstance().getDevices(BridgeInfo.class).size() == 1) {

				// first() takes the sole bridge, and the cast relies on the collection holding
				// BridgeInfo objects.
				BridgeInfo selectedBridge = (BridgeInfo) DeviceUtils.getInstance().getDevices(BridgeInfo.class).first();
				if (selectedBridge != null) {
					bsDiscovered = new BaseStation();

					bsDiscovered.setDeviceId(selectedBridge.getDeviceId());
					bsDiscovered.setDeviceName(selectedBridge.getDeviceName());
					bsDiscovered.setUniqueId(selectedBridge.getUniqueId());
					bsDiscovered.setxCloudId(selectedBridge.getxCloudId());
					bsDiscovered.setModelId(selectedBridge.getModelId());
					bsDiscovered.setDeviceType(selectedBridge.getDeviceType());
				}

				Intent i = new Intent(this, SetupInformational.class);
				i.putExtra("currentPageType", SetupInformational.currentPageType);
				i.putExtra("currentPage", SetupInformational.SetupPages.arloLights_plugin);
				startActivity(i);
			}
			// no bridge linked: leave this screen
			else {
				// finish() only marks the activity to close, so the rest of onCreate still runs.
				finish();
			}
		}

		setActionBarTitleCentered(getActionBar(), getString(R.string.system_setup_location_select_existing_location_title), getString(R.string.activity_next), new Runnable() {

			@Override
			public void run() {
				SelectionObject selectedconnectitem = adapter.getSelectedObject();
				if (selectedconnectitem == null) {
					return;
				}
				// Resolves the selected id back to its LocationInfo. An id with no matching
				// location stores null.
				setupLocation = ArloAutomationConfig.getInstance().getLocationById(selectedconnectitem.getId()) != null ? ArloAutomationConfig.getInstance().getLocationById(selectedconnectitem.getId()).getLocationInfo() : null;

				// Only the bridge and bridge-and-lights types navigate from Next. Any other type,
				// arloLights included, only records setupLocation.
				if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridge || SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndLights) {
					// getDefaultAdapter returns null on hardware without Bluetooth, and that case,
					// like Bluetooth being off, leads to the information page.
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

						String sRet;

						// The "qrHowTo" URL for the bridge device type is passed to the QR scan
						// screen as SETUP_URL.
						sRet = DeviceSupport.getInstance().getDeviceByDeviceType("bridge").getUrl("qrHowTo");

						Intent i = new Intent(SetupSelectLocationActivity.this, SetupScanQRCodeActivity.class);
						i.putExtra("com.torvilor.android.SETUP_URL", sRet);

						startActivity(i);

					} else {
						Intent in = new Intent(SetupSelectLocationActivity.this, SetupInformational.class);
						// Page explaining that Bluetooth must be enabled on Android.
						in.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_bleAndroid);
						in.putExtra("currentPageType", SetupInformational.currentPageType);
						startActivity(in);
					}
				}
			}
		});

		tvAddItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the flow as creating a location and drops any location chosen earlier
				// before opening the name-entry screen.
				isNewLocation = true;
				setupLocation = null;
				// open location setup
				Intent newLocationIntent = new Intent(SetupSelectLocationActivity.this, SetupLocationNameActivity.class);
				startActivity(newLocationIntent);
			}
		});

		// Repeats the label's handler, so the icon and the label act the same.
		ivAddItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isNewLocation = true;
				setupLocation = null;

				// open location setup
				Intent newLocationIntent = new Intent(SetupSelectLocationActivity.this, SetupLocationNameActivity.class);
				startActivity(newLocationIntent);
			}
		});
	}

	@Override
	public SetupScreen getSetupScreen() {
		// Supplies only the select-location layout, with no setup fields.
		return new SetupScreen(null, null, null, null, R.layout.activity_setup_select_location, null, new SetupField[]{});
	}

}
