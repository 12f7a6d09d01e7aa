/*
 * Lets the user choose which smart devices get push notifications for one geofenced location.
 * onCreate resolves the base location from the arguments, picks the geo location being edited (or
 * the stored one for that base location) and copies its push device IDs into mTempDevices. The
 * list adapter shows that same list, so row taps toggle IDs in it and redraw the rows. Only the
 * Done command writes mTempDevices back to the geo location, while Back leaves it untouched.
 * getDevicesResponse is a response callback that rebuilds the push list on the editing geo
 * location from a JSON array and swaps the progress bar for the list.
 */
package com.torvilor.android.geo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoPushDevicesFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = GeoPushDevicesFragment.class.getName();
    private BaseLocation mBaseLocation;
    /**
     * Working copy of the selected push device IDs. It is the very list handed to the adapter, so
     * changes here show after notifyDataSetChanged, and they reach the geo location only on Done.
     */
    private List<String> mTempDevices = new ArrayList<>();

    private GeoPushDevicesAdapter mAdapter;
    private GeoLocation mGeoLocation;
    private ListView mListView;
    private View mProgressBar;

    /**
     * Callback for a device list request. The array, failure and unsuccessful-finish paths each
     * hide the progress bar and show the list, so the screen is not left in its loading state.
     */
    IAsyncSSEResponseProcessor getDevicesResponse = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseObject(JSONObject object) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {

            // Keeps only the IDs whose pushNotify is true, e.g.
            // [{id:A,pushNotify:true},{id:B,pushNotify:false}] gives [A]. An entry missing either
            // key or holding the wrong type throws JSONException; that entry is logged and
            // skipped, and the loop goes on with the next one.
            ArrayList<String> pushDevices = new ArrayList<>();
            for(int i=0; i<array.length(); i++){
                try {
                    JSONObject json = array.getJSONObject(i);
                    String deviceId = json.getString("id");
                    boolean isPushEnabled = json.getBoolean("pushNotify");
                    if(isPushEnabled){
                        pushDevices.add(deviceId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result is stored on the editing geo location held by the manager, not in
            // mTempDevices.
            AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation().setPushDevices(pushDevices);
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, int id, String errMessage, String transId) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            // Only a failed finish resets the views here; a successful finish leaves them as they
            // are.
            if (!success) {
                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The location comes from a base station ID if one is given, otherwise from a location ID.
        // With no arguments, or no matching location, the fragment backs out and mGeoLocation
        // stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
                mBaseLocation =  ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }

            if (mBaseLocation != null) {
                // Falls back to the stored geo location for this base location only when nothing
                // is currently being edited.
                mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
                if(mGeoLocation == null) {
                    mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(mBaseLocation);
                }
                // Copied so that toggles stay local to this screen until Done.
                mTempDevices = new ArrayList<>(mGeoLocation.getPushDevices());

            } else {
                activityMain.onBackPressed();
            }
        } else {
            activityMain.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) v.findViewById(R.id.listView);
        // The adapter gets mTempDevices itself rather than a copy, plus a snapshot of the current
        // smart devices. The list is then shown at once with the progress bar hidden.
        mAdapter = new GeoPushDevicesAdapter(activityMain, 0, mTempDevices, new ArrayList<>(AppSingleton
                .getInstance().getSmartDevicesManager().getSmartDevices()));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mProgressBar = v.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,null,null,null, R.layout.geo_enabled_devices_fragment,null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.geo_test_bar);
        if(view != null) {
            // Labels are in the order back, title, done. onTextCmdClick tells the commands apart
            // by comparing the clicked text with these same strings.
            String[] text = {
                    getBackString(),
                    getString(R.string.mode_wiz_label_push_notification_title), 
                    getDoneString() };
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if(getBackString().equals(text)) {
            activityMain.onBackPressed();
        } else if(getDoneString().equals(text)) {
            // Hands the working list to the geo location before leaving; Back skips this step and
            // drops the changes.
            mGeoLocation.setPushDevices(mTempDevices);
            activityMain.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Toggles the device's UUID: tapping A when the list is [A] gives [], and tapping B gives
        // [B]. Because an ID is added only when absent, taps never create duplicates.
        GeoSmartDevice device = mAdapter.getItem(position);
        if(mTempDevices.contains(device.getUUID())){
            mTempDevices.remove(device.getUUID());
        } else {
            mTempDevices.add(device.getUUID());
        }

        mAdapter.notifyDataSetChanged();
    }

}
