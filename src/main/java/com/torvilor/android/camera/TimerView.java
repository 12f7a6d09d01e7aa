/*
 * Text view that shows a point in time as the short date, " @ " and the medium time, formatted for
 * the default locale in the app's font faces. updateTime accepts milliseconds or seconds, and both
 * go through setNewTime. setTimeZone changes both formatters, so it affects only text produced
 * after it is called.
 */
package com.torvilor.android.camera;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torvilor.android.utils.AppTypeface;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimerView extends android.widget.TextView implements ITimerView {

    /**
     * Each view has its own formatters, so changing the time zone affects only this view. The
     * field tf is hidden by the parameter tf inside setTypeface.
     */
    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    public TimerView(Context context) {
        super(context);
        // Runs after the superclass constructor, so the view starts in the regular app face
        // whatever the superclass set.
        setup();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setTypeface(AppTypeface.REGULAR);
    }

    /**
     * The passed typeface is ignored and only the style chooses the app font. BOLD_ITALIC gets the
     * bold face in italic, and any other style falls to regular.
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

                break;
        }
    }

    @Override
    public void updateTime(long timeInMillis) {
        setNewTime(timeInMillis);
    }

    @Override
    public void updateTime(int seconds) {
        // Multiplying by 1000L keeps the product in long; as an int product it would overflow past
        // about 2.1 million seconds.
        setNewTime(seconds * 1000L);
    }

    @Override
    public void setVisible(boolean isVisible) {
        if(!isVisible) {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            setVisibility(TextView.INVISIBLE);
        } else {
            setVisibility(TextView.VISIBLE);
        }
    }

    protected void setNewTime(long timeInMillis) {
        Date newDate = new Date(timeInMillis);
        setText(df.format(newDate)+ " @ " +tf.format(newDate));
    }


    public void setTimeZone(TimeZone tz) {
        // The text already shown is not reformatted; the new zone applies from the next
        // updateTime.
        df.setTimeZone(tz);
        tf.setTimeZone(tz);
    }
}
