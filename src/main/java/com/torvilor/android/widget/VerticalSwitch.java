/*
 * Draws a rounded background and a white thumb that slides vertically, with the thumb at the top
 * meaning checked and at the bottom unchecked. The checked color is layered over the unchecked one
 * with an alpha that follows the thumb's position, so the color fades during drags and animations.
 * A touch that lands on the thumb starts a drag; a touch elsewhere toggles at once. On release, a
 * short press on the thumb toggles through performClick, while a longer drag picks the nearer end
 * and animates there with a duration scaled to the distance left. The listener hears user-driven
 * changes only; setChecked changes state silently.
 */
package com.torvilor.android.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvilor.android.R;

/**
 * Model switch that changes checked/unchecked state on vertical swipe or tap
 */

public class VerticalSwitch extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    /**
     * Size used when neither dimension is exact.
     */
    private static final int DEFAULT_WIDTH_DP = 80;
    private static final int DEFAULT_HEIGHT_DP = 40;
    /**
     * With a ratio of 1, the height equals the width when only the width is exact, and vice versa.
     */
    private static final float HEIGHT_WIDTH_RATIO = 1f / 1f;
    /**
     * The thumb is 45% of the view height; the corner radius is 10% of it.
     */
    private static final float THUMB_HEIGHT_RATIO = 0.45f;
    private static final float CORNER_RADIUS_BACKGROUND_RATIO = 0.1f;
    /**
     * Duration for the thumb to travel the whole range; shorter distances get a proportional
     * share.
     */
    private static final float FULL_ANIMATION_DURATION_MILLISECONDS = 400f;
    /**
     * A press on the thumb shorter than this counts as a tap rather than a drag.
     */
    private static final float CLICK_DURATION_MILLISECONDS = 150f;
    private static final int MARGIN_THUMB_DP = 2;

    private int mWidth;
    private int mHeight;
    private float mHeightThumb;
    private float mTopThumb;
    private RectF mRectBackground = new RectF();
    private RectF mRectThumb = new RectF();
    private int mColorBackgroundCheckedEnabled;
    private int mColorBackgroundUncheckedEnabled;
    private int mColorBackgroundCheckedDisabled;
    private int mColorBackgroundUncheckedDisabled;
    private int mColorThumbTouched;
    private float mCornerRadiusBackground;
    private Paint mPaintCheckedBackground;
    private Paint mPaintUncheckedBackground;
    private Paint mPaintThumb;
    /**
     * Set when a down outside the thumb has already toggled, so the matching up does not snap the
     * thumb again.
     */
    private boolean shouldIgnoreActionUp = false;
    private ValueAnimator mAnimator;
    /**
     * Time of the down on the thumb, or -1 when no thumb press is in progress.
     */
    private long mTouchedThumbTime = -1;
    private boolean isTouchedThumb = false;
    private boolean isChecked = true;
    /**
     * Kept here; the setEnabled override stores it only in this field, which gates touch handling
     * and picks the colors.
     */
    private boolean isEnabled = true;
    private float mMarginThumb;
    private OnCheckedChangeListener mCheckedListener;

    public VerticalSwitch(Context context) {
        super(context);
        init();
    }

    public VerticalSwitch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VerticalSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        // Software rendering so the thumb's shadow layer is drawn, which hardware-accelerated
        // canvases did not support for shapes on older platform levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mColorBackgroundCheckedEnabled = ContextCompat.getColor(getContext(), R.color.arlo_green);
        mColorBackgroundUncheckedEnabled = ContextCompat.getColor(getContext(), R.color.arlo_gray_section_name);
        mColorBackgroundCheckedDisabled = ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule);
        mColorBackgroundUncheckedDisabled = ContextCompat.getColor(getContext(), R.color.arlo_gray);
        mColorThumbTouched = ContextCompat.getColor(getContext(), R.color.arlo_light_gray_section);

        mPaintCheckedBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCheckedBackground.setStyle(Paint.Style.FILL);
        mPaintCheckedBackground.setColor(mColorBackgroundCheckedEnabled);

        mPaintUncheckedBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintUncheckedBackground.setStyle(Paint.Style.FILL);
        mPaintUncheckedBackground.setColor(mColorBackgroundUncheckedEnabled);

        mPaintThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintThumb.setStyle(Paint.Style.FILL);
        mPaintThumb.setColor(Color.WHITE);
        // The shadow color string is parsed once, here.
        mPaintThumb.setShadowLayer(5.0f, 0.0f, 1.0f, Color.parseColor("#44000000"));

        mMarginThumb = PixelUtil.dpToPx(getContext(), MARGIN_THUMB_DP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears the canvas so the rounded corners show what is behind the view.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mPaintCheckedBackground.setColor(isEnabled ? mColorBackgroundCheckedEnabled : mColorBackgroundCheckedDisabled);
        mPaintUncheckedBackground.setColor(isEnabled ? mColorBackgroundUncheckedEnabled : mColorBackgroundUncheckedDisabled);
        mRectBackground.set(0, 0, mWidth, mHeight);
        // Unchecked color first at full opacity, then the checked color on top with the
        // position-based alpha.
        canvas.drawRoundRect(mRectBackground, mCornerRadiusBackground, mCornerRadiusBackground, mPaintUncheckedBackground);
        float minTopThumb = getMinThumbTop();
        float maxTopThumb = getMaxThumbTop();
        // Example with height 100 and a 2 px margin: thumb 45, top range 2 to 53; a thumb top of
        // 30 gives 28/51, about 0.549, and an alpha of 115.
        float checkedAlphaMult = (mTopThumb - minTopThumb) / (maxTopThumb - minTopThumb);
        mPaintCheckedBackground.setAlpha(Math.round((1f - checkedAlphaMult) * 255f));
        canvas.drawRoundRect(mRectBackground, mCornerRadiusBackground, mCornerRadiusBackground, mPaintCheckedBackground);
        // The thumb spans the full width minus the margin on each side.
        mRectThumb.set(mMarginThumb, mTopThumb, mWidth - mMarginThumb, mTopThumb + mHeightThumb);
        mPaintThumb.setColor(isTouchedThumb? mColorThumbTouched : Color.WHITE);
        // Thumb corners use 70% of the background radius.
        canvas.drawRoundRect(mRectThumb, mCornerRadiusBackground * 0.7f, mCornerRadiusBackground * 0.7f, mPaintThumb);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Any running animation is dropped because the geometry is about to change; the thumb is
        // then reset to the rest position for the current state.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int edgeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int edgeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeWidth == MeasureSpec.EXACTLY && modeHeight == MeasureSpec.EXACTLY) {
            mWidth = edgeWidth;
            mHeight = edgeHeight;
        } else if (modeWidth == MeasureSpec.EXACTLY) {
            mWidth = edgeWidth;
            mHeight = Math.min(Math.round(mWidth * HEIGHT_WIDTH_RATIO), edgeHeight);
        } else if (modeHeight == MeasureSpec.EXACTLY) {
            mHeight = edgeHeight;
            mWidth = Math.round(mHeight / HEIGHT_WIDTH_RATIO);
        } else {
            //both wrapping, take default width and height
            mWidth = PixelUtil.dpToPx(getContext(), DEFAULT_WIDTH_DP);
            mHeight = PixelUtil.dpToPx(getContext(), DEFAULT_HEIGHT_DP);
        }
        mHeightThumb = mHeight * THUMB_HEIGHT_RATIO ;
        mCornerRadiusBackground = mHeight * CORNER_RADIUS_BACKGROUND_RATIO;
        mTopThumb = calculateRequiredThumbTop();
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public boolean performClick() {
        switchChecked();
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean hit = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops parents from intercepting so a vertical drag is not taken over by scrolling.
            getParent().requestDisallowInterceptTouchEvent(true);
            // When disabled the down is consumed but nothing moves or toggles.
            if (!isEnabled)
                return true;
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            if (isHitThumb(event.getX(), event.getY())) {
                //hit in thumb dragging
                isTouchedThumb = true;
                // Centers the thumb on the finger, clamped between the top and bottom rest
                // positions.
                mTopThumb = Math.min(Math.max(event.getY() - mHeightThumb / 2f, getMinThumbTop()), getMaxThumbTop());
                mTouchedThumbTime = System.currentTimeMillis();
            } else {
                //we ignore following action as we will switch pressed/unpressed state
                shouldIgnoreActionUp = true;
                switchChecked();
            }
            hit = true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
            if (!shouldIgnoreActionUp) {
                // A thumb press shorter than the click time toggles through performClick;
                // otherwise the checked state follows where the thumb was let go.
                if (isTouchedThumb && (System.currentTimeMillis() - mTouchedThumbTime) < CLICK_DURATION_MILLISECONDS) {
                    performClick();
                } else {
                    updateCheckedFromPosition(mTopThumb);
                    animateThumbToPosition();
                }
            }
            // Touch state is reset on every up or cancel, even when the release was ignored.
            isTouchedThumb = false;
            mTouchedThumbTime = -1;
            shouldIgnoreActionUp = false;
            hit = true;
        } else if (isTouchedThumb && event.getAction() == MotionEvent.ACTION_MOVE) {
            // The drag keeps the thumb centered on the finger within the same bounds.
            float nexTopPosition = event.getY() - mHeightThumb / 2f;
            mTopThumb = Math.min(Math.max(nexTopPosition, getMinThumbTop()), getMaxThumbTop());
            hit = true;
        }
        // Redraws after every event, including ones not handled.
        postInvalidate();
        return hit;
    }

    /**
     * Midpoint rule: a thumb in the upper half of its travel means checked; in the example above,
     * 0.549 means unchecked.
     */
    private void updateCheckedFromPosition(float topThumb) {
        float minTopThumb = getMinThumbTop();
        float maxTopThumb = getMaxThumbTop();
        float checkedAlphaMult = (topThumb - minTopThumb) / (maxTopThumb - minTopThumb);
        if (updateChecked(checkedAlphaMult < 0.5, true)) {
            postInvalidate();
        }
    }

    private void animateThumbToPosition() {
        // Skipped before measurement, since onMeasure places the thumb from isChecked anyway.
        if (mHeight != 0) {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            float animationEndY = calculateRequiredThumbTop();
            // Already at the target, so no animator is created and mAnimator stays null.
            if (animationEndY != mTopThumb) {
                mAnimator = ValueAnimator.ofFloat(mTopThumb, animationEndY);
                // Example: moving from top 30 to 53 over a 51 px range takes 23 × 400 / 51,
                // rounded to 180 ms.
                mAnimator.setDuration(Math.round(calculateThumbAnimationDuration(mTopThumb, animationEndY)));
                mAnimator.addUpdateListener(this);
                mAnimator.addListener(this);
                mAnimator.start();
            }
        }
    }

    private float calculateRequiredThumbTop() {
        float minTopThumb = getMinThumbTop();
        float maxTopThumb = getMaxThumbTop();
        return isChecked ? minTopThumb : maxTopThumb;
    }

    private float calculateThumbAnimationDuration(float startY, float endY) {
        float minTopThumb = getMinThumbTop();
        float maxTopThumb = getMaxThumbTop();
        return Math.abs(startY - endY)  * FULL_ANIMATION_DURATION_MILLISECONDS / (maxTopThumb - minTopThumb);
    }

    private boolean isHitThumb(float x, float y) {
        // Any x inside the view counts; y must be strictly inside the thumb's current vertical
        // span.
        return x > 0 && x < mWidth && y > mTopThumb && y < mTopThumb + mHeightThumb;
    }

    private float getMinThumbTop() {
        return mMarginThumb;
    }

    private float getMaxThumbTop() {
        // The thumb's top when it rests against the bottom margin.
        return mHeight - mHeightThumb - mMarginThumb;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each animation frame moves the thumb and schedules a redraw.
        mTopThumb = (float) animation.getAnimatedValue();
        postInvalidate();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared at the end; every cancel site in this class already sets the field to null
        // itself.
        mAnimator = null;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the colors change on redraw; super.setEnabled is not called.
        if (this.isEnabled != enabled) {
            this.isEnabled = enabled;
            postInvalidate();
        }
    }

    private void switchChecked() {
        // Toggles with the callback, then animates toward the new end.
        updateChecked(!isChecked, true);
        animateThumbToPosition();
    }

    /**
     * Returns whether the state changed; the listener runs only on a change and only when
     * invokeCallback is true.
     */
    private boolean updateChecked(boolean checked, boolean invokeCallback) {
        if (checked != this.isChecked) {
            this.isChecked = checked;
            if (invokeCallback) {
                if (mCheckedListener != null) {
                    mCheckedListener.onCheckedChanged(this, this.isChecked);
                }
            }
            return true;
        }
        return false;
    }

    public void setChecked(boolean checked) {
        // Programmatic changes skip the listener but still animate when the state changes.
        if (updateChecked(checked, false)) {
            animateThumbToPosition();
        }
    }

    public void setCheckedChangeListener(OnCheckedChangeListener mCheckedListener) {
        this.mCheckedListener = mCheckedListener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(VerticalSwitch switchButton, boolean isChecked);
    }

}
