package com.torvilor.android.fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.annimon.stream.Stream;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.smartanalytics.SmartActionsLayout;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.audio.AudioStreamManager;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.ConnectionChangeReceiver;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.SoundPlayer;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.light.LightWidget;
import com.torvilor.android.widget.siren.SirenActiveToggleController;
import java.util.EventObject;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class CameraViewFragment extends ArloFragment implements
IjkPlayerController.IjkPlayerControllerActionListener,INotificationListener,
VideoViewLayout.OnBtnNumRecordingsClickListener, DataModelEventClassListener, IConnectionChangeListener, IjkPlayerController.OnSnapshotRequestedListener,
OnGeoLocationStateChangedListener, OnGeoNotificationDismissListener, OnTrimMemoryEventListener, IEducationalLayerClickListener,
        SirenWidget.OnSirenWidgetClickedListener,
        OnDeviceCapabilitiesReadyListener, BabycamControlsListener, VideoViewLayout.OnVideoViewActionButtonClickListener,
        IjkPlayerController.OnVideoPlayerControlClickListener, IjkPlayerSession.OnPlayerSessionChangeListener, LightWidget.OnLightWidgetSwitchedListener, OnDeviceWidgetSettingsButtonClickListener,
        VideoViewLayout.OnCVRButtonClickListener, StreamUtils.OnStreamSessionReplacedListener, LightWidget.OnLightWidgetAlertClickListener,
        LightWidget.OnLightWidgetUpdatingClickListener, DoorbellWidget.OnDoorbellAlertClickListener, ChimeWidget.OnChimeAlertClickListener,
        SmartActionsLayoutListener, BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener, VideoViewLayout.OnSpotlightSeekbarListener
{

    /**
     * This is static, so every instance shares it. While it is true, data-model changes do not
     * start auto-streaming.
     */
    private static boolean bWasPaused = false;
    private BlockableScrollView     mScrollView;
    private SoundPlayer             mSoundPlayer;

    /**
     * The key is the camera device id, the same id used for push-to-talk.
     */
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
    private HashMap<String, LightWidget> mapLightWidgets = new HashMap<>();
    private HashMap<String, BaseDeviceWidget> mapWidgets = new HashMap<>();

    private boolean shouldRearrangeSirenWidgets = true;


    /**
     * -1 means no scroll position is waiting to be restored. It is set to the current scrollY when
     * the tab is left and goes back to -1 after the restore.
     */
    private int mLastScrollViewTop  = 0;

    /**
     * The key of the video view that currently has push-to-talk, or null when none does.
     */
    private String  mVideoViewIdActivePTT   = null;

    private boolean             isOnCurrentTab            = false;

    private SmartActionsLayout mSmartActionsLayout;
    private SirenActiveToggleController sirenActiveToggleController;

    @Override
    public void handleDataModelChange(EventObject event)
    {
        if(getActivity() == null)
        {
            return;
        }

        DataModelEventClass eventClass = (DataModelEventClass) event;

        if(eventClass.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE)
        {
            //update the cameras of the base station
            if(eventClass.getDeviceID() != null)
            {
                // A base-station change with an id refreshes only the cameras under that base
                // station. A null id refreshes every camera and siren.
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
            // This is posted to the view so the update runs on the UI thread. Other branches use
            // runOnUiThread because this handler can be called off the UI thread.
            mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
        }
        else if(eventClass.getEventType() == DataModelEventClass.ChangeType.CAMERA_CHANGE)
        {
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
                // A siren may belong to a camera, or to an LTE camera acting as its parent. Only
                // those cameras are refreshed, not all of them.
                SirenInfo siren = DeviceUtils.getInstance().getSiren(eventClass.getDeviceID());
                if(siren!=null)
                {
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
            // This is checked again because the fragment can be detached even though an activity
            // is still present.
            if (getActivity()==null || !this.isAdded())
            {
                return;
            }
            // The camera views are rebuilt only when the device list really changed, because the
            // rebuild discards the existing layouts.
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
            getActivity().runOnUiThread(() -> {
                setCamerasViews();
                updateSmartActionsLayout(false);
                updateOptionsMenu();
            });
        } else if (eventClass.getEventType() == DataModelEventClass.ChangeType.E911_CALL_STATE_CHANGED) {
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

        // Every data-model change can make a camera ready to auto-stream, so this is checked after
        // each one unless streaming is paused.
        if(!bWasPaused)
        {
            startAutoStreaming();
        }

        // Deep-link actions are checked again because their target device may only now exist.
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
        super.onTabSelected();
        
        isOnCurrentTab = true;
        bWasPaused = false;

        AppSingleton singleton = AppSingleton.getInstance();

        // A changed device list needs the views rebuilt. Otherwise the existing views are only
        // refreshed.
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
        // This runs a second time after the layout pass, once the toggle controller has been
        // refreshed.
        mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));

        AudioStreamManager.getInstance().setBackground(false);

        startAutoStreaming();

        for (BaseDeviceWidget deviceWidget : mapWidgets.values()) {
            deviceWidget.setVisible(true);
        }

        for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values())
        {
            videoViewLayout.setOnBtnNumRecordingsClickListener(this);


            // An always-listening camera keeps its session while the tab is away, so it is
            // attached again here instead of starting a new one. With video enabled, the
            // controller takes the session back. With audio only, this fragment listens to the
            // session and shows loading while it is preparing or buffering. With no session, video
            // is marked disabled so the state matches.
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

        // This guard keeps the SSE listener from being registered twice, because onTabSelected can
        // run repeatedly.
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

        // Configuration, such as orientation, may have changed while another tab was shown.
        onConfigurationChanged(getResources().getConfiguration());

        //scroll to last position
        if(!checkAndShowTutorials() && mScrollView !=null && mLastScrollViewTop != -1)
        {
            mScrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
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

    private void startAutoStreaming()
    {
        DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class)
                .filter(this::shouldStartAutoStreaming)
                .forEach(cameraInfo -> startVideoStream(cameraInfo.getDeviceId()));
    }

    /**
     * Because && binds tighter than ||, this is: layout present, its controller has no session,
     * provisioned and not restricted, and then either the focus camera (if its state is
     * streamable) or a camera that passes all the auto-stream checks. The focus camera skips the
     * stopped, capability, quick-stream-mode, readiness and session-state checks. The host
     * activity must be a MainScreenActivity and the fragment must be attached, or the cast or the
     * call on it fails.
     */
    private boolean shouldStartAutoStreaming(CameraInfo cameraInfo)
    {
        BasePlayerSession session = StreamUtils.getInstance().getSession(cameraInfo.getDeviceId());

        DeviceCapabilities capabilities = cameraInfo.getDeviceCapabilities();
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());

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

    private void startVideoStream(String cameraId)
    {
        // The session is started and video enabled even when no layout exists for the camera. It
        // is only attached when a layout is present.
        BasePlayerSession session = StreamUtils.getInstance().start(cameraId);
        StreamUtils.getInstance().setVideoEnabled(cameraId, true);
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraId);
        if(videoViewLayout != null)
        {
            videoViewLayout.getController().setSession(session);
        }
    }

    private void checkAndShowArloBabyTour()
    {
        if(mScrollView != null)
        {
            // The timing is an 800 ms delay, then a 1000 ms delay, then retries every 1000 ms
            // until 5000 ms have passed since the anchor timer started. That gives about five
            // position checks before the tour gives up. Visibility and tour state are checked
            // again at each step because the tab may have changed in between.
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
                                        // A Y of 0 or less means the anchor is not yet laid out on
                                        // screen, so the tour would point at the wrong place.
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

    private void scrollToChildOffset(VideoViewLayout videoViewLayout)
    {
        int[] startCord = {0, 0};
        mScrollView.getLocationOnScreen(startCord);

        int[] eventCord = {0, 0};
        videoViewLayout.getLocationOnScreen(eventCord);

        // Both positions are screen coordinates, and scrollBy is relative, so this brings the
        // layout's top to the scroll view's top. For example, a scroll view at y=200 and a layout
        // at y=950 give a scroll of 750. A negative offset scrolls up.
        int offsetY = eventCord[1] - startCord[1];
        Log.d("CameraViewFragment","BabyTourDebug scrolling to offsetY: " + offsetY + " scrollHeight: " + mScrollView.getChildAt(0).getHeight() + " videoView: " + videoViewLayout.toString());
        mScrollView.scrollBy(0, offsetY);
    }

    @Override
    public void onTabUnselected()
    {
        super.onTabUnselected();

        isOnCurrentTab = false;

        for (BaseDeviceWidget deviceWidget : mapWidgets.values()) {
            deviceWidget.setVisible(false);
        }

        // A camera that keeps a background stream stops recording but keeps its session. Any other
        // camera only clears the recording flag. Both then detach the session from the controller.
        // The stream itself is stopped only when it is neither always-listening nor the timeline's
        // camera.
        for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values())
        {
            videoViewLayout.release();
            videoViewLayout.clearOnBtnNumRecordingsClickListener();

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

        // Siren widgets are rearranged again the next time this tab is shown.
        shouldRearrangeSirenWidgets = true;

        //save last scrollview position
        mLastScrollViewTop = mScrollView.getScrollY();

        AudioStreamManager.getInstance().setBackground(true);
        if(getActivity() != null)
        {
            MainScreenActivity activity = (MainScreenActivity)getActivity();
            // The focus camera is cleared so it gets no special auto-start when the tab returns.
            activity.setFocusCameraUniqueId(null);
        }

        //Arlo Smart subscription
        updateSmartActionsLayout(true);
        resetDeepLinkActions();
    }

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
        // Only one push-to-talk is active at a time. While it is active the scroll view is locked
        // twice: it is made unscrollable, and a listener consumes every touch. Releasing
        // push-to-talk puts back the listener that clears the focus camera.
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

        // For this model id only, the siren is marked deactivated for as long as push-to-talk is
        // active.
        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(videoViewId);
        if(cameraInfo != null && cameraInfo.getModelId().equalsIgnoreCase("VML4030")){
            cameraInfo.setSirenDeactivated(isPTTActive);
        }
    }

    /**
     * Any touch in the scroll view clears the focus camera, so auto-streaming no longer favours
     * it. It returns false so the scroll view still handles the touch.
     */
    private View.OnTouchListener mScrollViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MainScreenActivity mainActivity = (MainScreenActivity)getActivity();
            mainActivity.setFocusCameraUniqueId(null);
            return false;
        }
    };




    @Override
    public void snapshotRequested()
    {
        // The sound player may be absent, and then the snapshot is silent.
        if(mSoundPlayer != null)
        {
            mSoundPlayer.play();
        }
    }

}
