/*
 * Radio button that always draws in the app's own typefaces: each constructor applies the regular
 * face, and the style-based setTypeface override maps the requested style to the matching
 * AppTypeface face while ignoring the typeface argument.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.torvilor.android.utils.AppTypeface;

public class ArloRadioButton extends RadioButton
{
    public ArloRadioButton(Context context) {
        super(context);

        setup();
    }

    public ArloRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public ArloRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    private void setup()
    {
        setTypeface(AppTypeface.REGULAR);
    }

    /**
     * Method sets the app typeface based on the style parameter.
     * @param typeface Not used.
     * @param style Typeface style.
     */
    @Override
    public void setTypeface(Typeface typeface, int style)
    {
        // Regular is used for NORMAL and for any other style value.
        Typeface fontStyle = AppTypeface.REGULAR;

        switch (style)
        {
            case Typeface.BOLD:
                fontStyle = AppTypeface.BOLD;
                setTypeface(fontStyle);
                break;
            case Typeface.ITALIC:
                fontStyle = AppTypeface.ITALIC;
                setTypeface(fontStyle);
                break;
            case Typeface.BOLD_ITALIC:
                // No separate bold-italic face is used; one is derived from the bold face with the
                // bold-italic style.
                fontStyle = Typeface.create(AppTypeface.BOLD, Typeface.BOLD_ITALIC);
                setTypeface(fontStyle);
                break;
            default:
                setTypeface(fontStyle);
        }

    }
}
