package com.torvilor.android.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.DataModelEventClassListener;

/**
 * Setup screen that turns the current page plus a Movement into the URL of the next informational
 * page. A null result means no page is mapped for that move, and currentPage stays unchanged. An
 * empty string means the move was handled by starting another activity, so there is nothing to
 * load here.
 */
public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {

	public final static String TAG_LOG = SetupInformational.class.getName();

	/**
	 * Flow state is static, so it is shared by every instance and survives across the setup
	 * activities. Each GetURLFor... call reads currentPage and may move it to the next page.
	 */
	static public SetupType currentPageType = SetupType.DeviceSelection;
	static public SetupPages currentPage = SetupPages.deviceselection;
	static public boolean isBLEFlow = false;
	
	/**
	 * Direction of a navigation request. CURRENT reloads the page for currentPage without moving.
	 * In the cases shown, PREVIOUS and NEXT change currentPage only where a transition is coded.
	 */
	public enum Movement {
	    PREVIOUS(-1),
	 	CURRENT(0),
	    NEXT(1);

	    private final int value;

		/**
		 * The values give the step as -1, 0 or +1.
		 */
		Movement(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	}

	/**
	 * Names of the setup flows. Some are passed to getDeviceUrl through name(), as in
	 * SetupType.arlobaby.name(), so renaming a constant changes the URL it looks up.
	 */
	public enum SetupType {
		DeviceSelection,

		basestation,
		arloq,
		router,
		arloq_settings,
		arloqs_settings,
		arloqs,
		lteCamera,
		lteCamera_settings,
		arlobaby,
		arlobaby_settings,
		routerM1,
		arloBridgeAndTracker,
		arloTracker,

		arlobaby_lcd,

		/*
		Arlo Lights Flow
		 */
		arloLights,
		arloBridge,
		arloBridgeAndLights,

		routerOrbi,
        /**
         * Flow type set by GetURLForArloBridgeWiFi on every call.
         */
        arloBridgeWiFi
	};

	/**
	 * Maps bridge Wi-Fi setup pages to URLs. Pages with no NEXT transition return null for NEXT,
	 * and the page stays unchanged.
	 */
	public String GetURLForArloBridgeWiFi(Movement nMovement) {
		String sRet = null;
		try {
			// This is set before the switch, so it changes the flow type even when currentPage
			// matches no case below.
			currentPageType = SetupType.arloBridgeWiFi;

			// If currentPage is null, the switch throws a NullPointerException. The catch below
			// handles it and the method returns null.
			switch (currentPage) {
				case arloBridge_bleAndroid:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "bleAndroid");
						currentPage = SetupPages.arloBridge_bleAndroid;
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("bridge", "qrHowToUnplug");
						Log.d(TAG_LOG, "ArloBridge qrHowToUnplug = " + sRet);
						// currentPage is set before startActivity so the QR scan screen starts
						// with the page already at unplugQR. The URL travels as an extra, and ""
						// is returned because the web view here should not load it.
						currentPage = SetupPages.arloBridge_unplugQR;
						Intent intentMoveToQRCode = new Intent(this, SetupScanQRCodeActivity.class);
						intentMoveToQRCode.putExtra("com.torvilor.android.SETUP_URL", sRet);
						startActivity(intentMoveToQRCode);
						sRet = "";
						break;
					default:
						break;
					}
					break;

				case arloBridge_pluginNoLED:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "pluginNoLED");
						Log.d(TAG_LOG, "ArloBridge pluginNoLED URL: " + sRet);
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_press_sync:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "pressSync");
						Log.d(TAG_LOG, "ArloBridge pressSync URL: " + sRet);
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_unplugQR:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "qrHowToUnplug");
						Log.d(TAG_LOG, "ArloBridge qrHowToUnplug = " + sRet);
						currentPage = SetupPages.arloBridge_unplugQR;
						// Head right to bridge setup instead of the stub
						gotoBridgeSetup();
						finish();
						sRet = "";
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_connectionFailed:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "connectionFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						// NEXT from a failed connection retries by showing the in-progress page.
						sRet = getDeviceUrl("bridge", "connectionInProgress");
						currentPage = SetupPages.arloBridge_connectionInProgress;
						break;
					default:
						break;
					}
					break;

				case arloBridge_wifiError:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "wifiError");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						// NEXT from the Wi-Fi error page goes back to the bridge plug-in page to
						// retry.
						sRet = getDeviceUrl("bridge", "plugin");
						currentPage = SetupPages.arloBridge_plugin;
						break;
					default:
						break;
					}
					break;

				case arloBridge_resetDevice:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "resetDevice");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_troubleshoot:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "troubleshoot");
						Log.d(TAG_LOG, "ArloBridge troubleshoot URL: " + sRet);
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("bridge", "plugin");
						currentPage = SetupPages.arloBridge_plugin;
						break;
					default:
						break;
					}
					break;

				case arloBridge_connectionInProgress:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "connectionInProgress");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

			}


		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for Bridge WiFi change");

			// The message is logged only when present, so a Throwable without one leaves just the
			// line above.
			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	}

	public String GetURLForArloLights(Movement nMovement) {
		String sRet = null;
		try {
			// Like the bridge flow, this switches the flow type on every call. The addDevice and
			// select-lights pages set it back to DeviceSelection.
			currentPageType = SetupType.arloLights;

			switch (currentPage) {
				case addDevice:
				{
					switch (nMovement) {
						case CURRENT:
							sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
							// The add-device page is a selection page, so the flow type is
							// DeviceSelection, not arloLights.
							currentPageType = SetupType.DeviceSelection;
							currentPage = SetupPages.addDevice;
							break;
						case PREVIOUS:
							break;
						case NEXT:
							// Check Network Connectivity
							if (!NetworkUtils.getInstance().checkForWiFi()) {
								break;
							}
							// Check for BLE Hardware
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
								sRet = getDeviceUrl("bridge", "bleAND");
								currentPage = SetupPages.arloLights_ble_AND;
								break;
							}

                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectLights.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.arloLights_select_lights;
                            sRet = "";
                            break;
                    }
				}
				break;

				case arloLights_troubleshoot:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "troubleshoot");
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateCheck:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateCheck");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateCheckFailed:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateCheckFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateAvailable:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
						currentPage = SetupPages.arloBridge_updateInProgress;
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateInProgress:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;
				case arloBridge_updateError:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						// NEXT from a failed update goes back to the update-available page to
						// retry.
						sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
						currentPage = SetupPages.arloBridge_updateAvailable;
						break;
					default:
						break;
					}
					break;
				case arloBridge_updateComplete:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateDone");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_plugin:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "plugin");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_tutorial_1:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "tutorial1");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						// Tutorial NEXT steps run 1 to 2 to 3, and each sets currentPage to match
						// the URL it returns.
						sRet = getDeviceUrl("lights", "tutorial2");
						currentPage = SetupPages.arloLights_tutorial_2;
						break;
					default:
						break;
					}
					break;

				case arloLights_tutorial_2:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "tutorial2");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("lights", "tutorial3");
						currentPage = SetupPages.arloLights_tutorial_3;
						break;
					default:
						break;
					}
					break;

				case arloLights_sync_complete:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "syncComplete");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_press_sync:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "pressSync");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("lights", "connectionInProgress");
						currentPage = SetupPages.arloLights_connectionInProgress;
						break;
					default:
						break;
					}
					break;

				case arloLights_connectionInProgress:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "connectionInProgress");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_add_battery:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "addBattery");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						// After a battery is added, NEXT continues to the press-sync page.
						sRet = getDeviceUrl("lights", "pressSync");
						currentPage = SetupPages.arloLights_press_sync;
						break;
					default:
						break;
					}
					break;

				case arloLights_connectionFailed:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "connectionFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_qr_how_to:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "qrHowTo");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;
					

				case arloLights_select_lights: {
					switch (nMovement) {
					case CURRENT:
						sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectLights.name());
						// Light selection is served from the selection URLs, so the type is
						// DeviceSelection even inside the lights flow.
						currentPageType = SetupType.DeviceSelection;
						currentPage = SetupPages.arloLights_select_lights;
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
				}
				break;

			}


		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for Bridge and Lights");

			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	}

	/**
	 * Unlike the bridge and lights flows, this method never forces currentPageType. Pages that
	 * pass currentPageType to SetFlowPage keep whatever type the flow already had.
	 */
	public String GetURLForBabyCam(Movement nMovement)	{

		String sRet = null;
		try {
			switch (currentPage) {
				case deviceselection:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()),
									SetupType.DeviceSelection,
									SetupPages.deviceselection);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							// Check Network Connectivity
							if (!NetworkUtils.getInstance().checkForWiFi()) {
								break;
							}
							else if (isBLEFlow && !BLEUtils.getInstance().isBLEOn()) {
								// The type and page travel as Serializable enum extras. The
								// receiving activity must read them back under these same keys.
								Intent intent = new Intent(this, SetupStubActivity.class);
								intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.arlobaby);
								intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arlobaby_turnBluetoothOn);
								startActivity(intent);
								sRet = "";
								break;
							}
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "warning"),
									SetupType.arlobaby,
									SetupPages.arlobaby_warning);

							break;

					}
					break;

				case arlobaby_warning:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "warning"),
									SetupType.arlobaby,
									SetupPages.arlobaby_warning);
							break;
						case PREVIOUS:
							// PREVIOUS leaves the baby flow: it sets type and page directly and
							// returns the device-selection URL.
							sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
							currentPageType = SetupType.DeviceSelection;
							currentPage = SetupPages.deviceselection;
							break;
						case NEXT:
							// NEXT from the warning page does not change currentPage here. The
							// stub activity is given arlobaby_plugin explicitly.
							Intent intent = new Intent(this, SetupStubActivity.class);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.arlobaby);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arlobaby_plugin);
							startActivity(intent);
							sRet = "";
							break;

					}
					break;

				case arlobaby_troubleshoot:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "troubleshoot"),
									currentPageType,
									SetupPages.arlobaby_troubleshoot);
							break;
					}
					break;

				case arlobaby_reset:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "resetDevice"),
									currentPageType,
									SetupPages.arlobaby_reset);
							break;
					}
					break;

				case arlobaby_connection_failed:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "connectionFailed"),
									currentPageType,
									SetupPages.arlobaby_connection_failed);
							break;
					}
					break;

				case arlobaby_connection:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "connectionInProgress"),
									currentPageType,
									SetupPages.arlobaby_connection);
							break;
					}
					break;

				case arlobaby_qr_how_to:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "qrHowTo"),
									currentPageType,
									SetupPages.arlobaby_qr_how_to);
							break;
						case PREVIOUS:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "pressSync"),
									currentPageType,
									SetupPages.arlobaby_press_sync);
							break;
						case NEXT:
							// This starts the QR display screen but returns null and leaves
							// currentPage at qr_how_to.
							Intent intentMoveToQRCode = new Intent(this, SetupShowQRCode.class);
							startActivity(intentMoveToQRCode);
							break;
					}
					break;

				case arlobaby_press_sync:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "pressSync"),
									currentPageType,
									SetupPages.arlobaby_press_sync);
							break;
						case NEXT:
							// In the BLE flow, NEXT opens the BLE device list and returns null.
							// Otherwise it goes to the QR how-to page.
							if (isBLEFlow) { // If BLE flow, go to BLE list
								Intent nextIntent = new Intent(this, SetupBLEListActivity.class);
								startActivity(nextIntent);
							} else { // else, just move to the next webView
								sRet = SetFlowPage(
										getDeviceUrl(SetupType.arlobaby.name(), "qrHowTo"),
										currentPageType,
										SetupPages.arlobaby_qr_how_to);
							}
							break;
					}
					break;

				case arlobaby_plugin:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "plugin"),
									SetupType.arlobaby,
									SetupPages.arlobaby_plugin);
							break;
						case PREVIOUS:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "warning"),
									SetupType.arlobaby,
									SetupPages.arlobaby_warning);
							break;
						case NEXT:
							// The BLE flow skips the Wi-Fi password step and goes straight to
							// press-sync.
							if (isBLEFlow) { // If BLE flow, go to the Press Sync screen
								sRet = SetFlowPage(
										getDeviceUrl(SetupType.arlobaby.name(), "pressSync"),
										SetupType.arlobaby,
										SetupPages.arlobaby_press_sync);
							}
							else { // else, go to wifi password page
								// currentPageType is passed along so the password screen knows
								// which flow it serves. sRet stays null.
								Intent intent = new Intent(this, SetupWiFiPassword.class);
								intent.putExtra("currentPageType", currentPageType);
								startActivity(intent);
							}
							break;
					}
					break;

			} // switch (currentPage)
		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for babyCam" );

			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	} // GetURLForBabyCam

	public String GetURLForlteCamera(Movement nMovement)	{

		String sRet = null;
		try {
			switch (currentPage) {

				// lte_setup shows the "plugin" page. PREVIOUS returns to device selection.
				case lte_setup:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "plugin"),
									SetupType.lteCamera,
									SetupPages.lte_setup);
							break;
						case PREVIOUS:
							sRet = SetFlowPage(
									DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()),
									SetupType.DeviceSelection,
									SetupPages.deviceselection);
							break;
						case NEXT:
							break;
					}
					break;

				case deviceselection:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()),
									SetupType.DeviceSelection,
									SetupPages.deviceselection);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							// NEXT from device selection opens the stub activity at lte_setup and
							// returns "", so no URL is loaded here.
							Intent intent = new Intent(this, SetupStubActivity.class);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.lteCamera);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.lte_setup);
							startActivity(intent);
							sRet = "";
							break;
					}
					break;

				case lte_how_to:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "qrHowTo"),
									currentPageType,
									SetupPages.lte_how_to);
							break;
					}
					break;

				case lte_reset_howto:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "resetHowTo"),
									currentPageType,
									SetupPages.lte_reset_howto);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_reset_complete:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "resetComplete"),
									SetupType.lteCamera,
									SetupPages.lte_reset_complete);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_connecting:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "connectionInProgress"),
									currentPageType,
									SetupPages.lte_connecting);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_connection_failed:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "connectionFailed"),
									currentPageType,
									SetupPages.lte_connection_failed);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_troubleshoot:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "troubleshoot"),
									currentPageType,
									SetupPages.lte_troubleshoot);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

			} // switch (currentPage)
		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for lteCamera" );

			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	} // GetURLForlteCamera

}
