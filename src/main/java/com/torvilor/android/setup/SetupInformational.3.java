package com.torvilor.android.setup;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.tracker.BridgeInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;

public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener
{
  /**
   * LOG_TAG is the short tag used by gotoBridgeSetup. TAG_LOG, the class name, is used everywhere
   * else.
   */
  static String LOG_TAG = "setup";
  public static final String TAG_LOG=SetupInformational.class.getName();

  // Runs once the device list is refreshed while adding a camera to an Orbi/M1 gateway: enables WPS on the gateway.
  static void enableWpsCallback(SetupInformational setup, boolean res, int count, String errMessage)
  {
    com.torvilor.android.logger.Log.d(TAG_LOG,"APD Orbi/M1 Add Camera - getDevices to with result: " + res + " errMessage: " + errMessage);
    if (res)
    {
      AppSingleton.getInstance().doAsyncEvents();
      HttpApi.getInstance().enableWPSOnGatewayDevice(bsDiscovered, new BaseListener()
      {
        @Override
        public void onCompleted(boolean success, int responseCode, String responseString)
        {
          com.torvilor.android.logger.Log.d(TAG_LOG,"APD Orbi/M1 Add Camera Enabling WPS Response received with result: " + success + " errMessage: " + responseString);
          if (!success)
          {
            VuezoneModel.showToast(setup, setup.getResources().getString(R.string.add_lte_camera_add_wps_failed));
          }
        }
      });
    }
  }

  public enum Movement
  {
    PREVIOUS(-1),
    CURRENT   (0),
    NEXT  (1);

    private final int value;
    private Movement(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  public enum SetupType{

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
    arloBridgeWiFi

  }

  String sURL = "";

  /**
   * These are static, so the flow position is shared by every instance of this activity. Each
   * GetURL method reads and overwrites them.
   */
  public static SetupType currentPageType = SetupType.DeviceSelection;
  public static SetupPages currentPage = SetupPages.deviceselection;


  private final Handler handler = new Handler();
  private Runnable runnableErrorPage;
  private Thread bleThread;
  private Runnable lightsBridgeErrorPage;


  /**
   * Records the flow position and returns sRet unchanged, so a URL lookup and the state update fit
   * in one expression. The position is stored even when sRet is null.
   */
  public String SetFlowPage(String sRet, SetupInformational.SetupType curType, SetupInformational.SetupPages curPage)
  {
    SetupInformational.currentPageType = curType;
    SetupInformational.currentPage = curPage;
    return sRet;
  }



  // Runs once the device list is refreshed while adding a light: refreshes the bridge data and adds the light to it.
  static private void addLightToBridgeCallback(SetupInformational setup, boolean res, int count, String errMessage)
  {
    com.torvilor.android.logger.Log.d(TAG_LOG,"APD Add Light - getDevices to with result: " + res + " errMessage: " + errMessage);
    if (res)
    {
      BridgeInfo info = DeviceUtils.getInstance().getBridge(bsDiscovered.getDeviceId());
      if (info != null) {
        bsDiscovered = new BaseStation();
        bsDiscovered.setDeviceId(info.getDeviceId());
        bsDiscovered.setDeviceName(info.getDeviceName());
        bsDiscovered.setUniqueId(info.getUniqueId());
        bsDiscovered.setxCloudId(info.getxCloudId());
        bsDiscovered.setModelId(info.getModelId());
        bsDiscovered.setDeviceType(info.getDeviceType());
      }

      HttpApi.getInstance().addArloLightToBridge(bsDiscovered, lightDiscovered, new BaseListener() {
        @Override
        public void onCompleted(boolean success, int responseCode, String responseString) {
          com.torvilor.android.logger.Log.d(TAG_LOG, "APD AddLightToBridge Response received with result: " + success + " errMessage: " + responseString);
        }
      });
    }
  }



  /**
   * Returns the page URL for currentPage moved by nMovement, updating the static flow position as
   * it goes. Null means no page should be loaded. That covers PREVIOUS at a first page, no Wi-Fi,
   * an activity that was started instead, or an unhandled page or movement. Any Throwable is
   * logged, and whatever sRet held is returned.
   */
  public String GetURLForBaseStationClassic(SetupInformational.Movement nMovement)
  {
    String sRet = null;

    try
    {
      switch (currentPage)
      {
        case selectBasestation:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectBasestation.name()), SetupType.basestation, SetupPages.selectBasestation);
              break;
            case PREVIOUS:
              sRet = null;
              break;
            case NEXT:
              // NEXT leaves the web flow for the sync instructions activity, starting at its first
              // page. sRet stays null.
              Intent intent = new Intent(this, Setup6SyncInstructions.class);
              Setup6SyncInstructions.iSynchPage = 0;
              currentPageType = SetupType.basestation;
              intent.putExtra("currentPageType", SetupType.basestation);
              startActivity(intent);
              break;
            default:
              break;
          }
          break;
        case addDevice:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name()), SetupType.DeviceSelection, SetupPages.addDevice);
              break;
            case PREVIOUS:
              sRet = null;
              break;
            default:
              break;
          }
          break;
        case deviceselection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
              break;
            case PREVIOUS:
              sRet = null;
              break;
            case NEXT:
              // Without Wi-Fi, NEXT returns null and the current page stays unchanged.
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "plugin"), SetupType.basestation, SetupPages.bs_plugin);
              break;
            default:
              break;
          }
          break;
        case bs_troubleshoot:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.basestation.name(), "troubleshoot");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_troubleshoot;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_troubleshoot;
              break;
            default:
              break;
          }
          break;
        case bs_troubleshootBS:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.basestation.name(), "troubleshootBS");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_troubleshootBS;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            default:
              break;
          }
          break;
        case bs_connection:
          switch (nMovement)
          {
            case CURRENT:
              // currentPageType is kept as is, so this page serves whichever setup type led here.
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionInProgress"), currentPageType, SetupPages.bs_connection);
              break;
            default:
              break;
          }
          break;
        case bs_plugin:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "plugin"), SetupType.basestation, SetupPages.bs_plugin);
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            case NEXT:
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionInProgress"), SetupType.basestation, SetupPages.bs_connection);
              break;
            default:
              break;
          }
          break;
        case bs_connection_failed:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.basestation.name(), "connectionFailed");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_connection_failed;
              break;
            case PREVIOUS:
              // Going back from a failed connection re-enters the connection-in-progress page
              // rather than the plugin page.
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionInProgress"), SetupType.basestation, SetupPages.bs_connection);
              break;
            default:
              break;
          }
          break;
        case bs_reset:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.basestation.name(), "resetDevice");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_reset;
              break;
            case PREVIOUS:
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionFailed"), SetupType.basestation, SetupPages.bs_connection_failed);
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }

    }
    catch (Throwable th)
    {
      Log.e(TAG_LOG,"Error Processing URL for basestation classic");
      if (th.getMessage() != null)
        Log.e(TAG_LOG,th.getMessage());
    }
    return(sRet);
  }

  /**
   * Same contract as the base station method. Null is returned for PREVIOUS on most router pages,
   * and for any page not listed.
   */
  public String GetURLForRouter(SetupInformational.Movement nMovement)
  {
    String sRet = null;

    try
    {
      switch (currentPage)
      {
        case addDevice:
          switch (nMovement)
          {
            case CURRENT:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.addDevice;
              break;
            case NEXT:
              // NEXT from addDevice and from deviceselection both need Wi-Fi and both lead to the
              // router connection page.
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              sRet = getDeviceUrl(SetupType.router.name(), "connection");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_connection;
              break;
            default:
              break;
          }
          break;
        case deviceselection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            case NEXT:
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              sRet = getDeviceUrl(SetupType.router.name(), "connection");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_connection;
              break;
            default:
              break;
          }
          break;
        case router_troubleshoot:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.router.name(), "troubleshoot");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_troubleshoot;
              break;
            default:
              break;
          }
          break;
        case router_connection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.router.name(), "connection");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_connection;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            default:
              break;
          }
          break;
        case router_connectionInProgress:
          switch (nMovement)
          {
            case CURRENT:
              // Keeps the existing currentPageType, like the other in-progress pages.
              sRet = SetFlowPage(getDeviceUrl(SetupType.router.name(), "connectionInProgress"), currentPageType, SetupPages.router_connectionInProgress);
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }

    }
    catch (Throwable th)
    {
      Log.e(TAG_LOG,"Error Processing URL for Router");
      if (th.getMessage() != null)
        Log.e(TAG_LOG,th.getMessage());
    }
    return(sRet);
  }

  /**
   * Same contract as the base station method. NEXT from the selection pages restarts setup as
   * arloq instead of returning a URL.
   */
  public String GetURLForPowerCamera(SetupInformational.Movement nMovement)
  {
    String sRet = null;

    try
    {
      switch (currentPage)
      {
        case addDevice:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name()), SetupType.DeviceSelection, SetupPages.addDevice);
              break;
            case NEXT:
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              // restartSetup is called and the method returns null directly, skipping the shared
              // return below.
              restartSetup(SetupType.arloq, null);
              return (null);
            default:
              break;
          }
          break;
        case deviceselection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
              break;
            case NEXT:
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              restartSetup(SetupType.arloq, null);
              return (null);
            default:
              break;
          }
          break;
        case pc_troubleshoot:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "troubleshoot");
              currentPageType = SetupType.arloq;
              currentPage = SetupPages.pc_troubleshoot;
              break;
            default:
              break;
          }
          break;
        case pc_connection_failed:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "connectionFailed");
              // Only the page changes here; currentPageType is left as it was.
              currentPage = SetupPages.pc_connection_failed;
              break;
            default:
              break;
          }
          break;
        case pc_connection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(getDeviceUrl(SetupType.arloq.name(), "connectionInProgress"), currentPageType, SetupPages.pc_connection);
              break;
            default:
              break;
          }
          break;
        case pc_plugin:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "plugin");
              currentPageType = SetupType.arloq;
              currentPage = SetupPages.pc_plugin;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            case NEXT:
              // NEXT passes the current type to the Wi-Fi password activity and returns null.
              Intent intent = new Intent(this, SetupWiFiPassword.class);
              intent.putExtra("currentPageType", currentPageType);
              startActivity(intent);
              break;
            default:
              break;
          }
          break;
        case pc_press_sync:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "pressSync");
              currentPage = SetupPages.pc_press_sync;
              break;
            case PREVIOUS:
              sRet = null;
              break;
            case NEXT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "qrHowTo");
              currentPage = SetupPages.pc_qr_how_to;
              break;
            default:
              break;
          }
          break;
        case pc_qr_how_to:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "pressSync");
              currentPage = SetupPages.pc_press_sync;
              break;
            case PREVIOUS:
              sRet = getDeviceUrl(SetupType.arloq.name(), "pressSync");
              currentPage = SetupPages.pc_press_sync;
              break;
            case NEXT:
              // NEXT opens the QR code activity and returns null.
              Intent qrIntent = new Intent(this, SetupShowQRCode.class);
              startActivity(qrIntent);
              break;
            default:
              break;
          }
          break;
        case pc_reset:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "resetDevice");
              currentPage = SetupPages.pc_reset;
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }

    }
    catch (Throwable th)
    {
      Log.e(TAG_LOG,"Error Processing URL for Arloq");
      if (th.getMessage() != null)
        Log.e(TAG_LOG,th.getMessage());
    }
    return(sRet);
  }

  /**
   * True when the PREVIOUS movement yields a URL for the current type. The lookup also moves the
   * static flow position.
   */
  public boolean deviceBack()
  {
    String sURL = GetURLForDevice(currentPageType.toString(), Movement.PREVIOUS);
    if (sURL == null)
      return (false);
    return (true);
  }


  @Override
  public void onBack(View target) {
    onBackPressed();
  }

  @Override
  public void onBackPressed()
  {
    // Three bridge pages skip normal back handling. On the Wi-Fi error, connection-in-progress and
    // connection-failed pages, back resets BLE and restarts setup of the same type.
    if (currentPage != SetupPages.arloBridge_wifiError && currentPage != SetupPages.arloBridge_connectionInProgress && currentPage != SetupPages.arloBridge_connectionFailed) {
      // The return value is not used. An empty branch follows, so a false result does not change
      // what happens below.
      if (deviceBack() == false) {

      }

      String sDeviceURL = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
      // sURL here is the field declared above, not the local in deviceBack. The was-in-setup flag
      // is cleared only when both URLs are non-null and match, ignoring case.
      if (sURL != null && sDeviceURL != null)
      {
        if (sURL.equalsIgnoreCase(sDeviceURL))
          VuezoneModel.setWasInSetup(false);
      }

      // The pending error-page runnable is removed and the BLE scan stopped, so neither fires
      // after the user leaves the tracker plugin page. The scanner may be null, so it is checked
      // first.
      if (currentPage == SetupPages.arloTracker_plugin)
      {
        handler.removeCallbacks(runnableErrorPage);
        if(BLEUtils.getInstance().getBLEScanner() != null) {
          BLEUtils.getInstance().getBLEScanner().stopBLEScan();
        }
      }
      // Bridge sync also owns a background BLE thread. It is interrupted only while still alive,
      // and after its error-page runnable is removed.
      if (currentPage == SetupPages.arloBridge_press_sync)
      {
        handler.removeCallbacks(lightsBridgeErrorPage);
        if(BLEUtils.getInstance().getBLEScanner() != null) {
          BLEUtils.getInstance().getBLEScanner().stopBLEScan();
        }
        if (bleThread != null && bleThread.isAlive()) {
          Log.d(TAG_LOG, "Stopping BLE thread");
          bleThread.interrupt();
        }
      }
      // BLE state is reset for every page that used BLE pairing or plugin detection.
      if (currentPage == SetupPages.arloTracker_pairing || currentPage == SetupPages.arloTracker_plugin || currentPage == SetupPages.arloBridge_plugin) {
        BLEUtils.getInstance().reset();
      }
      // This rewrite must happen before super.onBackPressed(). It leaves the static currentPage
      // pointing at the QR how-to page the user returns to.
      if (currentPage == SetupPages.arloLights_add_battery) {
        currentPage = SetupPages.arloLights_qr_how_to;
      }
      // In the combined bridge-and-lights flow, back from the lights plugin page leaves setup
      // instead of popping one activity.
      if (currentPageType == SetupType.arloBridgeAndLights && currentPage == SetupPages.arloLights_plugin) {
        exitSetup(this, true);
      } else {
        // The update-check page exits setup, and super.onBackPressed() still runs afterwards.
        if (currentPage == SetupPages.arloBridge_updateCheck) {
          exitSetup(this, true);
        }
        super.onBackPressed();
      }

    } else {
      BLEUtils.getInstance().reset();
      restartSetup(currentPageType, null);
    }
  }



  /**
   * Shows a cancelable dialog whose dismiss button only closes it.
   */
  private void displayNoBridgeDialog()
  {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle(getString(R.string.bridge_setup_dialog_no_bridge_title));
    dialogBuilder.setCancelable(true).setNegativeButton(getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

        }
      });
    dialogBuilder.setMessage(getString(R.string.bridge_setup_dialog_no_bridge_text));
    AlertDialog alert = dialogBuilder.create();
    alert.show();
    // The theme is applied after show(), since an AlertDialog builds its views when shown.
    VuezoneModel.setArloTheme(alert);
  }

  /**
   * Without BLE support, only an explanatory dialog is shown. Otherwise Wi-Fi is required, unless
   * this is the bridge Wi-Fi flow. Without Wi-Fi in the other flows, nothing happens.
   */
  private void gotoBridgeSetup()
  {
    if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setTitle(getString(R.string.lights_setup_ble_dialog_title));
      dialogBuilder.setCancelable(true).setNegativeButton(getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        });
      dialogBuilder.setMessage(getString(R.string.lights_setup_ble_dialog_text));
      AlertDialog alert = dialogBuilder.create();
      alert.show();
      VuezoneModel.setArloTheme(alert);
    } else {
      if (currentPageType == SetupInformational.SetupType.arloBridgeWiFi || NetworkUtils.getInstance().checkForWiFi()) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter, meaning no Bluetooth hardware, is handled like Bluetooth being off.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
          String sRet;
          DeviceSupport.Device bridgeDevice = DeviceSupport.getInstance().getDeviceByDeviceType("bridge");
          // The bridge Wi-Fi flow uses the unplug variant of the QR how-to page. The other flows
          // use the plain one.
          if (currentPageType == SetupType.arloBridgeWiFi) {
            sRet = bridgeDevice.getUrl("qrHowToUnplug");
          } else {
            sRet = bridgeDevice.getUrl("qrHowTo");
          }
          Intent intent = new Intent(this, SetupScanQRCodeActivity.class);
          intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
          startActivity(intent);

        } else {
          Log.d(LOG_TAG,"gotoBridgeSeteup: Bluetooth not enabled");
          // With Bluetooth off, this activity is relaunched on the BLE instructions page, keeping
          // the current setup type.
          Intent intent = new Intent(this, SetupInformational.class);
          intent.putExtra("currentPage", SetupPages.arloBridge_bleAndroid);
          intent.putExtra("currentPageType", currentPageType);
          startActivity(intent);
        }
      }
    }
  }
}
