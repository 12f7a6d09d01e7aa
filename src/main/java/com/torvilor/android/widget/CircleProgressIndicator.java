/*
 * Draws a progress ring as a stroked arc with a color and thickness that can be set from XML. The
 * two-argument constructor parses the attributes before init builds the Paint from them. onMeasure
 * fits the circle inside the view, and setProgress stores a fraction and redraws.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.torvilor.android.R;

public class CircleProgressIndicator extends View {

    /**
     * Default color, replaced when the layout sets circleColor.
     */
    private int mColor = ContextCompat.getColor( getContext(), R.color.arlo_green);
    /**
     * Default stroke width in pixels, used when circleThickness is not given.
     */
    private int mThickness = 3;
    private Paint mPaint;
    private RectF mCircle = new RectF();
    private PointF mCenter = new PointF();
    /**
     * Fraction of a full turn to draw; 0.75 shows three quarters until setProgress is called.
     */
    private float mProgress = 0.75f;

    public CircleProgressIndicator(Context context) {
        super(context);

        init();
    }

    public CircleProgressIndicator( Context context, @Nullable AttributeSet attrs) {
        super( context, attrs);
        // Parsing must happen before init, because init copies mColor and mThickness into the
        // Paint once; later changes to these fields do not reach it.
        parseAttributes( context, attrs);
        init();
    }

    private void parseAttributes( Context context, AttributeSet attrs) {
        TypedArray attr = context.obtainStyledAttributes(
                attrs,
                R.styleable.CircleTimerIndicatorAttrs,
                0,
                0
        );

        for( int i = 0 ; i < attr.getIndexCount() ; i++) {
            int index = attr.getIndex(i);

            switch( index) {
                // The cases match positions within the styleable array. Missing attributes keep
                // their defaults.
                case R.styleable.CircleTimerIndicatorAttrs_circleColor:
                    // The fallback of 0 is not reached here, since only indexes present in the
                    // array are visited.
                    mColor = attr.getColor( index, 0);
                break;

                case R.styleable.CircleTimerIndicatorAttrs_circleThickness:
                    mThickness = attr.getDimensionPixelSize( index, 0);
                break;

                default:
                break;
            }
        }

        // recycle hands the TypedArray back to the framework; it must not be read after this call.
        attr.recycle();
    }

    private void init() {
        // Draw on a software layer
        setLayerType( View.LAYER_TYPE_SOFTWARE, null);

        mPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle( Paint.Style.STROKE);
        mPaint.setColor( mColor);
        mPaint.setStrokeWidth( mThickness);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec);

        // The sizes come straight from the specs rather than from the measured dimensions.
        int width = MeasureSpec.getSize( widthMeasureSpec);
        int height = MeasureSpec.getSize( heightMeasureSpec);

        mCenter.x = (float) width / 2.0f;
        mCenter.y = (float) height / 2.0f;

        // The radius is pulled in by half the stroke so the stroke stays inside the view: 100 by
        // 80 with thickness 3 gives radius 40 - 1.5 = 38.5, centred at (50, 40).
        float radius = (float) Math.min( width, height) / 2.0f - (float) mThickness / 2.0f;
        mCircle.set(
                mCenter.x - radius,
                mCenter.y - radius,
                mCenter.x + radius,
                mCenter.y + radius
        );
    }

    @Override
    protected void onDraw( Canvas canvas) {
        // The arc starts at -90 degrees (twelve o'clock) and sweeps a negative angle, so it grows
        // counter-clockwise: 0.25 draws from twelve o'clock to nine o'clock.
        super.onDraw( canvas);

        // Clear canvas
        canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Draw circle progress
        canvas.drawArc( mCircle, -90.0f, mProgress * -360.0f, false, mPaint);
    }

    public void setProgress( float progress) {
        mProgress = progress;
        // The value is stored as given and invalidate schedules a redraw; 1.0 draws a full ring.
        invalidate();
    }
}
