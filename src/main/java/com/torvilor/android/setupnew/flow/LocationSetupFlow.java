/*
 * A single-page step asks for a location name, stores it on the shared session model and then
 * advances. onLocationNameSelected reuses the LocationInfo already on the session if there is one.
 * Otherwise it creates one and attaches it, so later calls rename the same object.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupLocationNameFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

/**
 * Flow controller for smart home location setup
 *
 */
public class LocationSetupFlow extends SetupFlow
{

    public LocationSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler)
    {
        super(resources, setupSessionModel, setupFlowHandler);
    }


    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel()
    {
        return new SetupPageModel.Builder(SetupPageType.locationName, SetupLocationNameFragment.class)
                .setTitle(resources.getString(R.string.cam_setup_tittle_create_location))
                .setDescription(resources.getString(R.string.setup_cam_tittle_start_your_smart_home))
                .create();
    }

    @Override
    public ProductType getProductType()
    {
        // Reports notSelected instead of a product.
        return ProductType.notSelected;
    }

    public void onLocationNameSelected(String locationName)
    {
        LocationInfo locationInfo = setupSessionModel.getSetupLocation();
        // The first call creates a LocationInfo and attaches it to the session. Later calls update
        // that same object.
        if(locationInfo == null)
        {
            locationInfo = new LocationInfo();
            setupSessionModel.setSetupLocation(locationInfo);
        }

        locationInfo.setLocationName(locationName);

        // The name is saved before onNext so that the next step can read it from the session.
        setupFlowHandler.onNext();
    }
}
