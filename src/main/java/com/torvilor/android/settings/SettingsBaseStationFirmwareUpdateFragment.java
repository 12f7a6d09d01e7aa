/*
 * Shows the firmware update available for one base station and lets the user start it. onCreate
 * finds the base station from the fragment arguments and sets a low-battery flag. onCreateView
 * builds the list and asks HttpApi for the base station's details. Both that request and the
 * manual update request report back to one shared response processor, and the state field tells it
 * which request a reply belongs to. A reply to the details request rebuilds the list through
 * UpdateFirwmareList. A successful update reply restarts MainScreenActivity on a fresh task.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.schedule.ScheduleItem;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsBaseStationFirmwareUpdateFragment extends SetupBaseFragment {
	public static final String TAG_LOG = "SettingsBaseStationFirmwareUpdateFragment";
	SettingsEntryAdapterFirmware adapter;
	ArrayList<Item> items = new ArrayList<>(2);
	ListView listView;
	/**
	 * Tells the shared response processor how to read a reply: START or LOADING means it answers
	 * the details request, BASESTATION_UPDATE means it answers the manual update.
	 */
	states state = states.START;
	BaseStation bs;
	private IAsyncBSResponseProcessor bsResponseProcessor = null;
	ScheduleItem mItem;
	int indexDay;
	private boolean isAdding, modifiedFlag;
	// bool flag indicating the battery is low.
	boolean isBatteryLowForUpdate = false;
	ArloTextView textNoUpdates;

	public enum states {
		START, LOADING, BASESTATION_UPDATE
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSingleton.getInstance().sendViewGA("DeviceSettings_DeviceInfo_Firmware");
		state = states.START;
		// The key is the joined string "com.torvilor.android.BASESTATION". If no base station
		// matches, bs stays null, and onCreateView then sends no request.
		bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor." +
				"android.BASESTATION"));
		if(bs != null && bs.isCameraBuiltInBasestation()) {
			CameraInfo info = VuezoneModel.getCamera(bs.getDeviceId());
			if (info != null) {
				// A null battery level leaves the flag false; a level of 14 sets it, while 15 does
				// not.
				if(info.getPropertiesData().getBatteryLevel() != null && info.getPropertiesData().getBatteryLevel() < 15)
					isBatteryLowForUpdate = true;
			}
		}
		// This has to run before onCreateView, because the requests sent there pass
		// bsResponseProcessor.
		InitResponseProcessorForThisObject();
	}

	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		textNoUpdates = (ArloTextView) v.findViewById(R.id.no_updates_available);

		AppSingleton appInstance = AppSingleton.getInstance();
		appInstance.sendViewGA("BaseStationSettings_Update");
		setupHeader(v);
		appInstance.setupUI(v, activity);
		// The adapter wraps the same items list that UpdateFirwmareList clears and refills, so
		// notifyDataSetChanged is enough to show the new entry.
		adapter = new SettingsEntryAdapterFirmware(getActivity(), items);
		listView = (ListView) v.findViewById(R.id.listview_settings_basestation_firmware_update);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int iPosition, long id) {
				EntryItem item = (EntryItem) items.get(iPosition);
			}
		});
		if (bs != null) {
			appInstance.startWaitDialogWithTitleAndMessage(
					getActivity(), null, getString(R.string.base_station_settings_message_retrieving_updates));
			// LOADING is set before the request goes out, so the reply is treated as base station
			// details and not as an update result.
			state = states.LOADING;

			HttpApi.getInstance().getBasestation(bs, bsResponseProcessor);
		}

		appInstance.startWaitDialog(getActivity());

		return v;
	}

	@Override
	public void onTextCmdClick(String cmd) {
		// Save does nothing on this screen; only the back command navigates.
		if (!getSaveString().equals(cmd)) {
			if (getBackString().equals(cmd)) {
				activity.onBackPressed();
			}
		}
	}

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null, null, R.layout.settings_basestation_firmware_update, null,
				new SetupField[0]);
	}

	@Override
	public void setupHeader(View v) {
		View view = v.findViewById(R.id.settings_bar_fragment_schedule_mode);
		if (view != null) {
			// The empty third entry leaves the right slot of the header bar without a label.
			String ar[] = {getBackString(), getResourceString(R.string.base_station_settings_label_fw_version), ""};
			bar.setup(view, ar, null, this);
		}
	}

	class ModesAdapter extends ArrayAdapter<Mode> {
		public ModesAdapter(Context context, int resource, List<Mode> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView text = (TextView) v;
			Mode mode = this.getItem(position);
			text.setText(mode.getModeName());
			return v;
		}
	}


	/**
	 * onHttpFinished only reports whether the server accepted the request. The data itself arrives
	 * later in parseJsonResponseObject or parseJsonResponseArray, and a failure on the base
	 * station's side arrives in onHttpBSFailed.
	 */
	private void InitResponseProcessorForThisObject() {
		bsResponseProcessor = new IAsyncBSResponseProcessor() {
			@Override
			public void onHttpFinished(boolean success, int errorId, String detailedMessage) {
				if (success) {
					Log.d(TAG_LOG, "==== BS request accepted by hmsweb." + "Waiting for basestation response " +
							".... ======");
				} else {
					Log.e(TAG_LOG, "Basestation request failed on hmsweb. Error ID:" + errorId + " Error message:" + detailedMessage);
					AppSingleton.getInstance().stopWaitDialog();
					// A rejected update request shows an error. A rejected details request shows
					// the no-updates text only when bs still holds no update version.
					if (state == states.BASESTATION_UPDATE) {
						VuezoneModel.reportUIError("",
								SetupBaseFragment.getResourceString(R.string.manual_fw_error_retrieving_update));
					} else {
						if (bs.getAvailableUpdateVersion() == null) {
							textNoUpdates.setText(getString(R.string.label_no_updates_available));
							textNoUpdates.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public synchronized void parseJsonResponseObject(JSONObject json) {
				AppSingleton.getInstance().stopWaitDialog();
				// bs is updated in place from the reply, so UpdateFirwmareList reads the new
				// version and release date straight from it.
				bs.parseJsonResponseObject(json);
				if (state == states.BASESTATION_UPDATE) {
					Intent intent = new Intent(activity, MainScreenActivity.class);
					// NEW_TASK together with CLEAR_TASK drops the back stack, so after an update
					// the user starts again from the main screen and cannot go back to this
					// settings page.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					UpdateFirwmareList();
				}
			}

			@Override
			public void parseJsonResponseArray(JSONArray jArray) {
				AppSingleton.getInstance().stopWaitDialog();
				bs.parseJsonResponseArray(jArray);
			}

			@Override
			public void onHttpBSFailed(boolean isHMSTimeout, Integer httpErrorCode, String detailedMessage,
			                           String transactionId) {
				AppSingleton.getInstance().stopWaitDialog();

				if (state == states.BASESTATION_UPDATE) {
					if (detailedMessage != null && detailedMessage.length() != 0) {
						Log.e(TAG_LOG, "BaseStation Manual Firmware Update Failed, message returned:" +
								detailedMessage);
						VuezoneModel.reportUIError("",
								detailedMessage);
					} else {
						Log.e(TAG_LOG, "BaseStation Manual Firmware Update Failed, null message returned");
						VuezoneModel.reportUIError("",
								SetupBaseFragment.getResourceString(R.string.manual_fw_error_retrieving_update));
					}
				} else {
					// When the details request fails, the list is still rebuilt from whatever
					// version data bs already holds.
					UpdateFirwmareList();
					Log.e(TAG_LOG, "Request failed on Basestation." + " Is Timeout?:" + isHMSTimeout +
							((transactionId != null) ? (" Transaction ID:" + transactionId) : "") + " Error ID:"
							+ httpErrorCode + " Details:" + detailedMessage);
				}
			}
		};
	}

	void UpdateFirwmareList() {
		// The view changes are posted to the UI thread, so the response callbacks can call this
		// method directly.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (bs.getAvailableUpdateVersion() == null) {
					textNoUpdates.setText(getString(R.string.label_no_updates_available));
					textNoUpdates.setVisibility(View.VISIBLE);
				} else {

					// With low battery, the same text view carries the warning and the adapter
					// hides the update button.
					if (isBatteryLowForUpdate) {
						String message = getString(R.string.camera_state_firmware_update_available_low_batt_header) +
								"\n" + getString(R.string.camera_state_firmware_update_available_bbc_low_batt_body);
						textNoUpdates.setText(message);
					}
					textNoUpdates.setVisibility(isBatteryLowForUpdate ? View.VISIBLE : View.GONE);
					// The release date is held in seconds. The cast to long applies before the
					// multiplication, so it is done in long arithmetic; for example, 1500000000
					// becomes 1500000000000 ms without int overflow.
					Date releaseTime = new Date((long) bs.getAvailableUpdateReleaseDate() * 1000);
					// The pattern ends in z, so the date is formatted in the device's default time
					// zone with the zone name added.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
					String dateFormatted = sdf.format(releaseTime);
					EntryItem itemVersion = new EntryItem(bs.getAvailableUpdateVersion(), dateFormatted);
					itemVersion.setCustomLayoutResource(R.layout.list_firmware_update);
					itemVersion.setCustomLayout(true);
					// Each call replaces the entries in items with this one.
					items.clear();
					items.add(itemVersion);
					int idx = items.size() - 1;

					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Adds the update button's behaviour to rows built by SettingsEntryAdapter, using the
	 * list_firmware_update layout set on each entry.
	 */
	public class SettingsEntryAdapterFirmware extends SettingsEntryAdapter {
		public SettingsEntryAdapterFirmware(Context context, ArrayList<Item> items) {
			super(context, items);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vwRow = super.getView(position, convertView, parent);
			if (vwRow != null) {
				ArloButton vw = (ArloButton) vwRow.findViewById(R.id.buttonFirmwareUpdate);
				if (vw != null) {
					// The visibility is set on every bind because a recycled row may come from an
					// earlier state.
					vw.setVisibility(isBatteryLowForUpdate ? View.GONE : View.VISIBLE);
					vw.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppSingleton.getInstance().sendEventGA("DeviceSettings_DeviceInfo_Firmware", "Update",
									null);
							// The state switches before the request, so the reply leads to the
							// main-screen restart, and a failure shows the update error.
							state = states.BASESTATION_UPDATE;
							AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null,
									getString(R.string.manual_fw_trigger_update));
							HttpApi.getInstance().manualUpdateBS(bs, bs.getAvailableUpdateVersion(),
									bsResponseProcessor);
						}
					});
				}
			}
			return vwRow;
		}

	}

}
