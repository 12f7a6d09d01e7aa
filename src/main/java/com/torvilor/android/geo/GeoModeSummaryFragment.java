/*
 * Shows and edits one geofenced location for a base location. The screen has a map for the centre
 * and radius, an address line, and a list of entries that each open another setup screen.
 * onCreateView takes the location being edited from the geo-location manager, and the map,
 * address-hint and list callbacks write their changes into that same object. Moving the map centre
 * starts a reverse geocode, and only the newest lookup may fill the address. The header's right
 * button adds the location when it has no id, updates it when it has changed fields, or navigates
 * on without a request. The two response processors then save the result and navigate.
 */
package com.torvilor.android.geo;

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

import com.appsee.Appsee;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.map.GeoMapWidget;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.geo.map.OnGeolocationCenterChanged;
import com.torvilor.android.geo.map.OnRadiusChangedListener;
import com.torvilor.android.geo.map.SimpleLocationListener;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.AutoHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own listener for address clicks, hint choices, map radius and centre
 * changes, list taps, the map's radius and current-location buttons, and device location updates,
 * so every edit flows through the methods below.
 */
public class GeoModeSummaryFragment extends SetupBaseFragment implements View.OnClickListener,
        GeoAddressHintFragment.OnGeoHintSelectedListener, OnRadiusChangedListener, OnGeolocationCenterChanged,
        AdapterView.OnItemClickListener, GeoMapWidget.OnRadiusButtonClickListener,
        GeoMapWidget.OnCurrentLocationButtonClickListener, LocationUpdateListener {
    public static final String TAG = GeoModeSummaryFragment.class.getName();
    private GeoMapWidget mGeoMapWidget;
    private TextView mAddressText;
    private View mAddressContainer;
    /**
     * Location under edit, fetched again from the geo-location manager on every onCreateView; each
     * edit made on this screen is written into it, and it is the object sent to the server.
     */
    private GeoLocation mGeoLocation;
    /**
     * Radius as read when the view was built; onRadiusChanged writes new radii into mGeoLocation,
     * not into this field.
     */
    private GeoLocation.GEOFENCE_RADIUS mRadius;
    private ProgressBar mProgressBarAddress;
    private AutoHeightListView mModesListView;
    /**
     * Taken from the GEO_WIZARD argument; it chooses the Done or Save header label, the Back
     * behaviour and where a successful update navigates.
     */
    private boolean isWizard = false;
    /**
     * Resolved from the arguments in onCreate; all navigation code treats any value that is not a
     * BaseStation as an ArloLocation and casts it.
     */
    private BaseLocation mBaseLocation;
    /**
     * Rows of the list, rebuilt from scratch in onCreateView so that values changed on sub-screens
     * appear when the view is recreated.
     */
    private ArrayList<Item> mItems = new ArrayList<>();

    private EntryAdapter mEntryAdapter;
    private boolean isImperial = false;
    /**
     * True when the edited location has no id yet, which makes Done send an add request instead of
     * an update.
     */
    private boolean isNew = false;
    private EducationalLayerFragment mEducationalLayerFragment = null;

    private SimpleLocationListener mLocationListener;
    /**
     * Most recent location handed to the geocoder; replies for any earlier location are ignored.
     */
    private Location mPendingLookupLocation;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        isImperial = AppSingleton.getInstance().isImperial();
        Bundle arguments = getArguments();

        if(arguments != null){
            // The BASESTATION key is checked first, so it wins when both keys are present; with
            // neither, mBaseLocation stays null.
            if(getArguments().getString("com.torvilor.android.BASESTATION") != null){
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            }else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null){
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }

            isWizard = arguments.getBoolean("com.torvilor.android.GEO_WIZARD", false);
        }else{
            // Without arguments there is no base location to show, so the screen is popped at
            // once.
            activityMain.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read here rather than in onCreate so that a view rebuilt after a sub-screen sees that
        // screen's edits; isNew follows from whether the server has assigned an id.
        mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
        mRadius = mGeoLocation.getRadiusEnum();
        isNew = mGeoLocation.getId() == null;

        // A fresh listener per view; it is started in onResume and stopped in onPause, and this
        // fragment receives its updates through onCurrentLocationUpdate.
        mLocationListener = new SimpleLocationListener(getActivity());
        mLocationListener.addLocationUpdateListener(this);

        // The ids looked up below are expected in the geo_mode_summary_fragment layout named by
        // getSetupScreen.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mGeoMapWidget = (GeoMapWidget) v.findViewById(R.id.geo_map_widget);
        mGeoMapWidget.setGeolocationParameters(mGeoLocation.getLocation(), mGeoLocation.getRadiusEnum());
        mGeoMapWidget.setRadiusChangedListener(this);
        mGeoMapWidget.setGeolocationCenterChangedListener(this);
        mGeoMapWidget.setOnRadiusButtonClickListener(this);
        mGeoMapWidget.setOnCurrentLocationButtonClickListener(this);
        // The current-location button stays hidden until a last known location exists;
        // onCurrentLocationUpdate re-evaluates this.
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);

        mProgressBarAddress = (ProgressBar) v.findViewById(R.id.progressBarAddress);
        // Tints the indeterminate spinner with a fixed opaque colour, multiplied over the
        // drawable's own pixels.
        mProgressBarAddress.getIndeterminateDrawable().setColorFilter(0xFF06A94E, PorterDuff.Mode.MULTIPLY);
        mAddressText = (TextView) v.findViewById(R.id.textAddress);
        Appsee.markViewAsSensitive(mAddressText);
        mAddressText.setText(mGeoLocation.getAddress());

        mAddressContainer = v.findViewById(R.id.addressContainer);
        mAddressContainer.setOnClickListener(this);

        mModesListView = (AutoHeightListView) v.findViewById(R.id.modesListView);
        // Without this clear, each recreation of the view would append a second copy of every row.
        mItems.clear();

        // Row order is details header, name, device count, mode header, away, home, notifications
        // header, push count, info text; onItemClick matches rows by title, not by position, so
        // reordering is safe for it.
        SectionItem sectionItem = new SectionItem(getString(R.string.geo_setup_summary_pg_subtitle_details).toUpperCase());
        mItems.add(sectionItem);

        EntryItem entryItemCameraLocation = new EntryItem(getString(R.string.geo_setup_summary_pg_label_camera_location), mGeoLocation.getName());
        mItems.add(entryItemCameraLocation);

        int devicesCount = mGeoLocation.getSmartDevices().size();


        // Shows only the count in parentheses, for example "(3)" for three smart devices.
        EntryItem entryItemDevices = new EntryItem (getString(R.string.geo_setup_enabled_devices_pg_title), "(" + devicesCount + ")");
        mItems.add(entryItemDevices);

        SectionItem sectionItem1 = new SectionItem(getString(R.string.geo_setup_summary_pg_subtitle_select_mode).toUpperCase());
        mItems.add(sectionItem1);

        // The value "schedule" is a special id shown with the schedule label; any other id is
        // looked up among the base location's modes.
        String awayModeId = mGeoLocation.getAwayMode();
        String homeModeId = mGeoLocation.getHomeMode();

        String awayMode;
        if (awayModeId.equals("schedule")) {
            awayMode = getString(R.string.base_station_schedule_label_title);
        }else{
            // If the stored away mode no longer exists, the armed mode is used, or the active mode
            // when there is no armed mode. The choice is written back into the model and the save
            // button is enabled so that it can be persisted.
            BaseMode mode = mBaseLocation.getMode(awayModeId);
            if(mode == null ){
                mode = mBaseLocation.getArmedMode();
                if (mode == null) {
                    mode = mBaseLocation.getActiveMode();
                }

                mGeoLocation.setAwayMode(mode.getModeId());

                bar.setRightEnabled(true);
            }
            awayMode = mode.getModeName();
        }

        String homeMode;
        if (homeModeId.equals("schedule")) {
            homeMode = getString(R.string.base_station_schedule_label_title);
        }else{
            // Same fallback as for away, except the disarmed mode is preferred before the active
            // mode.
            BaseMode mode = mBaseLocation.getMode(homeModeId);
            if(mode == null ){
                mode = mBaseLocation.getDisarmedMode();
                if (mode == null) {
                    mode = mBaseLocation.getActiveMode();
                }

                mGeoLocation.setHomeMode(mode.getModeId());
                bar.setRightEnabled(true);
            }
            homeMode = mode.getModeName();
        }

        EntryItem entryItemAway = new EntryItem(getString(R.string.geo_setup_away_mode_pg_title), awayMode);
        mItems.add(entryItemAway);
        EntryItem entryItemHome = new EntryItem(getString(R.string.geo_setup_home_mode_pg_title), homeMode);
        mItems.add(entryItemHome);

        SectionItem sectionPushItem = new SectionItem(getString(R.string.geo_setup_summary_pg_subtitle_notifications).toUpperCase());
        mItems.add(sectionPushItem);

        EntryItem entryPushItem = new EntryItem(getString(R.string.mode_wiz_label_push_notification_title),
                "(" + mGeoLocation.getPushDevices().size() + ")");
        mItems.add(entryPushItem);

        SectionItem sectionPushDescriptionItem = new SectionItem(getString(R.string.geo_setup_summary_pg_info_notifications_alerts_are_sent));
        mItems.add(sectionPushDescriptionItem);

        mEntryAdapter = new EntryAdapter(activityMain, mItems);
        mModesListView.setAdapter(mEntryAdapter);
        mModesListView.setOnItemClickListener(this);

        // In landscape the map is sized to 65% of the screen height, for example 1080 px tall
        // gives 702 px.
        if (AppSingleton.getInstance().isLandscape()) {
            DisplayMetrics displayMetrics = activityMain.getResources().getDisplayMetrics();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGeoMapWidget.getLayoutParams();
            params.height = (int) (displayMetrics.heightPixels * 0.65);
            mGeoMapWidget.setLayoutParams(params);
        }


        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {

        // Only the layout id is supplied; the screen has no setup fields, because all editing
        // happens through the map and the list.
        return new SetupScreen(null,null, null,null,R.layout.geo_mode_summary_fragment,null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {

        // The header is built only when the layout contains the bar view; its right label is Done
        // in the wizard and Save otherwise.
        View view = v.findViewById(R.id.geo_test_bar);
        if(view != null){
            bar.setup(view, new String[]{getBackString(), getString(R.string.geo_setup_summary_pg_title), isWizard ? getDoneString() : getSaveString() }, null, this);

            // Outside the wizard, with no changed fields, there is nothing to save, so Save starts
            // disabled until a radius, mode fallback or address load enables it.
            if (mGeoLocation.getChangedJSON() == null && !isWizard) {
                bar.setRightEnabled(false);
            }
        }
    }

    @Override
    public void onTextCmdClick(String text) {

        // Commands are told apart by comparing the label text. Back outside the wizard discards
        // the editing location and leaves the geo flow; inside the wizard it only returns to the
        // previous step.
        if(getBackString().equals(text)){
            if(!isWizard){
                AppSingleton.getInstance().getGeoLocationManager().removeEditingGeoLocation();
                activityMain.onGeoModeWizardFinished();
            }else
                activityMain.onBackPressed();
        }else if (getDoneString().equals(text)){
            // The Done path tests the address as displayed, while the Save path below tests the
            // model's address. A blank address sends the user to the optional address screen with
            // GEO_FINISH set, instead of saving.
            String address = mAddressText.getText().toString();
            if(!address.trim().isEmpty()) {
                // A new location is added with a wait dialog up; an existing one is updated only
                // when it has changed fields, otherwise the flow moves straight to the ready
                // screen.
                if (isNew) {
                    AppSingleton.getInstance().startWaitDialog(activityMain);
                    HttpApi.getInstance().addGeoLocation(mGeoLocation, addLocationResponseProcessor);
                } else {
                    JSONObject json = mGeoLocation.getChangedJSON();
                    if (json != null) {
                        AppSingleton.getInstance().startWaitDialog(activityMain);
                        HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), json, updateLocationResponseProcessor);
                    }else{
                        Bundle args = new Bundle(1);
                        if(mBaseLocation instanceof BaseStation){
                            args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                        }else{
                            args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                        }
                        SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args,GeoModeReadyFragment.class);
                        activityMain.nextFragment(skb);
                    }
                }
            }else{
                Bundle args = new Bundle(3);

                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }

                args.putBoolean("com.torvilor.android.GEO_WIZARD", true);
                args.putBoolean("com.torvilor.android.GEO_FINISH", true);
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args,GeoOptionalAddressLocationFragment.class);
                activityMain.nextFragment(skb);
            }
        }else if (getSaveString().equals(text)) {
            // Save updates only when something changed; with no changes it simply goes back.
            if(!mGeoLocation.getAddress().trim().isEmpty()) {
                JSONObject json = mGeoLocation.getChangedJSON();
                if (json != null) {
                    AppSingleton.getInstance().startWaitDialog(activityMain);
                    HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), json, updateLocationResponseProcessor);
                } else {
                    activityMain.onBackPressed();
                }
            }else{
                Bundle args = new Bundle(3);

                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }

                // Same address detour as for Done, but marked as not being in the wizard.
                args.putBoolean("com.torvilor.android.GEO_WIZARD", false);
                args.putBoolean("com.torvilor.android.GEO_FINISH", true);
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args,GeoOptionalAddressLocationFragment.class);
                activityMain.nextFragment(skb);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onResume();
        }

        // Pairs with the stop in onPause, so location updates arrive only while the fragment is
        // resumed.
        mLocationListener.start();

        if (isVisible()){
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only logs; the view is not rebuilt here.
        Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.addressContainer:{
                String address = null;
                // While the field still shows the placeholder prompt, the hint dialog opens with a
                // null address instead of the prompt text.
                if(!mAddressText.getText().equals(getString(R.string.geo_setup_geofencing_pg_label_enter_your_address))){
                    address = mAddressText.getText().toString();
                }

                GeoAddressHintFragment hintFragment = GeoAddressHintFragment.newInstance(address);
                hintFragment.setOnGeoHintSelectedListener(this);
                hintFragment.show(getFragmentManager(), "HINT");

                break;
            }
        }
    }

    @Override
    public void onGeoHintSelected(GeocodingLocation hintLocation) {
        // Ends any pending loading state, which also re-enables the right header button, then
        // copies the chosen address and WGS84 coordinates into the model.
        AppSingleton.getInstance().hideSoftKeyboard(activityMain);
        setAddressLoading(false);
        mAddressText.setText(hintLocation.getAddress());

        mGeoLocation.setAddress(hintLocation.getAddress());
        mGeoLocation.setLatitude(hintLocation.getLocation().getLocationWGS84().getLatitude());
        mGeoLocation.setLongitude(hintLocation.getLocation().getLocationWGS84().getLongitude());

        // Recentres the map on the chosen place with the radius currently stored in the model.
        mGeoMapWidget.setGeolocationParameters(hintLocation.getLocation(), mGeoLocation.getRadiusEnum());
    }

    /**
     * While an address is loading, the right button is disabled so a stale or empty address cannot
     * be saved; the text and the spinner swap visibility.
     */
    private void setAddressLoading(boolean loading){
        bar.setRightEnabled(!loading);
        mAddressText.setVisibility(loading ? View.GONE : View.VISIBLE);
        mProgressBarAddress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only EntryItem rows react, and section rows are ignored; each title opens its own
        // sub-screen, passing the same base-location key that onCreate reads.
        Item item = mEntryAdapter.getItem(position);
        if (item instanceof EntryItem) {
            EntryItem entryItem = (EntryItem) item;

            if (entryItem.getTitle().equals(getString(R.string.geo_setup_home_mode_pg_title))) {
                // Home and away both open GeoSelectModeFragment, and GEO_HOME true or false tells
                // it which mode is being chosen.
                Bundle args = new Bundle(3);
                args.putBoolean("com.torvilor.android.GEO_WIZARD", false);
                args.putBoolean("com.torvilor.android.GEO_HOME", true);
                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoSelectModeFragment.class);
                activityMain.nextFragment(skb);

            }else if (entryItem.getTitle().equals(getString(R.string.geo_setup_away_mode_pg_title))) {
                Bundle args = new Bundle(3);
                args.putBoolean("com.torvilor.android.GEO_WIZARD", false);
                args.putBoolean("com.torvilor.android.GEO_HOME", false);
                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoSelectModeFragment.class);
                activityMain.nextFragment(skb);

            }else if (entryItem.getTitle().equals(getString(R.string.geo_setup_enabled_devices_pg_title))) {
                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoSmartDevicesFragment.class);
                activityMain.nextFragment(skb);

            }else if (entryItem.getTitle().equals(getString(R.string.geo_setup_summary_pg_label_camera_location))) {
                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoNameLocationFragment.class);
                activityMain.nextFragment(skb);

            }else if (entryItem.getTitle().equals(getString(R.string.mode_wiz_label_push_notification_title))) {
                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoPushDevicesFragment.class);
                activityMain.nextFragment(skb);
            }
        }
    }

    /**
     * Lookups can overlap while the map is dragged, so each reply is compared by reference with
     * the latest request. For example, if A is sent and then B, a late reply for A is dropped
     * because mPendingLookupLocation is now B.
     */
    private void fetchLocationsForLatLng(final Location location){
        mPendingLookupLocation = location;
        Geocoder.getInstance().fetchLocationsForLocation(location, new OnLocationsFetchedCallback() {
            @Override
            public void onLocationsFetched(List<GeocodingLocation> locations) {
                if (location != mPendingLookupLocation) {
                    return;
                }
                // The first geocoder result is taken. With no results the address becomes empty,
                // which makes Done or Save route to the optional address screen.
                if(!locations.isEmpty()) {
                    mGeoLocation.setAddress(locations.get(0).getAddress());
                    mAddressText.setText(locations.get(0).getAddress());
                }else{
                    mGeoLocation.setAddress("");
                    mAddressText.setText("");
                }

                setAddressLoading(false);
            }
        });
    }

    @Override
    public void onGeolocationCenterChanged(Location location) {
        // Coordinates are stored right away, so they are kept even if the address lookup returns
        // nothing.
        mGeoLocation.setLatitude(location.getLocationWGS84().getLatitude());
        mGeoLocation.setLongitude(location.getLocationWGS84().getLongitude());

        setAddressLoading(true);

        fetchLocationsForLatLng(location);
    }

    @Override
    public void onRadiusChanged(GeoLocation.GEOFENCE_RADIUS radiusEnum) {
        // Any radius change makes the location worth saving, so the right button is enabled.
        mGeoLocation.setRadiusEnum(radiusEnum);
        bar.setRightEnabled(true);
    }

    /**
     * Handles the add request; only onHttpFinished and onHttpSSEFailed act, and both first dismiss
     * the wait dialog.
     */
    IAsyncSSEResponseProcessor addLocationResponseProcessor = new IAsyncSSEResponseProcessor() {

        @Override
        public void parseJsonResponseObject(JSONObject object) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {

        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            AppSingleton.getInstance().stopWaitDialog();

            // A server message, when present, replaces the default error text.
            String desc = getString(R.string.geo_setup_location_address_pg_error_adding_location);
            if(errMessage != null)
                desc = errMessage;

            VuezoneModel.reportUIError(null, desc);
        }

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
            if(success){
                // On success the string argument is taken as the new location id and passed to
                // saveEditingGeoLocation before moving to the ready screen.
                String uID = errMessage;
                // Save new location
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(uID);

                Bundle args = new Bundle(1);
                if(mBaseLocation instanceof BaseStation){
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                }else{
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args,GeoModeReadyFragment.class);
                activityMain.nextFragment(skb);

            }else{
                String desc = getString(R.string.geo_setup_location_address_pg_error_adding_location);
                if(errMessage != null)
                    desc = errMessage;

                VuezoneModel.reportUIError(null, desc);
            }
        }
    };

    /**
     * Handles update requests from both Done and Save; after a successful save, the wizard
     * continues to the ready screen and edit mode ends the geo flow.
     */
    IAsyncResponseProcessor updateLocationResponseProcessor = new IAsyncResponseProcessor() {

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
            if(success){
                // As for adding, the string argument is treated as the location id when saving.
                String uID = errMessage;
                // Save updated location
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(uID);

                if(isWizard){
                    Bundle args = new Bundle(1);

                    if(mBaseLocation instanceof BaseStation){
                        args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                    }else{
                        args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                    }

                    SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args,GeoModeReadyFragment.class);
                    activityMain.nextFragment(skb);
                }else
                    activityMain.onGeoModeWizardFinished();

            }else{
                String desc = getString(R.string.geo_setup_location_address_pg_error_updating_location);

                // Lack of connectivity takes priority over any server message when choosing the
                // error text.
                ConnectionStatus connectionStatus = AppSingleton.getInstance().getConnectionStatus();
                if(connectionStatus.isNoConnectivity()){
                    desc = getString(R.string.error_no_internet_connection);
                } else if(errMessage != null)
                    desc = errMessage;

                VuezoneModel.reportUIError(null, desc);
            }
        }
    };

    /**
     * Builds the educational layer with no anchor view. It is shown only the first time this class
     * name is recorded as displayed, and not when the item says not to show again. The screen is
     * recorded as displayed even when dontShowAgain suppresses it, and any exception is only
     * logged.
     */
    private void showEducationalLayer(){
        View anchorView = null;

        try {
            mEducationalLayerFragment = EducationalLayerFragment.newInstance(EducationalLayerItem.educationalLayerItemBuilder(getActivity(), EducationalLayerItem.EducationalLayerItemType.GenfencingSummaryInfo),
                    anchorView, true, null, false,this);

            if(!VuezoneModel.educationalLayerScreenDisplayed(getClass().getName())) {
                VuezoneModel.setEducationalLayerScreenDisplayed(getClass().getName());
                if (!mEducationalLayerFragment.getEducationalLayerItem().dontShowAgain()) {
                    mEducationalLayerFragment.show(getActivity().getFragmentManager(), "EducationalLayer");
                }
            }
        }catch (Exception ex){
            Log.d(TAG, "APD - Educational Layer Exception: " + ex.getMessage());
        }
    }

    @Override
    public void onPause() {
        // Forwards the pause to the map and stops location updates started in onResume.
        super.onPause();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onPause();
        }

        mLocationListener.stop();
    }

    @Override
    public void onDestroyView() {
        // The map belongs to the view, so it is destroyed with it; onCreateView finds a new widget
        // next time.
        super.onDestroyView();
        if (mGeoMapWidget != null) {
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
    public void onRadiusButtonClick(double currentRadius) {
        // The radius dialog is given the map widget as its listener, so an entered radius goes to
        // the widget rather than directly to this fragment.
        GeoNewRadiusFragment radiusFragment = GeoNewRadiusFragment.newInstance(currentRadius);
        radiusFragment.setOnRadiusEnteredListener(mGeoMapWidget);
        radiusFragment.show(getFragmentManager(), "RADIUS");
    }

    @Override
    public void onCurrentLocationButtonClick() {
        // The button is shown only after a non-null last known location has been seen, so a
        // location is normally available here.
        mGeoMapWidget.showLocation(mLocationListener.getLastKnownLocation());
    }

    @Override
    public void onCurrentLocationUpdate(Location location) {
        // Each update refreshes the button's visibility and moves the map's own-location marker.
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);
        mGeoMapWidget.setMyLocation(location);
    }
}
