/*
 * Shows one recording in a page: a thumbnail that can be pinch-zoomed and, for video items, a
 * video view bound to a player session, with a centred play/pause button, buffering indicator,
 * zoom label, bottom seek bar and favorite/4K badges. The constructor builds the view tree, and
 * refresh() re-derives visibility from the player state after binding, unbinding or state changes.
 * Three flags (zoom label, buffering, play button) feed updateCentralControlsState, which shows at
 * most one central control at a time. On the first PLAYING state, the thumbnail's zoom and pan are
 * copied to the video's zoom handler so the framing carries over. Layout, orientation and size
 * changes rescale the thumbnail bitmap to the view size and recompute a 16:9 box.
 */
package tv.danmaku.ijk.media.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.StatusBitmapCreator;
import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.PinchToZoomHandler;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import tv.danmaku.ijk.media.player.IjkPlayerSession;

/*
 * Class that show recording item in normal status. Containing interactive recording play video
 */

public class VideoRecordingViewLayout extends RecordingViewLayout implements View.OnLayoutChangeListener, VideoView.PinchToZoomActionListener {
    /**
     * Log tag shared with the inner thumbnail view.
     */
    public static final String TAG = VideoRecordingViewLayout.class.getSimpleName();
    private final static int BOTTOM_LEFT_CONTAINER_PADDING_SIZE_DP = 10;
    /**
     * Width-to-height ratio used by getSize, so width = height * 16 / 9.
     */
    private final static float ASPECT_RATIO = 16f / 9f;
    /**
     * Created only for video items and null for photos, which is why orientation, resize and
     * video-start code check it first.
     */
    VideoView mVideoView;
    ImageView imageSnapshot, imageFavorite, imageResolution;
    /**
     * Becomes true once the async load has put a rescaled bitmap in place. Until then the drawable
     * is the placeholder from setupInit, so the rescale steps in onLayoutChange and
     * onOrientationChanged are skipped.
     */
    boolean isThumbnailLoaded = false;
    private PinchToZoomHandler mImageZoomHandler;
    ArloTextView mTextZoomValue;
    LinearLayout bufferingIndicator;
    /**
     * Set only by onVideoStarted after the thumbnail zoom has been handed to the video. From then
     * on, the thumbnail handler's callbacks stop writing the zoom label.
     */
    private boolean isVideoZoomUpdated = false;
    /**
     * Cleared by the hide timer or a tap while playing. updatePausePlay sets it back to true
     * whenever playback is stopped.
     */
    private boolean isPlayPauseButtonVisible = true;
    private boolean isZoomValueVisible = false;
    private boolean isBufferingIndicatorVisible = false;
    private boolean isVideo;

    /**
     * Taps on the video toggle the play button only while playing or preparing; when stopped the
     * button stays shown. In fullscreen the top bar and seek bar follow the same toggle.
     */
    private VideoViewLayout.OnMediaControlsVisibilityChangeListener mMediaControlsVisibilityListener = new VideoViewLayout.OnMediaControlsVisibilityChangeListener() {
        @Override
        public void onMediaControlsVisibilityChangeRequested() {
            if (!isVideo)
                return;

            if (isPlaying() || isPreparing()) {
                isPlayPauseButtonVisible = !isPlayPauseButtonVisible;
                updatePausePlay();

                if (isFullscreen) {
                    setBarsVisible(isPlayPauseButtonVisible);
                }
            }
        }
    };

    /**
     * Views are added in drawing order: video first, then the thumbnail over it, then the zoom
     * label, play button, buffering indicator and badges. The seek bar is added later by
     * setRecordingItem, so the thumbnail hides the video until refresh hides the thumbnail.
     */
    public VideoRecordingViewLayout(Context context, DayRecordingItem item, String activityUUID) {
        super(context, item, activityUUID);

        // Kept so the anonymous listeners below can reach this layout, since `this` inside them is
        // the listener.
        final VideoRecordingViewLayout layout = this;
        Resources res = getResources();

        // register layout change listener
        addOnLayoutChangeListener(this);

        // Only video items get a video view, a buffering indicator, a visible seek bar and a
        // controller.
        isVideo = (item.getType() == DayRecordingItem.RECORDING_TYPE.video);

        if (isVideo) {
            // init video view
            mVideoView = new VideoView(context);
            // The video view takes the same string id; setId below keeps the two in step later.
            mVideoView.setId(activityUUID);
            mVideoView.setPinchToZoomEnabled(true);
            mVideoView.setPinchToZoomActionListener(this);
            mVideoView.setOnMediaControlsVisibilityChangeListener(mMediaControlsVisibilityListener);
            mVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addView(mVideoView);
        }

        // init snapshot view
        imageSnapshot = new ThumbnailViewPager(mContext);
        imageSnapshot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(imageSnapshot);
        // The load is posted to the thumbnail's queue, so it runs after the constructor returns,
        // when the view may already have a size. The callback still guards against a zero size.
        imageSnapshot.post(() -> recItem.fetchAsyncBitmap(layout.imageSnapshot, new ImageWorker.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(@Nullable BitmapDrawable drawable) {
                // Reads the bitmap now on the view rather than the callback parameter. It
                // stretches it to exactly the view size, ignoring aspect, so an identity matrix
                // fills the view: 640x360 into a 1080x607 view gives 1080x607.
                final Bitmap source = ((BitmapDrawable) layout.imageSnapshot.getDrawable()).getBitmap();
                // With a zero width or height, the source is kept as is, because
                // Bitmap.createScaledBitmap throws for non-positive sizes.
                final Bitmap scaled = (layout.imageSnapshot.getWidth() > 0 && layout.imageSnapshot.getHeight() > 0) ? Bitmap.createScaledBitmap(source, layout.imageSnapshot.getWidth(), layout.imageSnapshot.getHeight(), false) : source;

                layout.imageSnapshot.setImageBitmap(scaled);
                isThumbnailLoaded = true;
            }

            @Override
            public void onImageLoadFailed() {
            }
        }));

        // add zoom handler
        imageSnapshot.setScaleType(ImageView.ScaleType.MATRIX);
        // The handler reports each new matrix here. The invalidate flag says whether a redraw is
        // needed now.
        mImageZoomHandler = new PinchToZoomHandler(imageSnapshot, false) {
            @Override
            public void onMatrixCalculated(boolean invalidate, Matrix matrix) {
                layout.imageSnapshot.setImageMatrix(matrix);
                if (invalidate)
                    layout.imageSnapshot.invalidate();
            }

            @Override
            public void onScaleFactorChanged(float scaleFactor) {
                // The label follows the thumbnail zoom only until the video handler has taken
                // over.
                if (!isVideoZoomUpdated)
                    setZoomLevelText(scaleFactor);
            }

            @Override
            public void onDoubleTap(float scaleFactor) {
                if (!isVideoZoomUpdated)
                    setZoomLevelText(scaleFactor);
            }
        };
        // The scrolling parent is locked for the length of a gesture, so pans and pinches are not
        // taken as page scrolls. Finish and cancel both unlock it.
        mImageZoomHandler.setEventListener(new PinchToZoomHandler.PinchToZoomEventListener() {
            @Override
            public void onTouchEventStarted(boolean isPinchEvent) {
                setParentScrollable(false);
            }

            @Override
            public void onTouchEventFinished(boolean isPinchEvent) {
                setParentScrollable(true);
            }

            @Override
            public void onTouchCanceled() {
                setParentScrollable(true);
            }
        });

        // All thumbnail touches go to the zoom handler, and its return value decides whether the
        // event is consumed.
        imageSnapshot.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mImageZoomHandler.onPanZoomEvent(event);
            }
        });

        // init zoom value textview
        mTextZoomValue = new ArloTextView(mContext);
        // Tablets get larger label text.
        if (AppSingleton.getInstance().isTablet())
            mTextZoomValue.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Large_Inverse);
        else
            mTextZoomValue.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Medium_Inverse);

        mTextZoomValue.setTextColor(res.getColor(android.R.color.white));
        mTextZoomValue.setShadowLayer(1f, 1f, 1f, res.getColor(android.R.color.black));

        FrameLayout.LayoutParams textZoomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        mTextZoomValue.setBackgroundResource(R.drawable.rectangle_gray_rounded_background);
        int padding = PixelUtil.dpToPx(context, 5);
        mTextZoomValue.setPadding(padding, padding, padding, padding);
        // Starts at the same 0.01 alpha the fade-outs end at, because the fade durations below are
        // measured from this value.
        mTextZoomValue.setAlpha(0.01f);

        // Gives the label its "1.00x" text before the first zoom.
        setZoomLevelText(1.0f);

        mTextZoomValue.setLayoutParams(textZoomParams);
        addView(mTextZoomValue);

        // init seek bar
        seekBar = new PlayerSeekBar(this.mContext);
        seekBar.setActionListener(this);
        seekBar.setTotalTime(item.getMediaDurationSecond() * 1000L);
        FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // One centred LayoutParams object is shared by the play button and the buffering
        // indicator, so they sit at the same spot.
        seekParams.gravity = Gravity.CENTER;
        btnPlay.setLayoutParams(seekParams);
        addView(btnPlay);

        if (isVideo) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            bufferingIndicator = (LinearLayout) inflater.inflate(R.layout.buffering_indicator_layout, null);
            bufferingIndicator.setLayoutParams(seekParams);
            addView(bufferingIndicator);
        } else
            seekBar.setVisibility(INVISIBLE);

        // add for favorite icon
        FrameLayout.LayoutParams bottomLeftContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomLeftContainerParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        LinearLayout bottomLeftContainer = new LinearLayout(getContext());
        bottomLeftContainer.setOrientation(LinearLayout.VERTICAL);
        bottomLeftContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Bottom padding lifts the badges 54 dp above the bottom edge of the layout.
        bottomLeftContainer.setPadding(0, 0, 0, PixelUtil.dpToPx(getContext(), 54));
        addView(bottomLeftContainer, bottomLeftContainerParams);

        imageFavorite = new ImageView(mContext);
        imageFavorite.setImageResource(R.drawable.ic_action_important);
        bottomLeftContainer.addView(imageFavorite);

        // add for 4K/resolution icon if it is a 4K video
        if (item.is4K()) {
            ImageView image4K = new ImageView(getContext());
            image4K.setImageBitmap(StatusBitmapCreator.create4K(getContext()));
            bottomLeftContainer.addView(image4K);
        }

        // Must follow the seek bar creation, because setRecordingItem sets its layout params and
        // adds it. refresh then sets the first visibility of every control.
        setRecordingItem(item);
        refresh();
    }

    /**
     * Rescales the thumbnail and refreshes its zoom only when the height changed and the thumbnail
     * has loaded. A change in width alone, or all-zero bounds, does nothing.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0)    // ignore
            return;

        if ((bottom - top) != (oldBottom - oldTop) && isThumbnailLoaded) {
            requestLayout();

            Bitmap src = ((BitmapDrawable) imageSnapshot.getDrawable()).getBitmap();
            // Stretches the current bitmap to the view's present size, as the load callback does,
            // so the zoom matrix starts from a full-view image.
            Bitmap bitmap = Bitmap.createScaledBitmap(src, imageSnapshot.getWidth(), imageSnapshot.getHeight(), false);
            imageSnapshot.setImageBitmap(bitmap);

            mImageZoomHandler.refreshZoom();
        }
    }

    /**
     * Removes the layout listener registered in the constructor after the base release.
     */
    @Override
    protected void release() {
        super.release();
        removeOnLayoutChangeListener(this);
    }

    /**
     * In fullscreen the bars get a translucent black (alpha 0x33, about 20%) so they stay readable
     * over video. Otherwise they are fully transparent.
     */
    private void refreshBarsBackground() {
        if (isFullscreen) {
            final int barColor = Color.parseColor("#33000000");
            seekBar.setBackgroundColor(barColor);
            topBar.setBackgroundColor(barColor);
        } else {
            final int barColor = Color.parseColor("#00000000");
            seekBar.setBackgroundColor(barColor);
            topBar.setBackgroundColor(barColor);
        }
    }

    /**
     * Leaving fullscreen forces the bars on. Entering fullscreen starts the auto-hide check.
     */
    @Override
    protected void setFullscreen(boolean isFullscreen) {
        super.setFullscreen(isFullscreen);

        if (!isFullscreen) {
            setBarsVisible(true);
        } else {
            checkAndScheduleHideMediaControls();
        }

        refreshBarsBackground();
    }

    /**
     * Re-derives all control visibility from the current player state, so it is safe to call after
     * any state change.
     */
    @Override
    protected void refresh() {
        updateFavoriteVisibility();

        if (isVideo) {
            updatePausePlay();

            seekBar.setVisibility(VISIBLE);
            // The thumbnail is hidden only once frames exist, that is when playing or paused.
            // While preparing it still covers the video.
            imageSnapshot.setVisibility((isPlaying() || isPaused()) ? GONE : VISIBLE);
            // The video is held at 0.01 alpha rather than GONE, so it stays laid out under the
            // thumbnail.
            mVideoView.setAlpha((isPlaying() || isPaused()) ? 1f : 0.01f);
            seekBar.setSeekBarEnabled(isPlaying() || isPaused());
            // With no playback at all, the seek bar returns to zero time and zero progress.
            if (!isPlaying() && !isPreparing() && !isPaused()) {
                seekBar.setCurrentTime(0L);
                seekBar.setProgressPercentage(0);
            }

            updateBufferingIndicator();
            updateTimerHandler();

            // The bars cannot stay hidden while nothing plays.
            if (!isPlaying() && !isPreparing())
                setBarsVisible(true);
        } else {
            // Photos never show a play button or seek bar.
            isPlayPauseButtonVisible = false;
            btnPlay.setVisibility(GONE);
            seekBar.setVisibility(INVISIBLE);
        }
    }

    /**
     * Binding a different session first unbinds the old one. Only IjkPlayerSession is accepted;
     * any other type is logged and ignored.
     */
    @Override
    public void bindPlayerSession(BasePlayerSession session) {
        if (mPlayerSession != null && !mPlayerSession.equals(session))
            unbindPlayerSession();

        if (!(session instanceof IjkPlayerSession)) {
            Log.e(TAG, "non-IjkPlayerSession instances are not supported in bindPlayerSession");
            return;
        }

        mPlayerSession = (IjkPlayerSession) session;
        mPlayerSession.addListener(this);
        mPlayerSession.addBufferingListener(this);
        // Listeners are attached before the view is bound, then refresh picks up the session's
        // present state.
        mPlayerSession.bindVideoView(mVideoView);

        refresh();
    }

    /**
     * Detaches the video view before removing the listeners, clears the session, then refreshes
     * the controls for the unbound state.
     */
    @Override
    public void unbindPlayerSession() {
        if (mPlayerSession != null) {
            mPlayerSession.bindVideoView(null);

            mPlayerSession.removeListener(this);
            mPlayerSession.removeBufferingListener(this);

            mPlayerSession = null;
        }

        refresh();
    }

    /**
     * Pins the seek bar to the bottom at bar height and adds it above the views added in the
     * constructor, then applies the bar background for the current mode.
     */
    @Override
    public void setRecordingItem(DayRecordingItem recItem) {
        super.setRecordingItem(recItem);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bar_height_px);
        progressParams.gravity = Gravity.BOTTOM;
        seekBar.setLayoutParams(progressParams);

        addView(seekBar);

        refreshBarsBackground();
    }

    /**
     * PLAYING triggers the one-time zoom hand-over. Idle, paused and failed cancel the auto-hide
     * so the controls stay on screen. The base handling runs afterwards.
     */
    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession playSession, BasePlayerSession.State state) {
        if (state == BasePlayerSession.State.PLAYING)
            onVideoStarted();
        else if (state == BasePlayerSession.State.IDLE || state == BasePlayerSession.State.PAUSED || state == BasePlayerSession.State.FAILED)
            cancelHideMediaControls();

        super.onPlayerSessionStateChanged(playSession, state);
    }

    /**
     * The base class records the buffering state first, then the indicator is recomputed from it.
     */
    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession playSession, boolean isBuffering) {
        super.onPlayerSessionBufferingUpdate(playSession, isBuffering);
        updateBufferingIndicator();
    }

    /**
     * The indicator shows while preparing or buffering, unless the zoom label takes priority.
     */
    private void updateBufferingIndicator() {
        isBufferingIndicatorVisible = isPreparing() || isBuffering();
        updateCentralControlsState();
    }

    /**
     * While the seek thumb is held the controls stay; on release the hide timer is started again.
     */
    @Override
    public void onSeekTrackingTouchEvent(boolean isTouching) {
        if (isTouching)
            cancelHideMediaControls();
        else
            checkAndScheduleHideMediaControls();
    }

    /**
     * Only pinches show the label. The fade-in time scales with the alpha still to gain: from 0.01
     * it takes 0.99 of FADE_ANIMATION_DURATION, and from 0.5 it takes half.
     */
    @Override
    public void onPinchToZoomStarted(VideoView view, boolean isPinchEvent) {
        setParentScrollable(false);

        if (isPinchEvent) {
            isZoomValueVisible = true;
            updateCentralControlsState();
            mTextZoomValue.clearAnimation();
            mTextZoomValue.animate().setStartDelay(0).alpha(1f).setDuration(Math.round((1f - mTextZoomValue.getAlpha()) * FADE_ANIMATION_DURATION));
        }
    }

    /**
     * A double tap flashes the label: fade-in at a quarter of the proportional time, hold, then
     * fade out.
     */
    @Override
    public void onDoubleTap(VideoView view, float scaleFactor) {
        setZoomLevelText(scaleFactor);
        isZoomValueVisible = true;
        updateCentralControlsState();
        mTextZoomValue.clearAnimation();
        // After the fade-in, the label fades to 0.01 over 200 ms after a 400 ms wait. Then it is
        // hidden, and the play button returns to full alpha if it should be shown.
        mTextZoomValue.animate().alpha(1f).setStartDelay(0).setDuration(Math.round((1f - mTextZoomValue.getAlpha()) * FADE_ANIMATION_DURATION) / 4).withEndAction(() -> mTextZoomValue.animate().alpha(0.01f).setDuration(200).setStartDelay(400).withEndAction(() -> {
            isZoomValueVisible = false;
            updateCentralControlsState();
            mTextZoomValue.setVisibility(GONE);

            if (isPlayPauseButtonVisible) {
                btnPlay.clearAnimation();
                btnPlay.animate().alpha(1f).setDuration(200);
            }
        }));
    }

    /**
     * Pinch zoom on the video updates the label on every scale step, regardless of
     * isVideoZoomUpdated.
     */
    @Override
    public void onPinchToZoomScaleFactorChanged(VideoView view, float scaleFactor) {
        setZoomLevelText(scaleFactor);
    }

    /**
     * The scrolling parent is unlocked, and the label fades out over a time proportional to its
     * alpha above 0.01.
     */
    @Override
    public void onPinchToZoomFinished(VideoView view) {
        setParentScrollable(true);

        isZoomValueVisible = true;
        updateCentralControlsState();
        mTextZoomValue.clearAnimation();
        // For example, alpha 1 gives 0.99 * FADE_ANIMATION_DURATION, and alpha 0.01 gives 0, which
        // ends at once.
        long duration = Math.round((mTextZoomValue.getAlpha() - 0.01f) * FADE_ANIMATION_DURATION);
        mTextZoomValue.animate().setStartDelay(0).alpha(0.01f).setDuration(duration).withEndAction(() -> {
            isZoomValueVisible = false;
            updateCentralControlsState();

            if (isPlayPauseButtonVisible) {
                btnPlay.clearAnimation();
                btnPlay.animate().alpha(1f).setDuration(200);
            }
        });
    }

    /**
     * A pan on the video ends the scroll lock the same way a pinch does.
     */
    @Override
    public void onMoveFinished(VideoView view) {
        setParentScrollable(true);
    }

    /**
     * Photos ignore the controller, so pausePlayback never reaches one for them.
     */
    @Override
    protected void setController(IjkPlayerController controller) {
        if (isVideo)
            this.controller = controller;
    }

    /**
     * Both zoom refreshes are posted 50 ms later and catch their own exceptions, so a failing
     * refresh is logged instead of thrown. The base handling runs at once, before either refresh.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onOrientationChanged(int orientation) {
        if (mVideoView != null) {
            mVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mVideoView.refreshZoom();
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception in onOrientationChanged refreshZoom call: " + ex.getMessage());
                    }
                }
            }, 50);
        }

        // let's rebuild image after the orientation change.
        if (mImageZoomHandler != null) {
            imageSnapshot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isThumbnailLoaded) {
                            // Stretches the bitmap to the thumbnail's size at the time of the
                            // post, then the zoom handler recomputes its matrix for it.
                            Bitmap src = ((BitmapDrawable) imageSnapshot.getDrawable()).getBitmap();
                            Bitmap bitmap = Bitmap.createScaledBitmap(src, imageSnapshot.getWidth(), imageSnapshot.getHeight(), false);
                            imageSnapshot.setImageBitmap(bitmap);
                        }
                        mImageZoomHandler.refreshZoom();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 50);
        }

        super.onOrientationChanged(orientation);
    }

    /**
     * Uses the stored width and height, falling back to the display size if either is zero. The
     * whole layout gets the size with bars; the video and thumbnail get the media-only size,
     * centred.
     */
    @Override
    protected void resize(int orientation) {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        size.x = width;
        size.y = height;

        if (size.x == 0 || size.y == 0)
            display.getSize(size);

        Point layoutLayoutSize = getSize(orientation, size, false);
        setLayoutParams(new FrameLayout.LayoutParams(layoutLayoutSize.x, layoutLayoutSize.y, Gravity.CENTER));

        Point layoutMediaSize = getSize(orientation, size, true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutMediaSize.x, layoutMediaSize.y, Gravity.CENTER);

        if (mVideoView != null)
            mVideoView.setLayoutParams(params);

        imageSnapshot.setLayoutParams(params);

        requestLayout();
    }

    /**
     * Returns a box in landscape proportions whatever the screen orientation. In portrait it
     * takes the full screen width at 16:9, so 1080 wide gives 1080x607; the layout (isMediaSize
     * false) adds room for two bars. Otherwise it fits 16:9 inside the screen's long by short
     * side: 2400x1080 gives 1920x1080, and 1280x800 gives 1280x720.
     */
    public Point getSize(int orientation, Point screenSize, boolean isMediaSize) {
        int x, y;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            x = screenSize.x;
            y = (int) ((float) x / ASPECT_RATIO);
            // Outside the media box, the layout adds two bar heights for the top bar and the seek
            // bar.
            y += isMediaSize ? 0 : bar_height_px * 2;
        } else {
            int minDimension;

            // Treats the longer screen side as width, whichever way the size arrived.
            if (screenSize.x > screenSize.y)
                minDimension = screenSize.y;
            else
                minDimension = screenSize.x;

            int maxDimension;
            if (screenSize.x > screenSize.y)
                maxDimension = screenSize.x;
            else
                maxDimension = screenSize.y;

            x = maxDimension;
            y = minDimension;
            // For 2400x1080: 1080 * 16 / 9 = 1920, which fits in 2400, so the box is 1920x1080.
            float scaledWidth = (float) y * ASPECT_RATIO;

            // For 1000x900: 900 * 16 / 9 = 1600 is wider than 1000, so the height becomes 1000 /
            // (16/9) = 562.5, truncated to 562.
            if (scaledWidth > (float) maxDimension) {    // too wide for the screen. Recalculate height based on the available width
                y = (int) ((float) maxDimension / ASPECT_RATIO);
            } else {
                x = (int) scaledWidth;
            }
        }
        return new Point(x, y);
    }

    /**
     * Keeps the video view's id equal to this layout's.
     */
    @Override
    public void setId(String id) {
        super.setId(id);

        if (isVideo)
            mVideoView.setId(id);
    }

    /**
     * The star shows only for favorite items that are neither playing nor preparing, so it is
     * hidden while the video runs.
     */
    protected void updateFavoriteVisibility() {
        // set favorite visibility
        if (recItem.getCurrentState() == DayRecordingItem.RECORDING_STATE.FAVORITE) {

            if ((mPlayerSession != null) && ((mPlayerSession.getState() == BasePlayerSession.State.PLAYING) || (mPlayerSession.getState() == BasePlayerSession.State.PREPARING))) {
                imageFavorite.setVisibility(INVISIBLE);
            } else {
                imageFavorite.setVisibility(VISIBLE);
            }
        } else {
            imageFavorite.setVisibility(INVISIBLE);
        }
    }

    /**
     * Both activating and deactivating cancel the auto-hide and show the bars. Deactivating a
     * video item also pauses it.
     */
    @Override
    public void setActive(boolean isActive) {
        super.setActive(isActive);

        updateFavoriteVisibility();

        cancelHideMediaControls();
        setBarsVisible(true);

        if ((isActive == false) && isVideo) {
            // ensure we're paused when leaving the screen
            controller.onPauseClicked();
        }
    }

    /**
     * The icon is pause while playing or preparing, play otherwise. Visibility can only be
     * switched on here, never off.
     */
    protected void updatePausePlay() {
        boolean isPlayOrPause = (isPlaying() || isPreparing());
        btnPlay.setImageResource(isPlayOrPause ? R.drawable.ic_pause_recording : R.drawable.ic_play_recording);

        // When stopped the flag becomes true. While playing it keeps its value, so a button hidden
        // by the timer stays hidden.
        isPlayPauseButtonVisible = isPlayPauseButtonVisible || !isPlayOrPause;
        if (isPlayPauseButtonVisible) {
            btnPlay.animate().alpha(1.0f).setDuration(100);
        } else {
            btnPlay.animate().alpha(0.0f).setDuration(200);
        }

        updateCentralControlsState();

        // A visible button during playback starts the hide timer.
        if (isPlayPauseButtonVisible && isPlayOrPause)
            scheduleHideMediaControls(); // start timer to hide play button
    }

    @Override
    protected void pausePlayback() {
        if (isVideo && (controller != null)) {
            controller.onPauseClicked();
        }
    }

    /**
     * Two decimals in the default locale plus "x": 1.5 becomes "1.50x".
     */
    protected void setZoomLevelText(float zoomLevel) {
        mTextZoomValue.setText(String.format("%.02f", zoomLevel) + "x");
    }

    /**
     * Exceptions from the video view are logged, not thrown.
     */
    protected void createLastImageForRecording() {
        try {
            if (isVideo) {
                mVideoView.createLastImageForRecording();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception when creating last image for recording. Message: " + ex.getMessage());
        }
    }

    /**
     * Runs once per layout. The thumbnail's zoom centre and translation are scaled by the ratio of
     * video size to thumbnail size, and the scale factor is copied unchanged. A zero thumbnail
     * side leaves that ratio at 1.
     */
    public void onVideoStarted() {
        if ((mVideoView != null) && !isVideoZoomUpdated) {
            float scaleFactorX = 1.0f;
            float scaleFactorY = 1.0f;
            if (imageSnapshot.getWidth() != 0)
                scaleFactorX = (float) mVideoView.getWidth() / imageSnapshot.getWidth();

            if (imageSnapshot.getHeight() != 0)
                scaleFactorY = (float) mVideoView.getHeight() / imageSnapshot.getHeight();

            float xCenter = mImageZoomHandler.getCenterX() * scaleFactorX;
            float yCenter = mImageZoomHandler.getCenterY() * scaleFactorY;

            // Example: a 540-wide thumbnail and a 1080-wide video give scaleFactorX 2, so a
            // translation of -100 becomes -200. The matrix's scale entries are not changed.
            float values[] = new float[9];
            mImageZoomHandler.getMatrix().getValues(values);
            values[Matrix.MTRANS_X] *= scaleFactorX;
            values[Matrix.MTRANS_Y] *= scaleFactorY;
            Matrix newMatrix = new Matrix();
            newMatrix.setValues(values);

            PinchToZoomHandler videoZoom = mVideoView.getPinchToZoomHandler();
            videoZoom.setCenterX(xCenter);
            videoZoom.setCenterY(yCenter);
            videoZoom.setScaleFactor(mImageZoomHandler.getScaleFactor());
            videoZoom.setMatrix(newMatrix);

            // The thumbnail zoom is reset after the hand-over, and the video redraws with the
            // copied zoom.
            mImageZoomHandler.resetZoomCoords();
            mVideoView.refreshZoom();

            isVideoZoomUpdated = true;
        }
    }

    /**
     * The flag is cleared first. updatePausePlay then keeps the button hidden only while playing
     * or preparing.
     */
    @Override
    protected void onHideBarTimerFinished() {
        super.onHideBarTimerFinished();

        isPlayPauseButtonVisible = false;
        updatePausePlay();
    }

    /**
     * Photos always allow hiding; videos defer to the base rules.
     */
    @Override
    protected boolean checkHideMediaControls() {
        return !isVideo || super.checkHideMediaControls();
    }

    @Override
    protected void updateControlsVisibility() {
        super.updateControlsVisibility();

        // The seek bar shows when the bars are visible or when not in fullscreen.
        boolean isControlsVisible = isBarsVisible || !isFullscreen;
        if (isControlsVisible && isVideo) {
            // Setting VISIBLE at the start of the fade-in makes the fade visible. Each branch sets
            // its own listener, replacing the one left by the other branch.
            seekBar.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    seekBar.setVisibility(VISIBLE);
                }
            });
        } else if (isVideo) {
            // GONE is set only after the 200 ms fade-out ends.
            seekBar.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    seekBar.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Photos always let the parent scroll; videos defer to the base rule.
     */
    @Override
    protected boolean isParentScrollable() {
        return super.isParentScrollable() || !isVideo;
    }

    /**
     * Priority order: the zoom label hides the other two, and buffering hides the play button.
     */
    public void updateCentralControlsState() {
        mTextZoomValue.setVisibility(isZoomValueVisible ? VISIBLE : GONE);
        if (bufferingIndicator != null)
            bufferingIndicator.setVisibility((!isZoomValueVisible && isBufferingIndicatorVisible) ? VISIBLE : GONE);
        btnPlay.setVisibility((!isZoomValueVisible && !isBufferingIndicatorVisible && isPlayPauseButtonVisible) ? VISIBLE : GONE);
    }

    @Override
    public void onTouchCanceled() {
    }

    /**
     * Image view for the thumbnail. It starts with the app's default drawable, rescales its bitmap
     * whenever its size changes, skips drawing once the bitmap is recycled, and on detach cancels
     * pending loads and frees its bitmap.
     */
    public class ThumbnailViewPager extends AppCompatImageView {
        public ThumbnailViewPager(Context context) {
            super(context);
            setupInit();
        }

        public ThumbnailViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupInit();
        }

        /**
         * Frees the bitmap behind a bitmap drawable. After this, onDraw skips drawing.
         */
        public void recycle() {
            Drawable drawable = getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    Log.d(TAG, "Bitmap being recycled RecordingViewLayout:" + bitmap.toString());
                    bitmap.recycle();
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing a recycled bitmap throws, so drawing is skipped then, and also whenever the
            // drawable is not a bitmap drawable.
            if (!isRecycled()) {
                super.onDraw(canvas);
            }
        }

        private Bitmap getAttachedBitmap() {
            Bitmap bitmap = null;
            Drawable drawable = getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            return bitmap;
        }

        private boolean isRecycled() {
            Bitmap attachedBitmap = getAttachedBitmap();
            return (attachedBitmap == null) || attachedBitmap.isRecycled();
        }

        /**
         * Marks the view as sensitive through a helper, then installs the default drawable through
         * super, bypassing this class's setImageDrawable check. Any failure is only printed.
         */
        public void setupInit() {
            // mark view as sensitive
            AppseeUtils.markViewAsSensitive(this);

            try {
                super.setImageDrawable(AppSingleton.getInstance().getDefaultDrawable());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Leaving the window cancels any async load aimed at this view and recycles its bitmap.
         * Errors are only printed.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            try {
                Log.e(TAG, "Cancelling image work for item " + VideoRecordingViewLayout.this.id);
                ImageWorker.cancelWork(this);
                recycle();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Stretches a live bitmap to the new size whenever both sides are non-zero and either one
         * changed. Zero or unchanged sizes keep the bitmap as it is.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            Drawable drawable = getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled() && w != 0 && h != 0) {
                        if (w != oldw || h != oldh) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                            setImageBitmap(bitmap);
                        }
                    }
                }
            }
        }

        /**
         * Drawables that report themselves not visible are dropped, leaving the current image.
         * Null still passes through and clears the image.
         */
        @Override
        public void setImageDrawable(Drawable drawable) {
            if (drawable != null && !drawable.isVisible())
                return;

            super.setImageDrawable(drawable);
        }
    }
}
