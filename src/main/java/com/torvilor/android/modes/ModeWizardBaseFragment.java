/*
 * Base for mode wizard screens. onCreate restores location, rule, wizard flag and action device id
 * from the arguments, and putDefaultWizardArgs writes the same keys back so the next screen can
 * rebuild that state. Each screen looks its rule up again from the same source: the location's
 * creating rule in the wizard, otherwise AppSingleton's temp rule.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.utils.AppSingleton;

public abstract class ModeWizardBaseFragment extends CommonFlowBaseFragment {

    protected BaseLocation location;
    protected BaseRule rule;
    protected boolean isModeWizard = false;
    protected String actionDeviceId = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Without arguments, every field keeps its default and location and rule stay null.
        if(getArguments() != null){
            Bundle extras = getArguments();
            // BASESTATION is checked first, so it wins if both keys are present.
            if (extras.containsKey("com.torvilor.android.BASESTATION")) {
                location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));

            }else if (extras.containsKey("com.torvilor.android.ARLO_LOCATION")) {
                location = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }

            // An unknown location leaves the wizard flag false and the rule and action device id
            // null.
            if (location != null) {
                isModeWizard = extras.getBoolean("com.torvilor.android.MODE_WIZARD", false);
                rule = isModeWizard ? location.getCreatingRule()
                        : AppSingleton.getInstance().getTempRule();

                // An explicit ACTION_DEVICE_ID argument wins; without one the rule's action device
                // id is used, and with no rule the result is null.
                actionDeviceId = extras.getString("com.torvilor.android.ACTION_DEVICE_ID", rule != null ? rule.getActionDeviceId() : null);
            }
        }
    }

    /**
     *  Creating a bundle with the default 'wizard' data.  Includes the location.
     *
     * @return an initialized bundle with wizard data.
     */
    protected Bundle getDefaultBundle()
    {
        Bundle args = new Bundle();

        putDefaultWizardArgs(args); // Need location added to next screen.

        return args;
    }

    /**
     * Puts default wizard arguments into the Bundle passed.
     * @param bundleToFill the bundle you want to fill.
     */
    protected void putDefaultWizardArgs(Bundle bundleToFill)
    {
        // Chooses the key by location type, matching ModeTabFragment.onLocationClicked.
        if (location != null) {
            if (location instanceof BaseStation) {
                bundleToFill.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
            }else{
                bundleToFill.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)location).getLocationInfo().getLocationId());
            }
        }

        // Left out when null, so the next screen falls back to its rule's action device id.
        if(actionDeviceId != null ){
            bundleToFill.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
        }
        bundleToFill.putBoolean("com.torvilor.android.MODE_WIZARD", isModeWizard);
    }
}
