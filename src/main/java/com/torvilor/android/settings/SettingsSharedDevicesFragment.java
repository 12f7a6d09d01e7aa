/*
 * Lists every provisioned device the user does not own (sirens, cameras and lights) and opens that
 * device's own settings screen when a row is tapped. onCreateView binds an EntryAdapter to the
 * items list and fills it through setupDevicesList, which adds a separator and an entry row for
 * each device that passes shouldDisplayDevice. While the fragment is resumed it listens for
 * server-sent notifications, and a siren notification rebuilds the whole list on the UI thread.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.SettingsLightFragment;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.USER_ROLE;

import java.util.ArrayList;

public class SettingsSharedDevicesFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = SettingsSharedDevicesFragment.class.getName();

	private BaseStation bs = null;
	/**
	 * The adapter holds this same list, so the rows are changed in place and the adapter must then
	 * be told through notifyDataSetChanged.
	 */
	private ArrayList<Item> items = new ArrayList<>();
	private EntryAdapter adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSingleton.getInstance().sendViewGA("Settings_SharedDevices");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// This screen only shows devices shared with the user, so the add-device button from the
		// shared layout is hidden.
		v.findViewById(R.id.settings_devices_management_add_device_button).setVisibility(View.GONE);

		listView = v.findViewById(R.id.listView_device_settings);

		adapter = new EntryAdapter(activity, items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		setupDevicesList();

		return v;
	}

	@Override
	public SetupScreen getSetupScreen() {
		// Only the layout is given; the screen has no setup fields, so an empty array is passed.
		return new SetupScreen(null, null, null,
				null, R.layout.settings_device_settings,
				null, new SetupField[0]);
	}

	@Override
	public void setupHeader(View v) {
		View view = v.findViewById(R.id.settings_bar_device_settings);
		if (view != null) {
			// The header gets the back label and the title; the third slot is null, so there is no
			// right-hand command.
			String[] text = new String[] { getBackString(), getResources().getString(R.string.settings_label_shared_devices), null};
			bar.setup(view, text, null, this);
		}
	}

	@Override
	public void onTextCmdClick(String text) {
		if (getBackString().equals(text)) {
			activity.onBackPressed();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Item item = adapter.getItem(position);

		// A tapped separator row carries no device object, so it matches neither branch and does
		// nothing.
		if (item.getItemObject() instanceof SirenInfo) {
			SirenInfo sirenInfo = (SirenInfo)item.getItemObject();
			Bundle args = new Bundle();
			args.putString("com.torvilor.android.SIREN", sirenInfo.getDeviceId());
			SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args,
					SettingsSirenFragment.class);
			activity.nextFragment(klassBundle);

		} else if (item.getType() == ITEM_TYPE.entryItem) {
			EntryItem entryItem = (EntryItem) item;
			ArloSmartDevice device = (ArloSmartDevice) entryItem.getItemObject();

			if (device instanceof SirenInfo) {
				Bundle args = new Bundle();
				args.putString("com.torvilor.android.SIREN", device.getDeviceId());
				SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args,
						SettingsSirenFragment.class);
				activity.nextFragment(klassBundle);
			} else if (device instanceof CameraInfo) {
				Bundle args = new Bundle();
				// The capabilities screen gets the camera's model and interface version as well as
				// its id.
				args.putString("com.torvilor.android.CAMERA_ID", device.getDeviceId());
				args.putString("com.torvilor.android.MODEL_ID", device.getModelId());
				args.putString("com.torvilor.android.INTERFACE_VERSION", device.getInterfaceVersion());
				SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceCapabilitiesFragment.class);
				activity.nextFragment(klassBundle);
			} else if (device instanceof LightInfo) {
				Bundle args = new Bundle();
				args.putString("com.torvilor.android.LIGHT", device.getDeviceId());
				SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsLightFragment.class);
				activity.nextFragment(klassBundle);
			}
		}
	}

	private void setupDevicesList() {
		// The list is cleared before each rebuild, so repeated calls from notifications don't add
		// the same devices twice.
		items.clear();
		// sorted() uses the devices' natural ordering, so the row order comes from how the devices
		// compare, not from the order of the stream.
		DeviceUtils.getInstance().getDeviceStream()
				.filter(device -> shouldDisplayDevice(device))
                .sorted()
                .forEach(device -> addItem(device));

		// The adapter is null if this runs before onCreateView has created it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A device is shown only if it is provisioned, its role is not OWNER, and it is a siren,
	 * camera or light; the rule is static, so other code can use the same filter.
	 */
	public static boolean shouldDisplayDevice(ArloSmartDevice device) {
		return device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
				device.getUserRole() != USER_ROLE.OWNER &&
				(device instanceof SirenInfo || device instanceof CameraInfo || device instanceof LightInfo);
	}

	/**
	 * Each device adds two rows, a separator and then an entry, so with two devices the list holds
	 * four items and the entries sit at positions 1 and 3.
	 */
	final void addItem(ArloSmartDevice device) {
		SeparatorItem separator = new SeparatorItem();
		items.add(separator);

		EntryItem item = new EntryItem(device.getDeviceName(), null);
		item.setItemObject(device);

		if (device instanceof SirenInfo) {
			SirenInfo sirenInfo = (SirenInfo)device;
			// A siren shows its parent base station's icon as the main icon and its own icon on
			// the side; a drawable id of 0 means no icon, so the default is kept.
			if (sirenInfo.getParentBasestation() != null && sirenInfo.getParentBasestation().getDrawableId() != 0){
				item.setDrawableId(sirenInfo.getParentBasestation().getDrawableId());
			}
			item.setSideDrawableId(sirenInfo.getDrawableId());
		} else {
			int drawableId = device.getDrawableId();
			if (drawableId != 0){
				item.setDrawableId(drawableId);
			}
		}

		// The alert marker is shown only when an update exists and the user's permissions allow
		// updating the device.
		if (device.isUpdateAvailable() && device.getPermissions().canUpdateDevice()) {
			item.setView(getAlertView());
		}

		items.add(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with removal in onPause, so notifications arrive only while
		// the screen is in front.
		AppSingleton.getInstance().addSSEListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppSingleton.getInstance().removeSSEListener(this);
	}

	@Override
	public void onNotification(final IBSNotification notification) {
		super.onNotification(notification);

		// Only siren notifications rebuild the list; other resource types are handled by the
		// superclass only.
		if (notification.getResourceType() != null && notification.getResourceType() == HttpApi.BS_RESOURCE.siren) {
			Log.d(TAG,"APD - SIREN NOTIFICATION RECEIVED");
			// getActivity() is null once the fragment is detached; the rebuild is posted to the UI
			// thread because it changes the adapter's data.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						setupDevicesList();
					}
				});
			}
		}
	}

}
