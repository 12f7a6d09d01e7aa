/*
 * Reuses the connection-type setup pages to change the network of an already known device. When
 * the unique id resolves to a device of type arloq, the flow skips connection-type selection and
 * starts at the Wi-Fi power page. Discovery uses a network-change discoverer keyed by that id, and
 * a found device ends the flow after a success page. It swaps in the change-password fragment and
 * reports no payment flow type.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.CameraNetworkChangeDeviceDiscoverer;
import com.torvilor.android.setupnew.discovery.DeviceDiscoverer;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.ChangeWiFiPasswordFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.fragments.SetupNewBaseFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

public class ArloQChangeNetworkFlow extends ArloQSetupFlow
{
    /**
     * Created on the first startDiscovery call and kept, so a later stopDiscovery stops that same
     * instance.
     */
    @Nullable
    private DeviceDiscoverer deviceDiscoverer;

    /**
     * May be null; then the initial page is the parent's connection-type selection, and discovery
     * parameters carry a null id.
     */
    @Nullable
    private String uniqueId;

    public ArloQChangeNetworkFlow(Resources resources, SetupSessionModel sessionModel, SetupFlowHandler setupFlowHandler, @Nullable String uniqueId)
    {
        super(resources, sessionModel, setupFlowHandler);
        this.uniqueId = uniqueId;
    }

    @Override
    public SetupPageModel getNextSetupPageModel(){
        // Before any page is shown there is no page type to branch on, so the parent picks the
        // first page.
        if (currentSetupPageModel == null){
            return super.getNextSetupPageModel();
        }

        SetupPageType setupPageType = currentSetupPageModel.getSetupPageType();
        SetupPageModel nextSetupPageModel;

        switch (setupPageType)
        {
            case powerDevice:
                // Unlike the parent, the wifi branch goes straight to the password page without
                // checking whether Wi-Fi is available.
                if(getConnectionType() == ArloQSetupFlow.ConnectionType.wifi)
                {
                    nextSetupPageModel = getWiFiSetupPageModel();
                } else
                {
                    nextSetupPageModel = getLEDLightSetupPageModel();
                }
                break;
            case connectNetworkSuccess:
                //Finish
                nextSetupPageModel = null;
                break;
            case discovery:
                // An empty result leads to discoveryFailed, whose next page in the parent is
                // connection-type selection again.
                if (discoveredDevices.isEmpty()){
                    //Discovery failed
                    nextSetupPageModel = new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.cam_setup_error_aq_couldnt_connect))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .create();
                } else {
                    // Success leads to connectNetworkSuccess, which maps to null next, so no
                    // naming or finish page follows.
                    nextSetupPageModel = new SetupPageModel.Builder(SetupPageType.connectNetworkSuccess, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.cam_setup_tittle_q_successfully_connected))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setButtonText(resources.getString(R.string.activity_finish))
                            .create();
                }

                break;
            default:
                nextSetupPageModel = super.getNextSetupPageModel();
        }

        return nextSetupPageModel;
    }

    @Override
    @NonNull
    protected SetupPageModel getInitialSetupPageModel(){
        if (uniqueId != null)
        {
            ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, ArloSmartDevice.class);
            // A device that is missing or of another type falls back to the parent's
            // connection-type selection.
            if(device != null && device.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq){
                // The connection type must be set before getStartSetupPageModel, which switches on
                // it; wifi makes it build the powerDevice page.
                setConnectionType(ArloQSetupFlow.ConnectionType.wifi);
                return super.getStartSetupPageModel();
            } else
            {
                return super.getInitialSetupPageModel();
            }

        } else
        {
            return super.getInitialSetupPageModel();
        }
    }

    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType()
    {
        // Returns null for every page, so this flow supplies no payment flow type.
        return null;
    }

    @Override
    public void startDiscovery(@Nullable OperationCallback operationCallback)
    {
        if (deviceDiscoverer == null)
        {
            deviceDiscoverer = new CameraNetworkChangeDeviceDiscoverer();
        }
        // This flow is passed as the discoverer's listener.
        deviceDiscoverer.startDiscovery(createDiscoveryCallParameters(), this);

        if (operationCallback != null)
        {
            // Success is reported right after discovery is started, not when it finishes.
            operationCallback.onComplete(true, null);
        }
    }

    @Override
    public void stopDiscovery(@Nullable OperationCallback operationCallback)
    {
        // If discovery was never started there is nothing to stop, and the callback is still
        // completed with success.
        if (deviceDiscoverer != null)
        {
            deviceDiscoverer.stopDiscovery();
        }

        if (operationCallback != null)
        {
            operationCallback.onComplete(true, null);
        }
    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters(){
        // Discovery here is keyed by the device id alone, not by the model set the parent uses.
        return new DiscoveryCallParameters(uniqueId);
    }

    @Override
    public Class<? extends SetupNewBaseFragment> getWiFiPasswordFragment()
    {
        return ChangeWiFiPasswordFragment.class;
    }
}
