package com.torvilor.android.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.e911.E911CallManager;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.geo.GeoVideoViewNotificationManager;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.smartanalytics.SmartActionsLayout;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.AlarmSwipeButton;
import com.torvilor.android.widget.ArloAlertSupportDialog;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DeviceSectionView;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenCameraContainer;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.bridge.BridgeWidget;
import com.torvilor.android.widget.device.add.AddDeviceWidget;
import com.torvilor.android.widget.light.LightWidget;
import com.torvilor.android.widget.siren.SirenActiveToggleController;
import com.torvilor.android.widget.siren.SirenActiveToggleWidget;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

/**
 * Lists the devices as widgets in a grid, with video views for cameras and popups for sirens and
 * E911. It also handles callbacks from the widgets and players.
 */
public class CameraViewFragment extends ArloFragment implements
        IjkPlayerController.IjkPlayerControllerActionListener, INotificationListener,
        VideoViewLayout.OnBtnNumRecordingsClickListener, DataModelEventClassListener, IConnectionChangeListener,
        IjkPlayerController.OnSnapshotRequestedListener, OnGeoLocationStateChangedListener, OnGeoNotificationDismissListener,
        OnTrimMemoryEventListener, IEducationalLayerClickListener, SirenWidget.OnSirenWidgetClickedListener,
        OnDeviceCapabilitiesReadyListener, BabycamControlsListener,
        VideoViewLayout.OnVideoViewActionButtonClickListener, IjkPlayerController.OnVideoPlayerControlClickListener,
        IjkPlayerSession.OnPlayerSessionChangeListener, LightWidget.OnLightWidgetSwitchedListener,
        OnDeviceWidgetSettingsButtonClickListener, VideoViewLayout.OnCVRButtonClickListener,
        StreamUtils.OnStreamSessionReplacedListener,
        LightWidget.OnLightWidgetAlertClickListener, LightWidget.OnLightWidgetUpdatingClickListener,
        DoorbellWidget.OnDoorbellAlertClickListener, ChimeWidget.OnChimeAlertClickListener,
        SmartActionsLayoutListener, BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener,
        VideoViewLayout.OnSpotlightSeekbarListener {

  private static boolean bWasPaused;

  private ArrayList<View> mViews = new ArrayList<>();

  private View mainView;
  private BlockableScrollView mScrollView;
  private GridLayout mGridLayout;
  private RelativeLayout mGridLayoutContainer;
  private SmartActionsLayout mSmartActionsLayout;
  private View mE911StatusLayout;
  private RelativeLayout mBridgeUpdateLayout;
  private ArloTextView mBridgeUpdateBtn;
  private BaseStationBridgeWidget mBaseStationBridgeWidget;

  private HashMap<Class<?>, DeviceSectionView> mMapSectionViews = new HashMap<>();

  private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
  private HashMap<String, BridgeWidget> mapBridges = new HashMap<>(2);
  private Set<SirenCameraContainer> setSirenContainers = new HashSet<>();
  private HashMap<String, SirenWidget> mapSirenWidgets = new HashMap<>();
  private HashMap<String, LightWidget> mapLightWidgets = new HashMap<>();
  private HashMap<String, ChimeWidget> mapChimeWidgets = new HashMap<>();
  private HashMap<String, DoorbellWidget> mapDoorbellWidgets = new HashMap<>();
  private HashMap<String, BaseDeviceWidget> mapWidgets = new HashMap<>();
  private GeoVideoViewNotificationManager mGeoVideoViewNotificationManager = new GeoVideoViewNotificationManager(mapVideoViewLayouts);

  BottomSheetDialog mSirenPopupMenu;
  View sirenView;
  BottomSheetBehavior sirenBehavior;

  private SirenActiveToggleController sirenActiveToggleController;

  BottomSheetDialog mE911PopupMenu;
  private View e911View;
  BottomSheetBehavior e911Behavior;

  private boolean isTablet;
  private boolean isFullscreen;

  private boolean isLandscape = false;
  private boolean shouldRearrangeSirenWidgets = true;
  private boolean isSingleView = false;


  private CameraInfo firstCamera = null;

  // Touching the scroll view clears the focused camera
  private View.OnTouchListener mScrollViewOnTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      ((MainScreenActivity) getActivity()).setFocusCameraUniqueId(null);
      // Returning false leaves the touch to the scroll view, so scrolling still works.
      return false;
    }
  };

  @Override
  public void onChimeAlertClicked(ChimeWidget widget) {
    ChimeInfo info = widget.getChimeInfo();
    // An offline chime shows the disconnected dialog first. An update in progress is checked only
    // when it is not offline, and in any other state nothing is shown.
    if (info.getConnectionState() == ConnectionState.unavailable) {
      ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.chime_settings_dialog_title_chime_disconnected),
              getString(R.string.chime_settings_dialog_text_disconnected));
      dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
      dialog.setBlackButton(false);
      dialog.show(getFragmentManager(), "CHIME_OFFLINE_POPUP");
    } else if (info.isUpdateInProgress()) {
      ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.app_tv_cam_state_fw_update_in_progress),
              getString(R.string.camera_state_firmware_update_wireless_cam_header));
      dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
      dialog.setBlackButton(false);
      dialog.show(getFragmentManager(), "CHIME_UPDATE_POPUP");
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Static, so it is shared by all instances and reset whenever one is created.
    bWasPaused = false;
    Log.d("CameraViewFragment", "onCreate()");

    ((MainScreenActivity) getActivity()).setSmartActionsLayoutListener(this);

    AppSingleton singleton = AppSingleton.getInstance();
    isTablet = singleton.isTablet();

    int orientation = getResources().getConfiguration().orientation;
    isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

    RateMeMaybe rateMeMaybe = new RateMeMaybe(getActivity());
    rateMeMaybe.setPromptMinimums(10, 5, 10, 5);
    rateMeMaybe.setRunWithoutPlayStore(true);
    rateMeMaybe.run();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching, so the fragment manager adds the view to the container itself.
    View v = getActivity().getLayoutInflater().inflate(R.layout.activity_rtsp_player_prototype, container, false);
    mainView = v;
    mScrollView = v.findViewById(R.id.scrollview_cameras);
    mScrollView.setOnTouchListener(mScrollViewOnTouchListener);
    // If the data model fails its integrity check, only the scroll view is returned. The popups,
    // layouts and device widgets are then never created.
    if (!VuezoneModel.CheckDataModelIntegrity(null)) {
      return mScrollView;
    }

    sirenView = View.inflate(getContext(), R.layout.options_menu_siren, null);
    mSirenPopupMenu = new BottomSheetDialog(getContext());
    mSirenPopupMenu.setContentView(sirenView);
    // The sheet behavior comes from the parent that setContentView gives sirenView, so this must
    // run after setContentView.
    sirenBehavior = BottomSheetBehavior.from((View) sirenView.getParent());

    AlarmSwipeButton alarmSwipeButton = sirenView.findViewById(R.id.activate_siren_swipe_button);
    alarmSwipeButton.setSlideButtonListener(event -> {
      int action = event.getAction();
      if (action == MotionEvent.ACTION_MOVE) {
        // Each move event installs a new callback, replacing the previous one. The sheet fades as
        // it slides: offset 0.25 gives alpha 0.75.
        sirenBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
          @Override
          public void onStateChanged(@NonNull View bottomSheet, int newState) {
          }

          @Override
          public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            sirenView.setAlpha(1 - slideOffset);
          }
        });
      }

      // Releasing the swipe turns the sirens on, closes the sheet and refreshes the toggle. The
      // button's progress is reset so the next opening starts from zero.
      if (action == MotionEvent.ACTION_UP) {
        turnSirensOn();
        mSirenPopupMenu.dismiss();
        sirenActiveToggleController.refresh();
        ((AlarmSwipeButton)sirenView.findViewById(R.id.activate_siren_swipe_button)).resetProgress();
      }
    });

    e911View = View.inflate(getContext(), R.layout.options_menu_e911, null);
    mE911PopupMenu = new BottomSheetDialog(getContext());
    mE911PopupMenu.setContentView(e911View);
    e911Behavior = BottomSheetBehavior.from((View) e911View.getParent());

    SirenActiveToggleWidget sirenActiveToggleWidget = v.findViewById(R.id.devices_siren_active_widget);
    sirenActiveToggleController = new SirenActiveToggleController(sirenActiveToggleWidget);
    sirenActiveToggleController.refresh();

    isFullscreen = false;

    // Find our layout where we'll put everything into camera widgets
    mGridLayout = mScrollView.findViewById(R.id.cameras_gridlayout);
    mGridLayoutContainer = v.findViewById(R.id.cameras_gridlayout_container);
    mSmartActionsLayout = v.findViewById(R.id.devices_smart_actions_layout);
    mSmartActionsLayout.setSmartActionsLayoutListener(this);
    updateSmartActionsLayout(false);
    mE911StatusLayout = v.findViewById(R.id.devices_e911_status_layout);
    mE911StatusLayout.setOnClickListener(v13 -> E911CallManager.startE911CallActivity(getActivity(), null));
    updateE911StatusLayout();

    mBridgeUpdateLayout = v.findViewById(R.id.devices_bridge_fw_layout);
    mBridgeUpdateBtn = v.findViewById(R.id.bridge_fw_update);
    mBridgeUpdateBtn.setOnClickListener(view -> {
      BridgeInfo bridge = null;

      // Picks the first provisioned bridge with an urgent update that is not already updating. If
      // none exists, the banner is hidden and nothing is requested.
      for (BridgeInfo basestation : DeviceUtils.getInstance().getProvisionedDevices(BridgeInfo.class)) {
        if (basestation.isUpdateAvailable()
                && basestation.getAvailableUpdateInfo() != null
                && basestation.getAvailableUpdateInfo().isUrgent()
                && !basestation.isDeviceUpdating()) {
          bridge = basestation;
          Log.d("CameraViewFragment", "Bridge " + basestation.getDeviceId() + " needs urgent update");
          break;
        }
      }
      if (bridge == null) {
        mBridgeUpdateLayout.setVisibility(View.GONE);
        return;
      }

      AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null, getString(R.string.manual_fw_trigger_bridge_update));
      try {
        final BridgeInfo finalBridge = bridge;
        DeviceFwUpdater updater = new DeviceFwUpdater(bridge);
        updater.requestUpdate((success, resultCode, message) -> {
          AppSingleton.getInstance().stopWaitDialog();
          if (success) {
            Log.d("CameraViewFragment", "Bridge FW update triggered.");
            // The visibility change goes through runOnUiThread because the view must be changed on
            // the UI thread.
            getActivity().runOnUiThread(() -> mBridgeUpdateLayout.setVisibility(View.GONE));

            // Store last fw trigger timestamp
            SharedPreferences preferences = getActivity().getSharedPreferences("Phoenix", 0);
            SharedPreferences.Editor editor = preferences.edit();
            // Stored in seconds: 5,500 ms becomes 5. commit writes synchronously.
            editor.putLong("com.torvilor.android.LAST_FW_TRIGGER_TIMESTAMP", System.currentTimeMillis() / 1000);
            editor.commit();

            // Marks the bridge as upgrading and refreshes every light under it so their widgets
            // reflect the update.
            finalBridge.setActivityState(IBSNotification.ActivityState.upgradeInProgress);

            Stream.of(DeviceUtils.getInstance().getDevicesByParentUniqueId(finalBridge.getUniqueId(), LightInfo.class))
                    .forEach(light -> updateLightOnUiThread(light.getUniqueId()));
          } else {
            Log.e("CameraViewFragment", "Failed to trigger Bridge FW update!");
            // A null message falls back to the generic trigger error text.
            VuezoneModel.reportUIError("", message == null ? getString(R.string.fw_message_error_triggering_firmware_update) : message);
          }
        });
      } catch (NoFwUpdateAvailableException e) {
        // The wait dialog opened above must be closed here too, or it stays on screen when no
        // update exists.
        AppSingleton.getInstance().stopWaitDialog();
        e.printStackTrace();
      }
    });

    setCamerasViews();
    return v;
  }

  @SuppressLint("NewApi")
  public FragmentManager getProperChildFragmentManager() {
    FragmentManager fragmentManager;
    // Child fragment managers exist from API 17. Older versions use the fragment manager.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      fragmentManager = getChildFragmentManager();
    else {
      fragmentManager = getFragmentManager();
    }
    return fragmentManager;
  }

  private void setCamerasViews() {

    // Widgets inside the grid cannot take focus.
    mGridLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

    // remove widgets from previous layout
    final Set<String> unconnectedViews = new HashSet<>(mapVideoViewLayouts.keySet());

    // These collections are rebuilt from scratch on every call. mapVideoViewLayouts and mapWidgets
    // are not cleared here.
    mViews.clear();
    mMapSectionViews.clear();
    setSirenContainers.clear();
    mapSirenWidgets.clear();
    mapLightWidgets.clear();
    mapChimeWidgets.clear();
    mapDoorbellWidgets.clear();
    mapBridges.clear();

    // The geo notification manager is handed the same map of video views again.
    mGeoVideoViewNotificationManager.setVideoViewLayouts(mapVideoViewLayouts);

    int orientation = getResources().getConfiguration().orientation;
    List<SirenCameraContainer> cameraContainers = new ArrayList<>();

    // Device order decides widget order, camera numbering for the subscription limit and which
    // camera fills a siren container.
    List<ArloSmartDevice> devices = DeviceUtils.getInstance().getDeviceStream()
            .filter(this::shouldDisplayDevice)
            .sorted()
            .collect(Collectors.toList());

    Collections.sort(devices);

    // Limit is the plan's camera count plus cameras with CVR assigned. For example, a plan for 5
    // cameras with 2 CVR cameras gives 7. Without a current plan it is -1.
    int subscribedCameras = VuezoneModel.getCurrentServicePlan() != null
            ? VuezoneModel.getCurrentServicePlan().getMaxNumCamerasSupported() + VuezoneModel.getCVRAssignedCameraCount()
            : -1;
    isSingleView = false;

    boolean placedInSirenContainer = false;
    // Counts only cameras that pass the state check below.
    int currentCamera = 0;

    for (ArloSmartDevice device : devices) {
      if (device instanceof BridgeInfo) {
        BridgeInfo bridge = (BridgeInfo) device;
        BridgeWidget bridgeWidget = new BridgeWidget(getActivity());
        bridgeWidget.setBridgeInfo(bridge);
        bridgeWidget.setOnSettingsButtonClickListener(this);
        mViews.add(bridgeWidget);
        mapBridges.put(bridge.getDeviceId(), bridgeWidget);

        mapWidgets.put(bridge.getUniqueId(), bridgeWidget);
      } else if (device instanceof LightInfo) {
        LightInfo info = (LightInfo) device;
        LightWidget widget = new LightWidget(getActivity());
        widget.setLightInfo(info);
        widget.setOnLightWidgetSwitchedListener(this);
        widget.setOnSettingsButtonClickListener(this);
        widget.setOnLightWidgetAlertClickListener(this);
        widget.setOnLightWidgetUpdatingClickListener(this);
        mViews.add(widget);
        mapLightWidgets.put(info.getUniqueId(), widget);

        mapWidgets.put(info.getUniqueId(), widget);
        updateLight(info.getUniqueId());
      } else if (device instanceof ChimeInfo) {
        ChimeInfo info = (ChimeInfo) device;
        ChimeWidget widget = new ChimeWidget(getActivity());
        widget.setChimeInfo(info);
        widget.setOnSettingsButtonClickListener(this);
        widget.setOnChimeAlertClickListener(this);
        mViews.add(widget);
        mapChimeWidgets.put(info.getUniqueId(), widget);

        mapWidgets.put(info.getUniqueId(), widget);
      } else if (device instanceof DoorbellInfo) {
        DoorbellInfo info = (DoorbellInfo) device;
        DoorbellWidget widget = new DoorbellWidget(getActivity());
        widget.setDoorbellInfo(info);
        widget.setOnSettingsButtonClickListener(this);
        widget.setOnDoorbellAlertClickListener(this);
        mViews.add(widget);
        mapDoorbellWidgets.put(info.getUniqueId(), widget);

        mapWidgets.put(info.getUniqueId(), widget);
      } else if (device instanceof SirenInfo) {

        // Siren containers are built only while the alarm smart action is off. Otherwise sirens
        // get no widget here.
        if (!FeatureAvailability.isAlarmSmartActionEnabled()) {
          SirenInfo currentSiren = (SirenInfo) device;
          BaseStation siren_basestation = currentSiren.getParentBasestation();
          // && binds tighter than ||, so a missing parent, type or state alone is enough.
          // Otherwise the parent must not be an LTE camera and must be neither deactivated nor
          // removed. A siren id already in mapSirenWidgets is skipped.
          if (currentSiren.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                  && (siren_basestation == null ||
                  siren_basestation.getDeviceType() == null ||
                  siren_basestation.getState() == null ||
                  siren_basestation.getDeviceType() != ArloSmartDevice.DEVICE_TYPE.lteCamera
                  && siren_basestation.getState() != ArloSmartDevice.DEVICE_STATE.deactivated
                  && siren_basestation.getState() != ArloSmartDevice.DEVICE_STATE.removed)
                  && !mapSirenWidgets.containsKey(currentSiren.getDeviceId())) {

            addSirenCameraContainer(currentSiren, currentSiren.getTriggeredByCamera(), orientation, cameraContainers, false, false);

            // Cleared once the first siren container is built and never set back here.
            if (shouldRearrangeSirenWidgets) {
              shouldRearrangeSirenWidgets = false;
            }
          }
        }
      } else if (device instanceof CameraInfo) {

        CameraInfo camera = (CameraInfo) device;

        // Removed and deactivated cameras never show. A synced camera shows only for the owner
        // role.
        if (camera.getState() != ArloSmartDevice.DEVICE_STATE.removed
                && camera.getState() != ArloSmartDevice.DEVICE_STATE.deactivated
                && (camera.getState() != ArloSmartDevice.DEVICE_STATE.synced
                || camera.isOwnerRole())) {
          unconnectedViews.remove(camera.getDeviceId());
          currentCamera++;

          // Cameras are numbered from 1 in device order and only the first subscribedCameras of
          // them count as subscribed. With no plan the limit is -1, so every camera is
          // unsubscribed.
          boolean isSubscribed = currentCamera <= subscribedCameras;

          // A siren added earlier leaves a container in cameraContainers. The next qualifying
          // camera fills the first waiting container and skips the normal widget path.
          if (!cameraContainers.isEmpty()) {
            // some siren container waiting, add video widget there
            SirenCameraContainer container = cameraContainers.get(0);
            container.setVideoViewLayout(createVideoView(camera, 0, orientation, isSubscribed));
            cameraContainers.remove(container);
            // firstCamera is set once and is not reset on later rebuilds.
            if (firstCamera == null) {
              firstCamera = camera;
            }
            // Passed to every later camera widget built in this pass.
            placedInSirenContainer = true;
            continue;
          }

          if (firstCamera == null) {
            firstCamera = camera;
          }
          // if there is no container waiting, create new container and camera view
          if (camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned ||
                  camera.getState() == ArloSmartDevice.DEVICE_STATE.synced) {

            addCameraWidgetWithContainer(camera, orientation, placedInSirenContainer, isSubscribed);
          }
        }
      }
    }

    // The gateway widget is added only when owned separate gateway devices exist.
    if (DeviceUtils.getInstance().getOwnedSeparateGatewayDevices().size() > 0) {
      mBaseStationBridgeWidget = new BaseStationBridgeWidget(getActivity());
      mBaseStationBridgeWidget.setListener(this);
      mViews.add(mBaseStationBridgeWidget);
    }

    // The add-device widget is always added last.
    AddDeviceWidget addDeviceView = new AddDeviceWidget(getActivity());
    addDeviceView.setOnClickListener(view -> onStartAddDevice());
    mViews.add(addDeviceView);

    // Releases video views of cameras that no longer qualify and drops them from the map.
    for (String unconnectedView : unconnectedViews) {
      VideoViewLayout vv = mapVideoViewLayouts.remove(unconnectedView);
      if (vv != null) {
        vv.releaseFull();
      }
    }

    // Clears the devices-changed flag now that the views match the current devices.
    AppSingleton.getInstance().setDevicesChanged(false);

    refreshLayout();
  }

  /**
   * Lights, chimes, doorbells and sirens pass only when provisioned. Cameras pass when
   * provisioned, or when synced and the user is the owner. Every other device type is dropped.
   */
  private boolean shouldDisplayDevice(ArloSmartDevice device) {

    return ((device instanceof LightInfo
              || device instanceof ChimeInfo
              || device instanceof DoorbellInfo
              || device instanceof SirenInfo)
            && device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
            || (device instanceof CameraInfo
            && (device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
            || (device.getState() == ArloSmartDevice.DEVICE_STATE.synced
            && device.getUserRole() == USER_ROLE.OWNER)));
  }
}
