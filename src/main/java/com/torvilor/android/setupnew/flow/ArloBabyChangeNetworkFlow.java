/*
 * Reuses the baby camera setup flow to move an already known camera, identified by uniqueId, onto
 * a different WiFi network. It starts at the power page and then goes to a password page. For
 * other steps it follows the parent's order until discovery. Discovery runs a network-change
 * discoverer with parameters built from that id. The discovered set then picks a failure or
 * success page, and the flow returns null after success.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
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

public class ArloBabyChangeNetworkFlow extends ArloBabySetupFlow {

	private DeviceDiscoverer deviceDiscoverer;

	private String uniqueId;

	/**
	 * uniqueId is kept only to build the discovery parameters, so the search targets this one
	 * device rather than the parent's model id set.
	 */
	public ArloBabyChangeNetworkFlow(final Resources resources, final SetupSessionModel setupSessionModel, final SetupFlowHandler setupFlowHandler, final String uniqueId) {
		super(resources, setupSessionModel, setupFlowHandler);
		this.uniqueId = uniqueId;
	}

	@Override
	public SetupPageModel getNextSetupPageModel(){
		if (currentSetupPageModel != null){
			switch (currentSetupPageModel.getSetupPageType()){
				// Unlike the parent, this flow has no WiFi availability check or connect-WiFi
				// page, so the password page directly follows power.
				case powerDevice:
					return new SetupPageModel.Builder(SetupPageType.wifiPassword, getWiFiPasswordFragment())
							.setDescription(resources.getString(R.string.setup_cam_info_enter_wifi_password_allow_camera))
							.setButtonText(resources.getString(R.string.activity_continue))
							.create();
				case discovery:
					SetupPageModel.Builder builder;
					// discoveredDevices is filled by discovery results. When it is empty, the
					// camera was not found, and the failure page's button leads through the parent
					// back to the power page.
					if (discoveredDevices.isEmpty()) {
						builder = new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
								.setBackNavigationAvailable(false)
								.setTitle(resources.getString(R.string.cam_setup_error_bbc_couldnt_connect))
								.setAnimationResourceId(R.raw.anim_search_negative)
								.setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again));
					}else{
						builder = new SetupPageModel.Builder(SetupPageType.connectNetworkSuccess, SetupInformationalFragment.class)
								.setBackNavigationAvailable(false)
								.setTitle(resources.getString(R.string.bbc_setup_tittle_baby_successfully_connected))
								.setAnimationResourceId(R.raw.anim_search_positive)
								.setButtonText(resources.getString(R.string.activity_finish));
					}
					return builder.create();
				// Returning null after the success page means this flow offers no further page.
				case connectNetworkSuccess:
					return null;
			}
		} else {
			// With nothing shown yet, the flow starts at the power page and skips the parent's
			// keep-cords-away warning.
			SetupPageModel setupPageModel = this.getStartSetupPageModel();
			if (setupPageModel != null){
				return setupPageModel;
			}
		}
		// Other page types, such as wifiPassword and discoveryFailed, fall through to the parent's
		// order.
		return  super.getNextSetupPageModel();
	}

	@NonNull
	@Override
	protected SetupPageModel getInitialSetupPageModel() {
		return super.getInitialSetupPageModel();
	}

	@Override
	public void startDiscovery(OperationCallback operationCallback) {
		// The discoverer is created once and reused, so calling stopDiscovery before any start
		// leaves it untouched.
		if(deviceDiscoverer == null) {
			deviceDiscoverer = new CameraNetworkChangeDeviceDiscoverer();
		}
		// The callback reports success as soon as discovery starts, not when a device is found.
		deviceDiscoverer.startDiscovery(createDiscoveryCallParameters(), this);
		if(operationCallback != null) {
			operationCallback.onComplete(true, null);
		}
	}

	@Override
	public void stopDiscovery(OperationCallback operationCallback) {
		if(deviceDiscoverer != null) {
			deviceDiscoverer.stopDiscovery();
		}
		if(operationCallback != null) {
			operationCallback.onComplete(true, null);
		}
	}

	@Override
	protected DiscoveryCallParameters createDiscoveryCallParameters() {
		// The parameters are built from the unique id alone.
		return new DiscoveryCallParameters(uniqueId);
	}

	@Override
	public Class<? extends SetupNewBaseFragment> getWiFiPasswordFragment() {
		return ChangeWiFiPasswordFragment.class;
	}

	@Override
	public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
		// No payment flow type is given for a network change.
		return null;
	}
}
