/*
 * Reports a LinearLayout's measured content width to a registered listener after each measure
 * pass. The listener receives the tag supplied at registration, so one listener can tell several
 * layouts apart.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torvilor.android.utils.OnMeasuredListener;

public class LinearLayoutMeasured extends LinearLayout {

    private OnMeasuredListener onMeasuredListener;
    /**
     * Stays -1 until a listener is registered.
     */
    private int mMeasureTag = -1;

    public LinearLayoutMeasured(Context context) {
        super(context);
    }

    public LinearLayoutMeasured(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutMeasured(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets listener that is called when exact measure was requested.
     * @param listener - listener
     */
    public void setOnMeasuredExactlyListener(OnMeasuredListener listener, int tag) {
        onMeasuredListener = listener;
        mMeasureTag = tag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (onMeasuredListener != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            // Passes with an UNSPECIFIED width are skipped. For example, a measured width of 300
            // with 16 px padding on each side reports 268.
            if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
                onMeasuredListener.onMeasured(mMeasureTag, (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()));
            }
        }
    }
}
