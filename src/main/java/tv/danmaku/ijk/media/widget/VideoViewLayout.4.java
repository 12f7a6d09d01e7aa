package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.soundplayer.SoundPlayerWidget;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.widget.BaseDeviceWidget;
import java.util.Timer;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

/**
 * Card widget for one camera that hosts the video view, the header bars, the bottom player bar and
 * the overlay buttons. Their visibility and enabled state come from the bound player session, the
 * playback mode and the camera's properties and capabilities.
 */
@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements
        IjkPlayerSession.OnPlayerSessionChangeListener,
        VideoView.PinchToZoomActionListener,
        OnDeviceCapabilitiesReadyListener,
        VideoView.OnVideoViewSurfaceChangedListener,
        HeaderBar.OnHeaderBarButtonClickedListener,
        PlayerBottomBar.ActionListener,
        PlayerBottomBar.OnInterceptTouchEventListener,
        PlayerHeaderBar.ActionListener,
        PlayerHeaderBar.OnInterceptTouchEventListener,
        SoundPlayerActionListener,
        SessionSurfaceView,
        OnPopupMenuCheckChangeListener {

    private IjkPlayerController controller;

    private BasePlayerSession mPlayerSession;

    private Context mContext;
    Timer restartTimer;

    private boolean isMediaControlsVisible = true;
    private boolean isPlayPauseButtonVisible = true;
    private boolean isFullscreen;


    /**
     * Record, snapshot, PTT, spotlight and the streaming status are shown only in live mode.
     */
    public enum PLAYBACK_MODE {live, cvr}

    private PLAYBACK_MODE mPlaybackMode = PLAYBACK_MODE.live;
    private boolean showNonMotionDetectableArea = false;
    public void toggleFullscreen(boolean fullscreen) {
        setFullscreen(fullscreen);
        onOrientationChanged(mContext.getResources().getConfiguration().orientation);
        mPlayerBottomBar.hideMessageWindow();
        mHeaderBar.setAlpha(fullscreen ? 0.8f : 1.0f);
        updateBackground();
        updateBars();
        updateDismissibleNotificationView();
        // The PTT view is updated 200 ms later, after the fullscreen layout change above has been
        // requested.
        if(isPTTActive){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePTTView();
                }
            },200);
        }
    }

    public void showNonMotionDetectableArea(){
        // Only this model gets the overlay.
        if(!camera.getModelId().equals("VMC5040")) {
            return;
        }
        // The overlay is inflated and added once. Later calls return early.
        if(showNonMotionDetectableArea){
            return;
        }
        showNonMotionDetectableArea = true;
        // A flipped image uses the inverted layout. Missing properties count as not flipped.
        if(camera.getPropertiesData() != null && camera.getPropertiesData().getFlip()){
            nonMotionDetectableArea = View.inflate(mContext, R.layout.non_motion_detection_area_inverted,null);
        } else{
            nonMotionDetectableArea = View.inflate(mContext, R.layout.non_motion_detection_area,null);
        }
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT);
        nonMotionDetectableArea.setLayoutParams(params);
        nonMotionDetectableArea.bringToFront();
        addViewToCard(nonMotionDetectableArea);
    }
    private View nonMotionDetectableArea;

    CombinedZoomVideoView mCombinedZoomVideoView;

    HeaderBar mHeaderBar;
    PlayerHeaderBar mPlayerHeaderBar;
    PlayerBottomBar mPlayerBottomBar;

    private int bar_height_px;

    public boolean bShowTimeline = false;

    private void updateDismissibleNotificationView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mDismissibleNotificationView.getLayoutParams();
        // With the timeline shown or in fullscreen, the notification sits on the bottom edge.
        // Otherwise it sits above the bar height.
        if (bShowTimeline || isFullscreen){
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.bottomMargin = bar_height_px;
        }
        mDismissibleNotificationView.setLayoutParams(layoutParams);
    }

    public void setOnline(final boolean online) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeaderBar.setOnline(online);
            }
        });
    }

    ImageView lastImage;
    View btnPlay;
    ImageView imagePlay;

    /**
     * Stop icon only while a controller is playing. Play icon otherwise, including when there is
     * no controller.
     */
    protected void updatePlayButton() {
        if (controller != null && controller.isPlaying())
            imagePlay.setImageResource(R.drawable.devices_stop_big_selector);
        else
            imagePlay.setImageResource(R.drawable.devices_play_big_selector);
    }

    protected void updatePausePlay() {
        // Returns quietly until the camera and views are set up.
        if (camera == null || mCombinedZoomVideoView == null || btnPlay ==  null) {
            return;
        }

        boolean displayButton = shouldDisplayPlayButton();

        // The button is shown when shouldDisplayPlayButton says so. It is also shown when the
        // session is PLAYING or PAUSED and isPlayPauseButtonVisible is set.
        if(displayButton || (mPlayerSession != null && mPlayerSession.getState() !=null && (mPlayerSession.getState() == BasePlayerSession.State.PLAYING  ||mPlayerSession.getState() == BasePlayerSession.State.PAUSED) && isPlayPauseButtonVisible))
            displayButton = true;
        else
            displayButton = false;

        btnPlay.setVisibility(displayButton ? View.VISIBLE : View.GONE);
        // While playing, a visible button is scheduled to hide again.
        if(displayButton){
            if(controller != null){
                if(controller.isPlaying()){
                    scheduleHidePlayButton();
                }
            }
        }

        updatePlayButton();
        updateActionButtons();
    }

    private void updateBars() {
        if (camera == null) {
            return;
        }

        mHeaderBar.setAlpha(isFullscreen ? 0.8f : 1.0f);
        // The header is hidden in fullscreen and while the timeline is shown.
        if (isFullscreen || bShowTimeline){
            mHeaderBar.setVisibility(GONE);
        } else {
            mHeaderBar.setVisibility(VISIBLE);
        }

        // True only while the session is PLAYING or PREPARING, the controls are shown (or the
        // bottom bar may not hide) and no modal notification is up. It gates record, snapshot,
        // mute, PTT, spotlight and the bottom bar itself.
        final boolean playingAndMediaControlsVisible=  mPlayerSession != null && mPlayerSession.getState() !=null &&( mPlayerSession.getState() == BasePlayerSession.State.PLAYING  || mPlayerSession.getState() == BasePlayerSession.State.PREPARING) && (isMediaControlsVisible || !isBottomBarHidingAllowed()) && !shouldDisplayModalNotification();
        final boolean playingOnly=  mPlayerSession != null && mPlayerSession.getState() !=null && ( mPlayerSession.getState() == BasePlayerSession.State.PLAYING  || mPlayerSession.getState() == BasePlayerSession.State.PREPARING) && (isMediaControlsVisible || !isBottomBarHidingAllowed()) && !shouldDisplayModalNotification();
        final boolean isTriggered = camera.getMotionState() == TriggerState.triggered || camera.getAudioState() ==  TriggerState.triggered;
        final boolean isActivityStreamingWatchAlong = camera.getPropertiesData().getActivityState() == IBSNotification.ActivityState.alertStreamActiveWatchAlong;
        final boolean isActivityStreaming = camera.getPropertiesData().getActivityState() == IBSNotification.ActivityState.alertStreamActive;
        // Record and snapshot are enabled only while PLAYING, not during an alert stream
        // (watch-along or active), with record permission. For a wired camera, they are also
        // disabled while motion or audio is triggered if it captures video on triggers.
        final boolean isRecordingApplicable = mPlayerSession != null &&
                mPlayerSession.getState() == BasePlayerSession.State.PLAYING
                && !isActivityStreamingWatchAlong && !isActivityStreaming
                && camera.getPermissions().canRecord()
                && (!camera.isWired() || !isTriggered || !camera.shouldCaptureVideoOnTriggerEvent());

        boolean shouldDisplayCloudRecordingController = true;

        // For this model, record and snapshot are shown only when cloud recording is available and
        // a bound session is not streaming locally. With no session they stay hidden.
        if("VMC5040".equalsIgnoreCase(camera.getModelId())) {
            shouldDisplayCloudRecordingController = ArloSmartUtils.isCloudRecordingAvailable(camera) & (mPlayerSession != null && !mPlayerSession.isLocalStreaming());
        }


        // Stays disabled while the previous record command is still being sent.
        mPlayerBottomBar.setRecordEnabled(isRecordingApplicable && !controller.isSendingRecordCommand());
        mPlayerBottomBar.setRecordVisible(mPlaybackMode == PLAYBACK_MODE.live && shouldDisplayCloudRecordingController && playingAndMediaControlsVisible);
        mPlayerBottomBar.setRecording(controller.isRecordingInProgress());
        mPlayerBottomBar.setSnapshotEnabled(isRecordingApplicable && !controller.isSendingSnapshotCommand());
        mPlayerBottomBar.setSnapshotVisible(mPlaybackMode == PLAYBACK_MODE.live && shouldDisplayCloudRecordingController && playingAndMediaControlsVisible);
        mPlayerBottomBar.setMuteEnabled(mPlayerSession != null);
        mPlayerBottomBar.setMuteVisible(mDeviceCapabilities != null &&
                mDeviceCapabilities.hasAudio() && playingAndMediaControlsVisible);
        mPlayerBottomBar.setMuted(controller != null && controller.isMuted());

        // Brightness and spotlight are enabled only in live mode while PLAYING. In cvr mode the
        // spotlight is always shown as not running.
        if (this.mPlaybackMode == PLAYBACK_MODE.live) {
            if (mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PLAYING) {
                mPlayerBottomBar.setBrightnessEnabled(true);
                mPlayerBottomBar.setSpotlightEnabled(true);
                setSpotlightRunning(camera.getPropertiesData().isSpotlightRunning());
            } else {
                mPlayerBottomBar.setBrightnessEnabled(false);
                mPlayerBottomBar.setSpotlightEnabled(false);
                setSpotlightRunning(false);
            }

            // A null brightness leaves the slider at its last value.
            if (camera.getPropertiesData().getBrightness() != null) {
                mPlayerBottomBar.setBrightness(camera.getPropertiesData().getBrightness());
            }

            if(!mIsSpotlightUpdating){
                setSpotlightIntensity(camera.getPropertiesData().getSpotlightIntensity());
            }
        } else {
            setSpotlightRunning(false);
        }

        // Enabled and visible are decided separately, so the PTT button can be shown but disabled.
        // For example, it is disabled when the connection state is not available.
        mPlayerBottomBar.setPTTEnabled(
                camera.getPermissions().canTalk() &&
                mPlayerSession != null &&
                mPlayerSession.getState() == BasePlayerSession.State.PLAYING &&
                        (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available));
        // PTT is shown only in live mode when the device has push-to-talk. The device must also be
        // a Gateway resource itself, or its parent must offer a PTT proxy.
        mPlayerBottomBar.setPTTVisible(mPlaybackMode == PLAYBACK_MODE.live && mDeviceCapabilities != null &&
                mDeviceCapabilities.hasPushToTalk() && (mDeviceCapabilities.hasResourceType(DeviceCapabilities.ResourceType.Gateway) ||
                (mParentDeviceCapabilities != null && mParentDeviceCapabilities.hasPTTProxy())) && playingAndMediaControlsVisible);

        mPlayerBottomBar.setSpotlightVisible(
                mDeviceCapabilities != null &&
                        mDeviceCapabilities.hasSpotlight() &&
                        playingAndMediaControlsVisible &&
                        mPlaybackMode == PLAYBACK_MODE.live);

        mPlayerHeaderBar.setFullscreen(controller.isFullscreen());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPlayerBottomBar.getLayoutParams();
        // In fullscreen the bar sits on the bottom edge. Otherwise it is lifted by bar_height_px.
        params.bottomMargin = isFullscreen ? 0 : bar_height_px;
        mPlayerBottomBar.setLayoutParams(params);

        mPlayerHeaderBar.setRecordViewVisible(controller != null && controller.isRecordingInProgress());
        mPlayerHeaderBar.setStreamingStatusVisible(mPlayerSession != null
                && mPlayerSession.getState() == BasePlayerSession.State.PLAYING
                && mPlaybackMode == PLAYBACK_MODE.live);


        mHeaderBar.updateHeaderBar();
        mPlayerHeaderBar.setVisibility(playingOnly ? View.VISIBLE : View.GONE);
        updateBottomContainers(playingAndMediaControlsVisible);

    }


    // Applied on the next UI pass so the bottom bar and the left container are updated together
    private void updateBottomContainers(boolean visible) {
        post(() -> {
            mPlayerBottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Reads the bottom bar's visibility, so it must run after the setVisibility above.
            updateBottomLeftContainerLayoutParams();
        });
    }

    private void updateBottomLeftContainerLayoutParams() {
        if (mLeftBottomContainer == null) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mLeftBottomContainer.getLayoutParams();
        if (mPlayerBottomBar.getVisibility() == View.VISIBLE) {
            // Keeps the container as far from the bottom as from the left, plus the bar when
            // shown. For example, leftMargin 16 and bar height 48 give bottomMargin 64, or 16 with
            // the bar hidden.
            params.bottomMargin = params.leftMargin + playerBottomBarHeight;
        } else {
            params.bottomMargin = params.leftMargin;
        }
        mLeftBottomContainer.setLayoutParams(params);
    }

    private LinearLayout mLeftBottomContainer;
    private ImageView btnUSBStorageAction1;
    private ImageView btnUSBStorageAction2;
    private ImageView btnSDCardStorageAction;
    private ImageView mButtonChargeNotification;
    private ImageView mButtonActivityZonesNotSetUp;
    private SoundPlayerWidget mSoundPlayerWidget;
    private View mDismissibleNotificationView;

    /**
     * Storage buttons appear only when the play button would, and only if the per-device check
     * passes. Null storage views are skipped. The charger and activity-zone buttons must exist.
     */
    private void updateActionButtons() {
        boolean displayButton = shouldDisplayPlayButton();
        if (btnUSBStorageAction1 != null) {
            if (displayButton) {
                if (shouldDisplayUSBStorageActionButton(1)) {
                    btnUSBStorageAction1.setVisibility(View.VISIBLE);
                } else {
                    btnUSBStorageAction1.setVisibility(View.GONE);
                }
            } else {
                btnUSBStorageAction1.setVisibility(View.GONE);
            }
        }

        if (btnUSBStorageAction2 != null) {
            if (displayButton) {
                if (shouldDisplayUSBStorageActionButton(2)) {
                    btnUSBStorageAction2.setVisibility(View.VISIBLE);
                } else {
                    btnUSBStorageAction2.setVisibility(View.GONE);
                }
            } else {
                btnUSBStorageAction2.setVisibility(View.GONE);
            }
        }

        if (btnSDCardStorageAction != null) {
            if (displayButton) {
                if (shouldDisplaySDCardStorageActionButton()) {
                    btnSDCardStorageAction.setVisibility(View.VISIBLE);
                } else {
                    btnSDCardStorageAction.setVisibility(View.GONE);
                }
            } else {
                btnSDCardStorageAction.setVisibility(View.GONE);
            }
        }

        mButtonChargeNotification.setVisibility(shouldDisplayActivityZonesCVRChargerActionButton() ?
                View.VISIBLE : View.GONE);
        mButtonActivityZonesNotSetUp.setVisibility(shouldDisplayActivityZonesNotSetUpActionButton() ?
                View.VISIBLE : View.GONE);

        updateUSBStorageButtonImages();
        updateSDStorageButtonImages();
    }

    private void updateUSBStorageButtonImages() {
        if (camera.getParentBasestation() != null && mParentDeviceCapabilities != null && mParentDeviceCapabilities.hasUSBStorage()) {
            if (btnUSBStorageAction1 != null) {
                // Slots 1 and 2 are looked up on the parent base station. IOError gives the red
                // icon, and a missing entry gives the normal one.
                StorageInfo deviceInfo = StorageInfo.getStorageDeviceByDeviceNumber(1, camera.getParentBasestation().getDeviceId());
                if (deviceInfo != null && deviceInfo.getDeviceStatus() == StorageStatus.IOError) {
                    btnUSBStorageAction1.setImageResource(R.drawable.ic_usb_action_red);
                } else {
                    btnUSBStorageAction1.setImageResource(R.drawable.ic_usb_action);
                }
            }

            if (btnUSBStorageAction2 != null) {
                StorageInfo deviceInfo = StorageInfo.getStorageDeviceByDeviceNumber(2, camera.getParentBasestation().getDeviceId());
                if (deviceInfo != null && deviceInfo.getDeviceStatus() == StorageStatus.IOError) {
                    btnUSBStorageAction2.setImageResource(R.drawable.ic_usb_action_red);
                } else {
                    btnUSBStorageAction2.setImageResource(R.drawable.ic_usb_action);
                }
            }
        }
    }

    private void updateSDStorageButtonImages(){
        if(btnSDCardStorageAction != null && mDeviceCapabilities != null && mDeviceCapabilities.hasSDCardStorage()){
            // SD status comes from the parent base station. Without a parent the normal icon is
            // used.
            if(camera.getParentBasestation() != null && camera.getParentBasestation().getSDCardStatus() == StorageStatus.IOError){
                btnSDCardStorageAction.setImageResource(R.drawable.ic_sd_card_action_red);
            } else{
                btnSDCardStorageAction.setImageResource(R.drawable.ic_sd_card_action);
            }
        }
    }

    private boolean isBottomBarHidingAllowed() {
        // The bottom bar stays up while the brightness control is open or PTT is active.
        return !mPlayerBottomBar.isBrightnessControlVisible() && !isPTTActive;
    }

    private boolean isPTTActive = false;

    private ModalNotification generateModalNotification() {
        // MODAL_NOTIFICATION_SCENARIOS order is the priority: the first scenario that should
        // display wins. If none matches, the result is null.
        return Stream.of(MODAL_NOTIFICATION_SCENARIOS)
                .filter(modalNotificationScenario -> modalNotificationScenario.shouldDisplay(this))
                .map(modalNotificationScenario -> modalNotificationScenario.getModalNotification(this))
                .findFirst()
                .orElse(null);
    }

    private void updateModalNotification() {
        if (camera == null) {
            return;
        }

        // A modal that should show but has no matching scenario hides the modal. The
        // never-streamed state is not shown instead.
        if (shouldDisplayModalNotification()) {
            ModalNotification notification = generateModalNotification();
            if(notification != null){
                displayModalNotification(notification);
            } else{
                hideModalNotification();
            }
        } else if (shouldDisplayNeverStreamedState()) {
            displayNeverStreamedNotification();
        } else {
            hideModalNotification();
        }
    }

    private boolean shouldDisplayNeverStreamedState() {
        // The never-streamed state is shown only when no session is bound.
        return mPlayerSession == null && controller != null && controller.getDisplayNeverStreamedState();
    }

    private HidePlayButtonTimer mHidePlayButtonTimer = new HidePlayButtonTimer(2000, 2000);

    private boolean bActivityZonesCVRChargerNotificationRequired = false;
    private boolean bActivityZonesNotSetUpNotificationRequired = false;

    public CameraInfo getCameraInfo() {
        return camera;
    }

    private CameraInfo camera;

    private DeviceCapabilities mDeviceCapabilities;
    private DeviceCapabilities mParentDeviceCapabilities;

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    private String cameraId;

    public void createLastImageForRecordingIfNeeded() {
        // Does nothing when no controller is bound.
        if(controller != null) {
            mCombinedZoomVideoView.getVideoView().createLastImageForRecording();
        }
    }

    /**
     * Must run before releaseFull, which nulls the camera used here. Timers are cancelled first.
     * PTT is switched off before the session is unbound. The flags are reset so the card starts
     * fresh when reused.
     */
    public void release() {
        if(restartTimer != null) {
            restartTimer.cancel();
            restartTimer = null;
        }

        if(mHidePlayButtonTimer != null){
            mHidePlayButtonTimer.cancel();
        }

        lastImage.setImageResource(android.R.color.transparent);
        camera.releaseLastImageDrawable();
        clearOnBtnNumRecordingsClickListener();
        onPTTChange(false);
        isMediaControlsVisible = true;
        bActivityZonesCVRChargerNotificationRequired = false;
        bActivityZonesNotSetUpNotificationRequired = false;
        unbindPlayerSession();
        // A running spotlight is turned off when the card is released.
        if(controller != null && camera != null && camera.getPropertiesData() != null && camera.getPropertiesData().isSpotlightRunning()){
            controller.enableSpotlight(false,null);
        }
    }

    /**
     * After this, camera and controller are null. The update methods that check camera return
     * early, and release can no longer be called.
     */
    public void releaseFull() {
        camera = null;
        controller = null;
        mHeaderBar.releaseFull();
        mCombinedZoomVideoView.getVideoView().releaseFull();
        parentScrollView = null;
    }

    public boolean isPositionMode() {
        return isPositionMode;
    }

    public void setPositionMode(boolean isPositionMode) {
        this.isPositionMode = isPositionMode;
    }

    @Override
    public void onDeviceCapabilitiesReady(String deviceId, String parentId, DeviceCapabilities capabilities) {
        // Ignored until a camera is bound. refresh always runs on the UI thread, whatever thread
        // delivers the callback. getContext must be an Activity.
        if (camera != null) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    public void setSoundPlayerVisible(boolean visible) {
        if (mSoundPlayerWidget != null) {
            // Acts only when the state actually changes. A null widget is ignored.
            if (visible && mSoundPlayerWidget.isMinimized()) {
                mSoundPlayerWidget.maximize(true);
            } else if (!visible && !mSoundPlayerWidget.isMinimized()) {
                mSoundPlayerWidget.minimize(true);
            }
        }
    }

    private final int playerBottomBarHeight =
            getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);

    private boolean isPositionMode = false;
    BlockableScrollView parentScrollView = null;

    private boolean mIsSpotlightUpdating;
}
