/*
 * Lets the user choose which smart devices belong to the geo location being edited, keeping the
 * choices in a working list that is written back to the geo location only on Done or Next.
 * onCreate resolves the base location from either a base station id or a location id argument and
 * copies the editing geo location's device ids. If the location is already saved and this is not
 * the wizard, onCreateView starts a chain of two requests. getAllDevicesResponse stores each
 * device's geo-enabled flag and then asks for this location's devices, and getDevicesResponse
 * records each one's home state and hides the progress bar. mTask holds whichever request is in
 * flight so Back and Done can cancel it.
 */
package com.torvilor.android.geo;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment displays the smart devices and allows selecting which of them are used for the edited geo location.
 */
public class GeoSmartDevicesFragment extends SetupBaseFragment implements OnSmartDeviceActionListener, IEducationalLayerClickListener {
    public static final String TAG = GeoSmartDevicesFragment.class.getName();
    private boolean isWizard = false;
    private ListView mListView;
    /**
     * The request currently in flight, either the all-devices call or the per-location call that
     * follows it; the callbacks set it to null when a request ends.
     */
    private AsyncTask mTask;
    private GeoSmartDevicesAdapter mAdapter;
    private View mProgressBar;
    /**
     * Working copy of the selected device ids. The adapter is given this same list, so toggles
     * show at once, and Back leaves the geo location's own list untouched.
     */
    private List<String> mTempDevices = new ArrayList<>();
    private GeoLocation mGeoLocation;
    private BaseLocation mBaseLocation;

    private EducationalLayerFragment mEducationalLayerFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Outside the wizard unless the argument says otherwise; this also decides the right
            // button's label and whether statuses are fetched.
            isWizard = args.getBoolean("com.torvilor.android.GEO_WIZARD", false);

            // A base station id is checked before a location id; if neither argument is present,
            // mBaseLocation stays null.
            if(getArguments().getString("com.torvilor.android.BASESTATION") != null)
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null)
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));

            // Without a resolved base location the screen backs out and mGeoLocation stays null,
            // which onCreateView checks for.
            if(mBaseLocation != null) {
                mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
                // Ids are copied into the local list, so changes made here do not reach the geo
                // location until they are committed.
                mTempDevices.addAll(mGeoLocation.getSmartDevices());
            } else {
                activityMain.onBackPressed();
            }
        } else {
            activityMain.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Returns the bare layout when onCreate backed out, so nothing below dereferences a null
        // geo location.
        if(mGeoLocation == null)
            return v;

        mListView = (ListView)v.findViewById(R.id.listView);
        mProgressBar = v.findViewById(R.id.progressBar);
        mAdapter = new GeoSmartDevicesAdapter(activityMain, R.layout.geo_enabled_device_item_layout, mGeoLocation, mTempDevices, AppSingleton.getInstance().getSmartDevicesManager().getSmartDevices());
        // A null id marks a geo location that has not been saved yet. Statuses are hidden in that
        // case and in the wizard, because no status requests are made for them.
        if(isWizard || mGeoLocation.getId() == null)
            mAdapter.setStatusDisplayed(false);
        mAdapter.setOnSmartDeviceActionListener(this);
        mListView.setAdapter(mAdapter);
        // This is the only place the request chain starts. The progress bar stays visible until
        // getDevicesResponse finishes or either request fails.
        if(!isWizard && mGeoLocation.getId() != null){
            mTask = HttpApi.getInstance().getGeoSmartDevices(getAllDevicesResponse);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // The screen is defined by its layout alone and has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.geo_enabled_devices_fragment, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View bar = v.findViewById(R.id.geo_test_bar);
        if (bar != null) {
            // The right button reads Next in the wizard and Done otherwise; onTextCmdClick matches
            // commands against these same strings.
            this.bar.setup(bar, new String[]{
                    getBackString(),
                    getString(R.string.geo_setup_enabled_devices_pg_title),
                    isWizard ? getNextString() : getDoneString()
            }, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String cmd) {
        // Back cancels any pending request and leaves without copying mTempDevices, so the
        // selection is discarded.
        if (getBackString().equals(cmd)) {
            if(mTask != null)
                mTask.cancel(true);
            activityMain.onBackPressed();
        } else if (getDoneString().equals(cmd)) {
            if(mTask != null)
                mTask.cancel(true);
            // Done commits the working list to the geo location before leaving.
            mGeoLocation.setSmartDevices(mTempDevices);
            activityMain.onBackPressed();
        } else if (getNextString().equals(cmd)) {
            // Next commits the selection, then passes the same base location and the wizard flag
            // on to the summary screen.
            mGeoLocation.setSmartDevices(mTempDevices);
            Bundle args = new Bundle(1);
            // A base station is passed by its gateway device id; any other base location is passed
            // by its location id, matching the two arguments onCreate reads.
            if(mBaseLocation instanceof BaseStation)
                args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
            else
                args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
            args.putBoolean("com.torvilor.android.GEO_WIZARD", true);
            SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoModeSummaryFragment.class);

            activityMain.nextFragment(skb);
        }

    }

    @Override
    public void onSmartDeviceEnable(String deviceId, boolean enabled){
        // For an unsaved geo location, the right button is enabled only while at least one device
        // is selected. For example, selecting A into an empty list enables it, and deselecting A
        // again empties the list and disables it. Saved locations never change the button here.
        if(enabled) {
            if(mGeoLocation.getId() == null && mTempDevices.isEmpty()){
                bar.setRightEnabled(true);
            }
            mTempDevices.add(deviceId);
        }else {
            mTempDevices.remove(deviceId);
            if(mGeoLocation.getId() == null && mTempDevices.isEmpty()){
                bar.setRightEnabled(false);
            }
        }
        // Redraws the rows so each checkbox reflects the updated list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isVisible()){
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }

    //------------------------------------------------------------------------------------------------------
    // Educational layer methods
    //------------------------------------------------------------------------------------------------------

    private void showEducationalLayer() {

        View anchorView = null;//find anchor view in your layout or fragment according to the type
        try{

            // Builds the devices info layer and passes this fragment as the click listener, so its
            // click can lead to the next layer.
            mEducationalLayerFragment = EducationalLayerFragment.newInstance(EducationalLayerItem.educationalLayerItemBuilder(getActivity(), EducationalLayerItem.EducationalLayerItemType.GeofencingDevicesInfo), anchorView, true, this, false, this);

            // The layer is shown at most once per class name, which is recorded before showing,
            // and not at all if the item is marked don't-show-again.
            if (VuezoneModel.educationalLayerScreenDisplayed(getClass().getName())==false){
                VuezoneModel.setEducationalLayerScreenDisplayed(getClass().getName());
                if (mEducationalLayerFragment.getEducationalLayerItem().dontShowAgain() == false) {
                    mEducationalLayerFragment.show(getActivity().getFragmentManager(), "EducationalLayer");
                }
            }
        } catch(Exception ex)
        {
            // Any failure while building or showing the layer is only logged, and the screen
            // carries on.
            Log.d(TAG,  "APD - Educational Layer Exception: " + ex.getMessage() );
        }
    }


    @Override
    public void onEducationalLayerClickListener(EducationalLayerItem educationalLayerItem, boolean lastCheckBoxChecked) {

        // After the devices info layer is clicked, the operation info layer follows, carrying over
        // the checkbox state from the first.
        if (educationalLayerItem.itemType == EducationalLayerItem.EducationalLayerItemType.GeofencingDevicesInfo){
            View anchorView = null;
            mEducationalLayerFragment = EducationalLayerFragment.newInstance(EducationalLayerItem.educationalLayerItemBuilder(getActivity(), EducationalLayerItem.EducationalLayerItemType.GeofencingOperationInfo), anchorView, true, this, lastCheckBoxChecked, this);
            if (!mEducationalLayerFragment.getEducationalLayerItem().dontShowAgain()) {
                mEducationalLayerFragment.show(getActivity().getFragmentManager(), "EducationalLayer");
            }
        }
    }

    /**
     * Callback receiving response with smart devices connected to particular geoLocation.
     * Updates currently attached devices locally.
     */
    IAsyncSSEResponseProcessor getDevicesResponse = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseObject(JSONObject response) {

        }

        // Looks up each element by its "id" and skips unknown devices. A "mode" of "home" stores
        // true, any other mode stores false, and no mode stores null, keyed by this geo location's
        // id. A malformed element is skipped and the loop continues.
        @Override
        public void parseJsonResponseArray(JSONArray response) {
            for(int i = 0; i< response.length(); i++){
                try {
                    JSONObject json = response.getJSONObject(i);
                    String id = json.getString("id");
                    GeoSmartDevice device = AppSingleton.getInstance().getSmartDevicesManager().getSmartDevice(id);
                    if(device != null) {
                        Boolean home = null;
                        if(json.has("mode")){
                            home = json.getString("mode").equals("home");
                        }
                        device.setHome(mGeoLocation.getId(), home);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            mProgressBar.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();

        }

        @Override
        public void onHttpSSEFailed(boolean isProvisioning, Integer errorCode, String errorMessage, String error) {
            // A failure ends the chain, so the spinner is hidden and rows are redrawn with
            // whatever state is already known.
            mTask = null;
            mProgressBar.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseBody) {
            // Only a failed request hides the spinner here; on success the spinner is left to
            // parseJsonResponseArray.
            mTask = null;
            if(!success){
                mProgressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    IAsyncSSEResponseProcessor getAllDevicesResponse = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseObject(JSONObject response) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray response) {
            // Matches each element by "uuid" and updates a device only when its owner equals the
            // element's "ownerId", setting its geo-enabled flag from "geoEnabled".
            for(int i = 0; i< response.length(); i++){
                try {
                    JSONObject json = response.getJSONObject(i);
                    String id = json.getString("uuid");
                    GeoSmartDevice device = AppSingleton.getInstance().getSmartDevicesManager().getSmartDevice(id);
                    if(device != null && device.getOwnerId().equals(json.getString("ownerId"))) {
                        boolean enabled = json.getBoolean("geoEnabled");
                        device.setEnabled(enabled);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Second step of the chain. It replaces mTask so Back or Done cancel this request too,
            // and it leaves the spinner showing.
            mTask = HttpApi.getInstance().getGeoSmartDevicesForGeoLocation(mGeoLocation.getId(), getDevicesResponse);
        }

        @Override
        public void onHttpSSEFailed(boolean isProvisioning, Integer errorCode, String errorMessage, String error) {
            mTask = null;
            mProgressBar.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseBody) {
            // Clears the finished first request; on failure the spinner is hidden because the
            // second request will not start.
            mTask = null;
            if(!success){
                mProgressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
