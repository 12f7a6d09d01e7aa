/*
 * Lets the user pick the time zone of one base station or bridge, chosen by a device id passed in
 * the fragment arguments. The time zone list comes from the model's cache, or from an asynchronous
 * parse that calls back into this fragment and is posted to the UI thread. Tapping a row sends the
 * new zone to the server through a callback object that updates the local device model on success.
 * While the fragment is resumed it also listens for data model changes, and it leaves the screen
 * when its base station reports online or offline.
 */
package com.torvilor.android.settings;

import android.app.Activity;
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
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exactly one of mBaseStation or mBridgeInfo is set by onCreate, and every later branch checks the
 * base station first.
 */
public class SettingsTimeZoneFragment extends SettingsBaseFragment implements TimeZoneUtils.OnNetgearTimeZonesParsed, DataModelEventClassListener {

    public static final String TAG = SettingsTimeZoneFragment.class.getName();

    private ListView mTimeZoneListView;
    private BaseStation mBaseStation;
    private TimeZoneAdapter mAdapter;
    private View mErrorView;
    private View mProgressBar;
    private BridgeInfo mBridgeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        AppSingleton.getInstance().sendViewGA("DeviceSettings_TimeZone");

        // A missing arguments bundle makes getArguments() return null, so the call throws, the
        // catch logs it and the screen is closed the same way as when both keys are absent.
        try {
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null)
            {
                mBaseStation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            }
            else if (getArguments().getString("com.torvilor.android.BRIDGE") != null)
            {
                mBridgeInfo = DeviceUtils.getInstance().getBridge(getArguments().getString("com.torvilor.android.BRIDGE"));
            }
            else {
                Log.e(TAG_LOG, "Missing arguments to this fragment!");
                onBack();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when getting BS or Bridge. Message: " + e.getMessage());
            onBack();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTimeZoneListView = (ListView) view.findViewById(R.id.time_zone_list_view);
        mErrorView = view.findViewById(R.id.time_zone_error);
        mProgressBar = view.findViewById(R.id.time_zone_progress_bar);

        // Async call to get all timezones details and init list view
        List<NetgearTimeZone> netgearTimeZoneList = VuezoneModel.getTimeZones();
        // A null cached list means the zones are not loaded yet, so the progress bar stays up
        // until onNetgearTimeZonesParsed or onNetgearTimeZonesParseFailed runs.
        if (netgearTimeZoneList == null) {
            TimeZoneUtils.asyncGetNetgearTimeZones(this);
        } else {
            initTimeZoneListView(netgearTimeZoneList);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so model changes that
        // happen while the fragment is paused are never seen here.
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied, so the base fragment inflates settings_timezone and there
        // are no setup fields.
        return new SetupScreen(null,
                null,
                null,
                null,
                R.layout.settings_timezone,
                null,
                new SetupField[] {} );
    }

    @Override
    public void setupHeader(View root)
    {
        View barView = root.findViewById(R.id.settings_bar_location);
        if (barView==null)
            return;

        // The titles are the back label, the screen title and null, so the bar has no right-hand
        // command, and onTextCmdClick handles only back.
        String[] titles = new String[] {
                this.getBackString(),
                this.getResourceString(R.string.base_station_settings_label_time_zone),
                null
        };
        bar.setup(barView,titles,null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        if (getBackString().equals(cmd)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_TimeZone",
                    "Cancel", null);
            onBack();
        }
    }

    private void updateTimezone() {
        // The selected zone is read before the request and captured as final, so every callback
        // applies the same zone even if the selection changes meanwhile.
        final NetgearTimeZone timeZone = mAdapter.getSelectedTimeZone();
        try {

            AppSingleton.getInstance().startWaitDialog(getActivity());
            final IAsyncSSEResponseProcessor done = new IAsyncSSEResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int status, String message)
                {
                    AppSingleton.getInstance().stopWaitDialog();
                    if (success) {
                        // Set timeZone for BaseStation
                        if (mBaseStation != null) {
                            mBaseStation.setNetgearTimeZone(timeZone);
                        } else if (mBridgeInfo != null) {
                            mBridgeInfo.setOlsonTimeZone(timeZone.getLocation());
                        }
                    } else {
                        if (message == null)
                            message = AppSingleton.getInstance().getString(R.string.error_operation_failed);
                        VuezoneModel.reportUIError(null, message);
                    }
                }

                @Override
                public void parseJsonResponseObject(JSONObject jsonObject)
                {
                    // For a base station the response's "properties" object is applied to the
                    // station and to each camera whose parent id is the station, so they all pick
                    // up the new zone. A parse error is only printed, and the time zone changed
                    // flag below is still set.
                    if (mBaseStation != null) {
                        try {
                            // Parse properties from http response and update timezones for basestation and cameras
                            jsonObject = jsonObject.getJSONObject("properties");
                            if (jsonObject != null) {
                                mBaseStation.parsePropertiesJsonObject(jsonObject);
                                List<CameraInfo> cameras = DeviceUtils.getInstance().getDevicesByParentId(mBaseStation.getDeviceId(), CameraInfo.class);
                                for (CameraInfo camera : cameras) {
                                    camera.parsePropertiesJsonObject(jsonObject);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mBridgeInfo != null) {
                        // Set timeZone for bridge
                        mBridgeInfo.setOlsonTimeZone(timeZone.getLocation());

                    }
                    // The app-wide flag is set whenever an object response arrives, for base
                    // stations and bridges alike.
                    AppSingleton.getInstance().setTimezoneChanged(true);
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray)
                {
                    AppSingleton.getInstance().stopWaitDialog();
                }

                @Override
                public void onHttpSSEFailed(boolean success, int rc, String error, String ctx)
                {
                    // A null error falls back to the generic "operation failed" string before it
                    // is reported.
                    AppSingleton.getInstance().stopWaitDialog();
                    if (error == null)
                        error = AppSingleton.getInstance().getString(R.string.error_operation_failed);
                    VuezoneModel.reportUIError(null, error);
                }
            };

            if (mBaseStation != null) {
                HttpApi.getInstance().setTimezoneBS(mBaseStation, timeZone, done);
            } else if (mBridgeInfo != null) {
                HttpApi.getInstance().setTimezoneBS(mBridgeInfo, timeZone, done);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initTimeZoneListView (final List<NetgearTimeZone> netgearTimeZones) {
        if(!isVisible() && getActivity() == null) {
            return;
        }
        mAdapter = new TimeZoneAdapter(getContext(), R.layout.settings_timezone_item, netgearTimeZones);
        mTimeZoneListView.setAdapter(mAdapter);
        mTimeZoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the row, updating the adapter's index and redrawing come before the
                // request, so the checked row changes at once, even if the update later fails.
                if (position >= 0) {
                    mTimeZoneListView.setSelection(position);
                    mAdapter.setSelectedIndex(position);
                    mAdapter.notifyDataSetChanged();
                    updateTimezone();
                }
            }
        });

        // get position of preselected timeZone to scroll to it
        String bsTimeZoneLocation;
        // The current zone comes from the station's time zone location or the bridge's Olson id.
        // With neither device the method returns early and the progress bar is never hidden.
        if (mBaseStation != null) {
            bsTimeZoneLocation = mBaseStation.getNetgearTimeZone().getLocation();
        } else if (mBridgeInfo != null) {
            bsTimeZoneLocation = mBridgeInfo.getOlsonTimeZone();
        } else {
            Log.e(TAG, "Location is null!");
            return;
        }

        int timeZoneIndex = -1;
        if (bsTimeZoneLocation != null){
            // we need to cut off continent name and slash
            bsTimeZoneLocation = bsTimeZoneLocation.substring(bsTimeZoneLocation.indexOf('/') + 1);
            timeZoneIndex = TimeZoneUtils.findNetgearTimeZoneIndexContains(bsTimeZoneLocation);
        }

        mProgressBar.setVisibility(View.GONE);
        mTimeZoneListView.setVisibility(View.VISIBLE);
        // An index of -1 means no match, so the list is shown with nothing preselected and no
        // scrolling.
        if (timeZoneIndex > -1) {
            mTimeZoneListView.setSelection(timeZoneIndex);
            mAdapter.setSelectedIndex(timeZoneIndex);
            mTimeZoneListView.smoothScrollToPosition(timeZoneIndex);
        }
    }

    @Override
    public void onNetgearTimeZonesParsed(final List<NetgearTimeZone> netgearTimeZones) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The parse result may arrive on another thread, so the list is built on the UI thread. If
        // the fragment is already detached, the result is dropped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initTimeZoneListView(netgearTimeZones);
            }
        });
    }

    @Override
    public void onNetgearTimeZonesParseFailed(final String errorMsg) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure the progress bar is swapped for the error view, and the list stays
                // hidden.
                mProgressBar.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void handleDataModelChange(EventObject event) {
        DataModelEventClass model = (DataModelEventClass) event;
        // An empty device id counts as a change for any base station. Bridges never match this,
        // because mBaseStation is null for them.
        if (model.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE &&
                mBaseStation!=null &&
                (model.getDeviceID().isEmpty() || model.getDeviceID().equals(mBaseStation.getDeviceId())) &&
                (mBaseStation.getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.offline
                        || mBaseStation.getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online))
        {

            onBack();
        }
    }
}
