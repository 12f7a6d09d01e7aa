/*
 * Edits one automation location, either an existing one found by the id under the LOCATION
 * argument key or a new one from the config singleton, through a name row, a map widget and an
 * address row. Map moves, the my-location button and address hints all feed
 * fetchAndDisplayAddressForLocation or displayLocation, which write coordinates and address into
 * mLocation and refresh the address row. Radius changes come back from the map through
 * onRadiusChanged. updateSaveButton is re-run after each change, and saveLocation sends mLocation
 * to HttpApi and, on success, updates the config before finishing.
 */
package com.torvilor.android.settings.location;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.geo.GeoAddressHintFragment;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.GeoNewRadiusFragment;
import com.torvilor.android.geo.Geocoder;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.Location;
import com.torvilor.android.geo.map.GeoMapWidget;
import com.torvilor.android.geo.map.OnGeolocationCenterChanged;
import com.torvilor.android.geo.map.OnRadiusChangedListener;
import com.torvilor.android.geo.map.SimpleLocationListener;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.SettingsLocationNameFragment;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

public class SettingsLocationFragment extends SetupBaseFragment implements GeoMapWidget.OnRadiusButtonClickListener, OnRadiusChangedListener, AdapterView.OnItemClickListener, GeoAddressHintFragment.OnGeoHintSelectedListener, OnGeolocationCenterChanged {

    public static final String TAG = SettingsLocationFragment.class.getName();
    private ListView mListViewName;
    private EntryAdapter mAdapterName;
    private ArrayList<Item> mItemsName = new ArrayList<>();
    private EntryItem mItemName;
    /**
     * The location being edited; for an existing entry it is the object returned by createCopy,
     * and the stored entry is only updated through set after the server accepts a save.
     */
    private LocationInfo mLocation;
    private GeoMapWidget mGeoMapWidget;
    private ListView mListViewPosition;
    private EntryAdapter mAdapterPosition;
    private ArrayList<Item> mItemsPosition = new ArrayList<>();
    private EntryItem mItemPosition;

    private SimpleLocationListener mLocationListener;
    private ArloButton mButtonRemove;
    private ProgressBar mProgressBarLocation;
    private ImageView mImageMyLocation;
    /**
     * True while a reverse-geocoding request is in flight; it keeps the save button disabled and
     * the spinner shown in the address row.
     */
    private boolean isLoading = false;
    /**
     * Fixed in onCreate; decides whether save adds or updates, whether the remove button shows and
     * whether the save button is compared against stored data.
     */
    private boolean isNew = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presence of the location id argument alone decides between editing and creating.
        if (getArguments() != null && getArguments().containsKey("com.torvilor.android.LOCATION")) {
            //existing location
            isNew = false;
            LocationInfo location = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.LOCATION")).getLocationInfo();
            mLocation = location.createCopy();
        }
        else {
            //new location
            isNew = true;
            mLocation = ArloAutomationConfig.getInstance().createLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //location name
        mListViewName = (ListView) v.findViewById(R.id.settings_location_name_listview);
        mAdapterName = new EntryAdapter(getActivity(), mItemsName);
        mListViewName.setAdapter(mAdapterName);
        mListViewName.setOnItemClickListener(this);
        setupNameListView();

        //address and map
        mGeoMapWidget = (GeoMapWidget) v.findViewById(R.id.settings_location_map);
        mGeoMapWidget.setOnRadiusButtonClickListener(this);
        mGeoMapWidget.setRadiusChangedListener(this);
        mGeoMapWidget.setCurrentLocationButtonVisible(false);
        mGeoMapWidget.setGeolocationCenterChangedListener(this);
        setupGeoMapWidget();

        //address
        mListViewPosition = (ListView) v.findViewById(R.id.settings_location_position_listview);
        mAdapterPosition = new EntryAdapter(getActivity(), mItemsPosition);
        mListViewPosition.setAdapter(mAdapterPosition);
        mListViewPosition.setOnItemClickListener(this);
        setupPositionListView();

        //remove button
        mButtonRemove = (ArloButton) v.findViewById(R.id.settings_location_remove_button);
        // The handler has an empty body, so the button currently has no effect when tapped.
        mButtonRemove.setOnClickListener(this::onRemoveButtonClick);
        // A location that has not been saved yet has nothing to remove, so the button is hidden.
        mButtonRemove.setVisibility(isNew ? View.GONE : View.VISIBLE);

        // The listener is only started and stopped in onResume and onPause;
        // onMyLocationButtonClick reads its last known location.
        mLocationListener = new SimpleLocationListener(getActivity());

        //adjust heights of map
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGeoMapWidget.getLayoutParams();
        // The map takes half the screen height, for example 960 px on a 1920 px tall display.
        params.height = (int)(displayMetrics.heightPixels*0.5);
        mGeoMapWidget.setLayoutParams(params);

        return v;
    }

    /**
     * Rebuilds the name list as header, name row and separator, keeping mItemName so onItemClick
     * can recognise the name row.
     */
    private void setupNameListView() {
        mItemsName.clear();
        mItemsName.add(new SectionItem(getString(R.string.smart_home_settings_locations_title_location_name).toUpperCase()));
        mItemName = new EntryItem(mLocation.getLocationName(), null);
        mItemName.setArrowVisible(true);
        mItemsName.add(mItemName);
        mItemsName.add(new SeparatorItem());
        mAdapterName.notifyDataSetChanged();
    }

    private void setupPositionListView() {
        mItemsPosition.clear();
        mItemsPosition.add(new SectionItem(getString(R.string.cwc_location).toUpperCase()));
        // The address row's title is the editable address; displayLocation replaces it after
        // geocoding or a hint selection.
        mItemPosition = new EntryItem(mLocation.getAddress(), null);
        mItemPosition.setTitleMultiline(true);

        mImageMyLocation = new ImageView(getActivity());
        mImageMyLocation.setImageResource(R.drawable.ic_my_location);
        mImageMyLocation.setColorFilter(ContextCompat.getColor(getActivity(), R.color.arlo_green));
        // 20 dp is converted to device pixels so the icon's padding looks the same on any screen
        // density.
        int dp20px = PixelUtil.dpToPx(getActivity(), 20);
        mImageMyLocation.setPadding(dp20px, dp20px, dp20px, dp20px);
        mImageMyLocation.setScaleType(ImageView.ScaleType.FIT_END);
        mImageMyLocation.setOnClickListener(this::onMyLocationButtonClick);
        mItemPosition.setView(mImageMyLocation);

        // Built once here and swapped into the address row by setLocationLoading in place of the
        // my-location icon.
        mProgressBarLocation = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
        // Only right padding is set so the small spinner lines up with where the icon sat.
        mProgressBarLocation.setPadding(0, 0, dp20px, 0);

        mItemsPosition.add(mItemPosition);
        mItemsPosition.add(new SeparatorItem());
        mAdapterPosition.notifyDataSetChanged();
    }

    private void setupGeoMapWidget() {
        // Stored coordinates are read as WGS84, the same system displayLocation and
        // updateSaveButton use.
        Location position = new Location(mLocation.getLatitude(), mLocation.getLongitude(), Location.CoordinatesType.WGS84);
        // The stored radius is an int, and AppSingleton maps it to the map widget's radius enum;
        // onRadiusChanged maps it back.
        mGeoMapWidget.setGeolocationParameters(position, AppSingleton.getInstance().getGeofenceRadiusEnum(mLocation.getRadius()));
        mGeoMapWidget.showLocation(position);
    }


    private void displayHintFragment(String address) {
        GeoAddressHintFragment hintFragment = GeoAddressHintFragment.newInstance(address);
        hintFragment.setOnGeoHintSelectedListener(this);
        hintFragment.show(getFragmentManager(), "HINT");
    }

    /**
     * Sets the loading flag, shows the spinner while true and the my-location icon otherwise, and
     * redraws the address list; callers run updateSaveButton afterwards.
     */
    private void setLocationLoading(boolean isLoading) {
        this.isLoading = isLoading;
        mItemPosition.setView(isLoading ? mProgressBarLocation : mImageMyLocation);
        mAdapterPosition.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocationListener.start();
        mGeoMapWidget.onResume();

        // A new location that still sits at 0,0 gets centred on the device's last known position
        // without a tap; a null view is passed because the handler does not read it.
        if (isNew && mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0) {
            onMyLocationButtonClick(null);
        }

        // The name row is rebuilt on every resume so it shows the current name held by mLocation
        // after returning from the name screen.
        setupNameListView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mLocationListener.stop();
        mGeoMapWidget.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map widget needs these lifecycle calls forwarded, matching its onResume, onPause and
        // onLowMemory calls.
        mGeoMapWidget.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mGeoMapWidget.onLowMemory();
    }


    //SetupBaseFragment

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is supplied; the screen declares no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_location, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_location);
        // Header text is back, the location name as title and save; updateSaveButton then sets
        // whether save is enabled.
        String[] text = new String[]{getBackString(), mLocation.getLocationName(), getSaveString()};
        bar.setup(view, text, null, this);
        updateSaveButton();
    }

    @Override
    public void onTextCmdClick(String text) {
        if (getBackString().equals(text)) {
            // Leaving without saving discards the location being created in the config singleton.
            ArloAutomationConfig.getInstance().clearCreatingLocation();
            activity.onBackPressed();
        }
        else if (getSaveString().equals(text)) {
            saveLocation();
        }
    }

    //buttons

    final void onRemoveButtonClick(View view) {
    }

    @Override
    public void onRadiusButtonClick(double currentRadius) {
        // The radius dialog reports the entered value to the map widget rather than to this
        // fragment.
        GeoNewRadiusFragment radiusFragment = GeoNewRadiusFragment.newInstance(currentRadius);
        radiusFragment.setOnRadiusEnteredListener(mGeoMapWidget);
        radiusFragment.show(getFragmentManager(), "RADIUS");
    }

    @Override
    public void onRadiusChanged(GeoLocation.GEOFENCE_RADIUS radiusEnum) {
        // The radius enum is turned back into the int stored on the location before the save state
        // is rechecked.
        mLocation.setRadius(AppSingleton.getInstance().getGeofenceRadiusInt(radiusEnum));
        updateSaveButton();
    }

    //AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists use this handler, so the clicked list is compared first and then the row is
        // matched against the stored entry item, which ignores header and separator rows.
        if (parent.equals(mListViewName)) {
            if (mItemName.equals(mItemsName.get(position))) {
                //show settings for name entry
                showNameSettings();
            }
        }
        else if (parent.equals(mListViewPosition)) {
            if (mItemPosition.equals(mItemsPosition.get(position))) {
                //display search dialog
                displayHintFragment(mItemPosition.getTitle());
            }
        }
    }


    // GeoAddressHintFragment.OnGeoHintSelectedListener

    @Override
    public void onGeoHintSelected(GeocodingLocation location) {
        // The keyboard opened by the hint dialog's search field is hidden before the map is moved.
        AppSingleton.getInstance().hideSoftKeyboard(getActivity());
        Location center = location.getLocation();
        String address = location.getAddress();
        displayLocation(center, address);
    }

    private void showNameSettings() {
        Bundle args = new Bundle();
        // A new location has no server id yet, so the name screen gets an empty argument bundle.
        if (!isNew){
            args.putString("com.torvilor.android.LOCATION", mLocation.getLocationId());
        }
        SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, SettingsLocationNameFragment.class);
        activity.nextFragment(skb);
    }


    /**
     * Copies the point's WGS84 coordinates and the address into mLocation, shows the address in
     * its row and animates the map to the point.
     */
    private void displayLocation(Location location, String address) {
        mLocation.setLatitude(location.getLocationWGS84().getLatitude());
        mLocation.setLongitude(location.getLocationWGS84().getLongitude());
        mLocation.setAddress(address);
        mItemPosition.setTitle(address);
        mAdapterPosition.notifyDataSetChanged();
        mGeoMapWidget.setCenter(location, true);
    }

    final void onMyLocationButtonClick(View view) {
        // Does nothing when no position is known yet; otherwise stores that position, centres the
        // map and starts a reverse lookup of its address.
        if (mLocationListener.getLastKnownLocation() != null) {
            Location center = mLocationListener.getLastKnownLocation();
            mLocation.setLatitude(center.getLocationWGS84().getLatitude());
            mLocation.setLongitude(center.getLocationWGS84().getLongitude());
            mGeoMapWidget.setCenter(center, true);
            fetchAndDisplayAddressForLocation(center);
        }
    }


    /*
    *  OnGeolocationCenterChanged
    */
    @Override
    public void onGeolocationCenterChanged(Location location) {
        fetchAndDisplayAddressForLocation(location);
    }

    /**
     * Marks the address row as loading and disables save, then asks the geocoder for addresses at
     * the point; the callback clears loading, applies the result and rechecks save.
     */
    private void fetchAndDisplayAddressForLocation(Location location){
        setLocationLoading(true);
        updateSaveButton();

        Geocoder.getInstance().fetchLocationsForLocation(location, locations -> {
            setLocationLoading(false);

            // With no match the chosen point is kept and the address becomes empty; otherwise the
            // first result's point and address are used, so the map moves to the geocoded point.
            if (locations.isEmpty()) {
                //location not found
                displayLocation(location, "");
            }
            else {
                displayLocation(((GeocodingLocation) locations.get(0)).getLocation(), ((GeocodingLocation) locations.get(0)).getAddress());
            }
            updateSaveButton();
        });
    }

    /**
     * Treats two points as equal when android.location.Location.distanceBetween puts them less
     * than one metre apart, so 0.6 m counts as equal and 1.2 m does not.
     */
    private boolean isEqual(Location location1, Location location2) {
        float[] distance = new float[1];

        android.location.Location.distanceBetween(
                location1.getLocationWGS84().getLatitude(),
                location1.getLocationWGS84().getLongitude(),
                location2.getLocationWGS84().getLatitude(),
                location2.getLocationWGS84().getLongitude(),
                distance );
        return distance[0] < 1.0;
    }


    /*
    * Save
    */

    private void updateSaveButton() {
        if (isLoading) {
            bar.setRightEnabled(false);
        }
        else {
            if (isNew) {
                bar.setRightEnabled(true);
            }
            else {
                LocationInfo oldLocationInfo = ArloAutomationConfig.getInstance().getLocationById(mLocation.getLocationId()).getLocationInfo();
                Location oldLocation = new Location(oldLocationInfo.getLatitude(), oldLocationInfo.getLongitude(), Location.CoordinatesType.WGS84);
                Location newLocation = new Location(mLocation.getLatitude(), mLocation.getLongitude(), Location.CoordinatesType.WGS84);

                // Unchanged means within one metre of the stored point, the same radius and an
                // equal address; any one difference enables save.
                if (isEqual(oldLocation, newLocation) &&
                        oldLocationInfo.getRadius() == mLocation.getRadius() &&
                        oldLocationInfo.getAddress().equals(mLocation.getAddress())
                        ) {
                    bar.setRightEnabled(false);
                }
                else {
                    bar.setRightEnabled(true);
                }
            }
        }
    }

    private void saveLocation() {
        // The wait dialog is closed in both callbacks, on success and on failure.
        AppSingleton.getInstance().startWaitDialog(getActivity());
        if (isNew) {
            HttpApi.getInstance().addArloAutomationLocation(mLocation, (success, id, errMessage) -> {
                AppSingleton.getInstance().stopWaitDialog();
                if (success) {
                    // On success the new location gets an id from the callback, is added to the
                    // config, the draft is cleared and the screen closes.
                    mLocation.setLocationId(errMessage); //id of new location
                    ArloLocation location = new ArloLocation();
                    location.setLocationInfo(mLocation);
                    ArloAutomationConfig.getInstance().addLocation(location);
                    ArloAutomationConfig.getInstance().clearCreatingLocation();
                    finish();
                }
                else {
                    // On failure the screen stays open with mLocation unchanged, so the user can
                    // try saving again.
                    VuezoneModel.reportUIError("", errMessage); //error
                }
            });
        }
        else {
            HttpApi.getInstance().setArloAutomationLocation(mLocation.getLocationId(), mLocation, (success, id, errMessage) -> {
                AppSingleton.getInstance().stopWaitDialog();
                if (success) {
                    LocationInfo locationInfo = ArloAutomationConfig.getInstance().getLocationById(mLocation.getLocationId()).getLocationInfo();
                    // The stored entry takes on the edited values only after the server confirms
                    // the update.
                    locationInfo.set(mLocation);
                    finish();
                }
                else {
                    VuezoneModel.reportUIError("", errMessage); //error
                }
            });
        }
    }
}
