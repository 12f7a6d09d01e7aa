/*
 * Shows and edits a geofence for one base location: a map with the fence centre and radius, the
 * street address, and a list of summary rows for name, enabled devices, away and home modes, and
 * push devices. The location under edit is taken from the geo-location manager's editing slot, and
 * the setters here act on that object. Dragging the map stores new coordinates and starts a
 * reverse geocode that refills the address. Tapping the address row opens a search dialog, and its
 * pick moves the map. The header's right button creates the location, sends only its changed
 * fields, or skips the network, and the server replies lead on to the ready screen or close the
 * flow.
 */
package com.torvilor.android.geo.view;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.OnLocationsFetchedCallback;
import com.torvilor.android.geo.geocoder.Geocoder;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.geo.location.SimpleLocationListener;
import com.torvilor.android.geo.map.GeoMapWidget;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.geo.map.OnGeolocationCenterChanged;
import com.torvilor.android.geo.map.OnRadiusChangedListener;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.AutoHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for the header, the address row, the list, the map widget's centre, radius
 * and buttons, and the device location updates, so each user and location event of this screen
 * lands in a method below.
 */
public class GeoModeSummaryFragment extends CommonFlowBaseFragment implements View.OnClickListener, GeoAddressHintFragment.OnGeoHintSelectedListener, OnRadiusChangedListener, OnGeolocationCenterChanged, AdapterView.OnItemClickListener, GeoMapWidget.OnRadiusButtonClickListener, GeoMapWidget.OnCurrentLocationButtonClickListener, LocationUpdateListener {

    public static final String TAG = "com.torvilor.android.geo.view.GeoModeSummaryFragment";
    /**
     * True inside the setup wizard; it picks the right button label (done versus save) and decides
     * where back and a successful update lead.
     */
    boolean isWizard=false;
    /**
     * The base station or other location whose modes fill the away and home rows; resolved in
     * onCreate from whichever id key the arguments carry.
     */
    BaseLocation mBaseLocation;

    private GeoMapWidget mGeoMapWidget;
    private GeoLocation.GEOFENCE_RADIUS mRadius;
    private TextView mAddressText;
    private ProgressBar mProgressBarAddress;
    private View mAddressContainer;
    private AutoHeightListView mModesListView;
    /**
     * The object returned by the manager's editing slot; every setter below acts on it, and the
     * update request sends its changed fields.
     */
    private GeoLocation mGeoLocation;
    private EntryAdapter mEntryAdapter;
    /**
     * Summary rows in order: details header, name, device count, mode header, away, home,
     * notifications header, push device count, footer note.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private boolean isImperial = false;// imperial measurement settings
    /**
     * True when the editing location has no id yet, meaning Done must create it on the server
     * instead of updating it.
     */
    private boolean isNew = false;

    /**
     * Created in onCreateView, started in onResume and stopped in onPause; its fixes arrive in
     * onCurrentLocationUpdate.
     */
    private SimpleLocationListener mLocationListener = null;

    private EducationalLayerFragment mEducationalLayerFragment = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isImperial = AppSingleton.getInstance().isImperial();
        Bundle args = getArguments();
        // A base station id takes precedence over the other location id; if neither key is
        // present, mBaseLocation stays null.
        if (args != null) {
            if(getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if (getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }
            isWizard = args.getBoolean("com.torvilor.android.GEO_WIZARD", false);
        } else {
            // Without arguments there is nothing to edit, so the screen backs out at once.
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupHeader reads mGeoLocation, so it is assigned before the base view and its header
        // are built.
        mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
        mRadius = mGeoLocation.getRadiusEnum();
        isNew = mGeoLocation.getId() == null;

        // A new listener is made on each view creation, and this fragment registers itself to
        // receive its fixes.
        mLocationListener = new SimpleLocationListener(getActivity());
        mLocationListener.addLocationUpdateListener(this);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        mGeoMapWidget = view.findViewById(R.id.geo_map_widget);
        mGeoMapWidget.setGeolocationParameters(mGeoLocation.getLocation(), mGeoLocation.getRadiusEnum());
        mGeoMapWidget.setRadiusChangedListener(this);
        mGeoMapWidget.setGeolocationCenterChangedListener(this);
        mGeoMapWidget.setOnRadiusButtonClickListener(this);
        mGeoMapWidget.setOnCurrentLocationButtonClickListener(this);
        // The current-location button is shown only when a last known fix already exists;
        // onCurrentLocationUpdate checks this again as fixes arrive.
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);

        mProgressBarAddress = view.findViewById(R.id.progressBarAddress);
        mProgressBarAddress.getIndeterminateDrawable().setColorFilter(-16340658,
                PorterDuff.Mode.MULTIPLY);

        mAddressText = view.findViewById(R.id.textAddress);
        AppseeUtils.markViewAsSensitive(mAddressText);
        mAddressText.setText(mGeoLocation.getAddress());

        mAddressContainer = view.findViewById(R.id.addressContainer);
        mAddressContainer.setOnClickListener(this);

        // mItems is a field that outlives the view, so the clear below keeps a recreated view from
        // doubling the rows.
        mModesListView = view.findViewById(R.id.modesListView);

        // Rebuild the list items.
        mItems.clear();
        SectionItem si = new SectionItem(getString(R.string.geo_setup_summary_pg_subtitle_details).toUpperCase());
        mItems.add(si);

        Item item = new EntryItem(getString(R.string.geo_setup_label_device_location), mGeoLocation.getName());
        mItems.add(item);
        // Counts are shown in brackets; for example, three smart devices give (3).
        int deviceCount = mGeoLocation.getSmartDevices().size();
        Item item1 = new EntryItem(getString(R.string.geo_setup_enabled_devices_pg_title), "(" + deviceCount + ")");
        mItems.add(item1);

        SectionItem sectionItem2 = new SectionItem(getString(R.string.geo_setup_summary_pg_subtitle_select_mode).toUpperCase());
        mItems.add(sectionItem2);

        String awayModeId = mGeoLocation.getAwayMode();
        String homeModeId = mGeoLocation.getHomeMode();
        String awayModeName,homeModeName;
        // The literal id schedule means following the schedule rather than a concrete mode, so
        // there is no BaseMode to look up.
        if(awayModeId.equals("schedule"))
            awayModeName = getString(R.string.base_station_schedule_label_title);
        else {
            // When the stored away id names no mode on this base location, the armed mode is used,
            // then the active mode; the chosen id is written back into the editing location and
            // the right button is enabled so the correction can be saved.
            BaseMode baseLocationAwayMode = mBaseLocation.getMode(awayModeId);
            if(baseLocationAwayMode == null) {
                baseLocationAwayMode = mBaseLocation.getArmedMode();
                if (baseLocationAwayMode == null)
                    baseLocationAwayMode = mBaseLocation.getActiveMode();
                mGeoLocation.setAwayMode(baseLocationAwayMode.getModeId());
                bar.setRightEnabled(true);
            }
            awayModeName = baseLocationAwayMode.getModeName();
        }
        if(homeModeId.equals("schedule"))
            homeModeName = getString(R.string.base_station_schedule_label_title);
        else {
            // Same resolution for home, except that the first fallback is the disarmed mode.
            BaseMode baseLocationHomeMode = mBaseLocation.getMode(homeModeId);
            if(baseLocationHomeMode == null){
                baseLocationHomeMode = mBaseLocation.getDisarmedMode();
                if (baseLocationHomeMode==null)
                    baseLocationHomeMode = mBaseLocation.getActiveMode();
                mGeoLocation.setHomeMode(baseLocationHomeMode.getModeId());
                bar.setRightEnabled(true);
            }
            homeModeName = baseLocationHomeMode.getModeName();
        }
        item = new EntryItem(getString(R.string.geo_setup_away_mode_pg_title), awayModeName);
        mItems.add(item);
        item = new EntryItem(getString(R.string.geo_setup_home_mode_pg_title), homeModeName);
        mItems.add(item);

        SectionItem sectionItem3 = new SectionItem(getString(R.string.geo_setup_summary_pg_subtitle_notifications).toUpperCase());
        mItems.add(sectionItem3);

        item = new EntryItem(getString(R.string.mode_wiz_label_push_notification_title), "(" + mGeoLocation.getPushDevices().size() + ")");
        mItems.add(item);
        // A section item used as a footer note under the notifications row.
        SectionItem end = new SectionItem(getString(R.string.geo_setup_summary_pg_info_notifications_alerts_are_sent));
        mItems.add(end);

        // The adapter wraps mItems, so onItemClick resolves positions against the rows built
        // above, section rows included.
        mEntryAdapter = new EntryAdapter(getContext(), mItems);
        mModesListView.setAdapter(mEntryAdapter);
        mModesListView.setOnItemClickListener(this);

        // In landscape the map gets 65% of the screen height; for example, 1080 pixels gives
        // (int)(1080 * 0.65) = 702. The cast assumes the widget sits in a LinearLayout.
        if (AppSingleton.getInstance().isLandscape()) {
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mGeoMapWidget.getLayoutParams();
            layoutParams.height = (int) (metrics.heightPixels * 0.65);
            mGeoMapWidget.setLayoutParams(layoutParams);
        }
        return view;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // The base flow inflates this layout; the screen has no setup fields.
        return new SetupScreen(null, null, null, null,
                R.layout.geo_mode_summary_fragment, null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View layoutView) {
        // Nothing is set up when the layout lacks the header bar.
        View view = layoutView.findViewById(R.id.geo_test_bar);
        if(view == null)
            return;
        String left = getBackString();
        // The right button's label decides which branch of onTextCmdClick runs: Done in the
        // wizard, Save otherwise.
        String right = isWizard ? getDoneString() : getSaveString();
        bar.setup(view, new String[]{left, getString(R.string.geo_setup_summary_pg_title), right}, null, this);
        // Outside the wizard, Save starts disabled when the changed JSON is null, meaning no edits
        // yet; in the wizard, Done stays enabled.
        if(mGeoLocation.getChangedJSON() == null && !isWizard)
            bar.setRightEnabled(false);
    }

    @Override
    public void onTextCmdClick(String tag) {
        // The tag is compared with the label strings: back first, then done, then save.
        if (getBackString().equals(tag)) {
            // Outside the wizard, back discards the editing location and closes the whole flow;
            // inside it, back only returns to the previous step and keeps the edits.
            if (!isWizard) {
                AppSingleton.getInstance().getGeoLocationManager().removeEditingGeoLocation();
                ((MainScreenActivity) getActivity()).onGeoModeWizardFinished();
            } else {
                onBack();
            }
        } else if (getDoneString().equals(tag)) {
            // Done checks the shown address text while Save below checks the model's address; the
            // hint pick and the reverse geocode always set both together, so the two checks agree.
            if (!mAddressText.getText().toString().trim().isEmpty()) {
                // A new location is created in full; the response processor stops the wait dialog.
                if (isNew) {
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    HttpApi.getInstance().addGeoLocation(mGeoLocation, addLocationResponseProcessor);
                } else {
                    JSONObject changedJSON = mGeoLocation.getChangedJSON();
                    if (changedJSON != null) {
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                        HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), changedJSON, updateLocationResponseProcessor);
                    } else {
                        // An existing location with nothing changed needs no request and goes
                        // straight to the ready screen.
                        Bundle args = new Bundle(1);
                        // Any location that is not a base station is cast to the other location
                        // type to get its id; the same pattern repeats in every navigation below.
                        if(mBaseLocation instanceof BaseStation)
                            args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                        else
                            args.putString("com.torvilor.android.ARLO_LOCATION",((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                        startNextFragment(new SupportFragmentKlassBundle(args, GeoModeReadyFragment.class));
                    }
                }
            } else {
                // With an empty address the user is sent to the optional address screen, with the
                // wizard and finish flags both true.
                Bundle args = new Bundle(3);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                args.putBoolean("com.torvilor.android.GEO_WIZARD", true);
                args.putBoolean("com.torvilor.android.GEO_FINISH", true);
                startNextFragment(new SupportFragmentKlassBundle(args, GeoOptionalAddressLocationFragment.class));
            }
        } else if (getSaveString().equals(tag)) {
            // Save is reached only outside the wizard, so the location already has an id to
            // update.
            if (!mGeoLocation.getAddress().trim().isEmpty()) {
                JSONObject changedJSON = mGeoLocation.getChangedJSON();
                if (changedJSON != null) {
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), changedJSON, updateLocationResponseProcessor);
                } else {
                    // Nothing changed, so Save just goes back.
                    onBack();
                }
            } else {
                Bundle args = new Bundle(3);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                // Same detour as Done without an address, but with the wizard flag false.
                args.putBoolean("com.torvilor.android.GEO_WIZARD", false);
                args.putBoolean("com.torvilor.android.GEO_FINISH", true);
                startNextFragment(new SupportFragmentKlassBundle(args, GeoOptionalAddressLocationFragment.class));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle calls are forwarded to the map widget, as are pause, destroy and low memory
        // below; the null check covers calls made before a view exists.
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onResume();
        }
        // Starts location fixes; paired with stop in onPause.
        mLocationListener.start();
        isVisible();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.addressContainer) {
            // The dialog is seeded with the shown text, or with null when getText() equals the
            // enter-your-address prompt string.
            GeoAddressHintFragment geoAddressHintFragment = GeoAddressHintFragment.newInstance(!mAddressText.getText().equals(getString(R.string.geo_setup_geofencing_pg_label_enter_your_address))
                    ? mAddressText.getText().toString() : null);
            geoAddressHintFragment.setOnGeoHintSelectedListener(this);
            geoAddressHintFragment.show(getFragmentManager(), "HINT");
        }
    }

    @Override
    public void onGeoHintSelected(GeocodingLocation geocodingLocation) {
        KeyboardUtils.hideSoftKeyboard(getActivity());
        // Ending the loading state hides the spinner and enables the right button, so the picked
        // address can be saved.
        setAddressLoading(false);
        mAddressText.setText(geocodingLocation.getAddress());
        // Model and text get the same address, which keeps the Done and Save checks consistent.
        mGeoLocation.setAddress(geocodingLocation.getAddress());
        mGeoLocation.setLatitude(geocodingLocation.getLocation().getLocationWGS84().getLatitude());
        mGeoLocation.setLongitude(geocodingLocation.getLocation().getLocationWGS84().getLongitude());
        // Recentres the map on the chosen address and keeps the location's current radius.
        mGeoMapWidget.setGeolocationParameters(geocodingLocation.getLocation(), mGeoLocation.getRadiusEnum());
    }

    /**
     * While loading, the right button is disabled so nothing is sent during the lookup; ending it
     * enables the button whatever its earlier state.
     */
    private void setAddressLoading(boolean isLoading) {
        bar.setRightEnabled(!isLoading);
        mAddressText.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        mProgressBarAddress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    /**
     * Handles the create request for a new location; the wait dialog started before the request is
     * stopped on the failure path and in both branches of onHttpFinished.
     */
    IAsyncSSEResponseProcessor addLocationResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpSSEFailed(boolean success, int respcode, String respDetail, String respMessage) {
            AppSingleton.getInstance().stopWaitDialog();
            String errorMessage = getString(R.string.geo_setup_location_address_pg_error_adding_location);
            // The server's detail is preferred over the generic message when present.
            VuezoneModel.reportUIError(null, respDetail != null ? respDetail : errorMessage);
        }

        @Override
        public void onHttpFinished(final boolean success, final int respcode, final String respDetail) {
            AppSingleton.getInstance().stopWaitDialog();
            if (success) {
                // The reply detail is handed to the manager to store the saved location before
                // moving on to the ready screen.
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(respDetail);
                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION",((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                startNextFragment(new SupportFragmentKlassBundle(args, GeoModeReadyFragment.class));
            } else {
                String errorMessage = getString(R.string.geo_setup_location_address_pg_error_adding_location);
                VuezoneModel.reportUIError(null, respDetail != null ? respDetail : errorMessage);
            }
        }

        // Left empty; this screen acts only through onHttpFinished and onHttpSSEFailed.
        @Override
        public void parseJsonResponseArray(JSONArray json) {
            // Do nothing
        }

        @Override
        public void parseJsonResponseObject(JSONObject json) {
            // Do nothing
        }
    };

    /**
     * Handles updates of an existing location that send only the changed fields.
     */
    IAsyncResponseProcessor updateLocationResponseProcessor = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int respcode, final String respDetail) {
            if (success) {
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(respDetail);
                // After saving, the active automations are fetched, and only then is the wait
                // dialog stopped and the screen left; that call's own result is not checked, so
                // navigation happens either way.
                HttpApi.getInstance().getArloActiveAutomations((success1, respCode1, respDetail1) -> {
                    AppSingleton.getInstance().stopWaitDialog();
                    final android.app.Activity activity = getActivity();
                    // The fragment may be detached by the time the reply arrives, and then there
                    // is nothing to navigate.
                    if (activity == null) {
                        return;
                    }
                    // Navigation is posted to the UI thread rather than run inside the callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The wizard continues to the ready screen; editing mode closes the
                            // flow.
                            if (isWizard) {
                                Bundle args = new Bundle(1);
                                if(mBaseLocation instanceof BaseStation)
                                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                                else
                                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                                startNextFragment(new SupportFragmentKlassBundle(args, GeoModeReadyFragment.class));
                            } else {
                                ((MainScreenActivity) activity).onGeoModeWizardFinished();
                            }
                        }
                    });
                });
            } else {
                AppSingleton.getInstance().stopWaitDialog();
                // Message precedence is no connectivity, then the server's detail, then the
                // generic update error; for example, being offline with a detail present still
                // shows the no-internet text.
                String errorMessage = getString(R.string.geo_setup_location_address_pg_error_updating_location);
                if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()) {
                    errorMessage = getString(R.string.error_no_internet_connection);
                } else if (respDetail != null) {
                    errorMessage = respDetail;
                }
                VuezoneModel.reportUIError(null, errorMessage);
            }
        }
    };




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight onto mItems; section rows are not EntryItem and are ignored.
        Item item = mEntryAdapter.getItem(position);
        if (item instanceof EntryItem) {
            EntryItem entryItem = (EntryItem) item;
            // Rows are told apart by their title strings, matched against the same resources used
            // to build them, so titles must stay distinct, and any change there must be mirrored
            // here.
            if (entryItem.getTitle().equals(getString(R.string.geo_setup_home_mode_pg_title))) {
                Bundle args = new Bundle(3);
                args.putBoolean("com.torvilor.android.GEO_WIZARD", false);
                // The home flag tells the mode picker which of the two modes it edits; the away
                // branch below passes false.
                args.putBoolean("com.torvilor.android.GEO_HOME",true);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                startNextFragment(new SupportFragmentKlassBundle(args, GeoSelectModeFragment.class));
            } else if (entryItem.getTitle().equals(getString(R.string.geo_setup_away_mode_pg_title))) {
                Bundle args = new Bundle(3);
                args.putBoolean("com.torvilor.android.GEO_WIZARD", false);
                args.putBoolean("com.torvilor.android.GEO_HOME",false);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                startNextFragment(new SupportFragmentKlassBundle(args, GeoSelectModeFragment.class));
            } else if (entryItem.getTitle().equals(getString(R.string.geo_setup_enabled_devices_pg_title))) {
                // The remaining rows open their detail screens with only the location id.
                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                startNextFragment(new SupportFragmentKlassBundle(args, GeoSmartDevicesFragment.class));
            } else if (entryItem.getTitle().equals(getString(R.string.geo_setup_label_device_location))) {
                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                startNextFragment(new SupportFragmentKlassBundle(args, GeoNameLocationFragment.class));
            } else if (entryItem.getTitle().equals(getString(R.string.mode_wiz_label_push_notification_title))) {
                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation)
                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                else
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                startNextFragment(new SupportFragmentKlassBundle(args, GeoPushDevicesFragment.class));
            }
        }
    }

    /**
     * Reverse geocodes a point; the first result's address, or an empty string when there is none,
     * goes into both the model and the text, and then loading ends.
     */
    private void fetchLocationsForLatLng(Location location) {
        Geocoder.getInstance().fetchLocationsForLocation(location, new OnLocationsFetchedCallback() {
            @Override
            public void onLocationsFetched(List<GeocodingLocation> locations) {
                // An empty result clears the address, which sends a later Done or Save to the
                // optional address screen.
                if (!locations.isEmpty()) {
                    mGeoLocation.setAddress(locations.get(0).getAddress());
                    mAddressText.setText(locations.get(0).getAddress());
                } else {
                    mGeoLocation.setAddress("");
                    mAddressText.setText("");
                }
                setAddressLoading(false);
            }
        });
    }

    @Override
    public void onGeolocationCenterChanged(Location location) {
        // Coordinates are stored at once, while the address follows asynchronously; the right
        // button stays disabled in between.
        mGeoLocation.setLatitude(location.getLocationWGS84().getLatitude());
        mGeoLocation.setLongitude(location.getLocationWGS84().getLongitude());
        setAddressLoading(true);
        fetchLocationsForLatLng(location);
    }

    @Override
    public void onRadiusChanged(GeoLocation.GEOFENCE_RADIUS radius) {
        // A radius change counts as an edit, so the right button is enabled.
        mGeoLocation.setRadiusEnum(radius);
        bar.setRightEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onPause();
        }
        // Stops the fixes started in onResume.
        mLocationListener.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGeoMapWidget != null) {
            // Map teardown is tied to the view rather than the fragment, matching where the widget
            // is created.
            mGeoMapWidget.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onLowMemory();
        }
    }

    @Override
    public void onRadiusButtonClick(double radius) {
        // The dialog is seeded with the current radius and reports the entered value to the map
        // widget, not to this fragment.
        GeoNewRadiusFragment radiusFragment = GeoNewRadiusFragment.newInstance(radius);
        radiusFragment.setOnRadiusEnteredListener(mGeoMapWidget);
        radiusFragment.show(getFragmentManager(), "RADIUS");
    }

    @Override
    public void onCurrentLocationButtonClick() {
        // The button is visible only when a last known fix exists, as set in onCreateView and
        // onCurrentLocationUpdate.
        mGeoMapWidget.showLocation(mLocationListener.getLastKnownLocation());
    }

    @Override
    public void onCurrentLocationUpdate(Location location) {
        // Each fix checks the button's visibility again and moves the my-location marker.
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);
        mGeoMapWidget.setMyLocation(location);
    }
}
