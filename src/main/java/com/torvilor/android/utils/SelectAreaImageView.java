/*
 * Shows a bitmap whose height is locked to the view width over an aspect ratio, darkens it, and
 * marks rectangular regions on it: one editable region drawn undimmed, plus read-only regions
 * drawn as translucent blocks. Regions arrive either as rectangles in a fixed 1280x720 space or as
 * ActivityZone objects with fractional corners; both are converted lazily into view pixels and
 * rebuilt whenever the view size changes. In edit mode, touch gestures drag the editable region,
 * resize it from a corner (optionally holding the aspect ratio), pinch-scale it, or reset it to
 * the full view on a double tap. When a finger lifts, the listener receives the region mapped back
 * into 1280x720 space. setZoom can also crop the displayed picture to a zoom rectangle.
 */
package com.torvilor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ImageView that holds bitmap - editable image
 */

public class SelectAreaImageView extends ImageView {
    public static final String TAG = "SelectAreaImageView";
    public static final String TAG_LOG = SelectAreaImageView.class.getCanonicalName();
    /**
     * Created with no looper argument, so it posts to the thread that builds the view. It only
     * runs the delayed click-count reset, and every pending callback is removed on finger-up and
     * on a corner press.
     */
    private final Handler touchEventsHandler = new Handler();
    /**
     * Bounds of the normalized coordinate space. getNormalizedRect and getSelectionCoords scale
     * between this space and view pixels, and the default aspect ratio is 1280/720, about 1.778.
     */
    public static final int MAX_X = 1280;
    public static final int MAX_Y = 720;
    /**
     * Length in dp of each corner tick drawn inward from a corner in edit mode. Like the next
     * three values, init converts it to pixels.
     */
    private static final int CORNER_RECT_HALF_WIDTH = 14;
    private static final int CORNER_STROKE_WIDTH = 4;
    /**
     * Half the side, in dp, of the square touch zone centred on each corner that starts a corner
     * drag.
     */
    private static final int CORNER_SELECTION_PADDING_AREA = 16;
    private static final int MAX_CLICK_DISTANCE = 15;
    /**
     * Smallest width and height in dp that corner drags and pinches may leave the editable region
     * at.
     */
    private static final int MIN_SELECTION_AREA_DIMENSION = 70;
    /**
     * getSelectedCorner returns one of these ids, or -1 when no corner zone was hit.
     */
    private static final int CORNER_TL = 1, CORNER_TR = 2, CORNER_BR = 3, CORNER_BL = 4;
    private static final double DEFAULT_ASPECT_RATIO = (double) MAX_X / (double) MAX_Y;
    private static final int MIN_LONG_CLICK_DURATION = 1200;
    /**
     * Double-tap window in milliseconds. A press inside the region posts the reset after half of
     * it (125 ms), and a quick release reposts it for the full 250 ms.
     */
    private static final int DOUBLE_TAP_DELAY = 250;
    /**
     * Size and margin in raw pixels, not dp. A region must exceed 50 px in both directions before
     * the icon is drawn.
     */
    private static final int EXCLAMATION_SIZE = 40;
    private static final int EXCLAMATION_MARGIN = 5;
    /**
     * Region whose crop of the bitmap fills the view when displayZoomedImage is set. When zooming
     * is off, it is also the frame that activity-zone fractions are mapped into.
     */
    SelectionArea zoomArea;
    /**
     * The single region that touch gestures change. It is kept apart from listAreas and is drawn
     * undimmed in every mode.
     */
    SelectionArea editableArea;
    private Paint borderPaint;
    private Paint borderPaint2;
    private Paint cornerPaint;
    private Paint darkenPaint;
    private Paint cornerLinePaint;
    private Bitmap mExclamationBitmap;
    private RectF mExclamationDestRect;

    private Paint mExclamationPaint;
    private Rect mExclamationSrcRect;
    private int corner_rect_half_width_pixels;
    private int corner_stroke_width_pixels;
    private int corner_selection_padding_area_pixels;
    private int min_selection_area_dimension_pixels;
    private boolean isMovingCorner;
    private Point prevCoords;
    private float pressedX, pressedY;
    private int click_count;
    private int selected_corner, selected_area;
    private BlockableScrollView parentScrollView;
    /**
     * Read by onMeasure to derive the height, and by the aspect-keeping resize code as the target
     * width/height ratio.
     */
    private double aspect_ratio = DEFAULT_ASPECT_RATIO;

    // Image rectangles
    private Rect mNormalized = new Rect(0, 0, MAX_X, MAX_Y);
    private boolean keepAspectRatio = false;
    private OnSelectionAreaChangedListener mSelectionAreaChangedListener;

    /**
     * Read-only regions. A copy-on-write list lets clearActivityZones remove entries while
     * iterating over it, and lets onDraw iterate over a snapshot.
     */
    private CopyOnWriteArrayList<SelectionArea> listAreas = new CopyOnWriteArrayList<>();

    private Point bitmapDimensions;
    private boolean isMoving;
    private boolean shouldDisplayExclamationMarks = false;

    private int stroke_width_pixels;
    /**
     * Border width in dp for region outlines. init converts it to stroke_width_pixels.
     */
    protected int stroke_width_dp = 2;
    /**
     * Opacity out of 255 of the black overlay that dims the whole picture.
     */
    protected int alpha = 120;

    /**
     * Set to PINCH when a second finger lands inside the editable region with enough spacing, and
     * cleared on lift, cancel or when a finger leaves the region.
     */
    int mode;
    /**
     * Finger spacing at the last applied pinch step. Each scale factor is taken relative to it, so
     * scaling accumulates step by step.
     */
    float oldDist;
    float oldSpacing;
    PointF midPoint = new PointF();
    static final int NONE = 0;
    static final int PINCH = 1;

    // The minimum distance (in pixels) between two fingers for a pinch event
    static final float MIN_PINCH_SPACING = 10f;
    /**
     * Reused on every draw to hold the bitmap-pixel rectangle behind the editable region.
     */
    Rect selectionBitmapRect = new Rect();
    /**
     * Cached crop of the bitmap under zoomArea. It is built on the first draw that needs it and
     * dropped by setImageBitmap and setZoom.
     */
    Bitmap zoomedBitmap;
    private boolean isEditMode = false;
    private boolean displayZoomedImage = false;
    /**
     * Decides whether finger-up reports the region to the listener. A press inside the region
     * clears it while a tap may still turn into a double tap, and the reset runnable sets it
     * again.
     */
    private boolean shouldNotifyAreaChanged = true;
    /**
     * Closes the double-tap window: the click count goes back to zero and the next finger-up
     * reports the region.
     */
    private final Runnable resetClickCountRunnable = () -> {
                click_count = 0;
                shouldNotifyAreaChanged = true;
            };

    public SelectAreaImageView(Context context) {
        super(context);
        init();
    }

    public SelectAreaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "Aspect ratio - " + aspect_ratio);
        init();
    }

    /**
     * Converts the dp constants to pixels with the current display density, then builds the paints
     * and loads the alert icon. The icon's full bounds are used as the source rectangle whenever
     * it is drawn.
     */
    private void init() {
        selected_area = -1;
        click_count = 0;
        prevCoords = new Point();
        corner_rect_half_width_pixels = getPixelsForDp(CORNER_RECT_HALF_WIDTH);
        corner_stroke_width_pixels = getPixelsForDp(CORNER_STROKE_WIDTH);
        corner_selection_padding_area_pixels = getPixelsForDp(CORNER_SELECTION_PADDING_AREA);
        min_selection_area_dimension_pixels = getPixelsForDp(MIN_SELECTION_AREA_DIMENSION);
        stroke_width_pixels = getPixelsForDp(stroke_width_dp);

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.arlo_green));
        borderPaint.setStrokeWidth(getPixelsForDp(stroke_width_dp));

        borderPaint2 = new Paint();
        borderPaint2.setColor(getResources().getColor(android.R.color.holo_orange_dark));
        borderPaint2.setStrokeWidth(getPixelsForDp(stroke_width_dp));

        cornerPaint = new Paint();
        cornerPaint.setColor(getResources().getColor(R.color.arlo_green));

        darkenPaint = new Paint();
        darkenPaint.setColor(getResources().getColor(android.R.color.black));
        darkenPaint.setAlpha(alpha);

        cornerLinePaint = new Paint();
        cornerLinePaint.setColor(getResources().getColor(R.color.arlo_green));
        cornerLinePaint.setStrokeWidth(corner_stroke_width_pixels);

        mExclamationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_alert);
        mExclamationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN with white keeps the icon's alpha shape but paints every visible pixel white.
        mExclamationPaint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN));
        mExclamationSrcRect = new Rect(0, 0, mExclamationBitmap.getWidth(), mExclamationBitmap.getHeight());
        mExclamationDestRect = new RectF();
        AppseeUtils.markViewAsSensitive(this);
    }

    /**
     * Needs a non-null bitmap, because its size is read here. The cached zoom crop is dropped so
     * the next draw crops the new picture, and the epsilons are recomputed from the current view
     * size.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmapDimensions = new Point(bm.getWidth(), bm.getHeight());
        zoomedBitmap = null;
        setEpsilons();
    }

    /**
     * Returns null when there is no drawable or when the drawable is not bitmap-backed.
     */
    private Bitmap getAttachedBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * A missing bitmap counts as recycled, so onDraw draws nothing at all instead of sampling from
     * an absent or recycled bitmap.
     */
    public boolean isRecycled() {
        Bitmap bitmap = getAttachedBitmap();
        if (bitmap == null) {
            return true;
        }
        return bitmap.isRecycled();
    }

    /**
     * Keeps an existing pixel rectangle. Only when it is null is the rectangle derived from the
     * stored normalized rect.
     */
    private void setZoomArea(SelectionArea zoomArea) {
        this.zoomArea = zoomArea;
        if (this.zoomArea != null && this.zoomArea.area == null) {
            this.zoomArea.area = getSelectionCoords(this.zoomArea.zoom);
        }
    }

    /**
     * When the area is missing, an activity zone takes priority over a normalized rect. Zone
     * conversion reads zoomArea, so the zoom area must already be in place for the result to land
     * inside it.
     */
    public void setEditableArea(SelectionArea editableArea) {
        this.editableArea = editableArea;
        if (this.editableArea != null && this.editableArea.area == null) {
            if(this.editableArea.zone != null){
                this.editableArea.area = getSelectionCoordsForActivityZone(this.editableArea.zone);
            } else {
                this.editableArea.area = getSelectionCoords(this.editableArea.zoom);
            }
        }
    }

    /**
     * Inserting at index 0 puts the newest region first, so it is drawn beneath the regions added
     * before it.
     */
    private void addSelectionArea(SelectionArea selectionArea) {
        listAreas.add(0, selectionArea);
        updateSelectionAreaIfNeeded(selectionArea);
    }

    /**
     * Draw order: the image via super; optionally the zoom crop stretched over the whole view; a
     * dark wash over everything; the editable region's slice of the bitmap redrawn undimmed; then
     * the borders.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(this.isRecycled()){
            return;
        }

        super.onDraw(canvas);

        Rect area;
        Rect oryginalArea;
        Paint areaBorderPaint;

        Bitmap bitmap = getAttachedBitmap();

        if(displayZoomedImage){ //Zoom in on selected area
            if(zoomArea != null) {
                if (zoomedBitmap == null){
                    // Maps the zoom region from view pixels to bitmap pixels by proportion. For
                    // example, a 1000 px wide view over a 2000 px bitmap turns left 250 into
                    // bitmap x 500.
                    Rect biarea = new Rect((int)(bitmap.getWidth() * ((float)zoomArea.area.left/getWidth())),
                            (int)(bitmap.getHeight() * ((float)zoomArea.area.top/getHeight())),
                            (int)(bitmap.getWidth() * ((float)zoomArea.area.right/getWidth())),
                            (int)(bitmap.getHeight() * ((float)zoomArea.area.bottom/getHeight())) );

                    // An empty crop is skipped, because Bitmap.createBitmap rejects zero width or
                    // height.
                    if(biarea.width() > 0 && biarea.height() > 0){
                        zoomedBitmap = Bitmap.createBitmap(bitmap, biarea.left, biarea.top, biarea.width(), biarea.height());
                    }
                }

                //Draw zoomed image if exists
                if(zoomedBitmap != null) {
                    // From here on the undimmed patch below is sampled from the crop, so it lines
                    // up with the zoomed picture rather than the original.
                    bitmap = zoomedBitmap;
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
                }
            }
        }
        canvas.drawPaint(darkenPaint);
        if (editableArea != null) {
            oryginalArea = editableArea.area;
            // Uses the same proportional mapping as the crop. Drawing this slice back into its own
            // view rectangle over the dark wash leaves the region looking undimmed.
            selectionBitmapRect.left = (int) (bitmap.getWidth() * ((float)oryginalArea.left/getWidth()));
            selectionBitmapRect.right = (int) (bitmap.getWidth() * ((float)oryginalArea.right/getWidth()));
            selectionBitmapRect.bottom = (int) (bitmap.getHeight() * ((float)oryginalArea.bottom/getHeight()));
            selectionBitmapRect.top = (int) (bitmap.getHeight() * ((float)oryginalArea.top/getHeight()));
            canvas.drawBitmap(bitmap, selectionBitmapRect, oryginalArea, null);
            area = oryginalArea;
            areaBorderPaint = editableArea.borderPaint;

            if(isEditMode) {
                areaBorderPaint.setStrokeWidth(stroke_width_pixels);
                // Eight points, taken in pairs, make four segments: top, right, bottom and left.
                // drawLines with a count of 16 floats draws all four.
                float[] ptsCornersBase = new float[]{
                        area.left, area.top,
                        area.right, area.top,
                        area.right, area.top,
                        area.right, area.bottom,
                        area.right, area.bottom,
                        area.left, area.bottom,
                        area.left, area.bottom,
                        area.left, area.top,
                };
                canvas.drawLines(ptsCornersBase, 0, 16, areaBorderPaint);

                // This changes the region's shared paint. The plain stroke width is set again at
                // the start of the next edit-mode draw.
                areaBorderPaint.setStrokeWidth(corner_stroke_width_pixels);
                // Two segments per corner, 32 floats in all. Each starts half a stroke beyond the
                // corner and runs corner_rect_half_width_pixels inward, so the two ticks at a
                // corner meet squarely.
                float[] ptsCornersLines = new float[]{
                        area.left - corner_stroke_width_pixels / 2, area.top, area.left + corner_rect_half_width_pixels, area.top,
                        area.right - corner_rect_half_width_pixels, area.top, area.right + corner_stroke_width_pixels / 2, area.top,

                        area.right, area.top - corner_stroke_width_pixels / 2, area.right, area.top + corner_rect_half_width_pixels,
                        area.right, area.bottom - corner_rect_half_width_pixels, area.right, area.bottom + corner_stroke_width_pixels / 2,

                        area.right + corner_stroke_width_pixels / 2, area.bottom, area.right - corner_rect_half_width_pixels, area.bottom,
                        area.left - corner_stroke_width_pixels / 2, area.bottom, area.left + corner_rect_half_width_pixels, area.bottom,

                        area.left, area.bottom + corner_stroke_width_pixels / 2, area.left, area.bottom - corner_rect_half_width_pixels,
                        area.left, area.top - corner_stroke_width_pixels / 2, area.left, area.top + corner_rect_half_width_pixels,
                };
                canvas.drawLines(ptsCornersLines, 0, 32, areaBorderPaint);
            }
        }

        // Read-only regions appear only outside edit mode. Their paints are created with the
        // default fill style, so drawRect fills each rectangle at alpha 153 (60%) instead of
        // outlining it.
        if(!isEditMode) {
            for (SelectionArea selectionArea : listAreas) {
                area = selectionArea.area;
                areaBorderPaint = selectionArea.borderPaint;
                areaBorderPaint.setStrokeWidth(stroke_width_pixels);
                areaBorderPaint.setAlpha(153);
                canvas.drawRect(area, areaBorderPaint);
                //draw bitmap
                if (shouldDisplayExclamationMarks) {
                    RectF exclamationDest = getExclamationDest(area);
                    if (exclamationDest != null) {
                        canvas.drawBitmap(mExclamationBitmap, mExclamationSrcRect, exclamationDest, mExclamationPaint);
                    }
                }
                areaBorderPaint.setAlpha(153);
            }
        }
    }

    /**
     * Centres a 40 px square inside the region, reusing one shared RectF. For example, a 200x100
     * region at the origin yields (80, 30, 120, 70). Returns null when the region is 50 px or less
     * in either direction.
     */
    private RectF getExclamationDest(Rect area) {
        RectF exclamationDest = null;
        if (area.width() > EXCLAMATION_SIZE + EXCLAMATION_MARGIN * 2 && area.height() > EXCLAMATION_SIZE + EXCLAMATION_MARGIN * 2) {
            float l = area.left + area.width() / 2f - EXCLAMATION_SIZE / 2f;
            float t = area.top + area.height() / 2f - EXCLAMATION_SIZE / 2f;
            exclamationDest = mExclamationDestRect;
            exclamationDest.set(l, t, l + EXCLAMATION_SIZE, t + EXCLAMATION_SIZE);
        }
        return exclamationDest;
    }

    /**
     * Ignores the height spec and padding. The height is the given width divided by aspect_ratio:
     * 1080 px wide at the default ratio gives (int) 607.5 = 607.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / aspect_ratio);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode, every event is consumed and ignored.
        if(!isEditMode) return true;

        // Only the first or second finger can start a pinch, and only when it lands inside the
        // editable region. Any later finger, or one landing outside, makes the view decline the
        // event.
        if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
            if(event.getActionIndex() <= 1){
                if(isTouchInSelectionArea(event, event.getActionIndex())){
                    oldDist = ViewUtils.spacing(event);
                    if (oldDist > MIN_PINCH_SPACING) {
                        ViewUtils.midPoint(midPoint, event);
                        mode = PINCH;
                    }
                } else {
                    mode = NONE;
                    return false;
                }
            } else {
                return false;
            }
        }
        // getAction() is compared unmasked below. For single-pointer events it equals the masked
        // action, while pointer-down events carrying an index match none of these branches and end
        // at the final return.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (parentScrollView != null)
                parentScrollView.setScrollable(true);

            // Cancels any pending reset, so the tap count below reflects only this release.
            touchEventsHandler.removeCallbacksAndMessages(null);

            // Tap flow: a release within 125 ms of pressing finds shouldNotifyAreaChanged false,
            // counts 1 and waits 250 ms without reporting. A second quick tap reaches 2, resets to
            // full view and reports. A press held past 125 ms has already been reset, so its
            // release reports at once.
            if (isTouchInSelectionArea(event, -1) && mode != PINCH) {
                click_count++;
                if (click_count == 1 && !shouldNotifyAreaChanged) {
                    touchEventsHandler.postDelayed(resetClickCountRunnable, DOUBLE_TAP_DELAY);
                } else if (click_count == 2) {
                    click_count = 0;
                    resetToFullSelection(selected_area);
                    shouldNotifyAreaChanged = true;
                }
            }

            isMoving = false;
            isMovingCorner = false;
            mode = NONE;

            // The listener gets the region in 1280x720 space, and the click count is cleared with
            // it.
            if (shouldNotifyAreaChanged && mSelectionAreaChangedListener != null) {
                click_count = 0;
                mSelectionAreaChangedListener.onSelectionAreaChanged(getNormalizedRect());
            }
            shouldNotifyAreaChanged = false;

            return false;
        }

        else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            isMoving = false;
            isMovingCorner = false;
            mode = NONE;
            if (parentScrollView != null)
                parentScrollView.setScrollable(true);
            if(mSelectionAreaChangedListener != null) {
                mSelectionAreaChangedListener.onSelectionAreaChanged(getNormalizedRect());
            }
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Both fingers must stay inside the region, or the pinch ends. A step applies only
            // when spacing changes by more than 5 px. For example, a spread from 200 to 220 scales
            // by 1.1, and 220 becomes the new baseline.
            if (mode == PINCH) {
                if(isTouchInSelectionArea(event, 0) && isTouchInSelectionArea(event, 1)){
                    float newDist = ViewUtils.spacing(event);
                    if (newDist > MIN_PINCH_SPACING && Math.abs(oldDist - newDist) > 5f) {
                        float pinchScale = newDist / oldDist;
                        oldDist = newDist;
                        this.setAreaOnPinch(editableArea, pinchScale);
                    }
                    return false;
                } else {
                    mode = NONE;
                    return false;
                }
            } else if (isMoving) {
                // prevCoords advances only when a move is applied. A blocked drag therefore keeps
                // growing its offset from the last accepted point until that offset fits.
                if (setOffsets(editableArea, event)) {
                    this.invalidate();
                    prevCoords.x = (int) event.getX();
                    prevCoords.y = (int) event.getY();
                }
                return true;
            } else if (isMovingCorner) {
                boolean refresh;
                if (keepAspectRatio) {
                    refresh = setOffsetsCausedByCornerMovingKeepAR(editableArea, event, selected_corner);
                } else {
                    refresh = setOffsetsCausedByCornerMoving(editableArea, event, selected_corner);
                }
                if (refresh) {
                    this.invalidate();
                    prevCoords.x = (int) event.getX();
                    prevCoords.y = (int) event.getY();
                }
            }
        }
        // Corner zones are tested before the inside test. A press near a corner resizes even when
        // it also falls inside the region.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            selected_corner = getSelectedCorner(event);
            if (selected_corner != -1) {
                prevCoords.x = (int) event.getX();
                prevCoords.y = (int) event.getY();
                isMovingCorner = true;
                if (parentScrollView != null)
                    parentScrollView.setScrollable(false);
                touchEventsHandler.removeCallbacksAndMessages(null);
                // Running the reset now clears the click count and sets shouldNotifyAreaChanged,
                // so lifting after a corner drag always reports.
                resetClickCountRunnable.run();
                return true;
            }

            if (isTouchInSelectionArea(event, -1)) {
                shouldNotifyAreaChanged = false;
                touchEventsHandler.postDelayed(resetClickCountRunnable, DOUBLE_TAP_DELAY / 2);
                Rect area = editableArea.area;
                prevCoords.x = (int) event.getX();
                prevCoords.y = (int) event.getY();
                isMoving = true;
                pressedX = event.getX();
                pressedY = event.getY();
                // The parent scroller is blocked only when the region is smaller than the view in
                // some direction. A region covering the whole view leaves the page scrollable.
                if (area != null && (area.width() < this.getWidth() || area.height() < this.getHeight())) {
                    if (parentScrollView != null) parentScrollView.setScrollable(false);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * editableArea itself is dereferenced, and only its area is null-checked. Index -1 uses the
     * primary pointer's coordinates. The comparisons are strict, so a touch exactly on an edge
     * counts as outside.
     */
    private boolean isTouchInSelectionArea(MotionEvent event, int index) {
        if(event == null) {
            Log.e(TAG_LOG, "--Null Event passed to isTouchInSelectionArea");
            return false;
        }
        Rect sourceRect = editableArea.area;
        if(sourceRect == null) {
            Log.e(TAG_LOG, "--Null Source Rectangle passed to isTouchInSelectionArea");
            return false;
        }

        if(index > -1) {
            if (sourceRect.left < event.getX(index) && event.getX(index) < sourceRect.right &&
                    sourceRect.top < event.getY(index) && event.getY(index) < sourceRect.bottom) {
                return true;
            }
        } else {
            if (sourceRect.left < event.getX() && event.getX() < sourceRect.right &&
                    sourceRect.top < event.getY() && event.getY() < sourceRect.bottom) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scales about the centre and rejects the whole step if any side would leave the view or
     * shrink below the minimum. For example, a 400x225 region with scale 1.1 grows by 40 x 22.5.
     * The int compound assignments truncate, so top 100 becomes 88 and bottom 325 becomes 336.
     */
    private void setAreaOnPinch(SelectionArea sArea, float pinchScale) {
        Rect rect = sArea.area;
        double widthChange = rect.width() * (pinchScale - 1.0);
        double heightChange = rect.height() * (pinchScale - 1.0);
        if (keepAspectRatio) {
            // In aspect mode the width change is derived from the height change, so both sides
            // grow in the target ratio.
            widthChange = heightChange * aspect_ratio;
        }
        if ((rect.left - widthChange / 2) < 0 || (rect.right + widthChange / 2) > getWidth()) {
            return;
        }
        if ((rect.width() + widthChange) < min_selection_area_dimension_pixels) {
            return;
        }

        if ((rect.top - heightChange / 2) < 0 || (rect.bottom + heightChange / 2) > getHeight()) {
            return;
        }

        if ((rect.height() + heightChange) < min_selection_area_dimension_pixels) {
            return;
        }

            rect.left -= widthChange / 2;
            rect.right += widthChange / 2;

            rect.top -= heightChange / 2;
            rect.bottom += heightChange / 2;

        this.invalidate();
    }

    /**
     * Moves the whole rectangle by the finger's offset from prevCoords, one axis at a time. For
     * example, left 10 with xDiff -20 would cross the left edge: if the vertical move fits, only
     * that is applied. If neither axis fits, nothing moves and false is returned.
     */
    private boolean setOffsets(SelectionArea area, MotionEvent event) {
        int xDiff, yDiff;

        Rect selectedRect = area.area;

        xDiff = (int) event.getX() - prevCoords.x;
        boolean exceedsEdge = selectedRect != null
                && (selectedRect.left + xDiff < 0 || selectedRect.right + xDiff > getWidth());

        yDiff = (int) event.getY() - prevCoords.y;
        if ((selectedRect.top + yDiff >= 0) && (selectedRect.bottom + yDiff <= getHeight())) {
            // Only the horizontal move would leave the view, keep the vertical one
            if (exceedsEdge) xDiff = 0;
        } else {
            // Both directions would leave the view
            if (exceedsEdge) return false;
            yDiff = 0;
        }

        selectedRect.left = selectedRect.left + xDiff;
        selectedRect.right = selectedRect.right + xDiff;
        selectedRect.top = selectedRect.top + yDiff;
        selectedRect.bottom = selectedRect.bottom + yDiff;
        return true;
    }

    /**
     * Moves only the two edges meeting at the dragged corner, in two passes. First, any axis where
     * the finger is closer than the minimum to the opposite edge is frozen. Then any axis that
     * would cross the view border is frozen. The step is dropped when both axes are frozen in the
     * same pass.
     */
    private boolean setOffsetsCausedByCornerMoving(SelectionArea area, MotionEvent event, int cornerID) {
        int xDiff = 0, yDiff = 0;
        boolean xEdge, yEdge;

        Rect selectedRect = area.area;

        xDiff = (int) event.getX() - prevCoords.x;
        yDiff = (int) event.getY() - prevCoords.y;

        switch (cornerID) {
            case CORNER_TL:
            {
                 // The minimum is measured from the finger, not from the moved edge. For example,
                 // right 500 with the finger at x 450 and a 70 px minimum gives 50 < 70, so left
                 // stays put.
                 xEdge = selectedRect.right - event.getX() < min_selection_area_dimension_pixels;
                 yEdge = selectedRect.bottom - event.getY() < min_selection_area_dimension_pixels;
                if (yEdge) {
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                } else if (xEdge) {
                    xDiff = 0;
                }

                xEdge = selectedRect.left + xDiff < 0;
                yEdge = selectedRect.top + yDiff < 0;
                if (yEdge){
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                } else if (xEdge) {
                    xDiff = 0;
                }

                selectedRect.left += xDiff;
                selectedRect.top += yDiff;
                break;
            }
            case CORNER_TR:
            {
                xEdge = event.getX() - selectedRect.left < min_selection_area_dimension_pixels;
                yEdge = selectedRect.bottom - event.getY() < min_selection_area_dimension_pixels;
                if (yEdge){
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                } else if (xEdge) {
                    xDiff = 0;
                }

                xEdge = selectedRect.right + xDiff > getWidth();
                yEdge = selectedRect.top + yDiff < 0;
                if (yEdge){
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                } else if (xEdge) {
                    xDiff = 0;
                }

                selectedRect.right += xDiff;
                selectedRect.top += yDiff;
                break;
            }
            case CORNER_BR:
            {
                xEdge = event.getX() - selectedRect.left < min_selection_area_dimension_pixels;
                yEdge = event.getY() - selectedRect.top < min_selection_area_dimension_pixels;
                if (yEdge){
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                } else if (xEdge) {
                    xDiff = 0;
                }

                xEdge = selectedRect.right + xDiff > getWidth();
                yEdge = selectedRect.bottom + yDiff > getHeight();
                if (yEdge){
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                }else if (xEdge) {
                    xDiff = 0;
                }

                selectedRect.right += xDiff;
                selectedRect.bottom += yDiff;
                break;
            }
            case CORNER_BL:
            {
                xEdge = selectedRect.right - event.getX() < min_selection_area_dimension_pixels;
                yEdge = event.getY() - selectedRect.top < min_selection_area_dimension_pixels;
                if (yEdge){
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                } else if (xEdge) {
                    xDiff = 0;
                }

                xEdge = selectedRect.left + xDiff < 0;
                yEdge = selectedRect.bottom + yDiff > getHeight();
                if (yEdge){
                    if (xEdge) {
                        return false;
                    }
                    yDiff = 0;
                }else if (xEdge) {
                    xDiff = 0;
                }

                selectedRect.left += xDiff;
                selectedRect.bottom += yDiff;
                break;
            }
        }
        return true;
    }

    /**
     * The larger of the two finger offsets drives the step, and the other is derived through the
     * aspect ratio. Unlike the free resize, any failed size or border check drops the whole step,
     * and the result is then nudged back to the exact ratio.
     */
    private boolean setOffsetsCausedByCornerMovingKeepAR(SelectionArea area, MotionEvent event, int cornerID) {
        int xDiff, yDiff;
        Rect selectedRect = area.area;

        xDiff = (int) event.getX() - prevCoords.x;
        yDiff = (int) event.getY() - prevCoords.y;

        switch (cornerID) {
            case CORNER_TL:
                if(keepAspectRatio) {
                    // For the top-left corner both offsets share a sign, so moving up-left grows
                    // both sides. For example, at 16:9 an offset of (-32, -5) becomes (-32,
                    // (int)(-32 x 0.5625) = -18).
                    int greaterC = Math.abs(xDiff) >= Math.abs(yDiff) ? xDiff : yDiff;
                    if (Math.abs(xDiff) >= Math.abs(yDiff)) {
                        yDiff = (int)(greaterC * (1 / aspect_ratio));
                        if(xDiff > 0 )
                            yDiff = Math.abs(yDiff);
                        else
                            yDiff = -Math.abs(yDiff);
                        xDiff = greaterC;
                    } else {
                        xDiff = (int)(greaterC * aspect_ratio);
                        if(yDiff > 0)
                            xDiff = Math.abs(xDiff);
                        else
                            xDiff = -Math.abs(xDiff);
                        yDiff = greaterC;
                    }
                }

                if (selectedRect.right - event.getX() < min_selection_area_dimension_pixels){
                    return false;
                }

                if (selectedRect.bottom - event.getY() < min_selection_area_dimension_pixels){
                    return false;
                }

                if (selectedRect.left + xDiff < 0){
                    return false;
                }

                if (selectedRect.top + yDiff < 0){
                    return false;
                }

                selectedRect.left += xDiff;
                selectedRect.top += yDiff;
                break;
            case CORNER_TR:
                if(keepAspectRatio) {
                    // For the top-right corner the signs are opposite: moving right raises the top
                    // edge, so the corner travels along its own diagonal.
                    int greaterC = Math.abs(xDiff) >= Math.abs(yDiff) ? xDiff : yDiff;
                    if (Math.abs(xDiff) >= Math.abs(yDiff)) {
                        yDiff = (int)(greaterC * (1 / aspect_ratio));
                        if(xDiff > 0 )
                            yDiff = -Math.abs(yDiff);
                        else
                            yDiff = Math.abs(yDiff);
                        xDiff = greaterC;
                    } else {
                        xDiff = (int)(greaterC * aspect_ratio);
                        if(yDiff > 0)
                            xDiff = -Math.abs(xDiff);
                        else
                            xDiff = Math.abs(xDiff);
                        yDiff = greaterC;
                    }
                }
                if (event.getX() - selectedRect.left < min_selection_area_dimension_pixels){
                    return false;
                }

                if (selectedRect.bottom - event.getY() < min_selection_area_dimension_pixels){
                    return false;
                }

                if (selectedRect.right + xDiff > getWidth()){
                    return false;
                }

                if (selectedRect.top + yDiff < 0){
                    return false;
                }

                selectedRect.right += xDiff;
                selectedRect.top += yDiff;
                break;
            case CORNER_BR:
                if(keepAspectRatio) {
                    // For the bottom-right corner, multiplying the driving offset keeps its sign,
                    // so both offsets already point the same way and need no correction.
                    int greaterC = Math.abs(xDiff) >= Math.abs(yDiff) ? xDiff : yDiff;
                    if (Math.abs(xDiff) >= Math.abs(yDiff)) {
                        yDiff = (int)(greaterC * (1 / aspect_ratio));
                        xDiff = greaterC;
                    } else {
                        xDiff = (int)(greaterC * aspect_ratio);
                        yDiff = greaterC;
                    }
                }
                // Here the minimum is checked against the resulting size rather than the finger
                // position.
                if (selectedRect.width() + xDiff < min_selection_area_dimension_pixels){
                    return false;
                }

                if (selectedRect.height() + yDiff < min_selection_area_dimension_pixels){
                    return false;
                }

                if (selectedRect.right + xDiff > getWidth()){
                    return false;
                }

                if (selectedRect.bottom + yDiff > getHeight()){
                    return false;
                }

                selectedRect.right += xDiff;
                selectedRect.bottom += yDiff;
                break;
            case CORNER_BL:
                if(keepAspectRatio) {
                    int greaterC = Math.abs(xDiff) >= Math.abs(yDiff) ? xDiff : yDiff;
                    if (Math.abs(xDiff) >= Math.abs(yDiff)) {
                        yDiff = (int)(greaterC * (1 / aspect_ratio));
                        if(xDiff > 0 )
                            yDiff = -Math.abs(yDiff);
                        else
                            yDiff = Math.abs(yDiff);
                        xDiff = greaterC;
                    } else {
                        xDiff = (int)(greaterC * aspect_ratio);
                        if(yDiff > 0)
                            xDiff = -Math.abs(xDiff);
                        else
                            xDiff = Math.abs(xDiff);
                        yDiff = greaterC;
                    }
                }
                if (selectedRect.right - event.getX() < min_selection_area_dimension_pixels){
                    return false;
                }

                if (event.getY() - selectedRect.top < min_selection_area_dimension_pixels){
                    return false;
                }

                if (selectedRect.left + xDiff < 0){
                    return false;
                }

                if (selectedRect.bottom + yDiff > getHeight()){
                    return false;
                }

                selectedRect.left += xDiff;
                selectedRect.bottom += yDiff;
                break;
        }

        approximateAreaToAR(editableArea, cornerID);
        return true;
    }

    /**
     * Boxed tolerances set by setEpsilons. approximateAreaToAR compares the ratio error against
     * epsilonX.
     */
    private Float epsilonX, epsilonY;

    /**
     * The truncated offsets leave the ratio slightly off. xDiff is the width change that restores
     * the target ratio at the current height, and yDiff is the height change that restores it at
     * the current width. For example, 320x200 aiming at 1.7778 gets xDiff (int) 35.56 = 35, giving
     * 355x200, a ratio of 1.775.
     */
    private void approximateAreaToAR(SelectionArea area, int cornerID) {
        Rect rect = area.area;
        float currentAR = (float)rect.width() / rect.height();

        if(Math.abs(aspect_ratio - currentAR) > epsilonX) {
            int xDiff = (int) (rect.height() * (aspect_ratio - currentAR));
            int yDiff = (int) (rect.width() * (1.0 / aspect_ratio - 1.0 / currentAR));
            switch (cornerID) {
                case CORNER_TL:
                    // The edges are tried in a fixed order per corner, starting with the dragged
                    // corner's own edges. Only the first edge that stays inside the view is
                    // adjusted. When none fits, the region falls back to the full view, which also
                    // redraws.
                    if(rect.left - xDiff >= 0) {
                        rect.left -= xDiff;
                    } else if(rect.top - yDiff >= 0) {
                        rect.top -= yDiff;
                    } else if(rect.right + xDiff <= getWidth()) {
                        rect.right += xDiff;
                    } else if(rect.bottom + yDiff <= getHeight()) {
                        rect.bottom += yDiff;
                    } else {
                        resetToFullSelection(selected_area);
                        return;
                    }
                    break;
                case CORNER_TR:
                    if(rect.right + xDiff <= getWidth()) {
                        rect.right += xDiff;
                    } else if(rect.top - yDiff >= 0) {
                        rect.top -= yDiff;
                    } else if(rect.left - xDiff >= 0) {
                        rect.left -= xDiff;
                    } else if(rect.bottom + yDiff <= getHeight()) {
                        rect.bottom += yDiff;
                    } else {
                        resetToFullSelection(selected_area);
                        return;
                    }
                    break;
                case CORNER_BR:
                    if(rect.right + xDiff <= getWidth()) {
                        rect.right += xDiff;
                    } else if(rect.bottom + yDiff <= getHeight()) {
                        rect.bottom += yDiff;
                    } else if(rect.left - xDiff >= 0) {
                        rect.left -= xDiff;
                    } else if(rect.top - yDiff >= 0) {
                        rect.top -= yDiff;
                    } else {
                        resetToFullSelection(selected_area);
                        return;
                    }
                    break;
                case CORNER_BL:
                    if(rect.left - xDiff >= 0) {
                        rect.left -= xDiff;
                    } else if(rect.bottom + yDiff <= getHeight()) {
                        rect.bottom += yDiff;
                    } else if(rect.right + xDiff <= getWidth()) {
                        rect.right += xDiff;
                    } else if(rect.top - yDiff >= 0){
                        rect.top -= yDiff;
                    } else {
                        resetToFullSelection(selected_area);
                        return;
                    }
                    break;
            }
        }
        this.invalidate();
    }

    /**
     * Each corner has a square hit zone of twice the padding. They are tested in the order
     * bottom-right, bottom-left, top-left, top-right, and that order decides which corner wins
     * when zones overlap on a small region.
     */
    private int getSelectedCorner(MotionEvent event) {
        int result = -1;
        Rect sourceRect = editableArea.area;
        if(sourceRect == null) return -1;

        if (sourceRect.right - corner_selection_padding_area_pixels < event.getX() && event.getX() < sourceRect.right + corner_selection_padding_area_pixels &&
                sourceRect.bottom - corner_selection_padding_area_pixels < event.getY() && event.getY() < sourceRect.bottom + corner_selection_padding_area_pixels) {
            result = CORNER_BR;
        }else if (sourceRect.left - corner_selection_padding_area_pixels < event.getX() && event.getX() < sourceRect.left + corner_selection_padding_area_pixels &&
                sourceRect.bottom - corner_selection_padding_area_pixels < event.getY() && event.getY() < sourceRect.bottom + corner_selection_padding_area_pixels) {
            result = CORNER_BL;
        }else if (sourceRect.left - corner_selection_padding_area_pixels < event.getX() && event.getX() < sourceRect.left + corner_selection_padding_area_pixels &&
                sourceRect.top - corner_selection_padding_area_pixels < event.getY() && event.getY() < sourceRect.top + corner_selection_padding_area_pixels) {
            result = CORNER_TL;
        }else if (sourceRect.right - corner_selection_padding_area_pixels < event.getX() && event.getX() < sourceRect.right + corner_selection_padding_area_pixels &&
                sourceRect.top - corner_selection_padding_area_pixels < event.getY() && event.getY() < sourceRect.top + corner_selection_padding_area_pixels) {
            result = CORNER_TR;
        }

        return result;
    }

    /**
     * Returns the live rectangle, so changing it moves the selection directly.
     */
    public Rect getSelectionRect(){
        return editableArea.area;
    }

    /**
     * Scales view pixels up to 1280x720 and clamps right and bottom to the space. For example, a
     * 1080-wide view gives a factor of about 1.185, so right 540 becomes 640. With no editable
     * region, the same full-space instance is returned each time.
     */
    public Rect getNormalizedRect(){
        Rect rect = editableArea != null ? editableArea.area : null;
        if (rect == null) {
            return mNormalized;
        }

        Rect normalizedRect = new Rect();
        double widthFactor = MAX_X / (double) getWidth();
        double heightFactor = MAX_Y / (double) getHeight();

        normalizedRect.left = (int) (rect.left * widthFactor);
        normalizedRect.right = Math.min((int) (rect.right * widthFactor), MAX_X);
        normalizedRect.top = (int) (rect.top * heightFactor);
        normalizedRect.bottom = Math.min((int)(rect.bottom * heightFactor), MAX_Y);
        Log.d(TAG_LOG, "Get Normalized area: "+"left:" + normalizedRect.left + " top:" + normalizedRect.top + " right:" + normalizedRect.right  + " bottom:" + normalizedRect.bottom);

        return normalizedRect;
    }

    /**
     * Corners are expressed as fractions of the whole view. The id, name and colour come from the
     * zone already attached to the editable region, which must be present. Outside edit mode the
     * result is null.
     */
    public ActivityZone getActivityZone(){
        if(isEditMode){
            Rect area = editableArea.area;
            PointF topLeft = new PointF(area.left/(float)getWidth(), area.top/(float)getHeight());
            PointF topRight  = new PointF(area.right/(float)getWidth(), area.top/(float)getHeight());
            PointF bottomRight  = new PointF(area.right/(float)getWidth(),area.bottom/(float)getHeight());
            PointF bottomLeft  = new PointF(area.left/(float)getWidth(),area.bottom/(float)getHeight());

            ActivityZone zone = new ActivityZone(topLeft, topRight, bottomRight, bottomLeft, editableArea.zone.getId(), null);
            zone.setName(editableArea.zone.getName());
            zone.setColor(editableArea.zone.getColor());
            return zone;
        }

        Log.e(TAG_LOG, "Activity zone available only in edit mode");
        return null;
    }

    /**
     * Truncates toward zero. For example, at density 2.625, 14 dp gives 36.75, which becomes 36
     * px.
     */
    private int getPixelsForDp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setParentScrollView(BlockableScrollView scrollView) {
        parentScrollView = scrollView;
    }

    /**
     * A null zone only triggers a redraw. A read-only zone renumbers every listed region's order
     * to match its list position, and that order is what compareTo uses.
     */
    public void addActivityZone(ActivityZone activityZone, boolean isEditable) {
        if(activityZone == null) {
            postInvalidate();
            return;
        }

        SelectionArea selectionArea = new SelectionArea();
        selectionArea.zone = activityZone;
        selectionArea.order = 0;
        Paint areaBorderPaint = new Paint();
        areaBorderPaint.setColor(activityZone.getColor());
        selectionArea.borderPaint = areaBorderPaint;
        if(isEditable) {
            setEditableArea(selectionArea);
        } else {
            addSelectionArea(selectionArea);
            int i = 0;
            for (SelectionArea sArea : listAreas) {
                sArea.order = i++;
            }
        }

        postInvalidate();
    }

    /**
     * Only zone-backed regions are removed, and regions added from normalized rectangles stay. The
     * copy-on-write list makes removal inside this loop valid.
     */
    public void clearActivityZones() {
        for (SelectionArea sArea : listAreas) {
            if(sArea.zone != null) {
                listAreas.remove(sArea);
                if(sArea.equals(editableArea)){
                    setEditableArea(null);
                }
            }
        }
        postInvalidate();
    }

    /**
     * rect is in the 1280x720 space, and colorResId is a colour resource id.
     */
    public void addNormalized(Rect rect, int colorResId, boolean isEditable) {
        // The rectangle is kept by reference as the normalized source. Its pixel form is computed
        // from the current size, which is zero before layout, and onSizeChanged rebuilds it later.
        SelectionArea selectionArea = new SelectionArea();
        selectionArea.zoom = rect;
        selectionArea.order = 0;
        listAreas.size();
        Paint areaBorderPaint = new Paint();
        areaBorderPaint.setColor(getResources().getColor(colorResId));
        selectionArea.borderPaint = areaBorderPaint;
        if(isEditable) {
            setEditableArea(selectionArea);
        } else {
            addSelectionArea(selectionArea);
            int i = 0;
            for (SelectionArea sArea : listAreas) {
                sArea.order = i++;
            }
        }

        postInvalidate();
    }

    /**
     * The new region always becomes the zoom area, and also the editable one when requested. The
     * cached crop is dropped so the next draw re-crops for the new rectangle.
     */
    public void setZoom(Rect rect, boolean isEditable, boolean showZoomedImage) {
        SelectionArea selectionArea = new SelectionArea();
        selectionArea.zoom = rect;
        selectionArea.order = 0;
        Paint areaBorderPaint = new Paint();
        areaBorderPaint.setColor(getResources().getColor(R.color.arlo_green));
        selectionArea.borderPaint = areaBorderPaint;
        if(isEditable) {
            setEditableArea(selectionArea);
        }
        setZoomArea(selectionArea);
        displayZoomedImage = showZoomedImage;
        zoomedBitmap = null;
        postInvalidate();
    }


    /**
     * Only the pixel rectangle is replaced, and there is no redraw. editableArea.zoom keeps its
     * earlier value, so a later size change rebuilds the region from that earlier rectangle.
     */
    public void updateSelectionCoords(Rect rect){
        if(rect != null && editableArea != null)
            editableArea.area = getSelectionCoords(rect);

    }

    /**
     * Scales from 1280x720 down to the view and clamps right and bottom to its size. For example,
     * in a 1080x607 view, (640, 360, 1280, 720) becomes (540, 303, 1080, 607), since 360 x 0.8431
     * = 303.5 truncates to 303.
     */
    private Rect getSelectionCoords(Rect rect){
        double widthFactor = getWidth() / (double) MAX_X;
        double heightFactor = getHeight() / (double) MAX_Y;

        Rect selectionRect = new Rect();
        selectionRect.left = (int) (rect.left * widthFactor);
        selectionRect.top = (int) (rect.top * heightFactor);
        selectionRect.right = Math.min((int) (rect.right * widthFactor), getWidth());
        selectionRect.bottom = Math.min((int) (rect.bottom * heightFactor), getHeight());
        Log.d(TAG_LOG, "Normalized area: "+"left:" + rect.left + " top:" + rect.top + " right:" + rect.right  + " bottom:" + rect.bottom);
        Log.d(TAG_LOG, "Set Selected area: "+"left:" + selectionRect.left + " top:" + selectionRect.top + " right:" + selectionRect.right  + " bottom:" + selectionRect.bottom);

        return selectionRect;
    }

    /**
     * Treats the zone as axis-aligned: left and top come from the top-left corner, right from the
     * top-right x and bottom from the bottom-right y. When a zoom area exists and the crop is not
     * shown, fractions are taken within it. For example, zoom (100, 50, 500, 275) with top-left
     * (0.5, 0.2) gives left 300 and top 95.
     */
    private Rect getSelectionCoordsForActivityZone(ActivityZone activityZone){
        Rect rect = new Rect();

        if(!displayZoomedImage && zoomArea != null){
            Rect zoomRect = zoomArea.area;
            int zoomWidth = zoomRect.width();
            int zoomHeight = zoomRect.height();
            rect.left =  zoomRect.left + (int)(zoomWidth * activityZone.getTopLeft().x);
            rect.top =  zoomRect.top + (int)(zoomHeight * activityZone.getTopLeft().y);
            rect.right =  zoomRect.left + (int)(zoomWidth * activityZone.getTopRight().x);
            rect.bottom =  zoomRect.top + (int)(zoomHeight * activityZone.getBottomRight().y);
        } else {
            rect.left = (int)(getWidth() * activityZone.getTopLeft().x);
            rect.top = (int)(getHeight() * activityZone.getTopLeft().y);
            rect.right = (int)(getWidth() * activityZone.getTopRight().x);
            rect.bottom = (int)(getHeight() * activityZone.getBottomRight().y);
        }
        return rect;
    }

    public boolean isKeepingAspectRatio() {
        return keepAspectRatio;
    }

	public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
	}

    /**
     * Sets the editable region to the whole view by converting the full 1280x720 rectangle, and
     * redraws. editableArea must be non-null.
     */
    public void resetToFullSelection(int areaIndex) {
            editableArea.area = getSelectionCoords(new Rect(0, 0, MAX_X, MAX_Y));
            invalidate();
    }

    /**
     * Euclidean distance between two pixel points, converted to dp with the display density.
     */
    private float distance(float x_1, float y_1, float x_2, float y_2) {
        float x = x_1 - x_2;
        float y = y_1 - y_2;
        float distance = (float) Math.sqrt(x * x + y * y);
        return pxToDp(distance);
    }

    private float pxToDp(float px) {
        return px / getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Does not request a new layout. The new ratio reaches the height only on the next measure
     * pass.
     */
    public void setAspectRatio(double aspect_ratio) {
        this.aspect_ratio = aspect_ratio;
    }

    public void setEpsilonX(float epsilonX) {
        this.epsilonX = epsilonX;
    }

    public void setEpsilonY(float epsilonY) {
        this.epsilonY = epsilonY;
    }

    /**
     * Each tolerance is one pixel's worth of the opposite dimension. For example, a height of 607
     * gives epsilonX of about 0.00165. Before layout, both sizes are 0 and the floats become
     * infinite until onSizeChanged recomputes them.
     */
    public void setEpsilons() {
        epsilonX = 1f/ (float)this.getHeight();
        epsilonY = 1f/ (float)this.getWidth();
        Log.d(TAG, "Epsilons " + "x : y - " +epsilonX+" : "+epsilonY);
    }

    /**
     * Does not redraw. The new mode shows on the next draw and applies to the next touch.
     */
    public void setIsEditMode(boolean isEdit){
        isEditMode = isEdit;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void updateSelectionAreasIfNeeded(){
        for (SelectionArea area : listAreas) {
            updateSelectionAreaIfNeeded(area);
        }
    }

    public void setSelectionAreaChangedListener(OnSelectionAreaChangedListener listener){
        mSelectionAreaChangedListener = listener;
    }

    /**
     * Fills in only a missing pixel rectangle, choosing the zone source over the normalized one,
     * the same way setEditableArea does.
     */
    private void updateSelectionAreaIfNeeded(SelectionArea selectionArea){
        if(selectionArea.area == null){
            if(selectionArea.zone != null){
                selectionArea.area = getSelectionCoordsForActivityZone(selectionArea.zone);
            }else {
                selectionArea.area = getSelectionCoords(selectionArea.zoom);
            }
        }

    }

    /**
     * Clears every derived pixel rectangle so each is rebuilt from its source for the new size.
     */
    private void resetAreas() {
        if(zoomArea != null)
            zoomArea.area = null;
        if(editableArea != null)
            editableArea.area = null;
        for (SelectionArea area : listAreas) {
            area.area = null;
        }
    }

    /**
     * The zoom area is rebuilt first, because converting activity zones for the editable and
     * listed regions reads zoomArea.area.
     */
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        resetAreas();
        setEpsilons();
        setZoomArea(zoomArea);
        setEditableArea(editableArea);
        updateSelectionAreasIfNeeded();
    }

    public void setDisplayExclamationMarks(boolean shouldDisplayExclamationMarks) {
        // Skips the redraw when the flag does not change.
        if (this.shouldDisplayExclamationMarks == shouldDisplayExclamationMarks) return;
        this.shouldDisplayExclamationMarks = shouldDisplayExclamationMarks;
        postInvalidate();
    }

    /**
     * A region on the image. area holds view pixels and is derived and nullable. zoom holds the
     * 1280x720 source and zone the fractional source, and zone is preferred when both are set. The
     * argument to compareTo is cast, so only SelectionArea instances can be compared.
     */
    private class SelectionArea implements Comparable {
        Rect area, zoom;
        int order;
        ActivityZone zone;
        Paint borderPaint;

        @Override
        public int compareTo(Object sArea) {
            // Subtracting this order from the other sorts higher order values first.
            return ((SelectionArea)sArea).order - this.order;
        }
    }

}
