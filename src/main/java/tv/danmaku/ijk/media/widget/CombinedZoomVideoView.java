/*
 * Shows a video with pinch-to-zoom and pan, plus a tinted still of its last frame behind it,
 * inside one full-size container. Touches are routed to PinchToZoomHandler, and its
 * onMatrixCalculated callback passes the resulting scale and translation to setScale, which moves
 * both children. updateVideoViewLocation places the video in a sub-rectangle given as fractions of
 * this view, snapshotting the last frame when the video first shrinks from full width. The current
 * scale and location are kept in fields so that either kind of change can reapply the other.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.PinchToZoomHandler;

public class CombinedZoomVideoView extends FrameLayout {

    /**
     * The inner video view has its own zoom turned off in init; this container's handler scales it
     * instead.
     */
    private VideoView mVideoView;
    private PinchToZoomHandler mPinchToZoomHandler;
    /**
     * Last scale and translation from the handler, kept so that updateVideoViewLocation can
     * reapply them; resetZoom restores this same starting value.
     */
    private PinchToZoomHandler.ScaleWithTranslation currentScaleWithTranslation = new PinchToZoomHandler.ScaleWithTranslation(0, 0, 1);
    /**
     * Video placement as fractions of this view, so (0, 0, 1, 1) fills it; a width of exactly 1
     * counts as full size. The rect passed in is stored by reference, and resetZoom writes into
     * it.
     */
    private RectF currentVideoViewLocation = new RectF(0, 0, 1, 1);

    private VideoView.PinchToZoomActionListener mPinchToZoomActionListener;
    private VideoViewLayout.OnMediaControlsVisibilityChangeListener mMediaControlsVisibilityListener;

    private GestureDetector mSingleTapGestureDetector;

    private ImageView mLastFrame;

    private boolean isPinchToZoomEnabled = true;
    /**
     * Together with isPinchToZoomEnabled, this blocks zoom and pan, but single taps are still
     * reported.
     */
    private boolean isBusy = false;

    public CombinedZoomVideoView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CombinedZoomVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CombinedZoomVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CombinedZoomVideoView(@NonNull Context context, @Nullable AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mVideoView = new VideoView(context);
        mVideoView.setPinchToZoomEnabled(false);
        mVideoView.setOpaque(false);
        mLastFrame = new ImageView(context);
        mLastFrame.setColorFilter(0x90FFFFFF);
        //made visible when the last frame is taken from the video view
        mLastFrame.setVisibility(INVISIBLE);
        // The Matrix argument is ignored; the handler's scale and translation are read back and
        // applied to both children through setScale.
        mPinchToZoomHandler = new PinchToZoomHandler(this, false) {
            @Override
            public void onMatrixCalculated(boolean shouldInvalidate, Matrix m) {
                currentScaleWithTranslation = mPinchToZoomHandler.getScaleWithTranslation();
                CombinedZoomVideoView.this.setScale(currentScaleWithTranslation.getTranslationX(), currentScaleWithTranslation.getTranslationY(), currentScaleWithTranslation.getScale());
                if (shouldInvalidate) {
                    CombinedZoomVideoView.this.invalidate();
                }
            }

            @Override
            public void onScaleFactorChanged(float scaleFactor) {
                if (mPinchToZoomActionListener != null) {
                    // Every callback reports the inner video view as its source, not this
                    // container.
                    mPinchToZoomActionListener.onPinchToZoomScaleFactorChanged(mVideoView, scaleFactor);
                }
            }

            @Override
            public void onDoubleTap(float scale) {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onDoubleTap(mVideoView, scale);
                }
            }
        };
        mPinchToZoomHandler.setEventListener(new PinchToZoomHandler.PinchToZoomEventListener() {
            @Override
            public void onTouchEventStarted(boolean isPinchToZoom) {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onPinchToZoomStarted(mVideoView, isPinchToZoom);
                }
            }

            @Override
            public void onTouchEventFinished(boolean isPinchToZoom) {
                if (mPinchToZoomActionListener != null) {
                    if (isPinchToZoom) {
                        mPinchToZoomActionListener.onPinchToZoomFinished(mVideoView);
                    } else {
                        mPinchToZoomActionListener.onMoveFinished(mVideoView);
                    }
                }
            }

            @Override
            public void onTouchCanceled() {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onTouchCanceled();
                }
            }

        });

        mSingleTapGestureDetector = new GestureDetector(context, new SingleTapListener());
        // The last frame is added first, so it is drawn beneath the video view.
        addView(mLastFrame, lp);
        addView(mVideoView, lp);
        AppseeUtils.markViewAsSensitive(this);
    }

    public void updateVideoViewLocation(RectF newRect) {
        // The snapshot is taken only on the change from full width to a smaller width, so later
        // moves between smaller rects keep the first frame. Returning to full width hides it
        // again.
        if (currentVideoViewLocation.width() == 1 && newRect.width() != 1) {
            mVideoView.createLastImageForRecording();
            mLastFrame.setImageBitmap(mVideoView.lastRecordingFrame);
            mLastFrame.setVisibility(VISIBLE);
        } else if (newRect.width() == 1 && mLastFrame.getVisibility() == VISIBLE) {
            mLastFrame.setVisibility(INVISIBLE);
        }
        currentVideoViewLocation = newRect;
        // Reapplying the stored zoom moves the video into the new rect at once, without waiting
        // for a touch.
        setScale(currentScaleWithTranslation.getTranslationX(), currentScaleWithTranslation.getTranslationY(), currentScaleWithTranslation.getScale());
    }

    public void setPinchToZoomActionListener(VideoView.PinchToZoomActionListener mPinchToZoomActionListener) {
        this.mPinchToZoomActionListener = mPinchToZoomActionListener;
    }

    public void setMediaControlsVisibilityListener(VideoViewLayout.OnMediaControlsVisibilityChangeListener listener) {
        this.mMediaControlsVisibilityListener = listener;
    }

    public void setPinchToZoomEnabled(boolean pinchToZoomEnabled) {
        this.isPinchToZoomEnabled = pinchToZoomEnabled;
    }

    public void setBusy(boolean busy) {
        isBusy = busy;
    }

    public void setMaxZoom(float maxZoom) {
        mPinchToZoomHandler.setMaxZoom(maxZoom);
    }

    public VideoView getVideoView() {
        return mVideoView;
    }

    public RectF getZoom() {
        return mPinchToZoomHandler.getVisibleRect();
    }

    protected void refreshZoom() {
        mPinchToZoomHandler.refreshZoom();
    }

    public void resetZoom() {
        currentVideoViewLocation.set(0, 0, 1, 1);
        currentScaleWithTranslation = new PinchToZoomHandler.ScaleWithTranslation(0, 0, 1);
        // Fields are reset before the handler. The last-frame view's visibility is not changed
        // here.
        mPinchToZoomHandler.resetZoomCoords();
    }

    /**
     * The last frame takes the zoom as given. The video is scaled by zoom times its rect fraction,
     * and translated from the centre pivot so that its centre lands on the rect's centre. For
     * example, with rect (0.5, 0, 1, 1), scale 1, no translation and width 1000: scaleX is
     * 1/(1/0.5) = 0.5, and tx is (0.5 + 0.25) * 1000 - 500 = 250, so the half-width video is
     * centred at x = 750.
     */
    private void setScale(float translationX, float translationY, float scale) {
        float myWidth = getWidth() * scale;
        float myHeight = getHeight() * scale;

        mLastFrame.setScaleX(scale);
        mLastFrame.setScaleY(scale);

        mLastFrame.setTranslationX(translationX);
        mLastFrame.setTranslationY(translationY);

        float widthDiv = 1 / currentVideoViewLocation.width();
        float heightDiv = 1 / currentVideoViewLocation.height();

        float tx = (currentVideoViewLocation.left + (currentVideoViewLocation.width()) / 2) * (myWidth) - (getWidth() * scale / 2 - translationX);
        float ty = (currentVideoViewLocation.top + (currentVideoViewLocation.height()) / 2) * (myHeight) - (getHeight() * scale / 2 - translationY);

        mVideoView.setScaleX(scale / widthDiv);
        mVideoView.setScaleY(scale / heightDiv);

        mVideoView.setTranslationX(tx);
        mVideoView.setTranslationY(ty);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // direction is ignored. The zoomed width of the last frame is compared with this view.
        return mLastFrame.getWidth() * mLastFrame.getScaleX() > getWidth();
    }

    /**
     * Like the horizontal check, this ignores direction and compares the zoomed last-frame height
     * with this view's height.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return mLastFrame.getHeight() * mLastFrame.getScaleY() > getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap detector sees every event before the busy and enabled checks, so taps toggle the
        // controls even while zoom is blocked.
        mSingleTapGestureDetector.onTouchEvent(event);
        if (isBusy || !isPinchToZoomEnabled) {
            return true;
        }
        return mPinchToZoomHandler.onPanZoomEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is intercepted, so child views never receive touch events; all handling
        // happens in onTouchEvent.
        return true;
    }

    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mMediaControlsVisibilityListener != null) {
                mMediaControlsVisibilityListener.onMediaControlsVisibilityChangeRequested();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
