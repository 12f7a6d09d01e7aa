package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.torvilor.android.R;
import com.torvilor.android.activityzones.ActivityZonesUtil;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.soundplayer.SoundPlayerWidget;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ZoomController;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.VerticalSeekBar;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener,
		SoundPlayerActionListener, HeaderBar.OnHeaderBarButtonClickedListener,
		OnPopupMenuCheckChangeListener, IjkPlayerSession.OnPlayerSessionChangeListener,
		VideoView.PinchToZoomActionListener, VideoView.OnVideoViewSurfaceChangedListener,
		PlayerBottomBar.ActionListener,
		PlayerBottomBar.OnInterceptTouchEventListener, PlayerHeaderBar.ActionListener,
		PlayerHeaderBar.OnInterceptTouchEventListener, SessionSurfaceView {

    private BasePlayerSession mPlayerSession;
    private IjkPlayerController controller;
    private Button buttonActivate = null;
    private ArloTextView buttonSideAction = null;

    private OnCVRButtonClickListener mCVRButtonClickListener;
    private OnVideoViewActionButtonClickListener mActionButtonClickListener;

	private VerticalSeekBar mSpotlightSeekBar;
	private OnSpotlightSeekbarListener mOnSpotlightSeekbarListener;

	private View mSpotlightSlider;
    private boolean isPositionMode = false;
    private boolean isFullscreen;
    private boolean bActivityZonesCVRChargerNotificationRequired = false;
    /**
     * Read once at construction. It is used for the slider's bottom margin in both fullscreen and
     * card mode.
     */
    private final int playerBottomBarHeight = getResources()
            .getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);
    private boolean isSingleView = false;
    private boolean isTablet = AppSingleton.getInstance().isTablet();
    private boolean is7Inch = AppSingleton.getInstance().is7Inch();
    private CameraInfo camera;
    private Context mContext;
    RelativeLayout view;
    CombinedZoomVideoView mCombinedZoomVideoView;
    PlayerHeaderBar mPlayerHeaderBar;
    PlayerBottomBar mPlayerBottomBar;
    View viewForeground;
    private ImageView alertImageView;
    ArloTextView mTextOffline;
    private BabycamWidgetControls mBabycamControls;
    private SoundPlayerWidget mSoundPlayerWidget;
    private ZoomController mZoomController;

    public enum Action{
        RMA,
        INACTIVE_CAMERA_UPGRADE_PLAN,
        INACTIVE_CAMERA_ACTIVATE,
		ARLO_MOBILE,
		UPDATE_BASESTATION,
		UPDATE_CAMERA
    }

	public boolean bShowTimeline;
	private int margin_size_px ;
	private int bar_height_px ;

    public void setSingleView(boolean singleView) {
        isSingleView = singleView;
    }

    private PLAYBACK_MODE mPlaybackMode = PLAYBACK_MODE.live;

	public enum PLAYBACK_MODE{
		live,
		cvr
	}

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        if (mSoundPlayerWidget != null) {
            mSoundPlayerWidget.setVisible(isVisible);
        }
        if (mBabycamControls != null) {
            mBabycamControls.setVisible(isVisible);
        }
    }

	@Override
	public void onResize() {
        if (isFullscreen) {
            // There is nothing to resize without layout params or while GONE.
            if(getLayoutParams() == null || getVisibility() == View.GONE)
                return;
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
            onOrientationChanged(getContext().getResources().getConfiguration().orientation);
        } else {
            if(isSingleView && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // Precondition: the parent must be a LinearLayout, or this cast throws
                // ClassCastException.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);

                // mContext must be a RequestPermissionsCompatActivity. The height is the screen
                // height minus the action bar, and the width follows from it at 16:9.
                int height = screenSize.y - ((RequestPermissionsCompatActivity) mContext).getActionBarHeight();

                params.height = height;
                params.width = getWidthForHeight(height);
                params.gravity = Gravity.CENTER;

                setLayoutParams(params);
                onOrientationChanged(getContext().getResources().getConfiguration().orientation);
			}else if(bShowTimeline && getLayoutParams() != null && getVisibility() != View.GONE && isTablet &&
					getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point screenSize = new Point();
				display.getSize(screenSize);
				ViewGroup.LayoutParams params = getLayoutParams();

				// Tablet landscape with a timeline: the video gets half the screen height. On
				// 7-inch screens two margins are taken off, otherwise the bar height is added.
				// Screen height 1200 with a 16 px margin gives 600 - 32 = 568.
				params.height = screenSize.y/2;
				if(is7Inch){
					params.height -= margin_size_px + margin_size_px;
				}else {
					params.height += this.bar_height_px ;
				}
				params.width = getWidthForHeight(params.height);
				setLayoutParams(params);
				onOrientationChanged(getContext().getResources().getConfiguration().orientation);
			} else {
                super.onResize();
            }
        }
	}

	@Override
	protected int getWidthForHeight(int height) {
        if (isFullscreen) {
            return -20;
        } else {
            // Subtract the bar height only when the bar sits under the video (no timeline, not
            // position mode), then apply 16:9. With height 660 and a 120 px bar: (660 - 120) * 16
            // / 9 = 960.
            return (height - (!bShowTimeline && !isPositionMode ? bar_height_px :  0))*16/9;
        }
	}

	@Override
	protected int getHeightForWidth(int width) {
        if (isFullscreen || isSingleView) {
            return -20;
        } else {
            // Inverse of getWidthForHeight. Width 960 with a 120 px bar gives 540 + 120 = 660.
            // Integer division rounds down, so width 100 gives 56.
            return 9 * width / 16 + (!bShowTimeline && !isPositionMode ? bar_height_px : 0);
        }
	}

	/**
     * Returns the charger notification text for Activity Zones and/or CVR, or an empty string
     * if the notification should not be displayed
     */
    private String getPro2ChargeNotificationText(){
        // An empty string means no notification should be shown.
        if(!shouldDisplayActivityZonesCVRChargerModalNotification()) {
            return "";
        }

        // Charging Activity Zones + CVR Power Source Discharging
        if(!camera.getPropertiesData().getMapActivityZones().isEmpty() && ActivityZonesUtil.isWrongChangerForActivityZones(camera) &&
                !ActivityZonesUtil.isCameraUsingCloudActivityZones(camera) && camera.getCVREnabled()){
            return getContext().getString(R.string.camera_management_error_ac_disconnected_cvr_and_act_disabled);
        }

        // Charging CVR Power Source Discharging
        if(camera.getCVREnabled()){
            return getContext().getString(R.string.camera_management_error_ac_disconnected_cvr_disabled);
        }

        // Charging Activity Zones Power Source Discharging
        return getContext().getString(R.string.camera_management_error_ac_disconnected_act_disabled);
    }

	/**
	 * Returns true if the camera's power source does not support its Activity Zones or CVR
	 */
    private boolean needsActivityZonesCVRChargerAlert(){
        // Either trigger raises the alert. One is non-cloud Activity Zones on a wrong charger. The
        // other is CVR on one of the two listed models with AC power reported as FALSE. A null
        // power state does not count as disconnected.
        return (!camera.getPropertiesData().getMapActivityZones().isEmpty()
                && ActivityZonesUtil.isWrongChangerForActivityZones(camera)
                && !ActivityZonesUtil.isCameraUsingCloudActivityZones(camera))
                || ((camera.getModelId().equalsIgnoreCase("VMC4030p") || camera.getModelId().equalsIgnoreCase("VMC5040"))
                && camera.getCVREnabled() && camera.getPropertiesData().isConnectedToACPower() == Boolean.FALSE);
    }

    private boolean shouldDisplayActivityZonesCVRChargerModalNotification(){
        // The alert shows when it is forced through the flag, or when the user has not yet
        // dismissed it for this camera.
        return needsActivityZonesCVRChargerAlert() &&
               (bActivityZonesCVRChargerNotificationRequired || !camera.wasCVRZonesNotAvailableNotificationDismissed());
    }

    private boolean shouldDisplayActivityZonesCVRChargerActionButton(){
        // The action button appears only with no timeline, no modal notification and no bound
        // session.
        return !bShowTimeline && !shouldDisplayModalNotification() && mPlayerSession == null && needsActivityZonesCVRChargerAlert();
    }

    private boolean shouldDisplayActivityZonesNotSetUpActionButton(){
        // The setup prompt needs cloud zones with none defined, a received connection state,
        // permission to change settings, and the user not having clicked "not now".
        return !bShowTimeline && !camera.isActivityZoneNotNowClicked() && !shouldDisplayModalNotification() && mPlayerSession == null
                && ActivityZonesUtil.isCameraUsingCloudActivityZones(camera)
                && camera.isCameraConnectionStateReceived()
                && camera.getPropertiesData().getMapActivityZones().isEmpty()
                && camera.getPermissions().canChangeResolutionAndBatteryUsage();
    }
	
	private void displayModalNotification(final ModalNotification notification) {
		// A null notification leaves the current overlay unchanged.
		if (notification == null) {
			return;
		}
        mTextOffline.setText(notification.getText());
        mTextOffline.setVisibility(View.VISIBLE);

        viewForeground.setVisibility(View.VISIBLE);

        if(notification.type == ModalNotification.Type.ALERT){
            alertImageView.setVisibility(View.VISIBLE);
        } else{
            alertImageView.setVisibility(View.GONE);
        }

        if (notification.getActionText() != null) {
            buttonActivate.setText(notification.getActionText());
            // Each display replaces the previous click listener. The runnable is checked at click
            // time, so a null runnable makes the click do nothing.
            buttonActivate.setOnClickListener(view -> {
                if (notification.getActionRunnable() != null) {
                    notification.getActionRunnable().run();
                }
            });
            buttonActivate.setVisibility(View.VISIBLE);
        } else {
            buttonActivate.setVisibility(GONE);
        }

        if (notification.getSecondaryActionText() != null) {
            buttonSideAction.setText(notification.getSecondaryActionText());
            buttonSideAction.setOnClickListener(view -> {
                if (notification.getSecondaryActionRunnable() != null) {
                    notification.getSecondaryActionRunnable().run();
                }
            });
            buttonSideAction.setVisibility(View.VISIBLE);
        } else {
            buttonSideAction.setVisibility(GONE);
        }
	}

    private void displayNeverStreamedNotification(){
		mTextOffline.setText(mContext.getString(R.string.camera_state_label_hit_play_button));
		mTextOffline.setVisibility(View.VISIBLE);

		viewForeground.setVisibility(View.VISIBLE);
		buttonActivate.setVisibility(View.GONE);
        buttonSideAction.setVisibility(View.GONE);
		alertImageView.setVisibility(View.GONE);
    }

	private void hideModalNotification() {
        mTextOffline.setVisibility(View.GONE);
        viewForeground.setVisibility(View.GONE);
		buttonActivate.setVisibility(View.GONE);
        buttonSideAction.setVisibility(View.GONE);
		alertImageView.setVisibility(View.GONE);
	}

	private void showSpotlightSlider() {
		if(camera == null) {
			return;
		}

		RelativeLayout.LayoutParams params;

		// The slider is inflated once, lazily. It is inflated with attachToRoot false so that
		// addViewToCard adds it. Later calls reuse it and only refresh visibility, progress and
		// bottom margin.
		if (mSpotlightSlider == null){
			mSpotlightSlider = LayoutInflater.from(getContext()).inflate(R.layout.spotlight_slider, this, false);

			mSpotlightSeekBar = (VerticalSeekBar) mSpotlightSlider.findViewById(R.id.spotlight_seekbar);
			mSpotlightSeekBar.setOnVerticalSeekBarProgressChangedListener(new VerticalSeekBar.OnVerticalSeekBarProgressChangedListener() {
				@Override
				public void onProgressChanged(int progress) {

				}

				@Override
				public void onStartTrackingTouch(int progress) {
					if(mOnSpotlightSeekbarListener != null){
						mOnSpotlightSeekbarListener.onSpotlightSeekbarTouch(VideoViewLayout.this, true);
					}
				}

				@Override
				public void onStopTrackingTouch(int progress) {
					// Intensity is applied only when the touch ends, not on each progress change.
					onSpotlightChanged(progress);
					if(mOnSpotlightSeekbarListener != null){
					    mOnSpotlightSeekbarListener.onSpotlightSeekbarTouch(VideoViewLayout.this, false);
					}
				}
			});

			mSpotlightSeekBar.setProgress(camera.getPropertiesData().getSpotlightIntensity());

			params = new RelativeLayout.LayoutParams(
					PixelUtil.dpToPx(getContext(), 35),
					PixelUtil.dpToPx(getContext(), 120));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// This keeps the slider above the bottom bar. Outside fullscreen the extra bar height
			// is stacked on top.
			params.bottomMargin = (isFullscreen ? 0 : bar_height_px) + playerBottomBarHeight;
			params.rightMargin = PixelUtil.dpToPx(getContext(), 2);
			addViewToCard(mSpotlightSlider, params);
		} else{
			mSpotlightSlider.setVisibility(VISIBLE);

			mSpotlightSeekBar.setProgress(camera.getPropertiesData().getSpotlightIntensity());

			params = (RelativeLayout.LayoutParams) mSpotlightSlider.getLayoutParams();
			params.bottomMargin = (isFullscreen ? 0 : bar_height_px) + playerBottomBarHeight;
			mSpotlightSlider.setLayoutParams(params);
		}
	}

	private void hideSpotlightSlider() {
		if(mSpotlightSlider != null){
			mSpotlightSlider.setVisibility(GONE);
		}
	}

	private void setSpotlightRunning(final boolean isRunning){
		// Posted so that the bar and slider are updated on the view's UI thread, in call order.
		post(new Runnable() {
			@Override
			public void run() {
				mPlayerBottomBar.setSpotlightRunning(isRunning);
				if(isRunning){
					showSpotlightSlider();
				} else {
					hideSpotlightSlider();
				}
			}
		});
	}

	private void setSpotlightIntensity(final int spotlightIntensity){
		post(new Runnable() {
			@Override
			public void run() {
				// The seek bar stays null until the slider is first shown, so this update is
				// dropped before then.
				if(mSpotlightSeekBar != null){
					mSpotlightSeekBar.setProgress(spotlightIntensity);
				}
			}
		});
	}

	private void setSpotlightSeekBarEnabled(final boolean enabled){
		post(new Runnable() {
			@Override
			public void run() {
				if(mSpotlightSeekBar != null){
					mSpotlightSeekBar.setEnabled(enabled);
					// A disabled seek bar is dimmed to 45% opacity.
					mSpotlightSeekBar.setAlpha(enabled ? 1.0f : 0.45f);
				}
			}
		});
	}

    /**
     * Sets the playback mode of this widget and refreshes it
     * @param mode playback mode
     */
    public void setPlaybackMode(PLAYBACK_MODE mode) {
        mPlaybackMode = mode;
        refresh();
    }

	@Override
	public void bindPlayerSession(BasePlayerSession session) {
		// bind player session to video view
		if (mPlayerSession != null && !mPlayerSession.equals(session)) {
			// unbind previous one, if different from current
			unbindPlayerSession();
		}
		// session must be non-null, since it is used right away.
		mPlayerSession = session;

		// init video view UI and bind it to media player
		mPlayerSession.bindVideoView(mCombinedZoomVideoView.getVideoView());

		// listen to player session changes
		mPlayerSession.addListener(this);

		// notify zoomController of player session events
		(mPlayerSession).addOnMetadataUpdatedListener(mZoomController);

		onPlayerSessionBound();
	}

	private void onPlayerSessionBound() {
		// A session may have been unbound before this runs.
		if (mPlayerSession == null) return;
		// update zoomController
		mZoomController.setCurrentStreamingType(mPlayerSession.getVideoStreamingType());

		mPlayerHeaderBar.setIsLocalMode(mPlayerSession.isLocalStreaming());
		mPlayerHeaderBar.setDisplay4K(mPlayerSession.is4k());

        // When best local streaming is on but the stream is not 4K, the 4K badge is still shown,
        // dimmed.
        if (mPlayerSession.isLocalStreaming() && camera.getPropertiesData().getBestLocalLiveStreaming() == CameraInfo.BEST_LOCAL_STREAMING.on && !mPlayerSession.is4k()) {
            mPlayerHeaderBar.setDisplay4K(true);
            mPlayerHeaderBar.set4KDimmed(true);
        }

        refresh();
	}

	@Override
	public void unbindPlayerSession() {
		// unbind player session from video view
		if (mPlayerSession != null) {
			// Detach the view and listeners before clearing the field. onPlayerSessionUnbound then
			// runs with mPlayerSession already null, so refresh sees no session.
			mPlayerSession.bindVideoView(null);
			mPlayerSession.removeListener(this);
			mPlayerSession.removeOnMetadataUpdatedListener(mZoomController);
			mPlayerSession = null;
			onPlayerSessionUnbound();
		}
	}

	private void onPlayerSessionUnbound() {
		// The UI is refreshed first, then zoom is reset on both the controller and the view.
		refresh();

		// revert zoom to normal
		mZoomController.reset();
		mCombinedZoomVideoView.resetZoom();

		// Clears the 4K badge state that onPlayerSessionBound may have set.
		mPlayerHeaderBar.setDisplay4K(false);
        mPlayerHeaderBar.set4KDimmed(false);
	}

    public IjkPlayerController getController() {
        return controller;
    }

    /**
     * Notify anyone interested about the action button being clicked
     * @param action which action button has been clicked
     */
    private void notifyActionButtonClick(Action action) {
        if (mActionButtonClickListener != null) {
            mActionButtonClickListener.onVideoViewActionButtonClicked(this, action);
        }
    }

	/**
	 * Sets the OnVideoViewActionButtonClickListener listener to be notified about video view action button clicks
     * @param listener OnVideoViewActionButtonClickListener
	 */
    public void setOnVideoViewActionButtonClickListener(OnVideoViewActionButtonClickListener listener) {
        mActionButtonClickListener = listener;
    }

	/**
	 * Sets OnCVRButtonClickListener listener to be notified about CVR button clicks
	 * @param listener OnCVRButtonClickListener
	 */
    public void setOnCVRButtonClickListener(OnCVRButtonClickListener listener) {
        mCVRButtonClickListener = listener;
    }

    /**
     * Sets OnSpotlightSeekbarListener listener to be notified about touches to the spotlight seekbar
     * @param listener OnSpotlightSeekbarListener
     */
    public void setOnSpotlightSeekbarListener(OnSpotlightSeekbarListener listener) {
        mOnSpotlightSeekbarListener = listener;
    }

    @Override
	public void onSoundPlayerMaximized() {
	}

	@Override
	public void onSoundPlayerMinimized() {
	}

	@Override
	public void onSoundPlayerNextClicked() {
	}

	@Override
	public void onSoundPlayerPreviousClicked() {
	}

	@Override
	public void onSoundPlayerPlayClicked(boolean isPlaying) {
	}

	@Override
	public void onSoundPlayerProgressChanged(int progress) {
	}

	@Override
	public void onSoundPlayerRepeatClicked(boolean isRepeating) {
	}

	@Override
	public void onSoundPlayerShuffleClicked(boolean isShuffle) {
	}

	@Override
	public void onSoundPlayerVolumeChanged(int volume) {
	}

    public interface OnVideoViewActionButtonClickListener {
        /**
         * Called when a video view action button is clicked
         * @param videoViewLayout the video view layout that triggered the callback
         * @param action which actionButton has been clicked
         */
        void onVideoViewActionButtonClicked(VideoViewLayout videoViewLayout, Action action);
    }

	public interface OnCVRButtonClickListener {
		/**
		 * Called when the CVR button is clicked
		 * @param videoViewLayout the card that triggered the callback
		 */
		void onCVRButtonClicked(VideoViewLayout videoViewLayout);
	}

    public interface OnSpotlightSeekbarListener {
		/**
		 * Called when a touch on the spotlight seekbar starts or stops
		 * @param videoViewLayout the card that triggered the callback
		 */
        void onSpotlightSeekbarTouch(VideoViewLayout videoViewLayout, boolean isTouched);
    }

}
