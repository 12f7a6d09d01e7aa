/*
 * Shows the LTE APN settings of a camera's parent base station as read-only rows: name, APN,
 * username, masked password, authentication type, and, when allowed, the network lock status. A
 * button asks for confirmation and then starts the setup activity's APN change flow. onCreateView
 * resolves the camera from the CAMERA_ID argument before refresh reads every value through
 * camera.getParentBasestation(). refresh rebuilds the rows on view creation, on resume, and when a
 * notification arrives for this camera; notifications come only between onResume and onPause,
 * while the SSE listener is registered. Tapping the lock row opens the unlock screen when the row
 * shows its arrow.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.AuthenticationType;
import com.torvilor.android.devices.enums.MEPStatus;
import com.torvilor.android.devices.go.GoTextUtils;
import com.torvilor.android.permissions.DevicePermissions;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;

/**
 * "LTE APN Edit" Fragment
 * GUI + descriptor 
 */

public class SettingsLTEAPNEditFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = SettingsLTEAPNEditFragment.class.getSimpleName();
	
	private EntryAdapter adapter;
	private CameraInfo camera;
	private ArloButton mChangeButton;
	private EntryItem tName;
	private EntryItem tApn;
	private EntryItem tUserName;
	private EntryItem tPassword;
	private EntryItem tAuthenticationType;
	/**
	 * Reference to the lock row from the latest refresh that added one; onItemClick compares the
	 * tapped item against it.
	 */
	private EntryItem mNetworkLock;

	private ArrayList<Item> items=new ArrayList<Item>();
	private ListView listview=null;

	@Override
	public void setupHeader(View view) {
		View header = view.findViewById(R.id.settings_bar_fragment_lte_edit);
		if (header==null) return;
		
		String[] buttons = new String[] {getBackString(), getResourceString(R.string.system_settings_lte_camera_label_apn_settings)};
		bar.setup(header, buttons, null, this);
	}
	
	@Override
	public void onTextCmdClick(String button) {

		if (button.equals(getBackString()))
			onBack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=super.onCreateView(inflater, container, savedInstanceState);

		// Getting cameraID
		String cameraId = getArguments().getString("com.torvilor.android.CAMERA_ID");
		// The ID must resolve to a camera, since refresh, startApnChangeFlow and onNotification
		// dereference camera directly.
		camera = DeviceUtils.getInstance().getCamera(cameraId);

		setupHeader(view);
		
		// ListView
		listview=(ListView) view.findViewById(R.id.listView_settings_lte_apn_edit);
		listview.setDividerHeight (0);
		listview.setBackground(null);
		listview.setOnItemClickListener(this);
		// The adapter wraps items before refresh runs, so refresh's notifyDataSetChanged has a
		// target.
		adapter=new EntryAdapter(getActivity(), items);
		listview.setAdapter(adapter);
		refresh();
		
		// APN Change button
		mChangeButton = view.findViewById(R.id.settings_device_button_apn_reset);
		// Confirmation dialog: the positive button runs startApnChangeFlow, and cancel or back
		// dismisses it without action.
		mChangeButton.setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsLTEAPNEditFragment.this.getActivity());
			builder.setTitle(getResourceString(R.string.settings_apn_dialog_title_change_apn));
			builder.setMessage(getResourceString(R.string.settings_apn_dialog_text_are_you_sure));
			builder.setCancelable(true)
					.setPositiveButton(getResourceString(R.string.activity_yes_continue), (dialog, id) -> startApnChangeFlow())
					.setNegativeButton(getResourceString(R.string.activity_cancel), null);
			AlertDialog alert = builder.create();
			alert.show();
			// The theme is applied after show().
			VuezoneModel.setArloTheme(alert);
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with removal in onPause. The extra refresh picks up values
		// changed while the fragment was paused, for example by the APN change flow.
		SseUtils.addSSEListener(this);
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		SseUtils.removeSSEListener(this);
	}

	private void startApnChangeFlow() {
		Bundle params = new Bundle(1);
		// Passes the camera's device ID under the same key this fragment reads in onCreateView.
		params.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
		Intent i = SetupActivity.fastForward(SetupActivity.CHANGE_APN, getActivity(), params);
		startActivity(i);
	}

	private void refresh(){
		// Each refresh creates new EntryItem objects, so the fields above always point at the rows
		// currently shown.
		items.clear();

		// APN Information
		tName = new EntryItem(getString(R.string.cwc_name), null);
		tName.setText(camera.getParentBasestation().getLteNetworkName());
		tName.setTextColorId(R.color.arlo_green);
		items.add(tName);

		tApn = new EntryItem(getString(R.string.system_settings_lte_camera_apn_settings_label_apn), null);
		tApn.setText(camera.getParentBasestation().getLteAPN());
		tApn.setTextColorId(R.color.arlo_green);
		items.add(tApn);

		tUserName = new EntryItem(getString(R.string.system_settings_lte_camera_apn_settings_label_username), null);
		tUserName.setText(camera.getParentBasestation().getLTEAPNUsername());
		tUserName.setTextColorId(R.color.arlo_green);
		items.add(tUserName);

		tPassword = new EntryItem(getString(R.string.system_settings_lte_camera_apn_settings_label_password), null);
		// Null or empty passwords leave the row text unset. Otherwise replaceAll(".", "*") masks
		// every character, e.g. "abc1" becomes "****".
		if(camera.getParentBasestation().getLTEAPNPassword() != null && !camera.getParentBasestation().getLTEAPNPassword().isEmpty())
			tPassword.setText(camera.getParentBasestation().getLTEAPNPassword().replaceAll(".", "*"));
		tPassword.setTextColorId(R.color.arlo_green);
		items.add(tPassword);

		// Authentication type
		tAuthenticationType = new EntryItem(getString(R.string.system_settings_lte_camera_apn_settings_label_authentication_type), null);
		// NONE is passed as the fallback for the backend authentication value.
		tAuthenticationType.setText(AuthenticationType.fromBackend(camera.getParentBasestation().getLTEAPNAuth(), AuthenticationType.NONE).getString(getActivity()));
		tAuthenticationType.setTextColorId(R.color.arlo_green);
		items.add(tAuthenticationType);

		// MEPLock
		DevicePermissions permissions = DevicePermissions.getPermissions(camera.getModelId());
		// The lock row is added only when the model has permissions, the carrier firmware has a
		// connectivity option, that option allows MEP lock, and a MEP status is present.
		if (permissions != null && permissions.getLteConnectivityOption(camera.getParentBasestation().getLteCarrierFw()) != null && permissions.getLteConnectivityOption(camera.getParentBasestation().getLteCarrierFw()).isMepLockAllowed()) {
			MEPStatus mepStatus = camera.getParentBasestation().getMepStatus();
			if (mepStatus != null) {
				String MepLockText = GoTextUtils.getMEPStatusString(getActivity(), mepStatus);
				mNetworkLock = new EntryItem(getString(R.string.system_settings_lte_camera_apn_settings_subtitle_network_lock), MepLockText);
				// The arrow is shown only in the locked state, and onItemClick navigates only when
				// the arrow is visible.
				mNetworkLock.setArrowVisible(mepStatus == MEPStatus.locked);
				items.add(mNetworkLock);
			}
		}

		// The adapter update is posted to the UI thread; from the UI thread itself, runOnUiThread
		// runs it at once.
		getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
	}

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null,
				null,
				null,
				R.string.system_settings_lte_camera_apn_settings_label_edit_apn,
				R.layout.settings_lte_apn_edit, null, null);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		Item item=items.get(position);
		// Only the network lock row reacts to taps; the other rows are display-only.
		if (item.equals(mNetworkLock)){
			if (((EntryItem)item).isArrowVisible()) {

				Bundle bundle=new Bundle(1);
				// The camera's device ID is passed under the BASESTATION key for the unlock
				// fragment.
				bundle.putString("com.torvilor.android.BASESTATION", camera.getDeviceId());
				startNextFragment(new SupportFragmentKlassBundle(bundle, SettingsMEPUnlockFragment.class));
			}
		}
	}

	@Override
	public void onNotification(IBSNotification baseStationNotification) {
		// Only notifications whose smart device ID matches this camera trigger a refresh, which
		// runs on the UI thread.
		if(baseStationNotification.getSmartDevice() != null && baseStationNotification.getSmartDevice().getDeviceId().equals(camera.getDeviceId()))
			getActivity().runOnUiThread(this::refresh);
	}

}
