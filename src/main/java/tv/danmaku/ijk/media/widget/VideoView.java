package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.torvilor.android.utils.PinchToZoomHandler;

/**
 * The surface a player session draws a stream or a recording on. It hands its Surface to the
 * surface listener when it becomes available (and null when it goes away), zooms and pans the
 * picture with pinch-to-zoom when enabled, and asks for the media controls on a single tap.
 */
public class VideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * The last frame, kept by createLastImageForRecording to be shown while the video is away.
     */
    public Bitmap lastRecordingFrame;

    private Surface mSurface;
    private String sId;
    private int mVideoWidth;
    private int mVideoHeight;

    private boolean isPinchToZoomEnabled = false;
    private PinchToZoomHandler mPinchToZoomHandler;
    private GestureDetector mSingleTapGestureDetector;

    private PinchToZoomActionListener mPinchToZoomActionListener;
    private OnVideoViewSurfaceChangedListener mOnSurfaceChangedListener;
    private VideoViewLayout.OnMediaControlsVisibilityChangeListener mMediaControlsVisibilityListener;

    public VideoView(Context context) {
        super(context);
        init(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setSurfaceTextureListener(this);
        mPinchToZoomHandler = new PinchToZoomHandler(this, false) {
            @Override
            public void onMatrixCalculated(boolean animate, Matrix matrix) {
                setTransform(matrix);
                invalidate();
            }

            @Override
            public void onScaleFactorChanged(float newFactor) {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onPinchToZoomScaleFactorChanged(VideoView.this, newFactor);
                }
            }

            @Override
            public void onDoubleTap(float scaleFactor) {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onDoubleTap(VideoView.this, scaleFactor);
                }
            }
        };
        mPinchToZoomHandler.setEventListener(new PinchToZoomHandler.PinchToZoomEventListener() {
            @Override
            public void onTouchEventStarted(boolean isPinchToZoom) {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onPinchToZoomStarted(VideoView.this, isPinchToZoom);
                }
            }

            @Override
            public void onTouchEventFinished(boolean isPinchToZoom) {
                if (mPinchToZoomActionListener != null) {
                    if (isPinchToZoom) {
                        mPinchToZoomActionListener.onPinchToZoomFinished(VideoView.this);
                    } else {
                        mPinchToZoomActionListener.onMoveFinished(VideoView.this);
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
        mSingleTapGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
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
        });
    }

    /**
     * @return the surface to draw on, or null while the view has none
     */
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mOnSurfaceChangedListener != null) {
            mOnSurfaceChangedListener.onVideoViewSurfaceChanged(this, mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        refreshZoom();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Surface surface = mSurface;
        mSurface = null;
        if (mOnSurfaceChangedListener != null) {
            mOnSurfaceChangedListener.onVideoViewSurfaceChanged(this, null);
        }
        if (surface != null) {
            surface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Set by the player when the size of the decoded video is known.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * @return the frame shown now, or null when there is none
     */
    public Bitmap getCurrentImage() {
        return isAvailable() ? getBitmap() : null;
    }

    /**
     * Keeps the frame shown now in lastRecordingFrame.
     */
    public void createLastImageForRecording() {
        lastRecordingFrame = getCurrentImage();
    }

    /**
     * The stream id this view shows. This overloads View.setId(int); the numeric id is kept.
     */
    public void setId(String id) {
        sId = id;
    }

    public void setPinchToZoomEnabled(boolean pinchToZoomEnabled) {
        isPinchToZoomEnabled = pinchToZoomEnabled;
    }

    public PinchToZoomHandler getPinchToZoomHandler() {
        return mPinchToZoomHandler;
    }

    public void refreshZoom() {
        mPinchToZoomHandler.refreshZoom();
    }

    public void setPinchToZoomActionListener(PinchToZoomActionListener listener) {
        mPinchToZoomActionListener = listener;
    }

    public void setOnSurfaceChangedListener(OnVideoViewSurfaceChangedListener listener) {
        mOnSurfaceChangedListener = listener;
    }

    public void setOnMediaControlsVisibilityChangeListener(VideoViewLayout.OnMediaControlsVisibilityChangeListener listener) {
        mMediaControlsVisibilityListener = listener;
    }

    /**
     * Drops the listeners and the kept frame, so the view holds on to nothing of its layout.
     */
    public void releaseFull() {
        mPinchToZoomActionListener = null;
        mOnSurfaceChangedListener = null;
        mMediaControlsVisibilityListener = null;
        lastRecordingFrame = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mSingleTapGestureDetector.onTouchEvent(event);
        if (!isPinchToZoomEnabled) {
            return true;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        mPinchToZoomHandler.onPanZoomEvent(event);
        return true;
    }

    public interface PinchToZoomActionListener {
        void onPinchToZoomStarted(VideoView videoView, boolean isPinchToZoom);

        void onPinchToZoomScaleFactorChanged(VideoView videoView, float scaleFactor);

        void onDoubleTap(VideoView videoView, float scaleFactor);

        void onPinchToZoomFinished(VideoView videoView);

        void onMoveFinished(VideoView videoView);

        void onTouchCanceled();
    }

    public interface OnVideoViewSurfaceChangedListener {
        void onVideoViewSurfaceChanged(VideoView videoView, Surface surface);
    }
}
