/*
 * Draws a right-angled line from a start anchor on one edge of the view to a finish anchor,
 * turning once at a corner. parseAttributes reads the colour, width and anchors from XML, and
 * setup then builds the stroke Paint from them. onSizeChanged stores the view size, and getPath
 * rebuilds the path from that size on every draw. Anchors are inset by half the line width so the
 * stroke stays inside the view, and each Position's flag decides which leg is drawn first.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torvilor.android.R;

public class RectangularArrow extends View {

    private static final int DEFAULT_COLOR = Color.WHITE;
    private static final int DEFAULT_WIDTH_DP = 1;

    private Paint mPaint;
    /**
     * -1 means the width was not set in XML; setup then replaces it with 1dp converted to pixels.
     */
    private int mLineWidth = -1;
    private int mColor = DEFAULT_COLOR;
    /**
     * Defaults draw from the top-left corner to the bottom-right corner.
     */
    private Position mStart = Position.LEFT_TOP;
    private Position mFinish = Position.BOTTOM_RIGHT;
    /**
     * Reused across draws; getPath resets and refills these instead of allocating inside onDraw.
     */
    private Path mPath = new Path();
    private Point mStartPoint = new Point();
    private Point mFinishPoint = new Point();
    /**
     * Set only by onSizeChanged, so they stay zero until the first layout pass.
     */
    private int mHeight = 0;
    private int mWidth = 0;

    public RectangularArrow(Context context) {
        super(context);
        setup();
    }

    public RectangularArrow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
        setup();
    }

    public RectangularArrow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
        setup();
    }

    private void parseAttributes(Context context, AttributeSet attrs) {

        // getIndexCount and getIndex visit only the attributes actually present, so an omitted
        // attribute keeps the field's initial value. Start and finish arrive as integers used as
        // Position ordinals, so XML values must follow the enum's declaration order.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RectangularArrowAttrs, 0, 0);
        for(int i = 0; i < attributes.getIndexCount(); i++) {
            int attr = attributes.getIndex(i);
            // indices into R.styleable.RectangularArrowAttrs: color, finish, start, line width
            switch (attr) {
                case R.styleable.RectangularArrowAttrs_arrowColor:
                    mColor = attributes.getColor(attr, DEFAULT_COLOR);
                    break;
                case R.styleable.RectangularArrowAttrs_arrowFinish:
                    mFinish = Position.values()[attributes.getInteger(attr, mFinish.ordinal())];
                    break;
                case R.styleable.RectangularArrowAttrs_arrowStart:
                    mStart = Position.values()[attributes.getInteger(attr, mStart.ordinal())];
                    break;
                case R.styleable.RectangularArrowAttrs_arrowLineWidth:
                    mLineWidth = attributes.getDimensionPixelSize(attr, PixelUtil.dpToPx(context, DEFAULT_WIDTH_DP));
                    break;
            }
        }
        // The TypedArray must be recycled after use; every value has already been copied into
        // fields.
        attributes.recycle();
    }

    private void setup() {
        if(mLineWidth == -1) { // if not explicitly set per xml, set default
            mLineWidth = PixelUtil.dpToPx(getContext(), DEFAULT_WIDTH_DP);
        }
        // STROKE style draws only the path outline, so the two legs render as lines.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mLineWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(getPath(), mPaint);

    }

    @NonNull
    private Path getPath() {
        mPath.reset();

        setPoint(mStartPoint, mStart);
        mPath.moveTo(mStartPoint.x, mStartPoint.y);

        setPoint(mFinishPoint, mFinish);

        // A finish on the top or bottom edge means horizontal first, then vertical; otherwise
        // vertical first. Example: defaults in a 100x50 view with 2px lines give start (1,1) and
        // finish (99,49). BOTTOM_RIGHT is vertical, so the corner is (99,1).
        if(mFinish.isVertical()) {
            mPath.lineTo(mFinishPoint.x, mStartPoint.y);
        } else {
            mPath.lineTo(mStartPoint.x, mFinishPoint.y);
        }

        mPath.lineTo(mFinishPoint.x, mFinishPoint.y);

        return mPath;
    }

    /**
     * Paired names such as LEFT_TOP and TOP_LEFT map to the same point and differ only in
     * isVertical. Integer division halves the width, so a 3px line is inset by 1.
     */
    private void setPoint(Point point, Position position) {
        switch (position) {
            case LEFT_CENTER:
                point.set(mLineWidth / 2, mHeight / 2);
                break;
            case LEFT_TOP:
            case TOP_LEFT:
                point.set(mLineWidth / 2, mLineWidth / 2);
                break;
            case TOP_CENTER:
                point.set(mWidth / 2, mLineWidth / 2);
                break;
            case TOP_RIGHT:
            case RIGHT_TOP:
                point.set(mWidth - mLineWidth / 2, mLineWidth / 2);
                break;
            case RIGHT_CENTER:
                point.set(mWidth - mLineWidth / 2, mHeight / 2);
                break;
            case LEFT_BOTTOM:
            case BOTTOM_LEFT:
                point.set(mLineWidth / 2, mHeight - mLineWidth / 2);
                break;
            case BOTTOM_CENTER:
                point.set(mWidth / 2, mHeight - mLineWidth / 2);
                break;
            case RIGHT_BOTTOM:
            case BOTTOM_RIGHT:
                point.set(mWidth - mLineWidth / 2, mHeight - mLineWidth / 2);
                break;
        }
    }

    /**
     * Stores the size for setPoint and invalidates, so the path is redrawn at the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mWidth = w;
        invalidate();
    }

    /**
     * Ordinals double as the integer values read from XML in parseAttributes.
     */
    private enum Position {
        LEFT_TOP(false),
        LEFT_CENTER(false),
        LEFT_BOTTOM(false),

        TOP_LEFT(true),
        TOP_CENTER(true),
        TOP_RIGHT(true),

        RIGHT_TOP(false),
        RIGHT_CENTER(false),
        RIGHT_BOTTOM(false),

        BOTTOM_LEFT(true),
        BOTTOM_CENTER(true),
        BOTTOM_RIGHT(true);

        /**
         * True for anchors on the top or bottom edge.
         */
        private boolean isVertical = false;

        Position(boolean isVertical) {
            this.isVertical = isVertical;
        }

        public boolean isVertical() {
            return isVertical;
        }
    }

}
