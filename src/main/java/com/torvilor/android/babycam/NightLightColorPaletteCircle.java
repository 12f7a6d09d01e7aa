/*
 * Draws a round color swatch that fills its measured bounds, outlined by a thin gray ring, and
 * shifts the fill's brightness while pressed. setColor stores the color and requests a redraw,
 * onMeasure derives the center and radius from the size, and onDraw builds the fill from the
 * stored color, using the pressed flag that onTouchEvent sets and clears.
 */
package com.torvilor.android.babycam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvilor.android.R;

public class NightLightColorPaletteCircle extends View {

    private Paint mFillPaint;
    private Paint mStrokePaint;
    private Point mCenter = new Point(0, 0);;
    private Point mSize = new Point();
    private int mRadius;
    private int mColor;
    private float[] mHSV = new float[3];

    private boolean isTouched = false;

    public NightLightColorPaletteCircle(Context context) {
        super(context);
        init(context);
    }

    public NightLightColorPaletteCircle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // create fill paint for drawing the circle fill color
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);

        // create stroke paint for drawing the thin gray circle around the color
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2);
        mStrokePaint.setColor(ContextCompat.getColor(context, R.color.arlo_gray));
    }

    public void setColor(int color) {

        mColor = color;
        mFillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are used whatever their mode, so the circle takes exactly the size its
        // parent offers.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Geometry is recomputed only when the size actually changes.
        if (mSize.x != width || mSize.y != height) {
            mSize.x = width;
            mSize.y = height;

            mCenter.x = width/2;
            mCenter.y = height/2;
            // The 2-pixel stroke is centered on the radius, so subtracting 1 keeps its outer edge
            // inside the view: a 60-pixel view gives center 30 and radius 29, and the stroke
            // reaches out to 30.
            mRadius = Math.min(mCenter.x, mCenter.y) - 1;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clears the previous frame so a new color is not blended over the old pixels.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int fillColor = mColor;
        if (isTouched) {
            // change the color for a little
            Color.colorToHSV(mColor, mHSV);
            // HSV value runs from 0 to 1, so dark colors get brighter and others darker, staying
            // in range: 0.2 becomes 0.5, 0.8 becomes 0.5.
            if (mHSV[2] < 0.3) {
                mHSV[2] += 0.3;
            } else {
                mHSV[2] -= 0.3;
            }
            fillColor = Color.HSVToColor(mHSV);
        }

        // The paint color is reset on every draw, so mColor remains the source of the unpressed
        // color.
        mFillPaint.setColor(fillColor);
        canvas.drawCircle(mCenter.x, mCenter.y, mRadius, mFillPaint);
        canvas.drawCircle(mCenter.x, mCenter.y, mRadius, mStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The View handling runs first so the click listener still fires; its result is returned
        // unchanged.
        boolean superCall = super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouched = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouched = false;
                invalidate();
                break;
        }
        return superCall;
    }
}
