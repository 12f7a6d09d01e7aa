package com.torvilor.android.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import com.torvilor.android.R;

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
        field.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        field.layout(0, 0, field.getMeasuredWidth(), field.getMeasuredHeight());
        field.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aFieldMadeInCodeDrawsItsBoxes() {
        PinEntryEditText field = new PinEntryEditText(RuntimeEnvironment.getApplication());
        field.append("12");
        draw(field);
        assertEquals("12", field.getText().toString());
    }

    @Test
    public void aFieldLaidOutWithNoMaxLengthTakesAsManyCharactersAsItDrawsBoxes() {
        PinEntryEditText field = new PinEntryEditText(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        field.append("12345");
        draw(field);
        assertEquals("1234", field.getText().toString());
    }

    @Test
    public void theNetworkUnlockFieldTakesAndDrawsTheEightCharacterCode() {
        View screen = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.settings_mep_unlock, null);
        PinEntryEditText field = screen.findViewById(R.id.settings_mep_unlock_code_edittext);
        field.append("123456789");
        draw(field);
        assertEquals("12345678", field.getText().toString());
    }
}
