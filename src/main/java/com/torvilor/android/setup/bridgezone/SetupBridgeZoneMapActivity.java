/*
 * Lets the user choose a location on a map during setup and passes it to the next screen. The
 * point comes from the device's last known fix, the first live fix, or an address hint picked in a
 * dialog that opens when the address field is tapped. A fix is turned into address text by a
 * geocoding lookup, while a hint brings its own address. setCurrentLocation stores the point and
 * draws it only once the map is ready, and onMapReady draws a point that arrived earlier.
 */
package com.torvilor.android.setup.bridgezone;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.geo.GeoAddressHintFragment;
import com.torvilor.android.geo.Geocoder;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.Location;
import com.torvilor.android.geo.OnLocationsFetchedCallback;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.geo.map.MapMarker;
import com.torvilor.android.geo.map.OnMapReadyListener;
import com.torvilor.android.geo.map.SimpleLocationListener;
import com.torvilor.android.geo.map.UniversalMapWidget;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloButton;

import java.util.List;

public class SetupBridgeZoneMapActivity extends SetupBase implements View.OnClickListener, GeoAddressHintFragment.OnGeoHintSelectedListener, LocationUpdateListener, OnMapReadyListener {

    private final static String TAG = SetupBridgeZoneMapActivity.class.getSimpleName();

    private UniversalMapWidget mMapWidget;

    private ArloButton btnContinue;

    private EditText etAddress;

    /**
     * Null until the first location fix or a picked hint. Once it is set, later location updates
     * no longer replace it, so a picked address is kept.
     */
    private Location currentLocation;

    private SimpleLocationListener mLocationListener;

    /**
     * Created on the first setCurrentLocation call made while the map is ready, then reused for
     * each later point.
     */
    private MapMarker mMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No setContentView is called here, so the findViewById calls below depend on the view
        // having been set by super.onCreate.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();

        setActionBarTitleCentered(actionBar, getString(R.string.system_setup_bridge_zone_screen_title));
        AppSingleton.getInstance().sendViewGA("Setup_BRIDGE_ZONE_MAP");

        RelativeLayout rlLocation = (RelativeLayout) findViewById(R.id.rlLocation);
        // bringToFront moves a view to the end of its parent's drawing order, so it is drawn above
        // its sibling views.
        rlLocation.bringToFront();

        etAddress = (EditText) findViewById(R.id.etAddress);
        etAddress.bringToFront();

        etAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is passed to the hint fragment as null rather than as an empty
                // string.
                String address = null;
                if(!etAddress.getText().toString().equalsIgnoreCase("")) {
                    address = etAddress.getText().toString();
                }
                GeoAddressHintFragment hintFragment = GeoAddressHintFragment.newInstance(address);
                hintFragment.setOnGeoHintSelectedListener(SetupBridgeZoneMapActivity.this);
                hintFragment.show(getFragmentManager(), "HINT");
            }
        });

        btnContinue = (ArloButton) findViewById(R.id.setup_bridge_zone_btn_continue);
        btnContinue.bringToFront();
        btnContinue.setOnClickListener(this);

        mMapWidget = (UniversalMapWidget) findViewById(R.id.map_widget);
        mMapWidget.addOnMapReadyListener(this);

        mLocationListener = new SimpleLocationListener(this);

        //  this may be null but we need to make sure that if there's a last known, we use it right now, not later
        mLocationListener.addLocationUpdateListener(this);
        // For example, with a cached fix the map and address field are filled right away. Without
        // one, the first fix arrives later through onCurrentLocationUpdate.
        if (mLocationListener.getLastKnownLocation() != null) {
            setCurrentLocation(mLocationListener.getLastKnownLocation());
            getAddressForLocation(mLocationListener.getLastKnownLocation());
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Gives SetupBase this screen's title and layout resources, with no setup fields; the
        // other slots are null.
        return new SetupScreen(null,
                null,
                null,
                R.string.system_setup_bridge_zone_screen_title,
                R.layout.activity_setup_bridge_zone_map,
                null,
                new SetupField[0]);
    }

    /**
     * Fills the address field from the first geocoding result for the point. An empty result list
     * clears the field to an empty string.
     */
    private void getAddressForLocation(Location location) {
        Geocoder.getInstance().fetchLocationsForLocation(location, new OnLocationsFetchedCallback() {
            @Override
            public void onLocationsFetched(List<GeocodingLocation> locations) {
                String mAddress;
                if (!locations.isEmpty()) {
                    mAddress = locations.get(0).getAddress();
                } else {
                    mAddress = "";
                }
                etAddress.setText(mAddress);
            }
        });
    }

    @Override
    public void onGeoHintSelected(GeocodingLocation hintLocation) {
        // The hint carries its own address, so no geocoding lookup is made here, unlike for a
        // location fix.
        AppSingleton.getInstance().hideSoftKeyboard(SetupBridgeZoneMapActivity.this);
        setCurrentLocation(hintLocation.getLocation());
        etAddress.setText(hintLocation.getAddress());
    }


    private void setCurrentLocation(Location location) {
        // The point is always stored but drawn only if the map is ready; otherwise onMapReady
        // draws it later from this field.
        currentLocation = location;
        if (mMapWidget.isMapReady()) {
            mMapWidget.moveCamera(currentLocation, 17, true);
            // The marker is made once and moved on later calls rather than replaced.
            if (mMarker == null) {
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
                // The intent carries no extras, so the chosen address and point reach the next
                // screen only through bsDiscovered.
                Intent intent = new Intent(this, SetupBridgeEnableZoneActivity.class);
                // The address is written only when bsDiscovered is set, and the point only when a
                // location is known as well, but the next screen is started either way.
                if(bsDiscovered != null) {
                    bsDiscovered.setLowPowerZoneAddress(etAddress.getText().toString());
                    if (currentLocation != null) {
                        bsDiscovered.setLowPowerZoneLocation(currentLocation.getLocationWGS84());
                    }
                }
                startActivity(intent);
                break;

        }

    }

    @Override
    public void onCurrentLocationUpdate(Location location) {
        // Only the first point sets the marker and address. For example, after a hint has set
        // currentLocation, later fixes leave it unchanged.
        if (currentLocation == null) {
            // there was no previous location
            setCurrentLocation(location);
            getAddressForLocation(location);
        }
        // Runs for every update, so each fix is passed to setMyLocation even when the marker stays
        // put.
        mMapWidget.setMyLocation(location);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapWidget.onPause();
        // Location updates run only between onResume and onPause, so no fixes arrive while the
        // screen is in the background.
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
    }

    @Override
    public void onMapReady() {
        // Draws a point that was stored before the map was ready, such as a cached fix found in
        // onCreate.
        if (currentLocation != null) {
            setCurrentLocation(currentLocation);
        }
    }
}
