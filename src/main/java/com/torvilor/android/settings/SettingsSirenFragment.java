/*
 * Shows settings for one siren: a single-row list with its name and a remove button guarded by a
 * confirmation dialog. onCreateView looks the siren up by the id in the arguments, wires the list
 * and the button, and calls refresh, which rebuilds the row. While resumed it listens to
 * data-model events, refreshing on siren changes and closing the screen when the parent base
 * station goes offline.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.EventObject;

public class SettingsSirenFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener, DataModelEventClassListener {

	private ListView mListView;

	SirenInfo mSirenInfo;
	/**
	 * Backing list shared with mAdapter; refresh clears and refills it.
	 */
	ArrayList<Item> mItems = new ArrayList<>();

	private EntryItem mItemDeviceName;

	private EntryAdapter mAdapter;

	/**
	 * Name values held here take precedence over the siren's own name in refresh.
	 */
	private CachedSettings mCachedSettings = new CachedSettings();

	private View mButtonRemove;


	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null, null, R.layout.settings_siren, null, new SetupField[0]);
	}

    @Override
    public void setupHeader(View v) {
        View settings_bar_siren = v.findViewById(R.id.settings_bar_siren);
        if (settings_bar_siren == null) {
            return;
        }
        String titles[] = {getBackString(), getResourceString(R.string.camera_settings_label_title), null};
        bar.setup(settings_bar_siren, titles, null, this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// May be null if no siren matches the id; the click handlers and refresh check for that.
		mSirenInfo = DeviceUtils.getInstance().getSiren((String)getArguments().getString("com.torvilor.android.SIREN"));


		mListView = (ListView) v.findViewById(R.id.listview_siren_settings);
		mListView.setOnItemClickListener(this);
		mAdapter = new EntryAdapter(getContext(), mItems);
		mButtonRemove = v.findViewById(R.id.settings_siren_button_remove);
		mButtonRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSirenInfo == null) {
					return;
				}
				hideSoftKeyboard(getActivity());
				Alert a = new Alert(getContext(), Alert.ALERT_TYPE.CONFIRM);
				a.setPositiveButtonText(getResourceString(R.string.activity_yes));
				a.setNegativeButtonText(getResourceString(R.string.activity_no));
				a.show(null, String.format(getResourceString(R.string.settings_siren_label_do_you_want_to_remove_siren), mSirenInfo.getDeviceName()), (dialog, which) -> {

							processSirenRemoval();

					}, null);
			}
		});

		SseUtils.addSSEListener(this);

		refresh();

		return v;
	}


	private void refresh() {

		// The remove button is hidden for the OWNER role and otherwise keeps its layout
		// visibility.
		if(mSirenInfo != null && mSirenInfo.getUserRole() == USER_ROLE.OWNER)
			mButtonRemove.setVisibility(View.GONE);


		mItems.clear();

		mItemDeviceName = new EntryItem(getString(R.string.base_station_settings_label_name), null);
		// The name row starts disabled and is enabled only when a name is available, from the
		// cache first, then from the siren.
		mItemDeviceName.setEnabled(false);
		mItemDeviceName.setArrowVisible(true);
		if (mCachedSettings.containsString(CACHED_SETTING.name)) {
			mItemDeviceName.setSubtitle(mCachedSettings.getString(CACHED_SETTING.name));
			mItemDeviceName.setEnabled(true);

		} else if (mSirenInfo != null) {
			mItemDeviceName.setSubtitle(mSirenInfo.getDeviceName());
			mItemDeviceName.setEnabled(true);
		}
		mItems.add(mItemDeviceName);

		// Setting the adapter again makes the list draw the rebuilt mItems.
		mListView.setAdapter(mAdapter);
		if (getActivity() != null) {
			KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
		}
	}

	final void processSirenRemoval() {
		AppSingleton.getInstance().startWaitDialog(getActivity());
		// On success the device list is marked changed and the screen closes; on failure a toast
		// is shown only if the fragment still has a context. Any exception in the callback is
		// caught and logged.
		HttpApi.getInstance().removeSmartDevice(getContext(), mSirenInfo, new IAsyncResponseProcessor() {
			@Override
			public void onHttpFinished(boolean isSuccessful, int responseCode, String errorMessage) {
				AppSingleton.getInstance().stopWaitDialog();
				try {

					if (isSuccessful) {

						AppSingleton.getInstance().setDevicesChanged(true);
						onBack();

					} else {
						if (getContext() != null) {
							Toast.makeText(getContext(), getResourceString(R.string.settings_siren_error_siren_not_removed), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Throwable t) {
					Log.e(TAG_LOG, "Error in RemoveSiren Finish");
					if(t.getMessage()!=null)
						Log.e(TAG_LOG, t.getMessage());
				}
			}
		});
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

		// Only the name row responds; it opens the name editor keyed by the siren's unique id.
		if (mAdapter.getItem(i).equals(mItemDeviceName)) {
			if (mSirenInfo != null) {
				Bundle b = new Bundle();
				b.putString("com.torvilor.android.UNIQUE_ID", mSirenInfo.getUniqueId());
				startNextFragment(new SupportFragmentKlassBundle(b, SettingsDeviceNameFragment.class));
			}
		}
	}

	@Override
	public void onTextCmdClick(String strCmd) {
		if (strCmd.equals(getBackString())) {
			onBack();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so events arriving while paused are not handled.
		VuezoneModel.addDataModelListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		VuezoneModel.removeDataModelListener(this);
	}

	@Override
	public void handleDataModelChange(EventObject object) {

		final DataModelEventClass dmec = (DataModelEventClass)object;
		if (dmec.getEventType() == DataModelEventClass.ChangeType.SIREN_CHANGE) {

			// A null device id counts as a change for every siren; otherwise it must match this
			// siren's parent. The refresh is posted to the UI thread because it rebuilds views.
			if (dmec.getDeviceID()==null || (mSirenInfo != null && dmec.getDeviceID().equals(mSirenInfo.getParentId()))) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
		else if (dmec.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE) {

			// Applies only to a null or matching base station id; a parent that is still online
			// leaves the screen open.
			if (mSirenInfo != null && (dmec.getDeviceID()==null || dmec.getDeviceID().equals(mSirenInfo.getParentId()))) {
				// Close the screen when the parent base station goes offline
				if (!mSirenInfo.getParentBasestation().isOnline()) {
					delayedFinish();
				}

			}

		}
	}
}
