/*
 * Reuses the bridge setup flow to move an existing bridge onto another Wi-Fi network: the
 * constructor fixes the model id and passes false to the parent, and two parent page hooks are
 * overridden. The power page keeps back navigation only when reached from the QR scan page. The
 * Wi-Fi step either records success and exits setup through the handler, or shows a retry page
 * naming the SSID. Callers read isSuccess after exit to learn the outcome.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

public class BridgeChangeNetworkFlow extends BridgeSetupFlow {

    @SuppressWarnings("unused")
    private static final String TAG = "com.torvilor.android.setupnew.flow.BridgeChangeNetworkFlow";

    /**
     * Set only on a successful Wi-Fi connection and never cleared.
     */
    private boolean isSuccess = false;

    public BridgeChangeNetworkFlow(Resources res, SetupSessionModel model, SetupFlowHandler handler) {
        super(res, model, handler, false);
        if (model != null) {
            // With a null model the id is simply not set.
            model.setModelID("ABB1000");
        }
    }

    @Override
    protected SetupPageModel getFactoryResetPageModel() {
        SetupPageType nextPageType = SetupPageType.powerDevice;
        SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupInformationalFragment.class);

        // Back is offered only when this page follows the QR scan page.
        if (currentSetupPageModel.getSetupPageType() == SetupPageType.scanQr) {
            modelBuilder.setBackNavigationAvailable(true);
        } else {
            modelBuilder.setBackNavigationAvailable(false);
        }
        modelBuilder.setTitle(resources.getString(R.string.bridge_setup_title_plug_bridge))
                .setDescription(resources.getString(R.string.setup_bridge_info_when_led_light_brigde))
                .setImageResourceId(R.drawable.ic_bridge_no_leds)
                .setTipText(resources.getString(R.string.bridge_setup_footer_info_arlo_logo_up))
                .setHelpVisible(true)
                .setButtonText(resources.getString(R.string.activity_continue));

        return modelBuilder.create();
    }

    @Override
    protected SetupPageModel getConnectWifiPageModel() {
        if (isWifiConnectionSuccess()) {
            // The flag is set before exit, so anything reacting to the exit already sees true;
            // returning null shows no further page.
            isSuccess = true;
            setupFlowHandler.exit();
            return null;
        } else {

            String title = resources.getString(R.string.bridge_setup_title_couldnt_connect_wifi);
            String ssidName = getSSIDName();

            // The title is the failure text, a space and the network name from getSSIDName, and
            // back is disabled so the only way on is the retry button.
            return new SetupPageModel.Builder(SetupPageType.connectionFailed, SetupInformationalFragment.class)
                    .setBackNavigationAvailable(false)
                    .setTitle(title + " " + ssidName)
                    .setDescription(resources.getString(R.string.bridge_setup_info_ensure_network_password))
                    .setAnimationResourceId(R.raw.anim_search_negative)
                    .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                    .create();
        }
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
