/*
 * Picks the first page of the light-bridge step from how many bridges can take a light, and
 * records which bridge the user chose before moving on. The page calls onBridgeSelected or
 * onAddNewBridge. Each of them stores or clears serialNumber and then asks the shared
 * setupFlowHandler for the next page. After the handler moves on, getSerialNumber gives the latest
 * choice.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupBridgeDetectedFragment;
import com.torvilor.android.setupnew.fragments.SetupSelectBridgeFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

import java.util.List;

/**
 * flow controller for Arlo bridge selection use case
 *
 */
public class LightBridgeSelectionFlow extends SetupFlow
{

    /**
     * Serial number of the chosen bridge. It is null until a bridge is picked, and it is set back
     * to null when the user chooses to add a new bridge instead.
     */
    private String serialNumber;

    public LightBridgeSelectionFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler)
    {
        super(resources, setupSessionModel, setupFlowHandler);
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel()
    {
        // The list is read fresh each time the first page is built, so changes to the bridges show
        // up only on the next call.
        List<BridgeInfo> bridges = DeviceUtils.getInstance().getBridgesForLightSetup().toList();

        // With exactly one bridge, a confirmation page names it. Zero bridges, or two or more,
        // both lead to the selection page, so an empty list still gets the select page.
        if (bridges.size() == 1)
        {
            BridgeInfo bridgeInfo = bridges.get(0);

            return new SetupPageModel.Builder(SetupPageType.bridgeDetected, SetupBridgeDetectedFragment.class)
                    .setTitle(resources.getString(R.string.bridge_setup_title_arlo_bridge_detected))
                    .setDescription(resources.getString(R.string.bridge_setup_info_add_your_device, bridgeInfo.getDeviceName()))
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .setSecondaryActionText(resources.getString(R.string.bridge_setup_activity_add_new_bridge))
                    .setImageResourceId(R.drawable.img_onboarding_bridge2)
                    .create();
        }
        else
        {
            return new SetupPageModel.Builder(SetupPageType.selectBridge, SetupSelectBridgeFragment.class)
                    .setTitle(resources.getString(R.string.setup_bridge_title_select_arlo_bridge))
                    .setDescription(resources.getString(R.string.bridge_setup_info_choose_bridge))
                    .setSecondaryActionText(resources.getString(R.string.bridge_setup_activity_add_new_bridge))
                    .create();
        }
    }

    @Override
    public ProductType getProductType()
    {
        return ProductType.lights;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void onBridgeSelected(String serialNumber)
    {
        this.serialNumber = serialNumber;

        // The choice is stored before onNext so that the next step can read it through
        // getSerialNumber.
        setupFlowHandler.onNext();
    }

    public void onAddNewBridge()
    {
        // Null means no existing bridge was chosen.
        this.serialNumber = null;

        setupFlowHandler.onNext();
    }

}
