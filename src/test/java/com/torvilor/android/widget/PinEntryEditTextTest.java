/*
 * Two Robolectric tests check that a PinEntryEditText keeps the right text once it has been typed
 * in, laid out and drawn. The draw helper runs the steps a screen would: measure, then layout at
 * the measured size, then draw onto a bitmap canvas. The first test builds the field from a
 * context alone. The second builds it from an empty attribute set and expects some typed
 * characters to be dropped by the time drawing is done.
 */
package com.torvilor.android.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN field: its boxes drawn, as the field is made and typed in. */
@RunWith(RobolectricTestRunner.class)
public class PinEntryEditTextTest {

    /** Lays the field out at a phone's width and draws it. */
    private static void draw(PinEntryEditText field) {
        // AT_MOST lets the field pick its own size, up to 1080 by 1920. Measuring has to come
        // first, because layout reads the measured width and height.
        field.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        field.layout(0, 0, field.getMeasuredWidth(), field.getMeasuredHeight());
        // A new ARGB_8888 bitmap gives the canvas a real target, so the field's own drawing code
        // runs. Nothing is read back from the bitmap.
        field.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aFieldMadeInCodeDrawsItsBoxes() {
        // Only a context is passed here, so the one-argument constructor is the path under test.
        PinEntryEditText field = new PinEntryEditText(RuntimeEnvironment.getApplication());
        // The text goes in before any layout, so drawing runs with characters already present.
        field.append("12");
        draw(field);
        // Laying out and drawing must leave both typed characters in place.
        assertEquals("12", field.getText().toString());
    }

    @Test
    public void aFieldLaidOutWithNoMaxLengthTakesAsManyCharactersAsItDrawsBoxes() {
        // Robolectric's built attribute set is empty, so the field gets no attributes at all,
        // including no max length.
        PinEntryEditText field = new PinEntryEditText(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // Five characters are appended before the field has been measured or drawn.
        field.append("12345");
        draw(field);
        // Only the first four of the five typed characters are expected to remain after drawing.
        assertEquals("1234", field.getText().toString());
    }
}
