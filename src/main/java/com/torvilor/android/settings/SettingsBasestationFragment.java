/*
 * Shows and edits the settings of one base station, looked up by the device id passed in the
 * fragment arguments. The settings cover its name, restart, deactivation, anti-flicker mode,
 * firmware, hardware and cloud id rows, and a link to its time zone. When the station is in the
 * synced state, the layout drops the time zone row, the restart button and the status list, and
 * locks the name field. A name typed by the user is kept in mCachedSettings until Save runs
 * updateBSInfo, which validates it and sends the rename request. Data-model and SSE listeners are
 * attached in onResume and detached in onPause, which also cancels a pending reboot. Those
 * listeners refresh the time zone row and the restart button while the screen is shown.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.ArloSmartDevice;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.ListViewItem;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBasestationFragment extends SetupBaseFragment
		implements
			ISwitchClicked,
			NetgearTimeZone.OnNetgearTimeZonesParsed,
			DataModelEventClassListener,
			INotificationListener,
			ListView.OnItemClickListener {
	
	public static final String TAG = "SettingsBasestationFragment";
	/**
	 * Fully qualified class name, used as the log tag by the response processors and notification
	 * handling.
	 */
	public static final String TAG_LOG = SettingsBasestationFragment.class.getName();

	/**
	 * Static, so it is shared by every instance; while non-null a reboot request is in flight and
	 * the confirm dialog will not send a second one. It is reset to null by
	 * bsResponseProcessorReboot.onHttpFinished or by onPause, which also cancels it.
	 */
	public static AsyncTask<VuezoneHttpRequest,Void,IHttpResponse> rebootBSTask = null;

	private BaseStation info;
	ListView listviewStatus = null;
	ArrayList<Item> itemsStatus = new ArrayList<Item>();
	SettingsEntryAdapter adapterStatus = null;
	boolean bSettingAutoUpdate = false;
	EntryItem softwareVersion = null;

	/**
	 * Set once in onCreateView from the station state; true hides the restart button, the time
	 * zone row and the status list, and locks the name field.
	 */
	boolean bIsSynced = false;
	EntryItem flickerEntryItem = null;
	Spinner spinFlicker = null;
	/**
	 * Holds the name the user typed but has not yet saved; because it is a field, it survives
	 * recreation of the view and is restored into the name field by onCreateView. It is cleared
	 * only after a successful rename.
	 */
	private CachedSettings mCachedSettings = new CachedSettings();

	private Button btnRestart;

	@Override
	public void setupHeader(View v) {
		View view = v.findViewById(R.id.settings_bar_edit_camera);
		if (view != null) {
			String []text = {
					getBackString(),
					getResourceString(R.string.base_station_settings_label_title),
					getSaveString() };
			bar.setup(view, text, null, this);
		}
	}

	@Override
	public void onTextCmdClick(String text) {
		if (text.equals(getBackString())) {
			activity.onBackPressed();
		} else if (text.equals(getSaveString())) {
			updateBSInfo();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		VuezoneModel.getEventSource().addEventListener(this);
		AppSingleton.getInstance().addSSEListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		VuezoneModel.getEventSource().removeEventListener(this);
		// A pending reboot is cancelled and its wait dialog dismissed so the dialog does not
		// outlive the screen; nulling the task lets a later visit start a new reboot.
		if (rebootBSTask != null) {
			rebootBSTask.cancel(true);
			rebootBSTask = null;
			AppSingleton.getInstance().stopWaitDialog();
		}
		AppSingleton.getInstance().removeSSEListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppSingleton.getInstance().sendViewGA("BaseStationSettings_Main");
		// getArguments must carry the device id under this key; the id is resolved through the
		// app-wide base station registry.
		info = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
		bIsSynced = (info.getState() == ArloSmartDevice.DEVICE_STATE.synced);
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Add timezone stuff
		LinearLayout ll = (LinearLayout)v.findViewById(R.id.settings_bs);
		if (!bIsSynced) { // If synced, then there is no timezone info
			ListViewItem listViewTimezoneSeparator = (ListViewItem)ll.findViewById(R.id.settings_bs_time_zone_separator);
			SeparatorItem separator = new SeparatorItem();
			listViewTimezoneSeparator.setup(separator);
			// The row starts disabled with a getting-information subtitle; setupTimeZone later
			// replaces it according to the station status.
			listViewTimeZone = (ListViewItem) ll.findViewById(R.id.settings_bs_time_zone_item);

			itemTimeZone = new EntryItem(getResourceString(R.string.base_station_settings_label_time_zone),getResourceString(R.string.status_getting_information));
			itemTimeZone.setEnabled(false);
			listViewTimeZone.setup(itemTimeZone);
			listViewTimeZone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle args = new Bundle();
					args.putString("com.torvilor.android.BASESTATION", info.getDeviceId());
					activity.nextFragment(new SettingsFragmentKlassBundle(args,SettingsTimeZoneFragment.class));
				}
			});
			// Time zones are parsed asynchronously the first time they are needed
			if (VuezoneModel.getTimeZones() == null) {
				// The parse result comes back through onNetgearTimeZonesParsed or
				// onNetgearTimeZonesParseFailed.
				NetgearTimeZone.asyncGetNetgearTimeZones(this);
			} else {
				// Time zones are already cached, so the row can be filled at once.
				setupTimeZone();
			}
		}

		btnRestart = (Button)v.findViewById(R.id.buttonRestart);
		if (bIsSynced) {
			btnRestart.setVisibility(View.GONE);
		} else {
			if (info == null) {
				btnRestart.setEnabled(false);
			}
			btnRestart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftKeyboard(activity);
					// Under the UI exerciser monkey the confirmation is never shown, so automated
					// runs cannot restart the station.
					if (ActivityManager.isUserAMonkey() == false) {
						new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null,
								String.format(getResourceString(R.string.base_station_settings_confirm_restart),info.getDeviceName()), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The static task doubles as a lock, so a repeated confirmation
								// while a reboot is pending sends nothing.
								if (rebootBSTask == null) {
									AppSingleton.getInstance().startWaitDialog(getActivity());
									rebootBSTask = HttpApi.getInstance().rebootBS(getActivity(), info, bsResponseProcessorReboot);
								}
							}
						}, null);
					}
				}
			});

			// INVISIBLE rather than GONE keeps the button's space in the layout when the station
			// is offline; the enabled state is refreshed later by onNotification.
			btnRestart.setVisibility(info.isOnline() ? View.VISIBLE : View.INVISIBLE);
			btnRestart.setEnabled(!info.isBusy());
		}

		Button btnDeactivate = (Button)v.findViewById(R.id.buttonDeactivate);
		if (info == null) {
			btnDeactivate.setEnabled(false);
		}
		btnDeactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(activity);
				if (ActivityManager.isUserAMonkey() == false) {
					new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null,
							String.format(getResourceString(R.string.base_station_settings_confirm_deactivate),info.getDeviceName()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// On success the station is marked deactivated locally, an info alert
							// is shown and the app returns to the main screen; a failed request
							// changes nothing here.
							HttpApi.getInstance().removeBasestation(activity,info,new IAsyncResponseProcessor() {
								@Override
								public void onHttpFinished(boolean success, int id, String errMessage) {
									if (success) {
										info.setState(ArloSmartDevice.DEVICE_STATE.deactivated);
										new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(null,
												getResourceString(R.string.base_station_settings_message_successfully_deactivated));
										gotoCameraPage();
									}
								}
							});
						}
					}, null);
				}
			}
		});

		editViewBSName = (EditTextVerified)v.findViewById(R.id.settings_bs_name);
		editViewBSName.setRegExp(getResourceString(R.string.regexpr_device_name));
		// Restoring the cached text keeps an unsaved edit across view recreation; the synced lock
		// is applied only when nothing was cached.
		if (mCachedSettings.containsString(CACHED_SETTING.name)) {
			editViewBSName.setText(mCachedSettings.getString(CACHED_SETTING.name));
		} else {
			if (info != null) {
				editViewBSName.setText(info.getDeviceName());
			}
			if (bIsSynced) {
				editViewBSName.setEnabled(false);
			}
		}
		// The watcher is attached after the initial setText, so loading the stored name does not
		// fill the cache; only user edits make isUpdateNeeded true.
		editViewBSName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {	
				mCachedSettings.putSetting(CACHED_SETTING.name, s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		listviewStatus = (ListView)v.findViewById(R.id.listView_settings_bs_status);
		// The list field persists with the fragment, so it is emptied before each rebuild to avoid
		// duplicated rows.
		itemsStatus.clear();

		if (bIsSynced == false) { // If synced, then there are less status fields.
			itemsStatus.add(new SeparatorItem());
			// The flicker row and its explanatory row are added only when the station reports a
			// flicker version.
			if (info.getflickerVersion() != null) {
				flickerEntryItem = new EntryItem(
						getResourceString(R.string.bs_settings_label_flicker_adjustment),
						null);
				flickerEntryItem.setCustomLayoutResource(R.layout.basestation_settings_flicker);
				flickerEntryItem.setCustomLayout(true);
				itemsStatus.add(flickerEntryItem);

				// Set the flicker value
				v.post(new Runnable() {
					@Override
					public void run() {
						try {
							spinFlicker = (Spinner)flickerEntryItem.getCustomView().findViewById(R.id.spinner_flicker);
							// Spinner positions 0, 1 and 2 show "1", "2" and "3", and the stored
							// flicker version is used directly as the position, so version 2
							// selects "3".
							String [] values = {"1", "2", "3"};
							ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, values);
							spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinFlicker.setAdapter(spinnerArrayAdapter);
							spinFlicker.setSelection(info.getflickerVersion());
							spinFlicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
									int iFlicker = position;
									// The initial setSelection also triggers this callback, but
									// position then equals the stored version, so no request goes
									// out.
									if (info.getflickerVersion() != iFlicker) {
										// The fallback of 1 is sent as the auto default when the
										// station has not reported one.
										int iFlickerDefault = 1;
										try {
											if (info.getflickerVersionAutoDefault() != null) {
												iFlickerDefault = info.getflickerVersionAutoDefault();
											}
											// The wait dialog opened next is dismissed by
											// bsResponseProcessorFlicker, on failure or when the
											// station's reply is parsed.
											HttpApi.getInstance().setFlicker(info, bsResponseProcessorFlicker, iFlicker, iFlickerDefault);
											AppSingleton.getInstance().startWaitDialog(getActivity());
										}
										catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
							});
						}
						catch (Throwable e) {
							Log.e(TAG, "Error Setting Flicker");
							if (e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
							}
						}				
					}
				});

				// Add informational item to flicker adjustment
				EntryItem flickerInfoItem = new EntryItem(getResourceString(R.string.info_flicker_adjustment), "");
				flickerInfoItem.setCustomTitleFontSize(14);
				flickerInfoItem.setBackgroundResourceId(R.drawable.list_item_section_background);
				flickerInfoItem.setTitleTextColorId(R.color.arlo_gray_section_name);
				flickerInfoItem.setTitleMultiline(true);
				itemsStatus.add(flickerInfoItem);
			}
			String swVersion = null;
			if (VuezoneModel.IsUpdateAvailable(info)) {
				// With an update available the row reads the version followed by the
				// update-available label, for example version V shows as "V" plus a space and the
				// label.
				swVersion = info.getSwVersion()+" "+getResourceString(R.string.status_base_station_update_available);
			} else {
				swVersion = info.getSwVersion();
			}
			softwareVersion = new EntryItem(getResourceString(R.string.base_station_settings_label_fw_version), swVersion);
			softwareVersion.setCustomLayoutResource(R.layout.list_software_version);
			softwareVersion.setCustomLayout(true);
			// A green title and an alert view mark the row; onItemClick opens the firmware update
			// screen only in this case.
			if (VuezoneModel.IsUpdateAvailable(info)) {
				softwareVersion.setTitleTextColorId(R.color.arlo_green);
				softwareVersion.setView(getAlertView());
			}
			itemsStatus.add(softwareVersion);
			String hwVersion = info.getHwVersion();
			itemsStatus.add(new EntryItem(getResourceString(R.string.base_station_settings_label_hw_version), hwVersion));
			String XCloudID = info.getxCloudId();
			// A missing cloud id is shown as a not-found label instead of an empty row.
			if (XCloudID == null) {
				XCloudID = getResourceString(R.string.base_station_settings_xcloud_not_found);
			}
			itemsStatus.add(new EntryItem(getResourceString(R.string.base_station_settings_label_xcloud_id), XCloudID));
			adapterStatus = new SettingsEntryAdapter(activity, itemsStatus);
			listviewStatus.setAdapter(adapterStatus);
			// Row clicks are handled by onItemClick, which indexes itemsStatus by the clicked
			// position.
			listviewStatus.setOnItemClickListener(this);
			adapterStatus.setOnSwitchClickedListener(this);
		}
		AppSingleton.getInstance().setupUI(v, activity);

		return v;
	}

	void gotoCameraPage() {
		Intent intent = new Intent(activity, MainScreenActivity.class);
		// Clearing the task makes the main screen the only activity, so Back cannot return to
		// settings for a deactivated or rebooting station.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public SetupScreen getSetupScreen() {
		return SetupScreens.screens[28];
	}
	
	private boolean isUpdateNeeded() {
		// Any cached name counts as a change, even one typed back to the original value.
		return mCachedSettings.containsString(CACHED_SETTING.name);
	}

	private void updateBSInfo() {
		// The name is checked for emptiness first, then against the device-name regular
		// expression; an invalid name focuses the field and nothing is sent.
		if (AppSingleton.getInstance().CheckFieldForNullAndDisplayError(activity, editViewBSName, getResourceString(R.string.base_station_settings_label_name))) {
			if (editViewBSName.isInputValid() == false) {
				VuezoneModel.reportUIError(null, getResourceString(R.string.base_station_settings_validation_name));
				editViewBSName.requestFocus();
				return;
			}
			
			updateDeviceNameIfNecessary();
		}
	}
	
	private void enableDoneBtn(boolean isEnble){
		// Looks up the header's right command in the activity's views and toggles only its
		// clickability; when the view is not found, nothing changes.
		View view = activity.findViewById(R.id.three_action_command_right);
		if(view != null){
			view.setClickable(isEnble);
			Log.d(TAG_LOG, "=============== Setting Done button to:"+isEnble);
		}
	}
	
	private void updateDeviceNameIfNecessary() {
		// Without a cached name, Save does nothing; otherwise the wait dialog and the disabled
		// Done button stay until the rename callback.
		if (isUpdateNeeded()) {
			AppSingleton.getInstance().startWaitDialog(activity);
			final String enteredName = mCachedSettings.getString(CACHED_SETTING.name);
			// Disable Done button.
			enableDoneBtn(false);
			
			// Success stores the name on the model, clears the cache, flags the settings as
			// modified, refreshes the displayed items and closes the screen after a delay. Failure
			// reports the error and re-enables Done. Both paths stop the wait dialog.
			HttpApi.getInstance().renameBasestation(activity, enteredName,info,new IAsyncResponseProcessor() {
				public void onHttpFinished(boolean success, int id, String errMessage) {
					if (success) {
						info.setDeviceName(enteredName);
						mCachedSettings.clear();
						activity.setModifiedFlag(true);
						activity.updateDisplayedSettingsItems();
						delayedFinish();
					} else {
						VuezoneModel.reportUIError("", errMessage);
						// Re-enable Done button
						enableDoneBtn(true);
					}
					AppSingleton.getInstance().stopWaitDialog();
				}
			});
		}
	}

	private EditTextVerified editViewBSName;
	
	// ISwitchClicked methods
	@Override
	public void onSwitchClick(EntryItemSwitch mySwitch) {
	}

	/*********** TimeZone Stuff ***************************/
	private ListViewItem listViewTimeZone = null;
	private EntryItem itemTimeZone = null;
	private BaseStation.BS_STATUS mCurrentBSStatus;

	@Override
	public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones) {
		// Only an online station is rendered here; otherwise the row keeps its placeholder until
		// handleDataModelChange sees a status different from the last one rendered.
		if (info.getStatus() == BaseStation.BS_STATUS.ONLINE) {
			setupTimeZone();
		}
	}

	@Override
	public void onNetgearTimeZonesParseFailed() {
		// The row's views must be changed on the UI thread, so the error state is applied through
		// runOnUiThread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				itemTimeZone.setSubtitle(getResourceString(R.string.status_label_error));
				itemTimeZone.setEnabled(false);
				listViewTimeZone.setup(itemTimeZone);
			}
		});
	}

	@Override
	public void handleDataModelChange(EventObject e) {
		DataModelEventClass change = (DataModelEventClass)e;
		// The time zone row is redrawn only when time zones are loaded and the status differs from
		// mCurrentBSStatus; mCurrentBSStatus starts as null, so the first status always renders.
		if (change.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE) {
			listviewStatus.post(new Runnable() {
				@Override
				public void run() {
				}});
			if (info != null && itemTimeZone != null) {
				if (VuezoneModel.getTimeZones() != null) {
					if (mCurrentBSStatus != info.getStatus()) {
						setupTimeZone();
					}
				}
			}
		}
	}
	@Override
	public void onNotification(IBSNotification notification) {
		CameraInfo camera = notification.getCameraInfo();
		Log.d(TAG, "notification is got, cameraInfo - " + camera + "; connectionState - " + notification.getConnectionState());
		try {
			boolean isNotificationForCurrentBS = false;
			if(camera != null && camera.getParentBasestation().getDeviceId().equals(info.getDeviceId())){
				isNotificationForCurrentBS = true;
			} else if (notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
				isNotificationForCurrentBS = true;
			} else {
				String resource = notification.getResource();
				if (resource == null) {
					// Without a resource path there is nothing to match, so the notification is
					// ignored.
					return;
				}
				// Takes the text after the first slash as the camera serial, for example
				// "cameras/ABC" gives "ABC"; with no slash, indexOf returns -1 and the whole
				// string is used.
				String cameraSerial = resource.substring(resource.indexOf("/") + 1);

				CameraInfo cameraInfo = VuezoneModel.getCamera(cameraSerial);
				if (cameraInfo != null && cameraInfo.getParentBasestation().getDeviceId().equals(info.getDeviceId())) {
					isNotificationForCurrentBS = true;
				}
			}

			if (isNotificationForCurrentBS) {
				// If this notification is for our current base station
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnRestart.setEnabled(!info.isBusy());
					}
				});

			}
		} catch (Throwable e) {
			Log.e(TAG_LOG, "Error processing notification for BaseStation");
			if (e.getMessage() != null) {
				Log.e(TAG_LOG, e.getMessage());
			}
			e.printStackTrace();
		}
	}

	IAsyncBSResponseProcessor bsResponseProcessor = new IAsyncBSResponseProcessor() {
		@Override
		public void onHttpFinished(boolean success, int id, String errMessage) {

			if (success) {
				Log.d(TAG_LOG, "==== BS Timezone command request accepted by hmsweb.Waiting for basestation response .... ======");
			} else {
				Log.e(TAG_LOG,"Basestation Timezone command request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
				// Re-enable Done button
				enableDoneBtn(true);
			}
		}
		@Override
		public void parseJsonResponseObject(JSONObject object) {
			try {
				info.parseJsonResponseObject(object);
				finish();
			} catch (Throwable t) {
				// Not to worry, any exceptions in parsing the JSON will simply be ignored.
			}
		}
		@Override
		public void parseJsonResponseArray(JSONArray array) {
		}
		@Override
		public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage,
				String transId) {
			Log.e(TAG_LOG,"Timezone failed");
		}
	};

	/**
	 * A successful HTTP call only means the command was accepted; the new flicker values arrive
	 * later through parseJsonResponseObject.
	 */
	IAsyncBSResponseProcessor bsResponseProcessorFlicker = new IAsyncBSResponseProcessor() {
		@Override
		public void onHttpFinished(boolean success, int id, String errMessage) {
			if (!success) {
				VuezoneModel.reportUIError("", errMessage);
				AppSingleton.getInstance().stopWaitDialog();
			}
		}
		@Override
		public void parseJsonResponseObject(JSONObject object) {
			AppSingleton.getInstance().stopWaitDialog();
			// The wait dialog is stopped even when the reply has no properties object.
			if (object.has("properties")) {
				try {
					JSONObject objProp = object.getJSONObject("properties");

					// Flicker
					if (objProp.has("antiFlicker")) {
						JSONObject objFlick = objProp.getJSONObject("antiFlicker");
						// Mode is stored before autoDefault is read, so a reply missing
						// autoDefault still updates the mode before the JSONException is logged.
						int iFlicker = objFlick.getInt("mode");
						info.setflickerVersion(iFlicker);
						int iAuto = objFlick.getInt("autoDefault");
						info.setflickerVersionAutoDefault(iAuto);
					}
				}
				catch (JSONException e) {
					Log.e(TAG_LOG,	"Error Parsing JSON from BS response for antiFlicker");
					e.printStackTrace();
				}
			}
		}
		@Override
		public void parseJsonResponseArray(JSONArray array) {
		}
		@Override
		public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage,
				String transId) {
			// Alert user that set flicker failed
			if (errMessage != null) {
				Log.e(TAG_LOG, errMessage);
				VuezoneModel.reportUIError("",errMessage);
			} else {
				Log.e(TAG_LOG, "Set Flicker failed, null error message");
			}
			AppSingleton.getInstance().stopWaitDialog();
		}
	};

	/**
	 * The task and the wait dialog are cleared on every outcome, so a new restart can be requested
	 * even after a failure.
	 */
	IAsyncBSResponseProcessor bsResponseProcessorReboot = new IAsyncBSResponseProcessor() {
		@Override
		public void onHttpFinished(boolean success, int id, String errMessage) {
			rebootBSTask = null;
			AppSingleton.getInstance().stopWaitDialog();
			Log.d(TAG_LOG, "==== BS command request accepted by hmsweb.Waiting for basestation response .... ======");

			if (success) {
				// show alert, when confirmed go back to All Cameras screen
				new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(null,
						getResourceString(R.string.base_station_settings_message_rebooting),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// After the user confirms, the station and all of its cameras are marked
						// unavailable locally, so the main screen reflects the reboot before fresh
						// status arrives.
						info.setOnline(false); // unavailable connection status
						Set<CameraInfo> cameras = VuezoneModel.getCameras(info.getDeviceId());
						for( CameraInfo camera : cameras ){
							camera.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.unavailable);
						}
						gotoCameraPage();
					}
				}, null);
			} else {
				String cErrorTitle = getResourceString(R.string.base_station_settings_label_title_error);
				VuezoneModel.reportUIError(cErrorTitle,errMessage);
				Log.e(TAG_LOG,"Basestation command request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
			}
		}
		@Override
		public void parseJsonResponseObject(JSONObject object) {
		}
		@Override
		public void parseJsonResponseArray(JSONArray array) {
		}
		@Override
		public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage,
				String transId) {
			Log.e(TAG_LOG,"Reboot failed");
		}
	};

	IAsyncBSResponseProcessor bsResponseProcessorAutoupdate = new IAsyncBSResponseProcessor() {
		@Override
		public void onHttpFinished(boolean success, int id, String errMessage) {
			if (success) {
				Log.d(TAG_LOG, "==== BS command request accepted by hmsweb.Waiting for basestation response .... ======");
			} else {
				Log.e(TAG_LOG,"Basestation command request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
			}
		}
		@Override
		public void parseJsonResponseObject(JSONObject object) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						((EntryAdapter)listviewStatus.getAdapter()).notifyDataSetChanged();
					} catch (Throwable e) {
						if (e.getLocalizedMessage() != null) {
							Log.d(TAG_LOG, e.getLocalizedMessage());
						}
					} finally {
						AppSingleton.getInstance().stopWaitDialog();
						bSettingAutoUpdate = false;
					}
				}
			});
		}
		@Override
		public void parseJsonResponseArray(JSONArray array) {
		}
		@Override
		public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage,
				String transId) {
			Log.e(TAG_LOG, "Set autoupdate failed");
			VuezoneModel.reportUIError(null, getResourceString(R.string.base_station_settings_auto_update_fw_failed));
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		hideSoftKeyboard(activity);

		Item item = itemsStatus.get(position);
		if (item.getType() == ITEM_TYPE.entryItem) {
			EntryItem entryItem = (EntryItem) item;
			if (softwareVersion == entryItem && VuezoneModel.IsUpdateAvailable(info)) {
				Bundle args = new Bundle();
				args.putString("com.torvilor.android.BASESTATION", info.getDeviceId());
				// Send a bundle with the info
				SettingsFragmentKlassBundle bundle = new SettingsFragmentKlassBundle(args, SettingsBaseStationFirmwareUpdateFragment.class);
				activity.nextFragment(bundle);
			} else if (entryItem == flickerEntryItem) {
			}
		}
	}

	// ////////////////////////////////////////////////////
	// Timezone functions
	// ////////////////////////////////////////////////////
	private String getTimeZoneUi() {
		// Finds a known time zone whose location contains the station's location and returns its
		// display text, or the choose-a-place placeholder when none matches.
		String location = info.getNetgearTimeZone().getLocation();
		NetgearTimeZone netgearTimeZone = TimeZoneUtils.findNetgearTimeZoneContains(location);
		String sRet = getString(R.string.system_setup_timezone_choose_place_holder);
		if (netgearTimeZone != null) {
			sRet = netgearTimeZone.getUi();
		}

		return sRet;
	}

	private void setupTimeZone() {
		if (info != null && itemTimeZone != null) {
			// The status rendered here is remembered so handleDataModelChange can skip redraws
			// until it changes; statuses other than the three handled leave the row as it is.
			mCurrentBSStatus = info.getStatus();
			switch (mCurrentBSStatus) {
			case ONLINE:
				activity.runOnUiThread(new Runnable() {
					public void run() {
						String timeZoneUi = getTimeZoneUi();
						if (timeZoneUi != null) {
							itemTimeZone.setSubtitle(timeZoneUi);
							itemTimeZone.setEnabled(true);
							// The placeholder means no known zone matched, so the title turns red
							// and Save is disabled until the user picks a zone.
							if (timeZoneUi.contentEquals(getString(R.string.system_setup_timezone_choose_place_holder))) {
								itemTimeZone.setTitleTextColorId(R.color.arlo_alert_red);
								bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);
							} else {
								bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
							}
						}
						
						if ((listViewTimeZone != null) && (listViewTimeZone.getAdapter() != null)) {
							((EntryAdapter)listViewTimeZone.getAdapter()).notifyDataSetChanged();
						}
					}
				});	
				break;
			case OFFLINE:
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Offline and unknown stations show a status label instead of a zone, and
						// the row is disabled so it cannot open the time zone screen.
						itemTimeZone.setSubtitle(getResourceString(R.string.status_label_offline));
						itemTimeZone.setEnabled(false);
						listViewTimeZone.setup(itemTimeZone);

						if ((listViewTimeZone != null) && (listViewTimeZone.getAdapter() != null)) {
							((EntryAdapter)listViewTimeZone.getAdapter()).notifyDataSetChanged();
						}
					}
				});	
				break;
			case UNKNOWN:
				activity.runOnUiThread(new Runnable() {
					public void run() {
						itemTimeZone.setSubtitle(getResourceString(R.string.status_label_getting_status));
						itemTimeZone.setEnabled(false);
						listViewTimeZone.setup(itemTimeZone);

						if ((listViewTimeZone != null) && (listViewTimeZone.getAdapter() != null)) {
							((EntryAdapter)listViewTimeZone.getAdapter()).notifyDataSetChanged();
						}
					}
				});	
				break;
			default:
				break;
			}
		}
	}
}
