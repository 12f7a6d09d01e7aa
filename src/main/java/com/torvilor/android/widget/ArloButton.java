/*
 * A Button that draws its text in the app typefaces and, when the debug strings option is on,
 * shows a popup for its label after it is held for three seconds. onTouchEvent arms and cancels a
 * delayed Runnable on a Handler, and the Runnable passes the label and the saved down event to
 * AppSingleton.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;

public class ArloButton extends Button {
    /**
     * One-element array so the Runnable and the touch handler share one mutable flag. It is true
     * only between a DOWN and the next UP or CANCEL.
     */
    final boolean[] isLongPress = { false };
    /**
     * Hold time in milliseconds before the label popup appears.
     */
    final int duration = 3000;
    final Handler longPressHandler = new Handler();
    /**
     * Static, so it is shared by every ArloButton and holds the most recent press on any of them.
     * obtain stores a copy because the system may reuse the original event after dispatch.
     */
    static MotionEvent lastDownEvent;

    final Runnable longPressCallback = new Runnable() {
        @Override
        public void run () {
            if (isLongPress[0]) {
	            String strLabel = getText().toString();
	            AppSingleton.getInstance().FindAndPopupStringLabel (lastDownEvent, strLabel);
            }
        }
    };

    public ArloButton(Context context) {
        super(context);
        setup();
    }

    public ArloButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ArloButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setTypeface(AppTypeface.REGULAR);
    }

    /**
     * Maps the style onto the app typefaces and ignores tf. BOLD_ITALIC gets the bold face in italic.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        switch(style) {
            case Typeface.BOLD:
                setTypeface(AppTypeface.BOLD);
                break;
            case Typeface.ITALIC:
                setTypeface(AppTypeface.ITALIC);
                break;
            case Typeface.BOLD_ITALIC:
                setTypeface(Typeface.create(AppTypeface.BOLD, Typeface.BOLD_ITALIC));
                break;
            default:
                setTypeface(AppTypeface.REGULAR);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // only do this if debug strings option is on
        if (VuezoneModel.getDebugStrings() == true) {
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		isLongPress[0] = true;
        		lastDownEvent = MotionEvent.obtain(event);
        		// Releasing or cancelling within 3000 ms removes this callback, so the popup
        		// appears only for a sustained press.
        		longPressHandler.postDelayed(longPressCallback, duration);
        	} else if (event.getAction() == MotionEvent.ACTION_UP
        			|| event.getAction() == MotionEvent.ACTION_CANCEL) {
        		isLongPress[0] = false;
        		longPressHandler.removeCallbacks(longPressCallback);
        	}
        }

        // The parent handler always runs, so clicks and pressed states work whether or not debug
        // strings are on.
        return super.onTouchEvent(event);
    }
}
