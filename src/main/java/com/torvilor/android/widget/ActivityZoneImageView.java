/*
 * Draws an editable activity zone, a closed polygon whose points are stored as fractions of the
 * view's width and height, over the image this view shows. onDraw scales the points to pixels into
 * zonePath and fills either the inside (inclusion zones) or everything else. In edit mode,
 * onTouchEvent picks one of three gestures on the first finger or the second finger: dragging a
 * pin, moving the whole zone, or pinch-scaling it with two fingers. Every gesture changes the
 * zone's own PointF objects in place, then redraws and notifies the zone's listeners. Touch hit
 * tests reuse the zonePath built by the last onDraw, so a zone must have been drawn before touches
 * inside it are recognised.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.IntDef;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.utils.AppseeUtils;

/**
 * Widget for displaying and editing activity zones.
 */
public class ActivityZoneImageView extends AppCompatImageView implements ActivityZone.OnActivityZoneChangedListener {
    /**
     * Read only while a pin is being dragged in ACTION_MOVE; nothing else in this view depends on
     * the mode.
     */
    public static final int ACTIVITY_ZONE_EDIT_MODE_RECTANGLE = 1;
    public static final int ACTIVITY_ZONE_EDIT_MODE_POLYGON = 2;
    private static final double DEFAULT_ASPECT_RATIO = 16.0 / 9.0;
    /**
     * Instance field initializers run after the super constructor returns and before the
     * constructor calls init, so resources are available here and the value is ready when init
     * uses it as a fallback.
     */
    private final int DEFAULT_OVERLAY_COLOR = getResources().getColor(R.color.activity_zone_overlay);

    /**
     * Paint alpha on the usual 0 to 255 scale, so 127 is about half opacity.
     */
    private final int DEFAULT_OVERLAY_ALPHA = 127;
    private final int DEFAULT_BORDER_WIDTH_DP = 2;
    private final int DEFAULT_BORDER_COLOR = Color.WHITE;
    private final int DEFAULT_PIN_RADIUS_DP = 10;
    private final int DEFAULT_PIN_INNER_RADIUS_DP = 5;
    private final int DEFAULT_PIN_COLOR = Color.WHITE;
    private final int DEFAULT_PIN_INNER_COLOR = Color.GRAY;
    /**
     * Measured in normalized units, with x as a fraction of the width and y as a fraction of the
     * height, so the same value spans a different number of pixels on each axis.
     */
    private final float DEFAULT_MIN_DISTANCE = 0.1f;

    @IntDef({ACTIVITY_ZONE_EDIT_MODE_RECTANGLE, ACTIVITY_ZONE_EDIT_MODE_POLYGON})
    public @interface ActivityZoneEditMode{
    }

    /**
     * Resolved once in init from XML attributes or the defaults above; sizes are held in pixels,
     * already converted from dp.
     */
    private int overlayColor;
    private int overlayAlpha;
    private int borderWidth;
    private int borderColor;

    private int pinRadius;
    private int pinInnerRadius;
    private int pinColor;
    private int pinInnerColor;

    /**
     * Allocated once in init and reused on every draw; zonePath is also the shape that
     * isPointInsideZone tests against.
     */
    private Paint pinPaint;
    private Paint innerPinPaint;
    private Paint overlayPaint;
    private Paint linePaint;
    private Path zonePath;

    /**
     * The view edits this zone's PointF objects directly, and draggedPin holds a reference to one
     * of them.
     */
    private ActivityZone mActivityZone;

    private boolean isInEditMode = false;

    private int activityZoneEditMode = ACTIVITY_ZONE_EDIT_MODE_RECTANGLE;

    /**
     * Gesture state: at most one of draggedPin, isMoving and isPinch drives ACTION_MOVE, checked
     * in that order. currentPinchSpacing is a distance in pixels. The previousPosition points are
     * normalized.
     */
    private boolean isMoving, isPinch;
    private float currentPinchSpacing;
    private PointF draggedPin;
    private PointF previousPositionPin, previousPositionMoving;

    private double aspect_ratio = DEFAULT_ASPECT_RATIO;

    public ActivityZoneImageView(Context context) {
        super(context);
        init(null);
    }

    public ActivityZoneImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ActivityZoneImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Missing attributes fall back to the defaults, with dp defaults converted to pixels through
     * getPixelsForDp. The constructor with no attributes passes null here.
     */
    private void init(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ActivityZoneImageView, 0, 0);
        overlayColor = a.getColor(R.styleable.ActivityZoneImageView_overlay_color, DEFAULT_OVERLAY_COLOR);
        overlayAlpha = a.getInteger(R.styleable.ActivityZoneImageView_overlay_opacity, DEFAULT_OVERLAY_ALPHA);
        borderWidth = a.getDimensionPixelSize(R.styleable.ActivityZoneImageView_border_width, getPixelsForDp(DEFAULT_BORDER_WIDTH_DP));
        borderColor = a.getColor(R.styleable.ActivityZoneImageView_border_color, DEFAULT_BORDER_COLOR);

        pinRadius = a.getDimensionPixelSize(R.styleable.ActivityZoneImageView_pin_radius, getPixelsForDp(DEFAULT_PIN_RADIUS_DP));
        pinInnerRadius = a.getDimensionPixelSize(R.styleable.ActivityZoneImageView_pin_inner_radius, getPixelsForDp(DEFAULT_PIN_INNER_RADIUS_DP));
        pinColor = a.getColor(R.styleable.ActivityZoneImageView_pin_color, DEFAULT_PIN_COLOR);
        pinInnerColor = a.getColor(R.styleable.ActivityZoneImageView_pin_inner_color, DEFAULT_PIN_INNER_COLOR);

        // Every value has been copied out of the TypedArray before it is returned to the pool.
        a.recycle();

        zonePath = new Path();

        pinPaint = new Paint();
        pinPaint.setColor(pinColor);
        pinPaint.setAntiAlias(true);
        pinPaint.setStyle(Paint.Style.FILL);

        innerPinPaint = new Paint();
        innerPinPaint.setColor(pinInnerColor);
        innerPinPaint.setAntiAlias(true);
        innerPinPaint.setStyle(Paint.Style.FILL);

        overlayPaint = new Paint();
        overlayPaint.setColor(overlayColor);
        overlayPaint.setStyle(Paint.Style.FILL);
        // setColor also sets the alpha from the colour, so setAlpha has to come after it for the
        // configured opacity to apply.
        overlayPaint.setAlpha(overlayAlpha);

        linePaint = new Paint();
        linePaint.setColor(borderColor);
        linePaint.setStrokeWidth(borderWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        AppseeUtils.markViewAsSensitive(this);
    }

    /**
     * @param activityZone The ActivityZone to be displayed and edited by the widget
     */
    public void setActivityZone(ActivityZone activityZone) {
        // The old zone is detached first so that its later changes no longer redraw this view.
        // Passing null is allowed: onDraw then draws only the image.
        if (mActivityZone != null) mActivityZone.removeOnChangedListener(this);
        mActivityZone = activityZone;
        if (mActivityZone != null) mActivityZone.addOnChangedListener(this);
        this.invalidate();
    }

    /**
     * @param activityZoneEditMode Edit mode that indicates how pin-point dragging is limited:
     *                             <ul>
     *                             <li>ACTIVITY_ZONE_EDIT_MODE_POLYGON - no limitation</li>
     *                             <li>ACTIVITY_ZONE_EDIT_MODE_RECTANGLE - drag only allowed parallel to x or y axis</li>
     *                             </ul>
     */
    public void setActivityZoneEditMode(@ActivityZoneEditMode int activityZoneEditMode) {
        // The new mode takes effect on the next pin move. In rectangle mode the pin itself moves
        // freely, and every other point sharing its x or its y is carried along so that edges stay
        // axis-aligned.
        this.activityZoneEditMode = activityZoneEditMode;
    }

    /**
     * @param inEditMode In edit mode the pin-points can be dragged and the zone can be moved or pinched,
     *                   else the widget is in read only mode.
     */
    public void setInEditMode(boolean inEditMode) {
        // There is no invalidate call here, so pins appear or disappear at the next redraw.
        isInEditMode = inEditMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zone with no points draws nothing, which also protects the nPoints[0] access below.
        if (mActivityZone == null || mActivityZone.getPoints() == null || mActivityZone.getPoints().length == 0)
            return;

        int height = getHeight();
        int width = getWidth();

        zonePath.reset();

        PointF[] nPoints = mActivityZone.getPoints();

        // Normalized points become pixels by multiplying by the view size. For example, (0.25,
        // 0.5) in a 400 by 300 view maps to (100, 150).
        zonePath.moveTo(nPoints[0].x * width, nPoints[0].y * height);
        for (int i = 1; i < nPoints.length; ++i) {
            PointF point = nPoints[i];
            zonePath.lineTo(point.x * width, point.y * height);
        }
        zonePath.close();

        // For any other zone type the XOR of the full view rectangle with the zone leaves only the
        // area outside the zone, so the overlay covers everything except the zone.
        if (mActivityZone.getZonetype() == ActivityZone.ActivityZoneType.inclusion) {
            canvas.drawPath(zonePath, overlayPaint);
        } else {
            Path exclusion = new Path();
            exclusion.addRect(0, 0, width, height, Path.Direction.CW);
            exclusion.op(zonePath, Path.Op.XOR);
            canvas.drawPath(exclusion, overlayPaint);
        }

        //  Draw the border over the overlay.
        canvas.drawPath(zonePath, linePaint);

        if (isInEditMode) {
            for (int i = 0; i < nPoints.length; ++i) {
                PointF point = nPoints[i];
                canvas.drawCircle(point.x * width, point.y * height, pinRadius, pinPaint);
                // When a zone has exactly eight points, those at even indices also get a smaller
                // inner dot in pinInnerColor.
                if (nPoints.length == 8 && i % 2 == 0) {
                    canvas.drawCircle(point.x * width, point.y * height, pinInnerRadius, innerPinPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false outside edit mode or without points lets the event pass to other
        // handlers. Returning true elsewhere keeps the rest of the gesture coming to this view.
        if (!isInEditMode || mActivityZone == null || mActivityZone.getPoints() == null || mActivityZone.getPoints().length == 0)
            return false;

        int nWidth = getWidth();
        int nHeight = getHeight();

        float x = event.getX();
        float y = event.getY();

        // Finger positions are clamped to the 0 to 1 range, so dragging past an edge pins
        // coordinates at that edge.
        float nx = normalizeValue(0, 1, x / nWidth);
        float ny = normalizeValue(0, 1, y / nHeight);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                //  Allow only 2 fingers touches
                if (event.getPointerCount() > 2) return false;

                // Starting a pinch clears any drag or move begun by the first finger.
                // currentPinchSpacing seeds the scale ratio used in ACTION_MOVE.
                if (event.getPointerCount() == 2) {
                    //  If there are 2 fingers detected
                    //  Pinch is allowed only if the 2 fingers are on the zone
                    boolean isInsideZone1 = isPointInsideZone(event.getX(0), event.getY(0));
                    boolean isInsideZone2 = isPointInsideZone(event.getX(1), event.getY(1));
                    if (!isInsideZone1 || !isInsideZone2) return false;

                    isPinch = true;
                    isMoving = false;
                    draggedPin = null;
                    currentPinchSpacing = calculateSpacing(event);
                    break;
                }

                //  Reset
                boolean isPinInsideRadius = false;
                //  Check if the touch was on one pin
                for (PointF point : mActivityZone.getPoints()) {
                    float px = point.x * nWidth;
                    float py = point.y * nHeight;
                    // Pins are hit-tested in pixels at 1.5 times the drawn radius, and the first
                    // matching point in array order wins. With pinRadius at 20 px, a touch within
                    // 30 px of a pin grabs it.
                    if ((float) Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2)) <= pinRadius * 1.5) {
                        isPinInsideRadius = true;
                        draggedPin = point;
                        previousPositionPin = new PointF(point.x, point.y);
                        break;
                    }
                }

                // A touch on the zone's body but not on a pin starts a move. Its start is recorded
                // as a normalized finger position.
                if (!isPinInsideRadius && isPointInsideZone(x, y)) {
                    isMoving = true;
                    previousPositionMoving = new PointF(nx, ny);
                    break;
                }
                // A touch that hits neither a pin nor the zone still returns true below, but no
                // gesture state is set, so later moves do nothing.
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedPin != null) {
                    // Stops a parent container from taking over the gesture while a pin is being
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    PointF[] points = mActivityZone.getPoints();
                    int aIndex = 0;
                    boolean isTooClose = false;
                    for (; aIndex < points.length; ++aIndex) {
                        if (points[aIndex] != draggedPin) {
                            continue;
                        }
                        // The pin's two neighbours along the polygon, wrapping around the array
                        // ends.
                        int bIndex = previousIndex(aIndex, points.length);
                        int cIndex = nextIndex(aIndex, points.length);

                        float bx = points[bIndex].x;
                        float by = points[bIndex].y;
                        float cx = points[cIndex].x;
                        float cy = points[cIndex].y;

                        // Keep the pins on the same line.
                        if (activityZoneEditMode == ACTIVITY_ZONE_EDIT_MODE_RECTANGLE) {
                            // In rectangle mode, a neighbour aligned with the pin is moved to the
                            // candidate position first, so the distance check uses where that
                            // neighbour would end up.
                            if (bx == draggedPin.x) {
                                bx = nx;
                            } else if (by == draggedPin.y) {
                                by = ny;
                            }

                            if (cx == draggedPin.x) {
                                cx = nx;
                            } else if (cy == draggedPin.y) {
                                cy = ny;
                            }
                        }

                        // For example, with corners (0.2,0.2), (0.8,0.2), (0.8,0.8), (0.2,0.8),
                        // dragging the first to (0.25,0.75) moves the fourth to (0.25,0.8). That
                        // is 0.05 away, which is under 0.1, so the move is rejected.
                        isTooClose = Math.hypot(Math.abs(ny - by), Math.abs(nx - bx)) < DEFAULT_MIN_DISTANCE || Math.hypot(Math.abs(ny - cy), Math.abs(nx - cx)) < DEFAULT_MIN_DISTANCE;
                        break;
                    }

                    boolean doesIntersect = false;

                    //  Check if the edge from the dragged pin to the next pin would cross any other edge.
                    int eIndex = 0;
                    // Tests the edge from the candidate position to the pin's next neighbour
                    // against the following edges, starting one edge further on. The loop stops
                    // when iIndex comes back to the pin. For four points, only the opposite edge
                    // is checked.
                    for (; eIndex < points.length; ++eIndex) {
                        if (points[eIndex] != draggedPin) {
                            continue;
                        }
                        int prevPrevIndex = nextIndex(eIndex, points.length);
                        int prevIndex = nextIndex(prevPrevIndex, points.length);

                        int iIndex = nextIndex(prevIndex, points.length);

                        PointF prevPrev = points[prevPrevIndex];
                        PointF prev = points[prevIndex];

                        PointF next;

                        do {
                            next = points[iIndex];

                            // The candidate is nudged 0.05 along each axis in turn, clamped to 0
                            // to 1. A crossing by any of the four nudged points rejects the move,
                            // which keeps a margin around other edges.
                            tempPoint.set(nx + 0.05f > 1 ? 1 : nx + 0.05f, ny);
                            if (segmentsIntersect(tempPoint, prevPrev, prev, next)) {
                                doesIntersect = true;
                                break;
                            }

                            tempPoint.set(nx - 0.05f < 0 ? 0 : nx - 0.05f, ny);
                            if (segmentsIntersect(tempPoint, prevPrev, prev, next)) {
                                doesIntersect = true;
                                break;
                            }

                            tempPoint.set(nx, ny + 0.05f > 1 ? 1 : ny + 0.05f);
                            if (segmentsIntersect(tempPoint, prevPrev, prev, next)) {
                                doesIntersect = true;
                                break;
                            }


                            tempPoint.set(nx, ny - 0.05f < 0 ? 0 : ny - 0.05f);
                            if (segmentsIntersect(tempPoint, prevPrev, prev, next)) {
                                doesIntersect = true;
                                break;
                            }

                            iIndex = nextIndex(iIndex, points.length);

                            prev = next;
                        }
                        while (points[iIndex] != points[eIndex]);
                        break;
                    }

                    // Check if the edge from the previous pin to the dragged pin would cross any other edge.
                    int pIndex = 0;
                    // Tests the edge from the previous neighbour to the candidate position against
                    // edges starting at the one after the next neighbour. Indices are derived from
                    // eIndex, which the first loop left at the dragged pin.
                    if (!doesIntersect) {
                        for (; pIndex < points.length; ++pIndex) {
                            if (points[pIndex] != draggedPin) {
                                continue;
                            }
                            // beforeIndex starts at the pin's next neighbour and nextPrevIndex one
                            // past it. Each pass advances both by one. The loop ends when the
                            // index after nextPrevIndex reaches the previous neighbour.
                            int lastIndex = previousIndex(eIndex, points.length);
                            int beforeIndex = nextIndex(nextIndex(lastIndex, points.length), points.length);
                            int nextPrevIndex = nextIndex(beforeIndex, points.length);
                            int nextPrevNextIndex = nextIndex(beforeIndex, points.length);
                            do {
                                tempPoint.set(nx + 0.05f > 1 ? 1 : nx + 0.05f, ny);
                                if (segmentsIntersect(points[lastIndex], tempPoint, points[beforeIndex], points[nextPrevIndex])) {
                                    doesIntersect = true;
                                    break;
                                }

                                tempPoint.set(nx - 0.05f < 0 ? 0 : nx - 0.05f, ny);
                                if (segmentsIntersect(points[lastIndex], tempPoint, points[beforeIndex], points[nextPrevIndex])) {
                                    doesIntersect = true;
                                    break;
                                }

                                tempPoint.set(nx, ny + 0.05f > 1 ? 1 : ny + 0.05f);
                                if (segmentsIntersect(points[lastIndex], tempPoint, points[beforeIndex], points[nextPrevIndex])) {
                                    doesIntersect = true;
                                    break;
                                }

                                tempPoint.set(nx, ny - 0.05f < 0 ? 0 : ny - 0.05f);
                                if (segmentsIntersect(points[lastIndex], tempPoint, points[beforeIndex], points[nextPrevIndex])) {
                                    doesIntersect = true;
                                    break;
                                }

                                nextPrevNextIndex = nextIndex(nextPrevIndex, points.length);
                                beforeIndex = nextPrevIndex;
                                nextPrevIndex = nextIndex(nextPrevIndex, points.length);
                            }
                            while (points[nextPrevNextIndex] != points[lastIndex]);
                            break;
                        }
                    }


                    //  Don't allow shrinking the polygon if it would cause it to be too small
                    //  Don't allow creating intersection point
                    if (isTooClose || doesIntersect) {
                        // previousPositionPin holds the last accepted position, so reverting
                        // leaves the pin and the points aligned with it where the previous move
                        // put them. Returning true keeps the drag alive for later moves.
                        if (activityZoneEditMode == ACTIVITY_ZONE_EDIT_MODE_RECTANGLE) {
                            for (PointF point : mActivityZone.getPoints()) {
                                if (point == draggedPin) continue;
                                if (point.x == draggedPin.x) {
                                    point.x = previousPositionPin.x;
                                } else if (point.y == draggedPin.y) {
                                    point.y = previousPositionPin.y;
                                }
                            }
                        }
                        //  Return the pin to it's previous position
                        draggedPin.x = previousPositionPin.x;
                        draggedPin.y = previousPositionPin.y;
                        invalidate();
                        mActivityZone.notifyActivityZoneChanged();
                        return true;
                    }
                    // The same alignment rule as the checks above. Any other point that shares the
                    // pin's x is given the new x, otherwise one that shares its y is given the new
                    // y.
                    if (activityZoneEditMode == ACTIVITY_ZONE_EDIT_MODE_RECTANGLE) {
                        for (PointF point : mActivityZone.getPoints()) {
                            if (point == draggedPin) continue;
                            if (point.x == draggedPin.x) {
                                point.x = nx;
                            } else if (point.y == draggedPin.y) {
                                point.y = ny;
                            }
                        }
                    }

                    draggedPin.x = nx;
                    draggedPin.y = ny;

                    // The accepted position becomes the restore point for the next rejected move.
                    previousPositionPin.set(nx, ny);

                    invalidate();
                    mActivityZone.notifyActivityZoneChanged();
                } else if (isMoving) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    PointF[] points = mActivityZone.getPoints();

                    // The zone's bounding box limits how far it can move. Starting from point 0
                    // makes the else-if branches enough.
                    float minY = points[0].y;
                    float maxY = points[0].y;
                    float minX = points[0].x;
                    float maxX = points[0].x;

                    //  Limit moving by min and max coordinates
                    for (int j = 1; j < points.length; ++j) {
                        if (points[j].x < minX) {
                            minX = points[j].x;
                        } else if (points[j].x > maxX) {
                            maxX = points[j].x;
                        }

                        if (points[j].y < minY) {
                            minY = points[j].y;
                        } else if (points[j].y > maxY) {
                            maxY = points[j].y;
                        }
                    }

                    // The finger's change since the last event is clamped so that the box stays
                    // inside 0 to 1. For example, with minX 0.1 and maxX 0.9, a finger step of
                    // +0.2 becomes +0.1.
                    float moveX = nx - previousPositionMoving.x;
                    float moveY = ny - previousPositionMoving.y;

                    //  1. Normalize movement between -minX (-minY) and canvas width (height) - maxX (maxY)
                    moveX = normalizeValue(-minX, 1 - maxX, moveX);
                    moveY = normalizeValue(-minY, 1 - maxY, moveY);

                    //  2. Move the zone
                    moveZone(moveX, moveY);

                    //  3. Update previous position.
                    invalidate();

                    // This tracks the finger even when the move was clamped, so the zone does not
                    // catch up when the finger returns from past an edge.
                    previousPositionMoving.x = nx;
                    previousPositionMoving.y = ny;

                    mActivityZone.notifyActivityZoneChanged();
                } else if (isPinch) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    float newDistance = calculateSpacing(event);
                    // Scale is the ratio to the previous event, not to the start of the pinch. For
                    // example, spacing growing from 200 to 220 px gives 1.1, and a point 0.2 left
                    // of the midpoint moves to 0.22 left of it.
                    float scale = (newDistance / currentPinchSpacing);
                    currentPinchSpacing = newDistance;
                    PointF midPoint = calculateMidPoint(event);

                    for (PointF point : mActivityZone.getPoints()) {
                        float xDiff = point.x - midPoint.x;
                        float yDiff = point.y - midPoint.y;

                        // Each coordinate is clamped on its own, so points pushed past an edge
                        // flatten against it and the zone's shape can change.
                        point.x = normalizeValue(0, 1, (midPoint.x + xDiff * scale));
                        point.y = normalizeValue(0, 1, (midPoint.y + yDiff * scale));
                    }

                    invalidate();
                    mActivityZone.notifyActivityZoneChanged();
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends a pin drag and clears the saved positions.
                draggedPin = null;
                previousPositionPin = null;
                previousPositionMoving = null;

                // With two pointers, action index 0 or 1 maps to the other finger's index, 1 or 0.
                int nextIndex = 1 - event.getActionIndex(); //  index of the remaining finger (when pinch is initiated, and one of the fingers is removed)

                // Short-circuit evaluation means the second pointer is only read while a pinch is
                // active. A pinch that ends with the remaining finger on the zone turns into a
                // move from that finger's position.
                if (isPinch && isPointInsideZone(event.getX(nextIndex), event.getY(nextIndex))) {
                    //  Continue moving
                    isMoving = true;
                    previousPositionMoving = new PointF(event.getX(nextIndex) / getWidth(),
                            event.getY(nextIndex) / getHeight());
                } else {
                    // Hands interception back to the parent once no gesture continues.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    isMoving = false;
                }
                isPinch = false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The average of the first two pointers, normalized by the view size. It is only meaningful
     * during a two-finger pinch.
     */
    private PointF calculateMidPoint(MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / (2 * getWidth());
        float y = (event.getY(0) + event.getY(1)) / (2 * getHeight());
        return new PointF(x, y);
    }

    /**
     * The pixel distance between the first two pointers. The event must carry at least two of
     * them.
     */
    private float calculateSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Checks whether the point is inside the activity zone
     *
     * @param x - x coordinate of the point
     * @param y - y coordinate of the point
     * @return True if the point is inside the zone, false otherwise
     */
    private boolean isPointInsideZone(float x, float y) {
        // Hit-tests against zonePath as last built in onDraw, in pixels, so the result reflects
        // the zone as last drawn; before the first draw the path is empty and this returns false.
        // A radius of 1 makes a 2×2 px square, so a touch within about a pixel of the zone
        // counts as inside.
        Path aroundPointPath = new Path();
        final float radius = 1;
        aroundPointPath.addRect(x - radius, y - radius, x + radius, y + radius, Path.Direction.CW);
        aroundPointPath.close();
        // Path.op overwrites the path it is called on, so the operation runs on a copy and
        // zonePath stays intact for drawing.
        Path intersection = new Path(zonePath);
        intersection.op(aroundPointPath, Path.Op.INTERSECT);
        return !intersection.isEmpty();
    }

    /**
     * Moves activity zone
     *
     * @param mx - normalized movement by x
     * @param my - normalized movement by y
     */
    private void moveZone(float mx, float my) {
        // Shifts every point in place without any bounds check. The only caller clamps the offsets
        // first.
        Stream.of(mActivityZone.getPoints()).forEach(pointF -> {
            pointF.x += mx;
            pointF.y += my;
        });
    }

    /**
     * @param dp number of density independent pixels
     * @return number of display pixels
     */
    private int getPixelsForDp(int dp) {
        // The cast truncates. For example, 10 dp at density 2.625 gives 26.25 and becomes 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onActivityZoneChanged() {
        // Any change to the zone, whether made by this view or elsewhere, schedules a redraw.
        invalidate();
    }

    // To find orientation of ordered triplet (a, b, c).
    // The function returns following values
    // 0 --> a, b and c are colinear
    // -1 --> Clockwise
    // 1 --> Counterclockwise
    private int orientation(PointF a, PointF b, PointF c) {
        // The sign of the cross product of ab and bc decides the result. For example, a(0,0),
        // b(1,0), c(1,1) gives 0*0 - 1*1 = -1, so this returns 1. Results within 0.00001 of zero
        // count as collinear.
        double crossProduct = ((b.y - a.y) * (c.x - b.x)) - ((b.x - a.x) * (c.y - b.y));
        if (Math.abs(crossProduct) < 0.00001) {
            return 0;
        }
        return (crossProduct > 0) ? -1 : 1;
    }

    // Given three colinear points a, b, c,
    // the function checks if point c lies
    // on the line segment 'ab'
    private boolean pointOnLine(PointF a, PointF b, PointF c) {
        // The bounding-box check works only because the points are collinear. Endpoints count as
        // on the segment.
        return orientation(a, b, c) == 0 &&
                Math.min(a.x, b.x) <= c.x && c.x <= Math.max(a.x, b.x) &&
                Math.min(a.y, b.y) <= c.y && c.y <= Math.max(a.y, b.y);

    }

    // The function that returns true if line segment 'ab'
    // and 'cd' intersect.
    private boolean segmentsIntersect(PointF a, PointF b, PointF c, PointF d) {

        // Find the four orientations needed for general and
        // special cases
        int o1 = orientation(a, b, c);
        // Touching endpoints count as an intersection through the collinear special cases. That is
        // why the loops in onTouchEvent start past the edge that shares the next neighbour.
        int o2 = orientation(a, b, d);
        int o3 = orientation(c, d, a);
        int o4 = orientation(c, d, b);

        // General case
        if (o1 != o2 && o3 != o4)
            return true;

        // Special Cases
        // a, b and c are colinear and c lies on segment ab
        if (o1 == 0 && pointOnLine(a, b, c)) return true;

        // a, b and d are colinear and d lies on segment ab
        if (o2 == 0 && pointOnLine(a, b, d)) return true;

        // c, d and a are colinear and a lies on segment cd
        if (o3 == 0 && pointOnLine(c, d, a)) return true;

        // c, d and b are colinear and b lies on segment cd
        return o4 == 0 && pointOnLine(c, d, b);
    }

    /**
     * Wraps around, so for length 4, index 0 gives 3.
     */
    private int previousIndex(int index, int arrayLength) {
        return (index == 0) ? arrayLength - 1 : index - 1;
    }

    /**
     * Wraps around, so for length 4, index 3 gives 0.
     */
    private int nextIndex(int index, int arrayLength) {
        return (index < arrayLength - 1) ? index + 1 : 0;
    }

    /**
     * Reused scratch point for the nudged candidate positions in the intersection checks. It
     * avoids an allocation per test, and its value only matters within a single check.
     */
    private PointF tempPoint = new PointF();

    /**
     * Clamps value into the range from min to max, which the callers pass with min not above max.
     */
    private float normalizeValue(float min, float max, float value) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }
}
