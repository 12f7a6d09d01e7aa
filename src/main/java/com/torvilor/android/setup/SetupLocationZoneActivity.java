/*
 * Two-step map screen for setup. In the HomeLocation step the user fixes a home point; in the
 * HomeZone step the user sets a geofence radius around it. currentType tracks the step, and
 * Continue and Back move between the steps. The point can come from the listener's last known
 * location, the first live location update, the compass button through the fused location
 * provider, or an address picked in a hint dialog. Each of these goes through setCurrentLocation,
 * which also moves the camera and marker once the map is ready. Reverse geocoding fills the
 * address field, and radius choices update both the map circle and setupLocation. Continuing from
 * the zone step writes latitude, longitude and address into setupLocation and opens the summary
 * screen.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.torvilor.android.R;
import com.torvilor.android.geo.GeoAddressHintFragment;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.GeoNewRadiusFragment;
import com.torvilor.android.geo.Geocoder;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.Location;
import com.torvilor.android.geo.OnLocationsFetchedCallback;
import com.torvilor.android.geo.map.GeoMapWidget;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.geo.map.MapCircle;
import com.torvilor.android.geo.map.MapMarker;
import com.torvilor.android.geo.map.OnMapReadyListener;
import com.torvilor.android.geo.map.SimpleLocationListener;
import com.torvilor.android.geo.map.UniversalMapWidget;
import com.torvilor.android.setup.bridgezone.SetupBridgeZoneMapActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

/**
 * Picks the home location and adjusts zone radius on map.
 */
public class SetupLocationZoneActivity extends SetupBase implements View.OnClickListener,
        GeoAddressHintFragment.OnGeoHintSelectedListener, LocationUpdateListener,
        OnMapReadyListener, GeoNewRadiusFragment.OnRadiusEnteredListener {

    private static final String TAG = SetupBridgeZoneMapActivity.class.getSimpleName();

    private static final int CIRCLE_STROKE_WIDTH = 3;

    /**
     * Point chosen by the user; it stays null until a location source or a hint provides one.
     */
    private Location currentLocation;

    private TextView mRadiusText;
    private ImageView ivCompass;
    private EditText etAddress;
    private ArloButton btnContinue;

    private ArloTextView tvTitle;
    private ArloTextView tvInstructions;


    private UniversalMapWidget mMapWidget;
    private SimpleLocationListener mLocationListener;
    private MapCircle mCircle;
    private MapMarker mMarker;
    private View mRadiusButton;
    private GeoMapWidget.OnRadiusButtonClickListener mRadiusButtonClickListener;

    /**
     * Center of the geofence circle; every location path sets it along with currentLocation, and
     * setRadius draws around it.
     */
    private Location mCenter;

    /**
     * Last radius choice; starts at SMALL and is replaced on each setRadius call.
     */
    private GeoLocation.GEOFENCE_RADIUS mRadius = GeoLocation.GEOFENCE_RADIUS.SMALL;
    private GoogleApiClient mGoogleApiClient;

    private ScreenType currentType;

    /**
     * The map is the same in both steps; only the title and instructions text change.
     */
    private enum ScreenType {
        HomeLocation,
        HomeZone
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        setActionBarTitleCentered(actionBar, getString(R.string.system_setup_location_screen_title));

        AppSingleton.getInstance().sendViewGA("Setup_BRIDGE_ZONE_MAP");

        RelativeLayout rlLocation = (RelativeLayout) findViewById(R.id.rlLocation);
        rlLocation.bringToFront();

        currentType = ScreenType.HomeLocation;
        // Client for the fused location provider used by the compass button. connect is
        // asynchronous, so compass taps do nothing until isConnected turns true.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();

        tvTitle = (ArloTextView) findViewById(R.id.tvTitle);
        tvInstructions = (ArloTextView) findViewById(R.id.tvInstructions);

        // With no setupLocation the title keeps its layout text.
        if (setupLocation != null) {
            tvTitle.setText(String.format(getString(R.string.system_setup_location_map_label_where_is_home_located), setupLocation.getLocationName()));
        }

        etAddress = (EditText) findViewById(R.id.etAddress);
        etAddress.bringToFront();

        etAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field passes null to the hint dialog rather than an empty string.
                String address = null;
                if (!etAddress.getText().toString().equalsIgnoreCase("")) {
                    address = etAddress.getText().toString();
                }

                GeoAddressHintFragment hintFragment = GeoAddressHintFragment.newInstance(address);
                hintFragment.setOnGeoHintSelectedListener(SetupLocationZoneActivity.this);
                // The chosen entry comes back through onGeoHintSelected.
                hintFragment.show(getFragmentManager(), "HINT");
            }
        });
        btnContinue = (ArloButton) findViewById(R.id.setup_bridge_zone_btn_continue);
        btnContinue.bringToFront();

        btnContinue.setOnClickListener(this);

        mMapWidget = (UniversalMapWidget) findViewById(R.id.map_widget);
        mMapWidget.addOnMapReadyListener(this);

        mLocationListener = new SimpleLocationListener(this);
        mLocationListener.addLocationUpdateListener(this);
        // Seeds the point from the last known location, so an address can show before any live
        // update arrives.
        if (mLocationListener.getLastKnownLocation() != null) {
            setCurrentLocation(mLocationListener.getLastKnownLocation());
            getAddressForLocation(mLocationListener.getLastKnownLocation());
        }

        // The circle exists before the map is ready because the radius button reads its radius;
        // onMapReady may replace it.
        if (mCircle == null) {
            mCircle = createCircle();
        }
        mRadiusText = (TextView) findViewById(R.id.text_radius);
        mRadiusButton = findViewById(R.id.radius_container);
        mRadiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the circle's current radius as its starting value.
                double radius = mCircle.getRadius();
                GeoNewRadiusFragment radiusFragment = GeoNewRadiusFragment.newInstance(radius);
                radiusFragment.setOnRadiusEnteredListener(SetupLocationZoneActivity.this);
                radiusFragment.show(getFragmentManager(), "RADIUS");
            }
        });

        ivCompass = (ImageView) findViewById(R.id.ivCompass);
        ivCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

                    android.location.Location thisLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                    if (thisLocation != null) {
                        // Converts the platform location into this app's Location type, tagged as
                        // WGS84 coordinates.
                        Location location = new Location(thisLocation.getLatitude(), thisLocation.getLongitude(), Location.CoordinatesType.WGS84);

                        setCurrentLocation(location);
                        getAddressForLocation(location);

                        mCenter = location;
                    }
                }
            }
        });
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,
                null,
                null,
                R.string.system_setup_location_screen_title,
                R.layout.activity_setup_location_zone,
                null);
    }


    @Override
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // From the location step, Back leaves the activity. From the zone step it only returns to
        // the location step and keeps the point and radius. If setupLocation is null in the zone
        // step, Back does nothing.
        if (currentType == ScreenType.HomeLocation) {
            super.onBackPressed();

        } else if (currentType == ScreenType.HomeZone && setupLocation != null) {
            currentType = ScreenType.HomeLocation;
            tvTitle.setText(String.format(getString(R.string.system_setup_location_map_label_where_is_home_located), setupLocation.getLocationName()));
            tvInstructions.setText(getString(R.string.system_setup_location_map_instructions));
        }
    }

    /**
     * Reverse-geocodes asynchronously and writes the first result's address into the field, or
     * clears the field when the result list is empty.
     */
    private void getAddressForLocation(Location location) {

        Geocoder.getInstance().fetchLocationsForLocation(location, new OnLocationsFetchedCallback() {
            @Override
            public void onLocationsFetched(List<GeocodingLocation> locations) {

                String address = "";
                if (!locations.isEmpty()) {
                    address = locations.get(0).getAddress();
                }
                etAddress.setText(address);
            }
        });
    }

    /**
     * Moves the point to the picked address and redraws the circle around it at the radius chosen
     * last.
     */
    @Override
    public void onGeoHintSelected(GeocodingLocation hintLocation) {
        AppSingleton.getInstance().hideSoftKeyboard(this);
        setCurrentLocation(hintLocation.getLocation());
        etAddress.setText(hintLocation.getAddress());

        mCenter = hintLocation.getLocation();
        setRadius(mRadius);
    }

    /**
     * Before the map is ready only the fields are stored; onMapReady calls this again to place the
     * camera, at zoom 17 with animation, and the marker.
     */
    private void setCurrentLocation(Location location) {
        currentLocation = location;
        mCenter = location;
        if (mMapWidget.isMapReady()) {
            mMapWidget.moveCamera(currentLocation, 17, true);
            if (mMarker == null) {
                // A single marker is created lazily and reused, so moving the point moves it
                // instead of adding another.
                mMarker = new MapMarker();
            }
            mMarker.setLocation(currentLocation);
            mMapWidget.setMarker(mMarker);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_bridge_zone_btn_continue:

                // The first press only switches to the zone step; a press in the zone step saves
                // and leaves.
                if (currentType == ScreenType.HomeZone) {
                    if (currentLocation == null) {
                        // With no point yet, Continue stays on the zone step without saving.
                        break;
                    }
                    if (setupLocation != null) {
                        // Coordinates are read as WGS84 however currentLocation was built.
                        setupLocation.setLatitude(currentLocation.getLocationWGS84().getLatitude());
                        setupLocation.setLongitude(currentLocation.getLocationWGS84().getLongitude());
                        setupLocation.setAddress(etAddress.getText().toString());
                    }

                    Intent intent = new Intent(SetupLocationZoneActivity.this, SetupLocationSummaryActivity.class);

                    startActivity(intent);

                } else {
                    currentType = ScreenType.HomeZone;
                    tvTitle.setText(String.format(getString(R.string.system_setup_location_zone_label_adjust_zone), setupLocation.getLocationName()));
                    tvInstructions.setText(getString(R.string.system_setup_location_zone_instructions));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCurrentLocationUpdate(Location location) {

        // Only the first update is used, so later updates never override a point already set by
        // the user or another source.
        if (currentLocation == null) {
            setCurrentLocation(location);
            getAddressForLocation(location);
            mCenter = location;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The map widget and location updates are paused here and restarted in onResume, so
        // updates run only while the screen is in the foreground.
        mMapWidget.onPause();
        mLocationListener.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapWidget.onResume();
        mLocationListener.start();
    }

    @Override
    public void onLowMemory() {
        mMapWidget.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMapWidget.onDestroy();
        // Pairs with the connect call in onCreate.
        mGoogleApiClient.disconnect();
    }

    /**
     * If a point arrived before the map was ready, this places it and draws a new circle at SMALL.
     * That also resets mRadius and setupLocation's radius to SMALL. With no point yet, nothing is
     * drawn here.
     */
    @Override
    public void onMapReady() {

        if (currentLocation != null) {
            setCurrentLocation(currentLocation);
            mCenter = currentLocation;

            mCircle = createCircle();
            mCircle.setRadius(AppSingleton.getInstance().getGeofenceRadiusInt(GeoLocation.GEOFENCE_RADIUS.SMALL));
            setRadius(GeoLocation.GEOFENCE_RADIUS.SMALL);

        }
    }

    public void setOnRadiusButtonClickListener(GeoMapWidget.OnRadiusButtonClickListener listener) {
        mRadiusButtonClickListener = listener;
    }

    @Override
    public void onRadiusEntered(GeoLocation.GEOFENCE_RADIUS radiusEnum) {
        // The choice from the radius dialog becomes the current radius.
        mRadius = radiusEnum;
        setRadius(mRadius);
    }

    /**
     * Records the choice and shows the radius label with the chosen radius text. It stores the
     * integer radius on setupLocation and redraws the circle around mCenter only once the map is
     * ready.
     */
    private void setRadius(GeoLocation.GEOFENCE_RADIUS radius) {
        mRadius = radius;
        String stringRadius =
                getString(R.string.geo_setup_geofencing_pg_button_label_radius) + ": " +
                        AppSingleton.getInstance().getGeofenceRadiusText(radius);

        if( setupLocation != null) {
            setupLocation.setRadius(AppSingleton.getInstance().getGeofenceRadiusInt(radius));
        }

        mRadiusText.setText(stringRadius);

        if (mMapWidget.isMapReady()) {
            setCircle(mCenter, radius);
        }
    }

    /**
     * A null radius falls back to SMALL; the same circle object is updated and handed back to the
     * widget.
     */
    private void setCircle(@NonNull Location center, GeoLocation.GEOFENCE_RADIUS radius) {
        if (mCircle == null) {
            mCircle = createCircle();
        }
        int radiusInt;
        if (radius == null) {
            radius = GeoLocation.GEOFENCE_RADIUS.SMALL;
        }
        radiusInt = AppSingleton.getInstance().getGeofenceRadiusInt(radius);
        mCircle.setRadius(radiusInt);
        mCircle.setLocation(center);

        mMapWidget.setCircle(mCircle);
    }

    /**
     * New circle with stroke and fill colors from resources; setCircle later sets its radius and
     * center.
     */
    private MapCircle createCircle() {

        MapCircle circle = new MapCircle();
        circle.setStrokeColor(ContextCompat.getColor(this, R.color.arlo_green));
        circle.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        circle.setFillColor(ContextCompat.getColor(this, R.color.geo_circle_fill));
        return circle;
    }
}
