/*
 * Draws and drives a vertical brightness slider: a white shadowed frame, a grey track that fills
 * green from the thumb downward, a centred sun icon and a draggable white thumb. A press inside
 * the track makes the thumb follow the finger. On release, the vertical position becomes a
 * brightness in the inner State, which reports on/off and brightness to the
 * OnStateChangedListener. performClick toggles on/off and animates the thumb to match. onMeasure
 * derives every pixel dimension from the measured size, so position maths is meaningful only after
 * a measure pass. mTopThumb is shared by touch handling, the animator, the public setters and
 * onDraw.
 */
package com.torvilor.android.widget.light;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.widget.PixelUtil;

/**
 * Light brightness control.
 */
public class LightBrightnessControl extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    // Constants
    private static final float MIN_BRIGHTNESS = 0.0f;
    /**
     * Brightness ranges from MIN_BRIGHTNESS to MAX_BRIGHTNESS; 1 puts the thumb at the top of the
     * track and 0 at the bottom.
     */
    private static final float MAX_BRIGHTNESS = 1.0f;

    static {
        // Runs once when the class loads and switches on AppCompat vector loading from resources
        // for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Lets State report changes to its owner without holding a reference to the view.
     */
    private interface StateListener {
        void onStateChanged(State state);
    }

    public interface OnStateChangedListener {
        void onStateChanged(LightBrightnessControl control, boolean isOn, float brightness);
    }

    public interface OnTouchedListener {
        void onBrightnessControlTouched(LightBrightnessControl control, boolean isTouched);
    }

    /**
     * Holds the on/off flag and the last brightness, and calls its listener only when a setter
     * actually changes something.
     */
    private static class State {
        boolean isOn = false;
        float brightness = MAX_BRIGHTNESS;

        StateListener listener;

        State(@NonNull StateListener listener) {
            this.listener = listener;
        }

        void switchIsOn() {
            setIsOn(!this.isOn);
        }

        void setIsOn(boolean isOn) {
            if (this.isOn != isOn) {
                this.isOn = isOn;
                notifyChange();
            }
        }

        /**
         * Setting 0 only turns the light off and keeps the previous brightness; from 0.6,
         * setBrightness(0) leaves brightness 0.6 with isOn false. Any nonzero value turns it on,
         * and an unchanged value while already on sends no notification.
         */
        void setBrightness(float brightness) {
            if (this.brightness != brightness || !this.isOn) {
                if (brightness == 0) {
                    setIsOn(false);
                } else {
                    this.brightness = brightness;
                    // isOn is assigned directly rather than through setIsOn so that a single
                    // notifyChange fires for the combined change.
                    this.isOn = true;
                    notifyChange();
                }
            }
        }

        void notifyChange() {
            listener.onStateChanged(this);
        }
    }

    // Constants
    private static final float BORDER_MARGIN_WIDTH_RATIO = 0.07f;
    private static final float BORDER_WIDTH_RATIO = 0.16f;
    private static final float CORNER_RADIUS_BACKGROUND_RATIO = 0.05f;
    private static final float THUMB_HEIGHT_RATIO = 0.13f;
    private static final float SUN_WIDTH_RATIO = 0.25f;
    private static final float HEIGHT_WIDTH_RATIO = 1.4f;
    private static final int DEFAULT_HEIGHT_DP = 140;
    private static final int DEFAULT_WIDTH_DP = 100;
    private static final int MARGIN_THUMB_DP = 1;
    private static final float FULL_ANIMATION_DURATION_MILLISECONDS = 400; // i.e. ~340 milliseconds for 85% brightness.
    // Click duration represents a touch down-touch up sequence.
    private static final float CLICK_DURATION_MILLISECONDS = 150;

    // Paint
    private Paint mPaintBorder;
    private Paint mPaintThinBorder;
    private Paint mPaintCheckedBackground;
    private Paint mPaintUncheckedBackground;
    private Paint mPaintThumb;

    // Dimension
    private int mHeight;
    private int mWidth;
    private float mMarginBorder;
    private float mWidthBorder;
    private float mCornerRadiusBackground;
    private float mWidthSun;
    private float mHeightThumb;
    private float mMarginThumb;
    /**
     * Current y of the thumb's top edge in pixels, clamped to the range from getMinThumbTop to
     * getMaxThumbTop when it is set from touch.
     */
    private float mTopThumb;

    // Animator
    private ValueAnimator mAnimator;

    // State
    private State mState;

    // Color
    private int mColorBackgroundChecked;
    private int mColorBackgroundUnchecked;

    // Rectangles
    private RectF mRectBorder = new RectF();
    private RectF mRectBackground = new RectF();
    private RectF mRectCheckedBackground = new RectF();
    private RectF mRectThumb = new RectF();

    // Drawables
    private VectorDrawableCompat mSunVectorDrawable;

    // Listeners
    private OnStateChangedListener mStateListener;
    private OnTouchedListener mTouchedListener;

    // Other data
    private boolean isPointerDown = false;

    // Constructors

    public LightBrightnessControl(Context context) {
        super(context);
        // Every State change is forwarded to the public listener through notifyStateChanged.
        mState = new State(state -> notifyStateChanged(state));
        init();
    }

    public LightBrightnessControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mState = new State(state -> notifyStateChanged(state));
        init();
    }

    public LightBrightnessControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mState = new State(state -> notifyStateChanged(state));
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LightBrightnessControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mState = new State(state -> notifyStateChanged(state));
        init();
    }

    // Methods

    private void init() {
        // Shadow layers on shapes, as used for the frame and thumb paints, render reliably only in
        // software drawing, so hardware acceleration is turned off for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mColorBackgroundChecked = ContextCompat.getColor(getContext(), R.color.arlo_green);
        mColorBackgroundUnchecked = ContextCompat.getColor(getContext(), R.color.arlo_stroke);

        // Border
        mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBorder.setStyle(Paint.Style.FILL);
        mPaintBorder.setColor(Color.WHITE);
        // White frame with a soft translucent shadow offset 3 pixels downward.
        mPaintBorder.setShadowLayer(7f, 0f, 3f, Color.parseColor("#44000000"));

        // Thin border
        mPaintThinBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintThinBorder.setStyle(Paint.Style.STROKE);
        mPaintThinBorder.setStrokeWidth(1.5f);
        mPaintThinBorder.setColor(ContextCompat.getColor(getContext(), R.color.arlo_gray_section_name));

        // Checked background
        mPaintCheckedBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCheckedBackground.setStyle(Paint.Style.FILL);
        mPaintCheckedBackground.setColor(mColorBackgroundChecked);

        // Unchecked background
        mPaintUncheckedBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintUncheckedBackground.setStyle(Paint.Style.FILL);
        mPaintUncheckedBackground.setColor(mColorBackgroundUnchecked);

        // Thumb
        mPaintThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintThumb.setStyle(Paint.Style.FILL);
        mPaintThumb.setColor(Color.WHITE);
        mPaintThumb.setShadowLayer(5f, 0f, 3f, Color.parseColor("#44000000"));
        // Gap in pixels between the thumb's edges and the track on each side and at both ends of
        // its travel.
        mMarginThumb = PixelUtil.dpToPx(getContext(), MARGIN_THUMB_DP);

        // Sun icon
        mSunVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_light_brightness_sun, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Fake shadow
        mRectBorder.set(mMarginBorder, mMarginBorder,
                mWidth - mMarginBorder, mHeight - mMarginBorder);
        // Layers are painted back to front (frame, grey track, green fill, thin outline, sun,
        // thumb), so the thumb always covers the sun.
        canvas.drawRoundRect(mRectBorder, mCornerRadiusBackground, mCornerRadiusBackground, mPaintBorder);

        // Background

        mPaintCheckedBackground.setColor(mColorBackgroundChecked);
        mPaintUncheckedBackground.setColor(mColorBackgroundUnchecked);

        // The track is inset from the view edges by the frame margin plus the frame width on all
        // four sides.
        float widthPlusMargin = mMarginBorder + mWidthBorder;
        mRectBackground.set(widthPlusMargin, widthPlusMargin,
                mWidth - widthPlusMargin, mHeight - widthPlusMargin);
        canvas.drawRoundRect(mRectBackground, mCornerRadiusBackground * 0.8f, mCornerRadiusBackground * 0.8f, mPaintUncheckedBackground);

        // Checked background.
        if (mTopThumb < getMaxThumbTop()) {
            mRectCheckedBackground.set(widthPlusMargin, mTopThumb + (mHeightThumb / 2),
                    mWidth - widthPlusMargin, mHeight - widthPlusMargin);
            canvas.drawRoundRect(mRectCheckedBackground, mCornerRadiusBackground * 0.8f, mCornerRadiusBackground * 0.8f, mPaintCheckedBackground);
        }


        canvas.drawRoundRect(mRectBackground, mCornerRadiusBackground * 0.8f, mCornerRadiusBackground * 0.8f, mPaintThinBorder);

        // Sun
        int sunHalfSize = Math.round(mWidthSun / 2);
        mSunVectorDrawable.setBounds(mWidth / 2 - sunHalfSize,
                mHeight / 2 - sunHalfSize,
                mWidth / 2 + sunHalfSize,
                mHeight / 2 + sunHalfSize);
        mSunVectorDrawable.draw(canvas);

        // Thumb
        mRectThumb.set(widthPlusMargin + mMarginThumb, mTopThumb,
                mWidth - widthPlusMargin - mMarginThumb, mTopThumb + mHeightThumb);
        canvas.drawRoundRect(mRectThumb, mCornerRadiusBackground * 0.7f, mCornerRadiusBackground * 0.7f, mPaintThumb);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A running animation interpolates between pixel positions from the old size, so it is
        // dropped and the thumb is recomputed below.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // If view size is exact, simply fill the space.
            this.mWidth = parentWidth;
            this.mHeight = parentHeight;
        } else if (widthMode == MeasureSpec.EXACTLY) {
            // Widget width is defined in parent, yet the height is not defined.
            this.mWidth = parentWidth;
            // Height follows width by the fixed ratio. For example, width 200 gives 280, and an
            // AT_MOST limit of 250 caps it at 250.
            int calculatedHeight = Math.round(mWidth * HEIGHT_WIDTH_RATIO);
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                this.mHeight = calculatedHeight;
            } else {
                this.mHeight = Math.min(calculatedHeight, parentHeight);
            }
        } else if (heightMode == MeasureSpec.EXACTLY) {
            // Widget height is defined in parent, yet the width is not defined.
            this.mHeight = parentHeight;
            // With only the height fixed, width is derived from the same ratio, so 140 gives a
            // width of 100.
            this.mWidth = Math.round(mHeight / HEIGHT_WIDTH_RATIO);
        } else {
            this.mWidth = PixelUtil.dpToPx(getContext(), DEFAULT_WIDTH_DP);
            this.mHeight = PixelUtil.dpToPx(getContext(), DEFAULT_HEIGHT_DP);
        }

        // All dimensions scale with the measured size. For 100 by 140, the thumb is 18.2 high, the
        // corner radius is 7, the frame margin is 7, the frame width is 16 and the sun is 25.
        this.mHeightThumb = mHeight * THUMB_HEIGHT_RATIO;
        this.mCornerRadiusBackground = mHeight * CORNER_RADIUS_BACKGROUND_RATIO;
        this.mMarginBorder = mWidth * BORDER_MARGIN_WIDTH_RATIO;
        this.mWidthBorder = mWidth * BORDER_WIDTH_RATIO;
        this.mWidthSun = mWidth * SUN_WIDTH_RATIO;

        // After measuring, the thumb is placed straight at its state position with no animation.
        this.mTopThumb = calculateRequiredThumbTop();

        this.setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public boolean performClick() {
        // The state toggles first, so the listener hears about the change before the thumb starts
        // moving.
        mState.switchIsOn();
        animateThumbToPosition();
        return super.performClick();
    }

    private void animateThumbToPosition() {
        // Before the first measure no geometry exists; onMeasure later places the thumb from the
        // state.
        if (mHeight == 0) {
            return;
        }
        float animateToTopThumb = calculateRequiredThumbTop();
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // No animator is created when the thumb is already at its target, which also keeps the
        // duration maths away from a zero-length move.
        if (animateToTopThumb != mTopThumb) {
            mAnimator = ValueAnimator.ofFloat(mTopThumb, animateToTopThumb);
            // The duration is proportional to the distance travelled: a full top-to-bottom move
            // takes 400 ms and half of it takes 200 ms.
            mAnimator.setDuration(Math.round(calculateThumbAnimationDuration(mTopThumb, animateToTopThumb)));
            mAnimator.addUpdateListener(this);
            mAnimator.addListener(this);
            mAnimator.start();
        }
    }

    private float calculateThumbAnimationDuration(float fromTopPosition, float toTopPosition) {
        float minThumb = getMinThumbTop();
        float maxThumb = getMaxThumbTop();
        float fullDistance = maxThumb - minThumb;
        float thumbDiff = Math.abs(fromTopPosition - toTopPosition);
        return (thumbDiff * FULL_ANIMATION_DURATION_MILLISECONDS) / fullDistance;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first so default View touch handling still happens; the result is
        // then forced to true for down-inside, up and cancel events.
        boolean isHandled = super.onTouchEvent(event);
        // A press counts only inside the track rectangle computed during the last onDraw. It stops
        // any animation so the drag starts from the thumb's current spot.
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                isHitControlArea(event.getX(), event.getY())) {
            isHandled = true;
            if (mTouchedListener != null) {
                mTouchedListener.onBrightnessControlTouched(this, true);
            }
            isPointerDown = true;
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isHandled = true;
            if (mTouchedListener != null) {
                mTouchedListener.onBrightnessControlTouched(this, false);
            }
            isPointerDown = false;
            mState.setBrightness(calculateBrightness(event.getY()));
            mTopThumb = calculateRequiredThumbTop();
            postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            isHandled = true;
            if (mTouchedListener != null) {
                mTouchedListener.onBrightnessControlTouched(this, false);
            }
            isPointerDown = false;
            mTopThumb = calculateRequiredThumbTop();
            postInvalidate();
        }

        // The thumb's centre follows the finger, and its top is clamped between getMinThumbTop and
        // getMaxThumbTop; this also applies to the initial press.
        if (isPointerDown) {
            mTopThumb = Math.min(
                    Math.max(event.getY() - (mHeightThumb / 2), getMinThumbTop()),
                    getMaxThumbTop());
            postInvalidate();
        }

        return isHandled;
    }

    /**
     * Maps y linearly between the thumb-centre limits to a value from 1 down to 0. With centre
     * limits 10 and 110, y 35 gives 1 - 25/100 = 0.75; points above or below the limits clamp to 1
     * or 0.
     */
    private float calculateBrightness(float touchTopPosition) {
        float minThumbMiddle = getMinThumbTop() + (mHeightThumb / 2);
        float maxThumbMiddle = getMaxThumbTop() + (mHeightThumb / 2);
        float verticalTop = Math.min(
                Math.max(touchTopPosition, minThumbMiddle),
                maxThumbMiddle);
        return Math.abs(MAX_BRIGHTNESS - ((verticalTop - minThumbMiddle) / (maxThumbMiddle - minThumbMiddle)));
    }

    /**
     * Inverse of calculateBrightness. Off always means the bottom; brightness 1 means the top, and
     * brightness 0.75 puts the top a quarter of the travel below the highest position.
     */
    private float calculateRequiredThumbTop() {
        float minThumb = getMinThumbTop();
        float maxThumb = getMaxThumbTop();
        if (!mState.isOn) {
            return maxThumb;
        } else {
            float fullDistance = maxThumb - minThumb;
            return minThumb + (fullDistance * (MAX_BRIGHTNESS - mState.brightness));
        }
    }

    private boolean isHitControlArea(float x, float y) {
        return mRectBackground.contains(x, y);
    }

    /**
     * Highest thumb top: the frame margin, the frame width and the thumb gap below the view top.
     */
    private float getMinThumbTop() {
        return mMarginBorder + mWidthBorder + mMarginThumb;
    }

    /**
     * Lowest thumb top, mirroring the top inset at the bottom so the thumb ends mThumbMargin above
     * the track bottom.
     */
    private float getMaxThumbTop() {
        return mHeight - getMinThumbTop() - mHeightThumb;
    }

    /**
     * Writes the State field directly, so a programmatic change neither notifies the listener nor
     * animates; the thumb jumps to its position.
     */
    public void setIsOn(boolean isOn) {
        mState.isOn = isOn;
        mTopThumb = calculateRequiredThumbTop();
        postInvalidate();
    }

    public void setBrightness(float brightness) {
        // The value is clamped into the range 0 to 1. Unlike State.setBrightness, 0 here does not
        // switch the light off and no listener is called.
        mState.brightness = normalizeBrightness(brightness);
        mTopThumb = calculateRequiredThumbTop();
        postInvalidate();
    }

    private float normalizeBrightness(float brightness) {
        return Math.min(Math.max(brightness, MIN_BRIGHTNESS), MAX_BRIGHTNESS);
    }

    private void notifyStateChanged(State state) {
        if (mStateListener != null) {
            mStateListener.onStateChanged(this, state.isOn, state.brightness);
        }
    }

    public void setStateChangeListener(OnStateChangedListener stateListener) {
        this.mStateListener = stateListener;
    }

    public void setOnTouchedListener(OnTouchedListener touchedListener) {
        this.mTouchedListener = touchedListener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // ofFloat animators supply boxed Float values, each applied as the new thumb top.
        mTopThumb = (Float) animation.getAnimatedValue();
        postInvalidate();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // No implementation.
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Clearing the reference marks that no animation is running, so later cancels are skipped.
        mAnimator = null;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // No implementation.
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // No implementation.
    }
}
