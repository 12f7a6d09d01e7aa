package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torvilor.android.R;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.pushtotalk.IPushToTalkSession;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.soundplayer.SoundPlayerWidget;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.timeline.TimelineView;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.ZoomController;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.VerticalSeekBar;
import com.torvilor.android.widget.ZoomLocationView;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuAdapter;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItem;

/**
 * A device tile that combines the video view, header and bottom bars, buffering and status
 * indicators, and notification banners. It implements the listener interfaces of those parts, so
 * their callbacks all arrive here.
 */
@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener, SoundPlayerActionListener, HeaderBar.OnHeaderBarButtonClickedListener, OnPopupMenuCheckChangeListener, IjkPlayerSession.OnPlayerSessionChangeListener, VideoView.PinchToZoomActionListener, VideoView.OnVideoViewSurfaceChangedListener, PlayerBottomBar.ActionListener, PlayerBottomBar.OnInterceptTouchEventListener, PlayerHeaderBar.ActionListener, PlayerHeaderBar.OnInterceptTouchEventListener, SessionSurfaceView {
    public static final String TAG = "VideoViewLayout";

    public static final float BAR_ALPHA = 0.8F;
    private static final int FADE_ANIMATION_DURATION = 400;

    /**
     * Field initializers run after the BaseDeviceWidget constructor returns, so getResources() can
     * be called here. Both heights come from the same dimension resource, so they are always
     * equal.
     */
    private final int playerHeaderBarHeight = getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);
    private final int playerBottomBarHeight = getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);

    // video view
    private BasePlayerSession mPlayerSession;
    private IjkPlayerController controller;
    private int margin_size_px;
    static int ACTIVATE_TEXT_ID = 32;
    static int RECORDINGS_CHICKLET_ID = 16;

    private boolean isPositionMode = false;

    //Reference for the bottom bar
    private int bar_height_px;

    private boolean bNonCompatibleChargerMessageDismissed = false;
    private boolean bCriticalTemperatureMessageDismissed = false;

    private boolean bActivityZonesCVRChargerNotificationRequired = false;
    private boolean bActivityZonesNotSetUpNotificationRequired = false;

    private static final int PTT_TEXT_WIDTH = 20;
    private static final int PTT_TEXT_HEIGHT = 100;
    private static final int PTT_DPI_HEIGHT = 400;
    private static final int PTT_PORTRAIT_DPI_MIN_HEIGHT = 250;

    /**
     * This delay is in seconds, while the hide timers below take milliseconds.
     */
    private static final int BOTTOM_NOTIFICATION_TIME_SECONDS = 5;

    private ScheduledFuture mBottomNotificationTimerTask;

    // private Camera ref
    private CameraInfo camera;
    private DeviceCapabilities mDeviceCapabilities;
    private DeviceCapabilities mParentDeviceCapabilities;

    private Button buttonActivate = null;
    private ArloTextView buttonSideAction = null;

    /**
     * The offline state is shown for the timeline unless this flag is cleared.
     */
    public boolean bDisplayOfflineForTimeline = true;
    public boolean bShowTimeline;

    private Context mContext;

    // card view
    private CardView cardView;
    private boolean isUseCardView = false;
    private boolean isCardViewInFullScreen = false;

    private int index;

    private String cameraId;
    private boolean isFullscreen;

    RelativeLayout view;

    CombinedZoomVideoView mCombinedZoomVideoView;

    HeaderBar mHeaderBar;
    PlayerHeaderBar mPlayerHeaderBar;
    PlayerBottomBar mPlayerBottomBar;

    LinearLayout bufferingIndicator;

    private ArloTextView statusMessage;

    FrameLayout mFrameLayout;

    ImageView lastImage;

    View viewForeground;
    private View mSirenEnabledView;

    private LinearLayout mMessageContainer;

    View btnPlay;
    ImageView imagePlay;

    private ImageView alertImageView;

    ArloTextView mTextOffline;
    ArloTextView mTextRecordTimer;

    ArloTextView mTextZoomValue;

    // Popup menu
    private BottomSheetDialog mOptionsPopupMenu;
    private PopupMenuAdapter mOptionsPopupMenuAdapter;
    private List<PopupMenuItem> mOptionsPopupMenuItems;
    private OnVideoViewActionButtonClickListener mActionButtonClickListener;
    private LinearLayout mLeftBottomContainer;
    private ZoomLocationView mZoomLocationView;
    private LinearLayout mActionButtonContainer;
    private ImageView btnUSBStorageAction1;
    private ImageView btnUSBStorageAction2;
    private ImageView btnSDCardStorageAction;
    private ImageView mButtonChargeNotification;
    private ImageView mButtonActivityZonesNotSetUp;
    private View mBottomNotificationView;
    private TextView mBottomNotificationText;
    private ImageView mBottomNotificationImage;
    private OnCVRButtonClickListener mCVRButtonClickListener;
    private String sId;
    private BabycamWidgetControls mBabycamControls;

    private TimelineView.OnTimelineActionListener mTimelineActionListener;
    private View nonMotionDetectableArea;
    private boolean showNonMotionDetectableArea = false;
    private OnGeoNotificationDismissListener onGeoNotificationDismissListener;
    PopupWindow popupTalk;
    IPushToTalkSession pttSession;
    Timer restartTimer;
    BlockableScrollView parentScrollView = null;

    /**
     * A new widget starts in live mode, not cvr.
     */
    private PLAYBACK_MODE mPlaybackMode = PLAYBACK_MODE.live;
    private boolean isAudioStreamLoading = false;
    private boolean isCVRAvailable = false;
    private int displayedErrorLevel = 0;

    // Toggles the media controls while the stream is playing or preparing
    private OnMediaControlsVisibilityChangeListener mMediaControlsVisibilityListener = new OnMediaControlsVisibilityChangeListener() {
        @Override
        public void onMediaControlsVisibilityChangeRequested() {
            // The toggle is ignored when there is no session or the session is in any state other
            // than PLAYING or PREPARING. The play/pause flag is set from the old controls state
            // before that state flips, so the play button follows the controls: it shows when they
            // show and hides when they hide.
            if (mPlayerSession != null && (mPlayerSession.getState() == BasePlayerSession.State.PLAYING || mPlayerSession.getState() == BasePlayerSession.State.PREPARING)) {
                isPlayPauseButtonVisible = !isMediaControlsVisible;
                setMediaControlsVisible(!isMediaControlsVisible);
            }
        }
    };

    private SoundPlayerWidget mSoundPlayerWidget;

    private VerticalSeekBar mSpotlightSeekBar;
    private View mSpotlightSlider;

    private boolean mIsSpotlightUpdating;

    private OnSpotlightSeekbarListener mOnSpotlightSeekbarListener;

    private View mDismissibleNotificationView;
    private ArloTextView mDismissibleNotificationText;

    private ZoomController mZoomController;

    private static final ModalNotificationScenario[] MODAL_NOTIFICATION_SCENARIOS = {
            ModalNotificationScenario.restricted, ModalNotificationScenario.deactivated, ModalNotificationScenario.networkNotAvailable,
            ModalNotificationScenario.connecting, ModalNotificationScenario.arloMobileThreshold, ModalNotificationScenario.batteryCritical,
            ModalNotificationScenario.shutdownHot, ModalNotificationScenario.shutdownCold, ModalNotificationScenario.temperatureLowPower,
            ModalNotificationScenario.basestationOffline, ModalNotificationScenario.cameraOffline, ModalNotificationScenario.cameraUpdating,
            ModalNotificationScenario.basestationUpdating, ModalNotificationScenario.chargingPausedHot, ModalNotificationScenario.chargingPausedCold,
            ModalNotificationScenario.wrongCharger, ModalNotificationScenario.faultCharger, ModalNotificationScenario.basestationUpdateRequired,
            ModalNotificationScenario.cameraUpdateRequired, ModalNotificationScenario.privacyActive, ModalNotificationScenario.cvrDisabledTimeline,
            ModalNotificationScenario.cvrActivityZonesDisabled, ModalNotificationScenario.activityZonesNotSetUp };

    public enum PLAYBACK_MODE {
        live, cvr
    }

    private boolean canBeActivated = false;
    private boolean isSingleView = false;

    /**
     * The media controls and the play button both start visible. The timers only ever hide them.
     */
    private boolean isMediaControlsVisible = true;
    /**
     * The duration and tick interval are both 5000 ms, so this works as a single 5 second delay.
     * Only onFinish does anything, and it hides the controls only in fullscreen.
     */
    private HideBarTimer mHideBarTimer = new HideBarTimer(5000L, 5000L);

    private boolean isPlayPauseButtonVisible = true;
    /**
     * This works as a single 2 second delay, the same way as the bar timer. When it expires, the
     * play button is hidden.
     */
    private HidePlayButtonTimer mHidePlayButtonTimer = new HidePlayButtonTimer(2000L, 2000L);

    public interface OnCVRButtonClickListener {
        void onCVRButtonClicked(VideoViewLayout videoViewLayout);
    }

    public interface OnVideoViewActionButtonClickListener {
        void onVideoViewActionButtonClicked(VideoViewLayout videoViewLayout, Action action);
    }

    public interface OnSpotlightSeekbarListener{
        public void onSpotlightSeekbarTouch(VideoViewLayout videoView, boolean isTouchActive);
    }

    public interface OnMediaControlsVisibilityChangeListener {
        /**
         * Called when visibility of media controls should be changed.
         */
        void onMediaControlsVisibilityChangeRequested();
    }

    /**
     * Hides the play button once, after its delay. onTick is left empty because only expiry
     * matters.
     */
    private class HidePlayButtonTimer extends CountDownTimer {

        public HidePlayButtonTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        /**
         * Callback fired when the time is up.
         */
        @Override
        public void onFinish() {
            if (btnPlay != null) {
                btnPlay.setVisibility(GONE);
            }
            // The flag is cleared even when btnPlay is null, so the visibility state still reads
            // as hidden.
            isPlayPauseButtonVisible = false;
        }
    }

    private boolean isTimelineCurrentDay = true;

    /**
     * Hides the media controls once, after its delay, but only while in fullscreen.
     */
    private class HideBarTimer extends CountDownTimer {

        public HideBarTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        /**
         * Callback fired when the time is up.
         */
        @Override
        public void onFinish() {
            // Any exception thrown while hiding is logged and not rethrown, so it cannot escape
            // the timer callback.
            try {
                if (isFullscreen) {
                    setMediaControlsVisible(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when hiding bars: " + e.getMessage());
            }
        }
    }

    private boolean isPTTActive = false;
    boolean	isTwoWayTalkOn	= false;

    private SmartActionsLayoutListener smartActionsLayoutListener = null;

    /**
     * Both values are read once, when the widget is constructed. A later change in the singleton's
     * answer does not reach an existing widget.
     */
    private boolean isTablet = AppSingleton.getInstance().isTablet();
    private boolean is7Inch = AppSingleton.getInstance().is7Inch();

}
