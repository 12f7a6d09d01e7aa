/*
 * Builds a horizontal SeekBar along this view's height. onMeasure and onSizeChanged give the base
 * class width and height swapped, and onDraw turns the canvas upright. Touch is handled here
 * instead of by the base class: updateProgress maps the finger's height to a value and notifies
 * the listener.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright, its minimum at the bottom: a volume or light intensity slider. The
 * listener hears the user's changes only, not setProgress calls.
 */
public class VerticalSeekBar extends SeekBar {

    private OnVerticalSeekBarProgressChangedListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnVerticalSeekBarProgressChangedListener(OnVerticalSeekBarProgressChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped so the base class sizes its track as a horizontal bar of length h.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured with swapped specs, so swapping its result back gives this
        // view's real size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Drawn as a horizontal bar turned a quarter left.
        canvas.rotate(-90);
        // After the turn, x runs upward. Shifting by -height puts the bar's start at the
        // bottom-left corner, so the minimum is at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the swapped size change so the base class lays out its drawables again for the
        // new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                updateProgress(event);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(getProgress());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(event);
                break;
            case MotionEvent.ACTION_UP:
                updateProgress(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(getProgress());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(getProgress());
                }
                break;
        }
        return true;
    }

    private void updateProgress(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no room for the track, returning here avoids dividing by zero.
        if (height <= 0) {
            return;
        }
        float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        // Example: height 200, no padding and y 50 give fromBottom 150 and fraction 0.75; with min
        // 0 and max 100 the progress is 75. Touches past either end clamp to min or max.
        float fraction = Math.max(0f, Math.min(1f, fromBottom / height));
        int progress = getMin() + Math.round(fraction * (getMax() - getMin()));
        // Only a real change is set and reported, so moves within one step stay silent.
        if (progress != getProgress()) {
            setProgress(progress);
            if (mListener != null) {
                mListener.onProgressChanged(progress);
            }
        }
    }

    public interface OnVerticalSeekBarProgressChangedListener {
        void onProgressChanged(int progress);

        void onStartTrackingTouch(int progress);

        void onStopTrackingTouch(int progress);
    }
}
