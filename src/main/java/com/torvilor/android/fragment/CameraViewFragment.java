package com.torvilor.android.fragment;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.babycam.NightLightModeEditorActivity;
import com.torvilor.android.babycam.NightLightTimerSettings;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.siren.SirenSwitcher;
import com.torvilor.android.educational.BabyCamTutorialDialogFragment;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.geo.GeoVideoViewNotificationManager;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.sensor.SensorActivity;
import com.torvilor.android.smartanalytics.SmartActionsLayout;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.SoundPlayer;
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
import com.torvilor.android.widget.light.LightWidget;
import com.torvilor.android.widget.siren.SirenActiveToggleController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuAdapter;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItem;

/**
 * This fragment holds the camera video layouts and device widgets, each kept in a map keyed by a
 * string id. It receives their callbacks through the listener interfaces below.
 */
public class CameraViewFragment extends ArloFragment implements IjkPlayerController.IjkPlayerControllerActionListener, INotificationListener, VideoViewLayout.OnBtnNumRecordingsClickListener, DataModelEventClassListener, IConnectionChangeListener, IjkPlayerController.OnSnapshotRequestedListener, OnGeoLocationStateChangedListener, OnGeoNotificationDismissListener, OnTrimMemoryEventListener, IEducationalLayerClickListener, SirenWidget.OnSirenWidgetClickedListener, OnDeviceCapabilitiesReadyListener, BabycamControlsListener, VideoViewLayout.OnVideoViewActionButtonClickListener, IjkPlayerController.OnVideoPlayerControlClickListener, IjkPlayerSession.OnPlayerSessionChangeListener,LightWidget.OnLightWidgetSwitchedListener,
        OnDeviceWidgetSettingsButtonClickListener, VideoViewLayout.OnCVRButtonClickListener, StreamUtils.OnStreamSessionReplacedListener, LightWidget.OnLightWidgetAlertClickListener, LightWidget.OnLightWidgetUpdatingClickListener, DoorbellWidget.OnDoorbellAlertClickListener,ChimeWidget.OnChimeAlertClickListener,
        SmartActionsLayoutListener, BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener, VideoViewLayout.OnSpotlightSeekbarListener {
    public static final String TAG = "CameraViewFragment";

    /**
     * This is static, so every instance of the fragment shares the flag.
     */
    private static boolean bWasPaused = false;
    private boolean isFullscreen;
    private String idFullScreen = null;
    private ArrayList<View> mViews = new ArrayList<>();
    private HashMap<Class<?>, DeviceSectionView> mMapSectionViews = new HashMap<>();
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
    private HashMap<String, BridgeWidget> mapBridges = new HashMap<>(2);
    private Set<SirenCameraContainer> setSirenContainers = new HashSet<>();
    private HashMap<String, SirenWidget> mapSirenWidgets = new HashMap<>();
    private HashMap<String, LightWidget> mapLightWidgets = new HashMap<>();
    private HashMap<String, ChimeWidget> mapChimeWidgets = new HashMap<>();
    private HashMap<String, DoorbellWidget> mapDoorbellWidgets = new HashMap<>();
    private HashMap<String, BaseDeviceWidget> mapWidgets = new HashMap<>();

    /**
     * The manager is given this fragment's own layout map rather than a copy, so later additions
     * and removals are visible to it. This works only because mapVideoViewLayouts is declared
     * above and is therefore already set when this initializer runs; moving this field above it
     * would pass null.
     */
    private GeoVideoViewNotificationManager mGeoVideoViewNotificationManager = new GeoVideoViewNotificationManager(mapVideoViewLayouts);
    private GridLayout mGridLayout;
    private RelativeLayout mGridLayoutContainer;
    private boolean isLandscape = false;
    private boolean isTablet;
    SirenInfo selectedSiren = null;

    /**
     * Background sound player
     */
    private SoundPlayer mSoundPlayer;

    private Object lockFullscreen = new Object();
    private View e911View;
    private View mainView;
    private EducationalLayerFragment mEducationalLayerFragment = null;
    private boolean isBabyCamTutorialDisplayed = false;
    private boolean shouldRearrangeSirenWidgets = true;
    private RelativeLayout mBridgeUpdateLayout;
    private ArloTextView mBridgeUpdateBtn;
    private int mLastScrollViewTop = 0;
    private int mLastOrientation = -1;
    /**
     * Id of the video view whose PTT is being pressed at this moment
     */
    private String mVideoViewIdActivePTT = null;

    /**
     * If split view (several videos on screen)
     */
    private boolean isSplitView = false;
    private View mE911StatusLayout;
    BottomSheetDialog mE911PopupMenu;
    BottomSheetBehavior e911Behavior;
    BottomSheetDialog mOptionsPopupMenu;
    BottomSheetBehavior sirenBehavior;
    PopupMenuAdapter mOptionsPopupMenuAdapter;
    List<PopupMenuItem> mOptionsPopupMenuItems;
    BottomSheetDialog mSirenPopupMenu;
    View sirenView;
    private boolean isOnCurrentTab = false;
    private SirenActiveToggleController sirenActiveToggleController;
    private boolean isSingleView = false;
    private BabyCamTutorialDialogFragment babyCamTutorialDialogFragment;
    private boolean bAlertStorageFullDisplayed = false;
    private boolean bAlertStorageUnformattedDisplayed = false;
    private boolean bAlertStorageWriteProtectedDisplayed = false;
    private boolean bAlertStorageIOErrorDisplayed = false;
    private boolean bAlertStorageLowDisplayed = false;
    private CameraInfo firstCamera = null;

    private static final int BRIDGE_FW_DOWNLOAD_PERIOD = 300;
    private SmartActionsLayout mSmartActionsLayout;
    private BlockableScrollView mScrollView;
    /**
     * The cast requires the host activity to be a MainScreenActivity, or a ClassCastException is
     * thrown on touch.
     */
    private View.OnTouchListener mScrollViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touching the scroll view clears the focused camera; the touch is not consumed
            ((MainScreenActivity) getActivity()).setFocusCameraUniqueId(null);
            return false;
        }
    };

    public boolean getIsFullScreen() {
        return isFullscreen;
    }

    public String getIdFullScreen() {
        return idFullScreen;
    }

    public boolean isSplitView() {
        return isSplitView;
    }

    @Override
    public void onGeoLocationForBaseStationStateChanged(List<String> baseStationIdList, boolean bCrossed) {
        mGeoVideoViewNotificationManager.showNotification(baseStationIdList, bCrossed);
    }

    @Override
    public void onGeoNotificationDismiss(String serialNumber) {
        mGeoVideoViewNotificationManager.hideNotification(serialNumber);
    }

    @Override
    public void onTrimMemoryUIHidden() {
        // Give up sessions and notifications while the UI is hidden
        onTabUnselected();
    }

    @Override
    public void onSirenWidgetClicked(SirenInfo swInfo, boolean bChecked) {
        SirenSwitcher.switchState(swInfo, bChecked, null);
    }

    @Override
    public void onDeviceCapabilitiesReady(String deviceId, String producId, DeviceCapabilities dc) {
        // Every video layout receives the event, whatever deviceId it carries.
        for (VideoViewLayout vvl : mapVideoViewLayouts.values()) {
            vvl.onDeviceCapabilitiesReady(deviceId, producId, dc);
        }
    }

    @Override
    public void onAudioStreamClicked(CameraInfo ci) {
        // This toggles always-listening for the device. Turning it on starts a session, reports
        // the session's current state at once, and then subscribes for later changes.
        if (!StreamUtils.getInstance().isAlwaysListening(ci.getDeviceId())) {
            StreamUtils.getInstance().setAlwaysListening(ci.getDeviceId(), true);
            BasePlayerSession session = StreamUtils.getInstance().start(ci.getDeviceId());
            onPlayerSessionStateChanged(session, session.getState());
            session.addListener(this);
        } else {
            StreamUtils.getInstance().setAlwaysListening(ci.getDeviceId(), false);
            // Turning it off stops the session only when video is not enabled for the device, so a
            // running video stream keeps playing. stop may return null, and then there is no
            // listener to remove.
            if (!StreamUtils.getInstance().isVideoEnabled(ci.getDeviceId())) {
                BasePlayerSession session = StreamUtils.getInstance().stop(ci.getDeviceId());
                if (session != null) {
                    session.removeListener(this);
                }
            }
        }
        // The device's camera views are refreshed after either branch.
        updateCamerasOnUIThread(this, false, ci.getDeviceId());
    }

    @Override
    public void onBreathModeChanged(final CameraInfo cameraInfo, boolean b) {
        // The old mode and enabled flag are captured before the null check. Returning early for an
        // unknown device leaves the model unchanged.
        final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
        final CameraInfo.NIGHTLIGHT_MODE oldMode = cameraInfo.getPropertiesData().getNightLightMode();
        final boolean oldEnabled = cameraInfo.getPropertiesData().isNightLightEnabled();
        if (videoViewLayout == null) return;

        // Either value of b switches the mode to rainbow. The request sends that mode with an
        // intensity of 0.
        cameraInfo.getPropertiesData().setNightLightEnabled(b);
        cameraInfo.getPropertiesData().setNightLightMode(CameraInfo.NIGHTLIGHT_MODE.rainbow);
        videoViewLayout.updateControls();

        HttpApi.getInstance().setNightLight(cameraInfo, b, CameraInfo.NIGHTLIGHT_MODE.rainbow, 0, -1, -1, new IAsyncResponseProcessor() {
            // On failure the model gets back the mode and enabled flag it had before the
            // optimistic update, and the controls are redrawn.
            @Override
            public void onHttpFinished(boolean bOk, int responseCode, String error) {
                if (bOk) {
                    videoViewLayout.updateControls();
                } else {
                    Log.e(TAG, "failed changing nightLight: " + error);
                    // back to old values
                    cameraInfo.getPropertiesData().setNightLightMode(oldMode);
                    cameraInfo.getPropertiesData().setNightLightEnabled(oldEnabled);
                    videoViewLayout.updateControls();
                }

            }
        });
    }

    @Override
    public void onNightLightIntensityChanged(final CameraInfo cameraInfo, int progress) {
        // if intensity is above 1000 turn on nightLight
        boolean enabled = progress > 1000;

        final boolean oldEnabled = cameraInfo.getPropertiesData().isNightLightEnabled();
        final CameraInfo.NIGHTLIGHT_MODE oldNightLightMode = cameraInfo.getPropertiesData().getNightLightMode();
        final int oldTemperature = cameraInfo.getPropertiesData().getNightLightTemperature();

        final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());

        // A request is sent only if the on/off state or the stored temperature would change.
        // Repeating the same slider value sends nothing.
        if (oldEnabled != enabled || cameraInfo.getPropertiesData().getNightLightTemperature() != progress) {
            // With no layout for this device the model is left untouched and no request is made.
            // This check sits inside the change test, so the old values above are read first.
            if (videoViewLayout == null) return;

            // The model is updated and the controls redrawn before the request is sent. The
            // callback restores all three captured values if the request fails.
            cameraInfo.getPropertiesData().setNightLightEnabled(enabled);
            cameraInfo.getPropertiesData().setNightLightMode(CameraInfo.NIGHTLIGHT_MODE.temperature);
            cameraInfo.getPropertiesData().setNightLightTemperature(progress);
            videoViewLayout.updateControls();

            HttpApi.getInstance().setNightLight(cameraInfo, enabled, CameraInfo.NIGHTLIGHT_MODE.temperature, progress, -1, -1, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bOk, int responseCode, String error) {
                    if (bOk) {
                        videoViewLayout.updateControls();
                    } else {
                        Log.e(TAG, "failed changing nightLight: " + error);
                        // back to old values
                        cameraInfo.getPropertiesData().setNightLightEnabled(oldEnabled);
                        cameraInfo.getPropertiesData().setNightLightMode(oldNightLightMode);
                        cameraInfo.getPropertiesData().setNightLightTemperature(oldTemperature);
                        videoViewLayout.updateControls();
                    }
                }
            });

        }
    }

    @Override
    public void onMusicButtonClicked(final CameraInfo cameraInfo) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
        if (videoViewLayout != null) {
            videoViewLayout.setSoundPlayerVisible(true);
        }
        if (mScrollView != null) {
            // The playlist educational overlay appears 750 ms after the sound player is made
            // visible. Nothing is scheduled when mScrollView is null, though the player is still
            // shown.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoundPlayerPlayListEducational(cameraInfo);
                }
            }, 750);
        }
    }

    @Override
    public void onAirQualityButtonClicked(CameraInfo cameraInfo) {
        // The three sensor handlers differ only in which chart SensorActivity opens first. Each
        // passes the camera's unique id, not its device id.
        Intent i = new Intent(getActivity(), SensorActivity.class);
        i.putExtra("com.torvilor.android.CAMERA_ID", cameraInfo.getUniqueId());
        i.putExtra("com.torvilor.android.SENSOR_TIMELINE_FIRST_CHART", SensorConfig.SENSOR_TYPE.airQuality);
        startActivity(i);
    }

    @Override
    public void onHumidityButtonClicked(CameraInfo cameraInfo) {
        Intent i = new Intent(getActivity(), SensorActivity.class);
        i.putExtra("com.torvilor.android.CAMERA_ID", cameraInfo.getUniqueId());
        i.putExtra("com.torvilor.android.SENSOR_TIMELINE_FIRST_CHART", SensorConfig.SENSOR_TYPE.humidity);
        startActivity(i);
    }

    @Override
    public void onTemperatureButtonClicked(CameraInfo cameraInfo) {
        Intent i = new Intent(getActivity(), SensorActivity.class);
        i.putExtra("com.torvilor.android.CAMERA_ID", cameraInfo.getUniqueId());
        i.putExtra("com.torvilor.android.SENSOR_TIMELINE_FIRST_CHART", SensorConfig.SENSOR_TYPE.temperature);
        startActivity(i);
    }

    @Override
    public void onAirSensorTimeLineButtonClicked(final CameraInfo cameraInfo) {
        if (mScrollView != null) {
            // The overlay is posted 100 ms later and only if the scroll view exists.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAirSensorTimeLineEducational(cameraInfo);
                }
            }, 100);
        }
    }

    @Override
    public void onNightLightOnOffClicked(final CameraInfo cameraInfo) {
        final boolean oldEnabled = cameraInfo.getPropertiesData().isNightLightEnabled();
        final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());

        if (videoViewLayout == null) return;

        cameraInfo.getPropertiesData().setNightLightEnabled(!oldEnabled);
        cameraInfo.getPropertiesData().setNightLightMode(CameraInfo.NIGHTLIGHT_MODE.rainbow);
        videoViewLayout.updateControls();
        // The on/off control stays unclickable until the request completes. It is made clickable
        // again on both outcomes, so two toggles cannot overlap.
        videoViewLayout.getBabycamControls().setNightLightOnOffClickable(false);

        // The request carries only the toggled state with a null mode, although the local model
        // was set to rainbow above. On failure only the enabled flag is reverted.
        HttpApi.getInstance().setNightLight(cameraInfo, !oldEnabled, null, 0, -1, -1, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bOk, int responseCode, String error) {
                if (bOk) {
                    videoViewLayout.updateControls();
                } else {
                    Log.e(TAG, "failed changing nightLight: " + error);
                    // back to old value
                    cameraInfo.getPropertiesData().setNightLightEnabled(oldEnabled);
                    videoViewLayout.updateControls();
                }

                videoViewLayout.getBabycamControls().setNightLightOnOffClickable(true);
            }
        });
    }

    @Override
    public void onNightLightTimerClicked(CameraInfo cameraInfo) {

        Intent i = new Intent(getActivity(), NightLightTimerSettings.class);
        // Despite its key, this extra holds the device id string, not a CameraInfo object.
        i.putExtra("com.torvilor.android.CAMERA_INFO", cameraInfo.getDeviceId());
        getActivity().startActivity(i);
    }

    @Override
    public void onNightLightEditorClicked(CameraInfo cameraInfo) {
        Intent i = new Intent(getActivity(), NightLightModeEditorActivity.class);
        i.putExtra("com.torvilor.android.CAMERA_INFO", cameraInfo.getDeviceId());
        getActivity().startActivity(i);
    }
}
