/*
 * Shows a camera's available firmware update as a single list row and lets the user start that
 * update through the camera's parent base station. onCreate looks up the camera from the fragment
 * arguments and checks its battery, and onCreateView binds the shared items list to the adapter
 * and fills it through UpdateFirwmareList. The row's update button sets state to
 * BASESTATION_UPDATE and then sends the manual update request. The anonymous response processor
 * branches on that state: after an update request, a success restarts the main screen and a
 * failure is reported to the user, while in other states a response only refreshes the list.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsCameraFirmwareUpdateFragment extends SetupBaseFragment {

    public final static String TAG_LOG = "CameraFirmwareUpdate";
    CameraInfo cameraInfo;
    ListView listView;
    SettingsEntryAdapterFirmware adapter;
    /**
     * Shared with the adapter; UpdateFirwmareList replaces its contents, so it holds no entry
     * until an update is known and one entry after that.
     */
    ArrayList<Item> items = new ArrayList<Item>(2);
    ArloTextView textNoUpdates;
    /**
     * Only the update button changes this; the response callbacks read it to tell an update result
     * from an ordinary refresh.
     */
    states state = states.START;

    private IAsyncBSResponseProcessor bsResponseProcessor = null;

    /**
     * Set once in onCreate; when true, the update button is hidden and the warning text is shown.
     */
    boolean isBatteryLowForUpdate = false;

    public enum states {
        START, LOADING, BASESTATION_UPDATE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // update GA screen
        AppSingleton.getInstance().sendViewGA("DeviceSettings_DeviceInfo_Firmware");

        state = states.START;

        // The arguments must carry the camera id, and the camera found for it is dereferenced at
        // once with no null check.
        String cameraId = getArguments().getString("com.torvilor.android.CAMERA_ID");
        cameraInfo = VuezoneModel.getCameraByDeviceId(cameraId);

        // A null battery level leaves the flag false; a level of 14 sets it, and a level of 15
        // does not.
        if(cameraInfo.getPropertiesData().getBatteryLevel() != null &&
                cameraInfo.getPropertiesData().getBatteryLevel()<15){
            isBatteryLowForUpdate = true;
        }

        // Built here so the processor already exists by the time the update button can send a
        // request.
        InitResponseProcessorForThisObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        textNoUpdates = (ArloTextView)v.findViewById(R.id.no_updates_available);

        AppSingleton appInstance = AppSingleton.getInstance();
        appInstance.sendViewGA("CameraSettings_Update");

        setupHeader(v);
        appInstance.setupUI(v, this.activity);

        adapter = new SettingsEntryAdapterFirmware(this.getActivity(), items);

        listView = (ListView)v.findViewById(R.id.listview_settings_camera_firmware_update);
        listView.setAdapter(adapter);

        // Fills the list from what the model already holds for this camera.
        UpdateFirwmareList();

        return v;
    }

    @Override
    public void onTextCmdClick(String item) {
        // Only the back label acts; the save label and any other text are ignored.
        if (!getSaveString().equals(item)) {
            if (getBackString().equals(item)) {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // The screen declares only its layout and has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_camera_firmware_update, null,
                new SetupField[]{
        });
    }

    @Override
    public void setupHeader(View v) {
        // The header bar is set up only if the inflated layout contains it; the right slot stays
        // empty.
        v = v.findViewById(R.id.settings_bar_fragment_schedule_mode);
        if (v != null) {
            String items[] = new String[]{
                    getBackString(), //left
                    getResourceString(R.string.base_station_settings_label_fw_version),  //center
                    ""                              //right
            };
            bar.setup(v, items, null, this);
        }
    }

    private void InitResponseProcessorForThisObject() {
        bsResponseProcessor = new IAsyncBSResponseProcessor() {
            @Override
            public void parseJsonResponseArray(JSONArray response) {
                AppSingleton.getInstance().stopWaitDialog();
                // Array responses go only to the base station; they do not refresh the list or
                // check the state.
                cameraInfo.getParentBasestation().parseJsonResponseArray(response);
            }

            @Override
            public synchronized void parseJsonResponseObject(JSONObject response) {
                Log.d(TAG_LOG, "APD - JSON Response for Camera Update: "+response.toString());
                AppSingleton.getInstance().stopWaitDialog();
                cameraInfo.getParentBasestation().parseJsonResponseObject(response);
                cameraInfo.parseJsonResponseObject(response);

               if(state== states.BASESTATION_UPDATE)
               {
                   // restart the main screen in a fresh task once the update was triggered
                   Intent i = new Intent(activity, MainScreenActivity.class);
                   // CLEAR_TASK with NEW_TASK leaves the main screen as the only activity in its
                   // task, and finish() then closes this screen.
                   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                   startActivity(i);
                   finish();
               }
                else
               {
                   UpdateFirwmareList();
               }
            }

            @Override
            public void onHttpBSFailed(boolean isTimeout, Integer errId, String sdetails, String transactionId) {
                AppSingleton.getInstance().stopWaitDialog();

                // Outside an update, a failure only refreshes the list and logs; during an update,
                // the user sees the returned details if they are non-empty, and a generic message
                // otherwise.
                if (state != states.BASESTATION_UPDATE)
                {
                    UpdateFirwmareList();
                    String msg;
                    msg = "Request failed on Camera. Is Timeout?:" + isTimeout + ((transactionId != null) ? " Transaction ID:" + transactionId : "") + " Error ID:" + errId + " Details:" + sdetails;
                    Log.e(TAG_LOG, msg);
                }

                else
               {
                   if (sdetails != null && sdetails.length() != 0)
                   {
                       Log.e(TAG_LOG, "Camera Manual Firmware Update Failed, message returned:" + sdetails);
                       VuezoneModel.reportUIError("", sdetails);
                   }
                   else
                   {
                       Log.e(TAG_LOG, "Camera Manual Firmware Update Failed, null message returned");
                       VuezoneModel.reportUIError("", getResourceString(R.string.manual_fw_error_retrieving_update));
                   }
               }
            }

            @Override
            public void onHttpFinished(boolean success, int errorId, String details) {
                // Success only means the web service accepted the request, so the wait dialog
                // stays open until the base station's answer reaches one of the callbacks above.
                if (success) {
                    Log.d(TAG_LOG, "==== BS request accepted by hmsweb.Waiting for basestation response .... ======");
                } else {
                    Log.e(TAG_LOG, "Basestation request failed on hmsweb. Error ID:" + errorId + " Error message:" + details);
                    AppSingleton.getInstance().stopWaitDialog();
                    if (state == states.BASESTATION_UPDATE)
                    {
                        VuezoneModel.reportUIError("", getResourceString(R.string.manual_fw_error_retrieving_update));
                    }
                    else
                    {
                        // On a failed request with no known update version, the "no updates" label
                        // is shown; if an update version is known, the list is left unchanged.
                        if(cameraInfo.getAvailableUpdateVersion()==null) {
                            textNoUpdates.setText(getString(R.string.label_no_updates_available));
                            textNoUpdates.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
    }

    void UpdateFirwmareList() {

        // The view changes are wrapped in runOnUiThread so they run on the main thread whichever
        // caller invokes this, including the response callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if(cameraInfo.getAvailableUpdateVersion()==null) {
                    textNoUpdates.setText(getString(R.string.label_no_updates_available));
                    textNoUpdates.setVisibility(View.VISIBLE);
                } else {
                   // When the battery is low, a header and a body are joined with a newline; model
                   // "VMC3030" gets one body string, and every other model gets the other.
                   if(isBatteryLowForUpdate){
                       String head = getString(R.string.camera_state_firmware_update_available_low_batt_header);
                       String body;
                       if(cameraInfo.getModelId().equalsIgnoreCase("VMC3030"))
                           body = getString(R.string.camera_state_firmware_update_available_low_batt_body);
                       else
                           body = getString(R.string.camera_state_firmware_update_available_bbc_low_batt_body);
                       body = head + "\n" + body;
                       textNoUpdates.setText(body);
                   }
                   // Once an update exists, the label stays visible only as the low-battery
                   // warning.
                   textNoUpdates.setVisibility(isBatteryLowForUpdate ? View.VISIBLE: View.GONE);
                   // set date
                   Date datePublished = new Date(cameraInfo.getAvailableUpdateReleaseDate() * 1000L);
                   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                   String sdateUpdate = sdf.format(datePublished);

                   EntryItem fwItem = new EntryItem(cameraInfo.getAvailableUpdateVersion(), sdateUpdate );
                   fwItem.setCustomLayoutResource(R.layout.list_firmware_update);
                   fwItem.setCustomLayout(true);


                   // Clearing before adding keeps repeated refreshes down to a single row.
                   items.clear();
                   items.add(fwItem);
                   int i = items.size() - 1;

                   adapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Declared as an inner class so it can read the fragment's battery flag and set its state.
     */
    public class SettingsEntryAdapterFirmware extends SettingsEntryAdapter{
        public SettingsEntryAdapterFirmware(Context context, ArrayList<Item> items) {
            super(context, items);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The button exists only in the custom firmware row layout, hence the null checks on
            // the row and the button.
            View vwRow = super.getView(position, convertView, parent);

            if ( vwRow != null ){
                ArloButton vw = (ArloButton)vwRow.findViewById(R.id.buttonFirmwareUpdate);
                if ( vw != null ){
                    // When the battery is low, the button is hidden, so no update request can be
                    // started.
                    vw.setVisibility(isBatteryLowForUpdate ? View.GONE : View.VISIBLE);
                    vw.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AppSingleton.getInstance().sendEventGA("DeviceSettings_DeviceInfo_Firmware", "Update", null);

                            // The state is set before the request is sent, so every callback for
                            // it is handled as an update result.
                            state = states.BASESTATION_UPDATE;
                            AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null, getString(R.string.system_settings_manual_fw_camera_trigger_update));
                            // Requests the version shown in the row; the answers arrive through
                            // bsResponseProcessor.
                            HttpApi.getInstance().manualUpdateCamera(cameraInfo.getParentBasestation(),cameraInfo,cameraInfo.getAvailableUpdateVersion() ,bsResponseProcessor);
                        }
                    });
                }
            }
            return vwRow;
        }
    }


}
