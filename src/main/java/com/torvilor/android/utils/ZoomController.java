/*
 * Links a pinch and double-tap zoomable video view to a zoom box applied by the camera. When a
 * gesture ends, the view's normalized zoom rect is turned into stream pixels and sent to the
 * camera after a two-second debounce. Stream metadata coming back through onMetadataUpdated
 * reports the applied box and the stream height. Until smart zoom is enabled, each report replaces
 * the stored box, and the report that enables it also fixes the full-frame size. Gesture callbacks
 * are passed on to an optional outer listener, an OnZoomListener hears initialization, progress
 * and box changes, and a change of streaming type calls reset.
 */
package com.torvilor.android.utils;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SmartZoom;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.stream.base.BasePlayerSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.widget.CombinedZoomVideoView;
import tv.danmaku.ijk.media.widget.VideoView;

public class ZoomController implements BasePlayerSession.OnMetadataUpdatedListener {

    public static final String TAG = "ZoomController";

    /**
     * Pinch cap given to the view once, in the constructor, for every model except the one matched
     * in getMaxZoomAllowed.
     */
    private static float DEFAULT_MAX_ZOOM = 8f;

    /**
     * Last zoom box known for the camera, in stream pixels; null until the first metadata report
     * that carries all five values.
     */
    private SmartZoom mSmartZoom;

    /**
     * True once maxWidth and maxHeight have been captured; it selects the update path or the
     * create path in onMetadataUpdated, and reset clears it.
     */
    private boolean hasSmartZoom = false;
    private boolean isZoomInProgress = false;
    private int maxWidth;
    private int maxHeight;
    /**
     * Stream height taken from the "RH" metadata value; it is checked against the capability's min
     * and max and used as the minimum box height when sending, and reset sets it to zero.
     */
    private int currentStreamResolution;

    /**
     * Debounce window: each new request cancels the pending one, so only the last gesture within
     * 2000 ms reaches the camera.
     */
    private final int SEND_SMART_ZOOM_DELAY = 2 * 1000;
    CombinedZoomVideoView mVideoContainer;
    private CameraInfo mCameraInfo;
    private OnZoomListener mOnZoomListener;
    private Handler mSmartZoomUpdatesHandler;
    private VideoView.PinchToZoomActionListener mPinchToZoomActionListener;

    private static float ULTRA_MAX_ZOOM = 12f;

    private DeviceCapabilities.VideoStreamingType currentStreamingType;

    public ZoomController(CameraInfo selectedCamera, final CombinedZoomVideoView videoContainer, VideoView.PinchToZoomActionListener listener) {
        mCameraInfo = selectedCamera;
        mVideoContainer = videoContainer;
        mPinchToZoomActionListener = listener;
        // Wraps the caller's listener so that gesture ends can trigger a smart-zoom send before
        // the event is passed on.
        mVideoContainer.setPinchToZoomActionListener(new VideoView.PinchToZoomActionListener() {
            @Override
            public void onPinchToZoomStarted(VideoView videoView, boolean isPinchToZoom) {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onPinchToZoomStarted(videoView, isPinchToZoom);
                }
                // A new gesture will produce a newer rect, so any send still waiting in the
                // debounce is dropped.
                mSmartZoomUpdatesHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onPinchToZoomScaleFactorChanged(VideoView videoView, float scaleFactor) {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onPinchToZoomScaleFactorChanged(videoView, scaleFactor);
                }
            }

            @Override
            public void onDoubleTap(VideoView videoView, float scaleFactor) {
                RectF newZoomRect = mVideoContainer.getZoom();
                // Only rects lying entirely inside the normalized frame are sent, and only while
                // every enable condition holds.
                if (isSmartZoomEnabled() && isRectValid(newZoomRect)) {
                    sendSmartZoom(newZoomRect);
                }

                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onDoubleTap(videoView, scaleFactor);
                }
            }

            @Override
            public void onPinchToZoomFinished(VideoView videoView) {
                RectF newZoomRect = mVideoContainer.getZoom();
                if (isSmartZoomEnabled() && isRectValid(newZoomRect)) {
                    sendSmartZoom(newZoomRect);
                }

                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onPinchToZoomFinished(videoView);
                }
            }

            @Override
            public void onMoveFinished(VideoView videoView) {
                RectF newZoomRect = mVideoContainer.getZoom();
                if (isSmartZoomEnabled() && isRectValid(newZoomRect)) {
                    sendSmartZoom(newZoomRect);
                }

                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onMoveFinished(videoView);
                }
            }

            @Override
            public void onTouchCanceled() {
                if (mPinchToZoomActionListener != null) {
                    mPinchToZoomActionListener.onTouchCanceled();
                }
            }
        });
        mVideoContainer.setBusy(false);
        // The cap is read once here, so later changes to the camera's model id do not change it.
        mVideoContainer.setMaxZoom(getMaxZoomAllowed());

        // On a thread with no looper, myLooper returns null, so the handler falls back to the main
        // looper and always has a queue to post to.
        Looper loop = Looper.myLooper();
        if (loop == null) {
            loop = Looper.getMainLooper();
        }
        mSmartZoomUpdatesHandler = new Handler(loop);
    }

    /**
     * Edges are inclusive: a rect of exactly 0,0,1,1 (the full frame) passes.
     */
    private boolean isRectValid(RectF newZoomRect) {
        return newZoomRect.left >= 0 && newZoomRect.top >= 0
                && newZoomRect.right <= 1 && newZoomRect.bottom <= 1;
    }

    /**
     * The box reported at this moment defines the full frame. Its bottom-right corner becomes
     * maxWidth and maxHeight, so a report of 0,0 to 1920,1080 makes every later rect normalize
     * against 1920×1080.
     */
    public void checkAndInitSmartZoom() {
        if (!hasSmartZoom && mSmartZoom != null) {
            if (isSmartZoomEnabled()) {
                hasSmartZoom = true;
                maxWidth = mSmartZoom.getBottomRightX();
                maxHeight = mSmartZoom.getBottomRightY();
                if (mOnZoomListener != null) {
                    mOnZoomListener.onSmartZoomInitialized();
                }

                notifyZoomChanged();
            }
        }
    }

    /**
     * Exact string match on the model id chooses the 12x cap; any other id gets 8x.
     */
    private float getMaxZoomAllowed(){
        if(mCameraInfo.getModelId().equals("VMC5040")){
            return ULTRA_MAX_ZOOM;
        }
        return DEFAULT_MAX_ZOOM;
    }

    /**
     * The box is restored to the full frame and listeners are notified before hasSmartZoom is
     * cleared. The pending-send cancel runs even when smart zoom was never initialized.
     */
    public void reset() {
        if (hasSmartZoom) {
            mSmartZoom.setZoom(0, 0, maxWidth, maxHeight);
            notifyZoomChanged();
            isZoomInProgress = false;
            hasSmartZoom = false;
            currentStreamResolution = 0;
            mVideoContainer.setBusy(false);
        }
        mSmartZoomUpdatesHandler.removeCallbacksAndMessages(null);
    }

    public void setCurrentStreamingType(DeviceCapabilities.VideoStreamingType type) {
        // A repeated call with the same type returns early, so it does not wipe the zoom state.
        if (currentStreamingType == type) {
            return;
        }
        currentStreamingType = type;
        reset();
    }

    /**
     * @return copy of current zoom info.
     */
    public RectF getCurrentZoom() {
        // Divides pixel corners by the full-frame size. With max 1920×1080, the box 480,270 to
        // 1440,810 gives 0.25,0.25,0.75,0.75.
        return new RectF(mSmartZoom.getTopLeftX() / (float) maxWidth, mSmartZoom.getTopLeftY() / (float) maxHeight,
                mSmartZoom.getBottomRightX() / (float) maxWidth, mSmartZoom.getBottomRightY() / (float) maxHeight);
    }

    public int getMaxSmartZoomWidth() {
        return maxWidth;
    }

    public int getMaxSmartZoomHeight() {
        return maxHeight;
    }

    public boolean isZoomInProgress() {
        return isZoomInProgress;
    }

    public boolean isSmartZoomEnabled() {
        // All five checks must pass: proxy support, resolution in range, properties present, smart
        // tracking on, and a smart-zoom property present.
        return isSmartZoomSupported()
                && isCurrentResolutionSupported()
                && mCameraInfo.getPropertiesData() != null
                && mCameraInfo.getPropertiesData().getSmartTracking() == CameraInfo.SMART_TRACKING.on
                && mCameraInfo.getPropertiesData().getSmartZoom() != null;
    }

    /**
     * The range is inclusive at both ends. After reset the resolution is zero, so this fails
     * unless the minimum is zero or less, until new metadata arrives.
     */
    private boolean isCurrentResolutionSupported() {
        DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();
        if(deviceCapabilities == null || mCameraInfo.getDeviceCapabilities().getStreaming(currentStreamingType) == null){
            return false;
        }
        DeviceCapabilities.VideoStreamingSmartZoom cameraSmartZoom = mCameraInfo.getDeviceCapabilities().getStreaming(currentStreamingType).getSmartZoom();
        return cameraSmartZoom != null && currentStreamResolution <= cameraSmartZoom.getMaxResolution()
                && currentStreamResolution >= cameraSmartZoom.getMinResolution();
    }

    /**
     * True when the stored box differs from the full frame on any edge, meaning the camera is
     * actually zoomed.
     */
    public boolean shouldShowZoomLocation() {
        return isSmartZoomEnabled() &&
                (mSmartZoom.getTopLeftY() != 0
                        || mSmartZoom.getTopLeftX() != 0
                        || mSmartZoom.getBottomRightX() != maxWidth
                        || mSmartZoom.getBottomRightY() != maxHeight);
    }

    /**
     * Requires the parent device to act as a smart-zoom proxy and this camera's capability for the
     * current streaming type to report support; a missing parent or missing capabilities yields
     * false.
     */
    public boolean isSmartZoomSupported() {
        DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();
        if(mCameraInfo.getParent() != null && mCameraInfo.getParent().getDeviceCapabilities() != null && mCameraInfo.getParent().getDeviceCapabilities().isSmartZoomProxy() && deviceCapabilities != null){
            DeviceCapabilities.VideoStreaming videoStreaming = deviceCapabilities.getStreaming(currentStreamingType);
            if(videoStreaming != null) {
                DeviceCapabilities.VideoStreamingSmartZoom cameraSmartZoom = videoStreaming.getSmartZoom();
                return cameraSmartZoom != null && cameraSmartZoom.isSupported();
            }
        }
        return false;
    }

    public void setOnZoomListener(OnZoomListener zoomListener) {
        mOnZoomListener = zoomListener;
    }

    private int getMinSupportedResolution(){
        DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();
        if(deviceCapabilities == null || deviceCapabilities.getStreaming(currentStreamingType) == null || deviceCapabilities.getStreaming(currentStreamingType).getSmartZoom() == null){
            return Integer.MAX_VALUE;
        }
        return deviceCapabilities.getStreaming(currentStreamingType).getSmartZoom().getMinResolution();
    }

    private int getMaxSupportedResolution(){
        DeviceCapabilities deviceCapabilities = mCameraInfo.getDeviceCapabilities();
        if(deviceCapabilities == null || deviceCapabilities.getStreaming(currentStreamingType) == null || deviceCapabilities.getStreaming(currentStreamingType).getSmartZoom() == null){
            return Integer.MIN_VALUE;
        }
        return deviceCapabilities.getStreaming(currentStreamingType).getSmartZoom().getMaxResolution();
    }

    private void sendSmartZoom(RectF rect) {
        // Checked again here because the stream resolution can change between the gesture and this
        // call.
        if (!isCurrentResolutionSupported()) {
            return;
        }
        JSONObject cameraObject = new JSONObject();

        try {
            JSONObject smartZoom = getNewSmartZoomJSONObject(rect);
            // When the box matches the stored one, no "smartZoom" key is added, but the object is
            // still posted.
            if (smartZoom != null) {
                cameraObject.put("smartZoom", smartZoom);
            }

            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "updateZoomLocation: set zoom - " + cameraObject);
            }

            postDelayedSmartZoomUpdate(cameraObject);
        } catch (JSONException e) {
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.e(TAG, "smartZoom: updateZoomLocation: ", e);
            }
        }

    }

    /**
     * Cancels any pending send, then posts a new one. When it runs it marks the view busy until
     * the camera answers or new metadata arrives.
     */
    private void postDelayedSmartZoomUpdate(final JSONObject cameraObject) {
        mSmartZoomUpdatesHandler.removeCallbacksAndMessages(null);
        mSmartZoomUpdatesHandler.postDelayed(() -> {
            mVideoContainer.setBusy(true);
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "updateZoomLocation: send zoom - " + cameraObject);
            }

            HttpApi.getInstance().setCamera(cameraObject, mCameraInfo, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(final JSONObject jsonObject) {
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d(TAG, "parseJsonResponseObject: " + jsonObject);
                    }
                }

                @Override
                public void parseJsonResponseArray(final JSONArray jsonArray) {
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d(TAG, "parseJsonResponseObject: " + jsonArray);
                    }
                }

                @Override
                public void onHttpSSEFailed(boolean retry, int id, String metaData, String data) {
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.e(TAG, "onHttpSSEFailed: " + metaData);
                    }
                    // Failures go through onHttpFinished with success set to false, so they clear
                    // the busy state and end progress on the same path.
                    onHttpFinished(false, id, metaData);
                }

                @Override
                public void onHttpFinished(boolean success, int status, String data) {
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d(TAG, "parseJsonResponseObject: " + success);
                    }
                    // On success the view stays busy and progress stays true; onMetadataUpdated
                    // clears both once the camera reports the applied box.
                    if (success) {
                        notifyZoomProgress(true);
                    } else {
                        mVideoContainer.setBusy(false);
                        notifyZoomProgress(false);
                    }
                }
            });

        }, SEND_SMART_ZOOM_DELAY);
    }

    private JSONObject getNewSmartZoomJSONObject(RectF rect) {
        // Converts the normalized rect into pixel corners against the captured full-frame size.
        SmartZoom smartZoom = SmartZoom.createByRect(rect, maxWidth, maxHeight);
        int streamResolution = currentStreamResolution;
            // A box shorter than the stream height is replaced by a 16:9 box of that height,
            // centred on the rect. With a 1920×1080 frame, stream 720 and centre 0.9,0.5: centre
            // 1728,540 and width 1280 give 1088..2368, which is shifted to 640..1920, with top 180
            // and bottom 900.
            if (smartZoom.getBottomRightY() - smartZoom.getTopLeftY() < streamResolution) {
                int boxHeight = streamResolution;
                int boxWidth = boxHeight * 16 / 9;

                int centerX = (int) (rect.centerX() * maxWidth);
                int centerY = (int) (rect.centerY() * maxHeight);

                int left = centerX - boxWidth / 2;
                int top = centerY - boxHeight / 2;

                int right = centerX + boxWidth / 2;
                int bottom = centerY + boxHeight / 2;

                // Shifting moves both edges by the same amount, so the box keeps its size while
                // being pulled back inside the frame.
                if (left < 0) {
                    right = right - left;
                    left = 0;
                } else if (right > maxWidth) {
                    left = left - (right - maxWidth);
                    right = maxWidth;
                }

                if (top < 0) {
                    bottom = bottom - top;
                    top = 0;
                } else if (bottom > maxHeight) {
                    top = top - (bottom - maxHeight);
                    bottom = maxHeight;
                }

                smartZoom.setZoom(left, top, right, bottom);
            }

        // An unchanged box yields null, so the caller sends no new coordinates.
        if(smartZoom.sameAs(mSmartZoom)){
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "zoom values are same");
            }
            return null;
        }

        return smartZoom.getSmartZoomJson();
    }

    @Override
    public void onMetadataUpdated(Bundle metadata) {
        if (metadata != null) {
            // A missing key reads as -1, which the check below treats as an incomplete report.
            int zx = metadata.getInt("ZX", -1);
            int zy = metadata.getInt("ZY", -1);
            int zw = metadata.getInt("ZW", -1);
            int zh = metadata.getInt("ZH", -1);
            int rh = metadata.getInt("RH", -1);
            // -1 in any of those values mean metadata are invalid
            if (zx < 0 || zy < 0 || zw < 0 || zh < 0 || rh < 0) {
                if (FeatureAvailability.isLoggingEnabled()) {
                    Log.e(TAG, "onMetadataUpdated: metadata doesn't contains all info: " + metadata);
                }
                return;
            }

            // Stored before either branch, so the resolution check made during initialization
            // already sees the current stream height.
            currentStreamResolution = rh;
            if (hasSmartZoom) {
                // Metadata gives position and size; these become the corner form, so ZX 100 and ZW
                // 640 give left 100 and right 740.
                mSmartZoom.setZoom(zx, zy, zx + zw, zy + zh);
                mVideoContainer.setBusy(false);
                // keep already zoomed location
                mVideoContainer.updateVideoViewLocation(getCurrentZoom());

                // The camera has applied a box, so any send in flight is treated as finished.
                notifyZoomProgress(false);
                notifyZoomChanged();
            } else {
                // Until initialization succeeds, each report replaces the box and retries
                // enabling.
                mSmartZoom = new SmartZoom(zx, zy, zx + zw, zy + zh);
                checkAndInitSmartZoom();
            }
        }

    }

    private void notifyZoomChanged() {
        if (isSmartZoomEnabled() && mOnZoomListener != null) {
            mOnZoomListener.onZoomChanged(getCurrentZoom());
        }
    }

    /**
     * Records the flag before notifying, so isZoomInProgress already matches what the listener is
     * told.
     */
    final void notifyZoomProgress(boolean isZoomInProgress) {
        this.isZoomInProgress = isZoomInProgress;
        if (mOnZoomListener != null) {
            mOnZoomListener.onZoomProgress(isZoomInProgress);
        }
    }

    public interface OnZoomListener {
        void onSmartZoomInitialized();

        void onZoomProgress(boolean isZoomInProgress);

        void onZoomChanged(RectF newZoom);
    }
}
