package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.PopupWindow;
import com.torvilor.android.R;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.pushtotalk.IPushToTalkSession;
import com.torvilor.android.pushtotalk.PushToTalkSessionFactory;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.soundplayer.SoundPlayerPlaylistSettingsActivity;
import com.torvilor.android.soundplayer.SoundPlayerTimerSettingsActivity;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.camera.CameraWidgetErrorAdapter;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener,
        SoundPlayerActionListener, HeaderBar.OnHeaderBarButtonClickedListener, OnPopupMenuCheckChangeListener,
        IjkPlayerSession.OnPlayerSessionChangeListener, VideoView.PinchToZoomActionListener,
        VideoView.OnVideoViewSurfaceChangedListener,
        PlayerBottomBar.ActionListener,
        PlayerBottomBar.OnInterceptTouchEventListener,
        PlayerHeaderBar.ActionListener,
        PlayerHeaderBar.OnInterceptTouchEventListener,
        SessionSurfaceView {


    public interface OnBtnNumRecordingsClickListener {
        void onBtnNumRecordingsClicked();
    }

    private boolean isPTTActive = false;
    boolean isTwoWayTalkOn = false;

    private BasePlayerSession mPlayerSession;
    private IjkPlayerController controller;
    private BabycamWidgetControls mBabycamControls;

    private SmartActionsLayoutListener smartActionsLayoutListener = null;

    private boolean isFullscreen;
    private boolean mIsSpotlightUpdating;

    private int index;

    private CameraInfo camera;
    private DeviceCapabilities mDeviceCapabilities;
    private Context mContext;

    HeaderBar mHeaderBar;
    PlayerBottomBar mPlayerBottomBar;
    PlayerHeaderBar mPlayerHeaderBar;
    ArloTextView mTextZoomValue;

    CombinedZoomVideoView mCombinedZoomVideoView;

    private int displayedErrorLevel = 0;

    @Override
    public void onSoundPlayerPlaylistClicked() {
        // Without a camera or parent base station, nothing is opened. The activity receives the
        // base station's device id.
        if (camera == null || camera.getParentBasestation() == null) {
            return;
        }

        Intent intent = new Intent(mContext, SoundPlayerPlaylistSettingsActivity.class);
        intent.putExtra("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());
        mContext.startActivity(intent);
    }

    @Override
    public void onSoundPlayerTimerClicked() {
        if (camera == null || camera.getParentBasestation() == null) {
            return;
        }

        Intent intent = new Intent(mContext, SoundPlayerTimerSettingsActivity.class);
        intent.putExtra("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());
        mContext.startActivity(intent);
    }

    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession playerSession, BasePlayerSession.State newState) {
        // View.post runs the refresh on the UI thread's queue, so the view is only touched there,
        // whichever thread the session calls back on.
        post(this::refresh);
    }

    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession playerSession, boolean buffering) {
        post(this::updateBufferingIndicator);
    }

    @Override
    public void onPlayerSessionError(BasePlayerSession playerSession, @NonNull com.torvilor.android.stream.error.Error error) {
        post(() -> {
            if (shouldDisplayError(error)) {
                CameraWidgetErrorAdapter adapter = new CameraWidgetErrorAdapter(getContext());
                showDismissibleNotification(adapter.getMessage(error));
            }
            refresh();
        });
    }

    private boolean shouldDisplayError(@NonNull com.torvilor.android.stream.error.Error error) {
        // An error is shown only when its level is at least displayedErrorLevel. With the default
        // of 0, every non-negative level is shown. refresh() still runs for suppressed errors.
        return error.getLevel() >= displayedErrorLevel;
    }

    @Override
    public void onPinchToZoomStarted(VideoView videoView, boolean zoomLabelNeedsChange) {
        // The parent scroll view is locked while pinching so the gesture is not taken for a
        // scroll. It is released on finish, move end or cancel.
        setParentScrollable(false);
        if (zoomLabelNeedsChange) {
            mTextZoomValue.clearAnimation();
            mTextZoomValue.setVisibility(VISIBLE);
            // The fade-in duration scales with the alpha still to cover, so an interrupted fade
            // keeps the same rate. From alpha 0 it takes 400 ms, and from 0.5 it takes round(0.5 *
            // 400) = 200 ms.
            mTextZoomValue.animate()
                    .setStartDelay(0)
                    .alpha(1.0f)
                    .setDuration(Math.round((1.0f - mTextZoomValue.getAlpha()) * 400.0f));
        }
    }

    @Override
    public void onPinchToZoomScaleFactorChanged(VideoView videoView, float newScaleFactor) {
        setZoomLevelText(newScaleFactor);
    }

    @Override
    public void onDoubleTap(VideoView videoView, float newScaleFactor) {
        setZoomLevelText(newScaleFactor);
        mTextZoomValue.clearAnimation();
        mTextZoomValue.setVisibility(VISIBLE);
        // Fades in at four times the pinch rate, so from alpha 0 it takes 400 / 4 = 100 ms. It
        // then holds for 400 ms, fades to 0.01 over 200 ms and finally hides the label.
        mTextZoomValue.animate()
                .alpha(1.0f)
                .setStartDelay(0)
                .setDuration(Math.round((1.0f - mTextZoomValue.getAlpha()) * 400.0f) / 4)
                .withEndAction(() -> mTextZoomValue.animate()
                        .alpha(0.01f)
                        .setDuration(200)
                        .setStartDelay(400)
                        .withEndAction(() -> mTextZoomValue.setVisibility(GONE)));
    }

    @Override
    public void onPinchToZoomFinished(VideoView videoView) {
        setParentScrollable(true);
        mTextZoomValue.clearAnimation();
        mTextZoomValue.setVisibility(VISIBLE);
        // The fade-out also scales with the current alpha. From 1.0 it takes round(0.99 * 400) =
        // 396 ms. It stops at 0.01 rather than 0, and the end action then sets the label to GONE.
        mTextZoomValue.animate()
                .setStartDelay(0)
                .alpha(0.01f)
                .setDuration(Math.round((mTextZoomValue.getAlpha() - 0.01f) * 400.0f))
                .withEndAction(() -> mTextZoomValue.setVisibility(GONE));
    }

    @Override
    public void onMoveFinished(VideoView videoView) {
        setParentScrollable(true);
    }

    @Override
    public void onTouchCanceled() {
        setParentScrollable(true);
    }

    @Override
    public void onVideoViewSurfaceChanged(VideoView videoView, Surface surface) {
        // The session is rebound whenever the surface changes. With no session, nothing is bound.
        if (mPlayerSession != null) {
            mPlayerSession.bindVideoView(videoView);
        }
    }

    @Override
    public void onRecordClicked(PlayerBottomBar bar) {
        // Requires camera to be set. Without record permission or a controller, the click does
        // nothing.
        if (!camera.getPermissions().canRecord() || controller == null) {
            return;
        }

        // Toggles based on the controller's current recording state.
        HttpApi.VIDEO_COMMAND cmd = controller.isRecordingInProgress() ?
                HttpApi.VIDEO_COMMAND.stopRecord : HttpApi.VIDEO_COMMAND.startRecord;
        if (cmd == HttpApi.VIDEO_COMMAND.startRecord) {
            AppSingleton.getInstance().sendEventGA("Devices", "Record", "camera<" + camera.getDisplayOrder() + ">");
        }

        controller.onRecordClicked(mContext, cmd, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success,int statusCode,String message) {
                // Runs whether or not the request succeeded. It re-reads the recording state from
                // the controller, and it always hides the header bar and the babycam controls.
                updateBottomContainers(false);
                mPlayerBottomBar.setRecording(controller.isRecordingInProgress());
                mPlayerBottomBar.setRecordEnabled(true);
                mPlayerHeaderBar.setRecording(controller.isRecordingInProgress());
                mPlayerHeaderBar.setVisibility(View.GONE);
                if (mBabycamControls != null)
                    mBabycamControls.setVisibility(View.INVISIBLE);
            }
        });
        // Disabled after the request is sent and re-enabled only in the callback, so a second tap
        // cannot issue a duplicate command.
        mPlayerBottomBar.setRecordEnabled(false);
    }

    @Override
    public void onSnapshotClicked(PlayerBottomBar bar) {
        if (!camera.getPermissions().canSnapshot() || controller == null) {
            return;
        }

        AppSingleton.getInstance().sendEventGA("Devices", "Snapshot", "camera<" + camera.getDisplayOrder() + ">");

        HttpApi.VIDEO_COMMAND cmd = HttpApi.VIDEO_COMMAND.takeSnapshot;
        controller.onRecordClicked(mContext, cmd, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success,int statusCode,String message) {
                mPlayerBottomBar.setSnapshotEnabled(true);
            }
        });
        // Stays disabled until the snapshot request finishes, whatever its outcome.
        mPlayerBottomBar.setSnapshotEnabled(false);
    }

    @Override
    public void onBrightnessChanged(PlayerBottomBar bar, int brightness) {
        AppSingleton.getInstance().sendEventGA("Devices", "Brightness", "camera<" + camera.getDisplayOrder() + ">");

        if (controller != null) {
            controller.changeBrightness(brightness, (success, statusCode, message) -> {
                // Shows the brightness stored on the camera, not the requested value, so a failed
                // change falls back to the stored level.
                mPlayerBottomBar.setBrightness(camera.getPropertiesData().getBrightness());
                mPlayerBottomBar.setBrightnessUpdating(false);
                mPlayerBottomBar.hideBrightnessControls();

                if (isFullscreen) {
                    scheduleHideMediaControls();
                }

                String brightnessUpdateMessage = success ?
                        getResources().getString(R.string.status_brightness_config_success) :
                        getResources().getString(R.string.camera_settings_brightness_setting_failed);

                mPlayerBottomBar.showMessageWindow(brightnessUpdateMessage);
            });

            // Stays marked as updating until the callback clears it.
            mPlayerBottomBar.setBrightnessUpdating(true);
        }
    }

    @Override
    public void onSpotlightClicked(PlayerBottomBar bar) {
        if (controller != null) {
            mPlayerBottomBar.setSpotlightEnabled(false);
            mIsSpotlightUpdating = true;

            // The requested state is the inverse of the cached running flag. The button stays
            // disabled and mIsSpotlightUpdating stays true until the response arrives.
            controller.enableSpotlight(!camera.getPropertiesData().isSpotlightRunning(), (success, statusCode, message) -> {
                // camera may have been cleared while the request was pending. In that case the
                // button and the updating flag are left as they are.
                if (camera == null) {
                    return;
                }

                mPlayerBottomBar.setSpotlightEnabled(true);

                if (isFullscreen) {
                    scheduleHideMediaControls();
                }

                String spotlightStatusMessage = success ?
                        getResources().getString(R.string.settings_nsp_caf_status_change_saved) :
                        getResources().getString(R.string.error_operation_failed);

                if (success) {
                    // Only on success is the shown state re-read from the camera's properties.
                    setSpotlightRunning(camera.getPropertiesData().isSpotlightRunning());
                    setSpotlightIntensity(camera.getPropertiesData().getSpotlightIntensity());
                }

                mPlayerBottomBar.showMessageWindow(spotlightStatusMessage);
                mIsSpotlightUpdating = false;
            });
        }
    }

    private void onSpotlightChanged(int value) {
        if (controller != null) {
            // Mirrors onSpotlightClicked, but locks the intensity seek bar instead of the button.
            setSpotlightSeekBarEnabled(false);
            mIsSpotlightUpdating = true;

            controller.changeSpotlight(value, (success, statusCode, message) -> {
                if (camera == null) {
                    return;
                }

                setSpotlightSeekBarEnabled(true);

                if (isFullscreen) {
                    scheduleHideMediaControls();
                }

                String spotlightStatusMessage = success ?
                        getResources().getString(R.string.settings_nsp_caf_status_change_saved) :
                        getResources().getString(R.string.error_operation_failed);

                if (success) {
                    setSpotlightRunning(camera.getPropertiesData().isSpotlightRunning());
                    setSpotlightIntensity(camera.getPropertiesData().getSpotlightIntensity());
                }

                mPlayerBottomBar.showMessageWindow(spotlightStatusMessage);
                mIsSpotlightUpdating = false;
            });
        }
    }

    @Override
    public void onFullscreenClicked(PlayerHeaderBar bar) {
        if (controller != null) {
            // The target mode comes from the controller's state, not from the isFullscreen field.
            boolean toFullscreen = !controller.isFullscreen();
            controller.onFullscreenRequest(toFullscreen);
            AppSingleton.getInstance().sendEventGA("Devices", toFullscreen ? "Fullscreen" : "FullscreenExit", "camera<" + camera.getDisplayOrder() + ">");

            mPlayerHeaderBar.setFullscreen(toFullscreen);
        }
    }

    @Override
    public void onSmartActionsClicked() {
        if (smartActionsLayoutListener != null) {
            smartActionsLayoutListener.onDisplaySoundSirenPanel(true);
        }
    }


    @Override
    public void onPTTClicked(PlayerBottomBar bar) {
        if (!camera.getPermissions().canTalk()) {
            return;
        }

        // The analytics event is sent only when PTT is being switched on.
        if (!isPTTActive) {
            AppSingleton.getInstance().sendEventGA("Devices", "PTT_Init", "camera<" + camera.getDisplayOrder() + ">");
        }

        ((IPermissionChecker) mContext).checkPermissionsAndRun(
                mContext.getString(R.string.camera_label_ptt_allow_access_mic_to_use),
                () -> {
                    // Ask for confirmation first when a siren is currently on
                    if (!isPTTActive
                            && mDeviceCapabilities != null
                            && mDeviceCapabilities.hasResourceType(DeviceCapabilities.ResourceType.Siren)
                            && camera.getParentBasestation() != null
                            && camera.getParentBasestation().getSirenInfo() != null
                            && camera.getParentBasestation().getSirenInfo().isOn()) {
                        new Alert(mContext, Alert.ALERT_TYPE.CONFIRM).show(
                                mContext.getString(R.string.system_devices_dialog_lte_title_turn_off_alarm_ptt),
                                mContext.getString(R.string.system_devices_dialog_lte_subtitle_turn_off_alarm_ptt),
                                (dialog, which) -> onPTTChange(!isPTTActive),
                                null);
                    } else {
                        onPTTChange(!isPTTActive);
                    }
                },
                null,
                "android.permission.RECORD_AUDIO");
    }

    @Override
    public void onMuteClicked(PlayerBottomBar bar) {
        if (controller != null && mPlayerSession != null) {
            AppSingleton.getInstance().sendEventGA("Devices", "Mute", "camera<" + camera.getDisplayOrder() + ">");
            controller.onMuteClicked();
            mPlayerBottomBar.setMuted(controller.isMuted());
        }
    }

    @Override
    public void onInterceptTouchEvent(PlayerBottomBar bar, MotionEvent ev) {
        // Any touch on the bars in fullscreen restarts the auto-hide timer for the media controls.
        if (isFullscreen) {
            scheduleHideMediaControls();
        }
    }

    @Override
    public void onInterceptTouchEvent(PlayerHeaderBar bar, MotionEvent ev) {
        if (isFullscreen) {
            scheduleHideMediaControls();
        }
    }

    @Override
    public void onHeaderBarOptionButtonClicked(HeaderBar headerBar) {
        setOptionsPopupVisible(true);
    }

    public void setOnBtnNumRecordingsClickListener(final OnBtnNumRecordingsClickListener listener) {
        mHeaderBar.setOnBtnNumRecordingsClickListener(listener);
    }

    public void clearOnBtnNumRecordingsClickListener() {
        mHeaderBar.clearOnBtnNumRecordingsClickListener();
    }


    //region Scrollviews

    /**
     * Blockable scroll view
     */
    BlockableScrollView parentScrollView = null;

    public void setBlockableScrollView(BlockableScrollView scrollView) {
        parentScrollView = scrollView;
    }

    protected void setParentScrollable(boolean scrollable) {
        if (parentScrollView != null) {
            // scrolling is allowed if PTT is not active and scrolling is allowed by the interacting view
            parentScrollView.setScrollable(!isPTTActive && scrollable);
        }
    }

    protected void setZoomLevelText(float scale) {
        // Uses the default locale, so 1.5 shows as "1.50x", or "1,50x" where a comma is the
        // decimal separator.
        mTextZoomValue.setText(String.format("%.02f", scale) + "x");
    }

    @Override
    public Bitmap getCurrentImage() {
        return mCombinedZoomVideoView.getVideoView().getCurrentImage();
    }

    public void setDisplayedErrorLevel(int displayedErrorLevel) {
        this.displayedErrorLevel = displayedErrorLevel;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The index is pushed to all three bars so they stay in step with this widget.
     */
    public void setIndex(int index) {
        this.index = index;

        mPlayerHeaderBar.setIndex(index);
        mPlayerBottomBar.setIndex(index);
        mHeaderBar.setIndex(index);
    }
    //endregion

    //*********************************************** PTT methods ***********************************************//
    IPushToTalkSession pttSession;

    public void stopPTT() {
        onPTTChange(false);
    }

    /**
     * Both flags change before the controller and the session are touched. The session is created
     * on every enable, but it is started and reported busy only when the camera speaker is not
     * muted.
     */
    protected void onPTTChange(boolean enable) {
        if (enable) {
            isPTTActive = true;
            isTwoWayTalkOn = true;

            if (controller != null) {
                controller.onPTTRequest(true);
            }

            pttSession = PushToTalkSessionFactory.createPushToTalkSessionForStreamSession(mContext, camera, mPlayerSession);

            if (!camera.getPropertiesData().isSpeakerMute()) {
                pttSession.startSession();
                StreamUtils.getInstance().onPlayerBusyStateChanged(camera.getDeviceId(), StreamUtils.UserPlayerAction.PTT, true);
            }

        } else {
            isPTTActive = false;
            isTwoWayTalkOn = false;

            if (controller != null) {
                controller.onPTTRequest(false);
            }

            // Ending and clearing the session only when one exists makes repeated disables, such
            // as stopPTT(), harmless.
            if (pttSession != null) {
                pttSession.endSession();
                pttSession = null;
                StreamUtils.getInstance().onPlayerBusyStateChanged(camera.getDeviceId(), StreamUtils.UserPlayerAction.PTT, false);
            }
        }

        // The PTT views are updated before the general refresh.
        updatePTTView();
        //update the view
        refresh();
    }


    //*******************************************Talk Window********************************************

    PopupWindow popupTalk;

    private void checkAndHidePopupView() {
        // Dismissing the talk popup also resets the parent scroll view's vertical offset to 0.
        if (popupTalk != null && popupTalk.isShowing()) {
            popupTalk.dismiss();
            popupTalk = null;
            if (parentScrollView != null) {
                parentScrollView.setTranslationY(0);
            }
        }
    }

}
