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

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.CallFriendListActivity;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.e911.E911CallActivity;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.rma.RMASecurityWizard;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.card.DeviceCardActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloAlertSupportDialog;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.annimon.stream.Collectors;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.e911.E911CallManager;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.widget.AlarmSwipeButton;
import com.torvilor.android.widget.device.add.AddDeviceWidget;
import com.torvilor.android.widget.siren.SirenActiveToggleWidget;
import java.util.Collections;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ScrollView;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.Preferences;
import java.lang.reflect.Field;
import java.util.Iterator;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.stream.error.BasestationError;
import com.torvilor.android.stream.error.ConnectionError;
import com.torvilor.android.stream.error.MotionAlertError;
import com.torvilor.android.widget.camera.CameraWidgetErrorAdapter;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.stream.audio.AudioStreamManager;
import com.torvilor.android.utils.ConnectionChangeReceiver;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.DataModelEventClass;
import java.util.EventObject;
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.educational.BabyCamTutorialItem;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.educational.OnEducationalDialogActionListener;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.client.EngagementsPendingClient;
import com.torvilor.android.arlosmart.dialog.PremiumVideoDialogFragment;
import com.torvilor.android.settings.arlosmart.ArloSmartTutorialDialogFragment;
import com.torvilor.android.settings.arlosmart.ArloSmartTutorialItem;
import com.torvilor.android.settings.arlosmart.OnArloSmartDialogListener;
import kotlin.collections.SetsKt;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.widget.ListView;
import com.torvilor.android.arlosmart.EngagementsPendingModel;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.utils.GeneralUtils;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.widget.dialog.ImageAlertDialogFragment;
import com.torvilor.android.widget.dialog.SmartAlertDialogFragment;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemText;
/**
 * Implements every widget, player-controller and event-source listener itself, so setCamerasViews
 * and createVideoView can pass this one fragment as the listener for all the tiles and video views
 * they build, and every callback lands in a method below.
 */
public class CameraViewFragment extends ArloFragment implements IjkPlayerController.IjkPlayerControllerActionListener, INotificationListener, VideoViewLayout.OnBtnNumRecordingsClickListener, DataModelEventClassListener, IConnectionChangeListener, IjkPlayerController.OnSnapshotRequestedListener, OnGeoLocationStateChangedListener, OnGeoNotificationDismissListener, OnTrimMemoryEventListener, IEducationalLayerClickListener, SirenWidget.OnSirenWidgetClickedListener, OnDeviceCapabilitiesReadyListener, BabycamControlsListener, VideoViewLayout.OnVideoViewActionButtonClickListener, IjkPlayerController.OnVideoPlayerControlClickListener, IjkPlayerSession.OnPlayerSessionChangeListener,LightWidget.OnLightWidgetSwitchedListener,
        OnDeviceWidgetSettingsButtonClickListener, VideoViewLayout.OnCVRButtonClickListener, StreamUtils.OnStreamSessionReplacedListener, LightWidget.OnLightWidgetAlertClickListener, LightWidget.OnLightWidgetUpdatingClickListener, DoorbellWidget.OnDoorbellAlertClickListener,ChimeWidget.OnChimeAlertClickListener,
        SmartActionsLayoutListener, BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener, VideoViewLayout.OnSpotlightSeekbarListener {
    public static final String TAG = "CameraViewFragment";

    /**
     * Static, so it is shared by every instance of this fragment. onPause sets it; onCreate and
     * onTabSelected clear it. While true, onNotification drops notifications and the *OnUIThread
     * helpers skip their refresh when their posted task runs.
     */
    private static boolean bWasPaused = false;
    /**
     * Set together with idFullScreen by onFullscreenRequest; idFullScreen holds the device id of
     * the fullscreen video view, or null when none is fullscreen. refreshLayout reads isFullscreen
     * to choose columns, visibility and orientation.
     */
    private boolean isFullscreen;
    private String idFullScreen = null;
    /**
     * Ordered list of every view that refreshLayout may place in the grid. setCamerasViews
     * rebuilds it in device sort order and appends the gateway tile (when present) and the
     * add-device tile last, so those always end the grid.
     */
    private ArrayList<View> mViews = new ArrayList<>();
    private HashMap<Class<?>, DeviceSectionView> mMapSectionViews = new HashMap<>();
    /**
     * Video views keyed by camera device id. Unlike the per-type maps below it is not cleared by
     * setCamerasViews, so video views and their players survive a rebuild and are reused; entries
     * for cameras that no longer qualify are released at the end of that method and in onDestroy.
     */
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
    /**
     * Bridge tiles keyed by device id, while mapWidgets keys the same tiles by unique id.
     */
    private HashMap<String, BridgeWidget> mapBridges = new HashMap<>(2);
    /**
     * Every container built by addSirenCameraContainer since the last rebuild;
     * focusAndStreamCamera searches it for the container that holds a given camera.
     */
    private Set<SirenCameraContainer> setSirenContainers = new HashSet<>();
    private HashMap<String, SirenWidget> mapSirenWidgets = new HashMap<>();
    private HashMap<String, LightWidget> mapLightWidgets = new HashMap<>();
    private HashMap<String, ChimeWidget> mapChimeWidgets = new HashMap<>();
    private HashMap<String, DoorbellWidget> mapDoorbellWidgets = new HashMap<>();
    /**
     * Every tile keyed by unique id: video views, lights, chimes, doorbells and bridges.
     * refreshDeviceWidgets, updateLight, updateChime and updateDoorbell look tiles up here, and
     * tab switches toggle their visibility through it.
     */
    private HashMap<String, BaseDeviceWidget> mapWidgets = new HashMap<>();

    /**
     * Handed the same map object as mapVideoViewLayouts, so geofence notifications can be placed
     * on the video views; setCamerasViews passes the map again before each rebuild.
     */
    private GeoVideoViewNotificationManager mGeoVideoViewNotificationManager = new GeoVideoViewNotificationManager(mapVideoViewLayouts);
    private GridLayout mGridLayout;
    private RelativeLayout mGridLayoutContainer;
    private boolean isLandscape = false;
    private boolean isTablet;
    /**
     * Chosen by updateOptionsMenu as the first online siren of gateways and cameras, and switched
     * on by turnSirensOn from the swipe button or the options menu; null when no siren was online
     * at the last menu update.
     */
    SirenInfo selectedSiren = null;

    /**
     * Background sound player
     */
    private SoundPlayer mSoundPlayer;

    private Object lockFullscreen = new Object();
    private View e911View;
    private View mainView;
    private EducationalLayerFragment mEducationalLayerFragment = null;
    /**
     * True while any baby-camera tutorial dialog is on screen; every tutorial checks it through
     * isArloBabyTourVisible, so at most one tutorial is shown at a time, and each dialog action
     * clears it.
     */
    private boolean isBabyCamTutorialDisplayed = false;
    /**
     * Reset to true by onTabUnselected and cleared by setCamerasViews when it places a siren
     * container.
     */
    private boolean shouldRearrangeSirenWidgets = true;
    private RelativeLayout mBridgeUpdateLayout;
    private ArloTextView mBridgeUpdateBtn;
    /**
     * Scroll offset saved by onTabUnselected and restored once by onTabSelected. -1 means there is
     * nothing to restore; onConfigurationChanged resets it to 0 when the orientation changes,
     * because the old offset belongs to the other layout.
     */
    private int mLastScrollViewTop = 0;
    /**
     * Orientation last handled by onConfigurationChanged. Starting at -1 makes the first call
     * after creation count as a change, so the layout is refreshed once.
     */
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
    /**
     * Bottom sheets: the siren and E911 sheets are built in onCreateView, the options sheet in
     * setupOptionsMenu. The behaviours give access to the sheets' slide callbacks and expanded
     * state.
     */
    BottomSheetDialog mE911PopupMenu;
    BottomSheetBehavior e911Behavior;
    BottomSheetDialog mOptionsPopupMenu;
    BottomSheetBehavior sirenBehavior;
    PopupMenuAdapter mOptionsPopupMenuAdapter;
    /**
     * Backing list for the options menu. updateOptionsMenu clears and refills this same list
     * object, and the click handler maps tapped positions through it.
     */
    List<PopupMenuItem> mOptionsPopupMenuItems;
    BottomSheetDialog mSirenPopupMenu;
    View sirenView;
    /**
     * True between onTabSelected and onTabUnselected; onConfigurationChanged ignores configuration
     * changes while it is false.
     */
    private boolean isOnCurrentTab = false;
    private SirenActiveToggleController sirenActiveToggleController;
    /**
     * Read by refreshLayout for columns and visibility, and by createVideoView; setCamerasViews
     * resets it to false before building widgets.
     */
    private boolean isSingleView = false;
    private BabyCamTutorialDialogFragment babyCamTutorialDialogFragment;
    /**
     * One flag per SD-card warning kind, so displaySDCardAlertForCamera shows each kind of warning
     * at most once for the life of this fragment instance.
     */
    private boolean bAlertStorageFullDisplayed = false;
    private boolean bAlertStorageUnformattedDisplayed = false;
    private boolean bAlertStorageWriteProtectedDisplayed = false;
    private boolean bAlertStorageIOErrorDisplayed = false;
    private boolean bAlertStorageLowDisplayed = false;
    /**
     * First camera met by setCamerasViews; it is only assigned while null, so it keeps the first
     * camera of the first build.
     */
    private CameraInfo firstCamera = null;

    /**
     * Seconds during which the urgent-bridge banner stays hidden after an update was triggered;
     * compared with the trigger timestamp stored, in seconds, by the banner button.
     */
    private static final int BRIDGE_FW_DOWNLOAD_PERIOD = 300;
    private SmartActionsLayout mSmartActionsLayout;
    private BlockableScrollView mScrollView;
    /**
     * Default touch listener of the scroll view. Push-to-talk and the spotlight seekbar swap it
     * for a listener that consumes every touch, and put this one back when they finish.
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

    /**
     * Forwards geofence crossings to the notification manager, which shows them on the video views
     * that belong to the listed base stations.
     */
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

    /**
     * Sends the new on/off state to the siren with no completion callback, so this method does not
     * itself refresh the widget.
     */
    @Override
    public void onSirenWidgetClicked(SirenInfo swInfo, boolean bChecked) {
        SirenSwitcher.switchState(swInfo, bChecked, null);
    }

    @Override
    public void onDeviceCapabilitiesReady(String modelId, String interfaceVersion, DeviceCapabilities dc) {
        // Every video layout receives the event, whatever model id it carries.
        for (VideoViewLayout vvl : mapVideoViewLayouts.values()) {
            vvl.onDeviceCapabilitiesReady(modelId, interfaceVersion, dc);
        }
    }

    /**
     * Toggles always-listening for one camera. Turning it on starts (or rejoins) a player session,
     * reports its current state once so the loading indicator is right at once, then listens for
     * later changes. Turning it off stops the session only when video is not also enabled, so a
     * visible video keeps playing and only the audio flag changes.
     */
    @Override
    public void onAudioStreamClicked(CameraInfo ci) {
        if (!StreamUtils.getInstance().isAlwaysListening(ci.getDeviceId())) {
            StreamUtils.getInstance().setAlwaysListening(ci.getDeviceId(), true);
            BasePlayerSession session = StreamUtils.getInstance().start(ci.getDeviceId());
            // Called before addListener so the present state is shown even if no further state
            // change ever arrives.
            onPlayerSessionStateChanged(session, session.getState());
            session.addListener(this);
        } else {
            StreamUtils.getInstance().setAlwaysListening(ci.getDeviceId(), false);
            if (!StreamUtils.getInstance().isVideoEnabled(ci.getDeviceId())) {
                BasePlayerSession session = StreamUtils.getInstance().stop(ci.getDeviceId());
                if (session != null) {
                    session.removeListener(this);
                }
            }
        }
        // Refreshes only this camera's view, so its speaker control shows the new always-listening
        // flag.
        updateCamerasOnUIThread(this, false, ci.getDeviceId());
    }

    /**
     * Optimistic update: the model and controls change first, then the request runs; on failure
     * the saved mode and enabled flag are put back and the controls redrawn. The mode becomes
     * rainbow whatever was selected before. Does nothing when this camera has no video view.
     */
    @Override
    public void onBreathModeChanged(final CameraInfo cameraInfo, boolean b) {
        final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
        // The old mode and enabled flag are captured before the null check and before any change,
        // so the failure branch can restore exactly what was there.
        final CameraInfo.NIGHTLIGHT_MODE oldMode = cameraInfo.getPropertiesData().getNightLightMode();
        final boolean oldEnabled = cameraInfo.getPropertiesData().isNightLightEnabled();
        if (videoViewLayout == null) return;

        cameraInfo.getPropertiesData().setNightLightEnabled(b);
        cameraInfo.getPropertiesData().setNightLightMode(CameraInfo.NIGHTLIGHT_MODE.rainbow);
        videoViewLayout.updateControls();

        HttpApi.getInstance().setNightLight(cameraInfo, b, CameraInfo.NIGHTLIGHT_MODE.rainbow, 0, -1, -1, new IAsyncResponseProcessor() {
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

    /**
     * Treats progress as the colour temperature. Example: progress 2700 gives enabled true, mode
     * temperature and temperature 2700; if the light was already enabled at 2700 nothing is sent.
     * Progress 900 gives enabled false, so the request turns the light off while storing 900. On
     * failure enabled, mode and temperature are restored together.
     */
    @Override
    public void onNightLightIntensityChanged(final CameraInfo cameraInfo, int progress) {
        // if intensity is above 1000 turn on nightLight
        boolean enabled = progress > 1000;

        final boolean oldEnabled = cameraInfo.getPropertiesData().isNightLightEnabled();
        final CameraInfo.NIGHTLIGHT_MODE oldNightLightMode = cameraInfo.getPropertiesData().getNightLightMode();
        final int oldTemperature = cameraInfo.getPropertiesData().getNightLightTemperature();

        final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());

        // Skips the request when neither the on/off state nor the stored temperature would change,
        // so repeated seekbar events with the same value send nothing.
        if (oldEnabled != enabled || cameraInfo.getPropertiesData().getNightLightTemperature() != progress) {
            // The null check sits inside the change test, so with no video view the model is left
            // untouched and no request is sent.
            if (videoViewLayout == null) return;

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

    /**
     * Shows the sound player on this camera's view, then 750 ms later offers the playlist
     * tutorial, which measures buttons of that newly visible player. Nothing is scheduled before
     * the scroll view exists.
     */
    @Override
    public void onMusicButtonClicked(final CameraInfo cameraInfo) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
        if (videoViewLayout != null) {
            videoViewLayout.setSoundPlayerVisible(true);
        }
        if (mScrollView != null) {
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoundPlayerPlayListEducational(cameraInfo);
                }
            }, 750);
        }
    }

    /**
     * The air-quality, humidity and temperature buttons open the same sensor screen for this
     * camera's unique id and differ only in which chart it shows first.
     */
    @Override
    public void onAirQualityButtonClicked(CameraInfo cameraInfo) {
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

    /**
     * Posts the air-sensor timeline tutorial after 100 ms; nothing happens when the scroll view
     * has not been built yet.
     */
    @Override
    public void onAirSensorTimeLineButtonClicked(final CameraInfo cameraInfo) {
        if (mScrollView != null) {
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAirSensorTimeLineEducational(cameraInfo);
                }
            }, 100);
        }
    }

    /**
     * Flips the night light, setting the mode to rainbow locally while the request carries a null
     * mode. The on/off button is made unclickable until the request answers, so a second tap
     * cannot read an unconfirmed oldEnabled. On failure only the enabled flag is restored, not the
     * mode.
     */
    @Override
    public void onNightLightOnOffClicked(final CameraInfo cameraInfo) {
        final boolean oldEnabled = cameraInfo.getPropertiesData().isNightLightEnabled();
        final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());

        if (videoViewLayout == null) return;

        cameraInfo.getPropertiesData().setNightLightEnabled(!oldEnabled);
        cameraInfo.getPropertiesData().setNightLightMode(CameraInfo.NIGHTLIGHT_MODE.rainbow);
        videoViewLayout.updateControls();
        videoViewLayout.getBabycamControls().setNightLightOnOffClickable(false);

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

                // Re-enabled after both success and failure.
                videoViewLayout.getBabycamControls().setNightLightOnOffClickable(true);
            }
        });
    }

    /**
     * The timer and editor screens receive the camera's device id under the CAMERA_INFO key, not
     * the camera object.
     */
    @Override
    public void onNightLightTimerClicked(CameraInfo cameraInfo) {

        Intent i = new Intent(getActivity(), NightLightTimerSettings.class);
        i.putExtra("com.torvilor.android.CAMERA_INFO", cameraInfo.getDeviceId());
        getActivity().startActivity(i);
    }

    @Override
    public void onNightLightEditorClicked(CameraInfo cameraInfo) {
        Intent i = new Intent(getActivity(), NightLightModeEditorActivity.class);
        i.putExtra("com.torvilor.android.CAMERA_INFO", cameraInfo.getDeviceId());
        getActivity().startActivity(i);
    }

    /**
     * Dispatches the action buttons shown on a video view: firmware updates for the base station
     * or the camera, the security wizard, and plan or camera-management settings for inactive
     * cameras. Unknown actions are ignored.
     */
    @Override
    public void onVideoViewActionButtonClicked(VideoViewLayout videoViewLayout, VideoViewLayout.Action action) {
        switch (action) {
            case UPDATE_BASESTATION:

                AppSingleton.getInstance().sendEventGA("Devices", "UpdateBaseStation", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");

                // Assumes the camera has a parent base station. The update targets that station,
                // and afterwards every provisioned camera under it is refreshed, whether or not
                // the request was accepted.
                final BaseStation station = videoViewLayout.getCameraInfo().getParentBasestation();
                if (station.getAvailableUpdateInfo() != null) {
                    Log.d("CameraViewFragment", "APD - updating to version: " + station.getAvailableUpdateInfo().getVersion());
                }

                CameraViewFragment fragment = this;
                try {
                    // On a failure with a message, the message is shown on the tapped view (posted
                    // to the UI thread) and the station's cameras are refreshed again; success
                    // needs nothing here because the refresh below already ran.
                    new DeviceFwUpdater(station).requestUpdate((success, errorCode, errorMsg) -> {
                        if (!success && errorMsg != null && fragment.getActivity() != null) {
                            fragment.getActivity().runOnUiThread(() -> videoViewLayout.showDismissibleNotification(errorMsg));

                            Stream.of(DeviceUtils.getInstance().getProvisionedDevicesByParentId(station.getDeviceId(), CameraInfo.class))
                                    .map(ArloSmartDevice::getDeviceId)
                                    .forEach(id -> fragment.updateCamerasOnUIThread(fragment, false, id));
                        }
                    });
                } catch (NoFwUpdateAvailableException e) {
                    e.printStackTrace();
                }

                // When NoFwUpdateAvailableException is thrown the callback above
                // is never received. However, UI elements still have to be updated.
                Stream.of(DeviceUtils.getInstance().getProvisionedDevicesByParentId(station.getDeviceId(), CameraInfo.class))
                        .map(ArloSmartDevice::getDeviceId)
                        .forEach(id -> fragment.updateCamerasOnUIThread(fragment, false, id));


                break;

            case UPDATE_CAMERA:
                AppSingleton.getInstance().sendEventGA("Devices", "UpdateCamera", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                if (videoViewLayout.getCameraInfo().getAvailableUpdateInfo() != null) {
                    Log.d("CameraViewFragment", "APD - updating to version: " + videoViewLayout.getCameraInfo().getAvailableUpdateInfo().getVersion());
                }

                CameraViewFragment frag = this;

                try {
                    new DeviceFwUpdater(videoViewLayout.getCameraInfo())
                            .requestUpdate((success, code, msg) -> {
                                if (!success && msg != null && frag.getActivity() != null) {
                                    frag.getActivity().runOnUiThread(() -> videoViewLayout.showDismissibleNotification(msg));
                                    frag.updateCamerasOnUIThread(frag, false, videoViewLayout.getCameraId());
                                }
                            });
                } catch (NoFwUpdateAvailableException e) {
                    e.printStackTrace();
                }

                // When NoFwUpdateAvailableException is thrown the callback above
                // is never received. However, UI elements still have to be updated.
                updateCamerasOnUIThread(this, false, videoViewLayout.getCameraId());
                break;

            // Starts the security wizard for the camera's parent base station.
            case RMA:
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                new RMASecurityWizard(getActivity(), cameraInfo.getParentBasestation()).start();
                break;
            // Dealer plans only get an information alert. Otherwise an upgradeable plan opens
            // subscription settings and any other plan opens camera management, both started for
            // result with request code 547.
            case INACTIVE_CAMERA_UPGRADE_PLAN:
                if (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isDealer()) {
                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.INFO);
                    alert.show(null,
                            AppSingleton.getInstance().getString(R.string.system_settings_dealer_label_contact_security_dealer),
                            null,
                            null);
                    break;
                }

                if (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isPlanUpgradeable()) {
                    AppSingleton.getInstance().sendEventGA("Devices", "UpgradePlan", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                    Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                    intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                    getActivity().startActivityForResult(intent, 547);

                } else {
                    AppSingleton.getInstance().sendEventGA("Devices", "CameraManagement", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                    Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                    intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", true);
                    getActivity().startActivityForResult(intent, 547);

                }
                break;
            // Opens the same camera-management screen as the non-upgradeable branch above.
            case INACTIVE_CAMERA_ACTIVATE: {
                AppSingleton.getInstance().sendEventGA("Devices", "CameraManagement", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", true);
                getActivity().startActivityForResult(intent, 547);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Starts or rejoins the stream and clears the user-stopped flag, so shouldStartAutoStreaming
     * may auto-start this camera again later.
     */
    @Override
    public void onVideoPlayerPlayClicked(IjkPlayerController controller) {
        startVideoStream(controller.getCameraInfo().getDeviceId());
        controller.getCameraInfo().setWasStreamStopped(false);
    }

    /**
     * Marks the stream as stopped by the user, which blocks auto-streaming for this camera until
     * play is pressed. The session is stopped only when always-listening is off, so audio keeps
     * running otherwise; the controller is detached and video disabled in both cases. If this
     * camera had focus, focus is cleared and the smart actions bar refreshed.
     */
    @Override
    public void onVideoPlayerPauseClicked(IjkPlayerController controller) {
        AppSingleton.getInstance().sendEventGA("Devices", "Pause", "camera<" + controller.getCameraInfo().getDisplayOrder() + ">");
        controller.getCameraInfo().setWasStreamStopped(true);
        if (!StreamUtils.getInstance().isAlwaysListening(controller.getCameraInfo().getDeviceId())) {
            StreamUtils.getInstance().stop(controller.getCameraInfo().getDeviceId());
        }
        controller.setSession(null);
        StreamUtils.getInstance().setVideoEnabled(controller.getCameraInfo().getDeviceId(), false);

        if (controller.getCameraInfo().getUniqueId().equals(((MainScreenActivity) getActivity()).getFocusCameraUniqueId())) {
            ((MainScreenActivity) getActivity()).setFocusCameraUniqueId(null);
            updateSmartActionsLayout(true);
        }
    }

    /**
     * Optimistic light switch: the model takes the new state at once while the tile shows loading;
     * if the request fails the previous state is put back. Loading is cleared after success and
     * failure alike.
     */
    @Override
    public void onLightWidgetSwitched(LightWidget lightWidget, boolean isChecked) {
        lightWidget.setLoading(true);
        final LightInfo lightInfo = lightWidget.getLightInfo();
        final OnOff lightWasOn = lightInfo.getLampState();
        OnOff newState = isChecked ? OnOff.on : OnOff.off;
        lightInfo.setLampState(newState);
        HttpApi.getInstance().setLightOn(lightInfo, newState, (success, code, msg) -> {
            if (!success) {
                lightInfo.setLampState(lightWasOn);
            }
            lightWidget.setLoading(false);
        });
    }

    /**
     * Opens settings directly at the base-station bridge page.
     */
    @Override
    public void onBaseStationBridgeWidgetClickedListener() {
        Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
        intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_BASE_STATION_BRIDGE_SETTINGS", true);
        getActivity().startActivity(intent);
    }

    /**
     * Routes a tile's settings button by widget type: lights open the device card when their
     * permissions allow it and device settings otherwise; doorbells open the device card; bridges
     * and chimes open device settings with their device id. The modes back stack is cleared first
     * on every path except the light settings fallback. Other widget types are ignored.
     */
    @Override
    public void onDeviceWidgetSettingsButtonClicked(BaseDeviceWidget baseDeviceWidget) {

        if (baseDeviceWidget instanceof LightWidget) {
            final LightInfo lightInfo = ((LightWidget) baseDeviceWidget).getLightInfo();
            if (lightInfo.getPermissions().canViewLightCard()) {
                ((MainScreenActivity) getActivity()).clearModesBackStack();
                Intent intent = new Intent(getActivity(), DeviceCardActivity.class);
                intent.putExtra("com.torvilor.android.UNIQUE_ID", lightInfo.getUniqueId());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
                intent.putExtra("com.torvilor.android.LIGHT", lightInfo.getDeviceId());
                startActivity(intent);
            }
        } else if (baseDeviceWidget instanceof BridgeWidget) {
            BridgeInfo bridgeInfo = ((BridgeWidget) baseDeviceWidget).getBridgeInfo();
            ((MainScreenActivity) getActivity()).clearModesBackStack();

            Intent deviceCardIntent = new Intent(getActivity(), SettingsFragmentsActivity.class);
            deviceCardIntent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
            deviceCardIntent.putExtra("com.torvilor.android.BRIDGE", bridgeInfo.getDeviceId());
            getActivity().startActivity(deviceCardIntent);
        } else if (baseDeviceWidget instanceof DoorbellWidget) {
            DoorbellInfo doorbellInfo = ((DoorbellWidget) baseDeviceWidget).getDoorbellInfo();
            ((MainScreenActivity) getActivity()).clearModesBackStack();
            Intent deviceCardIntent = new Intent(getActivity(), DeviceCardActivity.class);
            deviceCardIntent.putExtra("com.torvilor.android.UNIQUE_ID", doorbellInfo.getUniqueId());
            startActivity(deviceCardIntent);
        } else if (baseDeviceWidget instanceof ChimeWidget) {
            ChimeInfo chimeInfo = ((ChimeWidget) baseDeviceWidget).getChimeInfo();
            ((MainScreenActivity) getActivity()).clearModesBackStack();
            Intent deviceCardIntent = new Intent(getActivity(), SettingsFragmentsActivity.class);
            deviceCardIntent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
            deviceCardIntent.putExtra("com.torvilor.android.CHIME", chimeInfo.getDeviceId());
            getActivity().startActivity(deviceCardIntent);
        }
    }

    /**
     * Both session callbacks compute the same loading flag, true while the session is preparing or
     * buffering, reading the state from the session itself. Sessions for cameras without a video
     * view are ignored.
     */
    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession session, BasePlayerSession.State newState) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(session.getDeviceId());

        if (videoViewLayout != null) {
            videoViewLayout.setAudioStreamLoading(session.getState() == BasePlayerSession.State.PREPARING || session.isBuffering());
        }
    }

    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession session, boolean isBuffering) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(session.getDeviceId());

        if (videoViewLayout != null) {
            videoViewLayout.setAudioStreamLoading(session.getState() == BasePlayerSession.State.PREPARING || session.isBuffering());
        }
    }

    /**
     * Leaving for the timeline: the live stream is stopped, always-listening turned off and the
     * camera recorded as the timeline camera, which onTabUnselected checks so it does not stop
     * that stream again. The timeline screen gets the device id and is started for result with
     * code 0. Nothing happens when the view has no camera.
     */
    @Override
    public void onCVRButtonClicked(VideoViewLayout viewLayout) {
        CameraInfo cameraInfo = viewLayout.getCameraInfo();
        if (cameraInfo != null) {
            StreamUtils.getInstance().stop(cameraInfo.getDeviceId());
            StreamUtils.getInstance().setAlwaysListening(cameraInfo.getDeviceId(), false);
            StreamUtils.getInstance().setTimelineId(cameraInfo.getDeviceId());
            AppSingleton.getInstance().sendEventGA("Devices", "Timeline", "camera<" + cameraInfo.getDisplayOrder() + ">");
            ((MainScreenActivity) getActivity()).clearModesBackStack();

            Intent timelineIntent = new Intent(getActivity(), CameraTimelineActivity.class);
            timelineIntent.putExtra("com.torvilor.android.CAMERA_INFO", cameraInfo.getDeviceId());

            getActivity().startActivityForResult(timelineIntent, 0);

        }
    }

    /**
     * While the spotlight seekbar is touched the scroll view is locked and a listener that
     * consumes every touch is installed, so drags move the seekbar instead of the page; releasing
     * restores scrolling and the default listener, which also clears the focused camera on the
     * next touch.
     */
    @Override
    public void onSpotlightSeekbarTouch(VideoViewLayout VideoViewLayout, boolean isTouching) {
        if (isTouching) {
            mScrollView.setScrollable(false);
            mScrollView.setOnTouchListener(new View.OnTouchListener() {
                                               @Override
                                               public boolean onTouch(View v, MotionEvent event) {
                                                   return true;
                                               }
                                           }
            );
        } else {
            mScrollView.setScrollable(true);
            mScrollView.setOnTouchListener(mScrollViewOnTouchListener);
        }
    }

    /**
     * When StreamUtils swaps a camera's session, the new one is attached to the controller only if
     * video is enabled for that camera, so an audio-only session never appears in the video view.
     */
    @Override
    public void onStreamSessionReplaced(String deviceId, BasePlayerSession oldSession, BasePlayerSession newSession) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(deviceId);
        if (videoViewLayout != null && StreamUtils.getInstance().isVideoEnabled(videoViewLayout.getCameraId())) {
            videoViewLayout.getController().setSession(newSession);
        }
    }

    /**
     * Shows one explanatory dialog, checked in this order: light firmware updating, parent bridge
     * updating, light offline. No dialog appears when none applies.
     */
    @Override
    public void onLightWidgetAlertClicked(LightWidget lightWidget) {
        LightInfo lightInfo = lightWidget.getLightInfo();
        lightInfo.getParent();

        if (lightInfo.isUpdateInProgress()) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.app_tv_cam_state_fw_update_in_progress), getString(R.string.camera_state_firmware_update_light));
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.setBlackButton(false);
            dialog.show(getFragmentManager(), "LIGHT_UPDATE_POPUP");
        } else if (lightInfo.getParent() != null && lightInfo.getParent() instanceof BridgeInfo && ((BridgeInfo) lightInfo.getParent()).isDeviceUpdating() ) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.app_tv_cam_state_fw_update_in_progress), null);
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.show(getFragmentManager(), "BRIDGE_UPDATE_POPUP");
        } else if (lightInfo.getConnectionState() == ConnectionState.unavailable) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.lights_devices_status_offline), null);
            dialog.setOKButtonText(getString(R.string.activity_cancel));
            dialog.setBlackButton(true);

            dialog.show(getFragmentManager(), "LIGHT_OFFLINE_POPUP");
        }
    }

    /**
     * Casts the light's parent to BridgeInfo and shows an alert only while that bridge is
     * updating.
     */
    @Override
    public void onLightWidgetUpdatingClicked(LightWidget lightWidget) {
        LightInfo lightInfo = lightWidget.getLightInfo();

        if (((BridgeInfo) lightInfo.getParent()).isDeviceUpdating()) {
            Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
            alert.setPositiveButtonText(getString(R.string.activity_ok_got_it));
            alert.show(null, getString(R.string.status_firmware_update_bridge_in_progress));
        }
    }

    /**
     * The alarm smart action opens the options bottom sheet rather than sounding a siren directly.
     */
    @Override
    public void onAlarmClicked() {
        onDisplaySoundSirenPanel(true);
    }

    /**
     * Exactly one saved contact is dialled directly; zero or several contacts open the contact
     * list screen. The database is closed before either path.
     */
    @Override
    public void onCallFriendClicked() {
        DatabaseModelController dbMC = new DatabaseModelController();
        List<FriendContact> gatheredContacts = dbMC.getFriendsContacts();
        dbMC.CloseDatabase();

        if (1 == gatheredContacts.size()) {
            Dialer dialer = new Dialer(getActivity());
            dialer.dial(gatheredContacts.get(0).getPhoneNumber());
        } else {
            Intent intent = new Intent(getActivity(), CallFriendListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shows a confirmation for the active emergency location; only the positive answer starts the
     * call screen, with single-top and new-task flags.
     */
    @Override
    public void onCallE911Clicked() {
        E911CallActivity.displayCallConfirmationDialog(getActivity(), E911LocationStorage.getInstance().getActiveEmergencyLocation(), (dialog, which) -> {

            Intent intent = new Intent(getActivity(), E911CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }, null);
    }

    /**
     * Offline is checked before firmware update, so a disconnected doorbell never shows the update
     * dialog; no dialog appears otherwise.
     */
    @Override
    public void onDoorbellAlertClicked(DoorbellWidget doorbellWidget) {

        DoorbellInfo doorbellInfo = doorbellWidget.getDoorbellInfo();

        if (doorbellInfo.getConnectionState() == ConnectionState.unavailable) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.error_tittle_doorbell_is_disconnected), getString(R.string.error_message_doorbell_out_of_sync));
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.setBlackButton(false);

            dialog.show(getFragmentManager(), "DOORBELL_OFFLINE_POPUP");
        } else if (doorbellInfo.isUpdateInProgress()) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.app_tv_cam_state_fw_update_in_progress), getString(R.string.camera_state_firmware_update_wireless_cam_header));
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.setBlackButton(false);
            dialog.show(getFragmentManager(), "DOORBELL_UPDATE_POPUP");
        }
    }
  /**
   * Created by setCamerasViews only when the user owns separate gateway devices.
   */
  private BaseStationBridgeWidget mBaseStationBridgeWidget;

  /**
   * Same order as the doorbell: the offline dialog wins over the firmware-update dialog.
   */
  @Override
  public void onChimeAlertClicked(ChimeWidget widget) {
    ChimeInfo info = widget.getChimeInfo();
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

  /**
   * Clears the shared pause flag, registers as the activity's smart actions listener (undone in
   * onDestroy), records tablet and orientation, and runs the rating prompt helper with store
   * checks disabled.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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

  /**
   * Inflates the screen, wires its bottom sheets and banners, then builds the device widgets. If
   * the data model fails its integrity check only the scroll view is returned and nothing else is
   * built, so mGridLayout, the bottom sheets and the banner fields stay null in that case.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = getActivity().getLayoutInflater().inflate(R.layout.activity_rtsp_player_prototype, container, false);
    mainView = v;
    mScrollView = v.findViewById(R.id.scrollview_cameras);
    mScrollView.setOnTouchListener(mScrollViewOnTouchListener);
    if (!VuezoneModel.CheckDataModelIntegrity(null)) {
      return mScrollView;
    }

    // Siren bottom sheet: dragging the sheet fades its content, and releasing the swipe button
    // turns on selectedSiren, closes the sheet, refreshes the siren toggle and resets the button
    // for the next use.
    sirenView = View.inflate(getContext(), R.layout.options_menu_siren, null);
    mSirenPopupMenu = new BottomSheetDialog(getContext());
    mSirenPopupMenu.setContentView(sirenView);
    sirenBehavior = BottomSheetBehavior.from((View) sirenView.getParent());

    AlarmSwipeButton alarmSwipeButton = sirenView.findViewById(R.id.activate_siren_swipe_button);
    alarmSwipeButton.setSlideButtonListener(event -> {
      int action = event.getAction();
      // The slide callback is installed on move events; each install replaces the previous
      // callback, so only one is active.
      if (action == MotionEvent.ACTION_MOVE) {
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

      if (action == MotionEvent.ACTION_UP) {
        turnSirensOn();
        mSirenPopupMenu.dismiss();
        sirenActiveToggleController.refresh();
        ((AlarmSwipeButton)sirenView.findViewById(R.id.activate_siren_swipe_button)).resetProgress();
      }
    });

    // The E911 sheet is only created here; its warning text and swipe handler are filled in later
    // by setupE911Panel.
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
    // The E911 banner is visible only while a session is active, and tapping it reopens the call
    // screen without a location argument.
    mE911StatusLayout = v.findViewById(R.id.devices_e911_status_layout);
    mE911StatusLayout.setOnClickListener(v13 -> E911CallManager.startE911CallActivity(getActivity(), null));
    updateE911StatusLayout();

    // Urgent bridge update banner: the button picks the first provisioned bridge with an urgent
    // update that is not already running; if none is left the banner is hidden and nothing is
    // sent. Otherwise a wait dialog covers the request.
    mBridgeUpdateLayout = v.findViewById(R.id.devices_bridge_fw_layout);
    mBridgeUpdateBtn = v.findViewById(R.id.bridge_fw_update);
    mBridgeUpdateBtn.setOnClickListener(view -> {
      BridgeInfo bridge = null;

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
        // On success the banner is hidden, the trigger time is stored in seconds (read by
        // checkForUrgentBridgeFW to suppress the banner for BRIDGE_FW_DOWNLOAD_PERIOD), the bridge
        // is marked as upgrading and its lights refreshed so they show the update state. On
        // failure the server message, or a generic one when null, is reported.
        updater.requestUpdate((success, resultCode, message) -> {
          AppSingleton.getInstance().stopWaitDialog();
          if (success) {
            Log.d("CameraViewFragment", "Bridge FW update triggered.");
            getActivity().runOnUiThread(() -> mBridgeUpdateLayout.setVisibility(View.GONE));

            // Store last fw trigger timestamp
            SharedPreferences preferences = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("com.torvilor.android.LAST_FW_TRIGGER_TIMESTAMP", System.currentTimeMillis() / 1000);
            // commit writes synchronously, so the timestamp is stored before the next banner check
            // can read it.
            editor.commit();

            finalBridge.setActivityState(IBSNotification.ActivityState.upgradeInProgress);

            Stream.of(DeviceUtils.getInstance().getDevicesByParentUniqueId(finalBridge.getUniqueId(), LightInfo.class))
                    .forEach(light -> updateLightOnUiThread(light.getUniqueId()));
          } else {
            Log.e("CameraViewFragment", "Failed to trigger Bridge FW update!");
            VuezoneModel.reportUIError("", message == null ? getString(R.string.fw_message_error_triggering_firmware_update) : message);
          }
        });
      } catch (NoFwUpdateAvailableException e) {
        // The callback never runs when no update is available, so the wait dialog must be closed
        // here instead.
        AppSingleton.getInstance().stopWaitDialog();
        e.printStackTrace();
      }
    });

    setCamerasViews();
    return v;
  }

  /**
   * Uses the child fragment manager from API 17 on and the ordinary fragment manager before it.
   */
  @SuppressLint("NewApi")
  public FragmentManager getProperChildFragmentManager() {
    FragmentManager fragmentManager;
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      fragmentManager = getChildFragmentManager();
    else {
      fragmentManager = getFragmentManager();
    }
    return fragmentManager;
  }

  /**
   * Rebuilds the widget list from the device model. Devices are filtered and sorted, then handled
   * by type; sirens may open containers that the next qualifying cameras fill. Video views are
   * reused by device id, and any whose camera did not qualify this time is released. Ends by
   * clearing the devices-changed flag and laying everything out.
   */
  private void setCamerasViews() {

    // Blocks focus for every descendant of the grid, so no video view or tile inside it can take
    // focus.
    mGridLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

    // remove widgets from previous layout
    final Set<String> unconnectedViews = new HashSet<>(mapVideoViewLayouts.keySet());

    // unconnectedViews starts as every known video view id; each camera that qualifies below
    // removes its id, so whatever remains at the end is released. Every per-type collection is
    // emptied, while mapVideoViewLayouts and mapWidgets keep their entries.
    mViews.clear();
    mMapSectionViews.clear();
    setSirenContainers.clear();
    mapSirenWidgets.clear();
    mapLightWidgets.clear();
    mapChimeWidgets.clear();
    mapDoorbellWidgets.clear();
    mapBridges.clear();

    mGeoVideoViewNotificationManager.setVideoViewLayouts(mapVideoViewLayouts);

    int orientation = getResources().getConfiguration().orientation;
    List<SirenCameraContainer> cameraContainers = new ArrayList<>();

    // The list is sorted twice, in the stream and again by Collections.sort, both in the devices'
    // natural order.
    List<ArloSmartDevice> devices = DeviceUtils.getInstance().getDeviceStream()
            .filter(this::shouldDisplayDevice)
            .sorted()
            .collect(Collectors.toList());

    Collections.sort(devices);

    // Cameras beyond the plan count are marked unsubscribed. Example: a plan of 5 cameras plus 1
    // CVR-assigned camera gives 6, so the 7th qualifying camera gets isSubscribed false; with no
    // plan the value is -1 and every camera is unsubscribed.
    int subscribedCameras = VuezoneModel.getCurrentServicePlan() != null
            ? VuezoneModel.getCurrentServicePlan().getMaxNumCamerasSupported() + VuezoneModel.getCVRAssignedCameraCount()
            : -1;
    isSingleView = false;

    // Becomes true once any camera fills a waiting siren container; every later camera then asks
    // for a siren stub in its own container.
    boolean placedInSirenContainer = false;
    int currentCamera = 0;

    for (ArloSmartDevice device : devices) {
      // Bridges, lights, chimes and doorbells each get a fresh tile with this fragment as
      // listener, appended to mViews and indexed both in their own map and in mapWidgets. Bridges
      // are keyed by device id in mapBridges but by unique id in mapWidgets.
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
        // Sets the alert badge from connection and update state at once; it relies on the
        // mapWidgets entry made on the line above.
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

        // Sirens get their own container only while the alarm smart action is disabled; otherwise
        // they are skipped here.
        if (!FeatureAvailability.isAlarmSmartActionEnabled()) {
          SirenInfo currentSiren = (SirenInfo) device;
          BaseStation siren_basestation = currentSiren.getParentBasestation();
          // Since && binds tighter than ||, the parent test passes when the base station is
          // missing, has no type or no state, or is a non-LTE station that is neither deactivated
          // nor removed. The siren must also be provisioned and not yet placed in this build.
          if (currentSiren.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                  && (siren_basestation == null ||
                  siren_basestation.getDeviceType() == null ||
                  siren_basestation.getState() == null ||
                  siren_basestation.getDeviceType() != ArloSmartDevice.DEVICE_TYPE.lteCamera
                  && siren_basestation.getState() != ArloSmartDevice.DEVICE_STATE.deactivated
                  && siren_basestation.getState() != ArloSmartDevice.DEVICE_STATE.removed)
                  && !mapSirenWidgets.containsKey(currentSiren.getDeviceId())) {

            // Pairs the siren with the camera that triggers it; when there is none and the siren
            // is on, the container waits in cameraContainers for the next qualifying camera.
            addSirenCameraContainer(currentSiren, currentSiren.getTriggeredByCamera(), orientation, cameraContainers, false, false);

            if (shouldRearrangeSirenWidgets) {
              shouldRearrangeSirenWidgets = false;
            }
          }
        }
      } else if (device instanceof CameraInfo) {

        CameraInfo camera = (CameraInfo) device;

        // Removed and deactivated cameras are skipped, and synced cameras only qualify for the
        // owner.
        if (camera.getState() != ArloSmartDevice.DEVICE_STATE.removed
                && camera.getState() != ArloSmartDevice.DEVICE_STATE.deactivated
                && (camera.getState() != ArloSmartDevice.DEVICE_STATE.synced
                || camera.isOwnerRole())) {
          unconnectedViews.remove(camera.getDeviceId());
          currentCamera++;

          // currentCamera counts only cameras that passed the check above, so the plan limit
          // applies in display order among those.
          boolean isSubscribed = currentCamera <= subscribedCameras;

          if (!cameraContainers.isEmpty()) {
            // some siren container waiting, add video widget there
            SirenCameraContainer container = cameraContainers.get(0);
            // Fills the oldest waiting container. Index 0 and isSubscribed only take effect when
            // the view is new, because createVideoView returns an existing view without
            // reconfiguring it.
            container.setVideoViewLayout(createVideoView(camera, 0, orientation, isSubscribed));
            cameraContainers.remove(container);
            if (firstCamera == null) {
              firstCamera = camera;
            }
            placedInSirenContainer = true;
            continue;
          }

          if (firstCamera == null) {
            firstCamera = camera;
          }
          // if there is no container waiting, create new container and camera view
          if (camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned ||
                  camera.getState() == ArloSmartDevice.DEVICE_STATE.synced) {

            // placedInSirenContainer arrives as isBidi (the siren stub flag) and isSubscribed as
            // isOnlyWidget, which becomes the view's can-be-activated flag.
            addCameraWidgetWithContainer(camera, orientation, placedInSirenContainer, isSubscribed);
          }
        }
      }
    }

    // The combined gateway tile appears only when the user owns separate gateway devices.
    if (DeviceUtils.getInstance().getOwnedSeparateGatewayDevices().size() > 0) {
      mBaseStationBridgeWidget = new BaseStationBridgeWidget(getActivity());
      mBaseStationBridgeWidget.setListener(this);
      mViews.add(mBaseStationBridgeWidget);
    }

    // The add-device tile is always appended after every device, so it ends the grid.
    AddDeviceWidget addDeviceView = new AddDeviceWidget(getActivity());
    addDeviceView.setOnClickListener(view -> onStartAddDevice());
    mViews.add(addDeviceView);

    // Releases video views of cameras that did not qualify and removes them from the map, so later
    // lookups for those cameras return null.
    for (String unconnectedView : unconnectedViews) {
      VideoViewLayout vv = mapVideoViewLayouts.remove(unconnectedView);
      if (vv != null) {
        vv.releaseFull();
      }
    }

    // Clears the flag that makes onTabSelected and DEVICES_ADDED rebuild the widgets instead of
    // refreshing them.
    AppSingleton.getInstance().setDevicesChanged(false);

    refreshLayout();
  }

  /**
   * Lights, chimes, doorbells and sirens qualify only when provisioned; cameras qualify when
   * provisioned, or when synced and the user is the owner. Every other device type is filtered
   * out.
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

    /**
     * Returns the cached view for this camera when one exists; only a new view gets the index,
     * orientation, listeners, player controller and isOnlyWidget. A new view is registered in
     * mapVideoViewLayouts by device id and in mapWidgets by unique id. In single view mode the
     * flag is applied to either kind.
     */
    private VideoViewLayout createVideoView(CameraInfo cameraInfo, int index, int configOrientation, boolean isOnlyWidget) {
        VideoViewLayout res;
        boolean isHd = false;
        if (mapVideoViewLayouts.get(cameraInfo.getDeviceId()) != null) {
            res = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
        }
        else {
            res = new VideoViewLayout(getActivity(), cameraInfo, false, isHd, isOnlyWidget,
                    true);
            res.onOrientationChanged(configOrientation);
            res.setBabycamControlsListener(this);
            res.setOnVideoViewActionButtonClickListener(this);
            res.setOnCVRButtonClickListener(this);
            res.setOnSpotlightSeekbarListener(this);
            res.setOnBtnNumRecordingsClickListener(this);
            res.setDisplayedErrorLevel(1);

            //Set up the player controller and its callbacks
            IjkPlayerController playerController = new IjkPlayerController(res, false, false);
            // Controller callbacks (actions, snapshots, play and pause) all come back to this
            // fragment.
            playerController.setCameraInfo(cameraInfo);
            playerController.setActionListener(CameraViewFragment.this);

            playerController.setOnSnapshotRequestedListener(this);
            playerController.setOnVideoPlayerControlClickListener(this);
            res.setController(playerController);

            //Initialize views
            res.setId(cameraInfo.getDeviceId());
            res.setIndex(index);
            // The smart actions listener comes from the activity, where onCreate registered this
            // fragment; the cast assumes the context is a MainScreenActivity.
            res.setSmartActionsLayoutListener(((MainScreenActivity) getContext()).getSmartActionsLayoutListener());
            res.setBlockableScrollView(mScrollView);
            res.setOnGeoNotificationDismissListener(this);
            mapVideoViewLayouts.put(cameraInfo.getDeviceId(), res);
            mapWidgets.put(cameraInfo.getUniqueId(), res);
        }
        if (isSingleView) {
            res.setSingleView(true);
        }
        return res;
    }

    /**
     * A camera-only container; with a null list it is never queued as waiting for a camera.
     */
    private void addCameraWidgetWithContainer(CameraInfo cameraInfo,
                                              final int orientation, boolean isBidi, boolean isOnlyWidget) {
        addSirenCameraContainer(null, cameraInfo, orientation, null, isBidi, isOnlyWidget);
    }

    /**
     * Builds one container holding a siren widget, a video view or both, and appends it to mViews
     * and setSirenContainers. Returns null and adds nothing when both are null. A siren without a
     * camera is queued in list only while the siren is on; a container with a camera shows a siren
     * stub when isBidi is true.
     */
    private SirenCameraContainer addSirenCameraContainer(SirenInfo sirenInfo, CameraInfo cameraInfo,
                                                         int orientation, List<SirenCameraContainer> list, boolean isBidi, boolean isOnlyVideoView) {
        if (sirenInfo == null && cameraInfo == null) {
            return null;
        }
        SirenCameraContainer container = new SirenCameraContainer(getActivity());
        // Large siren widgets are allowed only in landscape; onConfigurationChanged updates this
        // for existing containers.
        container.setBigSirenWidgetAllowed(orientation == Configuration.ORIENTATION_LANDSCAPE);
        container.onOrientationChanged(orientation);
        if (sirenInfo != null) {
            // The widget's third argument is true only when the siren is off and has no camera.
            SirenWidget sirenWidget = new SirenWidget(getActivity(),
                    sirenInfo,
                    sirenInfo.isOn() ? false : (cameraInfo == null));
            sirenWidget.onOrientationChanged(orientation);
            sirenWidget.setOnSirenClickListener(this);
            container.setSirenWidget(sirenWidget);

            mapSirenWidgets.put(sirenInfo.getDeviceId(), sirenWidget);
        }
        if (cameraInfo != null) {
            // A reused video view may still sit in the container from the previous build, so it is
            // removed from that parent first; Android throws IllegalStateException when a view
            // that already has a parent is added elsewhere.
            if (mapVideoViewLayouts.containsKey(cameraInfo.getDeviceId())) {
                VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
                videoViewLayout.setCanBeActivated(isOnlyVideoView);

                ViewGroup previousParent = (ViewGroup) videoViewLayout.getParent();
                if (previousParent != null) {
                    previousParent.removeView(videoViewLayout);
                }
                container.setVideoViewLayout(videoViewLayout);
            } else if (cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.synced) {
                // New views are made only for provisioned or synced cameras; otherwise the
                // container gets no video view.
                container.setVideoViewLayout(createVideoView(cameraInfo, 0, orientation, isOnlyVideoView));
            }
            container.setSirenStubNeeded(isBidi);
        } else if (list != null && sirenInfo.isOn()){
                // Reached only with a non-null sirenInfo, because the early return excludes both
                // arguments being null.
                list.add(container);
        }
        mViews.add(container);
        setSirenContainers.add(container);
        return container;
    }

    /**
     * Sets the shared pause flag, which blocks notification handling and posted refreshes until
     * onTabSelected or onCreate clears it, and stops geofence events.
     */
    @Override
    public void onPause() {
        bWasPaused = true;

        AppSingleton.getInstance().getGeoLocationManager().removeGeoLocationStateChangedListener(this);

        super.onPause();
    }

    /**
     * The shutter sound exists from onStart to onStop; snapshotRequested plays it only while it
     * exists. Capability events are received over the same span.
     */
    @Override
    public void onStart() {
        super.onStart();
        mSoundPlayer = new SoundPlayer();
        mSoundPlayer.prepare(getActivity(), R.raw.camera_shutter);

        DeviceCapabilities.addOnDeviceCapabilitiesReadyListener(this);
    }

    /**
     * True when the tour preference allows it and at least one camera with that model id is
     * provisioned.
     */
    private boolean shouldShowArloBabyTour() {
        return Preferences.canShowArloBabyTourEducational() &&
                DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class).anyMatch(cameraInfo -> {
                    return cameraInfo.getModelId().equals("ABC1000") && cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned;
                });
    }

    /**
     * First such provisioned camera in natural order, or null when there is none.
     */
    private CameraInfo getFirstProvisionedBabycam() {
        return (CameraInfo) DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class).filter(cameraInfo -> {
            return cameraInfo != null && cameraInfo.getModelId().equals("ABC1000") && cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned;
        }).sorted().findFirst().orElse(null);
    }

    /**
     * Re-subscribes to geofence events, refreshes light, chime and doorbell tiles and re-checks
     * the bridge banner. onTabSelected runs only when the activity shows the camera tab, so
     * resuming on another tab starts no streams. Stops early when the data model fails its
     * integrity check.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppSingleton.getInstance().getGeoLocationManager().addGeoLocationStateChangedListener(this);

        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return;
        }

        for (LightWidget lightSystemWidget : mapLightWidgets.values()) {
            lightSystemWidget.refresh();
        }
        for (ChimeWidget chimeWidget : mapChimeWidgets.values()) {
            chimeWidget.refresh();
        }
        for (DoorbellWidget widget : mapDoorbellWidgets.values()) {
            widget.refresh();
        }

        checkForUrgentBridgeFW();

        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof MainScreenActivity && ((MainScreenActivity)activity).getCurrentTabType() == MainScreenActivity.TabType.CAMERA) {
            onTabSelected();
        }
    }

    /**
     * Releases the shutter sound, stops capability events and runs onTabUnselected, so streams and
     * listeners are dropped whenever the fragment stops, whichever tab is current.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }

        DeviceCapabilities.removeOnDeviceCapabilitiesReadyListener(this);

        onTabUnselected();
    }

    /**
     * Unregisters as the activity's smart actions listener and fully releases every video view
     * before emptying the map.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainScreenActivity) getActivity()).setSmartActionsLayoutListener(null);

        // Release all video views!
        if (mapVideoViewLayouts != null) {
            for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()) {
                if (videoViewLayout != null) {
                    videoViewLayout.releaseFull();
                }
            }
            mapVideoViewLayouts.clear();
        }
    }

    /**
     * Sets the support Fragment's private child fragment manager field back to null after
     * detaching, on API 17 and later.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the support fragment's child fragment manager through reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // The field is looked up by name; if it is missing or inaccessible, the exception
                // is swallowed and nothing is reset.
                Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
            } catch (NoSuchFieldException | IllegalAccessException e) {}
        }
    }

    // ----------------------------- UI load & refresh -------------------------------------

    private void refreshLayout() {
        // Clears the grid and re-adds only the views that end up visible. Portrait, fullscreen and
        // single view use one column with no margin; landscape uses the model's column count with
        // a margin, except in split view.
        mGridLayout.removeAllViews();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final int margin;
        if (isPortrait || isFullscreen || isSingleView) {
            mGridLayout.setColumnCount(1);
            margin = 0;
        } else {
            mGridLayout.setColumnCount(VuezoneModel.MAX_CAMERAS_IN_LINE_LANDSCAPE);
            margin = isSplitView ? 0 : getResources().getDimensionPixelSize(R.dimen.device_widget_margin);
        }

        ArrayList<View> visibleViews = new ArrayList<>();

        for (View v : mViews) {
            // Visibility rules: section headers hide in fullscreen, split and single view; the
            // gateway tile hides in fullscreen and split view; containers follow the video-view
            // rules below; every other tile hides in fullscreen, split and single view.
            if (v instanceof DeviceSectionView) {
                DeviceSectionView deviceSectionView = ((DeviceSectionView)v);
                if (isFullscreen || isSplitView || isSingleView) {
                    deviceSectionView.setVisibility(View.GONE);
                } else {
                    deviceSectionView.setVisibility(View.VISIBLE);
                }

                if(isPortrait) {
                    deviceSectionView.setBackgroundResource(R.color.arlo_light_gray_section);
                } else {
                    deviceSectionView.setBackgroundResource(android.R.color.white);
                }
            } else if (v instanceof BaseStationBridgeWidget) {
                BaseStationBridgeWidget bridgeWidget = ((BaseStationBridgeWidget)v);
                if (isFullscreen || isSplitView) {
                    bridgeWidget.setVisibility(View.GONE);
                } else {
                    bridgeWidget.setVisibility(View.VISIBLE);
                }
            } else if (v instanceof SirenCameraContainer) {
                SirenCameraContainer container = ((SirenCameraContainer) v);

                // In fullscreen only the container whose video view is fullscreen stays, with its
                // siren widget hidden and width reset; in split view every container with a video
                // view stays, sirens hidden; otherwise every container and siren widget shows.
                if (isFullscreen) {
                    VideoViewLayout videoViewLayout = container.getVideoViewLayout();
                    SirenWidget sirenWidget;
                    if (videoViewLayout != null && videoViewLayout.isFullscreen()) {
                        sirenWidget = container.getSirenWidget();
                        if (sirenWidget != null) {
                            sirenWidget.setVisibility(View.GONE);
                        }
                        container.resetWidth();
                        container.setVisibility(View.VISIBLE);
                    } else {
                        container.setVisibility(View.GONE);
                    }
                } else if (isSplitView) {
                    VideoViewLayout videoViewLayout = container.getVideoViewLayout();
                    SirenWidget sirenWidget;
                    if (videoViewLayout != null) {
                        sirenWidget = container.getSirenWidget();
                        if (sirenWidget != null) {
                            sirenWidget.setVisibility(View.GONE);
                        }
                        container.resetWidth();
                        container.setVisibility(View.VISIBLE);
                    } else {
                        container.setVisibility(View.GONE);
                    }
                } else {
                    container.setVisibility(View.VISIBLE);
                    SirenWidget sirenWidget = container.getSirenWidget();
                    if (sirenWidget != null) {
                        sirenWidget.setVisibility(View.VISIBLE);
                    }
                }
            } else if (isFullscreen || isSplitView || isSingleView) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
            // Visibility is read back after being set, so only views the rules above left visible
            // are placed in the grid.
            if (v.getVisibility() == View.VISIBLE) {
                visibleViews.add(v);
            }
        }

        Iterator<View> visibleIterator = visibleViews.iterator();

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // Width left per column after the margins around and between columns. Example: two
        // columns, a 16 px margin and a 1920 px screen give 1920 - 3 × 16 = 1872, so 936 px per
        // column; one column with no margin gives the full screen width.
        int screenWidthWithoutMarginsAndPadding = screenSize.x - (mGridLayout.getColumnCount() + 1) * margin;
        int recomendedWidth = screenWidthWithoutMarginsAndPadding / mGridLayout.getColumnCount();

        int x = 0;
        int y = 0;

        // Places views left to right, row by row. Example with two columns and visible tiles A, B,
        // C: A goes to row 0 column 0, B to row 0 column 1, then x reaches 2 and wraps to row 1; C
        // comes last at x 0, so it spans both columns centred.
        while (visibleIterator.hasNext()) {

            View v = visibleIterator.next();
            GridLayout.Alignment alignment = GridLayout.TOP;
            int colspan;

            // A lone last view (outside split view) and section headers span the whole row
            if ((x == 0 && !visibleIterator.hasNext() && !isSplitView) || (v instanceof DeviceSectionView)) {
                colspan = mGridLayout.getColumnCount();
                alignment = GridLayout.CENTER;
            } else {
                colspan = 1;
            }

            // Section headers always start a fresh row when the current one is partly filled; they
            // already span every column from the test above.
            if (v instanceof DeviceSectionView) {
                alignment = GridLayout.LEFT;
                if (x != 0) {
                    y++;
                    x = 0;
                }
            }

            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.rowSpec = GridLayout.spec(y, GridLayout.TOP);
            layoutParams.columnSpec = GridLayout.spec(x, colspan, alignment);
            layoutParams.rightMargin = margin;
            layoutParams.bottomMargin = margin;
            // Only the first column gets a left margin and only the first row a top margin, since
            // right and bottom margins already separate neighbours.
            if(x == 0){
                layoutParams.leftMargin = margin;
            } else {
                layoutParams.leftMargin = 0;
            }
            if(y == 0){
                layoutParams.topMargin = margin;
            } else {
                layoutParams.topMargin = 0;
            }
            v.setLayoutParams(layoutParams);

            // The position advances only when another view follows, so y ends on the last used row
            // and setRowCount(y + 1) covers it exactly.
            if (visibleIterator.hasNext()) {
                x = x + colspan;
                if (x >= mGridLayout.getColumnCount()) {
                    y++;
                    x = 0;
                }
            }
        }

        mGridLayout.setRowCount(y + 1);

        // Tiles are capped at the per-column width computed above and told to resize after being
        // added.
        for (View v : visibleViews) {
            mGridLayout.addView(v);
            if(v instanceof BaseDeviceWidget){
                ((BaseDeviceWidget)v).setMaxWidth(recomendedWidth);
                ((BaseDeviceWidget)v).onResize();
            }
        }

        // Black background only in fullscreen; the activity goes fullscreen in fullscreen or split
        // view.
        mGridLayoutContainer.setBackgroundResource(isFullscreen ? R.color.arlo_black : 0);
        ((RequestPermissionsCompatActivity) getActivity()).setFullscreen(isFullscreen || isSplitView);

        // Grid height: wrap content in split view, full screen width and matched height in single
        // view, matched height otherwise.
        if (isSplitView && !isFullscreen) {
            RelativeLayout.LayoutParams mScrollParams = (RelativeLayout.LayoutParams) mGridLayout.getLayoutParams();
            mScrollParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mGridLayout.setLayoutParams(mScrollParams);

            mScrollView.setBackgroundResource(R.color.arlo_black);
        } else if (isSingleView) {
            RelativeLayout.LayoutParams mScrollParams = (RelativeLayout.LayoutParams) mGridLayout.getLayoutParams();
            mScrollParams.width = screenSize.x;
            mScrollParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mGridLayout.setLayoutParams(mScrollParams);

            mScrollView.setBackgroundResource(android.R.color.white);

        } else {
            RelativeLayout.LayoutParams mScrollParams = (RelativeLayout.LayoutParams) mGridLayout.getLayoutParams();
            mScrollParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mGridLayout.setLayoutParams(mScrollParams);

            mScrollView.setBackgroundResource(android.R.color.white);
        }

        // Fullscreen and split view lock to sensor landscape; otherwise tablets follow the user's
        // rotation setting and phones are locked to portrait.
        if (isFullscreen || isSplitView) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isTablet) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Scrolls to the container of the focused camera 100 ms later, once this layout pass has
        // given it a position, and refreshes every container's video view.
        for (View v : visibleViews) {
            if (v instanceof SirenCameraContainer) {
                SirenCameraContainer container = (SirenCameraContainer)v;
                if (container.getVideoViewLayout() != null) {
                    String cameraUniqueId = ((MainScreenActivity) getActivity()).getFocusCameraUniqueId();
                    if (cameraUniqueId != null && cameraUniqueId.equals(container.getVideoViewLayout().getCameraInfo().getUniqueId())) {
                        mScrollView.postDelayed(() -> mScrollView.smoothScrollTo(0, container.getTop()), 100);
                    }
                    container.getVideoViewLayout().refresh();
                }
            }
        }
    }

    /**
     * Adds child.getTop() up the parent chain until the scroll view or a parent that is not a
     * View, giving the child's offset inside the scroll content. Example: a view at top 40 in a
     * container at top 600, with no further offsets above, returns 640.
     */
    private int getTopInScrollView(ScrollView scrollView, View child){
        int y = child.getTop();
        ViewParent currentParent = child.getParent();
        if (currentParent == null || currentParent == scrollView || !(currentParent instanceof View)){
            return y;
        } else {
            return y + getTopInScrollView(scrollView, (View)currentParent);
        }
    }

    /**
     * Posted so the offset is read after pending layout; any exception while measuring is printed
     * and the scroll skipped.
     */
    private final void focusOnView(final ScrollView sv, final View v){
        sv.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int y = getTopInScrollView(sv, v);
                    sv.scrollTo(0, y);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ignored unless the camera tab is current; onTabSelected calls it directly to apply the
     * present configuration. A new orientation resets the saved scroll and triggers refreshLayout.
     * In every case containers and tiles learn the orientation, the active push-to-talk view is
     * kept in sight, and 50 ms later each video view updates its orientation.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isOnCurrentTab) {
            return;
        }
        boolean bShouldRefreshLayout = false;
        if (newConfig.orientation != mLastOrientation) {
            mLastOrientation = newConfig.orientation;
            mLastScrollViewTop = 0;
            bShouldRefreshLayout = true;
        }

        for (View view : mViews){
            if (view instanceof SirenCameraContainer) {
                ((SirenCameraContainer)view).setBigSirenWidgetAllowed(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
            if (view instanceof BaseDeviceWidget) {
                ((BaseDeviceWidget)view).onOrientationChanged(newConfig.orientation);
            }
        }

        if (mVideoViewIdActivePTT != null) {
            VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(mVideoViewIdActivePTT);
            focusOnView(mScrollView, videoViewLayout);
        }
        mGridLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()){
                        videoViewLayout.onOrientationChanged(newConfig.orientation);

                        //Toggle visibility to force the video view to redraw
                        if(videoViewLayout.getController() == null || videoViewLayout.getController().isPlaying()){
                            videoViewLayout.getVideoView().setVisibility(View.GONE);
                            videoViewLayout.getVideoView().setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e){
                    Log.e("CameraViewFragment", "Exception in runnable from onConfigurationChanged: " + e.getMessage());
                }
            }
        }, 50);

        if (bShouldRefreshLayout) {
            refreshLayout();
        }
    }

    // ----------------------------- Video player callbacks ------------------------------------
    @Override
    public void onVideoSizeChanged(String videoViewLayoutId, int width, int height) {
        // Passes the new video size to the matching view; unknown ids are ignored.
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(videoViewLayoutId);
        if (videoViewLayout != null) {
            videoViewLayout.onVideoSizeChanged(width, height);
        }
    }


    /**
     * Switches one video view in or out of fullscreen and records which one. An unknown id returns
     * before any layout change. Leaving fullscreen lays out at once and, when hosted by
     * MainScreenActivity, again 50 ms later before scrolling back to that view. Any throwable is
     * logged and refreshLayout still runs.
     */
    @Override
    public void onFullscreenRequest(final boolean bFullscreen, final String videoViewLayoutId) {
        try {
            final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(videoViewLayoutId);
            if(videoViewLayout == null){
                return;
            }
            if (bFullscreen) {
                isFullscreen = true;
                idFullScreen = videoViewLayoutId;
                videoViewLayout.toggleFullscreen(true);
            } else {

                isFullscreen = false;
                idFullScreen = null;
                videoViewLayout.toggleFullscreen(false);

                //Refresh layout
                if (getActivity() != null && getActivity() instanceof MainScreenActivity) {
                    mScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            refreshLayout();
                            focusOnView(mScrollView, mapVideoViewLayouts.get(videoViewLayoutId));
                        }
                    }, 50);
                }
            }
        }  catch (Throwable t){
          Log.e("CameraViewFragment", "Error onFullscreenRequest:" + t.getMessage());
        }
        refreshLayout();
    }

    /**
     * Opens the activity's library page.
     */
    @Override
    public void onBtnNumRecordingsClicked() {
        ((MainScreenActivity) getActivity()).openLibraryPage();
    }


	/**
	 * Refreshes every video view when allCameras is true or the id is null; otherwise only the
	 * view with that device id, if any.
	 */
	private void updateCameras(boolean allCameras, @Nullable String cameraID) {
		if (allCameras || cameraID == null) {
			// Update all the camera's views
			for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()) {
				videoViewLayout.refresh();
			}
		} else {
			// Update camera with the specified id
			if (mapVideoViewLayouts.containsKey(cameraID)) {
				mapVideoViewLayouts.get(cameraID).refresh();
			}
		}
	}

	/**
	 * Same pattern for siren widgets keyed by device id; null entries are skipped.
	 */
	private void updateSirens(boolean allSirens, @Nullable String deviceID) {
		if(allSirens || deviceID == null){
			// Update all the Siren views
			for(SirenWidget widget : mapSirenWidgets.values()){
			    if(widget != null)
				    widget.refresh();
			}
		}
		else{
			// Update Siren with specified id
            SirenWidget widget = mapSirenWidgets.get(deviceID);
            if(widget != null)
			    widget.refresh();
		}
	}

	/**
	 * Same pattern, updating only the push-to-talk controls of the video views.
	 */
	private void updatePTTs(boolean allCameras, @Nullable String cameraID) {
		if (allCameras || cameraID == null) {
			for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()) {
				videoViewLayout.updatePTTView();
			}
		} else {
			if (mapVideoViewLayouts.containsKey(cameraID)) {
				mapVideoViewLayouts.get(cameraID).updatePTTView();
			}
		}
	}

	/**
	 * A null id refreshes every tile in mapWidgets; otherwise only the tile with that unique id.
	 */
	private void refreshDeviceWidgets(@Nullable String deviceId) {
		if (deviceId != null) {
			BaseDeviceWidget widget = mapWidgets.get(deviceId);
			if (widget != null) {
				widget.refresh();
			}
		} else {
			for (BaseDeviceWidget widget : mapWidgets.values()) {
				widget.refresh();
			}
		}
	}

	/**
	 * Recreates a fragment's view by detaching and attaching it in one transaction posted to the
	 * main looper; any failure, such as committing after the state was saved, is logged.
	 */
	private void updateFragment(final Fragment fragment) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
				} catch (Throwable t) {
					Log.d("CameraViewFragment", "updateFragment Failed in CameraViewFragment but Caught");
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Update camera views on the UI Thread
	 */
	private void updateCamerasOnUIThread(final CameraViewFragment fragment, final boolean allCameras, final String cameraID) {
		// Posts updateCameras to the UI thread when the fragment has an activity. The pause check
		// runs when the task runs, not when it is posted, and failures are only logged.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!bWasPaused) {
							updateCameras(allCameras, cameraID);
						}
					}catch (Throwable t){
						if(t.getLocalizedMessage() != null){
							Log.d("CameraViewFragment", t.getLocalizedMessage());
						}
						Log.d("CameraViewFragment","Failed to Update Cameras on Camera View Fragment");
					}
				}
			});
		}
	}

	/**
	 * Update siren views on the UI Thread
	 */
	private void updateSirensOnUIThread(final boolean allSirens, final String cameraID) {
		// Same pattern for siren widgets.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!bWasPaused) {
							updateSirens(allSirens, cameraID);
						}
					}catch (Throwable t){
						if(t.getLocalizedMessage() != null){
							Log.d("CameraViewFragment", t.getLocalizedMessage());
						}
						Log.d("CameraViewFragment","Failed to Update Cameras on Camera View Fragment");
					}
				}
			});
		}
	}

	/**
	 * Update PTTs on the UI Thread
	 */
	private void updatePTTsOnUIThread(final CameraViewFragment fragment, final boolean allCameras, @Nullable final String cameraID) {
		// Same pattern for push-to-talk controls.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!bWasPaused) {
							updatePTTs(allCameras, cameraID);
						}
					}catch (Throwable t){
						if(t.getLocalizedMessage() != null){
							Log.d("CameraViewFragment", t.getLocalizedMessage());
						}
						Log.d("CameraViewFragment", "Failed to Update PTT on Camera View Fragment");
					}
				}
			});
		}
	}

	/**
	 * Takes the light's unique id, the key used by mapWidgets.
	 */
	private void updateLightOnUiThread(final String deviceId) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(() -> updateLight(deviceId));
		}
	}

	/**
	 * Sets the alert badge: for an available light whose gateway is online, on when the light
	 * needs an urgent update, is updating, or its bridge is updating; on for an unavailable light;
	 * otherwise left as it was. The online-gateway branch casts that gateway to BridgeInfo.
	 */
	private void updateLight(String deviceId) {
		LightWidget lightWidget = (LightWidget) mapWidgets.get(deviceId);
		if (lightWidget == null) return;

		ArloSmartDevice connectedBridge = lightWidget.getLightInfo().getParent();
		if (lightWidget.getLightInfo().getConnectionState() == ConnectionState.available && connectedBridge != null && (connectedBridge instanceof GatewayArloSmartDevice) && ((GatewayArloSmartDevice) connectedBridge).isOnline()) { // Light available and its gateway online
			BridgeInfo bridgeInfo = (BridgeInfo) connectedBridge;
			lightWidget.setAlert(lightWidget.getLightInfo().isUrgentUpdateRequired() || lightWidget.getLightInfo().isUpdateInProgress() || bridgeInfo.isDeviceUpdating());
		} else if (lightWidget.getLightInfo().getConnectionState() == ConnectionState.unavailable) { // Light unavailable
			lightWidget.setAlert(true);
		}

		lightWidget.refresh();
	}

	/**
	 * Looked up in mapWidgets by unique id; unknown ids are ignored.
	 */
	private void updateChimeOnUiThread(final String deviceId) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(() -> updateChime(deviceId));
		}
	}

	private void updateChime(String deviceId) {
		ChimeWidget chimeWidget = (ChimeWidget) mapWidgets.get(deviceId);
		if (chimeWidget == null) return;

		chimeWidget.refresh();
	}

	/**
	 * Looked up in mapWidgets by unique id; unknown ids are ignored.
	 */
	private void updateDoorbellOnUiThread(final String deviceId) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(() -> updateDoorbell(deviceId));
		}
	}

	private void updateDoorbell(String deviceId) {
		DoorbellWidget doorbellWidget = (DoorbellWidget) mapWidgets.get(deviceId);
		if (doorbellWidget == null) return;

		doorbellWidget.refresh();
	}

	/**
	 * Motion-alert and connection errors are kept off the video views; every other base-station
	 * error may be shown.
	 */
	private boolean shouldDisplayBasestationError(@NonNull BasestationError error) {
		return !(error instanceof MotionAlertError) && !(error instanceof ConnectionError);
	}

	/**
	 * Handles a device notification
	 */

	@Override
	public void onNotification(IBSNotification notification) {
		// Routes a server notification to the smallest refresh that covers it. Order matters:
		// device-type branches return early, so a notification they handle never reaches the
		// resource or camera-error checks further down. Every throwable is caught and logged
		// together with the notification.
		try {
			// The notification is dropped, not deferred; onTabSelected refreshes every view when
			// the tab returns.
			if(bWasPaused){
				// Don't allow updates to be made while paused
				return;
			}
			// Runs any pending deep-link action (E911, call a friend, alarm) on every notification
			// received.
			checkAndRunDeepLinkActions();
			Log.d("CameraViewFragment","APD - ON NOTIFICATION RECEIVED:" + notification.getResource() + ", device ID " + notification.getDeviceId());

			// Urgent Bridge FW Check
			if (notification.getGatewayDevice() != null && notification.getGatewayDevice() instanceof BridgeInfo) {
				checkForUrgentBridgeFW();
			}

			CameraInfo camera;
			// Auto stream
			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof CameraInfo) {
				camera = (CameraInfo) notification.getSmartDevice();
				// Auto-start is re-evaluated for the camera the notification is about.
				if (shouldStartAutoStreaming(camera)) {
					startVideoStream(notification.getSmartDevice().getDeviceId());
				}
			}

			// Bridge notifications refresh that bridge's lights and stop; the bridge tile itself
			// is not refreshed here.
			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof BridgeInfo) {
				final BridgeInfo bridgeInfo = (BridgeInfo) notification.getSmartDevice();
				List<LightInfo> lights = DeviceUtils.getInstance().getDevicesByParentId(bridgeInfo.getDeviceId(), LightInfo.class);
				for (LightInfo lightInfo : lights) {
					updateLightOnUiThread(lightInfo.getUniqueId());
				}
				return;
			}
			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof LightInfo) {
				updateLightOnUiThread(notification.getSmartDevice().getUniqueId());
				return;
			}

			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof ChimeInfo) {
				updateChimeOnUiThread(notification.getSmartDevice().getUniqueId());
				return;
			}

			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof DoorbellInfo) {
				updateDoorbellOnUiThread(notification.getSmartDevice().getUniqueId());
				return;
			}

			// Light resources carried by a DeviceNotification use its unique id.
			if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_LIGHT")
					&& notification instanceof DeviceNotification  && ((DeviceNotification)notification).getUniqueId() != null) {
					updateLightOnUiThread(((DeviceNotification) notification).getUniqueId());
				return;
			}



			// Send Notification to Specific Camera
			if (notification.getDeviceId() != null) {
				// Always-listening changes refresh just that camera.
				if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_ALWAYS_LISTENING")) {
					updateCamerasOnUIThread(this,false, notification.getDeviceId());
					return;
				}
			}
			// Connected-to-AC notifications refresh only cameras of one specific model id; the
			// rest fall through to the checks below.
			if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_CONNECTED_TO_AC")
					&& notification.getSmartDevice() != null && notification.getSmartDevice().getModelId().equalsIgnoreCase("VMC4030p")) {
				updateCamerasOnUIThread(this,false, notification.getSmartDevice().getDeviceId());
				return;
			} else if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_ARLO_MOBILE")
					&& notification.getSmartDevice() != null && notification.getSmartDevice() instanceof CameraInfo) {
				updateCamerasOnUIThread(this,false, notification.getSmartDevice().getDeviceId());
				return;
			}

			// cameras/ and devices/ resources refresh the camera, the siren toggle and smart
			// actions but do not return, so the checks after the visibility test also run for
			// them.
			if (notification.getResource() != null &&
					(notification.getResource().startsWith("cameras/") || notification.getResource().startsWith("devices/"))) {
				Log.d("CameraViewFragment","APD - Refreshing Header Bar to Display Recording Status notification");
				updateCamerasOnUIThread(this,false,notification.getDeviceId());
				sirenActiveToggleController.refresh();
				mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
			} else if (notification.getResourceType() != null && notification.getResourceType().name().contentEquals("storage")) {
				// Update the SD card status for the cameras
				Log.d("CameraViewFragment", "APD - SD CARD NOTIFICATION RECEIVED:" + notification.getSDCardStatus());
				// With a gateway every camera under it is refreshed; otherwise only the notified
				// device. A storage notification with neither falls through.
				if (notification.getGatewayDevice() != null) {
					List<CameraInfo> cameraInfoList = DeviceUtils.getInstance().getDevicesByParentId(notification.getGatewayDevice().getDeviceId(), CameraInfo.class);
					for (CameraInfo cameraInfo : cameraInfoList) {
						updateCamerasOnUIThread(this,false, cameraInfo.getDeviceId());
					}
					return;
				} else if (notification.getDeviceId() != null) {
					// Send Notification to Specific Camera
					updateCamerasOnUIThread(this,false, notification.getDeviceId());
					return;
				}
			} else if (notification.getResourceType() != null && notification.getResourceType() == HttpApi.BS_RESOURCE.siren) {
				Log.d("CameraViewFragment","APD - SIREN NOTIFICATION RECEIVED");
				// Update the siren status for the cameras
				if (notification.getGatewayDevice() != null) {
                    List<CameraInfo> cameraInfoList = DeviceUtils.getInstance().getDevicesByParentId(notification.getGatewayDevice().getDeviceId(), CameraInfo.class);
                    for (CameraInfo cameraInfo : cameraInfoList) {
                        updateCamerasOnUIThread(this, false, cameraInfo.getDeviceId());
                        updatePTTsOnUIThread(this,false, cameraInfo.getDeviceId());
                    }

					updateSirensOnUIThread(false, notification.getGatewayDevice().getDeviceId());
				} else {
					updateCamerasOnUIThread(this,true, null);
					updateSirensOnUIThread(true, null);
					updatePTTsOnUIThread(this,true, null);
				}
                mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
				sirenActiveToggleController.refresh();
				return;
			}
			else if (notification.getResourceType() != null && notification.getResourceType() == HttpApi.BS_RESOURCE.audioPlayback) {
				Log.d("CameraViewFragment","APD - AUDIO PLAYBACK NOTIFICATION RECEIVED");
				String bsID = null;
				if (notification.getGatewayDevice() != null) {
					bsID = notification.getGatewayDevice().getDeviceId();
				}
				updateCamerasOnUIThread(this,(bsID == null),bsID);
				return;
			}

			// Everything below touches views directly, so it needs a visible fragment with an
			// activity.
			if(!this.isVisible() || getActivity() ==null){
				Log.d("CameraViewFragment","--notification ignored for non visible fragment--");
				return;
			}

			if (notification.getDeviceId() != null) {
				// Notification about a camera
				if (notification.getAction() == IBSNotification.ACTION.NEW) {
					// A NEW action rebuilds the whole widget list on the UI thread, unless paused
					// by then.
					String deviceId = notification.getDeviceId();
					Log.d("CameraViewFragment", "newly synced camera notification " + deviceId);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!bWasPaused) {
								setCamerasViews();
							}
						}
					});
					return;

				} else if (notification.getResource() != null &&
						notification.getResource().equalsIgnoreCase("mediaUploadNotification") &&
							notification.getSmartDevice() != null && (notification.getSmartDevice() instanceof CameraInfo)){
					// A media upload whose boolean value is true clears the recording indicator
					// before the camera is refreshed.
					String deviceId = "";
					try {
						deviceId = notification.getSmartDevice().getDeviceId();
					String finalDeviceId = deviceId;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(Boolean.TRUE.equals(notification.getBooleanValue())){
								// Update the recording indicator
								VideoViewLayout vvl = mapVideoViewLayouts.get(finalDeviceId);
								if(vvl != null){
									vvl.getController().setRecordingInProgress(false);
								}
							}
							if (!bWasPaused) {
								updateCameras(false,finalDeviceId );
							}
						}
					});
					return;
					} catch (Throwable t){
						Log.d("CameraViewFragment", "onNotification() - updateCameras(false," + deviceId + ") failed");
					}
				}
			}

			// Camera notifications of type error show a message on the camera's view, or on every
			// view under its base station when the camera itself has none. newLastImage reloads a
			// view's background image.
			if(notification.getNotificationObjectType() == IBSNotification.NotificationObjectType.cameraNotification)
			{
				DeviceNotification devNotification = (DeviceNotification) notification;
				IBSNotification.NotificationType notType = devNotification.getType();

				if(notType == IBSNotification.NotificationType.error) {

					String deviceId = devNotification.getDeviceId();

					BasestationError error = BasestationError.fromCode(devNotification.getErrorCode());
					// Shown only when the code maps to a known error,
					// shouldDisplayBasestationError accepts it, and StreamUtils has no session for
					// the device.
					if (error != null && shouldDisplayBasestationError(error) && StreamUtils.getInstance().getSession(deviceId) == null) {

						String message = new CameraWidgetErrorAdapter(getContext()).getMessage(error);

                        VideoViewLayout view = mapVideoViewLayouts.get(deviceId);
                        AppSingleton.getInstance().sendEventGA("CameraStream", "ConnectionFailed", null);
                        if(view != null){
                            view.post(()->view.showDismissibleNotification(message));
                        } else if(devNotification.getGatewayDevice() != null && devNotification.getGatewayDevice() instanceof BaseStation) {
			                // -- Send error to all child cameras
			                List<CameraInfo> cameraInfoList = DeviceUtils.getInstance().getDevicesByParentId(devNotification.getGatewayDevice().getDeviceId(), CameraInfo.class);
			                for (CameraInfo cameraInfo : cameraInfoList) {
                                VideoViewLayout cameraView = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
                                AppSingleton.getInstance().sendEventGA("CameraStream", "ConnectionFailed", null);
                                if (cameraView != null) {
                                    cameraView.post(() -> cameraView.showDismissibleNotification(message));
                                }
			                }
                        }

                    }
				} else if(notType == IBSNotification.NotificationType.newLastImage) {
					// Only successful captures reload the background.
					if(devNotification.isSuccess()) {
						VideoViewLayout view = mapVideoViewLayouts.get(devNotification.getDeviceId());
						if(view != null) {
							view.post(() -> view.updateBackground());
						}
					}
				}
			}

			// Any remaining camera notification except a capabilities update refreshes that
			// camera, the siren toggle and smart actions.
			if (notification.getSmartDevice() != null && (notification.getSmartDevice() instanceof CameraInfo)
					&& !(notification.getResource() != null && notification.getResource().equalsIgnoreCase("com.torvilor.android.RESOURCE_CAPABILITIES"))) {
				Log.d("CameraViewFragment","CameraView got notification for " + notification.getSmartDevice().getDeviceId());
				updateCamerasOnUIThread(this,false, notification.getSmartDevice().getDeviceId());
				sirenActiveToggleController.refresh();
				mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
				return;
			}

			String resource = notification.getResource();
			if (resource == null) {
				return;
			}

			// Takes the text after the first slash as a camera id. Example: resource "x/ABC" gives
			// "ABC"; with no slash indexOf returns -1 and the whole resource is used.
			String cameraSerial = resource.substring(resource.indexOf("/") + 1);
			Log.d("CameraViewFragment","cameraSerial - " + cameraSerial);

			// The id must match a known camera before the refresh; otherwise the notification is
			// ignored.
			camera = DeviceUtils.getInstance().getCamera(cameraSerial);
			if (camera == null) {
				Log.d("CameraViewFragment","Camera for notification not found!");
				return;
			}
			updateCamerasOnUIThread(this,false,cameraSerial);
		} catch (Throwable t) {
			if (t.getMessage() != null) {
				Log.d("CameraViewFragment", t.getMessage());
			}
			if (notification != null) {
				Log.d("CameraViewFragment", "Error onNotification:" + notification.toString());
			} else {
				Log.d("CameraViewFragment", "Error onNotification:Null notifiction");
			}
		}
	}

    /**
     * Reacts to model events by type: base-station, camera and siren changes refresh the affected
     * views and the siren toggle; added devices rebuild widgets when flagged; refreshes,
     * subscription, E911 and smart-feature changes update their parts. After every event
     * auto-streaming is re-evaluated unless paused, and pending deep-link actions run.
     */
    @Override
    public void handleDataModelChange(EventObject event)
    {
        if(getActivity() == null)
        {
            return;
        }

        // The cast assumes every event delivered to this listener is a DataModelEventClass.
        DataModelEventClass eventClass = (DataModelEventClass) event;

        if(eventClass.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE)
        {
            //update the cameras of the base station
            if(eventClass.getDeviceID() != null)
            {
                for (CameraInfo cameraInfo: DeviceUtils.getInstance().getDevicesByParentId(eventClass.getDeviceID(), CameraInfo.class))
                {
                    updateCamerasOnUIThread(this, false, cameraInfo.getDeviceId());
                }
                updateSirensOnUIThread(false, eventClass.getDeviceID());
            }
            else
            {
                updateCamerasOnUIThread(this, true, null);
                updateSirensOnUIThread(true, null);
            }

            //refresh sirenActiveToggleController when base station state changed
            sirenActiveToggleController.refresh();
            mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
        }
        else if(eventClass.getEventType() == DataModelEventClass.ChangeType.CAMERA_CHANGE)
        {
            // A null device id refreshes every camera.
            updateCamerasOnUIThread(this, eventClass.getDeviceID() == null, eventClass.getDeviceID());
            //refresh sirenActiveToggleController
            sirenActiveToggleController.refresh();
            mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
        }
        else if(eventClass.getEventType() == DataModelEventClass.ChangeType.SIREN_CHANGE)
        {
            //we need to refresh but for the camera too, because the siren could be attached to a camera
            if(eventClass.getDeviceID() != null)
            {
                updateSirensOnUIThread(false, eventClass.getDeviceID());
                SirenInfo siren = DeviceUtils.getInstance().getSiren(eventClass.getDeviceID());
                if(siren!=null)
                {
                    // Refreshes the camera that triggers the siren, or, when there is none and the
                    // parent is an LTE camera, every camera under that parent.
                    CameraInfo camera = siren.getTriggeredByCamera();

                    if (camera != null)
                    {
                        updateCamerasOnUIThread(this, false, camera.getDeviceId());
                    }
                    else if(siren.getParentBasestation() != null && siren.getParentBasestation().getDeviceType() != null &&
                            siren.getParentBasestation().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.lteCamera)
                    {
                        //refresh the lte cameras of the siren's parent
                        for (CameraInfo cameraInfo: DeviceUtils.getInstance().getDevicesByParentId(siren.getParentId(), CameraInfo.class))
                        {
                            updateCamerasOnUIThread(this, false, cameraInfo.getDeviceId());
                        }
                    }
                }
            }
            else
            {
                updateSirensOnUIThread(true, null);
                updateCamerasOnUIThread(this, true, null);
            }
            //refresh sirenActiveToggleController when siren state changed
            sirenActiveToggleController.refresh();
            mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
        }
        else if(eventClass.getEventType() == DataModelEventClass.ChangeType.DEVICES_ADDED )
        {
            // Rebuilds only when AppSingleton reports changed devices; setCamerasViews clears that
            // flag afterwards.
            if (getActivity()==null || !this.isAdded())
            {
                return;
            }
            if(AppSingleton.getInstance().isDevicesChanged())
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setCamerasViews();
                        checkAndShowTutorials();
                        updateSmartActionsLayout(false);
                    }
                });
            }
        }
        else if(eventClass.getEventType() == DataModelEventClass.ChangeType.DEVICES_REFRESHED)
        {
            // Refreshes every camera and may start the baby-camera tour.
            updateCamerasOnUIThread(this, true, null);
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    checkAndShowTutorials();
                }
            });
        }
        else if (eventClass.getEventType() == DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE)
        {
            // Subscription changes alter how many cameras count as subscribed in setCamerasViews,
            // so widgets are rebuilt and the options menu entries re-evaluated.
            getActivity().runOnUiThread(() -> {
                setCamerasViews();
                updateSmartActionsLayout(false);
                updateOptionsMenu();
            });
        } else if (eventClass.getEventType() == DataModelEventClass.ChangeType.E911_CALL_STATE_CHANGED) {
            // E911 call state changes show or hide the E911 banner and refresh smart actions.
            getActivity().runOnUiThread(() -> {
                updateSmartActionsLayout(false);
                updateE911StatusLayout();
            });

        }
        else if (eventClass.getEventType() == DataModelEventClass.ChangeType.ARLO_SMART_FEATURES_CHANGED)
        {
            updateCamerasOnUIThread(this, true, null);
            checkAndShowArloSmartDialogs();
        }

        // Runs after every event type, so any change that makes a camera eligible starts its
        // stream.
        if(!bWasPaused)
        {
            startAutoStreaming();
        }

        checkAndRunDeepLinkActions();
    }

    @Override
    public void onConnectionChanged(ConnectionStatus connectionStatus)
    {
        //refresh ui devices
        updateCamerasOnUIThread(this, true, null);
        updateSirensOnUIThread(true, null);
    }

    //************************************************************************************************
    //region Scene Handling
    @Override
    public void onTabSelected()
    {
        // Becomes the active tab: refreshes or rebuilds widgets, starts auto-streams, reattaches
        // background sessions, registers every listener, applies the configuration, restores
        // scroll or shows a tutorial, and runs pending deep-link and smart-feature dialogs.
        super.onTabSelected();
        
        isOnCurrentTab = true;
        // Cleared before the refreshes below, so they and any tasks already posted are not
        // skipped.
        bWasPaused = false;

        AppSingleton singleton = AppSingleton.getInstance();

        // Rebuilds the widgets when the device set changed while away; otherwise refreshes every
        // view in place.
        if(singleton.isDevicesChanged())
        {
            setCamerasViews();
        }
        else
        {
            //when another tab was visible, devices may have changed
            updateCameras(true, null);
            updateSirens(true, null);
            Stream.of(mapLightWidgets.keySet()).forEach(mac -> updateLight(mac));
            refreshDeviceWidgets(null);
        }

        //Arlo Smart Subscription
        updateSmartActionsLayout(false);
        updateE911StatusLayout();

        //refresh sirenActiveToggleController when user switch to live stream tab
        sirenActiveToggleController.refresh();
        mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));

        // Marks audio streaming as foreground; onTabUnselected marks it background.
        AudioStreamManager.getInstance().setBackground(false);

        // Auto-streaming runs before the loop below, which reattaches existing sessions only to
        // controllers still without one.
        startAutoStreaming();

        for (BaseDeviceWidget deviceWidget : mapWidgets.values()) {
            deviceWidget.setVisible(true);
        }

        for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values())
        {
            videoViewLayout.setOnBtnNumRecordingsClickListener(this);


            // For always-listening cameras whose controller lost its session in onTabUnselected:
            // video is reattached when enabled, otherwise the audio session is only listened to
            // for its loading state. With no session in StreamUtils, video is marked disabled.
            if(videoViewLayout.getController().getSession() == null && shouldKeepBackgroundStream(videoViewLayout.getCameraInfo()))
            {
                BasePlayerSession session = StreamUtils.getInstance().getSession(videoViewLayout.getCameraId());
                if(session != null)
                {
                    if(StreamUtils.getInstance().isVideoEnabled(videoViewLayout.getCameraId()))
                    {
                        videoViewLayout.getController().setSession(session);
                    }
                    else
                    {
                        session.addListener(this);
                        videoViewLayout.setAudioStreamLoading(session.getState() == BasePlayerSession.State.PREPARING || session.isBuffering());
                    }
                }
                else
                {
                    StreamUtils.getInstance().setVideoEnabled(videoViewLayout.getCameraId(), false);
                }
            }
        }

        // Registration mirrors onTabUnselected; the SSE check keeps this fragment from being added
        // twice.
        if(SseUtils.isSSEListenerAdded(this) == false)
        {
            SseUtils.addSSEListener(this);
        }
        VuezoneModel.addDataModelListener(this);
        ConnectionChangeReceiver.addConnectionChangeListener(this);
        VuezoneModel.addOnTrimMemoryEventListener(this);
        StreamUtils.getInstance().addStreamSessionReplacedListener(this);
        if(getActivity() instanceof IPermissionChecker)
        {
            StreamUtils.getInstance().setPermissionChecker((IPermissionChecker) getActivity());
        }

        // Applies the current configuration, which refreshes the layout when the orientation
        // differs from the last one handled.
        onConfigurationChanged(getResources().getConfiguration());

        //scroll to last position
        if(!checkAndShowTutorials() && mScrollView !=null && mLastScrollViewTop != -1)
        {
            mScrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Restores once; setting -1 marks the saved position as used.
                    if(mLastScrollViewTop != -1)
                    {
                        mScrollView.smoothScrollTo(0, mLastScrollViewTop);
                        mLastScrollViewTop = -1;
                    }
                }
            });
        }

        singleton.sendViewGA("Devices");

        checkAndRunDeepLinkActions();
        checkAndShowArloSmartDialogs();
    }

    /**
     * Starts a stream for every camera that passes shouldStartAutoStreaming.
     */
    private void startAutoStreaming()
    {
        DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class)
                .filter(this::shouldStartAutoStreaming)
                .forEach(cameraInfo -> startVideoStream(cameraInfo.getDeviceId()));
    }

    /**
     * Requires a video view without a session and a provisioned, unrestricted camera, then either:
     * the camera is the focused one and streamable; or the user did not stop it, its capabilities
     * allow auto stream, quick-stream mode is on (or wifi with Wi-Fi available), it is ready for
     * quick stream, and any existing session is paused or failed.
     */
    private boolean shouldStartAutoStreaming(CameraInfo cameraInfo)
    {
        BasePlayerSession session = StreamUtils.getInstance().getSession(cameraInfo.getDeviceId());

        DeviceCapabilities capabilities = cameraInfo.getDeviceCapabilities();
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());

        // The cast assumes the fragment is attached to a MainScreenActivity.
        MainScreenActivity activity = (MainScreenActivity) getActivity();
        String focusDevice = activity.getFocusCameraUniqueId();

        return videoViewLayout != null &&
                videoViewLayout.getController().getSession() == null &&
                cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                !cameraInfo.isRestricted() && ((focusDevice != null && focusDevice.equals(cameraInfo.getUniqueId()) && !cameraInfo.isNonStreamableState()) ||
                !cameraInfo.wasStreamStopped() && capabilities != null &&
                        capabilities.hasAutoStream() && (
                        cameraInfo.getQuickStreamMode() == DeviceCapabilities.AutoStreamOption.on ||
                                cameraInfo.getQuickStreamMode() == DeviceCapabilities.AutoStreamOption.wifi && NetworkUtils.getInstance().isWiFiAvailable()
                ) &&
                        cameraInfo.isReadyForQuickStream() &&
                        (session == null || session.getState() == BasePlayerSession.State.PAUSED || session.getState() == BasePlayerSession.State.FAILED));
    }

    /**
     * Starts or rejoins the StreamUtils session, marks video enabled and binds the session to the
     * view's controller when the view exists.
     */
    private void startVideoStream(String cameraId)
    {
        BasePlayerSession session = StreamUtils.getInstance().start(cameraId);
        StreamUtils.getInstance().setVideoEnabled(cameraId, true);
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraId);
        if(videoViewLayout != null)
        {
            videoViewLayout.getController().setSession(session);
        }
    }

    /**
     * Waits 800 ms, scrolls the first baby camera into view, then waits for its settings icon to
     * be on screen: it checks every 1000 ms and gives up once 5 s have passed since the first
     * check was scheduled. Each step re-checks visibility, the preference and that no tutorial is
     * showing.
     */
    private void checkAndShowArloBabyTour()
    {
        if(mScrollView != null)
        {
            mScrollView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!CameraViewFragment.this.isVisible() ||
                            !CameraViewFragment.this.shouldShowArloBabyTour() ||
                            CameraViewFragment.this.isArloBabyTourVisible())
                    {
                        return;
                    }
                    // Relies on shouldShowArloBabyTour, checked just above, for a provisioned baby
                    // camera to exist.
                    VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(getFirstProvisionedBabycam().getDeviceId());
                    if(videoViewLayout != null)
                    {
                        //scroll to videoView
                        scrollToChildOffset(videoViewLayout);
                        final View anchorView = videoViewLayout.getHeaderBar().getSettingsImageView();
                        if(anchorView != null)
                        {
                            final long currentTimeMilis = System.currentTimeMillis();
                            Runnable r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        if(!CameraViewFragment.this.isVisible() ||
                                                !CameraViewFragment.this.shouldShowArloBabyTour() ||
                                                CameraViewFragment.this.isArloBabyTourVisible())
                                        {
                                            return;
                                        }

                                        int[] anchorPosition = new int[2];
                                        anchorView.getLocationOnScreen(anchorPosition);
                                        // A y of 0 or less means the icon has no on-screen
                                        // position yet.
                                        if(anchorPosition[1] > 0)
                                        {
                                            showArloBabyTour();
                                        }
                                        else
                                        {
                                            //keep retrying to find the anchor position for up to 5 seconds
                                            if(System.currentTimeMillis() - currentTimeMilis < 5000)
                                            {
                                                Log.d("CameraViewFragment","BabyTourDebug RETRY to get anchorY");
                                                //try to wait more
                                                mScrollView.postDelayed(this, 1000);
                                            }
                                            else
                                            {
                                                //fail!
                                                Log.d("CameraViewFragment","BabyTourDebug FAIL to get anchorY");
                                            }
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            mScrollView.postDelayed(r, 1000);
                        }
                        else
                        {
                            Log.d("CameraViewFragment","BabyTourDebug anchorView is NULL");
                        }
                    }
                    else
                    {
                        Log.d("CameraViewFragment","BabyTourDebug videoViewLayout is NULL");

                    }

                }
            }, 800);
        }
    }

    //shows the Arlo Baby tour if needed, returns whether it is being shown
    private boolean checkAndShowTutorials()
    {
        // A fragment that is not added has no views or fragment manager to show a tutorial with.
        if(!isAdded())
        {
            return false;
        }

        if(shouldShowArloBabyTour() && !isArloBabyTourVisible())
        {
            checkAndShowArloBabyTour();
            return true;
        }

        return false;
    }

    /**
     * Scrolls by the on-screen distance between the scroll view and the video view. Example:
     * scroll view at y 200 and video view at y 1400 scrolls down 1200 px, bringing the view to the
     * top.
     */
    private void scrollToChildOffset(VideoViewLayout videoViewLayout)
    {
        int[] startCord = {0, 0};
        mScrollView.getLocationOnScreen(startCord);

        int[] eventCord = {0, 0};
        videoViewLayout.getLocationOnScreen(eventCord);

        int offsetY = eventCord[1] - startCord[1];
        Log.d("CameraViewFragment","BabyTourDebug scrolling to offsetY: " + offsetY + " scrollHeight: " + mScrollView.getChildAt(0).getHeight() + " videoView: " + videoViewLayout.toString());
        mScrollView.scrollBy(0, offsetY);
    }

    /**
     * Undoes onTabSelected: hides tiles, releases players and detaches sessions, handles
     * recording, leaves fullscreen and stops push-to-talk. Streams stop unless always-listening or
     * open in the timeline. Then every listener is removed, the scroll position saved, audio
     * marked background, focus cleared and pending deep-link actions reset.
     */
    @Override
    public void onTabUnselected()
    {
        super.onTabUnselected();

        isOnCurrentTab = false;

        for (BaseDeviceWidget deviceWidget : mapWidgets.values()) {
            deviceWidget.setVisible(false);
        }

        for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values())
        {
            videoViewLayout.release();
            videoViewLayout.clearOnBtnNumRecordingsClickListener();

            // Always-listening cameras keep their session, so a running recording is stopped
            // explicitly; for the rest only the indicator is cleared.
            if(shouldKeepBackgroundStream(videoViewLayout.getCameraInfo()))
            {
                videoViewLayout.getController().stopRecording();
            }
            else
            {
                videoViewLayout.getController().setRecordingInProgress(false);
            }
            videoViewLayout.getController().setSession(null);

            if(videoViewLayout.isFullscreen())
            {
                videoViewLayout.getController().onFullscreenRequest(false);
            }
            videoViewLayout.stopPTT();

            // The timeline camera keeps its stream because onCVRButtonClicked recorded it as the
            // timeline id before opening that screen.
            if(!shouldKeepBackgroundStream(videoViewLayout.getCameraInfo()) && !videoViewLayout.getCameraId().equals(StreamUtils.getInstance().getTimelineId()))
            {
                StreamUtils.getInstance().stop(videoViewLayout.getCameraId());
            }
        }

        SseUtils.removeSSEListener(this);
        VuezoneModel.getEventSource().removeEventListener(this);

        ConnectionChangeReceiver.removeConnectionChangeListener(this);

        VuezoneModel.removeOnTrimMemoryEventListener(this);
        StreamUtils.getInstance().removeStreamSessionReplacedListener(this);
        StreamUtils.getInstance().setPermissionChecker(null);

        shouldRearrangeSirenWidgets = true;

        //save last scrollview position
        mLastScrollViewTop = mScrollView.getScrollY();

        AudioStreamManager.getInstance().setBackground(true);
        if(getActivity() != null)
        {
            MainScreenActivity activity = (MainScreenActivity)getActivity();
            activity.setFocusCameraUniqueId(null);
        }

        //Arlo Smart subscription
        updateSmartActionsLayout(true);
        resetDeepLinkActions();
    }

    /**
     * Background streams are exactly the always-listening ones.
     */
    private boolean shouldKeepBackgroundStream(CameraInfo cameraInfo)
    {
        return StreamUtils.getInstance().isAlwaysListening(cameraInfo.getDeviceId());
    }
    //endregion

    //************************************************************************************************
    //region Ijk Player Controls

    @Override
    public void onPTTRequest(boolean isPTTActive, String videoViewId)
    {
        // Only one push-to-talk at a time: a new press stops the previous view's, scrolls to the
        // pressed view and locks scrolling with a touch-consuming listener; release restores
        // scrolling and the default listener.
        if(isPTTActive)
        {
            //can stop all other devices
            if(mVideoViewIdActivePTT != null && mapVideoViewLayouts.get(mVideoViewIdActivePTT) != null)
            {
                mapVideoViewLayouts.get(mVideoViewIdActivePTT).stopPTT();
            }

            VideoViewLayout videoView = mapVideoViewLayouts.get(videoViewId);
            focusOnView(mScrollView, videoView);
            mScrollView.setScrollable(false);
            mScrollView.setOnTouchListener((v, event) -> true);
            mVideoViewIdActivePTT = videoViewId;
        }
        else
        {
            mScrollView.setScrollable(true);
            mScrollView.setOnTouchListener(mScrollViewOnTouchListener);
            mVideoViewIdActivePTT = null;
        }

        // For cameras of one specific model id the siren is marked deactivated while push-to-talk
        // is held and reactivated on release.
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(videoViewId);
        if(cameraInfo != null && cameraInfo.getModelId().equalsIgnoreCase("VML4030")){
            cameraInfo.setSirenDeactivated(isPTTActive);
        }
    }




    @Override
    public void snapshotRequested()
    {
        if(mSoundPlayer != null)
        {
            mSoundPlayer.play();
        }
    }

    /**
     * Kinds of SD-card warning passed to createNotificationAlertDialog.
     */
    public enum STORAGE_NOTIFICATION_TYPE {
        NOTIFICATION_STORAGE_NEEDS_FORMATTING,
        NOTIFICATION_STORAGE_IO_ERROR,
        NOTIFICATION_STORAGE_FULL,
        NOTIFICATION_STORAGE_NOT_WRITABLE,
        NOTIFICATION_STORAGE_LOW,
    }

    /**
     * Builds a cancellable dialog whose positive button clears the modes back stack and opens
     * SD-card settings for the given storage and camera ids; the negative button only closes it.
     */
    private AlertDialog createNotificationAlertDialog(String title, String buttonTitlePositive, String buttonTitleNegative, String text, STORAGE_NOTIFICATION_TYPE notificationType, final String StorageDeviceID, final String DeviceID) {
        final CameraViewFragment detailFragment = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(detailFragment.getActivity());
        builder.setTitle(title);

        // Set the Action button text
        builder.setCancelable(true).setPositiveButton(buttonTitlePositive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MainScreenActivity activity = (MainScreenActivity) detailFragment.getActivity();
                        activity.clearModesBackStack();

                        // Open the SD card settings
                        Intent intent = new Intent(detailFragment.getActivity(), SettingsFragmentsActivity.class);
                        intent.putExtra("com.torvilor.android.storage.GOTO_SD_CARD_SETTINGS", true);
                        intent.putExtra("com.torvilor.android.storage.SD_DEVICEID", StorageDeviceID);
                        intent.putExtra("com.torvilor.android.CAMERA_INFO", DeviceID);
                        detailFragment.startActivity(intent);
                    }
                }
        )
                .setNegativeButton(buttonTitleNegative, null);
        // Create the AlertDialog
        builder.setMessage(text);
        return builder.create();
    }

    // True when 20% or less of the base station's SD card is free
    private boolean isStorageBelowThreshold(CameraInfo camera) {
        // A size of zero or less counts as not low and avoids dividing by it. Example: 3 GB free
        // of 16 GB is 0.1875, which is at or below 0.2 and so low.
        if (camera.getParentBasestation().getSDCardSizeBytes() <= 0L) {
            return false;
        }
        return (float) camera.getParentBasestation().getSDCardFreeBytes()
                / camera.getParentBasestation().getSDCardSizeBytes() <= 0.2;
    }

    // Shows at most one SD card warning of each kind for an Arlo Q Plus camera
    private void displaySDCardAlertForCamera(final CameraInfo camera) {
        // Runs only for arloqs cameras with a parent base station. Checks run in a fixed order and
        // at most one dialog shows per call: unformatted, I/O error, write-protected, full without
        // overwrite, then low without overwrite. Each flag is set before the dialog is posted, so
        // later calls skip that kind.
        if (camera != null && camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs
                && camera.getParentBasestation() != null) {
            Log.d("CameraViewFragment", "APD - SD Alert Card Status : " + camera.getParentBasestation().getSDCardStatus());
            if ((camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotPartitioned
                    || camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotMountable)
                    && !bAlertStorageUnformattedDisplayed) {
                bAlertStorageUnformattedDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_needs_formatting),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_format),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_needs_formatting),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NEEDS_FORMATTING,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.IOError
                    && !bAlertStorageIOErrorDisplayed) {
                bAlertStorageIOErrorDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_io_error),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_io_error),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_IO_ERROR,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotWritable
                    && !bAlertStorageWriteProtectedDisplayed) {
                bAlertStorageWriteProtectedDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_not_writable),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_not_writable),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NOT_WRITABLE,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (camera.getParentBasestation().getSDPolicyTable() != null
                    && !camera.getParentBasestation().getSDPolicyTable().isOverwriteEnabled()
                    && camera.getParentBasestation().getSDCardStatus() == StorageStatus.InsufficientSpace
                    && !bAlertStorageFullDisplayed) {
                bAlertStorageFullDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_no_storage_available),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_storage_full),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (isStorageBelowThreshold(camera) && camera.getParentBasestation().getSDPolicyTable() != null
                    && !camera.getParentBasestation().getSDPolicyTable().isOverwriteEnabled()
                    && !bAlertStorageLowDisplayed) {
                bAlertStorageLowDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_low_storage_available),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_storage_low),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            }
        }
    }

    @Override
    public void onEducationalLayerClickListener(EducationalLayerItem educationalLayerItem, boolean isOutsideTouchEvent) {
        if (firstCamera == null) {
            return;
        }
    }

    private boolean isArloBabyTourVisible() {
        return isBabyCamTutorialDisplayed;
    }

    /**
     * Shows the one-page air-sensor timeline tutorial for the given camera, or the first baby
     * camera when null, unless its preference is off or another tutorial is showing. Orientation
     * is locked while it shows and unlocked by every dialog action; only OK turns this tutorial
     * off for good.
     */
    public void showAirSensorTimeLineEducational(CameraInfo camera) {
        if (camera == null) {
            camera = getFirstProvisionedBabycam();
        }
        if (camera != null && Preferences.canShowAirSensorTimelinesEducational() && !isArloBabyTourVisible()) {
            isBabyCamTutorialDisplayed = true;
            final VideoViewLayout layout;
            layout = mapVideoViewLayouts.get(camera.getDeviceId());
            ArrayList<BabyCamTutorialItem> educationalLayerItems = new ArrayList<BabyCamTutorialItem>();
            BabyCamTutorialItem sensorsTimeline = new BabyCamTutorialItem();
            sensorsTimeline.layoutId = R.layout.educational_babycam_tutorial_sensor_timeline;
            sensorsTimeline.title = getString(R.string.bbc_tour_sensor_timeline_pg_title);
            sensorsTimeline.description = getString(R.string.bbc_tour_sensor_timeline_pg_label_tap_on_these);
            sensorsTimeline.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
            // Assumes the camera has a video view; the anchor comes from its baby-camera controls.
            sensorsTimeline.setMeasurementsForAnchor(layout.getBabycamControls().getImageSensorsOverlay());
            sensorsTimeline.type = EducationalLayerItem.EducationalLayerItemType.BBCAirSensorsTimeline;
            educationalLayerItems.add(sensorsTimeline);
            Bundle args = new Bundle();
            args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", educationalLayerItems);
            babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
            babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener() {
                @Override
                public void onActionOk(boolean claimBonus) {
                    Preferences.setShowAirSensorTimelinesEducation(false);
                    isBabyCamTutorialDisplayed = false;
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }

                @Override
                public void onActionCancel() {
                    isBabyCamTutorialDisplayed = false;
                    if (getActivity() != null) {
                        ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                    }
                }

                @Override
                public void onActionSkip() {
                    isBabyCamTutorialDisplayed = false;
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            });
            babyCamTutorialDialogFragment.show(getFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
            ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(true);
        }
    }

    /**
     * Two-page sound player tutorial, playlist then timer, anchored to the player's buttons; the
     * player is made visible first so they can be measured. Flag, preference and orientation lock
     * work as in the air-sensor tutorial, and cancel also dismisses the dialog.
     */
    public void showSoundPlayerPlayListEducational(CameraInfo camera) {
        if (camera == null) {
            camera = getFirstProvisionedBabycam();
        }
        if (camera != null && Preferences.cansShowSoundPlayerPlayListEducational() && !isArloBabyTourVisible()) {
            isBabyCamTutorialDisplayed = true;
            ArrayList<BabyCamTutorialItem> educationalLayerItems = new ArrayList<BabyCamTutorialItem>();
            final VideoViewLayout layout;
            layout = mapVideoViewLayouts.get(camera.getDeviceId());
            layout.getSoundPlayerWidget().setVisibility(View.VISIBLE);

            BabyCamTutorialItem playlistItem = new BabyCamTutorialItem();
            playlistItem.layoutId = R.layout.educational_babycam_tutorial_sound_player_playlist;
            playlistItem.imageResourceId = R.drawable.ic_sound_player_playlist;
            playlistItem.title = getString(R.string.bbc_tour_sound_player_pg_title_playlist);
            playlistItem.description = getString(R.string.bbc_tour_sound_player_pg_label_see_the_list);
            playlistItem.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            playlistItem.setMeasurementsForAnchor(layout.getSoundPlayerWidget().getPlaylistButton());
            playlistItem.type = EducationalLayerItem.EducationalLayerItemType.BBCPlaylist;
            educationalLayerItems.add(playlistItem);

            BabyCamTutorialItem timerItem = new BabyCamTutorialItem();
            timerItem.layoutId = R.layout.educational_babycam_tutorial_sound_player_timer;
            timerItem.imageResourceId = R.drawable.ic_sound_player_timer;
            timerItem.title = getString(R.string.bbc_tour_sound_player_pg_title_auto_timer);
            timerItem.description = getString(R.string.bbc_tour_sound_player_pg_label_set_a_countdown);
            timerItem.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
            timerItem.setMeasurementsForAnchor(layout.getSoundPlayerWidget().getTimerButton());
            timerItem.type = EducationalLayerItem.EducationalLayerItemType.BBCTimer;
            educationalLayerItems.add(timerItem);

            Bundle args = new Bundle();
            args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", educationalLayerItems);
            babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
            babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener() {
                @Override
                public void onActionOk(boolean claimBonus) {
                    Preferences.setShowSoundPlayerPlayListEducational(false);
                    isBabyCamTutorialDisplayed = false;

                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }

                @Override
                public void onActionCancel() {
                    isBabyCamTutorialDisplayed = false;

                    if (getActivity() != null) {
                        if (babyCamTutorialDialogFragment != null) {
                            babyCamTutorialDialogFragment.dismiss();
                        }
                        ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                    }
                }

                @Override
                public void onActionSkip() {
                    isBabyCamTutorialDisplayed = false;
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            });
            babyCamTutorialDialogFragment.show(getActivity().getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
            ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(true);
        }
    }

    /**
     * Shows the initial arlo baby device tour functionality
     */
    public void showArloBabyTour()
    {
        // Builds the splash page and, when a baby camera exists, five pages anchored to its
        // settings, speaker, night light, player and sensor controls. OK stores the don't-show
        // choice and releases the orientation lock.
        isBabyCamTutorialDisplayed = true;
        ArrayList<BabyCamTutorialItem> listEducationalItems = new ArrayList<>();
        BabyCamTutorialItem tutorialItem1 = new BabyCamTutorialItem();
        tutorialItem1.layoutId = R.layout.educational_babycam_tutorial_splash;
        tutorialItem1.imageResourceId = R.drawable.intro_illustration;
        tutorialItem1.title = getString(R.string.bbc_tour_splash_pg_title);
        tutorialItem1.canShowNavigationDot = false;
        tutorialItem1.description = getString(R.string.bbc_tour_splash_pg_label_discover_features);
        tutorialItem1.buttonTitle1 = getString(R.string.bbc_tour_cta_start);
        tutorialItem1.buttonTitle2 = getString(R.string.activity_skip);
        listEducationalItems.add(tutorialItem1);
        CameraInfo babyCamera = getFirstProvisionedBabycam();

        if (babyCamera != null)
        {
            // Assumes the baby camera has a video view; every anchor below comes from it.
            VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(babyCamera.getDeviceId());
            BabyCamTutorialItem tutorialItem2 = new BabyCamTutorialItem();
            tutorialItem2.layoutId = R.layout.educational_babycam_tutorial_settings;
            tutorialItem2.imageResourceId = R.drawable.ic_options;
            tutorialItem2.title = getString(R.string.bbc_tour_settings_pg_title_alert_device_settings);
            tutorialItem2.description = getString(R.string.bbc_tour_settings_pg_label_adjust_notification);
            tutorialItem2.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            tutorialItem2.setMeasurementsForAnchor(videoViewLayout.getHeaderBar().getSettingsImageView());
            tutorialItem2.type = EducationalLayerItem.EducationalLayerItemType.BBCSettings;
            listEducationalItems.add(tutorialItem2);

            BabyCamTutorialItem tutorialItem3 = new BabyCamTutorialItem();
            tutorialItem3.layoutId = R.layout.educational_babycam_tutorial_always_listening;
            tutorialItem3.imageResourceId = R.drawable.ic_devices_alwayslisten_on;
            tutorialItem3.title = getString(R.string.bbc_tour_listening_pg_title_always_listening);
            tutorialItem3.description = getString(R.string.bbc_tour_listening_pg_label_turn_this_on);
            tutorialItem3.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            tutorialItem3.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImageSpeaker());
            tutorialItem3.type = EducationalLayerItem.EducationalLayerItemType.BBCAlwaysListening;
            listEducationalItems.add(tutorialItem3);

            BabyCamTutorialItem tutorialItem4 = new BabyCamTutorialItem();
            tutorialItem4.layoutId = R.layout.educational_babycam_tutorial_night_light;
            tutorialItem4.imageResourceId = R.drawable.ic_bbc_nightlight;
            tutorialItem4.title = getString(R.string.bbc_tour_night_light_pg_title);
            tutorialItem4.description = getString(R.string.bbc_tour_night_light_pg_label_use_this);
            tutorialItem4.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            tutorialItem4.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImageNightLight());
            tutorialItem4.type = EducationalLayerItem.EducationalLayerItemType.BBCNightLight;
            listEducationalItems.add(tutorialItem4);

            BabyCamTutorialItem tutorialItem5 = new BabyCamTutorialItem();
            tutorialItem5.layoutId = R.layout.educational_babycam_tutorial_nursery_sound;
            tutorialItem5.imageResourceId = R.drawable.ic_bbc_music_note;
            tutorialItem5.title = getString(R.string.bbc_tour_nursery_sounds_pg_title_music_player);
            tutorialItem5.description = getString(R.string.bbc_tour_nursery_sounds_pg_label_use_this);
            tutorialItem5.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            tutorialItem5.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImagePlayer());
            tutorialItem5.type = EducationalLayerItem.EducationalLayerItemType.BBCMusicPlayer;
            listEducationalItems.add(tutorialItem5);

            BabyCamTutorialItem tutorialItem6 = new BabyCamTutorialItem();
            tutorialItem6.layoutId = R.layout.educational_babycam_tutorial_environment_sensors;
            tutorialItem6.imageResourceId = R.drawable.ic_bbc_air_sensor;
            tutorialItem6.title = getString(R.string.bbc_tour_env_sensor_pg_title);
            tutorialItem6.description = getString(R.string.bbc_tour_env_sensor_pg_label_view_current);
            tutorialItem6.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
            tutorialItem6.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImageSensors());
            tutorialItem6.type = EducationalLayerItem.EducationalLayerItemType.BBCAirSensors;
            listEducationalItems.add(tutorialItem6);
        }

        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", listEducationalItems);
        babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
        babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener()
        {
            @Override
            public void onActionOk(boolean bDontShowAgain)
            {
                Preferences.setShowArloBabyTourEducational(bDontShowAgain);
                isBabyCamTutorialDisplayed = false;
                ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
            }

            @Override
            public void onActionCancel()
            {
                isBabyCamTutorialDisplayed = false;
                if (getActivity() != null)
                {
                    if (babyCamTutorialDialogFragment != null)
                        babyCamTutorialDialogFragment.dismiss();
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            }

            // Skip replaces this tour with the revisit page, keeping the tutorial flag set and
            // orientation locked until that page is closed.
            @Override
            public void onActionSkip()
            {
                showArloBabyRevisitTour();
            }
        });
        babyCamTutorialDialogFragment.show(getActivity().getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
        ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(true);
    }

    /**
     * revisit tour
     */
    private void showArloBabyRevisitTour()
    {
        // One page explaining how to revisit the tour. OK applies the don't-show choice to the
        // tour and four other baby-camera tutorials at once. This page does not lock orientation
        // itself; it relies on the lock taken by showArloBabyTour, which each of its actions
        // releases.
        ArrayList<BabyCamTutorialItem> listEducationalItems = new ArrayList<>();

        BabyCamTutorialItem tutorialItem1 = new BabyCamTutorialItem();
        tutorialItem1.layoutId = R.layout.educational_babycam_tutorial_skip;
        tutorialItem1.title = getString(R.string.bbc_tour_splash_pg_skip_title_how_to_revisit);
        tutorialItem1.description = getString(R.string.bbc_tour_splash_pg_skip_label_turn_on_the_arlo);
        tutorialItem1.imageResourceId = R.drawable.ic_bbc_settings;
        tutorialItem1.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
        listEducationalItems.add(tutorialItem1);
        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", listEducationalItems);
        babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
        babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener()
        {
            @Override
            public void onActionOk(boolean bDontShowAgain)
            {
                Preferences.setShowArloBabyTourEducational(bDontShowAgain);
                Log.d(TAG,"Action Skipped");
                Preferences.setShowAddSoundEducational(bDontShowAgain);
                Preferences.setShowSoundPlayerPlayListEducational(bDontShowAgain);
                Preferences.setShowAirSensorTimelinesEducation(bDontShowAgain);
                Preferences.setShowEditSensorSettingsEducational(bDontShowAgain);
                isBabyCamTutorialDisplayed = false;
                ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
            }

            @Override
            public void onActionCancel()
            {
                isBabyCamTutorialDisplayed = false;
                if (getActivity() != null)
                {
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            }

            @Override
            public void onActionSkip()
            {
                isBabyCamTutorialDisplayed = false;
                ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
            }
        });
        babyCamTutorialDialogFragment.show(getActivity().getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
    }

    /**
     * Four-page welcome for new users; the primary action opens smart-device settings. After it is
     * shown, a wait dialog covers the request that marks all four smart popup engagements as
     * engaged and closes when that request answers.
     */
    private void showArloSmartWelcomeNewUser() {
        ArrayList<ArloSmartTutorialItem> listTutorialItems = new ArrayList<>();

        // dialog new user Page #1
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_arlo_can_identify) +
                        getString(R.string.a18f8a83104207054a069e2ad23f72db0),
                R.drawable.img_arlo_smart_welcome_new_user1,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog new user Page #2
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_be_prepared),
                R.drawable.img_arlo_smart_welcome_new_user2,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog new user Page #3
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_smart_notifications),
                R.drawable.img_arlo_smart_welcome_new_user3,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog new user Page #4
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_highlight_specific_area),
                R.drawable.img_arlo_smart_welcome_new_user4,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));

        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", listTutorialItems);
        ArloSmartTutorialDialogFragment tutorialDialogFragment = ArloSmartTutorialDialogFragment.newInstance(args);
        tutorialDialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener()
        {
            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();

                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_ARLOSMART_DEVICES_SETTINGS", true);
                getActivity().startActivity(intent);
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
            }
        });

        tutorialDialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
        // The wait dialog opens after the tutorial and is closed only by the setEngaged callback
        // below.
        AppSingleton.getInstance().startWaitDialog(getContext());

        Set<Engagement> activeEngagements = SetsKt.setOf(new Engagement[]{Engagement.SMART_NEW_USER_POPUP,
                Engagement.SMART_EXISTING_USER_POPUP, Engagement.SMART_SMOKE_CO_NEW_USER_POPUP,
                Engagement.SMART_SMOKE_CO_EXISTING_USER_POPUP});
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());
    }

    /**
     * One-page smoke/CO notice; the primary action opens settings without a fast-forward extra,
     * and only this engagement is marked, under the same wait dialog pattern.
     */
    private void showArloSmartSmokeCOAlarmExistingUser() {
        ArrayList<ArloSmartTutorialItem> listTutorialItems = new ArrayList<>();
        // dialog existing user Smoke CO Page #1
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.a80ca95e53ddeceb7eb727a6d5cd39e02),
                getString(R.string.a30792f9068583f3ffb82f58dd16f5d6c),
                R.drawable.img_arlo_smart_enhanced_notification_alarm,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));

        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", listTutorialItems);
        ArloSmartTutorialDialogFragment tutorialDialogFragment = ArloSmartTutorialDialogFragment.newInstance(args);
        tutorialDialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener()
        {
            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                getActivity().startActivity(intent);
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
            }
        });
        tutorialDialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
        AppSingleton.getInstance().startWaitDialog(getContext());

        Set<Engagement> activeEngagements = SetsKt.setOf(Engagement.SMART_SMOKE_CO_EXISTING_USER_POPUP);
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());
    }

    /**
     * Three-page welcome for existing users; the primary action opens subscription settings, and
     * only the existing-user engagement is marked.
     */
    private void showArloSmartWelcomeExistingUser()
    {
        ArrayList<ArloSmartTutorialItem> listTutorialItems = new ArrayList<>();

        // dialog existing user Page #1
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_arlo_can_identify) +
                        getString(R.string.a18f8a83104207054a069e2ad23f72db0),
                R.drawable.img_arlo_smart_welcome_new_user1,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_onboarding_info_when_smoke_co_dectector),
                R.drawable.img_arlo_smart_enhanced_notification_alarm,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog existing user Page #3
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_smart_notifications),
                R.drawable.img_arlo_smart_welcome_new_user3,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));

        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", listTutorialItems);
        ArloSmartTutorialDialogFragment tutorialDialogFragment = ArloSmartTutorialDialogFragment.newInstance(args);
        tutorialDialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener()
        {
            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();

                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                getActivity().startActivity(intent);
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
            }
        });

        tutorialDialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
        AppSingleton.getInstance().startWaitDialog(getContext());
        Set<Engagement> activeEngagements = SetsKt.setOf(Engagement.SMART_EXISTING_USER_POPUP);
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());

    }

    /**
     * Premium video offer: upgrade opens subscription settings, later only closes; the 4K add-on
     * engagement is marked under the same wait dialog pattern.
     */
    private void showPremiumVideoDialog()
    {
        PremiumVideoDialogFragment fragment = new PremiumVideoDialogFragment();
        fragment.setActionListener(new PremiumVideoDialogFragment.OnPremiumVideoActionListener()
        {
            @Override
            public void onUpgradeNowClick()
            {
                fragment.dismiss();
                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                CameraViewFragment.this.startActivity(intent);
            }

            @Override
            public void onMaybeLaterClick()
            {
                fragment.dismiss();
            }
        });

        fragment.show(getFragmentManager(), PremiumVideoDialogFragment.class.getSimpleName());
        AppSingleton.getInstance().startWaitDialog(getContext());
        Set<Engagement> activeEngagements = SetsKt.setOf(Engagement.ADDON_4K_POPUP);
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());
    }


    /**
     * Refreshes the smart actions layout, then hides its bar and its actions.
     */
    public void updateSmartActionsLayout(boolean isLandscape) {
        mSmartActionsLayout.refresh();
        mSmartActionsLayout.setBarVisible(false);
        mSmartActionsLayout.setActionsVisible(false);
    }

    /**
     * The E911 banner is visible exactly while an E911 session is active.
     */
    private void updateE911StatusLayout() {
        mE911StatusLayout.setVisibility(E911CallManager.getInstance().getActiveE911Session() != null ? View.VISIBLE : View.GONE);
    }
    
    /**
     * On the UI thread: if any provisioned bridge has an urgent update not yet running, the banner
     * shows unless an update was triggered within the last BRIDGE_FW_DOWNLOAD_PERIOD seconds;
     * otherwise it is hidden.
     */
    private void checkForUrgentBridgeFW() {
        getActivity().runOnUiThread(() -> {
            boolean userDidNotUpdate = false;
            for (BridgeInfo bridge : DeviceUtils.getInstance().getProvisionedDevices(BridgeInfo.class)) {
                if (!bridge.isUpdateAvailable() || bridge.getAvailableUpdateInfo() == null) continue;
                boolean urgent = bridge.getAvailableUpdateInfo().isUrgent();
                if (urgent && !bridge.isDeviceUpdating()) {
                    Log.d(CameraViewFragment.class.getSimpleName(), "Bridge " +
                            bridge.getDeviceId() + " needs urgent update");
                    userDidNotUpdate = true;
                }
            }

            if (!userDidNotUpdate) {
                mBridgeUpdateLayout.setVisibility(View.GONE);
                return;
            }
            // Show the warning only if the last update trigger was more than 5 minutes ago
            Long lastTrigger = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getLong("com.torvilor.android.LAST_FW_TRIGGER_TIMESTAMP", 0);
            // Example: at 10,000 s the limit is 9,700; a trigger stored at 9,800 keeps the banner
            // hidden, while 9,600 or the default 0 shows it.
            Long fiveMinutesBeforeNowTimeStamp = System.currentTimeMillis() / 1000 - BRIDGE_FW_DOWNLOAD_PERIOD; // 300 seconds = 5 minutes

            if (lastTrigger < fiveMinutesBeforeNowTimeStamp) {
                mBridgeUpdateLayout.setVisibility(View.VISIBLE);
            } else {
                mBridgeUpdateLayout.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Runs at most one pending deep-link action per call, in priority E911, call a friend, alarm,
     * each only when its smart action is available, and resets the request before running it so it
     * fires once.
     */
    private void checkAndRunDeepLinkActions() {
        if (getActivity() == null) {
            return;
        }
        MainScreenActivity activity = (MainScreenActivity) getActivity();

        if (activity.shouldStartE911() && SmartActionsLayout.isE911Available()) {
            activity.resetShouldStartE911();
            onCallE911Clicked();
        } else if (activity.shouldStartCallFriend() && SmartActionsLayout.isCallFriendAvailable()) {
            activity.resetShouldStartCallFriend();
            onCallFriendClicked();
        } else if (activity.shouldStartAlarm() && SmartActionsLayout.isAlarmAvailable()) {
            activity.resetStartAlarm();
            onAlarmClicked();
        }
    }

    /**
     * The 4K offer is shown whenever pending. Of the smart popups, new-user wins over
     * existing-user over smoke/CO.
     */
    private void checkAndShowArloSmartDialogs() {
        if (VuezoneModel.getArloSmart() == null ||
                VuezoneModel.getArloSmart().getEngagementsPending() == null) {
            return;
        }

        EngagementsPendingModel engagementsPending = VuezoneModel.getArloSmart().getEngagementsPending();

        if (engagementsPending.get(Engagement.ADDON_4K_POPUP)) {
            showPremiumVideoDialog();
        }

        final boolean newUserPopup = engagementsPending.get(Engagement.SMART_NEW_USER_POPUP) ||
                engagementsPending.get(Engagement.SMART_SMOKE_CO_NEW_USER_POPUP);
        final boolean existingUserPopup = engagementsPending.get(Engagement.SMART_EXISTING_USER_POPUP);
        final boolean smokeCOPopup = engagementsPending.get(Engagement.SMART_SMOKE_CO_EXISTING_USER_POPUP);

        // At most one smart popup is shown until the model's popup-shown flag is cleared, because
        // showing one sets it.
        if (!VuezoneModel.isArloSmartPopupShown()) {
            if (newUserPopup) {
                showArloSmartWelcomeNewUser();
                VuezoneModel.setArloSmartPopupShown(true);
            } else if (existingUserPopup) {
                showArloSmartWelcomeExistingUser();
                VuezoneModel.setArloSmartPopupShown(true);
            } else if (smokeCOPopup) {
                showArloSmartSmokeCOAlarmExistingUser();
                VuezoneModel.setArloSmartPopupShown(true);
            }
        }
    }

    /**
     * Drops every pending deep-link request when the tab is left.
     */
    private void resetDeepLinkActions() {
        if (getActivity() == null) {
            return;
        }
        MainScreenActivity activity = (MainScreenActivity) getActivity();
        activity.resetShouldStartE911();
        activity.resetShouldStartCallFriend();
        activity.resetStartAlarm();
    }

    /**
     * Takes a camera unique id. Scrolls to the container holding that camera after 100 ms,
     * refreshes every container's video view, and starts its stream if it has no session and is
     * provisioned, unrestricted and streamable.
     */
    public void focusAndStreamCamera(String cameraId) {
        if (cameraId == null) return;

        for (SirenCameraContainer currentContainer: setSirenContainers) {
            if (currentContainer.getVideoViewLayout() == null) continue;

            if (cameraId.equals(currentContainer.getVideoViewLayout().getCameraInfo().getUniqueId())) {
                mScrollView.postDelayed(() -> mScrollView.smoothScrollTo(0, currentContainer.getTop()), 100);
            }

            currentContainer.getVideoViewLayout().refresh();
        }

        CameraInfo camera = DeviceUtils.getInstance().getCameraByUniqueId(cameraId);

        if (camera == null) return;

        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(camera.getDeviceId());

        if (videoViewLayout != null) {
            if (videoViewLayout.getController().getSession() == null &&
                camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                !camera.isRestricted() && !camera.isNonStreamableState()) {
                startVideoStream(camera.getDeviceId());
            }
        }
    }

    public void itemCAFClicked(View v) {
        onCallFriendClicked();
    }

    /**
     * Does nothing when updateOptionsMenu found no online siren.
     */
    public void turnSirensOn() {
        if (selectedSiren != null) {
            SirenSwitcher.switchState(selectedSiren, true, null);
        }
    }

    /**
     * Showing rebuilds the whole bottom sheet each time; hiding only dismisses an existing one.
     */
    public void setOptionsPopupVisible(boolean visible) {
        if (visible) {
            setupOptionsMenu();
            mOptionsPopupMenu.show();
        } else if (mOptionsPopupMenu != null) {
            mOptionsPopupMenu.dismiss();
        }
    }

    /**
     * Creates the options bottom sheet and expands it on show. Taps on disabled items are ignored;
     * enabled items close the sheet and act by their position counted from the end.
     */
    private void setupOptionsMenu() {
        mOptionsPopupMenu = new BottomSheetDialog(getContext());
        View view = View.inflate(getContext(), R.layout.options_menu_list, null);
        mOptionsPopupMenu.setContentView(view);

        View parent = (View) view.getParent();
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

        mOptionsPopupMenu.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialogInterface) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        mOptionsPopupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        ListView listView = (ListView) view.findViewById(R.id.options_menu_listview);
        listView.setBackground(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener((parent1, view1, position, id) -> {
            PopupMenuItem item = mOptionsPopupMenuItems.get(position);

            if (!item.isEnabled()) {
                return;
            }

            // Items counted from the end: sound siren, call a friend, then E911 when shown
            int positionFromEnd = mOptionsPopupMenuItems.size() - 1 - position;
            setOptionsPopupVisible(false);

            // Example: with E911 present the list is E911, call a friend, siren; tapping index 0
            // gives positionFromEnd 2 and calls E911. Without E911, index 0 is call a friend with
            // positionFromEnd 1.
            if (positionFromEnd == 0) {
                turnSirensOn();
            } else if (positionFromEnd == 1) {
                onCallFriendClicked();
            } else {
                onCallE911Clicked();
            }
        });

        // List and adapter are created the first time only; updateOptionsMenu below refills the
        // list.
        if (mOptionsPopupMenuItems == null) {
            mOptionsPopupMenuItems = new ArrayList<>();
            mOptionsPopupMenuAdapter = new PopupMenuAdapter(getContext(), mOptionsPopupMenuItems);
            mOptionsPopupMenuAdapter.setMenuType(PopupMenuAdapter.PopupMenuType.defaultMenu);
        }

        listView.setAdapter(mOptionsPopupMenuAdapter);

        updateOptionsMenu();
    }

    /**
     * Refreshes the E911 sheet, then refills the item list in fixed order: E911 (only when the
     * feature exists for some plan), call a friend, sound siren. Items are enabled by plan
     * features; pure friends get an information button explaining the feature, others a set-up
     * subtitle and, when their plan lacks it, an information button offering sign-up.
     */
    private void updateOptionsMenu() {
        setupE911Panel();

        if (mOptionsPopupMenuItems == null) {
            mOptionsPopupMenuItems = new ArrayList<>();
        }

        mOptionsPopupMenuItems.clear();
        mOptionsPopupMenuAdapter = new PopupMenuAdapter(getContext(), mOptionsPopupMenuItems);
        mOptionsPopupMenuAdapter.setMenuType(PopupMenuAdapter.PopupMenuType.defaultMenu);

        // Call a friend needs an active analytics paid plan or person detection in the current
        // plan.
        boolean hasCAF = VuezoneModel.getActiveAnalyticsPaidPlan() != null ||
                (VuezoneModel.getCurrentServicePlan() != null &&
                        VuezoneModel.getCurrentServicePlan().hasPersonDetection());
        boolean hasE911 = VuezoneModel.getCurrentServicePlan() != null &&
                VuezoneModel.getCurrentServicePlan().isE911();

        if (VuezoneModel.isE911FeatureAvailableForAnyServicePlan()) {
            PopupMenuItemText menuItemE911 = new PopupMenuItemText(getContext().getString(R.string.nsp_rn_cta_call_e911), false);
            menuItemE911.setImageLeftId(R.drawable.img_e911_n);
            menuItemE911.setImageLeftDisabledId(R.drawable.img_e911_d);
            menuItemE911.setEnabled(hasE911);

            if (VuezoneModel.isPureFriend()) {
                menuItemE911.setImageInformationId(R.drawable.ic_information_blue);
                menuItemE911.setInformationImageClick(() -> {
                    ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(
                            getString(R.string.e911_dialog_help_title), getString(R.string.e911_dialog_help_text),
                            R.drawable.img_arlosmart_emergency);

                    alertDialog.setMainAlertButton(new AlertButton(getString(R.string.activity_learn_more),
                            (dialog, which) -> DeviceSupport.getInstance().runAfterInitialized(() ->
                                    GeneralUtils.openAuthcodePlayerWeb(getActivity(), R.string.e911_learn_more_url))));

                    alertDialog.show(getFragmentManager(), "ARLO_SMART_EMERGENCY");
                });
            } else {
                // Set-up state follows whether the user owns any emergency location.
                boolean hasE911Address = !E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty();
                menuItemE911.setSetup(hasE911Address);
                menuItemE911.setSubtitle(getString(R.string.settings_manage_arlo_smart_subtitle_set_up));

                if (!hasE911) {
                    // Current plan has no E911: offer to sign up
                    menuItemE911.setImageInformationId(R.drawable.ic_information_blue);
                    menuItemE911.setInformationImageClick(() -> {
                        ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(
                                getString(R.string.e911_dialog_help_title), getString(R.string.e911_dialog_help_text),
                                R.drawable.img_arlosmart_emergency);
                        alertDialog.setMainAlertButton(
                                new AlertButton(getString(R.string.activity_sign_up_now), (dialog, which) -> runFastForwardSettingsFragmentActivity()));
                        alertDialog.show(getFragmentManager(), "ARLO_SMART_EMERGENCY");
                    });
                }
            }
            mOptionsPopupMenuItems.add(menuItemE911);
        }

        PopupMenuItemText menuItemCAF = new PopupMenuItemText(getContext().getString(R.string.settings_nsp_caf_title), false);
        menuItemCAF.setImageLeftId(R.drawable.img_caf_n);
        menuItemCAF.setEnabled(hasCAF);
        menuItemCAF.setImageLeftDisabledId(R.drawable.img_caf_d);

        if (VuezoneModel.isPureFriend()) {
            menuItemCAF.setImageInformationId(R.drawable.ic_information_blue);
            menuItemCAF.setInformationImageClick(() -> {
                ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(getString(R.string.settings_nsp_caf_title),
                        getString(R.string.settings_nsp_caf_text), R.drawable.img_arlosmart_caf);

                alertDialog.setMainAlertButton(new AlertButton(getString(R.string.activity_learn_more),
                        (dialog, which) -> DeviceSupport.getInstance().runAfterInitialized(() ->
                                GeneralUtils.openAuthcodePlayerWeb(getActivity(), R.string.caf_learn_more_url))));

                alertDialog.show(getFragmentManager(), "ARLO_SMART_FRIEND");
            });
        } else {
            // Set-up state follows whether at least one friend contact is saved.
            boolean hasCAFNo = FriendContact.hasAtLeastOneContact();
            menuItemCAF.setSetup(hasCAFNo);
            menuItemCAF.setSubtitle(getString(R.string.settings_manage_arlo_smart_subtitle_set_up));

            if (!hasCAF) {
                menuItemCAF.setImageInformationId(R.drawable.ic_information_blue);
                menuItemCAF.setInformationImageClick(() -> {
                    ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(getString(R.string.settings_nsp_caf_title),
                            getString(R.string.settings_nsp_caf_text), R.drawable.img_arlosmart_caf);

                    alertDialog.setMainAlertButton(new AlertButton(getString(R.string.activity_sign_up_now), (dialog, which) ->
                            runFastForwardSettingsFragmentActivity()));

                    alertDialog.show(getFragmentManager(), "ARLO_SMART_FRIEND");
                });
            }
        }
        mOptionsPopupMenuItems.add(menuItemCAF);

        PopupMenuItemText menuItemSoundSiren = new PopupMenuItemText(getContext().getString(R.string.dialog_siren_title_activate_siren), false);
        menuItemSoundSiren.setImageLeftId(R.drawable.img_siren_n);
        menuItemSoundSiren.setImageLeftDisabledId(R.drawable.img_siren_d);

        // The siren item is enabled when any siren of gateways or cameras is online, and the first
        // online one becomes selectedSiren.
        boolean hasOnlineSirens =
                DeviceUtils.getInstance().getSirensForGatewayAndCameras().anyMatch(SirenInfo::isOnline);
        selectedSiren = DeviceUtils.getInstance().getSirensForGatewayAndCameras().filter(SirenInfo::isOnline).findFirst().orElse(null);

        menuItemSoundSiren.setEnabled(hasOnlineSirens);
        menuItemSoundSiren.setSetup(true);

        mOptionsPopupMenuItems.add(menuItemSoundSiren);

        mOptionsPopupMenuAdapter.notifyDataSetChanged();
    }

    private void runFastForwardSettingsFragmentActivity() {
        Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
        intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
        startActivity(intent);
    }

    /**
     * Only when an emergency location is owned: the warning shows the first owned location with
     * its address in bold, and releasing the swipe button starts the E911 call screen. Nothing is
     * set up otherwise.
     */
    public void setupE911Panel() {
        if (!E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty()) {
            SpannableString warningText = new SpannableString(getResources()
                    .getString(R.string.e911_dialog_text,
                            ((EmergencyLocation) E911LocationStorage.getInstance().getOwnedEmergencyLocations().get(0)).getFullAddress()));

            VuezoneModel.applyStyleSpan(warningText, ((EmergencyLocation) E911LocationStorage.getInstance().getOwnedEmergencyLocations().get(0))
                    .getFullAddress(), Typeface.BOLD);

            ((ArloTextView) e911View.findViewById(R.id.tvCallE911Warning)).setText(warningText);

            ((AlarmSwipeButton) e911View.findViewById(R.id.activate_e911_swipe_button)).setSlideButtonListener(event -> {
                switch (event.getAction()) {
                    // Moving installs a callback that closes the sheet once it is dragged to
                    // hidden; releasing resets the button, closes the sheet and starts the call.
                    case MotionEvent.ACTION_MOVE:
                        e911Behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                    mE911PopupMenu.dismiss();
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                            }
                        });

                        break;
                    case MotionEvent.ACTION_UP:
                        ((AlarmSwipeButton) e911View.findViewById(R.id.activate_e911_swipe_button)).resetProgress();
                        mE911PopupMenu.dismiss();

                        Intent intent = new Intent(getActivity(), E911CallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        break;
                    default:
                        break;
                }
            });
        }
    }

    /**
     * Only a true value opens the options menu; false is ignored.
     */
    @Override
    public void onDisplaySoundSirenPanel(boolean display) {
        if (display) {
            setOptionsPopupVisible(true);
        }
    }

    /**
     * The add-device flow starts only when the host is a MainScreenActivity.
     */
    private void onStartAddDevice() {
        if (getActivity() instanceof MainScreenActivity)
            ((MainScreenActivity) getActivity()).startAddDeviceFlow();
    }

    private void showEducationalLayer() {

    }

    @Override
    public void onPlayerSessionError(BasePlayerSession player, @NonNull com.torvilor.android.stream.error.Error error) {

    }
}
