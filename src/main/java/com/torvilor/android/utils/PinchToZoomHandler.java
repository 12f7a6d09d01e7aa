/*
 * Turns touch events on a view into a Matrix of zoom and pan, which subclasses apply through
 * onMatrixCalculated. A two-finger pinch scales the content between MIN_ZOOM and maxZoom. A
 * one-finger drag moves it, with edges clamped so the scaled content keeps covering the view. A
 * double tap, caught by the internal GestureDetector, toggles the zoom. All methods share the
 * mode, scaleFactor, prevScaleFactor, the content center and the scaled size, which
 * calculateMatrix both reads and updates.
 */
package com.torvilor.android.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Handler for pinch to zoom and pan events detection.
 * It is implemented as a touch listener on the view, so touch events are processed right upon the view.
 * A double tap toggles between the default zoom and a 2x zoom.
 */
public abstract class PinchToZoomHandler extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private final static int NONE = 0;
    private final static int PINCH = 1;
    private final static int MOVE = 2;
    /**
     * A second finger closer than this does not start a pinch, and a step with a spacing this
     * small is skipped, so the scale ratio is not taken from a near-zero distance.
     */
    private static final float MIN_PINCH_SPACING = 2f;
    private static float DEFAULT_MAX_ZOOM = 8;
    private static float MIN_ZOOM = 1f;
    private int mode = NONE;
    private float maxZoom = DEFAULT_MAX_ZOOM;
    private float scaleFactor = 1f;
    private PointF midPoint = new PointF();
    private PointF prevPoint = new PointF();
    private PointF downPoint = new PointF();
    private float scaledWidth, scaledHeight;
    /**
     * Center of the scaled content in view coordinates; pans shift it, and scale rebuilds derive
     * the translation from its offset to the view center.
     */
    private float centerX = -50000;
    private float centerY = -50000;
    private float oldDist;
    private GestureDetector mGestureDetector;

    private int click_count = 0;
    private boolean isPinchToZoomStarted = false;

    /**
     * Scale before the latest change. calculateMatrix stretches the center offset by scaleFactor /
     * prevScaleFactor, and a value above scaleFactor marks a zoom-out.
     */
    private float prevScaleFactor = 1f;

    private Matrix mMatrix = new Matrix();

    private View view;

    /**
     * When setListener is false, the owner must pass touch events to onPanZoomEvent itself.
     */
    public PinchToZoomHandler(View view, boolean setListener) {
        this.view = view;
        mGestureDetector = new GestureDetector(view.getContext(), this);
        mGestureDetector.setOnDoubleTapListener(this);
        if (view != null) {
            if (setListener) {
                this.view.setOnTouchListener(this);
            }
        }
    }

    private PinchToZoomEventListener mListener;

    public void setEventListener(PinchToZoomEventListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return onPanZoomEvent(event);
    }

    public boolean onPanZoomEvent(MotionEvent event) {

        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            oldDist = ViewUtils.spacing(event);
            if (oldDist > MIN_PINCH_SPACING) {
                ViewUtils.midPoint(midPoint, event);
                mode = PINCH;
            }
        }

        // When only one finger remains, the pinch ends and panning continues from that finger.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
            // If the lifted finger was index 0, the survivor is index 1, otherwise index 0. Its
            // position becomes prevPoint, so the next pan delta does not jump.
            final int remaining = event.getActionIndex() == 0 ? 1 : 0;
            prevPoint.x = event.getX(remaining);
            prevPoint.y = event.getY(remaining);
            mode = NONE;
        }

        // getAction equals ACTION_UP only when the last finger lifts. The listener hears of the
        // end only if a pinch or a pan actually happened.
        if ((event.getAction() == MotionEvent.ACTION_UP)) {
            if (mListener != null) {
                if (isPinchToZoomStarted || mode == MOVE)
                    mListener.onTouchEventFinished(isPinchToZoomStarted);
                isPinchToZoomStarted = false;
            }

            mode = NONE;
            prevPoint.x = 0;
            prevPoint.y = 0;

            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            prevPoint.x = event.getX();
            prevPoint.y = event.getY();
            downPoint.x = event.getX();
            downPoint.y = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            if (mode == PINCH) {
                if (mListener != null && !isPinchToZoomStarted) {
                    mListener.onTouchEventStarted(true);
                    isPinchToZoomStarted = true;
                }
                final float newDist = ViewUtils.spacing(event);
                if (newDist > MIN_PINCH_SPACING) {
                    // The scale changes step by step: a spacing going from 100 to 120 multiplies
                    // scaleFactor by 1.2, so 2.0 becomes 2.4. The result is then clamped, and
                    // oldDist becomes 120 for the next step.
                    final float pinchScale = newDist / oldDist;
                    prevScaleFactor = scaleFactor;
                    scaleFactor *= pinchScale;
                    if (scaleFactor < MIN_ZOOM) {
                        scaleFactor = MIN_ZOOM;
                    }
                    if (scaleFactor > maxZoom) {
                        scaleFactor = maxZoom;
                    }
                    oldDist = newDist;

                    calculateMatrix(true, true, 0, 0);

                    onScaleFactorChanged(scaleFactor);
                }

                return false;
            } else {
                final float dx = event.getX() - prevPoint.x;
                final float dy = event.getY() - prevPoint.y;
                mode = MOVE;

                // This start callback fires on every move event while the content is larger than
                // the view, not just once.
                if (scaledWidth > view.getWidth() || scaledHeight > view.getHeight()) {
                    if(mListener != null) {
                        mListener.onTouchEventStarted(false);
                    }
                }

                calculateMatrix(true, false, dx, dy);

                prevPoint.x = event.getX();
                prevPoint.y = event.getY();
            }
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mListener != null) {
                mListener.onTouchCanceled();
            }
            return false;
        }

        // Reached for ACTION_DOWN and pointer events. Returning true for the down event keeps the
        // view receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Any zoom above 1 resets to a centered 1x view; otherwise the content zooms to 2x around
        // the current center.
        if (scaleFactor > 1f) {
            resetZoomCoords();
        } else {
            prevScaleFactor = 1f;
            scaleFactor = 2f;
        }
        calculateMatrix(true, true, 0, 0);
        setScaleFactor(scaleFactor);
        onDoubleTap(scaleFactor);
        return true;
    }

    public void resetZoomCoords() {
        prevScaleFactor = 1f;
        scaleFactor = 1f;
        centerX = view.getWidth() / 2;
        centerY = view.getHeight() / 2;
        scaledWidth = (view.getWidth());
        scaledHeight = (view.getHeight());

        calculateMatrix(true, true, 0, 0);

        if (mListener != null) {
            mListener.onTouchEventFinished(true);
        }
    }

    /**
     * Maps the view bounds through the inverse matrix into content coordinates, then divides by
     * the view size. Example: a 200x100 view at scale 2 with no offset maps to 50,25,150,75, which
     * is returned as 0.25,0.25,0.75,0.75.
     */
    public RectF getVisibleRect() {
        final int width = view.getWidth();
        final int height = view.getHeight();
        RectF fromRect = new RectF(0, 0, width, height);
        Matrix invertMatrix = new Matrix();
        mMatrix.invert(invertMatrix);
        invertMatrix.mapRect(fromRect);

        fromRect.top /= height;
        fromRect.bottom /= height;
        fromRect.left /= width;
        fromRect.right /= width;

        return fromRect;
    }

    void calculateMatrix(boolean showImmediate, boolean needSetScale, float deltaX, float deltaY) {
        final int width = view.getWidth();
        final int height = view.getHeight();
        boolean doubleCalculate = false;
        // The matrix is rebuilt as a scale about the view center, plus a translation that
        // stretches the old center offset by the scale ratio. Example: width 200, centerX 120,
        // prevScaleFactor 1 and scaleFactor 2 give transX (120 - 100) * 2 = 40 and a new centerX
        // of 140.
        if (needSetScale) {
            mMatrix.reset();

            final float scaleCenterX = centerX;
            final float scaleCenterY = centerY;

            final float oldCenterX = width / 2f;
            final float oldCenterY = height / 2f;

            mMatrix.postScale(scaleFactor, scaleFactor, oldCenterX, oldCenterY);

            final float transX = (scaleCenterX - oldCenterX) * (scaleFactor / prevScaleFactor);
            final float transY = (scaleCenterY - oldCenterY) * (scaleFactor / prevScaleFactor);

            doubleCalculate = scaleFactor < prevScaleFactor;

            mMatrix.postTranslate(transX, transY);

            centerX = oldCenterX + transX;
            centerY = oldCenterY + transY;

            scaledWidth = (int) (width * scaleFactor);
            scaledHeight = (int) (height * scaleFactor);
        } else {
            // A pan appends its translation to the current matrix. leftCoord..bottomCoord are
            // where the content edges would sit after the delta.
            float transX, transY;
            final float newCenterX = centerX + deltaX;
            final float newCenterY = centerY + deltaY;
            transX = deltaX;
            transY = deltaY;
            final float leftCoord, rightCoord, topCoord, bottomCoord;

            leftCoord = newCenterX - scaledWidth / 2;
            rightCoord = newCenterX + scaledWidth / 2;
            topCoord = newCenterY - scaledHeight / 2;
            bottomCoord = newCenterY + scaledHeight / 2;

            // keep the scaled content covering the view while panning
            if (leftCoord > 0 && deltaX > 0) {
                // Example: width 200, scaledWidth 400, centerX 100 and deltaX 150 give leftCoord
                // 50. transX becomes 100, so the left edge stops at 0.
                transX = deltaX - leftCoord;
            } else if (rightCoord < width && deltaX < 0) {
                transX = deltaX + (width - rightCoord);
            }

            if (topCoord > 0 && deltaY > 0) {
                transY = deltaY - topCoord;
            } else if (bottomCoord < height && deltaY < 0) {
                transY = deltaY + (height - bottomCoord);
            }

            centerX += transX;
            centerY += transY;

            mMatrix.postTranslate(transX, transY);
        }
        onMatrixCalculated(showImmediate, mMatrix);
        // After a zoom-out, a +1 then -1 nudge runs the edge clamps in both directions. Any edge
        // left inside the view is pulled back to the border; otherwise the nudges cancel out.
        if (doubleCalculate) {
            calculateMatrix(true, false, 1, 1);
            calculateMatrix(true, false, -1, -1);
        }
    }

    public void setScaledWidth(float scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public void setScaledHeight(float scaledHeight) {
        this.scaledHeight = scaledHeight;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    /**
     * Rebuilds at the current scale and always runs the +1/-1 clamp pass, which calculateMatrix
     * runs on its own only after a zoom-out.
     */
    public void refreshZoom() {
        calculateMatrix(true, true, 0, 0);
        calculateMatrix(true, false, 1, 1);
        calculateMatrix(true, false, -1, -1);
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    public void setMatrix(Matrix matrix) {
        mMatrix = matrix;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Called after a double tap with the resulting scale, either 1 or 2.
     */
    public abstract void onDoubleTap(float scaleFactor);

    public abstract void onScaleFactorChanged(float newFactor);

    /**
     * Receives mMatrix itself, not a copy; every call in this class passes true for animate.
     */
    public abstract void onMatrixCalculated(boolean animate, Matrix matrix);

    public void setMaxZoom(float max) {
        this.maxZoom = max;
    }

    public static class ScaleWithTranslation {
        private float translationX;
        private float translationY;
        private float scale;

        public ScaleWithTranslation(float translationX, float translationY, float scale) {
            this.translationX = translationX;
            this.translationY = translationY;
            this.scale = scale;
        }

        public float getTranslationX() {
            return translationX;
        }

        public float getTranslationY() {
            return translationY;
        }

        public float getScale() {
            return scale;
        }
    }

    public ScaleWithTranslation getScaleWithTranslation() {
        // Gives the offset of the content center from the view center, together with the scale.
        // Example: a 200x100 view with its center at 140,50 and scale 2 gives 40, 0, 2.
        return new ScaleWithTranslation(centerX - view.getWidth() / 2, centerY - view.getHeight() / 2, scaleFactor);
    }

    public interface PinchToZoomEventListener {
        void onTouchEventStarted(boolean isPinchToZoom);   // isPinchToZoom=true pinch to zoom, if false then pan so scale didn't change

        /**
         * True when the finished gesture included a pinch; resetZoomCoords also reports true.
         */
        void onTouchEventFinished(boolean isPinchToZoom);

        void onTouchCanceled();
    }
}
