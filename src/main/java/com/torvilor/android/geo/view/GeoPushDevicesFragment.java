/*
 * Lets the user pick which smart devices get push notifications for a geo location. onCreate
 * resolves the base location, takes the editing geo location (or, failing that, the stored one for
 * that base), and copies its push device ids into a working list. The adapter is given that same
 * working list, so a row tap that toggles an id shows as soon as the list is refreshed. Done
 * writes the working list back to the geo location and goes back, while Back leaves the geo
 * location untouched. A separate response processor can parse a device array into the editing
 * location's push devices and swap the progress bar for the list.
 */
package com.torvilor.android.geo.view;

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
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.GeoSmartDevice;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geo push notification setting for wizard
 */

public class GeoPushDevicesFragment extends CommonFlowBaseFragment implements AdapterView.OnItemClickListener {
    // Logging TAG
    public static final String TAG = GeoPushDevicesFragment.class.getName();

    private GeoLocation mGeoLocation;
    /**
     * Starts empty and is replaced in onCreate by a copy, so toggling does not touch the geo
     * location before Done.
     */
    private List<String> mTempDevices = new ArrayList<>();
    private BaseLocation mBaseLocation;
    private GeoPushDevicesAdapter mAdapter;
    private ListView mListView;
    private View mProgressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null){
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }

            if (mBaseLocation!=null){
                mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
                if (mGeoLocation == null){
                    // When nothing is being edited, the manager's stored location for this base is
                    // used instead.
                    mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(mBaseLocation);
                }


                // A new ArrayList is made here so the geo location's own list stays unchanged
                // until Done.
                mTempDevices = new ArrayList<>(mGeoLocation.getPushDevices());
            }else {
                onBack();
            }
        }else {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) v.findViewById(R.id.listView);
        // The adapter gets mTempDevices itself, not a copy, so onItemClick only needs
        // notifyDataSetChanged. The device rows are a new ArrayList built from the smart devices
        // manager's collection.
        mAdapter = new GeoPushDevicesAdapter(getActivity(), 0, mTempDevices, new ArrayList<>(AppSingleton.getInstance().getSmartDevicesManager().getSmartDevices()));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mProgressBar = v.findViewById(R.id.progressBar);
        // The data is already local, so the list is shown and the progress bar hidden at once.
        mProgressBar.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        return v;
    }


    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_enabled_devices_fragment, null, new SetupField[]{ });
    }

    @Override
    public void setupHeader(View v) {
        v = v.findViewById(R.id.geo_test_bar);
        if (v == null) return;
        String left = getBackString();
        String center = getString(R.string.mode_wiz_label_push_notification_title);
        String right = getDoneString();
        bar.setup(v, new String[]{left, center, right}, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        if(getBackString().equals(cmd)) {
            onBack();
        } else if (getDoneString().equals(cmd)){
            // The working list itself is handed to the geo location.
            mGeoLocation.setPushDevices(mTempDevices);
            onBack();
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GeoSmartDevice device = mAdapter.getItem(position);
        // Toggle by UUID: with [a], tapping a gives [] and tapping b gives [a, b]. The contains
        // check keeps ids from being added twice.
        if (mTempDevices.contains(device.getUUID())){
            mTempDevices.remove(device.getUUID());
        }else {
            mTempDevices.add(device.getUUID());
        }
        mAdapter.notifyDataSetChanged();
    }


    IAsyncSSEResponseProcessor getDevicesResponse =  new IAsyncSSEResponseProcessor() {

        @Override
        public void parseJsonResponseArray(JSONArray data) {
            // Keeps the ids of entries whose pushNotify is true. A malformed entry is logged and
            // skipped, and the remaining entries are still read.
            ArrayList<String> devicesIds = new ArrayList<>();
            for (int i=0; i< data.length(); i++){
                try {
                    JSONObject singleDevice = data.getJSONObject(i);
                    String id = singleDevice.getString("id");
                    boolean isEnabled = singleDevice.getBoolean("pushNotify");
                    if (isEnabled){
                        devicesIds.add(id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The parsed ids go to the manager's editing geo location.
            AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation().setPushDevices(devicesIds);

            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void parseJsonResponseObject(JSONObject data) {

        }

        @Override
        public void onHttpSSEFailed(boolean success, int responseCode, String responseString, String error) {
            // On a stream failure the list is shown again in place of the progress bar.
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseString) {
            // Only the failed case changes the view here.
            if (!success) {
                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
