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
import java.util.concurrent.ScheduledExecutorService;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuAdapter;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItem;

import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.widget.PixelUtil;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.communication.IBSNotification;
import android.support.constraint.ConstraintLayout;
import com.annimon.stream.Stream;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.storage.StorageInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Surface;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.pushtotalk.PushToTalkSessionFactory;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.soundplayer.SoundPlayerPlaylistSettingsActivity;
import com.torvilor.android.soundplayer.SoundPlayerTimerSettingsActivity;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.widget.camera.CameraWidgetErrorAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import com.torvilor.android.fragment.CameraViewFragment;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.utils.VuezoneModel;
import android.support.design.widget.BottomSheetBehavior;
import android.widget.AdapterView;
import android.widget.ListView;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.settings.AlertSettingsActivity;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemCheck;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemText;
import android.view.Display;
import android.view.WindowManager;
import com.torvilor.android.activityzones.ActivityZonesUtil;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.service.AddonPlanModel;
import android.widget.ProgressBar;
import com.torvilor.android.pushtotalk.OnPTTConnectionListener;
/**
 * The constructors take a camera and mode flags rather than the standard view attribute set, so
 * this view cannot be inflated from XML; the annotation silences the lint check that expects the
 * standard constructors.
 */
@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener, SoundPlayerActionListener, HeaderBar.OnHeaderBarButtonClickedListener, OnPopupMenuCheckChangeListener, IjkPlayerSession.OnPlayerSessionChangeListener, VideoView.PinchToZoomActionListener, VideoView.OnVideoViewSurfaceChangedListener, PlayerBottomBar.ActionListener, PlayerBottomBar.OnInterceptTouchEventListener, PlayerHeaderBar.ActionListener, PlayerHeaderBar.OnInterceptTouchEventListener, SessionSurfaceView {
    public static final String TAG = "VideoViewLayout";

    /**
     * Alpha given to the header bar while fullscreen or in timeline playback; outside those modes
     * updateBars and toggleFullscreen reset it to 1.0.
     */
    public static final float BAR_ALPHA = 0.8F;
    /**
     * Duration in ms of a full fade of the zoom label. The pinch animations scale it by the
     * distance still to travel, so a fade-in that starts from alpha 0.01 lasts round(0.99 * 400) =
     * 396 ms.
     */
    private static final int FADE_ANIMATION_DURATION = 400;

    /**
     * Both heights read the same dimension resource, so the player header bar and the player
     * bottom bar always have equal height; they also serve as top margins for the baby-monitor and
     * sound-player widgets and as the bottom offset of the spotlight slider.
     */
    private final int playerHeaderBarHeight = getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);
    private final int playerBottomBarHeight = getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);

    // video view
    private BasePlayerSession mPlayerSession;
    /**
     * Set through setController and null until then; play and pause, record, snapshot, mute, talk,
     * brightness and spotlight requests all go through it, and releaseFull clears it again.
     */
    private IjkPlayerController controller;
    /**
     * Recomputed in onOrientationChanged: the base widget margin in landscape, 0 in portrait. It
     * pads the tile only in the grid layout, meaning not fullscreen, timeline, position mode or
     * single view.
     */
    private int margin_size_px;
    static int ACTIVATE_TEXT_ID = 32;
    static int RECORDINGS_CHICKLET_ID = 16;

    /**
     * In position mode no bars are added and refresh only shows the video and hides notifications;
     * setPositionMode changes the flag later but does not rebuild the bars.
     */
    private boolean isPositionMode = false;

    //Reference for the bottom bar
    private int bar_height_px;

    /**
     * Per-instance dismissal flags set by the "got it" actions of the wrong-charger and the two
     * temperature scenarios. The hot and cold charging scenarios share the second flag, so
     * dismissing one also hides the other, and both flags reset whenever a new layout is built.
     */
    private boolean bNonCompatibleChargerMessageDismissed = false;
    private boolean bCriticalTemperatureMessageDismissed = false;

    /**
     * Set when the user taps the charger action button, which forces the charger scenario to
     * display even after an earlier dismissal; refresh clears it once
     * needsActivityZonesCVRChargerAlert no longer holds.
     */
    private boolean bActivityZonesCVRChargerNotificationRequired = false;
    /**
     * The only condition of the activityZonesNotSetUp scenario; the zones action button sets it,
     * and both buttons of that notification clear it.
     */
    private boolean bActivityZonesNotSetUpNotificationRequired = false;

    /**
     * Constants of the talk popup height formula in updatePTTView, where height =
     * dp(PTT_DPI_HEIGHT + (messageLength / PTT_TEXT_WIDTH) * PTT_TEXT_HEIGHT), and of the minimum
     * popup height in portrait.
     */
    private static final int PTT_TEXT_WIDTH = 20;
    private static final int PTT_TEXT_HEIGHT = 100;
    private static final int PTT_DPI_HEIGHT = 400;
    private static final int PTT_PORTRAIT_DPI_MIN_HEIGHT = 250;

    /**
     * Delay before showBottomNotification's scheduled task hides the bottom banner again.
     */
    private static final int BOTTOM_NOTIFICATION_TIME_SECONDS = 5;

    /**
     * Pending hide of the bottom banner; a new banner or an explicit hide cancels it before
     * scheduling or hiding.
     */
    private ScheduledFuture mBottomNotificationTimerTask;

    // private Camera ref
    private CameraInfo camera;
    /**
     * Either may be null at construction when the camera has not reported capabilities yet;
     * refresh picks them up lazily and passes them on to the header bar.
     */
    private DeviceCapabilities mDeviceCapabilities;
    private DeviceCapabilities mParentDeviceCapabilities;

    /**
     * Primary and secondary buttons of the modal notification, each created once in the
     * constructor; displayModalNotification rebinds their text and click handlers every time a
     * notification is shown.
     */
    private Button buttonActivate = null;
    private ArloTextView buttonSideAction = null;

    /**
     * Rewritten by every refresh: true only while the timeline shows the current day and the mode
     * is live.
     */
    public boolean bDisplayOfflineForTimeline = true;
    /**
     * Set from the playbackMode constructor argument; when true the header bar stays hidden and
     * most layouts skip the bottom reservation for it.
     */
    public boolean bShowTimeline;

    private Context mContext;

    // card view
    private CardView cardView;
    /**
     * isUseCardView decides whether children go into a rounded card. isCardViewInFullScreen
     * records whether the card's margins, radius and elevation have been stripped, so that
     * onOrientationChanged only edits the card when the mode actually changes.
     */
    private boolean isUseCardView = false;
    private boolean isCardViewInFullScreen = false;

    /**
     * Forwarded to all three bars by setIndex.
     */
    private int index;

    private String cameraId;
    private boolean isFullscreen;

    /**
     * Content container: when a card is used, every overlay added through addViewToCard lands
     * here; otherwise they are added directly to this view and this container holds only the black
     * background.
     */
    RelativeLayout view;

    /**
     * Wraps the VideoView with pinch zoom. It is created first, so the bars and overlays added
     * later draw on top of it.
     */
    CombinedZoomVideoView mCombinedZoomVideoView;

    HeaderBar mHeaderBar;
    PlayerHeaderBar mPlayerHeaderBar;
    PlayerBottomBar mPlayerBottomBar;

    /**
     * Inflated spinner with a status line; updateBufferingIndicator decides both its visibility
     * and its text.
     */
    LinearLayout bufferingIndicator;

    private ArloTextView statusMessage;

    FrameLayout mFrameLayout;

    /**
     * Still image shown in place of the video whenever nothing is playing in live mode;
     * updateBackground picks its drawable.
     */
    ImageView lastImage;

    /**
     * 60% black dim layer, shown together with modal and never-streamed messages and hidden by
     * hideModalNotification.
     */
    View viewForeground;
    private View mSirenEnabledView;

    /**
     * Centered column holding the play button, the alert icon, the message text and the two action
     * buttons; it is hidden while the dismissible error notification is shown and restored when
     * that is closed.
     */
    private LinearLayout mMessageContainer;

    View btnPlay;
    ImageView imagePlay;

    private ImageView alertImageView;

    ArloTextView mTextOffline;
    ArloTextView mTextRecordTimer;

    ArloTextView mTextZoomValue;

    // Popup menu
    private BottomSheetDialog mOptionsPopupMenu;
    /**
     * The dialog is rebuilt on every open, but the item list and adapter are created on the first
     * open and reused; until then updateOptionsMenu returns early because the list is null.
     */
    private PopupMenuAdapter mOptionsPopupMenuAdapter;
    private List<PopupMenuItem> mOptionsPopupMenuItems;
    private OnVideoViewActionButtonClickListener mActionButtonClickListener;
    /**
     * Bottom-left holder for the zoom location view; updateBottomLeftContainerLayoutParams raises
     * it above the player bottom bar while that bar is visible.
     */
    private LinearLayout mLeftBottomContainer;
    private ZoomLocationView mZoomLocationView;
    /**
     * Bottom-right column of storage, charger and zones action buttons; updateActionButtons sets
     * their visibility.
     */
    private LinearLayout mActionButtonContainer;
    private ImageView btnUSBStorageAction1;
    private ImageView btnUSBStorageAction2;
    private ImageView btnSDCardStorageAction;
    private ImageView mButtonChargeNotification;
    private ImageView mButtonActivityZonesNotSetUp;
    /**
     * Bottom banner used for geofence messages: showBottomNotification fills and shows it, and a
     * scheduled task hides it after five seconds.
     */
    private View mBottomNotificationView;
    private TextView mBottomNotificationText;
    private ImageView mBottomNotificationImage;
    private OnCVRButtonClickListener mCVRButtonClickListener;
    private String sId;
    private BabycamWidgetControls mBabycamControls;

    private TimelineView.OnTimelineActionListener mTimelineActionListener;
    /**
     * Overlay added at most once per layout; the boolean stops showNonMotionDetectableArea from
     * adding a second copy.
     */
    private View nonMotionDetectableArea;
    private boolean showNonMotionDetectableArea = false;
    private OnGeoNotificationDismissListener onGeoNotificationDismissListener;
    /**
     * Talk popup currently shown, or null; checkAndHidePopupView dismisses it and clears the
     * reference.
     */
    PopupWindow popupTalk;
    /**
     * Created when talk mode is enabled and ended and cleared when it is disabled; the talk views'
     * retry handlers replace it with a fresh session.
     */
    IPushToTalkSession pttSession;
    /**
     * Cancelled and cleared by release.
     */
    Timer restartTimer;
    /**
     * Scroll parent of the tile. Its scrolling is blocked during pinch gestures and while talk
     * mode is active, and it is shifted up when the talk popup needs more room below the tile.
     */
    BlockableScrollView parentScrollView = null;

    /**
     * In cvr mode the video surface is always opaque and the play button depends on isCVRAvailable
     * instead of on the camera's play availability.
     */
    private PLAYBACK_MODE mPlaybackMode = PLAYBACK_MODE.live;
    /**
     * Cached so setAudioStreamLoading only posts an update when the value actually changes.
     */
    private boolean isAudioStreamLoading = false;
    /**
     * Gates the play button in cvr mode; setCVRAvailable refreshes after each change.
     */
    private boolean isCVRAvailable = false;
    /**
     * Minimum error level that is shown as a dismissible notification; with the default 0, every
     * error whose level is 0 or higher is shown.
     */
    private int displayedErrorLevel = 0;

    // Toggles the media controls while the stream is playing or preparing
    private OnMediaControlsVisibilityChangeListener mMediaControlsVisibilityListener = new OnMediaControlsVisibilityChangeListener() {
        @Override
        public void onMediaControlsVisibilityChangeRequested() {
            // Taps on the video toggle the controls only while the session is playing or
            // preparing; the play button flag follows the new state, so hiding the controls also
            // hides the play button at the next updatePausePlay.
            if (mPlayerSession != null && (mPlayerSession.getState() == BasePlayerSession.State.PLAYING || mPlayerSession.getState() == BasePlayerSession.State.PREPARING)) {
                isPlayPauseButtonVisible = !isMediaControlsVisible;
                setMediaControlsVisible(!isMediaControlsVisible);
            }
        }
    };

    /**
     * Created only outside position mode, for the one model id checked in the constructor, and
     * only when not in playback mode; every other path must allow it to be null.
     */
    private SoundPlayerWidget mSoundPlayerWidget;

    private VerticalSeekBar mSpotlightSeekBar;
    private View mSpotlightSlider;

    /**
     * True while a spotlight request is pending; updateBars then skips writing the camera's stored
     * intensity into the slider, so the slider does not jump back while the user's value is being
     * saved.
     */
    private boolean mIsSpotlightUpdating;

    private OnSpotlightSeekbarListener mOnSpotlightSeekbarListener;

    private View mDismissibleNotificationView;
    private ArloTextView mDismissibleNotificationText;

    /**
     * Created at the end of the constructor. Runnables that refresh posts earlier read it only
     * after the constructor returns, so creating it anywhere later would break them.
     */
    private ZoomController mZoomController;

    /**
     * Array order is priority order: generateModalNotification takes the first scenario whose
     * shouldDisplay passes. For example, a camera that is offline with privacy on shows
     * cameraOffline, because that scenario comes first.
     */
    private static final ModalNotificationScenario[] MODAL_NOTIFICATION_SCENARIOS = {
            ModalNotificationScenario.restricted, ModalNotificationScenario.deactivated, ModalNotificationScenario.networkNotAvailable,
            ModalNotificationScenario.connecting, ModalNotificationScenario.arloMobileThreshold, ModalNotificationScenario.batteryCritical,
            ModalNotificationScenario.shutdownHot, ModalNotificationScenario.shutdownCold, ModalNotificationScenario.temperatureLowPower,
            ModalNotificationScenario.basestationOffline, ModalNotificationScenario.cameraOffline, ModalNotificationScenario.cameraUpdating,
            ModalNotificationScenario.basestationUpdating, ModalNotificationScenario.chargingPausedHot, ModalNotificationScenario.chargingPausedCold,
            ModalNotificationScenario.wrongCharger, ModalNotificationScenario.faultCharger, ModalNotificationScenario.basestationUpdateRequired,
            ModalNotificationScenario.cameraUpdateRequired, ModalNotificationScenario.privacyActive, ModalNotificationScenario.cvrDisabledTimeline,
            ModalNotificationScenario.cvrActivityZonesDisabled, ModalNotificationScenario.activityZonesNotSetUp };

    /**
     * live shows the camera stream; cvr is timeline playback, where the video view stays opaque
     * even without a playing session.
     */
    public enum PLAYBACK_MODE {
        live, cvr
    }

    /**
     * Read by the deactivated scenario: when true, an over-limit camera count still offers the
     * plain activate action instead of the plan upgrade.
     */
    private boolean canBeActivated = false;
    /**
     * Single-view mode: full-width layout without grid padding, FIT_CENTER still image, autofill
     * talk popup, and special landscape sizing in onResize.
     */
    private boolean isSingleView = false;

    /**
     * Whether the player bars are logically visible; release resets it to true and
     * setMediaControlsVisible changes it only when hiding is allowed.
     */
    private boolean isMediaControlsVisible = true;
    /**
     * One-shot 5 s countdown; scheduleHideMediaControls restarts it, and only its onFinish
     * matters.
     */
    private HideBarTimer mHideBarTimer = new HideBarTimer(5000L, 5000L);

    /**
     * Cleared when the 2 s play-button timer finishes and set again by the tap toggle; while
     * false, a playing session shows no play or stop button.
     */
    private boolean isPlayPauseButtonVisible = true;
    private HidePlayButtonTimer mHidePlayButtonTimer = new HidePlayButtonTimer(2000L, 2000L);

    /**
     * Receives taps on the timeline entry of the options menu.
     */
    public interface OnCVRButtonClickListener {
        void onCVRButtonClicked(VideoViewLayout videoViewLayout);
    }

    /**
     * Receives the Action of a pressed modal notification button; notifyActionButtonClick does
     * nothing when no listener is set.
     */
    public interface OnVideoViewActionButtonClickListener {
        void onVideoViewActionButtonClicked(VideoViewLayout videoViewLayout, Action action);
    }

    /**
     * Told when the user starts (true) and stops (false) dragging the spotlight slider.
     */
    public interface OnSpotlightSeekbarListener{
        public void onSpotlightSeekbarTouch(VideoViewLayout videoView, boolean isTouchActive);
    }

    /**
     * Set on the combined video view in the constructor; the implementation here toggles the media
     * controls.
     */
    public interface OnMediaControlsVisibilityChangeListener {
        /**
         * Called when visibility of media controls should be changed.
         */
        void onMediaControlsVisibilityChangeRequested();
    }

    /**
     * After 2 s it hides the play button and clears isPlayPauseButtonVisible, so later
     * updatePausePlay calls keep the button hidden while the stream plays.
     */
    private class HidePlayButtonTimer extends CountDownTimer {

        public HidePlayButtonTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Left empty because tick and total length are equal, so only onFinish matters.
         */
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
            isPlayPauseButtonVisible = false;
        }
    }

    /**
     * Set by setIsTimelineCurrentDay and read at the next refresh to work out
     * bDisplayOfflineForTimeline.
     */
    private boolean isTimelineCurrentDay = true;

    /**
     * Hides the media controls only when the tile is still fullscreen at the time the countdown
     * ends. Exceptions are logged rather than thrown, since the callback can fire after the view
     * hierarchy has changed.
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
            try {
                if (isFullscreen) {
                    setMediaControlsVisible(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when hiding bars: " + e.getMessage());
            }
        }
    }

    /**
     * isPTTActive marks talk mode; isTwoWayTalkOn is the full-duplex send toggle. Enabling talk
     * sets both to true, and the two-way view flips only the second one.
     */
    private boolean isPTTActive = false;
    boolean	isTwoWayTalkOn	= false;

    private SmartActionsLayoutListener smartActionsLayoutListener = null;

    /**
     * Device class flags read once per layout; they choose the tablet margins, text sizes and talk
     * popup height rules.
     */
    private boolean isTablet = AppSingleton.getInstance().isTablet();
    private boolean is7Inch = AppSingleton.getInstance().is7Inch();

    /**
     * Builds the complete view tree in one pass. Because later children draw above earlier ones,
     * the order of the add calls is the z-order: video, then header and player bars, message
     * column, action buttons, banners, baby-monitor widgets and dismissible notification. It ends
     * with refresh and then creates the zoom controller. The camera argument is dereferenced
     * without a check for its display order, so it must not be null.
     */
    @SuppressLint("NewApi")
    public VideoViewLayout(Context context, CameraInfo camera,
                           boolean positionMode, boolean playbackMode,
                           boolean canBeActivated, boolean isUseCardView) {
        super(context);
        // bar_height_px reserves bottom space for the header bar in the grid only; for example,
        // with positionMode or playbackMode true it is 0 and nothing is reserved.
        bar_height_px = ((!positionMode && !playbackMode) ? barHeight : 0);
        this.canBeActivated = canBeActivated;
        this.bShowTimeline = playbackMode;
        this.isUseCardView = isUseCardView;
        this.isCardViewInFullScreen = false;
        this.camera = camera;
        // Capabilities may still be null here; refresh fills them in later and hands them to the
        // header bar.
        if (camera != null) {
            mDeviceCapabilities = camera.getDeviceCapabilities();
            BaseStation parentBase = camera.getParentBasestation();
            if (parentBase != null) {
                mParentDeviceCapabilities = parentBase.getDeviceCapabilities();
            }
            setCameraId(camera.getCameraSerial());
        }
        isPositionMode = positionMode;

         mContext = context;

        setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams cc = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With a card, the content RelativeLayout sits inside a CardView with 10dp margins, a 10dp
        // radius and 5dp elevation; onOrientationChanged strips and restores these when the tile
        // enters and leaves the full-size modes.
        if (isUseCardView) {
            cardView = new CardView(context);
            cardView.setRadius(PixelUtil.dpToPx(context, 10));
            cardView.setElevation(PixelUtil.dpToPx(context, 5));

            cardView.setPreventCornerOverlap(false);

            int margin = PixelUtil.dpToPx(context, 10);

            cc.setMargins(margin, margin, margin, margin);

            addView(cardView, cc);

            // content
           view = new RelativeLayout(context);
           view.setBackgroundResource(android.R.color.black);
           FrameLayout.LayoutParams cardLinearLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
           view.setLayoutParams(cardLinearLayoutParams);

           cardView.addView(view);
        } else {
             view = new RelativeLayout(context);
             view.setBackgroundResource(android.R.color.black);
             view.setLayoutParams(cc);

             addView(view);
        }

        // Pinch zoom starts disabled; refresh enables it only while the bound session is PLAYING.
        mCombinedZoomVideoView = new CombinedZoomVideoView(context);
        mCombinedZoomVideoView.setMediaControlsVisibilityListener(mMediaControlsVisibilityListener);
        mCombinedZoomVideoView.setPinchToZoomActionListener(this);
        mCombinedZoomVideoView.setPinchToZoomEnabled(false);
        // Surface changes rebind the current session to the video view in
        // onVideoViewSurfaceChanged.
        mCombinedZoomVideoView.getVideoView().setOnSurfaceChangedListener(this);

        //Header Bar
        mHeaderBar = new HeaderBar(camera, context, positionMode);
        mHeaderBar.setOnHeaderBarButtonClickedListener(this);

        mPlayerHeaderBar = new PlayerHeaderBar(context);
        mPlayerHeaderBar.setOnInterceptTouchEventListener(this);
        mPlayerHeaderBar.setActionListener(this);
        // The player header bar stays hidden until updateBars finds the stream playing or
        // preparing.
        mPlayerHeaderBar.setVisibility(GONE);
        mPlayerHeaderBar.setIsTimeline(playbackMode);

        //BottonBar
        mPlayerBottomBar = new PlayerBottomBar(context);
        mPlayerBottomBar.setOnInterceptTouchEventListener(this);
        mPlayerBottomBar.setActionListener(this);

        // Posts hiding of the bottom bar, which therefore still counts as visible for the rest of
        // this constructor.
        updateBottomContainers(false);

        // In playback mode the header bar is dimmed and hidden from the start; updateBars keeps it
        // hidden while bShowTimeline is true.
        if (playbackMode) {
            mHeaderBar.setAlpha(BAR_ALPHA);
            mHeaderBar.setVisibility(GONE);
        }

        //Buffering indicator
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bufferingIndicator = (LinearLayout)li.inflate(R.layout.buffering_indicator_layout, null);
        statusMessage = (ArloTextView)bufferingIndicator.findViewById(R.id.buffering_msg);

        AppSingleton.getInstance().makeTag(mCombinedZoomVideoView.getVideoView(), AppSingleton.Prefix.buffering, camera.getDisplayOrder());

        RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mFrameLayout = new FrameLayout(mContext);
        // The bottom padding keeps the video above the header bar in the grid;
        // onOrientationChanged resets it for each mode.
        mFrameLayout.setPadding(0, 0, 0, bar_height_px);
        addViewToCard(mFrameLayout, fl);

        FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mCombinedZoomVideoView.setLayoutParams(fl1);
        mFrameLayout.addView(mCombinedZoomVideoView);

        // last image
        lastImage = new ImageView(mContext);
        AppseeUtils.markViewAsSensitive(lastImage);
        lastImage.setLayoutParams(fl1);
        mFrameLayout.addView(lastImage);

        //View foreground
        viewForeground = new View(mContext);
        viewForeground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.arlo_black));
        viewForeground.setAlpha(0.6f);
        // Added after the video and the still image, so it dims both.
        mFrameLayout.addView(viewForeground);

        // Thin red strip along the bottom of the video, 6 px high and hidden from the start.
        FrameLayout.LayoutParams lp_siren_enabled = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 6);
        lp_siren_enabled.gravity = Gravity.BOTTOM;

        mSirenEnabledView = new View(mContext);
        mSirenEnabledView.setLayoutParams(lp_siren_enabled);
        mSirenEnabledView.setBackgroundResource(R.color.arlo_alert_red);
        mSirenEnabledView.setVisibility(GONE);
        mFrameLayout.addView(mSirenEnabledView);

        RelativeLayout.LayoutParams layoutParamsRel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        layoutParamsRel.addRule(RelativeLayout.CENTER_IN_PARENT);

        mMessageContainer = new LinearLayout(mContext);
        mMessageContainer.setGravity(Gravity.CENTER);
        mMessageContainer.setOrientation(LinearLayout.VERTICAL);
        mMessageContainer.setLayoutParams(layoutParamsRel);
        // Padding shifts the centered messages up by the bar height unless in timeline mode, where
        // no bar is reserved.
        mMessageContainer.setPadding(0, 0, 0, (bShowTimeline) ? 0 : bar_height_px);

        //play button
        btnPlay = inflate(mContext, R.layout.play_live_button_layout, null);
        imagePlay = (ImageView) btnPlay.findViewById(R.id.button_play_live_imageview);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppSingleton.getInstance().makeTag(btnPlay, AppSingleton.Prefix.startstream, camera.getDisplayOrder());

        btnPlay.setVisibility(GONE);
        // Play button handler: any geofence banner is dismissed first. When pausing, the hide
        // timer is cancelled so the button stays visible, and a running spotlight is switched off
        // before the pause. An analytics event is sent on every tap, even without a controller.
        btnPlay.setOnClickListener(v -> {
            if (onGeoNotificationDismissListener != null) {
                onGeoNotificationDismissListener.onGeoNotificationDismiss(camera.getDeviceId());
            }
            if (controller != null) {
                if (controller.isPlaying()) {
                    if(mHidePlayButtonTimer != null)
                        mHidePlayButtonTimer.cancel();
                    if (this.camera != null && this.camera.getPropertiesData() != null && this.camera.getPropertiesData().isSpotlightRunning())
                        controller.enableSpotlight(false, null);
                    controller.onPauseClicked();
                } else {
                    controller.onPlayClicked();
                }
            }

            AppSingleton.getInstance().sendEventGA("Devices", "Play", "camera<" + camera.getDisplayOrder() + ">");
        });
        btnPlay.setLayoutParams(params1);
        mMessageContainer.addView(btnPlay);

        //error image
        alertImageView = new ImageView(mContext);
        alertImageView.setImageResource(R.drawable.ic_devices_error);
        alertImageView.setVisibility(GONE);
        final int errorViewPadding = mContext.getResources().getDimensionPixelOffset(R.dimen.device_widget_alert_icon_padding);
        alertImageView.setPadding(errorViewPadding, errorViewPadding, errorViewPadding, errorViewPadding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.device_widget_alert_icon_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mMessageContainer.addView(alertImageView, params);

        //offline message layout
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(mContext);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setWeightSum(1);
        mMessageContainer.addView(ll, lp2);

        //offline message
        mTextOffline = new ArloTextView(mContext);

        AppSingleton.getInstance().makeTag(mTextOffline, AppSingleton.Prefix.offline, camera.getDisplayOrder());
        mTextOffline.setSingleLine(false);
        mTextOffline.setText(mContext.getString(R.string.status_label_getting_status));
        mTextOffline.setTextColor(ContextCompat.getColor(mContext, R.color.errorWhiteText));
        mTextOffline.setPadding(0, 20, 0, 30);
        mTextOffline.setGravity(Gravity.CENTER);
        // Lets links in notification texts respond to taps; the link colour is set just below.
        mTextOffline.setMovementMethod(LinkMovementMethod.getInstance());
        mTextOffline.setLinkTextColor(getResources().getColor(R.color.arlo_green));

        LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ltp.weight = 1;
        ll.addView(mTextOffline, ltp);

        // These buttons are created once; the checks only guard against a second creation while
        // the constructor runs.
        if (buttonActivate == null) {
            buttonActivate = new Button(mContext);
            buttonActivate.setText(getResources().getString(R.string.activity_activate));
            buttonActivate.setVisibility(GONE);
            buttonActivate.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            buttonActivate.setBackgroundResource(R.drawable.selector_button_green_rounded);
            mMessageContainer.addView(buttonActivate);
        }

        if (buttonSideAction == null) {
            buttonSideAction = new ArloTextView(mContext);
            buttonSideAction.setVisibility(GONE);
            buttonSideAction.setTextColor(Color.WHITE);
            mMessageContainer.addView(buttonSideAction);
        }

        // These parameters are never attached to a view; only their left margin is read further
        // down, as the initial bottom margin of the bottom-left container.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int offset = PixelUtil.dpToPx(getContext(), isTablet ? 20 : 10);
        rl.setMargins(offset, 0, 0, offset + (bShowTimeline ? 0 : bar_height_px));
        //end message layout

        setCameraInfo(camera);
        addViewToCard(mMessageContainer);

        // The zoom label stays in the tree at alpha 0.01 instead of being removed; the pinch
        // animations treat 0.01 as the hidden level and also set GONE when done.
        mTextZoomValue = new ArloTextView(mContext);
        if(isTablet) {
            mTextZoomValue.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Large_Inverse);
        } else {
            mTextZoomValue.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Medium_Inverse);
        }
        mTextZoomValue.setTextColor(getResources().getColor(android.R.color.white));
        mTextZoomValue.setShadowLayer(1, 1, 1, getResources().getColor(android.R.color.black));
        FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        mTextZoomValue.setBackgroundResource(R.drawable.rectangle_gray_rounded_background);
        int padding = PixelUtil.dpToPx(context, 5);
        mTextZoomValue.setPadding(padding, padding, padding, padding);
        mTextZoomValue.setLayoutParams(fl2);
        mTextZoomValue.setAlpha(0.01f);

        mFrameLayout.addView(mTextZoomValue);

        FrameLayout.LayoutParams leftBottomContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftBottomContainerParams.gravity = Gravity.BOTTOM;

        mLeftBottomContainer = new LinearLayout(context);
        mLeftBottomContainer.setOrientation(LinearLayout.HORIZONTAL);
        mLeftBottomContainer.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams bottomLeftContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLeftContainerParams.gravity = Gravity.BOTTOM;

        int leftMargin = PixelUtil.dpToPx(getContext(), isTablet ? 10 : 5);
        bottomLeftContainerParams.leftMargin = leftMargin;
        // This initial bottom margin equals the offset from above, for example 10dp on a phone;
        // updateBottomLeftContainerLayoutParams replaces it straight away.
        bottomLeftContainerParams.bottomMargin = rl.leftMargin;

        mFrameLayout.addView(mLeftBottomContainer, bottomLeftContainerParams);

        // update the layout params for the bottom left container
        updateBottomLeftContainerLayoutParams();

        mZoomLocationView = new ZoomLocationView(getContext());
        mZoomLocationView.setVisibility(GONE);

        // The zoom location view has a fixed width of 75dp and is shown only while the stream
        // plays and the zoom controller asks for it.
        mLeftBottomContainer.addView(mZoomLocationView, new LinearLayout.LayoutParams(PixelUtil.dpToPx(getContext(), 75), LinearLayout.LayoutParams.WRAP_CONTENT));

        mActionButtonContainer = (LinearLayout)inflate(context, R.layout.video_view_layout_action_button_container, null);
        RelativeLayout.LayoutParams actionButtonContLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionButtonContLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionButtonContLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final int margin = PixelUtil.dpToPx(getContext(), isTablet ? 10 : 5);
        actionButtonContLP.rightMargin = margin;
        // Uses barHeight itself rather than bar_height_px, so the action buttons sit above the bar
        // height in every mode.
        actionButtonContLP.bottomMargin = barHeight + margin;

        mActionButtonContainer.setGravity(Gravity.RIGHT);
        addViewToCard(mActionButtonContainer, actionButtonContLP);

        btnUSBStorageAction1 = (ImageView)mActionButtonContainer.findViewById(R.id.action_button_usb1);
        btnUSBStorageAction1.setVisibility(GONE);

        btnUSBStorageAction2 = (ImageView)mActionButtonContainer.findViewById(R.id.action_button_usb2);
        btnUSBStorageAction2.setVisibility(GONE);

        btnSDCardStorageAction = (ImageView)mActionButtonContainer.findViewById(R.id.action_button_sd_card);
        btnSDCardStorageAction.setVisibility(GONE);

        mButtonChargeNotification = mActionButtonContainer.findViewById(R.id.action_button_pro2_charge);
        mButtonChargeNotification.setColorFilter(ContextCompat.getColor(mContext, android.R.color.white));
        mButtonChargeNotification.setVisibility(GONE);

        mButtonActivityZonesNotSetUp = mActionButtonContainer.findViewById(R.id.action_button_activity_zones_not_set_up);
        mButtonActivityZonesNotSetUp.setColorFilter(ContextCompat.getColor(mContext, android.R.color.white));
        mButtonActivityZonesNotSetUp.setVisibility(GONE);

        // Sets the initial storage icons; updateActionButtons refreshes them on every refresh.
        updateSDStorageButtonImages();
        updateUSBStorageButtonImages();

        // The two USB buttons differ only in the storage device number they pass (1 or 2); each
        // sends an analytics event and then opens the alert for that device.
        btnUSBStorageAction1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("Devices", "StorageEvent", "camera<" + camera.getDisplayOrder() + ">");
                displayUSBAlert(1);
            }
        });

        btnUSBStorageAction2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("Devices", "StorageEvent", "camera<" + camera.getDisplayOrder() + ">");
                displayUSBAlert(2);
            }
        });

        btnSDCardStorageAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("Devices", "StorageEvent", "camera<" + camera.getDisplayOrder() + ">");
                displaySDCardAlert();
            }
        });

        // Forces the charger scenario, even after it was dismissed, and refreshes so it shows at
        // once; refresh clears the flag again when the charger condition no longer holds.
        mButtonChargeNotification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bActivityZonesCVRChargerNotificationRequired = true;

                refresh();
            }
        });

        // Makes the activityZonesNotSetUp scenario apply; its notification buttons clear the flag
        // again.
        mButtonActivityZonesNotSetUp.setOnClickListener(v -> {
            bActivityZonesNotSetUpNotificationRequired = true;

            refresh();
        });

        FrameLayout.LayoutParams bufferingIndicatorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bufferingIndicatorParams.gravity = Gravity.CENTER;
        bufferingIndicator.setLayoutParams(bufferingIndicatorParams);

        mFrameLayout.addView(bufferingIndicator);

        mBottomNotificationView = inflate(mContext, R.layout.video_view_geo_notification, null);
        // Tapping the banner only notifies the dismiss listener; the banner hides when that
        // listener reacts or when the five-second task runs.
        mBottomNotificationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onGeoNotificationDismissListener != null) {
                    onGeoNotificationDismissListener.onGeoNotificationDismiss(camera.getDeviceId());
                }
            }
        });

        mBottomNotificationText = (TextView)mBottomNotificationView.findViewById(R.id.notification_text);
        mBottomNotificationImage = (ImageView)mBottomNotificationView.findViewById(R.id.notification_image);

        RelativeLayout.LayoutParams geonotificationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        geonotificationParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBottomNotificationView.setLayoutParams(geonotificationParams);
        mBottomNotificationView.setVisibility(GONE);
        addViewToCard(mBottomNotificationView);

        // Baby-monitor controls and the sound player exist only outside position mode, for the one
        // model id checked here and not in playback mode; both start below the player header bar.
        if(!isPositionMode) {
            // Sound player widget
            if("ABC1000".equalsIgnoreCase(camera.getModelId()) && !playbackMode) {
                mBabycamControls = new BabycamWidgetControls(mContext, camera);

                RelativeLayout.LayoutParams bwcLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                bwcLP.topMargin = playerHeaderBarHeight;
                addViewToCard(mBabycamControls, bwcLP);
                mBabycamControls.setVisibility(VISIBLE);

                mSoundPlayerWidget = new SoundPlayerWidget(mContext);
                // The sound player starts INVISIBLE, so it takes part in layout without being
                // drawn.
                mSoundPlayerWidget.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rlp.topMargin = playerHeaderBarHeight;
                addViewToCard(mSoundPlayerWidget, rlp);
            }
        }

        mDismissibleNotificationView = inflate(mContext, R.layout.dismissible_notification_layout, null);

        View closeButton = mDismissibleNotificationView.findViewById(R.id.imageview_dismissible_notification_dismiss);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDismissibleNotification();
            }
        });

        mDismissibleNotificationText = (ArloTextView) mDismissibleNotificationView.findViewById(R.id.textview_dismissible_notification);

        mDismissibleNotificationView.setVisibility(GONE);
        // Tapping the notification background takes focus off its text; only the close button
        // hides it.
        mDismissibleNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDismissibleNotificationText.clearFocus();
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In the grid the notification stops above the header bar;
        // updateDismissibleNotificationView recalculates this when fullscreen changes.
        if (!bShowTimeline) {
            layoutParams.bottomMargin = bar_height_px;
        }
        mDismissibleNotificationView.setLayoutParams(layoutParams);
        addViewToCard(mDismissibleNotificationView);

        // Most of the work in refresh is posted, so the bars and notifications reach their first
        // state only after the constructor returns.
        refresh();

        if (isPositionMode) {
            // This runs synchronously, before the runnable posted by refresh, which in position
            // mode hides any modal notification again.
            updateModalNotification();
        }

        mZoomController = new ZoomController(camera, mCombinedZoomVideoView, this);
        mZoomController.setOnZoomListener(new ZoomController.OnZoomListener() {
                                              @Override
                                              public void onZoomChanged(RectF newZoom) {
                                                  // Each new zoom rectangle is shown in the small
                                                  // location view, and the view's visibility is
                                                  // checked again.
                                                  mZoomLocationView.setArea(newZoom);
                                                  updateZoomLocationView();
                                              }

                                              @Override
                                              public void onZoomProgress(boolean done) {
                                                  // Zoom progress arrives outside the UI pass, so the
                                                  // buffering indicator update is posted; during a
                                                  // zoom it shows the spinner without text.
                                                  post(() -> updateBufferingIndicator());
                                              }

                                              @Override
                                              public void onSmartZoomInitialized() {

                                              }
                                          }
        );
    }

    public void setBabycamControlsListener(BabycamControlsListener listener) {
        // Does nothing for cameras without baby-monitor controls.
        if (mBabycamControls != null) {
            mBabycamControls.setListener(listener);
        }
    }

    public void setTimelineActionListener(TimelineView.OnTimelineActionListener mTimelineActionListener) {
        this.mTimelineActionListener = mTimelineActionListener;
    }

    public void setOnGeoNotificationDismissListener(OnGeoNotificationDismissListener onGeoNotificationDismissListener) {
        this.onGeoNotificationDismissListener = onGeoNotificationDismissListener;
    }

    /**
     * Shorthand that builds the tile without a card container.
     */
    @SuppressLint("NewApi")
    public VideoViewLayout(Context context, CameraInfo camera, boolean positionMode, boolean playbackMode, boolean canBeActivated) {
        this(context, camera, positionMode, playbackMode, canBeActivated, false);
    }

    public VideoView getVideoView() {
        return mCombinedZoomVideoView.getVideoView();
    }

    private void setCameraInfo(CameraInfo camera) {
        // Outside position mode it adds the header bar (bar_height_px high, at the bottom), the
        // player header bar (at the top) and the player bottom bar, whose bottom margin of
        // bar_height_px places it directly above the header bar.
        this.mHeaderBar.setCameraInfo(camera);
        if (isPositionMode == false) {
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bar_height_px);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mHeaderBar.setLayoutParams(params2);
            addViewToCard(mHeaderBar);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, playerHeaderBarHeight);
            params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mPlayerHeaderBar.setLayoutParams(params3);
            addViewToCard(mPlayerHeaderBar);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, playerBottomBarHeight);
            params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params4.bottomMargin = bar_height_px;
            mPlayerBottomBar.setLayoutParams(params4);
            addViewToCard(mPlayerBottomBar);
        }
    }

    private void addViewToCard(View view) {
        // When a card is used, children go into the inner content container so they are clipped to
        // the card's rounded shape; otherwise they are added to this view.
        if (isUseCardView) {
            this.view.addView(view);
        } else {
            this.addView(view);
        }
    }

    private void addViewToCard(View view, ViewGroup.LayoutParams params) {
        if (isUseCardView) {
            this.view.addView(view, params);
        } else {
            this.addView(view, params);
        }
    }

    @Override
    public void refresh() {
        // After releaseFull the camera is null, and every later refresh stops here.
        if (this.camera == null) {
            Log.i("VideoViewLayout", "VideoViewLayout for position mode can not be refreshed.");
            return;
        }
        if (this.isPositionMode) {
            // Position mode only shows the video at full alpha, hides notifications and updates
            // the spinner; the bars and buttons are left untouched.
            post(() -> {
                mCombinedZoomVideoView.setAlpha(1);
                updateBackground();
                hideModalNotification();
                updateBufferingIndicator();
            });
            return;
        }
        // Capabilities are copied only once, the first time the camera provides them, and then
        // passed to the header bar.
        if (this.mDeviceCapabilities == null && this.camera.getDeviceCapabilities() != null) {
            mDeviceCapabilities = camera.getDeviceCapabilities();
            mHeaderBar.setDeviceCapabilities(mDeviceCapabilities);
        }

        if (this.mParentDeviceCapabilities == null && this.camera.getParentBasestation() != null &&
                this.camera.getParentBasestation().getDeviceCapabilities() != null) {
            mParentDeviceCapabilities = camera.getParentBasestation().getDeviceCapabilities();
            mHeaderBar.setParentDeviceCapabilities(mParentDeviceCapabilities);
        }
        bDisplayOfflineForTimeline = this.isTimelineCurrentDay && this.mPlaybackMode == PLAYBACK_MODE.live;

        // Clears the forced flag once the charger condition has gone away, so the notification
        // does not come back by itself if the condition returns.
        if (this.bActivityZonesCVRChargerNotificationRequired && needsActivityZonesCVRChargerAlert() == false) {
            this.bActivityZonesCVRChargerNotificationRequired = false;
        }
        updateControls();
        updateBackground();
        updateActionButtons();
        updateOptionsMenu();
        mCombinedZoomVideoView.setPinchToZoomEnabled(mPlayerSession == null || mPlayerSession.getState() != BasePlayerSession.State.PLAYING ? false : true);
    }

    public void updateControls(){
        if (isPositionMode) {
            return;
        }

        // All control updates run in one posted runnable. The camera is checked again inside it,
        // because releaseFull may have cleared it before the runnable runs.
        post(new Runnable() {
            @Override
            public void run() {
                if (camera == null) {
                    return;
                }

                updatePausePlay();
                updateLatestActivityTextView();
                updateModalNotification();
                updateBabycamControls();
                updateBars();
                updateBufferingIndicator();
                // Talk mode is switched off when the session stops playing; onPTTChange(false)
                // ends the talk session and refreshes again.
                if (isPTTActive && !(mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PLAYING)) {
                    onPTTChange(false);
                }
                updateZoomLocationView();
            }
        });
    }

    private void updateZoomLocationView() {
        // Shown only while playing and when the zoom controller reports a zoom location worth
        // showing.
        boolean showZoomLocationView = isPinchToZoomEnabled() && mZoomController.shouldShowZoomLocation();
        mZoomLocationView.setVisibility(showZoomLocationView ? View.VISIBLE : View.GONE);
    }

    private boolean isPinchToZoomEnabled() {
        return mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PLAYING;
    }

    private void updateBufferingIndicator() {
        // Picks the spinner state in priority order. With no session it is hidden. While the
        // session is PREPARING it shows the connecting text; while buffering it shows the
        // buffering text; while a zoom is in progress it shows the spinner with no text; otherwise
        // it is hidden.
        boolean shouldShowBufferingIndicator = false;
        if (mPlayerSession != null) {
            shouldShowBufferingIndicator = true;
            statusMessage.setVisibility(View.VISIBLE);
            if (mPlayerSession.getState() == BasePlayerSession.State.PREPARING) {
                statusMessage.setText(getResources().getString(R.string.cw_Connecting));
            } else if (mPlayerSession.isBuffering()) {
                statusMessage.setText(getResources().getString(R.string.status_buffering));
            } else if (mZoomController.isZoomInProgress()) {
                statusMessage.setVisibility(View.GONE); // hide status
            } else {
                shouldShowBufferingIndicator = false;
            }
        }
        bufferingIndicator.setVisibility(shouldShowBufferingIndicator ? View.VISIBLE : View.GONE);
    }

    private void updateLastImageDrawableIfNeeded(Drawable drawable) {
        // Replaces the image only when it actually differs: null to non-null, non-null to null, or
        // two drawables that are not equal. Setting the same drawable again is skipped.
        if (lastImage.getDrawable() == null && drawable != null ||
                lastImage.getDrawable() != null && drawable == null ||
                lastImage.getDrawable() != null && drawable != null && !lastImage.getDrawable().equals(drawable)) {
            lastImage.setImageDrawable(drawable);
        }
    }

    public void updateBackground() {
        // Shows the live surface when playing or in cvr mode. Otherwise the video drops to alpha
        // 0.01 and the still image is shown, chosen as follows: a connected camera without a
        // stored image gets the shared default (none in timeline mode); any other camera gets its
        // own last image if it has one, else the default. The context must be an Activity because
        // of the runOnUiThread casts.
        if ((mPlayerSession != null &&
                mPlayerSession.getState() == BasePlayerSession.State.PLAYING)
                || mPlaybackMode == PLAYBACK_MODE.cvr) {
            mCombinedZoomVideoView.setAlpha(1);
            lastImage.setVisibility(View.GONE);
        } else {
            // The video view stays laid out but almost transparent instead of GONE, so its surface
            // and size remain in place while the still image covers it.
            mCombinedZoomVideoView.setAlpha(0.01f);
            lastImage.setVisibility(View.VISIBLE);
            if (this.camera != null && (this.camera.isNonNullLastImageUrl() == false || !this.camera.hasLastImageDrawable())
                    && this.camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available) {
                if (bShowTimeline) {
                    updateLastImageDrawableIfNeeded(null);
                } else {
                    Drawable dr = AppSingleton.getInstance().getDefaultDrawable();
                    // A recycled bitmap cannot be drawn (the platform throws when drawing one), so
                    // in that case the current image is kept.
                    if (dr != null && dr instanceof BitmapDrawable
                            && ((BitmapDrawable) dr).getBitmap().isRecycled()) {
                        return;
                    }
                    updateLastImageDrawableIfNeeded(dr);
                }
            } else {
                Drawable dr = null;
                try {
                    // Loading the last image may throw; in that case dr stays null and the default
                    // image path below is taken.
                    dr = this.camera != null ? this.camera.getLastImageDrawable() : null;
                }
                catch (Throwable th) {
                    th.printStackTrace();
                }

                if (this.camera != null && dr != null) {
                    final Drawable drCopy = dr;
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (drCopy != null && drCopy instanceof BitmapDrawable
                                    && ((BitmapDrawable) drCopy).getBitmap().isRecycled()) {
                                    return;
                                }
                                updateLastImageDrawableIfNeeded(drCopy);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                System.gc();
                            }
                        }
                    });
                } else {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Drawable dr = AppSingleton.getInstance().getDefaultDrawable();
                                if (dr != null && dr instanceof BitmapDrawable
                                            && ((BitmapDrawable) dr).getBitmap().isRecycled()) {
                                    return;
                                }
                                updateLastImageDrawableIfNeeded(dr);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                System.gc();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onOrientationChanged(int newConfig) {
        // For example, in landscape the tile gets the base widget margin on all sides; in portrait
        // it gets 0.
        margin_size_px = (newConfig == Configuration.ORIENTATION_LANDSCAPE) ? widgetMargin : 0;

        // FIT_CENTER keeps the aspect ratio in the full-size modes; the grid uses FIT_XY to
        // stretch the still image over the whole tile.
        lastImage.setScaleType((isFullscreen || bShowTimeline || isSingleView) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        if (isFullscreen || bShowTimeline || isPositionMode || isSingleView) {
            setPadding(0, 0, 0, 0);
            // The card is stripped or restored only when its recorded state differs, so repeated
            // calls do not re-apply the same margins.
            if (isUseCardView && cardView != null && !isCardViewInFullScreen) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                cardView.setRadius(0);
                cardView.setElevation(0);
                cardView.setLayoutParams(params);
                isCardViewInFullScreen = true;
            }
        } else {
            setPadding(margin_size_px, margin_size_px, margin_size_px, margin_size_px);
            if (isUseCardView && cardView != null && isCardViewInFullScreen) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
                int marginCv = PixelUtil.dpToPx(mContext, 10);
                params.setMargins(marginCv, marginCv, marginCv, marginCv);
                cardView.setRadius(PixelUtil.dpToPx(mContext, 10));
                cardView.setElevation(PixelUtil.dpToPx(mContext, 5));
                cardView.setLayoutParams(params);
                isCardViewInFullScreen = false;
            }
        }

        if (isFullscreen || bShowTimeline || isPositionMode) {
            mFrameLayout.setPadding(0, 0, 0, 0);
            mMessageContainer.setPadding(0, 0, 0, 0);
            FrameLayout.LayoutParams mcvVideoviewParams;
            // Until the stream reports a height, the video fills its parent; after that it is
            // sized by getSizeForVideoView and centered.
            if (mCombinedZoomVideoView.getVideoView().getVideoHeight() > 0) {
                Point mcvVideoviewSize = getSizeForVideoView(mLayoutSize);
                mcvVideoviewParams = new FrameLayout.LayoutParams(mcvVideoviewSize.x, mcvVideoviewSize.y);
            } else {
                mcvVideoviewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            mcvVideoviewParams.gravity = Gravity.CENTER;
            mCombinedZoomVideoView.setLayoutParams(mcvVideoviewParams);
            lastImage.setLayoutParams(mcvVideoviewParams);
        } else {
            // The grid keeps the bar reservation as padding on the frame and the message column,
            // and sizes the video from the reduced height.
            mFrameLayout.setPadding(0, 0, 0, bar_height_px);
            mMessageContainer.setPadding(0, 0, 0, bar_height_px);
            FrameLayout.LayoutParams mcvVideoviewParams;
            if (mCombinedZoomVideoView.getVideoView().getVideoHeight() > 0) {
                Point ps;
                ps = getSizeForVideoView(mLayoutSize);
                mcvVideoviewParams = new FrameLayout.LayoutParams(ps.x, ps.y);
            } else {
                mcvVideoviewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            mcvVideoviewParams.gravity = Gravity.CENTER;
            mCombinedZoomVideoView.setLayoutParams(mcvVideoviewParams);
            lastImage.setLayoutParams(mcvVideoviewParams);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            viewForeground.setLayoutParams(fl);
        }

        // Padding and text sizes are read from resources again, so dimensions that depend on the
        // configuration follow the current orientation.
        mTextOffline.setPadding(getResources().getDimensionPixelSize(R.dimen.video_view_layout_text_horizontal_padding),
                10, getResources().getDimensionPixelSize(R.dimen.video_view_layout_text_horizontal_padding),
                10);
        mTextOffline.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.video_view_layout_text_size));

        mDismissibleNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.video_view_layout_text_size));
        mDismissibleNotificationText.setMovementMethod(new ScrollingMovementMethod());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.video_view_layout_button_top_margin);
        buttonActivate.setLayoutParams(params);
        buttonActivate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.video_view_layout_button_size));

        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.video_view_layout_side_button_top_margin);
        buttonSideAction.setLayoutParams(params);
        buttonSideAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.video_view_layout_side_button_size));

        if (!isFullscreen) {
            // Outside fullscreen the talk popup is rebuilt right away; toggleFullscreen rebuilds
            // it after a 200 ms delay instead.
            updatePTTView();
        }

        if (mBabycamControls != null) {
            // Baby-monitor and sound-player widgets reserve the bar height at the bottom only in
            // the grid layout.
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mBabycamControls.getLayoutParams();
            if(isFullscreen || bShowTimeline|| isPositionMode || isSingleView){
                params2.setMargins(0, 0, 0, 0);
            }
            else{
                params2.setMargins(0, 0, 0, bar_height_px);
            }
            mBabycamControls.setLayoutParams(params2);
        }

        if (mSoundPlayerWidget != null) {
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mSoundPlayerWidget.getLayoutParams();
            if(isFullscreen || bShowTimeline || isPositionMode || isSingleView){
                params2.setMargins(0, 0, 0, 0);
            }
            else{
                params2.setMargins(0, 0, 0, bar_height_px);
            }
            mSoundPlayerWidget.setLayoutParams(params2);
        }

        mPlayerBottomBar.hideMessageWindow();
        // The zoom is refreshed 100 ms later, after the new layout parameters have been laid out;
        // any exception is logged.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mCombinedZoomVideoView.refreshZoom();
                } catch (Exception e) {
                    Log.e("VideoViewLayout", "Exception in onOrientationChanged postDelayed call: " + e.getMessage());
                }
            }
        }, 100);
    }

    public void onVideoSizeChanged(int width, int height) {
        // Trigger orientation change
        onOrientationChanged(getResources().getConfiguration().orientation);
    }

    public HeaderBar getHeaderBar() {
        return mHeaderBar;
    }

    public PlayerBottomBar getPlayerBottomBar() {
        return mPlayerBottomBar;
    }

    public void setId(String id) {
        // Overload of View's integer setId: it stores a string id, read back by getStringId, and
        // forwards it to the VideoView.
        sId = id;
        mCombinedZoomVideoView.getVideoView().setId(id);
    }

    public String getStringId() {
        return sId;
    }

    private Point getSizeForVideoView(Point maxSize) {
        // Fits the video into maxSize: first at full height (minus the bar in the grid), then, if
        // that is too wide, at full width. For example, max 1080x700 with a 100 px bar and a
        // 1920x1080 stream gives height 600 and width 1066. With a max width of 900 the width
        // becomes 900 and the height 900 * 1080 / 1920 = 506. Callers use it only once the video
        // height is above 0.
        Point videoSize = new Point();
        int videoWidth = mCombinedZoomVideoView.getVideoView().getVideoWidth();
        int videoHeight = mCombinedZoomVideoView.getVideoView().getVideoHeight();

        videoSize.y = maxSize.y;
        if (! (isFullscreen || bShowTimeline || isPositionMode))
            videoSize.y -= bar_height_px;
        videoSize.x = (int) ((float) (videoSize.y) * ((float) (videoWidth) / (float) (videoHeight)));
        if (videoSize.x > maxSize.x) {
            videoSize.x = maxSize.x;
            videoSize.y = (int) ((float) (videoSize.x) * ((float) (videoHeight) / (float) (videoWidth)));
        }
        return videoSize;
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        // Leaving fullscreen cancels the pending hide of the controls; entering fullscreen starts
        // no timer here.
        this.isFullscreen = fullscreen;
        if (controller != null) {
            controller.setFullscreen(fullscreen);
        }

        if (!fullscreen) {
            mHideBarTimer.cancel();
        }
    }
    public void toggleFullscreen(boolean fullscreen) {
        // The order matters: the flag is set before onOrientationChanged and updateBars read it,
        // and then the background, bars and notification margins follow.
        setFullscreen(fullscreen);
        onOrientationChanged(mContext.getResources().getConfiguration().orientation);
        mPlayerBottomBar.hideMessageWindow();
        mHeaderBar.setAlpha(fullscreen ? BAR_ALPHA : 1.0f);
        updateBackground();
        updateBars();
        updateDismissibleNotificationView();
        if(isPTTActive){
            // The talk popup is rebuilt 200 ms later, after the fullscreen layout has taken
            // effect.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePTTView();
                }
            },200);
        }
    }

    public void showNonMotionDetectableArea(){
        // Only for the one model id checked here, and only once per layout. The inverted layout is
        // used when the camera reports its image as flipped.
        if(!camera.getModelId().equals("VMC5040")) {
            return;
        }
        if(showNonMotionDetectableArea){
            return;
        }
        showNonMotionDetectableArea = true;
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

    private void updateDismissibleNotificationView() {
        // The dismissible notification keeps clear of the header bar only in the grid; in timeline
        // or fullscreen it reaches the bottom.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mDismissibleNotificationView.getLayoutParams();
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

    protected void updatePlayButton() {
        // Shows the stop icon while the controller reports playing and the play icon otherwise,
        // including when no controller is set.
        if (controller != null && controller.isPlaying())
            imagePlay.setImageResource(R.drawable.devices_stop_big_selector);
        else
            imagePlay.setImageResource(R.drawable.devices_play_big_selector);
    }

    protected void updatePausePlay() {
        // The button is shown when shouldDisplayPlayButton allows it, or when the session is
        // PLAYING or PAUSED while isPlayPauseButtonVisible is set. Whenever it is shown while
        // playing, the 2 s hide timer restarts. The action buttons follow the same play-button
        // rule.
        if (camera == null || mCombinedZoomVideoView == null || btnPlay ==  null) {
            return;
        }

        boolean displayButton = shouldDisplayPlayButton();

        if(displayButton || (mPlayerSession != null && mPlayerSession.getState() !=null && (mPlayerSession.getState() == BasePlayerSession.State.PLAYING  ||mPlayerSession.getState() == BasePlayerSession.State.PAUSED) && isPlayPauseButtonVisible))
            displayButton = true;
        else
            displayButton = false;

        btnPlay.setVisibility(displayButton ? View.VISIBLE : View.GONE);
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
        // Recomputes both player bars and the header bar from the session state. Buttons are shown
        // only while playing or preparing, while the controls are visible or hiding is blocked,
        // and while no modal notification applies. Live-only controls (record, snapshot, talk,
        // spotlight) are hidden in cvr mode.
        if (camera == null) {
            return;
        }

        mHeaderBar.setAlpha(isFullscreen ? BAR_ALPHA : 1.0f);
        if (isFullscreen || bShowTimeline){
            mHeaderBar.setVisibility(GONE);
        } else {
            mHeaderBar.setVisibility(VISIBLE);
        }

        // The two flags are built from the same condition; the first drives the bottom bar
        // buttons, the second the player header bar.
        final boolean playingAndMediaControlsVisible=  mPlayerSession != null && mPlayerSession.getState() !=null &&( mPlayerSession.getState() == BasePlayerSession.State.PLAYING  || mPlayerSession.getState() == BasePlayerSession.State.PREPARING) && (isMediaControlsVisible || !isBottomBarHidingAllowed()) && !shouldDisplayModalNotification();
        final boolean playingOnly=  mPlayerSession != null && mPlayerSession.getState() !=null && ( mPlayerSession.getState() == BasePlayerSession.State.PLAYING  || mPlayerSession.getState() == BasePlayerSession.State.PREPARING) && (isMediaControlsVisible || !isBottomBarHidingAllowed()) && !shouldDisplayModalNotification();
        final boolean isTriggered = camera.getMotionState() == TriggerState.triggered || camera.getAudioState() ==  TriggerState.triggered;
        final boolean isActivityStreamingWatchAlong = camera.getPropertiesData().getActivityState() == IBSNotification.ActivityState.alertStreamActiveWatchAlong;
        final boolean isActivityStreaming = camera.getPropertiesData().getActivityState() == IBSNotification.ActivityState.alertStreamActive;
        // Recording and snapshot need a PLAYING session, no alert stream in progress and record
        // permission, and they are refused only when the camera is wired, triggered and set to
        // capture on trigger all at once.
        final boolean isRecordingApplicable = mPlayerSession != null &&
                mPlayerSession.getState() == BasePlayerSession.State.PLAYING
                && !isActivityStreamingWatchAlong && !isActivityStreaming
                && camera.getPermissions().canRecord()
                && (!camera.isWired() || !isTriggered || !camera.shouldCaptureVideoOnTriggerEvent());

        boolean shouldDisplayCloudRecordingController = true;

        // For the one model id named here, cloud record and snapshot appear only when cloud
        // recording is available and the stream is not local.
        if("VMC5040".equalsIgnoreCase(camera.getModelId())) {
            shouldDisplayCloudRecordingController = ArloSmartUtils.isCloudRecordingAvailable(camera) & (mPlayerSession != null && !mPlayerSession.isLocalStreaming());
        }


        mPlayerBottomBar.setRecordEnabled(isRecordingApplicable && !controller.isSendingRecordCommand());
        mPlayerBottomBar.setRecordVisible(mPlaybackMode == PLAYBACK_MODE.live && shouldDisplayCloudRecordingController && playingAndMediaControlsVisible);
        mPlayerBottomBar.setRecording(controller.isRecordingInProgress());
        mPlayerBottomBar.setSnapshotEnabled(isRecordingApplicable && !controller.isSendingSnapshotCommand());
        mPlayerBottomBar.setSnapshotVisible(mPlaybackMode == PLAYBACK_MODE.live && shouldDisplayCloudRecordingController && playingAndMediaControlsVisible);
        mPlayerBottomBar.setMuteEnabled(mPlayerSession != null);
        mPlayerBottomBar.setMuteVisible(mDeviceCapabilities != null &&
                mDeviceCapabilities.hasAudio() && playingAndMediaControlsVisible);
        mPlayerBottomBar.setMuted(controller != null && controller.isMuted());

        if (this.mPlaybackMode == PLAYBACK_MODE.live) {
            // In live mode brightness and spotlight are enabled only while playing; spotlight is
            // shown as running only when the camera reports it and the stream is playing.
            if (mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PLAYING) {
                mPlayerBottomBar.setBrightnessEnabled(true);
                mPlayerBottomBar.setSpotlightEnabled(true);
                setSpotlightRunning(camera.getPropertiesData().isSpotlightRunning());
            } else {
                mPlayerBottomBar.setBrightnessEnabled(false);
                mPlayerBottomBar.setSpotlightEnabled(false);
                setSpotlightRunning(false);
            }

            if (camera.getPropertiesData().getBrightness() != null) {
                mPlayerBottomBar.setBrightness(camera.getPropertiesData().getBrightness());
            }

            // While a spotlight request is pending, the camera's stored intensity is not written
            // into the slider.
            if(!mIsSpotlightUpdating){
                setSpotlightIntensity(camera.getPropertiesData().getSpotlightIntensity());
            }
        } else {
            setSpotlightRunning(false);
        }

        // Talking needs talk permission, a PLAYING session and an available camera connection.
        mPlayerBottomBar.setPTTEnabled(
                camera.getPermissions().canTalk() &&
                mPlayerSession != null &&
                mPlayerSession.getState() == BasePlayerSession.State.PLAYING &&
                        (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available));
        // The talk button needs talk capability and either a gateway resource on the camera or a
        // parent that proxies talk.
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
        // In the grid the bottom bar sits on top of the header bar; in fullscreen it moves to the
        // bottom edge.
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
            // The bottom-left container is recalculated in the same posted step, so it reads the
            // new visibility of the bottom bar.
            mPlayerBottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            updateBottomLeftContainerLayoutParams();
        });
    }

    private void updateBottomLeftContainerLayoutParams() {
        // Null only while the constructor's first posted call may still race with construction.
        if (mLeftBottomContainer == null) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mLeftBottomContainer.getLayoutParams();
        // For example, with a 10dp left margin on a tablet and the bar visible, the bottom margin
        // is 10dp plus the bar height; with the bar hidden it is 10dp.
        if (mPlayerBottomBar.getVisibility() == View.VISIBLE) {
            params.bottomMargin = params.leftMargin + playerBottomBarHeight;
        } else {
            params.bottomMargin = params.leftMargin;
        }
        mLeftBottomContainer.setLayoutParams(params);
    }

    private void updateActionButtons() {
        // Storage buttons appear only when the play button itself would be shown, that is on an
        // idle tile, and then only for an actual storage problem. The charger and zones buttons
        // use their own rules. The icons are refreshed afterwards.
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
        // USB icons turn red only for an IOError status; a missing device or any other status
        // keeps the normal icon.
        if (camera.getParentBasestation() != null && mParentDeviceCapabilities != null && mParentDeviceCapabilities.hasUSBStorage()) {
            if (btnUSBStorageAction1 != null) {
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
        // The SD icon turns red when the parent base station reports an IOError for the card.
        if(btnSDCardStorageAction != null && mDeviceCapabilities != null && mDeviceCapabilities.hasSDCardStorage()){
            if(camera.getParentBasestation() != null && camera.getParentBasestation().getSDCardStatus() == StorageStatus.IOError){
                btnSDCardStorageAction.setImageResource(R.drawable.ic_sd_card_action_red);
            } else{
                btnSDCardStorageAction.setImageResource(R.drawable.ic_sd_card_action);
            }
        }
    }

    private boolean isBottomBarHidingAllowed() {
        // The bars may not hide while the brightness controls are open or while talk mode is
        // active.
        return !mPlayerBottomBar.isBrightnessControlVisible() && !isPTTActive;
    }

    private ModalNotification generateModalNotification() {
        // Walks the scenarios in priority order and builds the notification of the first one that
        // applies, or returns null when none does.
        return Stream.of(MODAL_NOTIFICATION_SCENARIOS)
                .filter(modalNotificationScenario -> modalNotificationScenario.shouldDisplay(this))
                .map(modalNotificationScenario -> modalNotificationScenario.getModalNotification(this))
                .findFirst()
                .orElse(null);
    }

    private void updateModalNotification() {
        // A modal notification wins; otherwise the "press play" hint shows when this camera has
        // never streamed; otherwise every message is hidden.
        if (camera == null) {
            return;
        }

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
        // The never-streamed hint needs no bound session and a controller that reports that state.
        return mPlayerSession == null && controller != null && controller.getDisplayNeverStreamedState();
    }

    public CameraInfo getCameraInfo() {
        return camera;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void createLastImageForRecordingIfNeeded() {
        // Does nothing until a controller has been set.
        if(controller != null) {
            mCombinedZoomVideoView.getVideoView().createLastImageForRecording();
        }
    }

    public void release() {
        // Resets the tile for reuse: timers are cancelled, the image is cleared, talk mode is
        // stopped, the flags are reset, the session is unbound (which refreshes) and a running
        // spotlight is switched off. The camera is dereferenced directly, so this must run before
        // releaseFull.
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
        // Spotlight is switched off after unbinding, using the controller that is still set.
        if(controller != null && camera != null && camera.getPropertiesData() != null && camera.getPropertiesData().isSpotlightRunning()){
            controller.enableSpotlight(false,null);
        }
    }

    public void releaseFull() {
        // Drops camera and controller, so later refresh and updateControls calls return early;
        // release must come first because it needs the camera.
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
    public void onDeviceCapabilitiesReady(String modelId, String interfaceVersion, DeviceCapabilities capabilities) {
        // This callback may arrive off the UI thread; the refresh runs on the Activity's UI thread
        // and only while a camera is still set.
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
        // Only changes state when needed: it maximizes a minimized player or minimizes a maximized
        // one, with animation in both cases.
        if (mSoundPlayerWidget != null) {
            if (visible && mSoundPlayerWidget.isMinimized()) {
                mSoundPlayerWidget.maximize(true);
            } else if (!visible && !mSoundPlayerWidget.isMinimized()) {
                mSoundPlayerWidget.minimize(true);
            }
        }
    }


    public interface OnBtnNumRecordingsClickListener {
        void onBtnNumRecordingsClicked();
    }

    @Override
    public void onSoundPlayerPlaylistClicked() {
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
        post(this::refresh);
    }

    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession playerSession, boolean buffering) {
        post(this::updateBufferingIndicator);
    }

    @Override
    public void onPlayerSessionError(BasePlayerSession playerSession, @NonNull com.torvilor.android.stream.error.Error error) {
        // The error is shown in the dismissible notification only when its level reaches the
        // configured minimum; the tile is refreshed either way.
        post(() -> {
            if (shouldDisplayError(error)) {
                CameraWidgetErrorAdapter adapter = new CameraWidgetErrorAdapter(getContext());
                showDismissibleNotification(adapter.getMessage(error));
            }
            refresh();
        });
    }

    private boolean shouldDisplayError(@NonNull com.torvilor.android.stream.error.Error error) {
        // For example, with displayedErrorLevel 2 an error of level 1 is dropped and one of level
        // 3 is shown.
        return error.getLevel() >= displayedErrorLevel;
    }

    @Override
    public void onPinchToZoomStarted(VideoView videoView, boolean zoomLabelNeedsChange) {
        setParentScrollable(false);
        if (zoomLabelNeedsChange) {
            mTextZoomValue.clearAnimation();
            mTextZoomValue.setVisibility(VISIBLE);
            mTextZoomValue.animate()
                    .setStartDelay(0)
                    .alpha(1.0f)
                    .setDuration(Math.round((1.0f - mTextZoomValue.getAlpha()) * FADE_ANIMATION_DURATION));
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
        mTextZoomValue.animate()
                .alpha(1.0f)
                .setStartDelay(0)
                .setDuration(Math.round((1.0f - mTextZoomValue.getAlpha()) * FADE_ANIMATION_DURATION) / 4)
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
        mTextZoomValue.animate()
                .setStartDelay(0)
                .alpha(0.01f)
                .setDuration(Math.round((mTextZoomValue.getAlpha() - 0.01f) * FADE_ANIMATION_DURATION))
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
        if (mPlayerSession != null) {
            mPlayerSession.bindVideoView(videoView);
        }
    }

    @Override
    public void onRecordClicked(PlayerBottomBar bar) {
        if (!camera.getPermissions().canRecord() || controller == null) {
            return;
        }

        HttpApi.VIDEO_COMMAND cmd = controller.isRecordingInProgress() ?
                HttpApi.VIDEO_COMMAND.stopRecord : HttpApi.VIDEO_COMMAND.startRecord;
        if (cmd == HttpApi.VIDEO_COMMAND.startRecord) {
            AppSingleton.getInstance().sendEventGA("Devices", "Record", "camera<" + camera.getDisplayOrder() + ">");
        }

        controller.onRecordClicked(mContext, cmd, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success,int statusCode,String message) {
                updateBottomContainers(false);
                mPlayerBottomBar.setRecording(controller.isRecordingInProgress());
                mPlayerBottomBar.setRecordEnabled(true);
                mPlayerHeaderBar.setRecording(controller.isRecordingInProgress());
                mPlayerHeaderBar.setVisibility(View.GONE);
                if (mBabycamControls != null)
                    mBabycamControls.setVisibility(View.INVISIBLE);
            }
        });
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
        mPlayerBottomBar.setSnapshotEnabled(false);
    }

    @Override
    public void onBrightnessChanged(PlayerBottomBar bar, int brightness) {
        AppSingleton.getInstance().sendEventGA("Devices", "Brightness", "camera<" + camera.getDisplayOrder() + ">");

        if (controller != null) {
            controller.changeBrightness(brightness, (success, statusCode, message) -> {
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

            mPlayerBottomBar.setBrightnessUpdating(true);
        }
    }

    @Override
    public void onSpotlightClicked(PlayerBottomBar bar) {
        if (controller != null) {
            mPlayerBottomBar.setSpotlightEnabled(false);
            mIsSpotlightUpdating = true;

            controller.enableSpotlight(!camera.getPropertiesData().isSpotlightRunning(), (success, statusCode, message) -> {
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
                    setSpotlightRunning(camera.getPropertiesData().isSpotlightRunning());
                    setSpotlightIntensity(camera.getPropertiesData().getSpotlightIntensity());
                }

                mPlayerBottomBar.showMessageWindow(spotlightStatusMessage);
                mIsSpotlightUpdating = false;
            });
        }
    }

    /**
     * Sends the intensity chosen on the slider; the slider is disabled and dimmed until the reply,
     * and the reply follows the same steps as the spotlight toggle.
     */
    private void onSpotlightChanged(int value) {
        if (controller != null) {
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
                        // Confirmation dialog: only the positive button toggles talk mode; the
                        // negative button does nothing.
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
        // The listener is stored by the header bar; release clears it through
        // clearOnBtnNumRecordingsClickListener.
        mHeaderBar.setOnBtnNumRecordingsClickListener(listener);
    }

    public void clearOnBtnNumRecordingsClickListener() {
        mHeaderBar.clearOnBtnNumRecordingsClickListener();
    }


    //region Scrollviews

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
        // Two decimals plus "x", for example 1.5 becomes "1.50x"; the default locale is used, so
        // the decimal separator can be a comma.
        mTextZoomValue.setText(String.format("%.02f", scale) + "x");
    }

    @Override
    public Bitmap getCurrentImage() {
        return mCombinedZoomVideoView.getVideoView().getCurrentImage();
    }

    public void setDisplayedErrorLevel(int displayedErrorLevel) {
        // Takes effect for the next error that arrives; errors already shown are not affected.
        this.displayedErrorLevel = displayedErrorLevel;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        // The index is passed to all three bars, so their own state follows the tile's position.
        this.index = index;

        mPlayerHeaderBar.setIndex(index);
        mPlayerBottomBar.setIndex(index);
        mHeaderBar.setIndex(index);
    }
    //endregion

    //*********************************************** PTT methods ***********************************************//

    public void stopPTT() {
        // Public way to end talk mode; identical to onPTTChange(false).
        onPTTChange(false);
    }

    protected void onPTTChange(boolean enable) {
        // Enabling sets both talk flags, tells the controller, and creates a session for the
        // current stream; the session starts and the player is marked busy only when the camera
        // speaker is not muted, otherwise the talk view shows its muted alert. Disabling reverses
        // all of this. Both paths rebuild the popup and refresh.
        if (enable) {
            isPTTActive = true;
            isTwoWayTalkOn = true;

            if (controller != null) {
                controller.onPTTRequest(true);
            }

            // The new session is tied to the currently bound player session, which may be null.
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

            // Only an existing session is ended, so a second disable call does not clear the busy
            // state again.
            if (pttSession != null) {
                pttSession.endSession();
                pttSession = null;
                StreamUtils.getInstance().onPlayerBusyStateChanged(camera.getDeviceId(), StreamUtils.UserPlayerAction.PTT, false);
            }
        }

        updatePTTView();
        //update the view
        refresh();
    }


    //*******************************************Talk Window********************************************

    private void checkAndHidePopupView() {
        // Dismisses the popup and resets the parent scroll view's shift made by the portrait
        // sizing in updatePTTView.
        if (popupTalk != null && popupTalk.isShowing()) {
            popupTalk.dismiss();
            popupTalk = null;
            if (parentScrollView != null) {
                parentScrollView.setTranslationY(0);
            }
        }
    }

	public void updatePTTView() {
		// Any popup that is already shown is removed first, so each call leaves at most one popup.
		// Nothing more happens unless talk mode is on and a session exists.
		checkAndHidePopupView();

    	if (!isPTTActive)
		{
			return;
		}
		if ((pttSession == null))
		{
			return;
		}

    	// Autofill (fullscreen or single view) places the popup over the video or above the talk
    	// button; the grid places it below the tile.
    	boolean autofill = (isFullscreen || (isSingleView));
    	BaseTalkView pttView;
		// Full-duplex devices get the toggle view and others the hold-to-talk view; the
		// capabilities must already be loaded at this point.
		if(mDeviceCapabilities.isPTTFullDuplex())
		{
			pttView = new TwoWayTalkView(mContext, autofill);
		}
		else
		{
			pttView = new PushToTalkView(mContext, autofill);
		}
    	
    	
    	
    	if(autofill)
    	{
    		// When speaker or mic are muted, the alert covers the full screen and is centered.
    		if(pttView.shouldShowAlert())
    		{
    			popupTalk = new PopupWindow(pttView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    			popupTalk.showAtLocation(pttView, Gravity.CENTER, 0, 0);
    		}
    		else
    		{
    			popupTalk = new PopupWindow(pttView);
        		// The popup is three times as wide as the talk button, which serves as its anchor.
        		popupTalk.setWidth(mPlayerBottomBar.getPTTAnchor().getWidth()*3);
    			int lines = 0;
    			
    			// Height grows with the message length: a 45-character message gives 45 / 20 = 2
    			// extra units and dp(400 + 2 * 100) = dp(600); a message of one character or none
    			// gives dp(400).
    			if(pttView.getMessageLength() > 1)
    			{
    				lines = pttView.getMessageLength()/PTT_TEXT_WIDTH;
		
    				
    			}
    			
    			int height = PixelUtil.dpToPx(getContext(), PTT_DPI_HEIGHT+(lines*PTT_TEXT_HEIGHT));
    			
    			popupTalk.setHeight(height);
    			
    			// The x offset centers the popup on the anchor. The negative y offset of bottom
    			// bar height plus popup height moves it from below the anchor to above the bottom
    			// bar.
    			popupTalk.showAsDropDown(mPlayerBottomBar.getPTTAnchor(), (mPlayerBottomBar.getPTTAnchor().getWidth()-popupTalk.getWidth())/2, -mPlayerBottomBar.getHeight()-popupTalk.getHeight());

    		}
    	}
    	else
    	{
    		
    		final BaseTalkView pttViewRunnable = pttView;
        	
        	Runnable runnable = new Runnable()
        	{
				@Override
				public void run() 
				{
					
					// A finishing Activity cannot show a popup any more, so the deferred build
					// stops there.
					if(((Activity)mContext).isFinishing())
					{
						return;
					}

					// Dismissed again because another deferred build may have shown a popup since
					// the first dismissal.
					checkAndHidePopupView();

	    			popupTalk = new PopupWindow(pttViewRunnable);

	    			popupTalk.setWidth(getWidth());
	    			
	    			int height;
	    			// Tablets in landscape use the same length-based height as the autofill popup.
	    			if(isTablet && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
	    			{
	    				int lines = 0;

	    				if(pttViewRunnable.getMessageLength() > 1)
	    				{
	    					lines = pttViewRunnable.getMessageLength()/PTT_TEXT_WIDTH;

						}
	    				height = PixelUtil.dpToPx(getContext(), PTT_DPI_HEIGHT+(lines*PTT_TEXT_HEIGHT));
	    			}
	    			else
	    			{
	    			
	    				// Otherwise the space between the tile's bottom edge and the screen bottom
	    				// is measured. For example, with a 1920 px screen and the tile ending at
	    				// 1500 px, 420 px are available. If the minimum works out to 500 px, the
	    				// parent is shifted up by 80 px and the popup is 500 px tall; without a
	    				// parent scroll view the popup simply gets the 420 px.
	    				int[] location = {0, 0};
	    				getLocationOnScreen(location);
	    				int y2 = location[1] + mLayoutSize.y;
	    				DisplayMetrics metrics = new DisplayMetrics();
	    				((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    				int screenHeight = metrics.heightPixels;
	    				int available = screenHeight - y2;

	    				// when less than the minimum height is left below the view, scroll the parent up instead of shrinking the popup
	    				height = PixelUtil.dpToPx(getContext(), PTT_PORTRAIT_DPI_MIN_HEIGHT);
                        if (available < height && parentScrollView != null) {
							parentScrollView.setTranslationY(available - height);
	    				} else {
			    			height = available;
	    				}

	    				
	    			}
	    			
	    			popupTalk.setHeight(height);

	    			// Opened directly below this tile and as wide as it.
	    			popupTalk.showAsDropDown(VideoViewLayout.this);
				}
        	};
        	
        	// Posting on the parent delays the measurement until its pending layout is done;
        	// without a parent it runs right away.
        	if(parentScrollView != null)
        	{
        		parentScrollView.post(runnable);
        	}
        	else
        	{
        		runnable.run();
        	}
    	}

		// The session now reports connection changes to the new view, so the most recently built
		// popup receives them.
		pttSession.setConnectionListener(pttView);
	}
	
	public void setCVRAvailable(boolean cvr)
	{
		// The play button depends on this in cvr mode, so the tile is refreshed at once.
		isCVRAvailable = cvr;
		refresh();
	}
	
	private boolean shouldDisplayPlayButton()
	{
		// shown when paused, or when idle/failed with no modal notification and the current mode can play
		return ((mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PAUSED) ||
				
				((mPlayerSession == null ||  (mPlayerSession.getState() == BasePlayerSession.State.FAILED) || (mPlayerSession.getState() == BasePlayerSession.State.IDLE)) && 
				
						!shouldDisplayModalNotification() && ((mPlaybackMode == PLAYBACK_MODE.live && camera.isPlayAvailable()) || (mPlaybackMode == PLAYBACK_MODE.cvr && isCVRAvailable)))
				
                );

	}
	
	public void setIsTimelineCurrentDay(boolean bIsCurrentDay) 
	{
		isTimelineCurrentDay = bIsCurrentDay;
	}

	private void updateLatestActivityTextView()
	{

		if (camera!=null) {
			// The latest-activity time shows only in the live grid outside position mode, with no
			// modal notification and no stream playing, and only when the camera has a
			// last-activity timestamp.
			if (!bShowTimeline && !isPositionMode
					&& !shouldDisplayModalNotification() && camera.getUtcLastCameraTimestamp() != 0
					&& (mPlayerSession == null || mPlayerSession.getState() != BasePlayerSession.State.PLAYING)) {
				mPlayerHeaderBar.setLatestActivityViewVisible(true);
				mPlayerHeaderBar.updateLatestActivityView(camera.getStringTimeOfLastActivity());
			} else {
				mPlayerHeaderBar.setLatestActivityViewVisible(false);
			}
		}
	}

	private void displaySDCardAlert() {
		// Opens the dialog for the first matching problem in this order: format needed, IO error,
		// not writable, full, low. With none of these, nothing opens. The parent base station must
		// exist, which the button's visibility rule ensures.
		if (camera.getParentBasestation().isSDCardFormatRequired()) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_needs_formatting),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_format),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_needs_formatting),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NEEDS_FORMATTING,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.IOError) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_io_error),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_io_error),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_IO_ERROR,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotWritable) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_not_writable),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_not_writable),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NOT_WRITABLE,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().hasSDCardInsufficientSpace()) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_no_storage_available),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_storage_full),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().hasSDCardLowStorage()) {
			AlertDialog alert =
					createNotificationSDAlertDialog(getResources()
									.getString(R.string.system_sd_storage_notification_dialog_title_low_storage_available),
							getResources()
									.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
							getResources()
									.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
							getResources()
									.getString(R.string.system_sd_storage_notification_dialog_text_storage_low),
							CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW,
							camera.getParentBasestation().getStorageDeviceID(),
							camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		}
	}

	private void displayUSBAlert(int deviceNumber) {
		// Same order as for SD cards, applied to USB device 1 or 2 of the parent base station; an
		// unknown device number opens nothing.
		StorageInfo device = StorageInfo.getStorageDeviceByDeviceNumber(deviceNumber, camera.getParentBasestation().getDeviceId());

		if (device == null) {
			return;
		}

		if (device.isFormatRequired()) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_needs_formatting),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_format),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_needs_formatting),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NEEDS_FORMATTING,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if ((device.getDeviceStatus() == StorageStatus.IOError)) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_io_error),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_io_error),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_IO_ERROR,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (device.getDeviceStatus() == StorageStatus.NotWritable) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_not_writable),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_not_writable),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NOT_WRITABLE,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (device.hasInsufficientSpaceAndOverwriteDisabled()) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_no_storage_available),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_storage_full),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (device.hasLowStorage()) {
			AlertDialog alert =
					createNotificationUSBAlertDialog(getResources()
									.getString(R.string.system_usb_storage_notification_dialog_title_low_storage_available),
							getResources()
									.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
							getResources()
									.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
							getResources()
									.getString(R.string.system_usb_storage_notification_dialog_text_storage_low),
							CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW,
							device.getStorageDeviceId(),
							camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		}
	}

	private AlertDialog createNotificationUSBAlertDialog(String title, String positiveButtonText, String negativeButtonText, String message,
			final CameraViewFragment.STORAGE_NOTIFICATION_TYPE notificationType, final String storageDeviceId, final String cameraDeviceId)
	{
		// The positive button opens settings: full and low storage go to USB selection settings,
		// all other cases to USB device settings. The storage id, camera id and parent base
		// station id are passed along.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(true)
				.setPositiveButton(positiveButtonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
								if ((notificationType ==  CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL) ||
										(notificationType ==  CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW)) {
									intent.putExtra("com.torvilor.android.storage.GOTO_USB_SELECTION_SETTINGS", true);
								} else {
									intent.putExtra("com.torvilor.android.storage.GOTO_USB_SETTINGS", true);
								}
								intent.putExtra("com.torvilor.android.storage.USB_DEVICEID", storageDeviceId);
								intent.putExtra("com.torvilor.android.CAMERA_INFO", cameraDeviceId);
								intent.putExtra("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());

								getContext().startActivity(intent);
							}
						})
				.setNegativeButton(negativeButtonText, null);
		return builder.create();
	}

	private AlertDialog createNotificationSDAlertDialog(String title, String positiveButtonText, String negativeButtonText, String message,
			final CameraViewFragment.STORAGE_NOTIFICATION_TYPE notificationType, final String storageDeviceId, final String cameraDeviceId)
	{
		// Every SD case opens the SD card settings page with the storage id, camera id and parent
		// base station id.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(true)
				.setPositiveButton(positiveButtonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
								intent.putExtra("com.torvilor.android.storage.GOTO_SD_CARD_SETTINGS", true);
								intent.putExtra("com.torvilor.android.storage.SD_DEVICEID", storageDeviceId);
								intent.putExtra("com.torvilor.android.CAMERA_INFO", cameraDeviceId);
								intent.putExtra("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());

								getContext().startActivity(intent);
							}
						})
				.setNegativeButton(negativeButtonText, null);
		return builder.create();
	}


	private boolean shouldDisplayUSBStorageActionButton(int deviceNumber)
	{
		if (bShowTimeline){
			return false;
		}

		if (mDeviceCapabilities == null){
			return false;
		}

		if (camera.getParentBasestation() != null && !(camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole())){
			return false;
		}

		if ((camera.getParentBasestation() != null && mParentDeviceCapabilities != null && mParentDeviceCapabilities.hasUSBStorage()))
		{
			StorageInfo device = StorageInfo.getStorageDeviceByDeviceNumber(deviceNumber, camera.getParentBasestation().getDeviceId());
			if (device == null){
				return false;
			}

			return  device.isFormatRequired() ||
					device.getDeviceStatus() == StorageStatus.IOError ||
					device.getDeviceStatus() == StorageStatus.NotWritable ||
					device.getDeviceStatus() == StorageStatus.NotPresent ||
					device.hasInsufficientSpaceAndOverwriteDisabled() ||
					device.hasLowStorage();
		}

		return false;
	}

    private boolean shouldDisplaySDCardStorageActionButton() {
        // An SD button needs a live grid, known capabilities, an admin or owner role, an
        // SD-capable camera, a remedial card condition and a present card on an existing parent.
        if (bShowTimeline) {
            return false;
        }
        if (mDeviceCapabilities == null) {
            return false;
        }

        if (camera.getParentBasestation() != null
                && !camera.getParentBasestation().isAdminRole()
                && !camera.getParentBasestation().isOwnerRole()) {
            // If user role is neither admin or owner, then they should not see SD card status
            return false;
        }

        if (!mDeviceCapabilities.hasSDCardStorage()) {
            // this device does not have an SD card
            return false;
        }
        if (mDeviceCapabilities.hasSDCardStorage()) {
            // this camera does have an SD card.
            // Display the button only depending on the remedial error
            if (camera.getParentBasestation() != null) {
                // Without a problem to fix, there is no button.
                if (!camera.getParentBasestation().isSDCardFormatRequired()
                        && camera.getParentBasestation().getSDCardStatus() != StorageStatus.IOError
                        && camera.getParentBasestation().getSDCardStatus() != StorageStatus.NotWritable
                        && !camera.getParentBasestation().hasSDCardInsufficientSpace()
                        && !camera.getParentBasestation().hasSDCardLowStorage()) {
                    return false;
                }
            }
        }


        if (camera.getParentBasestation() == null
                || camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotPresent) {
            // no base station or no card inserted
            return false;
        }
        return true;
    }

    private boolean isStorageBelowThreshold(CameraInfo camera) {

        if(mParentDeviceCapabilities!= null && mParentDeviceCapabilities.hasUSBStorage()) {

            StorageInfo storageInfoHDD1 = StorageInfo.getStorageDeviceByDeviceNumber(1, camera.getParentBasestation().getDeviceId());
            StorageInfo storageInfoHDD2 = StorageInfo.getStorageDeviceByDeviceNumber(2, camera.getParentBasestation().getDeviceId());

            if ((storageInfoHDD1 != null && storageInfoHDD1.getBytesSize() > 0) || (storageInfoHDD2 != null && storageInfoHDD2.getBytesSize() > 0)) {
                float percentOfStorageFree1 = 1.0f;
                if(storageInfoHDD1 != null) {
                    percentOfStorageFree1 = (float) storageInfoHDD1.getBytesFree() / (float) storageInfoHDD1.getBytesSize();
                }

                float percentOfStorageFree2 = 1.0f;
                if(storageInfoHDD2 != null) {
                    percentOfStorageFree2 = (float) storageInfoHDD2.getBytesFree() / (float) storageInfoHDD2.getBytesSize();
                }

                return percentOfStorageFree1 <= 0.2 || percentOfStorageFree2 <= 0.2;

            } else {
                return false;
            }
        }else {
            // no storage data yet
            if (camera.getParentBasestation().getSDCardSizeBytes() <= 0) {
                return false;
            }

            float percentOfStorageFree = (float) camera.getParentBasestation().getSDCardFreeBytes() / (float) camera.getParentBasestation().getSDCardSizeBytes();

            return percentOfStorageFree <= 0.2;
        }
    }

    public void setController(IjkPlayerController videoViewController) {
        // The header bar receives the same controller, and the bars read it on their next update.
        controller = videoViewController;
        if (mHeaderBar != null) {
            mHeaderBar.setController(videoViewController);
        }
    }

    public void showBottomNotification(String text) {
        showBottomNotification(null, text);
    }

    public void showBottomNotification(final Integer drawableResource, final String text) {
        // Replaces any banner that is showing: the old hide task is cancelled, a new five-second
        // hide is scheduled on a single-thread scheduler made for this call, and the text and
        // optional icon are set on the UI thread. A null icon resource hides the image.
        if (mBottomNotificationTimerTask != null) {
            mBottomNotificationTimerTask.cancel(true);
        }

        if (mBottomNotificationView != null) {
            //schedule hide notification
            ScheduledExecutorService hideExecutor = Executors.newScheduledThreadPool(1);
            mBottomNotificationTimerTask = hideExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    hideBottomNotification();
                }
            }, BOTTOM_NOTIFICATION_TIME_SECONDS, TimeUnit.SECONDS);
            // The pending hide still runs after shutdown; the thread then ends.
            hideExecutor.shutdown();

            //show notification
            mBottomNotificationView.post(new Runnable() {
                @Override
                public void run() {
                    mBottomNotificationText.setText(text);
                    mBottomNotificationView.setVisibility(VISIBLE);
                    if (drawableResource != null) {
                        mBottomNotificationImage.setImageResource(drawableResource);
                        mBottomNotificationImage.setVisibility(VISIBLE);
                    } else {
                        mBottomNotificationImage.setVisibility(GONE);
                    }
                }
            });
        }
    }

    public void showGeoNotification(boolean entered, String zoneName) {
        // The zone name is put into the entered or left message, which is shown with the location
        // icon.
        String text = mContext.getString(entered ?
                R.string.geo_in_app_message_entered_geo_zone : R.string.geo_in_app_message_left_geo_zone, zoneName);
        showBottomNotification(R.drawable.ic_location_image_white, text);
    }

    public void hideBottomNotification() {
        // Cancels the pending hide task, which may also be what called this, and hides the banner
        // on the UI thread.
        if (mBottomNotificationTimerTask != null) {
            mBottomNotificationTimerTask.cancel(true);
        }
        if (mBottomNotificationView != null) {
            mBottomNotificationView.post(new Runnable() {
                @Override
                public void run() {
                    mBottomNotificationView.setVisibility(GONE);
                }
            });
        }
    }


    public View getMainView() {
        return view;
    }

    public void showDismissibleNotification(String text) {
        // A null text is shown as empty. The message column is hidden so the two overlays never
        // show at once.
        text = text == null ? "" : text;
        mDismissibleNotificationText.setText(text);
        mDismissibleNotificationView.setVisibility(VISIBLE);
        mMessageContainer.setVisibility(GONE);
    }

    public void hideDismissibleNotification() {
        mMessageContainer.setVisibility(VISIBLE);
        mDismissibleNotificationView.setVisibility(GONE);
    }

    public void hideMessage() {
        // Hides only the message text and the activate button; the icon and side button stay as
        // they are.
        buttonActivate.setVisibility(GONE);
        mTextOffline.setVisibility(View.GONE);
    }

    public void setSmartActionsLayoutListener(SmartActionsLayoutListener smartActionsLayoutListener) {
        this.smartActionsLayoutListener = smartActionsLayoutListener;
    }

    /**
     * This indicates whether the camera can be activated.
     */
    public boolean canBeActivated() {
        return canBeActivated;
    }

    public void setCanBeActivated(boolean canBeActivated) {
        this.canBeActivated = canBeActivated;
    }

    private void updateBabycamControls() {
        // Runs only when both widgets exist. The controls show when no modal notification applies
        // and the media controls are visible, or hiding is blocked, or the sound player is open.
        // The offline text gets side padding equal to the player icon width, so it stays clear of
        // the side controls. Otherwise the controls go invisible and the player minimizes without
        // animation.
        if (mBabycamControls != null && mSoundPlayerWidget != null && camera != null) {
            if (!shouldDisplayModalNotification() && (isMediaControlsVisible || !mBabycamControls.isHidingAllowed() || !mSoundPlayerWidget.isMinimized())) {
                mBabycamControls.setVisibility(VISIBLE);
                int padding = mBabycamControls.getImagePlayer().getWidth();
                mTextOffline.setPadding(padding, mTextOffline.getPaddingTop(), padding, mTextOffline.getPaddingBottom());

                if (camera.getPermissions().canUseMusicPlayer()) {
                    // The sound player controller is taken from the parent base station the first
                    // time one is available, and this tile registers as its listener; without any
                    // controller the player button is disabled.
                    if (mSoundPlayerWidget.getController() != null) {
                        mBabycamControls.setPlayerEnabled(true);
                        mBabycamControls.setPlayerPlaying(mSoundPlayerWidget.getController().isPlaying());
                    } else if (camera.getParentBasestation() != null
                            && camera.getParentBasestation().getSoundPlayerController() != null) {
                        mSoundPlayerWidget.setController(camera.getParentBasestation().getSoundPlayerController());
                        mSoundPlayerWidget.getController().setActionListener(this);
                        mBabycamControls.setPlayerEnabled(true);
                        mBabycamControls.setPlayerPlaying(mSoundPlayerWidget.getController().isPlaying());
                    } else {
                        mBabycamControls.setPlayerEnabled(false);
                    }

                    mSoundPlayerWidget.update();
                } else {
                    mBabycamControls.setPlayerEnabled(false);
                }

                mBabycamControls.setNightLightEnabled(camera.getPermissions().canUseNightLight() && camera.getPropertiesData().isNightLightReady());
                mBabycamControls.setAudioStreamLoading(isAudioStreamLoading);

                mBabycamControls.update();
            } else {
                mBabycamControls.setVisibility(INVISIBLE);
                mSoundPlayerWidget.minimize(false);
            }
        }
    }

    public void setAudioStreamLoading(boolean loading) {
        // Only a change posts an update to the baby-monitor controls; the value is stored even
        // when those controls do not exist.
        if (loading != isAudioStreamLoading) {
            isAudioStreamLoading = loading;
            if (mBabycamControls != null) {
                post(() -> {
                    mBabycamControls.setAudioStreamLoading(isAudioStreamLoading);
                    mBabycamControls.update();
                });
            }
        }
    }

    public boolean shouldDisplayModalNotification() {
        // Applies only while no session is bound, so a playing or preparing stream never shows a
        // modal notification; any applying scenario is enough.
        return mPlayerSession == null && Stream.of(MODAL_NOTIFICATION_SCENARIOS).anyMatch(scenario -> scenario.shouldDisplay(this));
    }

    public BabycamWidgetControls getBabycamControls() {
        return mBabycamControls;
    }

    public SoundPlayerWidget getSoundPlayerWidget() {
        return mSoundPlayerWidget;
    }

    private void setMediaControlsVisible(boolean visible) {
        // Showing is always allowed, but hiding only when isMediaControlsHidingAllowed agrees; in
        // fullscreen, showing also restarts the 5 s hide countdown.
        if (visible || isMediaControlsHidingAllowed()) {
            isMediaControlsVisible = visible;
            updateControls();

            if (isMediaControlsVisible && isFullscreen) {
                scheduleHideMediaControls();
            }
        }
    }

    protected void scheduleHideMediaControls() {
        // Restarts the countdown from the full 5 s; the lock keeps cancel and start together as
        // one step.
        synchronized (mHideBarTimer) {
            mHideBarTimer.cancel();
            mHideBarTimer.start();
        }
    }

    protected void scheduleHidePlayButton() {
        // Restarts the 2 s countdown that hides the play button.
        synchronized (mHidePlayButtonTimer) {
            mHidePlayButtonTimer.cancel();
            mHidePlayButtonTimer.start();
        }
    }

    private boolean isMediaControlsHidingAllowed() {
        // Hiding is blocked by open brightness controls, active talk mode, baby-monitor controls
        // that refuse to hide, or an open sound player.
        return isBottomBarHidingAllowed() && (mBabycamControls == null || mBabycamControls.isHidingAllowed()) && (mSoundPlayerWidget == null || mSoundPlayerWidget.isMinimized());
    }


    public void setOptionsPopupVisible(boolean visible) {
        // Showing builds a new dialog each time; hiding is ignored when no dialog is open.
        if (visible) {
            setupOptionsMenu();
            mOptionsPopupMenu.show();
        } else {
            if (mOptionsPopupMenu != null)
                mOptionsPopupMenu.dismiss();
        }
    }

    private void setupOptionsMenu() {
        // Builds the bottom sheet with a list that opens fully expanded. Text items are told apart
        // by comparing their title with the localized labels, so those labels must stay distinct.
        // Check items toggle, refresh the adapter and go through onPopupMenuCheckChanged.
        mOptionsPopupMenu = new BottomSheetDialog(getContext());
        View dialogView = inflate(getContext(), R.layout.options_menu_list, null);
        mOptionsPopupMenu.setContentView(dialogView);
        final BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View) dialogView.getParent());
        mOptionsPopupMenu.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        mOptionsPopupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference on dismiss lets setOptionsPopupVisible(false) and the
                // item handler skip a dialog that is already gone.
                mOptionsPopupMenu = null;
            }
        });

        ListView listView = (ListView) dialogView.findViewById(R.id.options_menu_listview);
        listView.setBackground(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog closes before the chosen action runs, including for check items.
                if (mOptionsPopupMenu != null) {
                    mOptionsPopupMenu.dismiss();
                }

                PopupMenuItem item = (PopupMenuItem) mOptionsPopupMenuAdapter.getItem(position);

                if (item != null) {

                    if (item instanceof PopupMenuItemText) {
                        PopupMenuItemText itemText = (PopupMenuItemText) item;
                        if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.camera_label_timeline))) {
                            if (mCVRButtonClickListener != null) {
                                mCVRButtonClickListener.onCVRButtonClicked(VideoViewLayout.this);
                            }
                        } else if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.quick_alert_menu_item_label_motion_audio_settings))) {
                            Intent i = new Intent(getContext(), AlertSettingsActivity.class);
                            i.putExtra("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                            getContext().startActivity(i);
                        } else if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.quick_alert_menu_item_label_device_settings))) {
                            AppSingleton.getInstance().sendEventGA("Devices", "Settings", "camera<" + camera.getDisplayOrder() + ">");

                            Intent i = new Intent(getContext(), SettingsFragmentsActivity.class);
                            i.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
                            i.putExtra("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                            getContext().startActivity(i);
                        }
                    } else if (item instanceof PopupMenuItemCheck) {
                        PopupMenuItemCheck itemCheck = (PopupMenuItemCheck) item;
                        itemCheck.setChecked(!itemCheck.isChecked());
                        mOptionsPopupMenuAdapter.notifyDataSetChanged();
                        onPopupMenuCheckChanged(itemCheck);
                    }
                }
            }
        });

        if (mOptionsPopupMenuItems == null) {
            // Created once and kept between openings, so later refreshes can rebuild the items
            // even while the dialog is closed.
            mOptionsPopupMenuItems = new ArrayList<>();
            mOptionsPopupMenuAdapter = new PopupMenuAdapter(getContext(), mOptionsPopupMenuItems);
            mOptionsPopupMenuAdapter.setOnCheckChangeListener(this);
        }

        listView.setAdapter(mOptionsPopupMenuAdapter);
        updateOptionsMenu();
    }

    private void updateOptionsMenu() {
        // Rebuilds the list from scratch: timeline when CVR should be shown, alert settings when
        // allowed, and device settings always, in that order.
        if (mOptionsPopupMenuItems == null) {
            return;
        }

        PopupMenuItemText item;

        mOptionsPopupMenuItems.clear();

        if (camera.shouldDisplayCVR()) {
            item = new PopupMenuItemText(getContext().getString(R.string.camera_label_timeline), true);
            item.setEnabled(true);
            item.setSetup(true);
            mOptionsPopupMenuItems.add(item);
        }

        if (camera.shouldDisplayAlertSettings()) {
            item = new PopupMenuItemText(getContext().getString(R.string.quick_alert_menu_item_label_motion_audio_settings), true);
            item.setEnabled(true);
            item.setSetup(true);
            mOptionsPopupMenuItems.add(item);
        }

        item = new PopupMenuItemText(getContext().getString(R.string.quick_alert_menu_item_label_device_settings), true);
        item.setEnabled(true);
        item.setSetup(true);
        mOptionsPopupMenuItems.add(item);

        mOptionsPopupMenuAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPopupMenuCheckChanged(PopupMenuItemCheck item) {
        // Only the device-on item acts: unchecking it turns privacy on. The local value is changed
        // at once, the server's reported value replaces it, and a failed request restores the old
        // value and reports the error. The menu closes without waiting for the reply.
        if (item.getTitle().equalsIgnoreCase(getContext().getString(R.string.db_device_settings_label_device_on))) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings", "CameraOnOff", null);

            boolean privacyActive = !item.isChecked();

            // Set locally before the request so the UI reflects the change at once. The value in
            // the server response then overwrites it; a failed request restores it.
            camera.getPropertiesData().setPrivacyActive(privacyActive);

            try {
                //Create http request for update camera settings
                JSONObject jsonCommand = new JSONObject();

                jsonCommand.put("privacyActive", privacyActive);

                HttpApi.getInstance().setCamera(jsonCommand, camera, new IAsyncSSEResponseProcessor() {
                    @Override
                    public void parseJsonResponseObject(JSONObject obj) {
                        // Replies without properties or without the privacy field leave the local
                        // value as it is.
                        if (obj.has("properties")) {
                            try {
                                JSONObject properties = obj.getJSONObject("properties");

                                if (properties.has("privacyActive")) {
                                    boolean privacyActive = properties.getBoolean("privacyActive");
                                    camera.getPropertiesData().setPrivacyActive(privacyActive);

                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateOptionsMenu();
                                            refresh();
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray obj) {

                    }

                    @Override
                    public void onHttpFinished(boolean success, int errorCode, String errorMessage) {
                        // A failed request restores the flag and the view, and tells the user.
                        if (!success) {
                            // Restores the value from before the tap, since the request was sent
                            // with its opposite.
                            camera.getPropertiesData().setPrivacyActive(!privacyActive);
                            post(() -> {
                                updateOptionsMenu();
                                refresh();
                            });
                            VuezoneModel.reportUIError(null, errorMessage);
                        }
                    }

                    @Override
                    public void onHttpSSEFailed(boolean success, int errorCode, String errorMessage, String errorDetails) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setOptionsPopupVisible(false);
        }

    }

    /**
     * Passed to the action button listener by the modal notification buttons.
     */
    public enum Action{
        RMA,
        INACTIVE_CAMERA_UPGRADE_PLAN,
        INACTIVE_CAMERA_ACTIVATE,
		ARLO_MOBILE,
		UPDATE_BASESTATION,
		UPDATE_CAMERA
    }

    public void setSingleView(boolean singleView) {
        isSingleView = singleView;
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
            if(getLayoutParams() == null || getVisibility() == View.GONE)
                return;
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
            onOrientationChanged(getContext().getResources().getConfiguration().orientation);
        } else {
            if(isSingleView && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);

                // The context must be a RequestPermissionsCompatActivity, which supplies the
                // action bar height.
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

				// For example, a 1600 px screen gives 800 px; 7-inch tablets then subtract twice
				// the widget margin, and others add bar_height_px, before the width is derived
				// from the height.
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
            return (height - (!bShowTimeline && !isPositionMode ? bar_height_px :  0))*16/9;
        }
	}

	@Override
	protected int getHeightForWidth(int width) {
        if (isFullscreen || isSingleView) {
            return -20;
        } else {
            return 9 * width / 16 + (!bShowTimeline && !isPositionMode ? bar_height_px : 0);
        }
	}

	/**
     * Returns the charger notification text for Activity Zones and/or CVR, or an empty string
     * if the notification should not be displayed
     */
    private String getPro2ChargeNotificationText(){
        // The combined zones-and-CVR text wins when zones are defined, the charger is wrong for
        // them, they are not cloud-based and CVR is on; otherwise CVR-on picks the CVR text, and
        // any remaining case gets the zones text.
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
        // True in two cases: zones are defined, the charger does not suit them and they are not
        // cloud-based; or the camera is one of the two model ids named here, with CVR enabled and
        // AC power reported as false (an unknown power state does not count).
        return (!camera.getPropertiesData().getMapActivityZones().isEmpty()
                && ActivityZonesUtil.isWrongChangerForActivityZones(camera)
                && !ActivityZonesUtil.isCameraUsingCloudActivityZones(camera))
                || ((camera.getModelId().equalsIgnoreCase("VMC4030p") || camera.getModelId().equalsIgnoreCase("VMC5040"))
                && camera.getCVREnabled() && camera.getPropertiesData().isConnectedToACPower() == Boolean.FALSE);
    }

    private boolean shouldDisplayActivityZonesCVRChargerModalNotification(){
        // The condition must hold, and the notification must be either forced by the action button
        // or never dismissed for this camera.
        return needsActivityZonesCVRChargerAlert() &&
               (bActivityZonesCVRChargerNotificationRequired || !camera.wasCVRZonesNotAvailableNotificationDismissed());
    }

    private boolean shouldDisplayActivityZonesCVRChargerActionButton(){
        // The charger button shows on an idle live tile, with no session and no modal
        // notification, while the charger condition holds.
        return !bShowTimeline && !shouldDisplayModalNotification() && mPlayerSession == null && needsActivityZonesCVRChargerAlert();
    }

    private boolean shouldDisplayActivityZonesNotSetUpActionButton(){
        // The zones button shows on an idle live tile for a camera using cloud zones that has no
        // zones yet, whose connection state has been received, whose user may change settings, and
        // that has not chosen "not now".
        return !bShowTimeline && !camera.isActivityZoneNotNowClicked() && !shouldDisplayModalNotification() && mPlayerSession == null
                && ActivityZonesUtil.isCameraUsingCloudActivityZones(camera)
                && camera.isCameraConnectionStateReceived()
                && camera.getPropertiesData().getMapActivityZones().isEmpty()
                && camera.getPermissions().canChangeResolutionAndBatteryUsage();
    }
	
	private void displayModalNotification(final ModalNotification notification) {
		// Fills the message column from the notification: the dim layer always, the alert icon
		// only for ALERT, and each button only when its text is non-null, wired to its runnable.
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
		// Shows the "press play" hint with the dim layer and hides the icon and both buttons.
		mTextOffline.setText(mContext.getString(R.string.camera_state_label_hit_play_button));
		mTextOffline.setVisibility(View.VISIBLE);

		viewForeground.setVisibility(View.VISIBLE);
		buttonActivate.setVisibility(View.GONE);
        buttonSideAction.setVisibility(View.GONE);
		alertImageView.setVisibility(View.GONE);
    }

	private void hideModalNotification() {
        // Hides the text, dim layer, icon and both buttons; the play button is left to
        // updatePausePlay.
        mTextOffline.setVisibility(View.GONE);
        viewForeground.setVisibility(View.GONE);
		buttonActivate.setVisibility(View.GONE);
        buttonSideAction.setVisibility(View.GONE);
		alertImageView.setVisibility(View.GONE);
	}

	private void showSpotlightSlider() {
		// The slider is inflated once with a fixed 35 x 120 dp size at the bottom right and later
		// only shown again. Each time its progress is set from the camera, and it is lifted by the
		// bottom bar height plus the header reservation (none in fullscreen).
		if(camera == null) {
			return;
		}

		RelativeLayout.LayoutParams params;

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
		// Only hides the slider; it stays in the tree for the next showSpotlightSlider.
		if(mSpotlightSlider != null){
			mSpotlightSlider.setVisibility(GONE);
		}
	}

	private void setSpotlightRunning(final boolean isRunning){
		// Posted, so the button state and slider visibility change together on the UI thread.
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
		// Ignored while the slider has never been shown.
		post(new Runnable() {
			@Override
			public void run() {
				if(mSpotlightSeekBar != null){
					mSpotlightSeekBar.setProgress(spotlightIntensity);
				}
			}
		});
	}

	private void setSpotlightSeekBarEnabled(final boolean enabled){
		// A disabled slider is dimmed to alpha 0.45 while its request is pending.
		post(new Runnable() {
			@Override
			public void run() {
				if(mSpotlightSeekBar != null){
					mSpotlightSeekBar.setEnabled(enabled);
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
		// Passes the streaming type to the zoom controller and sets the local and 4K badges. A
		// local stream that is not 4K while best local streaming is on shows the 4K badge dimmed.
		if (mPlayerSession == null) return;
		// update zoomController
		mZoomController.setCurrentStreamingType(mPlayerSession.getVideoStreamingType());

		mPlayerHeaderBar.setIsLocalMode(mPlayerSession.isLocalStreaming());
		mPlayerHeaderBar.setDisplay4K(mPlayerSession.is4k());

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
			// Detaches the video view and both listeners before dropping the reference, so later
			// callbacks no longer reach this tile.
			mPlayerSession.bindVideoView(null);
			mPlayerSession.removeListener(this);
			mPlayerSession.removeOnMetadataUpdatedListener(mZoomController);
			mPlayerSession = null;
			onPlayerSessionUnbound();
		}
	}

	private void onPlayerSessionUnbound() {
		// Refreshes while no session is bound, so bars, pinch zoom and notifications change to the
		// idle state; then the zoom and 4K badges are reset.
		refresh();

		// revert zoom to normal
		mZoomController.reset();
		mCombinedZoomVideoView.resetZoom();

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

    // Modal notification scenarios shown over the camera video: each scenario decides whether
    // it applies to the camera and builds the notification to display.
    private enum ModalNotificationScenario {
        /**
         * Applies when the camera or its parent base station is restricted; the button sends the
         * RMA action.
         */
        restricted {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT,
                        videoViewLayout.getContext().getString(R.string.camera_state_label_rma_camera_disabled),
                        videoViewLayout.getContext().getString(R.string.camera_state_rma_activity_reenable_camera),
                        () -> videoViewLayout.notifyActionButtonClick(Action.RMA));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                return currentCamera.isRestricted() || (currentCamera.getParentBasestation() != null && currentCamera.getParentBasestation().isRestricted());
            }
        },
        /**
         * Applies to a synced camera that is not yet activated. With a service plan and outside
         * the timeline, the text and button depend on whether provisioned cameras exceed the plan
         * maximum plus CVR cameras and the camera cannot be activated: for example, 6 cameras
         * against 4 + 1 counts as over the limit. Otherwise only the activate text is shown, with
         * no button.
         */
        deactivated {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                ModalNotification modalNotification = new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_label_activate_your_device));
                if (VuezoneModel.getCurrentServicePlan() != null && !videoViewLayout.bShowTimeline) {
                    boolean bMaxCamExceeded = (VuezoneModel.getProvisionedAndSyncCamerasCountWithoutFriends() > VuezoneModel.getCurrentServicePlan().getMaxNumCamerasSupported() + VuezoneModel.getCVRAssignedCameraCount()) && !videoViewLayout.canBeActivated;
                    if (bMaxCamExceeded) {
                        if (VuezoneModel.getCurrentServicePlan().isPlanUpgradeable()) {
                            modalNotification.setText(videoViewLayout.getContext().getString(R.string.camera_state_label_upgrade_your_device, String.valueOf(VuezoneModel.getTotalCamerasSupportedCount())));
                            modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.activity_upgrade_plan));
                        } else {
                            modalNotification.setText(videoViewLayout.getContext().getString(R.string.camera_state_max_cams_exceeded_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_max_cams_exceeded_body));
                            modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.camera_management_title_camera_management));
                        }
                        modalNotification.setActionRunnable(() -> videoViewLayout.notifyActionButtonClick(Action.INACTIVE_CAMERA_UPGRADE_PLAN));
                    } else {
                        modalNotification.setText(videoViewLayout.getContext().getString(R.string.camera_state_label_activate_your_device));
                        modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.activity_activate));
                        modalNotification.setActionRunnable(() -> videoViewLayout.notifyActionButtonClick(Action.INACTIVE_CAMERA_ACTIVATE));
                    }
                }

                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();

                return currentCamera.getState() == ArloSmartDevice.DEVICE_STATE.synced;
            }
        },
        /**
         * Applies whenever the network reports no connection, ahead of every camera-specific state
         * except restriction and activation.
         */
        networkNotAvailable {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.error_no_internet_connection));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return !NetworkUtils.getInstance().isNetworkAvailable();
            }
        },
        connecting {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.INFO, videoViewLayout.getContext().getString(R.string.status_label_getting_status));
            }

            // Applies while connecting, unless the cached state was available, so a camera that
            // was online does not flash the status text during a reconnect.
            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.connecting
                        && cameraInfo.getPropertiesData().getCachedConnectionState() != IBSNotification.ConnectionState.available;
            }
        },
        arloMobileThreshold {
            // Builds the usage warning for a mobile plan. Usage of 100% or more shows "100%" in
            // gray and cannot be dismissed; 90% or more shows "90%" in red; anything from 75%
            // shows "75%" in orange. For example, 92% used shows the red "90%". The percentage is
            // found in the raw string and then colored and made bold, and the upgrade button sends
            // the ARLO_MOBILE action.
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();

                // The threshold notification can only be dismissed while usage is below 100%
                boolean dismissable;

                String percentageString;
                int color;

                AddonPlanModel mobilePlan = VuezoneModel.getMobilePlan(currentCamera.getArloMobileStatistics().getPlanId());

                if (currentCamera.getArloMobileStatistics().getPercentUsed() >= 100) {
                    percentageString = "100%";
                    color = ContextCompat.getColor(videoViewLayout.getContext(), R.color.arlo_gray);
                    dismissable = false;
                } else {
                    dismissable = true;

                    if (currentCamera.getArloMobileStatistics().getPercentUsed() >= 90) {
                        percentageString = "90%";
                        color = ContextCompat.getColor(videoViewLayout.getContext(), R.color.arlo_alert_red);
                    } else {
                        percentageString = "75%";
                        color = ContextCompat.getColor(videoViewLayout.getContext(), R.color.arlo_bbc_orange);
                    }

                }
                String fullString;
                if (mobilePlan != null && mobilePlan.getPlanDurationMonths() == 1) {
                    fullString = videoViewLayout.getContext().getString(R.string.device_state_mvno_percent_monthly_used, percentageString, currentCamera.getArloMobileStatistics().getPlanMinutes());
                } else {
                    fullString = videoViewLayout.getContext().getString(R.string.device_state_mvno_percent_annual_used, percentageString, currentCamera.getArloMobileStatistics().getPlanMinutes());
                }
                Spannable formattedText = new SpannableString(Html.fromHtml(fullString));
                int rateStart = fullString.indexOf(percentageString);
                int rateEnd = rateStart + percentageString.length();
                formattedText.setSpan(new ForegroundColorSpan(color), rateStart, rateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formattedText.setSpan(new StyleSpan(Typeface.BOLD), rateStart, rateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


                ModalNotification modalNotification = new ModalNotification(ModalNotification.Type.ALERT, formattedText);
                modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.activity_upgrade_plan));
                modalNotification.setActionRunnable(() -> videoViewLayout.notifyActionButtonClick(Action.ARLO_MOBILE));

                if (dismissable) {

                    Spannable secondaryActionText = new SpannableString(videoViewLayout.getContext().getString(R.string.activity_ok_got_it));
                    secondaryActionText.setSpan(new StyleSpan(Typeface.BOLD), 0, secondaryActionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    secondaryActionText.setSpan(new UnderlineSpan(), 0, secondaryActionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    modalNotification.setSecondaryActionText(secondaryActionText);
                    // "Got it" stores the dismissal on the camera, so the warning stays hidden
                    // until usage reaches 100%.
                    modalNotification.setSecondaryActionRunnable(() -> {
                        currentCamera.setWasArloMobileThresholdNotificationDismissed(true);
                        videoViewLayout.refresh();
                    });
                }
                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {

                CameraInfo currentCamera = videoViewLayout.getCameraInfo();

                // Applies at 75% use or more, when not dismissed or once usage reaches 100%.
                return currentCamera.isArloMobilePlan() && currentCamera.getArloMobileStatistics() != null
                        && currentCamera.getArloMobileStatistics().getPercentUsed() >= 75
                        && (!currentCamera.wasArloMobileThresholdNotificationDismissed() || currentCamera.getArloMobileStatistics().getPercentUsed() >= 100);
            }
        },
        /**
         * The model id checked here gets its own critical-battery text; every other model gets the
         * "needs charging" text.
         */
        batteryCritical {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                boolean isVMC3030 = currentCamera.getModelId().equalsIgnoreCase("VMC3030");
                if (isVMC3030) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_battery_level_critical));
                } else {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_battery_needs_charging_header));
                }
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // Applies when the connection state is batteryCritical, when the parent base
                // station is critical and offline, or when the camera itself is critical and
                // unavailable.
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.batteryCritical
                        || ((cameraInfo.getParentBasestation() != null && cameraInfo.getParentBasestation().isCriticalBatteryState() && !cameraInfo.getParentBasestation().isOnline())
                        || (cameraInfo.isCriticalBatteryState() && cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable));
            }
        },
        /**
         * Both thermal shutdown scenarios only check the camera's connection state.
         */
        shutdownHot {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_batt_above_65c_header));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.thermalShutdownHot;
            }
        },
        shutdownCold {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_batt_below_20c_header));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.thermalShutdownCold;
            }
        },
        /**
         * Applies while the camera reports the low-power temperature activity state.
         */
        temperatureLowPower {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_cool_down_before_use_header));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getActivityState() == IBSNotification.ActivityState.tempLowPowerMode;
            }
        },
        basestationOffline {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                String modalNotificationText;
                // The text depends on the model id: one model id gets the combined offline header
                // and body, another gets the out-of-coverage text, and all others the
                // gateway-offline text.
                if (currentCamera.getModelId().equalsIgnoreCase("ABC1000")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_bbc_offline_body);
                } else if (currentCamera.getModelId().equalsIgnoreCase("VML4030")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_body);
                } else {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_gateway_offline);
                }
                return new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // Applies when the parent is offline and the device is a camera or the one model
                // id named here, so other device types fall through to later scenarios.
                return cameraInfo.getParentBasestation() != null && !cameraInfo.getParentBasestation().isOnline()
                        && (cameraInfo.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.camera || cameraInfo.getModelId().equalsIgnoreCase("VML4030"));
            }
        },
        cameraOffline {
            // Same model split as for the base station, plus a separate text for camera-type
            // devices; the result is parsed as HTML.
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                String modalNotificationText;
                if (currentCamera.getModelId().equalsIgnoreCase("ABC1000")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_bbc_offline_body);
                } else if (currentCamera.getModelId().equalsIgnoreCase("VML4030")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_body);
                } else if (currentCamera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.camera) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_device_offline_no_internet_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_device_offline_no_internet_body);
                } else {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_body);
                }

                return new ModalNotification(ModalNotification.Type.ALERT, Html.fromHtml(modalNotificationText));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable;
            }
        },
        cameraUpdating {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                // Non-camera devices other than the named model id get the generic in-progress
                // text; the others get the wireless camera text.
                if (currentCamera.getDeviceType() != ArloSmartDevice.DEVICE_TYPE.camera && !currentCamera.getModelId().equalsIgnoreCase("VML4030")) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.status_firmware_update_in_progress));
                } else {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_wireless_cam_header));
                }
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.camera.isDeviceUpdating();
            }
        },
        basestationUpdating {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                if (cameraInfo.isWired()) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.status_firmware_update_in_progress));
                } else if (cameraInfo.getModelId().equalsIgnoreCase("VML4030")) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_wireless_cam_header));
                } else {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_base_station_in_progress_header));
                }
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                // Applies when either the parent or the camera reports an upgrade in progress or
                // pending.
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                IBSNotification.ActivityState basestationActivityState = null;
                if (cameraInfo.getParentBasestation() != null) {
                    basestationActivityState = cameraInfo.getParentBasestation().getActivityState();
                }

                return basestationActivityState == IBSNotification.ActivityState.upgradeInProgress
                        || basestationActivityState == IBSNotification.ActivityState.updatePending
                        || cameraInfo.getPropertiesData().getActivityState() == IBSNotification.ActivityState.upgradeInProgress
                        || cameraInfo.getPropertiesData().getActivityState() == IBSNotification.ActivityState.updatePending;
            }
        },
        chargingPausedHot {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT,
                        videoViewLayout.getContext().getString(R.string.camera_state_temp_too_high_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_temp_too_high_body),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    videoViewLayout.bCriticalTemperatureMessageDismissed = true;
                    videoViewLayout.refresh();
                });

            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                String chargerType = cameraInfo.getPropertiesData().getChargerTech();
                String chargingState = cameraInfo.getPropertiesData().getChargingState();
                // Applies, until dismissed, when a charger type other than empty or "None" is
                // reported and charging is paused with "OffTooHot"; the cold variant below differs
                // only in checking "OffTooCold".
                return !videoViewLayout.bCriticalTemperatureMessageDismissed && chargerType != null && !chargerType.isEmpty() && !chargerType.equalsIgnoreCase("None") && chargingState != null && chargingState.equalsIgnoreCase("OffTooHot");
            }
        },
        chargingPausedCold {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT,
                        videoViewLayout.getContext().getString(R.string.camera_state_temp_too_low_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_temp_too_low_body),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    videoViewLayout.bCriticalTemperatureMessageDismissed = true;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                String chargerType = cameraInfo.getPropertiesData().getChargerTech();
                String chargingState = cameraInfo.getPropertiesData().getChargingState();
                return !videoViewLayout.bCriticalTemperatureMessageDismissed && chargerType != null && !chargerType.isEmpty() && !chargerType.equalsIgnoreCase("None") && chargingState != null && chargingState.equalsIgnoreCase("OffTooCold");
            }
        },
        wrongCharger {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_incompatible_charger_generic),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    // Dismissal sends an analytics event and is stored only in this view, so a new
                    // tile shows it again.
                    AppSingleton.getInstance().sendEventGA("Devices", "QuickCharger", "camera<" + videoViewLayout.camera.getDisplayOrder() + ">");
                    videoViewLayout.bNonCompatibleChargerMessageDismissed = true;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return !videoViewLayout.bNonCompatibleChargerMessageDismissed && videoViewLayout.camera.isWrongChargerCharging();
            }
        },
        faultCharger {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_charging_fault),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    // Unlike the other charger dismissals, this one is stored on the camera and
                    // outlives the view.
                    videoViewLayout.camera.setWasFaultChargerMessageDismissed(true);
                    videoViewLayout.refresh();
                });

            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return !cameraInfo.wasFaultChargerMessageDismissed() && cameraInfo.isFaultCharger();
            }
        },
        basestationUpdateRequired {
            // Wired cameras and the named model id offer a camera update unless the battery is too
            // low, in which case a low-battery text is shown. Other cameras offer a base station
            // update. The permission check is made on the parent, whose existence shouldDisplay
            // has already checked.
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                boolean bUserHasPermissionsToUpgrade;
                String modalNotificationText;
                String actionNotificationText = "";
                if (cameraInfo.isWired() || cameraInfo.getModelId().equalsIgnoreCase("VML4030")) {
                    if (cameraInfo.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.batteryCritical && !DeviceFwUpdater.isBatteryTooLowForUpdate(cameraInfo)) {
                        modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_generic_cam_header);
                        actionNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_activity_update_camera);
                        bUserHasPermissionsToUpgrade = cameraInfo.getParentBasestation().getPermissions().canUpdateDevice();
                    } else {
                        bUserHasPermissionsToUpgrade = true;
                        modalNotificationText =
                                videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_available_low_batt_header) + "\n"
                                        + videoViewLayout.getContext().getString(cameraInfo.getModelId().equalsIgnoreCase("ABC1000") ? R.string.camera_state_firmware_update_available_bbc_low_batt_body :
                                        R.string.camera_state_firmware_update_available_wired_low_batt_body);
                    }
                } else {
                    if (cameraInfo.getPermissions().canUpdateDevice()) {
                        modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_base_station_header);
                    } else {
                        modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_available);
                    }

                    actionNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_activity_update_base_station);
                    bUserHasPermissionsToUpgrade = cameraInfo.getParentBasestation().getPermissions().canUpdateDevice();
                }

                ModalNotification modalNotification = new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
                if (bUserHasPermissionsToUpgrade) {
                    modalNotification.setActionText(actionNotificationText);
                    modalNotification.setActionRunnable(() -> {
                        videoViewLayout.notifyActionButtonClick(Action.UPDATE_BASESTATION);
                        videoViewLayout.refresh();
                    });
                }
                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getParentBasestation() != null
                        && cameraInfo.getParentBasestation().isUrgentUpdateRequired();
            }
        },
        cameraUpdateRequired {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                String modalNotificationText;
                ModalNotification modalNotification;
                // With enough battery, the update button is offered if the user may update; with
                // low battery only a model-specific text is shown and there is no button.
                if (cameraInfo.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.batteryCritical && !DeviceFwUpdater.isBatteryTooLowForUpdate(cameraInfo)) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_generic_cam_header);
                    modalNotification = new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
                    if (cameraInfo.getPermissions().canUpdateDevice()) {
                        modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.camera_state_firmware_activity_update_camera));
                        modalNotification.setActionRunnable(() -> {
                            videoViewLayout.notifyActionButtonClick(Action.UPDATE_CAMERA);
                            videoViewLayout.refresh();
                        });
                    }

                } else {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_available_low_batt_header) + "\n"
                            + videoViewLayout.getContext().getString(cameraInfo.getModelId().equalsIgnoreCase("VMC3030") ? R.string.camera_state_firmware_update_available_low_batt_body :
                            (cameraInfo.getModelId().equalsIgnoreCase("ABC1000") ? R.string.camera_state_firmware_update_available_bbc_low_batt_body :
                                    R.string.camera_state_firmware_update_available_wired_low_batt_body));
                    modalNotification = new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
                }

                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.camera.isUrgentUpdateRequired();
            }
        },
        /**
         * INFO type: no alert icon and no button, just the privacy text.
         */
        privacyActive {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.INFO, videoViewLayout.getContext().getString(R.string.camera_state_privacy_off));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.camera.getPropertiesData().isPrivacyActive();
            }
        },
        cvrDisabledTimeline {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_management_error_cvr_disabled) + "\n\n" +
                        videoViewLayout.getContext().getString(R.string.camera_management_label_enable_cvr_by_ac));
            }

            // Applies only in timeline mode, for the two model ids named here, when AC power is
            // reported as false.
            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return (cameraInfo.getModelId().equalsIgnoreCase("VMC4030p") || cameraInfo.getModelId().equalsIgnoreCase("VMC5040")) &&
                        cameraInfo.getPropertiesData().isConnectedToACPower() == Boolean.FALSE && videoViewLayout.bShowTimeline;
            }
        },
        cvrActivityZonesDisabled {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                // The text comes from getPro2ChargeNotificationText. "Got it" stores the dismissal
                // on the camera and drops the forced flag, so only the action button can bring it
                // back.
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getPro2ChargeNotificationText(),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    videoViewLayout.camera.setWasCVRZonesNotAvailableNotificationDismissed(true);
                    videoViewLayout.bActivityZonesCVRChargerNotificationRequired = false;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.shouldDisplayActivityZonesCVRChargerModalNotification();
            }
        },
        activityZonesNotSetUp {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                // "Create now" opens zone settings for this camera and clears the flag without
                // refreshing; "not now" stores the choice on the camera, which also hides the
                // zones action button.
                return new ModalNotification(ModalNotification.Type.INFO, videoViewLayout.getContext().getString(R.string.camera_az_text_create_activity_zone),
                        videoViewLayout.getContext().getString(R.string.mode_wiz_activity_create_activity_zones_now), () -> {
                    videoViewLayout.bActivityZonesNotSetUpNotificationRequired = false;
                    Intent activityZonesSettingsActivityIntent = new Intent(videoViewLayout.getContext(), SettingsFragmentsActivity.class);
                    activityZonesSettingsActivityIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_ACTIVITY_ZONES_SETTINGS", true);
                    activityZonesSettingsActivityIntent.putExtra("com.torvilor.android.CAMERA_INFO", videoViewLayout.cameraId);
                    videoViewLayout.getContext().startActivity(activityZonesSettingsActivityIntent);
                }, videoViewLayout.getContext().getString(R.string.bbc_hk_setup_pg_cta_not_now), () -> {
                    videoViewLayout.camera.setActivityZoneNotNowClicked(true);
                    videoViewLayout.bActivityZonesNotSetUpNotificationRequired = false;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.bActivityZonesNotSetUpNotificationRequired;
            }
        };

        public abstract ModalNotification getModalNotification(VideoViewLayout videoViewLayout);

        public abstract boolean shouldDisplay(VideoViewLayout videoViewLayout);

    }

    /**
     * Common content of the talk popup: the layout depends on fullscreen, and it holds a
     * muted-audio alert with a shortcut to audio settings, a close button that ends talk mode and
     * the talk image. init runs from this constructor before the subclass field initializers, so
     * fields that init assigns must not have initializers of their own.
     */
    private abstract class BaseTalkView extends RelativeLayout implements OnPTTConnectionListener {
        boolean isFullscreen;
        ArloTextView okBtn;
        ArloTextView tvMessage;
        ImageView imageTalk;
        LinearLayout alertLayout;
        ArloTextView alertMessage;
        ArloTextView deviceSettings;

        protected abstract void init();

        public BaseTalkView(Context context, boolean isFullscreen) {
            super(context);
            this.isFullscreen = isFullscreen;
            // The views are inflated into this layout, so the findViewById calls below search its
            // children.
            inflate(getContext(), isFullscreen ? R.layout.two_way_talk_fullscreen_layout : R.layout.two_way_talk_layout, this);

            alertLayout = findViewById(R.id.two_way_talk_alert_layout);
            alertMessage = findViewById(R.id.two_way_talk_alert_message);
            deviceSettings = findViewById(R.id.two_way_talk_device_settings);
            deviceSettings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAndHidePopupView();
                    Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
                    intent.putExtra("com.torvilor.android.CAMERA_ID", cameraId);
                    intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_AUDIO_SETTINGS", true);
                    getContext().startActivity(intent);
                }
            });

            if (isFullscreen) {
                // Only the fullscreen layout has the "got it" button; it dismisses the popup and
                // hides the alert.
                okBtn = findViewById(R.id.two_way_talk_got_it);
                okBtn.setOnClickListener(view -> {
                    checkAndHidePopupView();
                    alertLayout.setVisibility(GONE);
                });
            }

            alertLayout.setVisibility(GONE);

            tvMessage = findViewById(R.id.two_way_talk_message_textview);

            ImageView closeImageView = findViewById(R.id.two_way_talk_close_imageview);
            // The close button is optional, since not every layout variant has one.
            if (closeImageView != null) {
                closeImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPTTChange(false);
                    }
                });
            }

            imageTalk = findViewById(R.id.two_way_talk_imageview);
            imageTalk.setClickable(true);

            init();
        }

        protected boolean shouldShowAlert() {
            // True when the camera's speaker or mic is muted.
            return camera.getPropertiesData() != null && (camera.getPropertiesData().isSpeakerMute() || camera.getPropertiesData().isMicMute());
        }

        public int getMessageLength() {
            // The length of the message text drives the popup height formula in updatePTTView.
            return tvMessage.getText().length();
        }
    }

    /**
     * Hold-to-talk variant: audio flows only while the talk image is pressed.
     */
    class PushToTalkView extends BaseTalkView {

        public PushToTalkView(Context context, boolean isFullscreen) {
            super(context, isFullscreen);
        }

        @Override
        protected void init() {
            imageTalk.setBackground(AppSingleton.getInstance().getResources().getDrawable(R.drawable.selector_button_talk));

            // audio is sent only while the button is held down
            imageTalk.setOnTouchListener(new OnTouchListener() {
                boolean isTouched = false;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // DOWN enables audio and UP disables it; other events repeat the last state.
                    // Returning false lets the view's normal touch handling go on.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        isTouched = false;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTouched = true;
                    }

                    if (pttSession != null) {
                        pttSession.setAudioEnabled(isTouched);
                    }

                    return false;
                }
            });

            // Applies the session's current state at once, since a state change may have happened
            // before this view was registered.
            if (pttSession != null) {
                onConnectionChange(pttSession.getConnectionState());
            }

        }


        @Override
        public void onConnectionChange(IPushToTalkSession.PTT_CONNECTION_STATE state) {
            // Posted to the image's thread. When audio is muted, a muted-alert text is chosen from
            // three strings by which of speaker and mic are muted, and the talk controls are
            // hidden. Otherwise connecting disables the image, connected enables it with the hold
            // hint, and failed offers a retry on the message.
            imageTalk.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        imageTalk.setVisibility(View.VISIBLE);
                        if (shouldShowAlert()) {
                            alertLayout.setVisibility(View.VISIBLE);
                            if (camera.getPropertiesData().isSpeakerMute() && camera.getPropertiesData().isMicMute()) {
                                alertMessage.setText(getResources().getString(R.string.a0c4540b35584dd2ed3344e15226a693c));
                            } else if (camera.getPropertiesData().isSpeakerMute()) {
                                alertMessage.setText(getResources().getString(R.string.a8a7c17ff449ee41769cf1649f3333f2d));
                            } else {
                                alertMessage.setText(getResources().getString(R.string.a5780b62413218e9cf229d65cea098c70));
                            }

                            imageTalk.setVisibility(View.GONE);
                            imageTalk.setEnabled(false);
                            tvMessage.setClickable(false);
                            tvMessage.setVisibility(View.INVISIBLE);
                        } else {
                            if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connecting) {
                                imageTalk.setEnabled(false);
                                tvMessage.setText(getResources().getString(R.string.status_label_please_wait));
                                tvMessage.setClickable(false);
                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connected) {
                                imageTalk.setEnabled(true);
                                tvMessage.setText(getResources().getString(R.string.camera_label_ptt_hold_button_to_speak));
                                tvMessage.setClickable(false);
                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.failed) {
                                imageTalk.setEnabled(false);
                                tvMessage.setText(getResources().getString(R.string.camera_label_ptt_connection_failed_retry));
                                // tapping the message restarts the push-to-talk session
                                tvMessage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retry ends the failed session, creates a new one for the
                                        // current stream, registers this view, starts it and marks
                                        // the player busy.
                                        pttSession.endSession();

                                        pttSession = PushToTalkSessionFactory.createPushToTalkSessionForStreamSession(mContext, camera, mPlayerSession);
                                        pttSession.setConnectionListener(PushToTalkView.this);
                                        pttSession.startSession();
                                        StreamUtils.getInstance().onPlayerBusyStateChanged(camera.getDeviceId(), StreamUtils.UserPlayerAction.PTT, true);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Toggle variant: tapping flips isTwoWayTalkOn and the session's audio, with a selected state
     * and matching text.
     */
    class TwoWayTalkView extends BaseTalkView {
        ProgressBar progressBar;

        public TwoWayTalkView(Context context, boolean isFullscreen) {
            super(context, isFullscreen);
        }

        @Override
        protected void init() {
            progressBar = findViewById(R.id.two_way_talk_progress_bar);

            imageTalk.setBackground(AppSingleton.getInstance().getResources().getDrawable(R.drawable.selector_button_talk_2way));

            // A tap before the session connects still changes the flag; the connected state
            // applies it to the session later.
            imageTalk.setOnClickListener(view -> {
                isTwoWayTalkOn = !isTwoWayTalkOn;
                if (isTwoWayTalkOn) {
                    imageTalk.setSelected(true);
                    tvMessage.setText(getResources().getString(R.string.ab6e2b9e6bcd0933c448df541207cc88e));
                } else {
                    imageTalk.setSelected(false);
                    tvMessage.setText(getResources().getString(R.string.aa4b01a78e9d395dc75a21da3718096ef));
                }

                if (pttSession != null) {
                    pttSession.setAudioEnabled(isTwoWayTalkOn);
                }
            });

            if (pttSession != null) {
                onConnectionChange(pttSession.getConnectionState());
            }
        }

        @Override
        public void onConnectionChange(IPushToTalkSession.PTT_CONNECTION_STATE state) {
            // Posted like the hold-to-talk view, with a progress spinner while connecting. On
            // connected, the current toggle is applied to the session and the button restored; on
            // failed, the button is deselected and a retry is offered.
            imageTalk.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        imageTalk.setVisibility(View.VISIBLE);
                        if (shouldShowAlert()) {
                            alertLayout.setVisibility(View.VISIBLE);

                            if (camera.getPropertiesData().isSpeakerMute() && camera.getPropertiesData().isMicMute()) {
                                alertMessage.setText(getResources().getString(R.string.a855b43e1ab13628aea146698ba1747ce));
                            } else if (camera.getPropertiesData().isSpeakerMute()) {
                                alertMessage.setText(getResources().getString(R.string.adffa14647769d1ac4cb2ddf30539de13));
                            } else {
                                alertMessage.setText(getResources().getString(R.string.aaea0adaf804ce88a9275c57263ec590d));
                            }

                            imageTalk.setEnabled(false);
                            imageTalk.setVisibility(View.INVISIBLE);
                            tvMessage.setClickable(false);
                            tvMessage.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(GONE);
                        } else {
                            if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connecting) {
                                imageTalk.setEnabled(false);
                                tvMessage.setText(getResources().getString(R.string.cw_Connecting));
                                progressBar.setVisibility(View.VISIBLE);
                                imageTalk.setVisibility(View.VISIBLE);
                                tvMessage.setClickable(false);
                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connected) {
                                progressBar.setVisibility(View.GONE);
                                // The stored toggle is applied once connected, so a choice made
                                // while connecting takes effect.
                                pttSession.setAudioEnabled(isTwoWayTalkOn);
                                imageTalk.setBackground(AppSingleton.getInstance().getResources().getDrawable(R.drawable.selector_button_talk_2way));
                                imageTalk.setEnabled(true);
                                imageTalk.setSelected(isTwoWayTalkOn);
                                imageTalk.setVisibility(View.VISIBLE);
                                if (isTwoWayTalkOn) {
                                    tvMessage.setText(getResources().getString(R.string.ab6e2b9e6bcd0933c448df541207cc88e));
                                } else {
                                    tvMessage.setText(getResources().getString(R.string.aa4b01a78e9d395dc75a21da3718096ef));
                                }

                                tvMessage.setClickable(false);

                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.failed) {
                                progressBar.setVisibility(View.GONE);
                                imageTalk.setVisibility(View.VISIBLE);
                                imageTalk.setSelected(false);

                                tvMessage.setText(getResources().getString(R.string.camera_label_ptt_connection_failed_retry));
                                // tapping the message restarts the two-way talk session
                                tvMessage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A retry also resets the toggle to off, so the new
                                        // session starts without sending audio.
                                        pttSession.endSession();
                                        isTwoWayTalkOn = false;
                                        pttSession = PushToTalkSessionFactory.createPushToTalkSessionForStreamSession(mContext, camera, mPlayerSession);
                                        pttSession.setConnectionListener(TwoWayTalkView.this);
                                        pttSession.startSession();
                                        StreamUtils.getInstance().onPlayerBusyStateChanged(camera.getDeviceId(), StreamUtils.UserPlayerAction.PTT, true);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }

    /**
     * Notification content for the message column. The String constructors and setters wrap text
     * in SpannableString. A null actionText or secondaryActionText hides the matching button, and
     * ALERT also shows the alert icon.
     */
    private static class ModalNotification {
        private Spanned text;
        private Spanned actionText;
        private Runnable actionRunnable;
        private Spanned secondaryActionText;
        private Runnable secondaryActionRunnable;
        private Type type;

        public ModalNotification(Type type, Spanned text) {
            this.text = text;
            this.type = type;
        }

        public ModalNotification(Type type, String text) {
            this.text = new SpannableString(text);
            this.type = type;
        }

        /**
         * The String constructors need non-null texts, since each one is wrapped in a new
         * SpannableString.
         */
        public ModalNotification(Type type, String text, String actionText, Runnable actionRunnable) {
            setText(text);
            setActionText(actionText);
            this.actionRunnable = actionRunnable;
            this.type = type;
        }

        public ModalNotification(Type type, String text, String actionText, Runnable actionRunnable, String secondaryActionText, Runnable secondaryActionRunnable) {
            setText(text);
            setActionText(actionText);
            setSecondaryActionText(secondaryActionText);
            this.actionRunnable = actionRunnable;
            this.secondaryActionRunnable = secondaryActionRunnable;
            this.type = type;
        }

        public ModalNotification(Type type, Spanned text, Spanned actionText, Runnable actionRunnable) {
            this.text = text;
            this.actionText = actionText;
            this.actionRunnable = actionRunnable;
            this.type = type;
        }

        public ModalNotification(Type type, Spanned text, Spanned actionText, Runnable actionRunnable, Spanned secondaryActionText, Runnable secondaryActionRunnable) {
            this.text = text;
            this.actionText = actionText;
            this.actionRunnable = actionRunnable;
            this.secondaryActionText = secondaryActionText;
            this.secondaryActionRunnable = secondaryActionRunnable;
            this.type = type;
        }

        public Spanned getText() {
            return text;
        }

        public void setText(String text) {
            this.text = new SpannableString(text);
        }

        public void setText(Spanned text) {
            this.text = text;
        }

        public Spanned getActionText() {
            return actionText;
        }

        public Runnable getActionRunnable() {
            return actionRunnable;
        }

        public Spanned getSecondaryActionText() {
            return secondaryActionText;
        }

        public Runnable getSecondaryActionRunnable() {
            return secondaryActionRunnable;
        }

        public void setActionText(String actionText) {
            this.actionText = new SpannableString(actionText);
        }

        public void setActionText(Spanned actionText) {
            this.actionText = actionText;
        }

        public void setActionRunnable(Runnable actionRunnable) {
            this.actionRunnable = actionRunnable;
        }

        public void setSecondaryActionText(String actionText) {
            this.secondaryActionText = new SpannableString(actionText);
        }

        public void setSecondaryActionText(Spanned actionText) {
            this.secondaryActionText = actionText;
        }

        public void setSecondaryActionRunnable(Runnable secondaryActionRunnable) {
            this.secondaryActionRunnable = secondaryActionRunnable;
        }

        public void setType(Type type) {
            this.type = type;
        }

        /**
         * ALERT shows the error icon above the text; INFO shows the text alone.
         */
        enum Type {
            ALERT, INFO
        }
    }

}
