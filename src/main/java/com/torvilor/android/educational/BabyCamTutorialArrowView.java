/*
 * Draws a green arrow bitmap at a spot set as fractions of the view's size, and ignores touches.
 * init decodes the bitmap once and moves the arrow further left on tablets. onDraw scales the
 * bitmap into a square whose side is a quarter of the view width.
 */
package com.torvilor.android.educational;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;

public class BabyCamTutorialArrowView extends View {

	/**
	 * These are fractions of the view's width and height that give the arrow's top-left corner.
	 */
	private float arrowX = 0.53f;
	private float arrowY = 0.6f;
	private Bitmap arrowBitmap;

	public BabyCamTutorialArrowView(Context context) {
		super(context);
	    init();
	}

	public BabyCamTutorialArrowView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	    init();
	}

	public BabyCamTutorialArrowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init()
	{
		this.arrowBitmap = BitmapFactory.decodeResource( this.getContext().getResources(), R.drawable.ic_green_arrow);
		if(AppSingleton.getInstance().isTablet()){
			this.arrowX = 0.30f;
		}
	}
	
	@Override
    protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float left = this.getWidth() * this.arrowX;
		float top = this.getHeight() * this.arrowY;
		// For example, on a phone with width 1000 and height 800: left 530, top 480, right 780,
		// bottom 730. The square has side 250 whatever the bitmap's aspect ratio.
		float right = this.getWidth() * 0.25f + left;
		float bottom = right - left + top;
		RectF arrowRectF = new RectF(left, top, right, bottom);
		
		canvas.drawBitmap(arrowBitmap, null, arrowRectF, null);
	}
	
	/**
	 * Returning true marks every touch as handled, so the event is not passed on to views behind
	 * this one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    //Disable touch
	    return true;
	}
}
