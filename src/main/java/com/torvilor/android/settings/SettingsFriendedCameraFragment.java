/*
 * Shows and edits the settings of one camera, looked up in the model by the device id passed in
 * the fragment arguments: its connection status, its name, a privacy on/off switch and an SD-card
 * storage row, plus a button that removes the camera. onCreateView wires the views, may start an
 * asynchronous storage request, and calls refresh, which rebuilds both lists from the camera
 * model. Server callbacks and model notifications only change fields or the model and then post
 * refresh back to the UI thread. Save validates the name, renames through HttpApi if it changed,
 * and then finishes the fragment. The camera, the shared items list and the SD fields
 * (sdCardStatus, sStorageDeviceID) are the state the callbacks write and refresh or onItemClick
 * read.
 */
package com.torvilor.android.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The privacy switch reports taps through ISwitchClicked (onSwitchClick), and the SD list reports
 * row taps through OnItemClickListener (onItemClick).
 */
public class SettingsFriendedCameraFragment extends SetupBaseFragment implements ISwitchClicked, AdapterView.OnItemClickListener {

	public static final String TAG_LOG = SettingsFriendedCameraFragment.class.getName();

    EditTextVerified editViewCameraName;
    /**
     * Null when the model has no camera for the id; refresh and updateStatusTextView then do
     * nothing.
     */
    CameraInfo camera;
    ListView listview = null;
    EntryAdapter adapter = null;
    /**
     * Backs the main list adapter; refresh clears and refills it and must then notify the adapter.
     */
    ArrayList<Item> items = new ArrayList<>();
    /**
     * Recreated on every displaySDCardListViewItem call; onItemClick matches taps against the
     * latest instance with equals.
     */
    EntryItem itemSDCard;
    /**
     * Empty until the storage request answers; shown as the SD row's subtitle.
     */
    String sdCardStatus = "";
    /**
     * Seeded from the parent base station in onCreateView, overwritten by the response's
     * "deviceId", and handed to SettingsSDCardFragment.
     */
    String sStorageDeviceID = "";
    /**
     * bAutomaticOverwrite and the two byte counts below take the first media entry's "recycle",
     * "size" and "free" values, keeping their old value when a key is absent.
     */
    boolean bAutomaticOverwrite = false;
    long lSDCardSizeBytes = 0;
    long lSDCardFreeBytes = 0;

    ArloButton btnRemove;

    /**
     * Replaced on each refresh that shows the switch; onSwitchClick recognises the privacy switch
     * by comparing against this reference.
     */
    EntryItemSwitch itemSwitchPrivacy;

    /**
     * Built on the first Remove tap and reused for later taps.
     */
    Alert confirmRemovalDialog;

    DeviceCapabilities mDeviceCapabilities;

    /**
     * Root view kept so displaySDCardListViewItem can find the SD list on every later refresh.
     */
    private View v;

    @Override
    public void setupHeader(View v) {
        View settingsBarEditArloq = v.findViewById(R.id.settings_bar_edit_arloq);
        if(settingsBarEditArloq != null) {
            // Back and Save labels here are the same strings onTextCmdClick compares commands
            // against.
            String[] left = new String[] {getBackString(), getResourceString(R.string.camera_settings_label_title),
                    getSaveString()};
            bar.setup(settingsBarEditArloq, left, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String command) {
        if(command.equals(getBackString())) {
            activity.onBackPressed();
        } else if(command.equals(getSaveString())) {
            updateCameraInfo();
        }
    }



	/**
	 * Also used as the lock in updateStatusTextView and as the poster for notification updates;
	 * null before onCreateView, so onNotification returns early.
	 */
	ArloTextView tvStatus;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		v = super.onCreateView(inflater, container, savedInstanceState);
        // Reset single member var for camera id used during setup
        SetupInformational.cameraId = null;

	    // The argument under "com.torvilor.android.CAMERA_INFO" holds the device id. The same key
	    // carries it on to SettingsSDCardFragment.
	    camera = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_INFO"));

        // Null when there is no camera; every later use checks for null before calling
        // hasSDCardStorage.
        mDeviceCapabilities = camera != null ? DeviceCapabilities.getDeviceCapabilitiesByModelId(camera.getModelId()) : null;

        // Storage is requested only for the admin role with an SD-capable model and an online
        // parent; otherwise sdCardStatus stays empty.
        if(camera != null && camera.isAdminRole()) {
            // Only request for SDCard Status if user is not friend
            if (mDeviceCapabilities != null && mDeviceCapabilities.hasSDCardStorage() && camera.getParentBasestation() != null && camera.getParentBasestation().isOnline())
            {
                // Seeded before the request so the SD screen still gets an id if the response
                // carries no "deviceId".
                sStorageDeviceID = camera.getParentBasestation().getStorageDeviceID();
                // Asynchronous; storageResponseProcessor fills the SD fields and posts refresh
                // when it answers.
                HttpApi.getInstance().getCameraStorage(camera.getParentBasestation(), storageResponseProcessor);
            }
        }
		
	    // Setup Status btn
	    tvStatus = (ArloTextView)v.findViewById(R.id.settings_friended_camera_status_textview);
	    // Returns without changing the text when camera is null.
	    updateStatusTextView();
	    
	    // Setup camera name
	    editViewCameraName = (EditTextVerified)v.findViewById(R.id.settings_arloq_name);
	    editViewCameraName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
	            if(!hasFocus) {
	                hideSoftKeyboard(getActivity());
	            }
				
			}
		});

        // isInputValid checks the entered name against this expression when the user saves.
        editViewCameraName.setRegExp(getResourceString(R.string.regexpr_device_name));

        if (camera != null)
        {
           
            // Prefilled with the current name, which isNameUpdateNeeded later compares against.
            editViewCameraName.setText(camera.getDeviceName());
        }
	    
	
		listview = (ListView)v.findViewById(R.id.listView_settings_camera);
		// The adapter shares the items list, so refresh's clear and add become visible after
		// notifyDataSetChanged.
		adapter = new EntryAdapter(activity, items);
        adapter.setOnSwitchClickedListener(this);
		listview.setAdapter(adapter);
		
		// Must come after the adapter is set, because refresh calls adapter.notifyDataSetChanged.
		refresh(); 
		
		btnRemove = (ArloButton)v.findViewById(R.id.settings_arloq_button_deactivate);
		btnRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                hideSoftKeyboard(activity);
                // remove the camera
                if (confirmRemovalDialog == null) {
                    confirmRemovalDialog = new Alert(activity, Alert.ALERT_TYPE.CONFIRM);
                    confirmRemovalDialog.setNeutralButtonText(getResourceString(R.string.activity_yes));
                    confirmRemovalDialog.setNegativeButtonText(getResourceString(R.string.activity_no));
                }
                // The message is formatted on every tap, so it shows the camera's current name;
                // the listener given here runs processCameraRemoval.
                confirmRemovalDialog.show(null,
						String.format(getResourceString(R.string.edit_friend_label_do_you_want_to_remove_camera), camera
								.getDeviceName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCameraRemoval();
                    }
                }, null);
            }
			
		});
		return v;
	}

    /**
     * Rebuilds the main list on the UI thread. The privacy switch appears only for admin or owner
     * roles and only when the connection state is neither connecting nor unavailable. Its on state
     * is the inverse of privacyActive: privacyActive false gives a switch that is on. The switch
     * is disabled while camera.isPrivacyUpdating() is true.
     */
    public void refresh() {
	    if(camera != null) {
            Boolean privacyActive = camera.getPropertiesData().isPrivacyActive();

            // Clearing first keeps repeated refreshes from adding the switch twice.
            items.clear();

            Log.d(TAG_LOG, "APD - privacyActive: " + privacyActive + " isAdminRole: " + camera.isAdminRole() + " isOwnerRole: " + camera.isOwnerRole());
            // If the user is an Admin role and the camera is neither connecting nor offline
            if(camera.isAdminRole() || camera.isOwnerRole()) {
                if(camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.connecting &&
                        camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.unavailable) {
                    // Create the On/Off option
                    itemSwitchPrivacy = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_onoff), null);
                    itemSwitchPrivacy.setSwitchOn(!privacyActive);
                    itemSwitchPrivacy.setEnabled(!camera.isPrivacyUpdating());
                    items.add(itemSwitchPrivacy);
                }
            }

            adapter.notifyDataSetChanged();
            // The SD list is rebuilt from scratch each time, so it always shows the latest
            // sdCardStatus.
            displaySDCardListViewItem();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		hideSoftKeyboard(getActivity());
	}
	
	
	@Override
	public SetupScreen getSetupScreen() {
	    
		// No setup fields are declared for this screen, only its title and layout.
		return new SetupScreen(null, null, null, R.string.camera_settings_label_title, R.layout.settings_friended_camera, null, new SetupField[0]);
	}
	
	//Check that the user changed the camera name to something new and valid
  	private boolean isNameUpdateNeeded() {
  		// True only when the current name is non-null, the entry is non-empty and the two differ;
  		// e.g. current "Porch" with entry "Porch" gives false, so Save just finishes.
  		String enteredName = editViewCameraName.getText().toString();
          if (camera.getDeviceName() != null && enteredName.length() != 0 && !camera.getDeviceName().equals(enteredName))
              return true;
  		return false;
  	}
    
	//if a field was modified reach to server and update the info there as well.
    private void updateCameraInfo()
    {
    	// Stops the save when this check returns false.
    	if (!AppSingleton.getInstance().CheckFieldForNullAndDisplayError(activity, editViewCameraName, getResourceString(R.string.camera_settings_label_camera_name)))
			return;

        // Regex check against regexpr_device_name set in onCreateView.
        if (! editViewCameraName.isInputValid()){
            // If we get here, then during user input, the validation was not shown as expected, show Error popup.
    	    VuezoneModel.reportUIError(null, getResourceString(R.string.error_invalid_input));
            editViewCameraName.requestFocus();
            return;
        }
        updateCameraSettings();
    }

    /**
     * Shows a wait dialog and asks the server to remove the camera. On success it flags the camera
     * list as changed, updates the hosting activity and restarts MainScreenActivity. On failure it
     * shows a toast and leaves the screen open.
     */
    private void processCameraRemoval() {
		// start a wait dialog that will be removed when the operation finishes
		AppSingleton.getInstance().startWaitDialog(activity);
		HttpApi.getInstance().removeCamera(activity, camera, new IAsyncResponseProcessor() {

			@Override
			public void onHttpFinished(boolean success, int errCode, String errMessage) {
				// Stopped before any branch so the dialog closes on both success and failure.
				AppSingleton.getInstance().stopWaitDialog();

				// Any throwable from the UI work below is caught and logged so it does not escape
				// the HTTP callback.
				try {
					if (success) {
						// send notification about camera list change
						AppSingleton.getInstance().setCamerasChanged(true);

						if (activity != null) {
							activity.setModifiedFlag(true);
							activity.updateDisplayedSettingsItems();
						}

						Intent newintent = new Intent(activity, MainScreenActivity.class);
						// NEW_TASK with CLEAR_TASK replaces the whole task, so Back cannot return
						// to this removed camera's settings.
						newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(newintent);
					} else {
						if (activity != null)
							Toast.makeText(activity,
									getResourceString(R.string.edit_friend_error_camera_not_removed),
									Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable t) {
					Log.e(TAG_LOG, "Error in RemoveCamera Finish");
					if(t.getMessage() != null)
						Log.e(TAG_LOG, t.getMessage());
				}

			}
		});
    }

    /**
     * Sends a rename only when isNameUpdateNeeded is true. On success it updates the local model,
     * fires a CAMERA_CHANGE event, marks the activity modified and finishes. On failure it reports
     * the server message and keeps the screen open for another try.
     */
    private void updateCameraSettings() {
    	// Final so the callback stores exactly the name that was sent.
    	final String enteredName = editViewCameraName.getText().toString();

        if (isNameUpdateNeeded()) {
            AppSingleton.getInstance().startWaitDialog(activity);

            HttpApi.getInstance().renameCamera(activity, enteredName, camera, new IAsyncResponseProcessor() {

                @Override
                public void onHttpFinished(boolean success, int errCode, String errMessage) {
                    AppSingleton.getInstance().stopWaitDialog();

                    if (success) {
                        camera.setDeviceName(enteredName);
                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.CAMERA_CHANGE, camera.getDeviceId());


                        // For these two device types the parent base station carries the same
                        // name, so it is renamed too and a BASESTATION_CHANGE event is fired.
                        if (camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloq || camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs) {
                            camera.getParentBasestation().setDeviceName(enteredName);
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.BASESTATION_CHANGE, camera.getBasestationSerial());
                        }
                        activity.setModifiedFlag(true);
                        activity.updateDisplayedSettingsItems();
                        AppSingleton.getInstance().setCamerasChanged(true);
                        finish();
                    }
                    else
                    {
                        AppSingleton.getInstance().stopWaitDialog();
                        VuezoneModel.reportUIError("", errMessage);
                    }
                }
            });
        }
        else
        {
           // Nothing changed, so the screen closes without a request.
           finish();
        }

    }
    @Override
    public void onNotification(final IBSNotification BSNotification)
    {
    	if (tvStatus == null)
    		return;

    	
        // Any camera-resource SSE transaction triggers a refresh, whichever camera it concerns.
        if (BSNotification.isTransactionSse() && BSNotification.getResourceType() == HttpApi.BS_RESOURCE.cameras)
		{
			// update Camera LIST
			tvStatus.post(new Runnable() {
				@Override
				public void run() {
					updateStatusTextView();
                    refresh();
                }
			});
		}
		else if(BSNotification.getCameraInfo() != null && BSNotification.getCameraInfo().getDeviceId().equals(camera.getDeviceId())) {
			tvStatus.post(new Runnable() {
				@Override
				public void run() {
					updateStatusTextView();
                    refresh();
				}
			});
		}
    }

    /**
     * Maps the connection state to a label: available gives online, connecting gives getting
     * status, unavailable gives offline; any other state leaves the text as it was.
     */
    private void updateStatusTextView()
    {
    	synchronized (tvStatus) {
    		if (camera == null)
    			return;
    		IBSNotification.ConnectionState state = camera.getPropertiesData().getConnectionState();
    		
    		if(state == IBSNotification.ConnectionState.available)
        	{
        		tvStatus.setText(getResourceString(R.string.status_label_online));
        	}
        	else if(state == IBSNotification.ConnectionState.connecting)
        	{
        		tvStatus.setText(getResourceString(R.string.status_label_getting_status));

        	}
        	else if(state == IBSNotification.ConnectionState.unavailable)
        	{
        		tvStatus.setText(getResourceString(R.string.status_label_offline));
        	}
		}
    }




    @Override
    public void onSwitchClick(final EntryItemSwitch mySwitchItem) {
        hideSoftKeyboard(getActivity());
        Log.d(TAG_LOG, "Switch clicked " + mySwitchItem.getTitle() + " and status now  is:" + mySwitchItem.isSwitchOn());

        if (mySwitchItem.equals(itemSwitchPrivacy)) {
            // Closed by one of the callbacks below or by the catch at the end.
            AppSingleton.getInstance().startWaitDialog(activity);
            try {
                final JSONObject body = new JSONObject();
                body.put("privacyActive", !mySwitchItem.isSwitchOn());

                HttpApi.getInstance().setCamera(body, camera, new IAsyncBSResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int errCode, String errMessage) {
                        Log.d(TAG_LOG, "onHttpFinished: " + success + "; " + errMessage);
                        // On failure, refresh rebuilds the switch from the unchanged model, so it
                        // returns to its previous position.
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            listview.post(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject jsonObject) {
                        Log.d(TAG_LOG, "parseJsonResponseObject: " + jsonObject.toString());
                        // The model and the switch change only from the server response.
                        // A successful onHttpFinished only logs, so the wait dialog is closed by the
                        // parse or failure callbacks.
                        if (jsonObject.has("properties")) {
                            try {
                                JSONObject properties = jsonObject.getJSONObject("properties");
                                if (properties.has("privacyActive")) {
                                    boolean privacyActive = properties.getBoolean("privacyActive");
                                    camera.getPropertiesData().setPrivacyActive(privacyActive);
                                    // The switch follows the server's value, inverted the same way
                                    // as in refresh.
                                    itemSwitchPrivacy.setSwitchOn(!privacyActive);
                                    // Posted so the adapter is notified on the list view's UI
                                    // thread.
                                    listview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Closes the dialog whether or not the response contained privacyActive.
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray jsonArray) {
                        Log.d(TAG_LOG, "parseJsonResponseArray: " + jsonArray.toString());
                        // An array response changes nothing and only closes the dialog.
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void onHttpBSFailed(boolean isTimeout, Integer errCode, String errMessage, String transid) {
                        Log.d(TAG_LOG, "onHttpBSFailed: " + errMessage);
                        AppSingleton.getInstance().stopWaitDialog();
                        listview.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        });
                    }
                });

            } catch (JSONException e) {
                // Reached only if building the request body fails; the dialog is closed here
                // because no callback will run.
                e.printStackTrace();
                Log.d(TAG_LOG, "Bad responce: " + e.getMessage());
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
    }

    //=================================================
    // SDCard Methods
    //=================================================
    private void displaySDCardListViewItem(){
        Log.d(TAG_LOG, "APD - Calling displaySDCardListViewItem");

        // get reference to sdcard listview
        ListView listViewSDCard = (ListView) v.findViewById(R.id.settings_arloq_sd_card_listview);
        // initialize the listitem list
        ArrayList<Item> listSDCardItems = new ArrayList<>();
        // Create Section item and add to listviews items
        // Create Title for section and add to list of sections
        SectionItem sectionSDCard = new SectionItem(getResourceString(R.string.prefs_label_storage_title));
        listSDCardItems.add(sectionSDCard);
        // Create SDCard Label
        itemSDCard = new EntryItem(getResourceString(R.string.system_settings_sd_storage_label_sd_card), null);
        // Set the storage status as a subtitle
        itemSDCard.setSubtitle(sdCardStatus);
        // Add item to sdcard listviews   items
        listSDCardItems.add(itemSDCard);

        // Create entry adapter to setup the listview
        EntryAdapter adapterSDCard = new EntryAdapter(activity, listSDCardItems);
        // setup the listview with entry adapter
        listViewSDCard.setAdapter(adapterSDCard);
        // Setup item click listener
        listViewSDCard.setOnItemClickListener(this);

        // Check the conditions for setting listView to visibile or gone
        // Check if sdcard storage is available or not
        if (mDeviceCapabilities != null && mDeviceCapabilities.hasSDCardStorage() && !camera.isFriendRole()
                && camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available
                )
            listViewSDCard.setVisibility(View.VISIBLE);
        else
            listViewSDCard.setVisibility(View.GONE);
    }

    /**
     * Only the SD row navigates, and only when the user holds the admin or owner role on the
     * parent base station.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard(getActivity());

        Item item = (Item) parent.getAdapter().getItem(position);

        if (item.getType() == ITEM_TYPE.entryItem)
        {
            ((EntryItem) item).getTitle();

            if (item.equals(itemSDCard)) {
                if(camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole()) {
                    Bundle arguments = new Bundle();
                    // The camera id goes under the same key this fragment reads in onCreateView.
                    arguments.putString("com.torvilor.android.storage.SD_DEVICEID", sStorageDeviceID);
                    arguments.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(arguments, SettingsSDCardFragment.class));
                }

            }

        }
    }

    // Handles responses from getting storageinfo from BS
    IAsyncBSResponseProcessor storageResponseProcessor = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int errCode, String errMessage) {
            // A failed request marks the card disabled.
            if (!success) {
                // If there is error send, sd status is set to disabled
                sdCardStatus = getResourceString(R.string.status_label_disabled);
                // getActivity() is null once the fragment is detached; the refresh is then
                // skipped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }

        @Override
        synchronized public void parseJsonResponseObject(JSONObject jsonObject) {
            //  parse the responseobject here (extract required info)
            //  do not update UI here because this is being called by nonUIThread
            //  use flags/local-class-var and call refresh on the UI thread at end of this method
            try {

                // Each missing level yields null, which falls through to the disabled branch.
                JSONObject jsonProperties = (jsonObject.has("properties") ? jsonObject.getJSONObject("properties") : null);
                JSONArray jsonMedia = (jsonProperties != null && jsonProperties.has("media") ? jsonProperties.getJSONArray("media") : null);
                if (jsonMedia != null && jsonMedia.length() > 0) {
                    JSONObject jsonMediaObj = jsonMedia.getJSONObject(0);
                    // If basestation has status and is ready, then see if recording is enabled or not.
                    if (jsonMediaObj.has("status") && jsonMediaObj.has("recycle")) {
                        // Check if status is ready and records are being recording.
                        if (jsonMediaObj.getString("status").contentEquals("Ready") &&
                                camera.getParentBasestation().getSDPolicyTable() != null &&
                                camera.getParentBasestation().getSDPolicyTable().isRecordingEnabled()) {
                            sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                        } else {
                            sdCardStatus = getResourceString(R.string.status_label_disabled);
                        }

                    } else {
                        sdCardStatus = getResourceString(R.string.status_label_disabled);
                    }

                    // Read even when the status branch above chose disabled.
                    if (jsonMediaObj.has("recycle")) {
                        bAutomaticOverwrite = jsonMediaObj.getBoolean("recycle");
                    }
                    if (jsonMediaObj.has("size")) {
                        lSDCardSizeBytes = jsonMediaObj.getLong("size");
                    }
                    if (jsonMediaObj.has("free")) {
                        lSDCardFreeBytes = jsonMediaObj.getLong("free");
                    }
                    if (jsonMediaObj.has("deviceId")) {
                        sStorageDeviceID = jsonMediaObj.getString("deviceId");
                    }

                } else {
                    sdCardStatus = getResourceString(R.string.status_label_disabled);
                }
                // Skipped when detached; the fields keep the parsed values for the next refresh.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }

            } catch (Throwable t) {
                // Any parse or model error is logged and shown in an error alert with the response
                // printed with an indent of 2.
                try {
                    Log.e(TAG_LOG, "Camera storage parsing failed", t);
                    final String message = getResourceString(R.string.error_operation_failed) + "\n" + jsonObject.toString(2);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                                    message);
                        }
                    });
                } catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {
            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpBSFailed(boolean isTimeout, Integer errCode, String errMessage, String transid) {
            try {
                if (isTimeout) {
                    VuezoneModel.reportUIError("", getString(R.string.status_timeout_no_response));
                }
                else {
                    VuezoneModel.reportUIError("", errMessage);
                }
            }
            catch (Throwable t) {
                // Fragment.getString throws when the fragment is detached; the error is then only
                // logged.
                Log.d(TAG_LOG,"BS Failed " + errMessage);
            }
        }
    };

}
