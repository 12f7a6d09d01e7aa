/*
 * Draws a rounded outline around the whole view and, in the same color, a filled rounded rectangle
 * for a sub-area given as fractions of the view's size. Corner radius, stroke width, color and
 * aspect ratio come from XML attributes at construction, with dp-based defaults. The setters
 * update the stored value and the paint that onDraw reads, then redraw. A ratio change requests a
 * new layout instead, because onMeasure uses the ratio to derive whichever side is not given
 * exactly.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;

public class ZoomLocationView extends View {

    private static final String TAG = ZoomLocationView.class.getSimpleName();

    /**
     * Width divided by height, used by onMeasure; for example a 100 px wide view gets 100 / 1.7778
     * = 56.25, truncated to 56 px high.
     */
    private static final float DEFAULT_ASPECT_RATIO = 1.77777777778f;
    private static final int DEFAULT_CORNER_RADIUS_DP = 2;
    private static final int DEFAULT_STROKE_WIDTH_DP = 2;
    private static final int DEFAULT_WIDTH_DP = 100;
    private static final int DEFAULT_COLOR = Color.parseColor("#909090");


    /**
     * Fractions of the view's width and height, so (0, 0, 1, 1) covers the whole view; onDraw
     * scales them by the current size.
     */
    private RectF area = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    private float aspectRatio;
    private int cornerRadius;
    private int strokeWidth;
    private int color;

    private Paint strokePaint;
    private Paint areaPaint;

    public ZoomLocationView(Context context) {
        super(context);
        setup(null);
    }

    public ZoomLocationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public ZoomLocationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {

        // The one-argument constructor passes null attrs, and then every read below falls back to
        // its default.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ZoomLocationView);
        cornerRadius = attributes.getDimensionPixelSize(R.styleable.ZoomLocationView_zoomCornerRadius, getPixelsForDp(DEFAULT_CORNER_RADIUS_DP));
        strokeWidth = attributes.getDimensionPixelSize(R.styleable.ZoomLocationView_zoomStrokeWidth, getPixelsForDp(DEFAULT_STROKE_WIDTH_DP));
        color = attributes.getColor(R.styleable.ZoomLocationView_zoomColor, DEFAULT_COLOR);
        aspectRatio = attributes.getFloat(R.styleable.ZoomLocationView_zoomAspectRatio, DEFAULT_ASPECT_RATIO);
        // The TypedArray must be recycled, and only after all values have been read from it.
        attributes.recycle();

        // The two paints share one color: the stroke paint outlines the view, and the fill paint
        // draws the area.
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth((float) strokeWidth);

        areaPaint = new Paint();
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(color);

    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // The stroke is centered on the view's edges, so about half of its width falls outside the
        // view.
        canvas.drawRoundRect(0, 0, w, h, cornerRadius, cornerRadius, strokePaint);
        // Drawn after the outline, so it covers it where they overlap; for example w = 200 and
        // area.left = 0.25 puts the left edge at 50 px.
        canvas.drawRoundRect(w * area.left, h * area.top, w * area.right, h * area.bottom, cornerRadius, cornerRadius, areaPaint);

    }

    /**
     * The values are copied into the existing rect, so later changes to the caller's RectF do not
     * move the drawn area.
     */
    public void setArea(RectF area) {
        this.area.set(area);
        invalidate();
    }

    // Any size not given exactly in the layout params is derived from the aspect ratio.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = 0;
        int h = 0;

        ViewGroup.LayoutParams params = getLayoutParams();
        w = params.width;
        h = params.height;

        // Only MATCH_PARENT and WRAP_CONTENT are negative, so when both sides are exact sizes they
        // are used as given and the measure specs are ignored.
        if (w < 0 || h < 0) {
            if (w == ViewGroup.LayoutParams.WRAP_CONTENT && h == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Both sides wrap: the width is 100 dp, e.g. 200 px at density 2, and the height
                // is 200 / 1.7778 = 112 px.
                w = getPixelsForDp(DEFAULT_WIDTH_DP);
                h = (int) (w / aspectRatio);
            } else if (w == ViewGroup.LayoutParams.MATCH_PARENT && h == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Both sides match the parent: only the parent's width is used, and the height
                // follows from the ratio.
                w = MeasureSpec.getSize(widthMeasureSpec);
                h = (int) (w / aspectRatio);
            } else if (w == ViewGroup.LayoutParams.WRAP_CONTENT) {
                if (h == ViewGroup.LayoutParams.MATCH_PARENT) {
                    h = MeasureSpec.getSize(heightMeasureSpec);
                }
                w = (int) (h * aspectRatio);
            } else {
                if (w == ViewGroup.LayoutParams.MATCH_PARENT) {
                    w = MeasureSpec.getSize(widthMeasureSpec);
                }
                h = (int) (w / aspectRatio);
            }
        }

        w |= MeasureSpec.EXACTLY;
        h |= MeasureSpec.EXACTLY;

        setMeasuredDimension(w, h);

    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        // onDraw reads the paint and not the field, so the paint must be updated too.
        strokePaint.setStrokeWidth((float) strokeWidth);
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        // Both paints get the new color, keeping the outline and the area the same color.
        strokePaint.setColor(color);
        areaPaint.setColor(color);
        invalidate();
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // The ratio only matters in onMeasure, so a new layout is requested, except when a layout
        // pass is already running.
        if (!isInLayout()) {
            requestLayout();
        }
    }

    /**
     * Converts using the display density and truncates the result; e.g. 2 dp at density 1.5 gives
     * 3 px.
     */
    private int getPixelsForDp(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

}
