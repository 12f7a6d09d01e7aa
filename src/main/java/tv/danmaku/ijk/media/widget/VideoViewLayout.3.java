package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.torvilor.android.R;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.soundplayer.SoundPlayerWidget;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.timeline.TimelineView;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ZoomController;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.ZoomLocationView;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener, SoundPlayerActionListener,
        HeaderBar.OnHeaderBarButtonClickedListener, OnPopupMenuCheckChangeListener, IjkPlayerSession.OnPlayerSessionChangeListener,
        VideoView.PinchToZoomActionListener, VideoView.OnVideoViewSurfaceChangedListener, PlayerBottomBar.ActionListener,
        PlayerBottomBar.OnInterceptTouchEventListener, PlayerHeaderBar.ActionListener, PlayerHeaderBar.OnInterceptTouchEventListener, SessionSurfaceView {

    public enum PLAYBACK_MODE {
        live, // playback from live video
        cvr // playback from recorded video
    }

    private IjkPlayerController controller;
    private OnGeoNotificationDismissListener onGeoNotificationDismissListener;
    private Button buttonActivate = null;
    private ArloTextView buttonSideAction = null;
    private boolean isPositionMode = false;
    private boolean bActivityZonesCVRChargerNotificationRequired = false;
    /**
     * Both player bar heights read the same dimension, device_widget_bottom_bar_height.
     */
    private final int playerHeaderBarHeight = (int) getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);
    private final int playerBottomBarHeight = (int) getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);
    public boolean bDisplayOfflineForTimeline = true;
    private boolean isTimelineCurrentDay = true;
    private boolean isPTTActive = false;

    private int margin_size_px;
    private boolean isSingleView = false;

    private PLAYBACK_MODE mPlaybackMode = PLAYBACK_MODE.live;
    private boolean isUseCardView = false;
    private boolean isCardViewInFullScreen = false;
    /**
     * Both the total duration and the interval are 5 * 1000 = 5000 ms.
     */
    private HideBarTimer mHideBarTimer = new HideBarTimer(5 * 1000, 5 * 1000);

    private int bar_height_px;
    public boolean bShowTimeline;

    private Context mContext;
    private CardView cardView;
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
    private LinearLayout mMessageContainer;
    ArloTextView mTextOffline;
    private ZoomLocationView mZoomLocationView;
    private BabycamWidgetControls mBabycamControls;
    private SoundPlayerWidget mSoundPlayerWidget;
    private ArloTextView mDismissibleNotificationText;
    private ZoomController mZoomController;

    public void setBabycamControlsListener(BabycamControlsListener listener) {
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

    private CameraInfo camera;

    private DeviceCapabilities mDeviceCapabilities;

    private DeviceCapabilities mParentDeviceCapabilities;

    private TimelineView.OnTimelineActionListener mTimelineActionListener;

    @SuppressLint("NewApi")
    public VideoViewLayout(Context context, CameraInfo camera, boolean bShowTimeline, boolean isSingleView, boolean isFullscreen) {
        this(context, camera, bShowTimeline, isSingleView, isFullscreen, false);
    }

    private BasePlayerSession mPlayerSession;

    public VideoView getVideoView() {
        return mCombinedZoomVideoView.getVideoView();
    }

    private void setCameraInfo(CameraInfo camera) {
        this.mHeaderBar.setCameraInfo(camera);
        // Bars are attached only outside position mode. mHeaderBar sits at the bottom, and
        // mPlayerBottomBar sits directly above it through a bottomMargin of bar_height_px.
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

    /**
     * With a card, child views go into its inner RelativeLayout `view`; otherwise they are added
     * to this layout directly.
     */
    private void addViewToCard(View view) {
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
        // A null camera marks a layout built for position mode, which has no device state to
        // refresh.
        if (this.camera == null) {
            Log.i("VideoViewLayout", "VideoViewLayout for position mode can not be refreshed.");
            return;
        }
        // Position mode only restores the video's alpha and background state. Capabilities, bars
        // and menus are not touched.
        if (this.isPositionMode) {
            post(() -> {
                mCombinedZoomVideoView.setAlpha(1);
                updateBackground();
                hideModalNotification();
                updateBufferingIndicator();
            });
            return;
        }
        // Capabilities are picked up lazily and only once: the first refresh that finds them
        // non-null hands them to the header bar.
        if (this.mDeviceCapabilities == null && this.camera.getDeviceCapabilities() != null) {
            mDeviceCapabilities = camera.getDeviceCapabilities();
            mHeaderBar.setDeviceCapabilities(mDeviceCapabilities);
        }

        if (this.mParentDeviceCapabilities == null && this.camera.getParentBasestation() != null &&
                this.camera.getParentBasestation().getDeviceCapabilities() != null) {
            mParentDeviceCapabilities = camera.getParentBasestation().getDeviceCapabilities();
            mHeaderBar.setParentDeviceCapabilities(mParentDeviceCapabilities);
        }
        // The offline display is kept only for live playback of the current timeline day.
        bDisplayOfflineForTimeline = this.isTimelineCurrentDay && this.mPlaybackMode == PLAYBACK_MODE.live;

        // This flag is only ever cleared here, once the alert condition no longer holds; refresh
        // never sets it.
        if (this.bActivityZonesCVRChargerNotificationRequired && needsActivityZonesCVRChargerAlert() == false) {
            this.bActivityZonesCVRChargerNotificationRequired = false;
        }
        updateControls();
        updateBackground();
        updateActionButtons();
        updateOptionsMenu();
        // Pinch-to-zoom is allowed only while a session exists and is PLAYING.
        mCombinedZoomVideoView.setPinchToZoomEnabled(mPlayerSession == null || mPlayerSession.getState() != BasePlayerSession.State.PLAYING ? false : true);
    }

    public void updateControls(){
        if (isPositionMode) {
            return;
        }

        // The work is posted, so camera is checked again inside the runnable because it may be
        // null by the time it runs.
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
                // Push-to-talk is switched off as soon as the session is missing or not PLAYING.
                if (isPTTActive && !(mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PLAYING)) {
                    onPTTChange(false);
                }
                updateZoomLocationView();
            }
        });
    }

    private void updateZoomLocationView() {
        boolean showZoomLocationView = isPinchToZoomEnabled() && mZoomController.shouldShowZoomLocation();
        mZoomLocationView.setVisibility(showZoomLocationView ? View.VISIBLE : View.GONE);
    }

    private boolean isPinchToZoomEnabled() {
        return mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PLAYING;
    }

    /**
     * The indicator shows while PREPARING (with "connecting" text), while buffering (with
     * buffering text) and during a zoom (with no text). It is hidden in every other state and
     * whenever there is no session.
     */
    private void updateBufferingIndicator() {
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
        // setImageDrawable is called only when the drawable actually changes (null to non-null,
        // the reverse, or not equals), so repeated background updates do not reset the image.
        if (lastImage.getDrawable() == null && drawable != null ||
                lastImage.getDrawable() != null && drawable == null ||
                lastImage.getDrawable() != null && drawable != null && !lastImage.getDrawable().equals(drawable)) {
            lastImage.setImageDrawable(drawable);
        }
    }

    public void updateBackground() {
        if ((mPlayerSession != null &&
                mPlayerSession.getState() == BasePlayerSession.State.PLAYING)
                || mPlaybackMode == PLAYBACK_MODE.cvr) {
            mCombinedZoomVideoView.setAlpha(1);
            lastImage.setVisibility(View.GONE);
        } else {
            // Nearly transparent rather than GONE, so the video view keeps its layout while
            // lastImage is shown over the area.
            mCombinedZoomVideoView.setAlpha(0.01f);
            lastImage.setVisibility(View.VISIBLE);
            if (this.camera != null && (this.camera.isNonNullLastImageUrl() == false || !this.camera.hasLastImageDrawable())
                    && this.camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available) {
                if (bShowTimeline) {
                    updateLastImageDrawableIfNeeded(null);
                } else {
                    Drawable dr = AppSingleton.getInstance().getDefaultDrawable();
                    // Drawing a bitmap that has been recycled throws, so a recycled default
                    // drawable is skipped and the current image stays.
                    if (dr != null && dr instanceof BitmapDrawable
                            && ((BitmapDrawable) dr).getBitmap().isRecycled()) {
                        return;
                    }
                    updateLastImageDrawableIfNeeded(dr);
                }
            } else {
                Drawable dr = null;
                try {
                    // Any failure while fetching the last image leaves dr null, which falls
                    // through to the default drawable below.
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
        // The widget margin applies only in landscape; portrait uses no outer padding.
        margin_size_px = (newConfig == Configuration.ORIENTATION_LANDSCAPE) ? widgetMargin : 0;

        // FIT_CENTER keeps the aspect ratio in fullscreen, timeline and single views; the grid
        // stretches with FIT_XY.
        lastImage.setScaleType((isFullscreen || bShowTimeline || isSingleView) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        if (isFullscreen || bShowTimeline || isPositionMode || isSingleView) {
            setPadding(0, 0, 0, 0);
            // isCardViewInFullScreen makes each card restyle happen once per transition, not on
            // every orientation or size change.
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
            // The height check keeps getSizeForVideoView from dividing by zero before the first
            // frame size is known; until then the view just fills its parent.
            if (mCombinedZoomVideoView.getVideoView().getVideoHeight() > 0) {
                Point mcvVideoviewSize = getSizeForVideoView(mLayoutSize);
                mcvVideoviewParams = new FrameLayout.LayoutParams(mcvVideoviewSize.x, mcvVideoviewSize.y);
            } else {
                mcvVideoviewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            mcvVideoviewParams.gravity = Gravity.CENTER;
            mCombinedZoomVideoView.setLayoutParams(mcvVideoviewParams);
            // The video view and lastImage share one params object, so the placeholder image
            // occupies exactly the video's rectangle.
            lastImage.setLayoutParams(mcvVideoviewParams);
        } else {
            // The bottom padding leaves room for mHeaderBar, which is aligned to the parent bottom
            // with height bar_height_px.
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

        // The PTT view is updated only when not in fullscreen.
        if (!isFullscreen) {
            updatePTTView();
        }

        if (mBabycamControls != null) {
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mBabycamControls.getLayoutParams();
            // Babycam controls clear the bottom bar only when that bar is shown, using the same
            // conditions as setPadding above.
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
        // Zoom is refreshed 100 ms later so the layout params set above can be applied first. Any
        // failure is only logged.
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

    /**
     * A new video size reuses the orientation path, so the video rectangle is recomputed with the
     * current orientation.
     */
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

    private String sId;

    /**
     * This overloads View.setId(int) with a String; the numeric view id is left unchanged.
     */
    public void setId(String id) {
        sId = id;
        mCombinedZoomVideoView.getVideoView().setId(id);
    }

    public String getStringId() {
        return sId;
    }

    /**
     * Scales the video's aspect ratio to fit inside maxSize. It first fills the height (minus the
     * bottom bar when bars are shown), then, if that is too wide, fills the width instead. Example
     * with no bar: maxSize 1080x1920 and a 640x480 video gives x = 1920 * 640/480 = 2560 > 1080,
     * so x = 1080 and y = 1080 * 480/640 = 810. Callers must make sure getVideoHeight() > 0,
     * because it is the divisor here.
     */
    private Point getSizeForVideoView(Point maxSize) {
        Point videoSize = new Point();
        int videoWidth = mCombinedZoomVideoView.getVideoView().getVideoWidth();
        int videoHeight = mCombinedZoomVideoView.getVideoView().getVideoHeight();

        videoSize.y = maxSize.y;
        if (! (isFullscreen || bShowTimeline || isPositionMode))
            videoSize.y -= bar_height_px;
        // A video width of 0 yields x = 0, which never exceeds maxSize.x, so the second division
        // by videoWidth is skipped.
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

    private boolean isFullscreen;

    public void setFullscreen(boolean fullscreen) {
        this.isFullscreen = fullscreen;
        if (controller != null) {
            controller.setFullscreen(fullscreen);
        }

        // Leaving fullscreen cancels mHideBarTimer; entering fullscreen does not start it here.
        if (!fullscreen) {
            mHideBarTimer.cancel();
        }
    }
}
