/*
 * A CheckBox that uses the app typefaces and the app's checkbox drawable, with setSchedule
 * switching to a schedule-specific drawable. setTypeface maps the requested style onto the
 * AppTypeface faces and ignores the passed typeface. setButtonDrawable keeps a reference to the
 * drawable it passes on.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;

public class ArloCheckBox extends CheckBox {
	private Drawable buttonDrawable;
	private boolean bSchedule = false;
	
    public ArloCheckBox(Context context) {
        super(context);
        setup();
    }

    public ArloCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ArloCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }
    
    /**
     * Passing true swaps in schedule_checkbox; passing false only clears the flag and keeps
     * whatever drawable is already set.
     */
    public void setSchedule(boolean _schedule) {
    	bSchedule = _schedule;

    	if (bSchedule)
    		setButtonDrawable(R.drawable.schedule_checkbox);
    }

    /**
     * Runs after the superclass constructor, so these defaults replace any typeface or button
     * drawable given by XML attributes.
     */
    private void setup() {
        setTypeface(AppTypeface.REGULAR);
        setButtonDrawable(R.drawable.selector_checkbox);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Same mapping as ArloButton: BOLD_ITALIC uses the bold face with italic style, and any
        // other value falls back to regular.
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
    public void setButtonDrawable(Drawable d) {
    	buttonDrawable = d;
    	super.setButtonDrawable(buttonDrawable);
    }
}
