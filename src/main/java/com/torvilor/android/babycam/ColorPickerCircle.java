/*
 * Draws a circular picker in one of three modes and turns touches on it into a chosen value. In
 * color mode it is a hue wheel that runs from white at the center to full color at the rim. In
 * temperature mode it is a ring of equal segments, each filled with the color of one Kelvin value
 * and labelled with it. In white mode it is a plain white disc whose touches are consumed without
 * effect. onMeasure fixes the size and calls recalculateSizes, which derives every radius from the
 * view size and places the pointer; onDraw then builds the wheel or ring bitmap once and caches it
 * until resetCircleBitmap clears it after a size, mode or value change. onTouchEvent maps a touch
 * to hue and saturation or to a segment index, moves the pointer, recolors the center and pointer
 * paints and reports start, change and stop to the listener, while the setters change the same
 * shared HSV array, temperature and pointer point.
 */
package com.torvilor.android.babycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.utils.Colors;
import com.torvilor.android.utils.TemperatureColor;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Custom View with color picker.
 */
public class ColorPickerCircle extends View {

    /**
     * Floor in pixels for the measured width and height; onMeasure raises any smaller spec size to
     * it.
     */
    private static final int MIN_SIZE = 100;
    /**
     * Alpha out of 255 for the pointer fill, so the picker under the pointer shows through
     * slightly.
     */
    private static final int POINTER_COLOR_ALPHA = 200;
    private static final int TEMPERATURE_TEXT_OFFSET = 40;//Offset for temperature text inside circle
    private static final int TEMPERATURE_TEXT_SIZE = 25;//Temperature text size;
    /**
     * Converted to pixels once in init; the pixel value also sets how far inside the rim the
     * temperature pointer sits and how close a down event outside the rim must land to grab the
     * pointer.
     */
    private static final int POINTER_RADIUS_DP = 20;

    /**
     * Shared paint for the wedges, the segments and the white disc; createColorCircle attaches a
     * gradient shader to it, so that shader must be cleared before any other use.
     */
    private Paint mPaint;

    private int mRadius; //Main color pick radius
    private int pointerRadius; //radius of circle pointer
    private int mInnerWhiteCircleRadius; //inner white circle, used for triangle as center point.
    private int mTriangleSize; //size of pointer triangle inside inner circle
    private int mCenterColorCircleRadius; //small circle in the center

    /**
     * Middle of the view in pixels, set by recalculateSizes; all angles are measured around it,
     * clockwise from the positive x axis because screen y grows downward.
     */
    private Point mCenter = new Point(0, 0);
    private RectF mCircle = new RectF();
    private Path mTemperatureTextPath = new Path();
    /**
     * Cached picture of the wheel or temperature ring at mSize; null means onDraw must rebuild it
     * for the current mode.
     */
    private Bitmap mCircleBitmap;
    /**
     * Scratch HSV array for painting the wheel; only its hue changes, while saturation and value
     * stay at 1.
     */
    private float[] mColorArray = new float[]{0, 1, 1};
    /**
     * The selected color as hue in degrees, saturation from 0 to 1 and value; getColor converts
     * it, and getColorForPosition writes into this same array.
     */
    private float[] mCurrentColorArray = new float[]{0, 1, 1};
    /**
     * Pointer center in view pixels; in color mode it sits at the hue angle and at saturation
     * times mRadius from the center, in temperature mode at the middle of the selected segment.
     */
    private Point mPointerPosition = new Point(0, 0);
    /**
     * Size from the last onMeasure, used as the bitmap dimensions and to detect a size change.
     */
    private Point mSize = new Point();

    private Paint mPointerPaint; //circle pointer paint
    private Paint mInnerCirclePaint; //inner circle paint
    private Path mInnerCirclePath = new Path(); //inner circle path
    private Paint mCircleStrokePaint; //stroke of color picker circle
    private Paint mCenterColorCirclePaint; //paint for circle in the center
    private Paint mTemperatureSeparatorPaint; //paint for temperature circle separator
    private Paint mTemperatureTextPaint; //paint for temperature circle text

    /**
     * When false, onTouchEvent consumes events without changing the selection.
     */
    private boolean isActive = true;

    /**
     * One ring segment per Kelvin value, laid out clockwise from the 3 o'clock direction in array
     * order; the 14 entries give segments about 25.7 degrees wide.
     */
    private int[] mTemperatureValues = new int[]{2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000};
    /**
     * Selected Kelvin value; through setTemperature it may be a value that is not in
     * mTemperatureValues.
     */
    private int mCurrentTemperature = 2500;
    /**
     * Angle in degrees of the middle of the selected segment, used to aim the inner triangle.
     */
    private float mCurrentTemperatureAngle = 0;
    /**
     * In color mode, decides whether the inner circle with its triangle is drawn and whether
     * touches inside it snap to its edge; temperature mode does both regardless.
     */
    private boolean isInnerCircleEnabled = false;

    /**
     * Decides what onDraw paints, how touches are read and which value the listener receives.
     */
    private MODE mMode = MODE.color;

    private List<Integer> sideColors = new ArrayList<>();

    public enum MODE {
        color,
        temperature,
        white
    }

    /**
     * Gets onStartTouch on down, onStopTouch on up and onColorPickerValueChanged on move; it may
     * be null.
     */
    private OnColorPickerCircleActionListener mActionListener;

    public ColorPickerCircle(Context context) {
        super(context);
        init(context);
    }

    public ColorPickerCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setActionListener(OnColorPickerCircleActionListener actionListener) {
        mActionListener = actionListener;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Stores any color as HSV so that a later switch to color mode shows it, but it only moves the
     * pointer, recolors and redraws while in color mode; the getColor comparison skips all work
     * when the color is already selected.
     */
    public void setColor(int color) {
        if (getColor() != color) {
            Color.colorToHSV(color, mCurrentColorArray);
            if (mMode == MODE.color) {
                updatePositionsForColor(mCurrentColorArray);
                mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));
                mPointerPaint.setColor(Color.HSVToColor(POINTER_COLOR_ALPHA, mCurrentColorArray));
                resetCircleBitmap();
                invalidate();
            }
        }
    }

    /**
     * Sets up every paint once per view; the final switch gives the paints and the pointer their
     * first state for the starting mode.
     */
    private void init(Context context) {
        // The software layer is needed for the shadow layers on the pointer and inner circle
        // paints, because hardware acceleration does not render setShadowLayer on shapes on every
        // Android version.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(2f);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointerPaint.setColor(Color.parseColor("#99ffffff"));
        mPointerPaint.setShadowLayer(2.0f, 0, 4.0f, Color.parseColor("#44333333"));
        mPointerPaint.setStyle(Paint.Style.FILL);

        mCircleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleStrokePaint.setStyle(Paint.Style.STROKE);
        mCircleStrokePaint.setStrokeWidth(2);
        mCircleStrokePaint.setColor(ContextCompat.getColor(context, R.color.arlo_gray));

        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerCirclePaint.setColor(Color.parseColor("#ffffff"));
        mInnerCirclePaint.setShadowLayer(2.0f, 0, 4.0f, Color.parseColor("#44333333"));
        mInnerCirclePaint.setStyle(Paint.Style.FILL);
        mInnerCirclePaint.setStrokeJoin(Paint.Join.ROUND);
        // Rounds the corners where the triangle meets the inner circle.
        mInnerCirclePaint.setPathEffect(new CornerPathEffect(4));

        mCenterColorCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterColorCirclePaint.setStyle(Paint.Style.FILL);

        mTemperatureSeparatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTemperatureSeparatorPaint.setStyle(Paint.Style.STROKE);
        mTemperatureSeparatorPaint.setStrokeWidth(2);
        mTemperatureSeparatorPaint.setColor(ContextCompat.getColor(context, android.R.color.white));

        mTemperatureTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTemperatureTextPaint.setStyle(Paint.Style.FILL);
        mTemperatureTextPaint.setColor(ContextCompat.getColor(context, android.R.color.white));
        mTemperatureTextPaint.setTextAlign(Paint.Align.CENTER);
        mTemperatureTextPaint.setTextSize(TEMPERATURE_TEXT_SIZE);

        // For example, 20 dp is 40 px on a screen of density 2.
        pointerRadius = PixelUtil.dpToPx(getContext(), POINTER_RADIUS_DP);

        switch (mMode) {
            case color:
                updatePositionsForColor(mCurrentColorArray);
                mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));
                mPointerPaint.setColor(Color.HSVToColor(POINTER_COLOR_ALPHA, mCurrentColorArray));
                break;
            case white:
                mCenterColorCirclePaint.setColor(Color.WHITE);
                mPointerPaint.setColor(Colors.argb(POINTER_COLOR_ALPHA, Color.WHITE));
                break;
            case temperature:
                updatePositionsForTemperature(mCurrentTemperature);
                mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                mPointerPaint.setColor(Colors.argb(POINTER_COLOR_ALPHA, (TemperatureColor.kelvinToRGB(mCurrentTemperature))));
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clears what the layer held from the previous frame, since the modes paint different
        // areas.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        switch (mMode) {
            case color:
                // The bitmap is built lazily here because it needs mSize and mRadius, which exist
                // only after onMeasure.
                if (mCircleBitmap == null) {
                    createColorCircle();
                }
                canvas.drawBitmap(mCircleBitmap, 0, 0, null);
                canvas.drawCircle(mPointerPosition.x, mPointerPosition.y, pointerRadius, mPointerPaint);
                // The path is rebuilt every frame because the triangle follows the current hue
                // angle.
                if (isInnerCircleEnabled) {
                    createInnerCircle();
                    canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
                    canvas.drawCircle(mCenter.x, mCenter.y, mCenterColorCircleRadius, mCenterColorCirclePaint);
                    // A thin ring just inside the edge of the center circle outlines the selected
                    // color.
                    canvas.drawCircle(mCenter.x, mCenter.y, mCenterColorCircleRadius - 1, mCircleStrokePaint);
                }
                break;
            case white:
                // The color and style are reset here because the wheel and ring code leave mPaint
                // set to a segment color.
                mPaint.setColor(Color.WHITE);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(mCenter.x, mCenter.y, mRadius, mPaint);
                canvas.drawCircle(mCenter.x, mCenter.y, mRadius, mCircleStrokePaint);
                break;
            case temperature:
                if (mCircleBitmap == null) {
                    createTemperatureCircle();
                }
                canvas.drawBitmap(mCircleBitmap, 0, 0, null);
                canvas.drawCircle(mPointerPosition.x, mPointerPosition.y, pointerRadius, mPointerPaint);
                createInnerCircle();
                canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
                canvas.drawCircle(mCenter.x, mCenter.y, mCenterColorCircleRadius, mCenterColorCirclePaint);
                canvas.drawCircle(mCenter.x, mCenter.y, mCenterColorCircleRadius - 1, mCircleStrokePaint);
                break;
        }
    }

    /**
     * Create bitmap with main color gradient
     */
    private void createColorCircle() {
        // Paints 360 wedges, each filled by a linear gradient from white at the center to the full
        // hue at the rim along the wedge's middle direction, so whiteness fades toward the edge
        // much as saturation rises in getColorForPosition.
        mCircleBitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mCircleBitmap);
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < 360; i++) {
            mColorArray[0] = i;
            mPaint.setColor(Color.HSVToColor(mColorArray));
            float x1 = mCenter.x + (float) Math.cos(Math.toRadians(i + 0.5f)) * mRadius;
            float y1 = mCenter.y + (float) Math.sin(Math.toRadians(i + 0.5f)) * mRadius;
            mPaint.setShader(new LinearGradient(mCenter.x, mCenter.y, x1, y1, Color.WHITE, Color.HSVToColor(mColorArray), Shader.TileMode.CLAMP));
            // Each wedge sweeps 1.5 degrees from i, so it overlaps the next one by half a degree
            // and no gaps open between anti-aliased edges.
            c.drawArc(mCircle, i, 1.5f, true, mPaint);
        }
        // Without this, the last gradient would stay on mPaint and tint the disc drawn in white
        // mode.
        mPaint.setShader(null);
        c.drawCircle(mCenter.x, mCenter.y, mRadius, mCircleStrokePaint);
    }

    /**
     * Create bitmap for temperature circle
     */
    private void createTemperatureCircle() {
        // Fills one pie segment per Kelvin value with that temperature's color, draws a radius
        // line at each segment start and writes each value outside the rim.
        mCircleBitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mCircleBitmap);
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // For example, 14 values give a step of about 25.71 degrees, so segment 3 spans about 77.1
        // to 102.9 degrees.
        float step = 360f / mTemperatureValues.length;
        float textRadius = mRadius + TEMPERATURE_TEXT_OFFSET;
        // 2 is outside the range of cosine and sine, so it marks that the first boundary has not
        // been computed yet.
        double cos1 = 2;
        double sin1 = 2;
        for (int i = 0; i < mTemperatureValues.length; i++) {
            int temp = mTemperatureValues[i];
            int color = TemperatureColor.kelvinToRGB(temp);
            mPaint.setColor(color);
            float startAngle = i * step;
            c.drawArc(mCircle, startAngle, step, true, mPaint);
            // A zero sweep with useCenter draws only the radius line from the center to
            // startAngle, which forms the separator between segments.
            c.drawArc(mCircle, startAngle, 0f, true, mTemperatureSeparatorPaint);

            //check for first cos and sin calculation otherwise we can reuse values from previous iteration
            if (cos1 > 1) {
                cos1 = Math.cos(Math.toRadians(startAngle));
                sin1 = Math.sin(Math.toRadians(startAngle));
            }
            double cos2 = Math.cos(Math.toRadians(startAngle + step));
            double sin2 = Math.sin(Math.toRadians(startAngle + step));

            // The label runs along a straight line from this segment's start boundary to its end
            // boundary at textRadius; with center alignment and zero offsets it sits midway along
            // that chord.
            float x1 = mCenter.x + (float) (textRadius * cos1);
            float y1 = mCenter.y + (float) (textRadius * sin1);
            float x2 = mCenter.x + (float) (textRadius * cos2);
            float y2 = mCenter.y + (float) (textRadius * sin2);
            mTemperatureTextPath.reset();
            mTemperatureTextPath.moveTo(x1, y1);
            mTemperatureTextPath.lineTo(x2, y2);
            c.drawTextOnPath(String.valueOf(temp), mTemperatureTextPath, 0, 0, mTemperatureTextPaint);

            // This segment's end is the next segment's start, so the cosine and sine of each
            // boundary are computed once.
            cos1 = cos2;
            sin1 = sin2;
        }
        //Additional separator for last circle arc
        c.drawArc(mCircle, 0f, 0f, true, mTemperatureSeparatorPaint);
        c.drawCircle(mCenter.x, mCenter.y, mRadius, mCircleStrokePaint);
    }

    /**
     * Inner triangle pointer to select current color
     */
    private void createInnerCircle() {
        // Builds the white inner circle plus a triangle whose tip lies mTriangleSize beyond the
        // circle at the current angle and whose base corners lie on the circle at the angle plus
        // and minus baseAngle.
        mInnerCirclePath.reset();
        mInnerCirclePath.addCircle(mCenter.x, mCenter.y, mInnerWhiteCircleRadius, Path.Direction.CW);
        double angle = 0;

        switch (mMode) {
            case color:
                angle = Math.toRadians(mCurrentColorArray[0]);
                break;
            case temperature:
                angle = Math.toRadians(mCurrentTemperatureAngle);
                break;
        }

        // This makes the base about 1.9 times mTriangleSize wide; for example, inner radius 58 and
        // triangle 11 give atan(10.45 / 58), about 10.2 degrees on each side.
        double baseAngle = Math.atan((mTriangleSize * 0.95) / mInnerWhiteCircleRadius);
        Point p1 = new Point((int) ((mInnerWhiteCircleRadius + mTriangleSize) * Math.cos(angle)), (int) ((mInnerWhiteCircleRadius + mTriangleSize) * Math.sin(angle)));
        Point p2 = new Point((int) (mInnerWhiteCircleRadius * Math.cos(angle - baseAngle)), (int) (mInnerWhiteCircleRadius * Math.sin(angle - baseAngle)));
        Point p3 = new Point((int) (mInnerWhiteCircleRadius * Math.cos(angle + baseAngle)), (int) (mInnerWhiteCircleRadius * Math.sin(angle + baseAngle)));

        mInnerCirclePath.moveTo(mCenter.x + p2.x, mCenter.y + p2.y);
        mInnerCirclePath.lineTo(mCenter.x + p1.x, mCenter.y + p1.y);
        mInnerCirclePath.lineTo(mCenter.x + p3.x, mCenter.y + p3.y);
        mInnerCirclePath.lineTo(mCenter.x + p2.x, mCenter.y + p2.y); // to close triangle
        mInnerCirclePath.close();
    }

    /**
     * Re-calculate all sized, positions and radius.
     *
     * @param viewWidth  New view width
     * @param viewHeight New view height
     */
    private void recalculateSizes(int viewWidth, int viewHeight) {
        // Takes the center as half the view size and derives every other size from mRadius; for
        // example, 600 by 800 px with a 40 px pointer gives mRadius 300 - 1 - 65 = 234, an inner
        // circle of 58, a triangle of 11 and a center circle of 23.
        mCenter.x = viewWidth / 2;
        mCenter.y = viewHeight / 2;
        // The margin of at least 65 px outside the disc leaves room for the pointer at the rim and
        // for the temperature labels drawn at mRadius + 40.
        mRadius = Math.min(mCenter.x, mCenter.y) - 1 - Math.max(pointerRadius, 65);
        mInnerWhiteCircleRadius = (int) (mRadius * 0.25);
        mTriangleSize = (int) (mInnerWhiteCircleRadius * 0.2);
        mCenterColorCircleRadius = (int) (mInnerWhiteCircleRadius * 0.4);
        // mCircle is the square that bounds the disc, used by every drawArc.
        mCircle.set(mCenter.x - mRadius, mCenter.y - mRadius, mCenter.x + mRadius, mCenter.y + mRadius);
        // Pointer positions are stored in pixels, so they are recomputed from the kept selection
        // after the center or the radius changes.
        switch (mMode) {
            case color:
                updatePositionsForColor(mCurrentColorArray);
                break;
            case temperature:
                updatePositionsForTemperature(mCurrentTemperature);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is taken as given in every measure mode.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (viewWidth < MIN_SIZE) {
            viewWidth = MIN_SIZE;
        }
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (viewHeight < MIN_SIZE) {
            viewHeight = MIN_SIZE;
        }
        setMeasuredDimension(viewWidth, viewHeight);

        // Only a real size change discards the cached bitmap; it is reset before the sizes change
        // so the next onDraw rebuilds it at the new mSize.
        if (mSize.x != viewWidth || mSize.y != viewHeight) {
            mSize.x = viewWidth;
            mSize.y = viewHeight;
            resetCircleBitmap();
            recalculateSizes(viewWidth, viewHeight);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true still consumes the gesture, even though nothing changes.
        if (!isActive || (mMode == MODE.white)) {
            return true;
        }
        double x = event.getX();
        double y = event.getY();
        double dx = mCenter.x - x;
        double dy = mCenter.y - y;
        double distance = Math.sqrt((dx * dx) + (dy * dy));
        // Inside the inner circle, when it is in use, the touch is pushed out along the same
        // direction to the inner circle's edge; for example, with inner radius 58 a touch 20 px
        // right of center becomes 58 px right of center.
        if (distance < mInnerWhiteCircleRadius && (mMode == MODE.temperature || isInnerCircleEnabled)) {
            x = mCenter.x - (dx / distance) * mInnerWhiteCircleRadius;
            y = mCenter.y - (dy / distance) * mInnerWhiteCircleRadius;
        } else if (distance > mRadius) {
            // A down outside the rim is rejected unless it lands within pointerRadius of the
            // current pointer, and returning false on a down means the rest of that gesture is not
            // delivered to this view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                double pointerDx = mPointerPosition.x - x;
                double pointerDy = mPointerPosition.y - y;
                //check if event position is close to the pointer. If not return false and do not process this event.
                if (Math.sqrt((pointerDx * pointerDx) + (pointerDy * pointerDy)) > pointerRadius) {
                    return false;
                }
            }

            //Event position is outside the circle, so we show pointer on the edge of circle
            x = mCenter.x - (dx / distance) * mRadius;
            y = mCenter.y - (dy / distance) * mRadius;
        }
        // Only down and move change the selection; an up reaches only the listener below.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
            switch (mMode) {
                case color:
                    mPointerPosition.x = (int) x;
                    mPointerPosition.y = (int) y;
                    // getColorForPosition writes into mCurrentColorArray and returns that same
                    // array.
                    mCurrentColorArray = getColorForPosition(mPointerPosition.x, mPointerPosition.y);
                    mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));
                    mPointerPaint.setColor(Color.HSVToColor(POINTER_COLOR_ALPHA, mCurrentColorArray));
                    invalidate();
                    break;
                case white:
                    mPointerPosition.x = (int) x;
                    mPointerPosition.y = (int) y;
                    mCenterColorCirclePaint.setColor(Color.WHITE);
                    mPointerPaint.setColor(Colors.argb(POINTER_COLOR_ALPHA, (Color.WHITE)));
                    invalidate();
                    break;
                case temperature:
                    // For example, with 14 values a touch at 100 degrees gives 100 / 25.71 = 3.89,
                    // so index 3 and 4000 K, and the pointer goes to the segment middle at 90
                    // degrees; the modulo turns an angle of 360 into segment 0.
                    int tempAngle = getAngleForPosition((int) x, (int) y);
                    float angle = 360f / mTemperatureValues.length;
                    int id = (int) (tempAngle / angle) % mTemperatureValues.length;
                    int temp = mTemperatureValues[id];
                    // The pointer and paints change only when the touch crosses into another
                    // segment, so moving within one segment causes no redraw.
                    if (mCurrentTemperature != temp) {
                        mCurrentTemperature = temp;
                        mCurrentTemperatureAngle = angle * (id + 0.5f);
                        double cos = Math.cos(Math.toRadians(mCurrentTemperatureAngle));
                        double sin = Math.sin(Math.toRadians(mCurrentTemperatureAngle));
                        // The temperature pointer sits two pointer radii inside the rim rather
                        // than at the touch point.
                        int r = mRadius - (pointerRadius * 2);
                        mPointerPosition.x = mCenter.x + (int) (r * cos);
                        mPointerPosition.y = mCenter.y + (int) (r * sin);
                        mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                        mPointerPaint.setColor(Colors.argb(POINTER_COLOR_ALPHA, (TemperatureColor.kelvinToRGB(mCurrentTemperature))));
                        invalidate();
                    }
                    break;
            }
        }
        // A value is reported only on move, while down and up report only start and stop; in
        // temperature mode the value is the Kelvin number, not a color.
        if (mActionListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mActionListener.onStartTouch(this);
                    break;
                case MotionEvent.ACTION_UP:
                    mActionListener.onStopTouch(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    switch (mMode) {
                        case color:
                            mActionListener.onColorPickerValueChanged(this, getColor());
                            break;
                        case white:
                            mActionListener.onColorPickerValueChanged(this, Color.WHITE);
                            break;
                        case temperature:
                            mActionListener.onColorPickerValueChanged(this, getTemperature());
                            break;
                    }

                    break;
            }
        }
        return true;
    }

    /**
     * Get color which corresponds to provided coordinates
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @return array of angle, saturation and value which corresponds to the pointer position.
     */
    private float[] getColorForPosition(int x, int y) {
        // Hue is the angle of the point and saturation is its distance divided by mRadius, with
        // value fixed at 1; for example, a point 117 px right of center with mRadius 234 gives hue
        // 0 and saturation 0.5.
        int angle = getAngleForPosition(x, y);
        mCurrentColorArray[0] = angle;
        double dx = (x - mCenter.x);
        double dy = (y - mCenter.y);
        float s = (float) (Math.sqrt((dx * dx) + (dy * dy))) / mRadius;
        mCurrentColorArray[1] = s;
        mCurrentColorArray[2] = 1;
        return mCurrentColorArray;
    }

    private int getAngleForPosition(int x, int y) {
        int angle;
        double dx = (x - mCenter.x);
        double dy = (y - mCenter.y);
        // acos gives 0 to 180 degrees, which only tells which side of the vertical axis the point
        // is on; points above the center are mirrored to 180 to 360, matching drawArc's clockwise
        // screen angles. For example, a point straight above the center gives acos(0) = 90, which
        // becomes 270.
        angle = (int) (Math.acos(dx / (Math.sqrt((dx * dx) + (dy * dy)))) / Math.PI * 180);
        if (y < mCenter.y) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Calculate pointer position for selected color
     *
     * @param colorArray hsv array for color
     */
    private void updatePositionsForColor(float[] colorArray) {

        //set the pointer position in draw area
        double angle = Math.toRadians(colorArray[0]);
        // This is the inverse of getColorForPosition: hue becomes the angle and saturation becomes
        // the fraction of mRadius, while the value channel has no position.
        float r = mRadius * colorArray[1];
        mPointerPosition.x = mCenter.x + (int) (r * Math.cos(angle));
        mPointerPosition.y = mCenter.y + (int) (r * Math.sin(angle));
    }

    /**
     * Converts mCurrentColorArray on every call, including any value channel kept from setColor.
     */
    public int getColor() {
        return Color.HSVToColor(mCurrentColorArray);
    }

    /**
     * Recycles the cached bitmap's pixels and clears the field, so the next onDraw builds a fresh
     * bitmap for the current mode and size.
     */
    private void resetCircleBitmap() {
        if (mCircleBitmap != null) {
            mCircleBitmap.recycle();
            mCircleBitmap = null;
        }
    }

    /**
     * The bitmap depends on the mode, so it is dropped, and the pointer and paints are rebuilt
     * from the selection kept for the new mode; white mode needs nothing beyond a redraw.
     */
    public void setMode(MODE mode) {
        if (mode != mMode) {
            mMode = mode;
            resetCircleBitmap();
            switch (mode) {
                case color:
                    updatePositionsForColor(mCurrentColorArray);
                    mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));
                    mPointerPaint.setColor(Color.HSVToColor(POINTER_COLOR_ALPHA, mCurrentColorArray));
                    break;
                case temperature:
                    updatePositionsForTemperature(mCurrentTemperature);
                    mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                    mPointerPaint.setColor(Colors.argb(POINTER_COLOR_ALPHA, (TemperatureColor.kelvinToRGB(mCurrentTemperature))));
                    break;
            }

            invalidate();
        }
    }

    /**
     * The value is stored in any mode but applied to the pointer and paints only in temperature
     * mode.
     */
    public void setTemperature(int temperature) {
        if (temperature != mCurrentTemperature) {
            mCurrentTemperature = temperature;
            if (mMode == MODE.temperature) {
                updatePositionsForTemperature(mCurrentTemperature);
                mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                mPointerPaint.setColor(Colors.argb(POINTER_COLOR_ALPHA, (TemperatureColor.kelvinToRGB(mCurrentTemperature))));
                resetCircleBitmap();
                invalidate();
            }
        }
    }


    /**
     * Compares by content and then keeps the caller's array itself, not a copy; segment count,
     * widths and labels all follow from it, so the ring bitmap is rebuilt.
     */
    public void setTemperatureValues(int[] temperatureValues) {
        if (!Arrays.equals(mTemperatureValues, temperatureValues)) {
            mTemperatureValues = temperatureValues;
            if (mMode == MODE.temperature) {
                updatePositionsForTemperature(mCurrentTemperature);
                mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                mPointerPaint.setColor(Colors.argb(POINTER_COLOR_ALPHA, (TemperatureColor.kelvinToRGB(mCurrentTemperature))));
                resetCircleBitmap();
                invalidate();
            }
        }
    }

    /**
     * Calculate pointer position for the current temperature
     */
    private void updatePositionsForTemperature(int temperature) {
        // Finds the index of mCurrentTemperature by a linear search, and a value missing from the
        // array falls back to index 0; for example, 3200 K with the default list puts the pointer
        // in the 2500 K segment at about 12.9 degrees, while the center circle still shows the
        // color of 3200 K.
        float angle = 360f / mTemperatureValues.length;
        int id = 0;
        for (int i = 0; i < mTemperatureValues.length; i++) {
            if (mTemperatureValues[i] == mCurrentTemperature) {
                id = i;
                break;
            }
        }
        // Adding half a step puts the pointer in the middle of its segment.
        mCurrentTemperatureAngle = angle * (id + 0.5f);
        double cos = Math.cos(Math.toRadians(mCurrentTemperatureAngle));
        double sin = Math.sin(Math.toRadians(mCurrentTemperatureAngle));
        int r = mRadius - (pointerRadius * 2);
        mPointerPosition.x = mCenter.x + (int) (r * cos);
        mPointerPosition.y = mCenter.y + (int) (r * sin);
    }

    public MODE getMode() {
        return mMode;
    }

    public int getTemperature() {
        return mCurrentTemperature;
    }

    /**
     * Turn on/turn off showing inner circle with selection triangle
     *
     * @param innerCircleEnabled state of view
     */
    public void setInnerCircleEnabled(boolean innerCircleEnabled) {
        // postInvalidate allows this to be called from a thread other than the UI thread.
        isInnerCircleEnabled = innerCircleEnabled;
        postInvalidate();
    }

    public void setSideColors(List<Integer> colors) {
        // Copies the given items into this view's own list, replacing any earlier ones.
        sideColors.clear();
        sideColors.addAll(colors);
        postInvalidate();
    }
}
