/*
 * A custom View that draws a circular wheel and lets the user pick a night-light color, either as
 * hue and saturation on a color wheel or as one of a list of color temperatures laid out in equal
 * pie slices. onMeasure records the size, drops the cached wheel bitmap and calls
 * recalculateSizes, which derives the radius, the inner circle and the pointer position. onDraw
 * rebuilds the bitmap for the current mode when it is missing and draws the pointer on top; in
 * temperature mode it also draws the white inner circle with its triangle and the center color
 * swatch. onTouchEvent maps touches to hue and saturation or to a temperature slice, updates
 * mCurrentColorArray or mCurrentTemperature, and reports press, change and release to the
 * listener. The setters share that same state and drop the bitmap so that the next draw rebuilds
 * it.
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
import com.torvilor.android.utils.TemperatureColor;

import java.util.Arrays;

/**
 * NightLightColorPicker.class.
 * Color Picker control for night light color.
 * Can work in color or temperature mode.
 * Use setMode(MODE) to change mode.
 * <p/>
 * Internally works with HSV color presentation as:
 * H - Hue angle.
 * S - Saturation.
 * V - Value.
 * <p/>
 * NOTE:
 * Hue angle starts from right zero side of circle.
 * Saturation is percentage between mRadius and center. Full saturation at mRadius.
 *
 */
public class NightLightColorPicker extends View {

    /**
     * Floor in pixels for each measured dimension.
     */
    private static final int MIN_SIZE = 100;

    /**
     * Radius in pixels of the pointer disc; also the tolerance around the pointer within which a
     * press outside the wheel is still accepted.
     */
    private static final int POINTER_RADIUS = 50;

    /**
     * Gap in pixels between the wheel edge and the chords along which the temperature labels are
     * drawn.
     */
    private static final int TEMPERATURE_TEXT_OFFSET = 40;
    private static final int TEMPERATURE_TEXT_SIZE = 25;

    /**
     * Wheel radius in pixels, set by recalculateSizes; saturation 1 maps to this distance from
     * mCenter.
     */
    private int mRadius;
    private int mInnerWhiteCircleRadius;
    private int mTriangleSize;
    private int mCenterColorCircleRadius;
    private Point mCenter = new Point(0, 0);
    private Paint mPaint;
    private RectF mCircle = new RectF();
    private Paint mPointerPaint;
    private Paint mCircleStrokePaint;
    private Paint mInnerCirclePaint;
    private Path mTemperatureTextPath = new Path();


    public enum MODE {
        color,
        temperature,
    }

    private MODE mMode = MODE.color;

    //Paint that fills central circle with current color
    private Paint mCenterColorCirclePaint;

    //Paint that shows lines separator on temperature palette
    private Paint mTemperatureSeparatorPaint;

    //Paint that shows temperature values on temperature palette
    private Paint mTemperatureTextPaint;

    /**
     * Scratch HSV array used only while painting the wheel; index 0 is overwritten for each
     * degree, while saturation and value stay at 1.
     */
    private float[] mColorArray = {0, 1, 1};

    /**
     * Selected color as HSV (hue 0..360, saturation 0..1, value); getColor packs it into an int,
     * and getColorForPosition writes into it in place.
     */
    private float[] mCurrentColorArray = {0, 1, 1};

    /**
     * Pointer center in view pixels, recomputed from the selection whenever sizes, mode or
     * selection change.
     */
    private Point mPointerPosition = new Point(0, 0);
    private Point mSize = new Point();

    //Inner white circle with a triangle pointing towards the current selection.
    private Path mInnerCirclePath = new Path();

    /**
     * Cached drawing of the wheel for the current mode and size; null means onDraw must rebuild
     * it.
     */
    private Bitmap mCircleBitmap;


    /**
     * When false, onTouchEvent consumes touches without changing the selection or notifying the
     * listener.
     */
    private boolean isActive = true;

    //Array that stores available temperatures.
    private int[] mTemperatureValues = {2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000};

    //Stores current temperature
    private int mCurrentTemperature = 2500;

    //Stores current temperature angle for pointer/triangle position
    private float mCurrentTemperatureAngle = 0;

    //Listener for the night light color changes.
    private OnNightLightColorPickerActionListener mActionListener;

    public void setActionListener(OnNightLightColorPickerActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Converts c to HSV into the shared selection. Only color mode moves the pointer, recolors the
     * swatch and forces a redraw; in temperature mode the new HSV is only stored and shows up when
     * color mode is next set. The early return skips all work when the packed color is unchanged.
     */
    public void setColor(int c) {
        if (getColor() == c) {
            return;
        }
        Color.colorToHSV(c, mCurrentColorArray);
        switch (mMode) {
            case color:
                updatePositionsForColor(mCurrentColorArray);
                mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));
                resetCircleBitmap();
                invalidate();
                break;
        }
    }

    public NightLightColorPicker(Context context) {
        super(context);
        init(context);
    }

    public NightLightColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Shadow layers on shapes are not rendered by hardware acceleration on older platform
        // levels, so the view is drawn in software; the pointer and inner-circle paints rely on
        // shadows.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(2);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointerPaint.setColor(Color.parseColor("#99ffffff"));
        mPointerPaint.setShadowLayer(2, 0, 4, Color.parseColor("#44333333"));
        mPointerPaint.setStyle(Paint.Style.FILL);

        mCircleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleStrokePaint.setStyle(Paint.Style.STROKE);
        mCircleStrokePaint.setStrokeWidth(2);
        mCircleStrokePaint.setColor(ContextCompat.getColor(context, R.color.arlo_gray));

        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerCirclePaint.setColor(Color.parseColor("#ffffff"));
        mInnerCirclePaint.setShadowLayer(2, 0, 4, Color.parseColor("#44333333"));
        mInnerCirclePaint.setStyle(Paint.Style.FILL);
        mInnerCirclePaint.setStrokeJoin(Paint.Join.ROUND);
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

        //Setting to default mode
        switch (mMode) {
            case color:
                // mCenter and mRadius are still zero at this point, so the pointer sits at the
                // origin until onMeasure calls recalculateSizes.
                updatePositionsForColor(mCurrentColorArray);
                mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));
                break;
            case temperature:
                updatePositionsForTemperature(mCurrentTemperature);
                mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                break;
        }

    }

    /**
     * The wheel bitmap is built only on the first draw after a size, mode or selection reset, so
     * the per-slice gradients are not repainted every frame. Color mode draws only the wheel and
     * pointer; temperature mode also draws the inner circle with its triangle, the filled center
     * swatch and a one-pixel-inset outline around it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Clear canvas
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        switch (mMode) {
            case color:
                if (mCircleBitmap == null) {
                    createColorCircle();
                }
                canvas.drawBitmap(mCircleBitmap, 0, 0, null);
                canvas.drawCircle(mPointerPosition.x, mPointerPosition.y, POINTER_RADIUS, mPointerPaint);
                break;
            case temperature:
                if (mCircleBitmap == null) {
                    createTemperatureCircle();
                }
                canvas.drawBitmap(mCircleBitmap, 0, 0, null);
                canvas.drawCircle(mPointerPosition.x, mPointerPosition.y, POINTER_RADIUS, mPointerPaint);

                // The inner path is rebuilt every frame because its triangle follows
                // mCurrentTemperatureAngle, which touches change without resetting the bitmap.
                createInnerCircle();
                canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
                canvas.drawCircle(mCenter.x, mCenter.y, mCenterColorCircleRadius, mCenterColorCirclePaint);
                canvas.drawCircle(mCenter.x, mCenter.y, mCenterColorCircleRadius - 1, mCircleStrokePaint);
                break;

        }

    }


    /**
     * Paints 360 one-degree pie wedges, each with a linear gradient from white at the center to
     * the fully saturated hue at the rim, so distance from the center reads as saturation,
     * matching getColorForPosition. Each gradient points at the wedge midpoint, i + 0.5 degrees;
     * for example wedge 90 covers 90..91 degrees and its gradient runs toward 90.5 degrees, which
     * is straight down because canvas y grows downward.
     */
    private void createColorCircle(){
        mCircleBitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvasBitmap = new Canvas(mCircleBitmap);
        canvasBitmap.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < 360; i++) {
            mColorArray[0] = i;
            mPaint.setColor(Color.HSVToColor(mColorArray));
            //find end point
            float endX = mCenter.x + (float) Math.cos(Math.toRadians(i + 0.5f)) * mRadius;
            float endY = mCenter.y + (float) Math.sin(Math.toRadians(i + 0.5f)) * mRadius;
            //set linear gradient to have effect of getting lighter as center in near
            mPaint.setShader(new LinearGradient(mCenter.x, mCenter.y, endX, endY, Color.WHITE, Color.HSVToColor(mColorArray), Shader.TileMode.CLAMP));
            canvasBitmap.drawArc(mCircle, i, 1, true, mPaint);
        }
        // mPaint is shared with createTemperatureCircle, which fills with plain colors, so the
        // last gradient must not stay attached.
        mPaint.setShader(null);
        canvasBitmap.drawCircle(mCenter.x, mCenter.y, mRadius, mCircleStrokePaint);
    }

    /**
     * Splits the wheel into one equal slice per entry of mTemperatureValues, clockwise from the
     * right, each filled with that temperature's RGB and started by a white radial line. Each
     * label is drawn along the chord between its slice's two end angles at mRadius +
     * TEMPERATURE_TEXT_OFFSET. With the default 14 values, arc is about 25.71 degrees, so 2500
     * spans 0..25.71 and 9000 spans 334.29..360.
     */
    private void createTemperatureCircle() {
        mCircleBitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvasBitmap = new Canvas(mCircleBitmap);
        canvasBitmap.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int k = mTemperatureValues.length;
        float arc = 360f / k;
        int temperature;
        int color;
        double xStart;
        double yStart;
        // Starting at 2, outside the cosine range, marks that no end point has been computed
        // before the first slice.
        double xEnd = 2;
        double yEnd = 2;
        //Offset from circle
        float offset = mRadius + TEMPERATURE_TEXT_OFFSET;
        //Draw text side by side
        for (int i = 0; i < k; i++) {
            temperature = mTemperatureValues[i];
            color = TemperatureColor.kelvinToRGB(temperature);
            mPaint.setColor(color);
            float angle = i * arc;
            //Draw filled arc
            canvasBitmap.drawArc(mCircle, angle, arc, true, mPaint);
            //Draw empty arc, which will act as line
            canvasBitmap.drawArc(mCircle, angle, 0, true, mTemperatureSeparatorPaint);

            //One trigonometry value is pre-calculated from the past iteration
            boolean isPrecalculated = xEnd <= 1;
            //Find temperature text start and end points along unit circle
            xStart = isPrecalculated ? xEnd : Math.cos(Math.toRadians(angle));
            // From the second slice on, the previous slice's end angle is this slice's start
            // angle, so its cosine and sine are reused instead of computed again.
            yStart = isPrecalculated ? yEnd : Math.sin(Math.toRadians(angle));
            xEnd = Math.cos(Math.toRadians(angle + arc));
            yEnd = Math.sin(Math.toRadians(angle + arc));

            float xStartTranslatedOffset = mCenter.x + (float) (offset * xStart);
            float yStartTranslatedOffset = mCenter.y + (float) (offset * yStart);
            float xEndTranslatedOffset = mCenter.x + (float) (offset * xEnd);
            float yEndTranslatedOffset = mCenter.y + (float) (offset * yEnd);

            // The shared path is reset so that each label is laid along only its own chord.
            mTemperatureTextPath.reset();
            mTemperatureTextPath.moveTo(xStartTranslatedOffset, yStartTranslatedOffset);
            mTemperatureTextPath.lineTo(xEndTranslatedOffset, yEndTranslatedOffset);

            // The chord runs from the start angle to the end angle, so labels read in the
            // clockwise direction around the wheel.
            canvasBitmap.drawTextOnPath(String.valueOf(temperature), mTemperatureTextPath, 0, 0, mTemperatureTextPaint);

        }
        //Draw last arc with zero start and end arcs as a line separator
        canvasBitmap.drawArc(mCircle, 0, 0, true, mTemperatureSeparatorPaint);
        canvasBitmap.drawCircle(mCenter.x, mCenter.y, mRadius, mCircleStrokePaint);
    }

    /**
     * Creates white inner circle and a triangle on it pointing towards the specified angle
     */
    private void createInnerCircle() {
        mInnerCirclePath.reset();
        mInnerCirclePath.addCircle(mCenter.x, mCenter.y, mInnerWhiteCircleRadius, Path.Direction.CW);

        double angle = 0;

        // In color mode the triangle points along the hue, the same direction as the pointer; in
        // temperature mode it points at the middle of the selected slice.
        switch (mMode) {
            case color:
                angle = Math.toRadians(mCurrentColorArray[0]);
                break;
            case temperature:
                angle = Math.toRadians(mCurrentTemperatureAngle);
                break;
        }

        //Calculating triangle on the inner circle rotated towards specified angle
        double angleBetweenSides = Math.atan(0.95 * mTriangleSize / mInnerWhiteCircleRadius);
        //Top side
        Point p0 = new Point((int) ((mInnerWhiteCircleRadius + mTriangleSize) * Math.cos(angle)),
                (int) ((mInnerWhiteCircleRadius + mTriangleSize) * Math.sin(angle)));
        //Left side
        Point p1 = new Point((int) (mInnerWhiteCircleRadius * Math.cos(angle - angleBetweenSides)),
                (int) (mInnerWhiteCircleRadius * Math.sin(angle - angleBetweenSides)));
        //Right side
        Point p2 = new Point((int) (mInnerWhiteCircleRadius * Math.cos(angle + angleBetweenSides)),
                (int) (mInnerWhiteCircleRadius * Math.sin(angle + angleBetweenSides)));

        // The triangle has its apex p0 at radius inner + triangleSize and base points p1 and p2 on
        // the inner circle, each atan(0.95 × triangleSize / innerRadius) away from the pointing
        // angle; with innerRadius 46 and triangleSize 9 that half-angle is about 10.6 degrees. The
        // points are offsets from the center, truncated to whole pixels, so mCenter is added here.
        mInnerCirclePath.moveTo(mCenter.x + p1.x, mCenter.y + p1.y);
        mInnerCirclePath.lineTo(mCenter.x + p0.x, mCenter.y + p0.y);
        mInnerCirclePath.lineTo(mCenter.x + p2.x, mCenter.y + p2.y);
        mInnerCirclePath.lineTo(mCenter.x + p1.x, mCenter.y + p1.y);
        mInnerCirclePath.close();
    }

    /**
     * Method that recalculates sizes of elements once again
     */
    private void recalculateSizes(int w, int h) {
        mCenter.x = w / 2;
        mCenter.y = h / 2;
        // Example: a 600 by 500 view gives center (300, 250) and radius 249, then minus max(50, 40
        // + 25 = 65) gives 184, leaving an inner circle of 46, a triangle of 9 and a center swatch
        // of 18.
        mRadius = Math.min(mCenter.x, mCenter.y) - 1;
        //Leave room for the pointer and the temperature text around the circle
        mRadius -= Math.max(POINTER_RADIUS, TEMPERATURE_TEXT_OFFSET + TEMPERATURE_TEXT_SIZE);
        mInnerWhiteCircleRadius = (int) (mRadius * 0.25);
        mTriangleSize = (int) (mInnerWhiteCircleRadius * 0.2);
        mCenterColorCircleRadius = (int) (mInnerWhiteCircleRadius * 0.4);
        // mCircle is the square bounding the wheel, used by every drawArc call.
        mCircle.set(mCenter.x - mRadius, mCenter.y - mRadius, mCenter.x + mRadius, mCenter.y + mRadius);
        // The pointer position depends on mCenter and mRadius, so it is derived again from the
        // current selection.
        switch (mMode) {
            case color:
                updatePositionsForColor(mCurrentColorArray);
                break;
            case temperature:
                updatePositionsForTemperature(mCurrentTemperature);
                break;
        }
    }

    /**
     * Takes each spec size as given, whatever its mode, and raises it to MIN_SIZE. Only a real
     * size change drops the bitmap and recomputes geometry, so repeated measure passes at the same
     * size keep the cache.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width < MIN_SIZE) {
            width = MIN_SIZE;
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height < MIN_SIZE) {
            height = MIN_SIZE;
        }
        setMeasuredDimension(width, height);
        if (mSize.x != width || mSize.y != height) {
            mSize.x = width;
            mSize.y = height;
            resetCircleBitmap();
            recalculateSizes(width, height);
            invalidate();
        }
    }

    /**
     * Touches are projected onto the wheel: in temperature mode a touch inside the inner white
     * circle is pushed out to its edge, and a touch beyond mRadius is pulled back onto the rim. A
     * press beyond the rim that is not within POINTER_RADIUS of the pointer returns false, so the
     * rest of that gesture is not delivered here; every other event returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isActive) {
            return true;
        }

        double x = event.getX();
        double y = event.getY();
        // dx and dy point from the touch toward the center, which is why the projected points
        // below are the center minus the scaled offset.
        double dx = mCenter.x - x;
        double dy = mCenter.y - y;

        double d = Math.sqrt(dx * dx + dy * dy);

        if (d < mInnerWhiteCircleRadius && mMode == MODE.temperature) {
            //Touches inside the white inner circle are moved onto its edge
            dx /= d;
            dy /= d;
            dx *= mInnerWhiteCircleRadius;
            dy *= mInnerWhiteCircleRadius;
            x = mCenter.x - dx;
            y = mCenter.y - dy;
        } else if (d > mRadius) {
            //User can not start dragging outside of circle. Have to press on circle or pointer
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                double pointerDx = mPointerPosition.x - x;
                double pointerDy = mPointerPosition.y - y;

                if (Math.sqrt(pointerDx * pointerDx + pointerDy * pointerDy) > POINTER_RADIUS) {
                    return false;
                }
            }

            // Normalizes to a unit vector and scales it to mRadius; for example a touch 300 px
            // right of center with mRadius 184 becomes 184 px right of center.
            dx /= d;
            dy /= d;
            dx *= mRadius;
            dy *= mRadius;

            x = mCenter.x - dx;
            y = mCenter.y - dy;
        }

        //Selection is updated on press and drag
        boolean updatePosition = event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE;

        if (updatePosition) {

            switch (mMode) {
                case color:
                    // The pointer follows the projected touch, and getColorForPosition turns it
                    // into hue and a saturation of at most 1.
                    mPointerPosition.x = (int) x;
                    mPointerPosition.y = (int) y;
                    mCurrentColorArray = getColorForPosition((int) mPointerPosition.x, (int) mPointerPosition.y);
                    //update central color
                    mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));
                    invalidate();
                    break;
                case temperature:
                    // Example with 14 values: arc is about 25.71 degrees, so a touch at 100
                    // degrees gives index 3, which is 4000, and the pointer snaps to 3.5 × 25.71 =
                    // 90 degrees at mRadius - 100 from the center. Nothing is redrawn while the
                    // touch stays in the same slice.
                    int angle = getAngleForPosition((int) x, (int) y);
                    float arc = 360f / mTemperatureValues.length;
                    int index = (int) (angle / arc) % mTemperatureValues.length;
                    if (mCurrentTemperature != mTemperatureValues[index]) {
                        mCurrentTemperature = mTemperatureValues[index];
                        mCurrentTemperatureAngle = ((float) index + 0.5f) * arc;
                        //Recalculate temperature position
                        double xTranslation = Math.cos(Math.toRadians(mCurrentTemperatureAngle));
                        double yTranslation = Math.sin(Math.toRadians(mCurrentTemperatureAngle));
                        int offset = mRadius - 100;
                        mPointerPosition.x = mCenter.x + (int) (offset * xTranslation);
                        mPointerPosition.y = mCenter.y + (int) (offset * yTranslation);
                        mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                        invalidate();
                    }
                    break;
            }
        }

        // Value changes are reported only on moves, so a tap without a move delivers press and
        // release but no value. In color mode the value is the packed color, in temperature mode
        // the kelvin number.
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
                            mActionListener.onNightLightValueChanged(this, getColor());
                            break;
                        case temperature:
                            mActionListener.onNightLightValueChanged(this, getTemperature());
                            break;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Get the color associated to the specified location on the Color Wheel.
     *
     * @param x x position on View.
     * @param y y position on View.
     * @return Color at specified position.
     */

    private float[] getColorForPosition(int x, int y) {
        // Writes hue and saturation into mCurrentColorArray in place and returns that same array;
        // value keeps its old entry. Saturation is distance over mRadius, for example 92 px from
        // the center with mRadius 184 gives 0.5.
        int h = getAngleForPosition(x, y);
        mCurrentColorArray[0] = h;
        double dx = x - mCenter.x;
        double dy = y - mCenter.y;

        double d = Math.sqrt(dx * dx + dy * dy);

        float s = (float) d / mRadius;
        mCurrentColorArray[1] = s;
        return mCurrentColorArray;
    }

    /**
     * Returns whole degrees clockwise from the positive x axis in screen coordinates, as drawArc
     * uses. acos of the normalized x gives 0..180, and points above the center are mirrored to 360
     * - h; for example a point straight above the center gives 90, then 270.
     */
    private int getAngleForPosition(int x, int y) {

        double dx = x - mCenter.x;
        double dy = y - mCenter.y;

        double d = Math.sqrt(dx * dx + dy * dy);

        dx /= d;
        int h = (int) (Math.acos(dx) / Math.PI * 180);

        if (y < mCenter.y) {
            h = 360 - h;
        }
        return h;
    }

    /**
     * Inverse of getColorForPosition: hue sets the direction and saturation × mRadius the
     * distance, truncated to whole pixels.
     */
    private void updatePositionsForColor(float[] color) {

        double rad = Math.toRadians(color[0]);
        float s = color[1] * mRadius;

        mPointerPosition.x = mCenter.x + (int) (s * Math.cos(rad));
        mPointerPosition.y = mCenter.y + (int) (s * Math.sin(rad));
    }

    /**
     * Packs the HSV selection; in temperature mode it still reflects the last color selection, not
     * the temperature.
     */
    public int getColor() {
        return Color.HSVToColor(mCurrentColorArray);
    }

    /**
     * Recycles the bitmap to release its pixel memory at once and nulls it so onDraw rebuilds it;
     * the old bitmap must not be used afterwards.
     */
    private void resetCircleBitmap(){
        if (mCircleBitmap != null) {
            mCircleBitmap.recycle();
            mCircleBitmap = null;
        }
    }

    /**
     * Each mode draws a different wheel, so switching discards the bitmap and places the pointer
     * and swatch from the selection kept for the new mode; each mode's selection survives while
     * the other mode is active.
     */
    public void setMode(MODE m) {
        if (m == mMode) {
            return;
        }
        mMode = m;
        resetCircleBitmap();
        switch (m) {
            case color:
                updatePositionsForColor(mCurrentColorArray);
                mCenterColorCirclePaint.setColor(Color.HSVToColor(mCurrentColorArray));

                break;
            case temperature:
                updatePositionsForTemperature(mCurrentTemperature);
                mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));

                break;
        }
        invalidate();
    }

    /**
     * Stores the value in either mode but redraws only in temperature mode; a value not found in
     * mTemperatureValues puts the pointer on the first slice.
     */
    public void setTemperature(final int temperature) {
        if (temperature == mCurrentTemperature) {
            return;
        }
        mCurrentTemperature = temperature;
        if (mMode == MODE.temperature) {
            updatePositionsForTemperature(mCurrentTemperature);
            mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
            resetCircleBitmap();
            invalidate();
        }
    }

    /**
     * Set temperature values for color picker
     */

    public void setTemperatureValues(int[] temperatureValues) {
        // Arrays are compared by contents, so an equal copy changes nothing; otherwise the given
        // array itself is kept, and slice count, labels and pointer follow its length and order on
        // the next draw.
        if (!Arrays.equals(mTemperatureValues, temperatureValues)) {
            mTemperatureValues = temperatureValues;
            if (mMode == MODE.temperature) {
                updatePositionsForTemperature(mCurrentTemperature);
                mCenterColorCirclePaint.setColor(TemperatureColor.kelvinToRGB(mCurrentTemperature));
                resetCircleBitmap();
                invalidate();
            }
        }
    }

    /**
     * Places the pointer at the middle of the slice holding mCurrentTemperature, at mRadius - 100
     * from the center, and records that angle for the inner triangle. With 14 values, 3000 is
     * index 1, giving 1.5 × 25.71 ≈ 38.6 degrees.
     */
    private void updatePositionsForTemperature(int temperature) {
        float arc = 360f / mTemperatureValues.length;
        int index = 0;
        for (int i = 0; i < mTemperatureValues.length; i++) {
            if (mTemperatureValues[i] == mCurrentTemperature) {
                index = i;
                break;
            }
        }
        mCurrentTemperatureAngle = ((float) index + 0.5f) * arc;
        //Recalculate temperature position
        double xTranslation = Math.cos(Math.toRadians(mCurrentTemperatureAngle));
        double yTranslation = Math.sin(Math.toRadians(mCurrentTemperatureAngle));
        int offset = mRadius - 100;
        mPointerPosition.x = mCenter.x + (int) (offset * xTranslation);
        mPointerPosition.y = mCenter.y + (int) (offset * yTranslation);
    }

    public MODE getMode() {
        return mMode;
    }

    public int getTemperature() {
        return mCurrentTemperature;
    }

}
