package com.torvilor.android.setup;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.torvilor.android.R;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.ble.OnBLEListener;
import com.torvilor.android.ble.SSIDResult;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.setup.tracker.SetupTrackerDiscoveredActivity;
import com.torvilor.android.tracker.PetTrackerInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.QRCodeGenerator;
import com.torvilor.android.utils.VuezoneModel;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener  {

    public final static String TAG_LOG = SetupInformational.class.getName();
    /**
     * These are static, so every instance and other setup classes share one value. A screen that
     * changes them also changes them for the screens beneath it on the back stack.
     */
    public static SetupType currentPageType = SetupType.DeviceSelection;
    public static SetupPages currentPage = SetupPages.deviceselection;

    private Button bSecondary;
    
    public static enum SetupType
    {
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
        arloLights,
        arloBridge,
        arloBridgeAndLights,
        routerOrbi,
        arloBridgeWiFi,
    }
    

    //open the help page for the current router type
    public void openCommunityNeedHelp(){

        Intent intent = new Intent(this, WebFrameActivity.class);
        // Only Orbi and M1 routers get a URL extra. For any other page type the web screen is
        // started without one.
        if (SetupInformational.currentPageType == SetupType.routerOrbi){
			intent.putExtra("URL", DeviceSupport.getInstance()
					.getDeviceByDeviceType(SetupType.routerOrbi.name()).getUrl("needHelp"));
        } 
        else
        	if (SetupInformational.currentPageType == SetupType.routerM1){
            	intent.putExtra("URL", DeviceSupport.getInstance()
    			.getDeviceByDeviceType(SetupType.routerM1.name()).getUrl("needHelp"));
            }
        startActivity(intent);
    }

    BaseStation bs = null;
    
    Thread timerThread;

    /**
     * This always returns 1 except on LTE page types, where it is the length of the stored QR
     * array. A null array counts as 1, and an empty array gives 0.
     */
    private int getQRCodeCount()
    {
    	int count = 1;
    	if(currentPageType == SetupType.lteCamera || currentPageType == SetupType.lteCamera_settings)
    	{
    		Bitmap[] arr = VuezoneModel.getQRCodeBitmapArray();
    		if (arr != null)
    			count = arr.length;
    		else
    			count = 1;
    	}
    	return count;
    }
    
    @Override
    public void onClick(View v) 
    { 
        if(v == bSecondary)
        {
        	if (currentPage == SetupPages.bs_connection_failed)
        	{
    	        // Each failure page opens its matching reset page as a new instance of this
    	        // activity, passing the same page type along.
    	        Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
    	        setupIntent.putExtra("currentPageType", currentPageType);
    	        setupIntent.putExtra("currentPage", SetupPages.bs_reset);
    	        startActivityForResult(setupIntent, 0);
    	        
        	}
        	else if (currentPage == SetupPages.arlobaby_connection_failed)
        	{
    	        Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
    	        setupIntent.putExtra("currentPageType", currentPageType);
    	        setupIntent.putExtra("currentPage", SetupPages.arlobaby_reset);
    	        startActivityForResult(setupIntent, 0);
        	}
        	else if (currentPage == SetupPages.lte_reset_complete)
        	{
        		if (currentPageType == SetupType.lteCamera_settings)
        		{
        			Intent showSettings = new Intent(this, SettingsFragmentsActivity.class);
        			// CLEAR_TOP returns to an existing settings screen instead of stacking a new
        			// one, and finish() removes this page as well.
        			showSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(showSettings);
        			finish();
        		}
        		else
        		{
        			exitSetup(this,false);
        		}
        	}
            //Handle Bridge connection issues - Reset Bridge
            else if (this.currentPage == SetupPages.arloBridge_connectionFailed || this.currentPage == SetupPages.arloBridge_wifiError) {
                //disconnect BLE
                if(BLEUtils.getInstance().getBLEConnection() != null){
                    // The bridge link is closed and unpaired before reset, so the reset flow
                    // begins with no open BLE connection.
                    BLEUtils.getInstance().getBLEConnection().closeAndUnpair();
                }
                //go to how to reset device
                Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
                setupIntent.putExtra("currentPageType", currentPageType);
                setupIntent.putExtra("currentPage", SetupPages.arloBridge_resetDevice);
                startActivityForResult(setupIntent, 0);
            }
        	
        }
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any screen opened for result that returns 101 also closes this one, so a whole chain of
		// setup pages can unwind. This check runs before the request code is looked at.
		if (resultCode == 101)
		{
			finish();
		}
		else if (requestCode == 1501 && BLEUtils.getInstance().isBLEOn()) {

            SetupInformational.this.restartSetup(SetupInformational.SetupType.arlobaby, null);
        }
    }

    @Override
    public void handleDataModelChange(EventObject e) {
    	DataModelEventClass changeEvent = (DataModelEventClass)e;
    	
		if (changeEvent.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE || changeEvent.getEventType() == DataModelEventClass.ChangeType.CAMERA_CHANGE)
		{
			//check if camera we added
			if (bs != null && bs.isOnline() == true && changeEvent.getDeviceID() != null && bs.getDeviceId().equalsIgnoreCase(changeEvent.getDeviceID()))
			{
	    		// A non-null timerThread marks that the wait is still running. Clearing it after
	    		// the first match ensures later change events for the same device do not open
	    		// settings a second time.
	    		if(timerThread != null)
    			{
					//camera connected, we get out of the screen
					timerThread.interrupt();
	    			timerThread = null;
					//remove datamodel listener
					VuezoneModel.removeDataModelListener(this);
					
        			Intent showSettings = new Intent(this, SettingsFragmentsActivity.class);
        			showSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(showSettings);
					
    			}
			}
		}
		else if(changeEvent.getEventType() == DataModelEventClass.ChangeType.LOLA_CAMERA_ADDED) {
			finish();
		}
	}

	public void reportViewGA(){
		
		// The first matching branch wins. Pages that match no branch send no view event.
		if (currentPage == SetupPages.deviceselection)
			AppSingleton.getInstance().sendViewGA("DeviceSelection");
		else if (currentPage == SetupPages.bs_plugin || currentPage == SetupPages.pc_plugin || currentPage == SetupPages.arloqs_plugin)
			AppSingleton.getInstance().sendViewGA("Setup_plugin");
		else if (currentPage == SetupPages.troubleshoot || currentPage == SetupPages.pc_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshoot");
		else if (currentPage == SetupPages.bs_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootBS");
		else if (currentPage == SetupPages.router_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootRouter");
		else if (currentPage == SetupPages.router_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootRouter");
		else if (currentPage == SetupPages.lte_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootLTE");
		else if (currentPage == SetupPages.pc_qr_how_to)
			AppSingleton.getInstance().sendViewGA("Setup_qrHowTo");
		else if (currentPage == SetupPages.bs_connection || currentPage == SetupPages.arloqs_connection || currentPage == SetupPages.pc_connection || currentPage == SetupPages.router_connection || currentPage == SetupPages.lte_connecting)
			AppSingleton.getInstance().sendViewGA("Setup_connectionInProgress");
		else if (currentPage == SetupPages.pc_press_sync || currentPage == SetupPages.arloqs_press_sync)
			AppSingleton.getInstance().sendViewGA("Setup_pressSync");
		else if (currentPage == SetupPages.bs_connection_failed || currentPage == SetupPages.arloqs_connection_failed || currentPage == SetupPages.pc_connection_failed || currentPage == SetupPages.lte_connection_failed || currentPage == SetupPages.arlobaby_connection_failed)
			AppSingleton.getInstance().sendViewGA("Setup_connectionFailed");
		else if (currentPage == SetupPages.bs_reset || currentPage == SetupPages.arloqs_resetdevice || currentPage == SetupPages.pc_reset)
			AppSingleton.getInstance().sendViewGA("Setup_resetDevice");
		else if (currentPage == SetupPages.lte_reset_howto)
			AppSingleton.getInstance().sendViewGA("Setup_resetHowTo");
		else if (currentPage == SetupPages.arloqs_ethernetSetup)
			AppSingleton.getInstance().sendViewGA("Setup_ethernetSetup");
		else if (currentPage == SetupPages.arloqs_poesetup)
			AppSingleton.getInstance().sendViewGA("Setup_poeSetup");
        else if (currentPage == SetupPages.arloqs_connectiontype)
            AppSingleton.getInstance().sendViewGA("Setup_connectionType");

	}
	
	private void retrieveQRCodeLTE()
	{
		//start wait dialog
		AppSingleton.getInstance().startWaitDialog(this);
		
		//generate LTE connection json obj
		JSONObject jsonWifiSettings = generateLTEJSONObject();
		
		//generate bitmap for how To
		QRCodeGenerator.generateLTEConnectionQRCodeArray(jsonWifiSettings, new QRCodeGenerator.QRCodeGeneratorCallback() {
			
			@Override
			public void onSuccess(Bitmap bitmap) {
			}
			
			@Override
			public void onSuccess(Bitmap[] arrBitmap) {

				AppSingleton.getInstance().stopWaitDialog();
				//keep the generated QR codes for the next screen
				VuezoneModel.setQRCodeBitmapArray(arrBitmap);
				//show how to
		        Intent intent = new Intent(SetupInformational.this, SetupStubActivity.class);
		        intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.lteCamera);
		        intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.lte_how_to);
		        // CLEAR_TOP removes any screens above an existing copy of the stub activity, so
		        // going back does not return to the generating screen.
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
			}
			
			@Override
			public void onFail() {
				
				VuezoneModel.reportUIError("", getString(R.string.error_internal_title));
			}
		});
			
	}

	/**
	 * Generates the JSON object encoded into the LTE connection QR code.
	 * @return object with a version "v" and a random 16-char hex value "A"
	 */
	private JSONObject generateLTEJSONObject()
	{
		//{
		//"A":"6666666666666666"
		//"v":"1",
		//}

		JSONObject obj = new JSONObject();
		// If put fails, the exception is only printed and a partly filled object is returned.
		try {
			obj.put("v", "1");
			obj.put("A", getRandomHexNum(16));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Generate Random Hex valued String 
	 * @param numchar - number of chars in the string
	 * @return upper-case hex string of the given length
	 */
	private String getRandomHexNum(int numchar){
		Random randomService = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// Integer.toHexString yields 1 to 8 lowercase digits with no leading zeros, so each pass
		// adds a varying amount. The loop runs until the text is at least numchar long; for
		// example 7 + 8 digits gives 15, so a third pass is needed before trimming to 16.
		while(sb.length() < numchar){
			sb.append(Integer.toHexString(randomService.nextInt()));
		}
		// This trims the overshoot from the last append so the length is exactly numchar. A
		// numchar of 0 or less gives an empty string.
		sb.setLength(numchar);
		return sb.toString().toUpperCase();
	}

    /**
     * This returns null when the device type is not known to DeviceSupport.
     */
    private  String getDeviceUrl(String deviceType, String urlElement){
        String res = null;
        DeviceSupport.Device lightDevice = DeviceSupport.getInstance()
                .getDeviceByDeviceType(deviceType);
        if(lightDevice!=null){
            res = lightDevice.getUrl(urlElement);
        }
        return res;
    }

	private void displayBLEDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lights_setup_dialog_title_turn_bluetooth_on));
        builder.setCancelable(true).setPositiveButton(getString(R.string.activity_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter != null) {
                            // enable() only requests the change and returns at once, so Bluetooth
                            // may still be off when the next screen opens.
                            mBluetoothAdapter.enable();
                        }
                        try {
                            if (currentPage == SetupPages.arloBridge_bleAndroid) {
                                String urlStr = SetupInformational.this.getDeviceUrl("bridge", "qrHowTo");
                                // The shared page is advanced before launch so the scan screen
                                // sees the QR how-to step.
                                currentPage = SetupPages.arloBridge_qrHowTo;
                                //go scan QR code
                                Intent setupIntent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                                setupIntent.putExtra("com.torvilor.android.SETUP_URL", urlStr);
                                startActivity(setupIntent);
                                // The bridge path finishes this screen, while the lights path
                                // below leaves it on the stack.
                                finish();
                            }else if (currentPage == SetupPages.arloLights_ble_AND) {
                                //show lights plugin page
                                Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
                                setupIntent.putExtra("currentPageType", currentPageType);
                                setupIntent.putExtra("currentPage", SetupPages.arloLights_plugin);
                                startActivity(setupIntent);

                            }
                        } catch (Exception ex) {
                            Log.d(TAG_LOG, ex.getMessage());
                        }
                    }
                }
        ).setNegativeButton(getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setMessage(getString(R.string.lights_setup_dialog_text_turn_bluetooth_on));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        VuezoneModel.setArloTheme(alertDialog);

    }

    private final Handler handler = new Handler();
    private Thread bleThread;
    private Runnable lightsBridgeErrorPage;
    private Runnable runnableErrorPage;

    /**
     * This does nothing when BLE is off. The caller has to turn Bluetooth on first, for example
     * through displayBLEDialog.
     */
    public void discoverWiFiNetworksFromBridge() {
        //start discovery process

        if(BLEUtils.getInstance().isBLEOn()) {
            // Any earlier bridge connection is closed and unpaired so the scan starts without a
            // stale link.
            if(BLEUtils.getInstance().getBLEConnection() != null){
                BLEUtils.getInstance().getBLEConnection().closeAndUnpair();
            }

            // show the error page if the scan gives no result within two minutes
            handler.postDelayed(lightsBridgeErrorPage, 120000);
            // Looking for BLE device
            Log.d("BLE", "APD BLE - Scan started");

            Runnable bleRunnable = new Runnable() {
                public void run() {
                    BLEUtils.getInstance().startBLEScan("ABB1000", new OnBLEListener() {

                        public void onBLEScanFinished(@Nullable BluetoothDevice bluetoothDevice, @Nullable String errMessage) {
                            // A found device only gets logged here. The timeout stays pending
                            // until onWiFiScanFinished removes it or it fires.
                            if (bluetoothDevice == null) {
                                Log.d("BLE", "APD BLE - Scan finished with null Bluetooth Device.  Error Message: " + errMessage);
                                SetupInformational.this.handler.removeCallbacks(lightsBridgeErrorPage);
                                // Go to connection failed page
                                Intent setupWifiIntent = new Intent(SetupInformational.this, SetupInformational.class);
                                setupWifiIntent.putExtra("currentPage", SetupPages.arloBridge_connectionFailed);
                                setupWifiIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                                startActivity(setupWifiIntent);
                            }
                            else{
                                Log.d("BLE", "APD BLE - Found following Bluetooth Device: " + bluetoothDevice.getName());
                            }
                        }

                        public void onWiFiScanFinished(Set<SSIDResult> setSSIDs) {
                            SetupInformational.this.handler.removeCallbacks(lightsBridgeErrorPage);
                            Log.d(TAG_LOG, "APD BLE - onWiFiScanFinished with WiFi count: " + setSSIDs.size());
                            // The list is static and read by SetupWiFiListActivity. It is cleared
                            // first so SSIDs from an earlier scan do not remain.
                            SetupWiFiListActivity.setSSIDs.clear();
                            SetupWiFiListActivity.setSSIDs.addAll(setSSIDs);
                            // The shared page is set before launch so the list screen sees the
                            // WiFi-selection step.
                            SetupInformational.currentPage = SetupPages.arloBridge_select_wifi;
                            Intent setupWifiIntent = new Intent(SetupInformational.this, SetupWiFiListActivity.class);
                            startActivity(setupWifiIntent);
                        }

                        @Override
                        public void onTrackerInfoReceived(PetTrackerInfo trackerInfo) {
                        }
                    });
                }
            };
            // Only one scan thread is kept. A running one is interrupted before it is replaced.
            if (bleThread != null && bleThread.isAlive()){
                bleThread.interrupt();
            }
            bleThread = new Thread(bleRunnable);
            bleThread.start();
        }
    }


    public void discoverTracker() {
        if (BLEUtils.getInstance().isBLEOn()) {
            // BLE state is reset only in the bridge-plus-tracker flow. A tracker-only setup scans
            // on the existing state.
            if(SetupInformational.currentPageType == SetupType.arloBridgeAndTracker){
                BLEUtils.getInstance().reset();
            }
            Log.d(TAG_LOG, "APD BLE - Starting BLE Scan for Pet Tracker");
            String searchDeviceName = "PT1000";

            // for testing
            if("prod".equalsIgnoreCase("dev")) {
                String appPrefName = "Phoenix";
                SharedPreferences settings = getSharedPreferences(appPrefName, 0);
                String settingsTrackerName = settings.getString(Constants.PREFERENCES_NAMES.testTrackerDeviceName.name(), "");
                if (!settingsTrackerName.equalsIgnoreCase("")) {
                    searchDeviceName = settingsTrackerName;
                }
            }
            // show the error page if the scan gives no result within two minutes
            final Runnable finalRunnable = runnableErrorPage;
            handler.postDelayed(finalRunnable, 120000);
            BLEUtils.getInstance().startBLEScan(searchDeviceName, new OnBLEListener() {
                // The timeout is removed only when the scan fails. When a device is found, the
                // two-minute error page stays posted while the pairing page opens.
                public void onBLEScanFinished(@Nullable BluetoothDevice bluetoothDevice, @Nullable String errMessage) {
                    if (bluetoothDevice == null) {
                        Log.d("BLE", "APD BLE - Scan finished with null Bluetooth Device.  Error Message: " + errMessage);
                        SetupInformational.this.handler.removeCallbacks(finalRunnable);
                        // Go to connection failed page
                        Intent setupWifiIntent = new Intent(SetupInformational.this, SetupInformational.class);
                        setupWifiIntent.putExtra("currentPage", SetupPages.arloTracker_connectionFailed);
                        setupWifiIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                        startActivity(setupWifiIntent);
                    }
                    else{
                        Log.d("BLE", "APD BLE - Found following Bluetooth Device: " + bluetoothDevice.getName());
                        // Go to pairing page
                        Intent setupWifiIntent = new Intent(SetupInformational.this, SetupInformational.class);
                        setupWifiIntent.putExtra("currentPage", SetupPages.arloTracker_pairing);
                        setupWifiIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                        startActivity(setupWifiIntent);
                    }
                }

                public void onWiFiScanFinished(Set<SSIDResult> setSSIDs) {
                }

                @Override
                public void onTrackerInfoReceived(PetTrackerInfo trackerInfo) {
                    // The model ID is overwritten before the tracker is stored in the static
                    // SetupBase field that the discovered screen reads.
                    trackerInfo.setModelId("PT1000");
                    SetupBase.trackerDiscovered=trackerInfo;

                    Intent intent = new Intent(SetupInformational.this, SetupTrackerDiscoveredActivity.class);
                    startActivity(intent);

                }
            });
        }
    }

    /**
     * Handles notifications for added lights and for cameras added during Orbi/M1 router setup.
     * @param notification IBS notification we received.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        try {
            if (notification.getResource() != null){
                // The resource prefix picks the flow. Resources that are neither lights nor
                // cameras are ignored.
                if(notification.getResource().startsWith("lights")) {
                    // Only notifications for the light being added are handled, matched by device
                    // ID.
                    if (lightDiscovered!=null && notification.getSmartDevice()!=null && notification.getSmartDevice().getDeviceId().contentEquals(lightDiscovered.getDeviceId())) {
                        if (notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.NEW) {
                            baseLightHandler.removeCallbacks(baseLightRunnable);
                            startActivity(new Intent(this, SetupLightNameActivity.class));
                        } else if (!notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.IS) {
                            Log.d(TAG_LOG, "APD Add Light error message: " + notification.getErrorMessage() + " error code: " + notification.getErrorCode());
                            AppSingleton.getInstance().stopWaitDialog();
                            baseLightHandler.removeCallbacks(baseLightRunnable);
                            // The failure page is shown only while the sync screen is still
                            // current. Otherwise the error is just logged.
                            if(currentPage == SetupPages.arloLights_connectionInProgress){
                                Intent setupWifiIntent = new Intent(this, SetupInformational.class);
                                // The error code is added only when positive, so the receiving
                                // screen must handle its absence.
                                if (notification.getErrorCode() > 0) {
                                    setupWifiIntent.putExtra("errorCode", notification.getErrorCode());
                                }
                                setupWifiIntent.putExtra("currentPage", SetupPages.arloLights_connectionFailed);
                                setupWifiIntent.putExtra("currentPageType", currentPageType);
                                startActivity(setupWifiIntent);
                            }else {
                                Log.d(TAG_LOG, "Not showing connection failure page because nolonger on lights sync screen");
                            }
                        }
                    }
                } else if(notification.getResource().startsWith("cameras")) {
                    // orbi
                    if (currentPageType== SetupType.routerOrbi || currentPageType== SetupType.routerM1) {
                        if (notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.NEW) {
                            if (currentPageType== SetupType.routerOrbi) {
                                baseOrbiHandler.removeCallbacks(baseOrbiRunnable);
                            }else if (currentPageType== SetupType.routerM1) {
                                baseM1Handler.removeCallbacks(baseM1Runnable);
                            }
                            // If the camera is not known locally yet, a bare CameraInfo that
                            // carries only the device ID is used for the naming screen.
                            cameraDiscovered = DeviceUtils.getInstance().getCamera(notification.getDeviceId());
                            if (cameraDiscovered==null) {
                                cameraDiscovered = new CameraInfo();
                                cameraDiscovered.setDeviceId(notification.getDeviceId());
                            }
                            startActivity(new Intent(this, SetupCameraNameActivity.class));
                        } else if (!notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.IS) {
                            Log.d(TAG_LOG, "APD Orbi Add Camera error message: " + notification.getErrorMessage() + " error code: " + notification.getErrorCode());
                            AppSingleton.getInstance().stopWaitDialog();
                            if (currentPageType== SetupType.routerOrbi) {
                                baseOrbiHandler.removeCallbacks(baseOrbiRunnable);
                            }else if (currentPageType== SetupType.routerM1) {
                                baseM1Handler.removeCallbacks(baseM1Runnable);
                            }
                            Intent setupWifiIntent = new Intent(this, SetupInformational.class);
                            if (notification.getErrorCode() > 0) {
                                setupWifiIntent.putExtra("errorCode", notification.getErrorCode());
                            }
                            // Both router types use the Orbi pairing-failed page.
                            setupWifiIntent.putExtra("currentPage", SetupPages.routerOrbi_pairingFailed);
                            setupWifiIntent.putExtra("currentPageType", currentPageType);
                            startActivity(setupWifiIntent);
                        }
                    }
                }
            }
        } catch (Exception ex){
            Log.d(TAG_LOG, ex.getMessage());
        }

    }

}
