/*
 * Shows the owner's provisioned bridges as a selectable list and, when the action bar's Next
 * action runs, copies the chosen bridge's identity into the shared bsDiscovered base station. It
 * then picks the next screen. A bridge with an urgent pending update goes to the update page
 * through SetupStubActivity; any other bridge goes to the SetupInformational lights plug-in page.
 * Row clicks only move the adapter's selected index, and that index is what Next reads.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.SelectionActivity;
import com.torvilor.android.adapter.BridgeSelectionAdapter;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.tracker.BridgeInfo;
import com.torvilor.android.utils.SelectionObject;
import com.torvilor.android.utils.USER_ROLE;

import java.util.ArrayList;

public class SetupSelectBridgeActivity extends SetupBase {

	public static final String TAG = SelectionActivity.class.getName();

	private ListView listView;
	private BridgeSelectionAdapter adapter;
	public static final int SELECTION_RESULT_CODE = 2000;
	private ArrayList<SelectionObject> mListObjects = new ArrayList<>();
	private SelectionObject objSelected = null;
	private int selectedPosition;

	/**
	 * True only when the device is provisioned, its user role is OWNER and it is a BridgeInfo. The
	 * instanceof test is what lets onCreate cast each kept device to BridgeInfo.
	 */
	final boolean shouldDisplayBridge(ArloSmartDevice bridge) {
		return bridge.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
				&& bridge.getUserRole() == USER_ROLE.OWNER
				&& bridge instanceof BridgeInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().getExtras();

		listView = (ListView) findViewById(R.id.activity_selection_listview);

		mListObjects = new ArrayList<>();

		final ArrayList<BridgeInfo> bridges = new ArrayList<>();
		// Every element of the device stream must be an ArloSmartDevice, or the cast inside the
		// filter throws ClassCastException.
		DeviceUtils.getInstance().getDeviceStream()
				.filter(o -> shouldDisplayBridge((ArloSmartDevice) o))
				.forEach(obj -> bridges.add((BridgeInfo) obj));

		if (!bridges.isEmpty()) {
			for (int i = 0; i < bridges.size(); i++) {
				BridgeInfo bridge = bridges.get(i);
				SelectionObject selectionObject = new SelectionObject(bridge.getDeviceName(), bridge.getDeviceId());
				mListObjects.add(selectionObject);
			}
		}

		// The adapter is backed by the bridges list, so row position i is bridges.get(i), and that
		// is the object getSelectedObject hands back.
		adapter = new BridgeSelectionAdapter(this, R.layout.selection_item, bridges);
		listView.setAdapter(adapter);

		// Defaults to the first row, so Next has a candidate without any click.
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

		// The highlight lives in two places, the ListView selection and the adapter's selected
		// index, so both are set; notifyDataSetChanged redraws the rows.
		listView.setSelection(selectedPosition);
		listView.smoothScrollToPosition(selectedPosition);
		adapter.setSelectedIndex(selectedPosition);
		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row taps replace the selected index that the Next action later reads.
				listView.setSelection(position);
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
			}
		});

		setActionBarTitleCentered(getActionBar(), getString(R.string.bridge_setup_title_multiple_bridges), getString(R.string.activity_next), new Runnable() {

			@Override
			public void run() {

				// A null selection gives no navigation and leaves bsDiscovered unchanged.
				BridgeInfo selectedBridge = adapter.getSelectedObject();
				if (selectedBridge != null) {
					// A fresh BaseStation replaces whatever the shared bsDiscovered field held
					// before.
					bsDiscovered = new BaseStation();

					bsDiscovered.setDeviceId(selectedBridge.getDeviceId());
					bsDiscovered.setDeviceName(selectedBridge.getDeviceName());
					bsDiscovered.setUniqueId(selectedBridge.getUniqueId());
					bsDiscovered.setxCloudId(selectedBridge.getxCloudId());
					bsDiscovered.setModelId(selectedBridge.getModelId());
					bsDiscovered.setDeviceType(selectedBridge.getDeviceType());
				}

				if (selectedBridge == null) {
					return;
				}

				// Short-circuit evaluation keeps isUrgent from being called when
				// getAvailableUpdateInfo is null.
				if (selectedBridge.isUpdateAvailable() && selectedBridge.getAvailableUpdateInfo() != null && selectedBridge.getAvailableUpdateInfo().isUrgent()) {
					Intent i = new Intent(SetupSelectBridgeActivity.this, SetupStubActivity.class);
					i.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupInformational.currentPageType);
					i.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupInformational.SetupPages.arloBridge_updateAvailable);
					// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
					// SetupStubActivity in the task.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(i);
				} else {
					Intent i = new Intent(SetupSelectBridgeActivity.this, SetupInformational.class);
					// This target is given the short "currentPageType"/"currentPage" extra keys,
					// not the prefixed keys used for SetupStubActivity.
					i.putExtra("currentPageType", SetupInformational.currentPageType);
					i.putExtra("currentPage", SetupInformational.SetupPages.arloLights_plugin);

					startActivity(i);
				}
			}
		});
	}

	@Override
	public SetupScreen getSetupScreen() {
		// Supplies only the select-bridge layout, with no setup fields.
		return new SetupScreen(null, null, null, null, R.layout.activity_setup_select_bridge, null
				, new SetupField[]{});
	}
}
