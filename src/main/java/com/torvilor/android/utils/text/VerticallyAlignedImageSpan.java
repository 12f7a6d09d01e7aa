/*
 * Draws an image span centred vertically on the text's font box instead of sitting on the
 * baseline. getSize widens the line's font metrics so the drawable, centred on the midpoint
 * between ascent and descent, fits inside the line. draw applies the same centring when it
 * positions the drawable against the baseline.
 */
package com.torvilor.android.utils.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class VerticallyAlignedImageSpan extends ImageSpan {
    public VerticallyAlignedImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // Example: ascent -20 and descent 4 give fontHeight 24 and centerY -8; a 30px drawable
            // then sets ascent/top to -23 and descent/bottom to 7.
            int centerY = fmPaint.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int fontHeight = fm.descent - fm.ascent;

        // The baseline plus descent minus half the font height is the text's vertical centre;
        // subtracting half the drawable height moves to its top edge.
        int transY = y + fm.descent - fontHeight / 2 -
                (drawable.getBounds().bottom - drawable.getBounds().top) / 2;

        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
