package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs choosing a range (min to max) within the bar's range: sensor
 * thresholds, the part of a clip to share. The values keep the number type the range was given
 * in. The listener hears the values while a thumb moves and once more when it is released.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int INACTIVE_COLOR = Color.GRAY;
    private static final int DEFAULT_ACTIVE_COLOR = Color.rgb(0x33, 0xB5, 0xE5);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;

    private String minLabelString;
    private String maxLabelString;
    private boolean showTextAboveThumbs = true;
    private boolean activateOnDefaultValues = false;
    private int activeColor = DEFAULT_ACTIVE_COLOR;
    private int textAboveThumbsColor = Color.WHITE;

    private Thumb pressedThumb = null;
    private OnRangeSeekBarChangeListener<T> listener;

    private float thumbRadius;
    private float lineHeight;
    private float textSize;
    private float padding;

    private enum Thumb {
        MIN, MAX
    }

    public RangeSeekBar(Context context) {
        super(context);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        thumbRadius = dp(10);
        lineHeight = dp(2);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        padding = thumbRadius + dp(4);
        absoluteMinValue = (T) Integer.valueOf(0);
        absoluteMaxValue = (T) Integer.valueOf(100);
        setFocusable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The bar's range; the selection goes back to the whole range.
     */
    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;
        invalidate();
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * Kept within the range and at or below the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        normalizedMinValue = Math.max(0d, Math.min(normalizedMaxValue, valueToNormalized(value)));
        invalidate();
    }

    /**
     * Kept within the range and at or above the selected minimum.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.min(1d, Math.max(normalizedMinValue, valueToNormalized(value)));
        invalidate();
    }

    /**
     * Text under the bar's start; null shows none.
     */
    public void setMinLabelString(String minLabel) {
        minLabelString = minLabel;
        invalidate();
    }

    /**
     * Text under the bar's end; null shows none.
     */
    public void setMaxLabelString(String maxLabel) {
        maxLabelString = maxLabel;
        invalidate();
    }

    /**
     * Whether the selected values are written above the thumbs.
     */
    public void setShowTextAboveThumbs(boolean show) {
        showTextAboveThumbs = show;
        invalidate();
    }

    /**
     * Whether the selected part shows in the active colour also while it is the whole range;
     * otherwise it does only once the user has narrowed it.
     */
    public void setActivateOnDefaultValues(boolean activate) {
        activateOnDefaultValues = activate;
        invalidate();
    }

    public void setActiveColor(int color) {
        activeColor = color;
        invalidate();
    }

    public void setTextAboveThumbsColorResource(int colorResId) {
        textAboveThumbsColor = ContextCompat.getColor(getContext(), colorResId);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : (int) dp(200);
        int height = (int) (2 * thumbRadius + 2 * (textSize + dp(4)));
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);

        // whole bar
        rect.set(padding, centerY - lineHeight / 2, getWidth() - padding, centerY + lineHeight / 2);
        paint.setColor(INACTIVE_COLOR);
        canvas.drawRect(rect, paint);

        // selected part
        boolean isDefault = normalizedMinValue == 0d && normalizedMaxValue == 1d;
        int selectedColor = isEnabled() && (activateOnDefaultValues || !isDefault) ? activeColor : INACTIVE_COLOR;
        rect.left = normalizedToScreen(normalizedMinValue);
        rect.right = normalizedToScreen(normalizedMaxValue);
        paint.setColor(selectedColor);
        canvas.drawRect(rect, paint);

        // thumbs
        paint.setColor(isEnabled() ? selectedColor : INACTIVE_COLOR);
        canvas.drawCircle(normalizedToScreen(normalizedMinValue), centerY, thumbRadius, paint);
        canvas.drawCircle(normalizedToScreen(normalizedMaxValue), centerY, thumbRadius, paint);

        paint.setTextSize(textSize);
        if (showTextAboveThumbs) {
            paint.setColor(textAboveThumbsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            float textY = centerY - thumbRadius - dp(4);
            canvas.drawText(String.valueOf(getSelectedMinValue()), normalizedToScreen(normalizedMinValue), textY, paint);
            canvas.drawText(String.valueOf(getSelectedMaxValue()), normalizedToScreen(normalizedMaxValue), textY, paint);
        }
        paint.setColor(INACTIVE_COLOR);
        float labelY = centerY + thumbRadius + textSize + dp(2);
        if (minLabelString != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(minLabelString, 0, labelY, paint);
        }
        if (maxLabelString != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(maxLabelString, getWidth(), labelY, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(event.getX());
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouch(event);
                    }
                    pressedThumb = null;
                    setPressed(false);
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        double value = screenToNormalized(event.getX());
        if (pressedThumb == Thumb.MIN) {
            normalizedMinValue = Math.max(0d, Math.min(value, normalizedMaxValue));
        } else if (pressedThumb == Thumb.MAX) {
            normalizedMaxValue = Math.min(1d, Math.max(value, normalizedMinValue));
        }
        invalidate();
        if (listener != null) {
            listener.onRangeSeekBarValuesChanging(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    /**
     * When both thumbs sit together the one that can still move towards the touch is taken.
     */
    private Thumb nearestThumb(float x) {
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        if (minX == maxX) {
            return x < minX || normalizedMaxValue >= 1d ? Thumb.MIN : Thumb.MAX;
        }
        return Math.abs(x - minX) <= Math.abs(x - maxX) ? Thumb.MIN : Thumb.MAX;
    }

    private float normalizedToScreen(double normalized) {
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * padding;
        if (width <= 0) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (x - padding) / width));
    }

    private double valueToNormalized(T value) {
        double min = absoluteMinValue.doubleValue();
        double max = absoluteMaxValue.doubleValue();
        if (max == min) {
            return 0d;
        }
        return (value.doubleValue() - min) / (max - min);
    }

    /**
     * The value at a place on the bar, in the range's number type (whole types rounded).
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double min = absoluteMinValue.doubleValue();
        double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
        Number result;
        if (absoluteMinValue instanceof Float) {
            result = (float) value;
        } else if (absoluteMinValue instanceof Double) {
            result = value;
        } else if (absoluteMinValue instanceof Long) {
            result = Math.round(value);
        } else if (absoluteMinValue instanceof Short) {
            result = (short) Math.round(value);
        } else if (absoluteMinValue instanceof Byte) {
            result = (byte) Math.round(value);
        } else {
            result = (int) Math.round(value);
        }
        return (T) result;
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);

        void onRangeSeekBarValuesChanging(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
