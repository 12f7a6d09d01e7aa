/*
 * An image button that flips a password-visible flag on each confirmed single tap, swaps its icon
 * to match, and reports the new state to an optional listener. Touches go first to a
 * GestureDetector. The detector turns a confirmed single tap into performClick(), which toggles
 * the state and then runs the normal click handling. The view starts hidden, with the "off" icon
 * and a small uniform padding.
 */
package com.torvilor.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torvilor.android.R;

public class PasswordVisibilityButton extends AppCompatImageView {

    private static final int PADDING_DP = 2;
    private GestureDetector singleClickListener;
    private boolean isPasswordVisible = false;
    private OnPasswordVisibilityChangeListener listener;

    public PasswordVisibilityButton(Context context) {
        super(context);
        setup();
    }

    public PasswordVisibilityButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup(){
        // onSingleTapConfirmed fires only after the double-tap window has passed, so two quick
        // taps produce no toggle.
        singleClickListener = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            // Returning true on the down event keeps the detector tracking the gesture; otherwise
            // no tap would be recognised.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        int p = PixelUtil.dpToPx(getContext(),PADDING_DP);
        setPadding(p,p,p,p);
        refreshImage();
    }

    private void refreshImage(){
        setImageResource(isPasswordVisible ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector consumes, which include every down event, never reach the superclass
        // handler.
        if(singleClickListener.onTouchEvent(event))
            return true;

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The toggle runs before super.performClick(), so any OnClickListener already sees the new
        // state. The same toggle also runs when performClick() is invoked directly, for example
        // through accessibility actions.
        onClick();
        return super.performClick();
    }

    private void onClick(){
        isPasswordVisible = !isPasswordVisible;
        refreshImage();
        if(listener != null)
            listener.onPasswordVisibilityChange(isPasswordVisible);

    }

    public void setOnPasswordVisibilityChangeListener(OnPasswordVisibilityChangeListener listener){
        this.listener = listener;
    }

    public interface OnPasswordVisibilityChangeListener {
        void onPasswordVisibilityChange(boolean visible);
    }
}
