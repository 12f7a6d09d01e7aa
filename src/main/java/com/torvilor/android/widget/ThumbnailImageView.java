/*
 * An ImageView that starts with a shared default drawable and can release its bitmap through
 * recycle. onDraw draws only while a non-recycled bitmap is attached, so a recycled image leaves
 * the view blank instead of drawing a freed bitmap. setImageDrawable accepts only null or a
 * drawable reporting itself visible.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;

public class ThumbnailImageView extends ImageView {

    public static final String TAG = ThumbnailImageView.class.getCanonicalName();

    public ThumbnailImageView(Context context) {
        super(context);
        setupInit();
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupInit();
    }

    /**
     * Frees the bitmap but leaves the drawable attached; isRecycled then turns true and onDraw
     * stops drawing.
     */
    public void recycle() {
        Drawable drawable = getDrawable();
        if(drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if(bmp != null && !bmp.isRecycled()) {
                Log.d(TAG, "Bitmap being recycled ThumnailImageView: "+ bmp.toString());
                bmp.recycle();
            }
        }
    }

    private Bitmap getAttachedBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * A missing bitmap, including any drawable that is not a BitmapDrawable, counts as recycled,
     * so such drawables are never drawn.
     */
    private boolean isRecycled() {
        Bitmap bitmap = getAttachedBitmap();
        if(bitmap == null) {
            return true;
        } else {
            return bitmap.isRecycled();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!isRecycled()) {
            super.onDraw(canvas);
        }
    }

    public void setupInit() {
        // Marks the view as sensitive through a utility helper.
        AppseeUtils.markViewAsSensitive(this);
        try{
            // Calls the superclass setter to skip the visibility check below; any Throwable is
            // caught so constructing the view cannot fail here.
            super.setImageDrawable(AppSingleton.getInstance().getDefaultDrawable());
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A drawable whose isVisible is false is ignored and the current image stays in place.
        if(drawable == null || drawable.isVisible()) {
            super.setImageDrawable(drawable);
        }
    }
}
