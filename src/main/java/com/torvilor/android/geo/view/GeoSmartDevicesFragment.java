/*
 * Lets the user choose which smart devices take part in the geo location being edited. It keeps a
 * working copy of the chosen ids, which is written to the shared editing geo location only on Done
 * or Next; Back discards it. For a saved geo location outside the wizard, it runs two chained
 * requests: the first marks each known device as geo-enabled or not, and the second fetches each
 * device's home or away state for this location, after which the spinner is hidden and the rows
 * are redrawn. The adapter reads the working list directly, and onSmartDeviceEnable edits it and,
 * while the location is unsaved, toggles the right header button.
 */
package com.torvilor.android.geo.view;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.GeoSmartDevice;
import com.torvilor.android.geo.OnSmartDeviceActionListener;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoSmartDevicesFragment extends CommonFlowBaseFragment implements OnSmartDeviceActionListener {

    public static final String TAG = GeoSmartDevicesFragment.class.getName();

    private ListView mListView;

    private GeoSmartDevicesAdapter mAdapter;

    private View mProgressBar;

    private boolean isWizard = false;

    private GeoLocation mGeoLocation;
    private BaseLocation mBaseLocation;

    /**
     * Working copy of the checked ids, seeded from the editing geo location in onCreate and shared
     * with the adapter by reference.
     */
    private List<String> mTempDevices = new ArrayList<>();

    /**
     * Holds the request in flight so Back and Done can cancel it; the response callbacks clear or
     * replace it.
     */
    private AsyncTask mTask;

    //Educational layer
    private EducationalLayerFragment mEducationalLayerFragment = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null){
            isWizard = bundle.getBoolean("com.torvilor.android.GEO_WIZARD", false);

            // The base station key wins if both keys are present.
            if(getArguments().getString("com.torvilor.android.BASESTATION") != null){
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            }else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION")!= null ){
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }

            // Without a resolved location the geo location stays null, and onCreateView then
            // returns the bare view.
            if (mBaseLocation != null) {
                mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
                // Copies the ids into the working list, so unchecking a device here leaves the geo
                // location unchanged until setSmartDevices is called.
                mTempDevices.addAll(mGeoLocation.getSmartDevices());
            } else {
                onBack();
            }
        }else {
            onBack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(mGeoLocation == null)
            return rootView;

        mListView = rootView.findViewById(R.id.listView);
        mProgressBar = rootView.findViewById(R.id.progressBar);

        // Lists every smart device known to the manager; which ones are checked comes from
        // mTempDevices.
        mAdapter = new GeoSmartDevicesAdapter(getContext(), R.layout.geo_enabled_device_item_layout, mGeoLocation, mTempDevices, AppSingleton.getInstance().getSmartDevicesManager().getSmartDevices());

        // A null id marks a geo location that has not been saved yet, so there is no server status
        // to show.
        if(isWizard || mGeoLocation.getId() == null){
            mAdapter.setStatusDisplayed(false);
        }

        mAdapter.setOnSmartDeviceActionListener(this);
        mListView.setAdapter(mAdapter);

        // Starts the first of two chained requests; getAllDevicesResponse launches the second.
        if(!isWizard && mGeoLocation.getId() != null) {
            //Get home/away status from all devices
            mTask = HttpApi.getInstance().getGeoSmartDevices(getAllDevicesResponse);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_enabled_devices_fragment, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View rootView) {
        final View headerView = rootView.findViewById(R.id.geo_test_bar);
        if (headerView == null) return;

        final String[] texts = new String[]{
                getBackString(),
                this.getString(R.string.geo_setup_enabled_devices_pg_title),
                isWizard ? getNextString() : getDoneString()};
        bar.setup(headerView, texts, null, this);
    }

    @Override
    public void onTextCmdClick(String btnName) {

        if (getBackString().equals(btnName)) {
            // Cancelling stops the request callbacks from working on this screen's views after it
            // is left.
            if (mTask != null)
                mTask.cancel(true);
            onBack();
        }else if (getDoneString().equals(btnName)) {
            if (mTask != null)
                mTask.cancel(true);
            // Commits the working list to the geo location; the Back branch above does not.
            mGeoLocation.setSmartDevices(mTempDevices);
            onBack();
        }else if (getNextString().equals(btnName)) {

            mGeoLocation.setSmartDevices(mTempDevices);

            Bundle bundle = new Bundle(1);
            if(mBaseLocation instanceof BaseStation) {
                bundle.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
            } else {
                // Any location that is not a BaseStation must be an ArloLocation for this cast.
                bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
            }
            bundle.putBoolean("com.torvilor.android.GEO_WIZARD", true);
            startNextFragment(new SupportFragmentKlassBundle(bundle, GeoModeSummaryFragment.class));
        }
    }

    @Override
    public void onSmartDeviceEnable(String deviceId, boolean enabled) {

        if(enabled){

            // Example: for an unsaved location with an empty list, checking device A enables the
            // right button and the list becomes [A]; unchecking A empties the list and disables
            // the button again. The button is never changed here for a saved location.
            if(mGeoLocation.getId() == null && mTempDevices.isEmpty()){
                bar.setRightEnabled(true);
            }

            // The adapter only asks to enable ids that are not already in the list, so row taps
            // never add duplicates.
            mTempDevices.add(deviceId);
        }else {
            mTempDevices.remove(deviceId);

            if(mGeoLocation.getId() == null && mTempDevices.isEmpty()){
                bar.setRightEnabled(false);
            }
        }
        // Redraws the rows so the check icons follow the working list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }

    /**
     * Response with the home/away status of the devices for the current geo location.
     */
    IAsyncSSEResponseProcessor getDevicesResponse = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseArray(JSONArray response) {

            // Each entry carries a device id and an optional mode. Ids unknown to the manager are
            // skipped, and a malformed entry is logged and skipped without stopping the loop.
            for(int i=0; i<response.length(); i++) {

                try {
                    JSONObject jobj = response.getJSONObject(i);
                    String deviceId = jobj.getString("id");

                    GeoSmartDevice device = AppSingleton.getInstance().getSmartDevicesManager().getSmartDevice(deviceId);

                    if(device != null) {
                        Boolean home = null;
                        if(jobj.has("mode")){
                            // "home" gives true, any other mode gives false, and a missing mode
                            // leaves null, which the adapter shows as unavailable.
                            home = jobj.getString("mode").equals("home");
                        }

                        // The status is stored on the device under the geo location id, and the
                        // adapter reads it back with the same id.
                        device.setHome(mGeoLocation.getId(), home);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // End of the successful chain: the spinner is hidden here, not in onHttpFinished.
            mProgressBar.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void parseJsonResponseObject(JSONObject jsonObject) {

        }

        @Override
        public void onHttpSSEFailed(boolean unauthorized,int responseCode, String errorMessage, String description) {
            // On failure the task is cleared, the spinner hidden and the rows redrawn with
            // whatever status the devices already hold.
            mTask = null;
            mProgressBar.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseResult) {
            mTask = null;
            // On success the spinner is handled in parseJsonResponseArray instead.
            if(!success) {
                mProgressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Get all devices response.
     * We need to know which ones have geo device enabled.
     */
    IAsyncSSEResponseProcessor getAllDevicesResponse = new IAsyncSSEResponseProcessor() {

        @Override
        public void parseJsonResponseArray(JSONArray response) {

            // Each entry carries a uuid, an ownerId and a geoEnabled flag.
            for(int i=0; i<response.length(); i++) {

                try {
                    JSONObject jobj = response.getJSONObject(i);
                    String deviceId = jobj.getString("uuid");

                    GeoSmartDevice device = AppSingleton.getInstance().getSmartDevicesManager().getSmartDevice(deviceId);

                    // A local device is updated only when the server entry's owner matches its
                    // own.
                    if(device != null && device.getOwnerId().equals(jobj.getString("ownerId"))) {
                        device.setEnabled(jobj.getBoolean("geoEnabled"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Chains the status request for this geo location and stores it in mTask so Back and
            // Done can cancel it; the spinner stays visible until that request answers.
            mTask = HttpApi.getInstance().getGeoSmartDevicesForGeoLocation(mGeoLocation.getId(), getDevicesResponse);
        }

        @Override
        public void parseJsonResponseObject(JSONObject jsonObject) {

        }

        @Override
        public void onHttpSSEFailed(boolean unauthorized,int responseCode, String errorMessage, String description) {
            // A failure of the first request ends the chain, so no status request is made.
            mTask = null;

            mProgressBar.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseResult) {
            mTask = null;
            // On success the spinner stays visible, because the second request started in
            // parseJsonResponseArray hides it.
            if(!success) {
                mProgressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
