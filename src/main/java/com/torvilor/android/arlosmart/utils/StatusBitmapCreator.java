/*
 * Renders small text badges into new ARGB_8888 bitmaps. createBeta draws white upper-case text on
 * a rounded, colored background. create4K cuts the label out of a white rounded rectangle, so the
 * text shows as transparent. Each method measures the text with the same Paint it draws with, pads
 * the measured bounds to size the bitmap, then paints background and text on a Canvas backed by
 * that bitmap.
 */
package com.torvilor.android.arlosmart.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.torvilor.android.R;

public class StatusBitmapCreator {

    public static Bitmap createBeta(Context context) {
        //setup paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.arlo_smart_beta_label_text_size));
        paint.setFakeBoldText(true);

        //calculate sizes and prepare bitmap
        Rect rect = new Rect();
        String text = context.getString(R.string.common_word_beta).toUpperCase();
        paint.getTextBounds(text, 0, text.length(), rect);
        int offset = context.getResources().getDimensionPixelOffset(R.dimen.arlo_smart_beta_label_padding);
        // Padding is added on every side, so text bounds of 40x12 px with a 4 px offset give a
        // 48x20 bitmap.
        rect.set(0, 0, rect.width() + 2 * offset, rect.height() + 2 * offset);
        Bitmap betaBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(betaBitmap);

        //draw background
        paint.setColor(ContextCompat.getColor(context, R.color.arlo_smart_beta_label_background));
        RectF rectF = new RectF(rect);
        // The corner radius is half the padding, computed by integer division before the cast, so
        // an offset of 5 gives a 2 px radius.
        canvas.drawRoundRect(rectF, (float) (offset / 2), (float) (offset / 2), paint);

        //draw text
        paint.setColor(Color.WHITE);
        // Text starts one offset in from the left, and its baseline sits one offset above the
        // bottom edge.
        canvas.drawText(text, (float) offset, rect.height() - (float) offset, paint);
        return betaBitmap;
    }

    public static Bitmap create4K(Context context) {
        //setup paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.player_header_bar_text_size));

        //calculate sizes and prepare bitmap
        Rect rect = new Rect();
        String text = context.getString(R.string.label_4K);
        paint.getTextBounds(text, 0, text.length(), rect);
        int offset = context.getResources().getDimensionPixelOffset(R.dimen.streaming_4k_label_padding);
        // Here the padding is added once in total, half per side, so 30x10 text with offset 6
        // gives a 36x16 bitmap.
        rect.set(0, 0, rect.width() + offset, rect.height() + offset);
        Bitmap betaBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(betaBitmap);

        //draw background
        paint.setColor(Color.WHITE);
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, (float) offset / 2, (float) offset / 2, paint);

        //draw text
        paint.setColor(Color.TRANSPARENT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // CLEAR erases the destination pixels under the glyphs instead of painting them, leaving
        // see-through letters in the white badge whatever the paint color is.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawText(text, offset / 2, rect.height() - (float) offset / 2, paint);

        return betaBitmap;
    }
}
