/*
 * Extends TextView so that requested type styles map onto the app's own faces, and so that the
 * view's width is reported to an OnMeasuredListener. While debug strings are enabled, it also pops
 * up its own text after a finger stays down for three seconds. The listener and its tag are set
 * together, and setMeasureOnDraw picks the reporting path: onMeasure reports only while the flag
 * is false, and onDraw only while it is true. onTouchEvent and the posted runnable share the
 * isLongPress flag, the handler and lastDownEvent.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.OnMeasuredListener;
import com.torvilor.android.utils.VuezoneModel;

public class ArloTextView extends TextView {
	
	/**
	 * When true, the width reported is the measured text plus padding, sent from every draw; when
	 * false, it is getMeasuredWidth, sent from onMeasure.
	 */
	private boolean isMeasuredOnDraw = false;
	
	private OnMeasuredListener onMeasuredListener;
	/**
	 * Passed back unchanged with each onMeasured call, so one listener can tell several views
	 * apart.
	 */
	private int mMeasureTag;
	

	//------------------------------------------------------------------------------------
	public ArloTextView(Context context) {
		super(context);
		setup();
	}

	public ArloTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		setup();
	}

	public ArloTextView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		setup();
	}
	

	//------------------------------------------------------------------------------------
	private void setup() {
	}
	
	
	//------------------------------------------------------------------------------------
	public void setMeasureOnDraw(boolean isMeasuredOnDraw) {
		this.isMeasuredOnDraw = isMeasuredOnDraw;
	}
	//------------------------------------------------------------------------------------
	public void setOnMeasuredListener(OnMeasuredListener onMeasuredListener, int tag) {
		this.onMeasuredListener = onMeasuredListener;
		this.mMeasureTag = tag;
	}
	//------------------------------------------------------------------------------------
	@Override
	public void setTypeface(Typeface tf, int style) {
		// The passed typeface is always ignored. BOLD_ITALIC gets the bold face in italic, and any
		// style other than these four falls back to the regular face.
		switch(style) {
			case Typeface.BOLD: {
				this.setTypeface(AppTypeface.BOLD);
				break;
			}
			case Typeface.ITALIC: {
				this.setTypeface(AppTypeface.ITALIC);
				break;
			}
			case Typeface.BOLD_ITALIC: {
				this.setTypeface(Typeface.create(AppTypeface.BOLD, Typeface.BOLD_ITALIC));
				break;
			}
			case Typeface.NORMAL: {
				this.setTypeface(AppTypeface.REGULAR);
				break;
			}
			default : {
				this.setTypeface(AppTypeface.REGULAR);
				break;
			}
		}
	}
	//------------------------------------------------------------------------------------
	// debugDialog initially
	final boolean[] isLongPress = {false};
	/**
	 * Delay in milliseconds between ACTION_DOWN and the popup: 3000 means the finger must stay
	 * down for three seconds.
	 */
	final int duration = 3000;
	final Handler longPressHandler = new Handler();
	/**
	 * Static, so it is shared across all instances: the popup gets the copy from the latest
	 * ACTION_DOWN on any ArloTextView.
	 */
	static MotionEvent lastDownEvent;
	//------------------------------------------------------------------------------------
	// runnable to launch debugDialog
	final Runnable longPressCallback = new Runnable() {
	 @Override
	 public void run() {
	     // Up and cancel clear this flag, so a callback that still runs after release does
	     // nothing.
	     if (isLongPress[0]) {
	    	String textSave = ArloTextView.this.getText().toString();
			AppSingleton.getInstance().FindAndPopupStringLabel(lastDownEvent, textSave);
	     }

	 }
	};
	//------------------------------------------------------------------------------------
	// listener for debugDialog
	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		// Tracking runs only while debug strings are on; otherwise touches go straight to the base
		// class.
		if (VuezoneModel.getDebugStrings())
		{
	        if (e.getAction() == MotionEvent.ACTION_DOWN) {
	            isLongPress[0] = true;	 
	            // obtain copies the event, because the event passed in may be reused by the
	            // framework after this method returns.
	            lastDownEvent = MotionEvent.obtain(e);
	            longPressHandler.postDelayed(longPressCallback, duration);
	        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
	            isLongPress[0] = false;

	            // remove pending call backs, if user has lifted finger 
	            longPressHandler.removeCallbacks(longPressCallback);
	        }
		}

        // Every event is still passed on, so normal TextView touch handling keeps working and the
        // base class decides the return value.
        return super.onTouchEvent(e);

    }
	//------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		if (isMeasuredOnDraw && onMeasuredListener != null) {

			// The cast truncates the text width before padding is added: text measuring 80.6 px
			// with 12 px padding on each side gives 80 + 24 = 104.
			int textWidth = (int) getPaint().measureText(getText().toString()) + getPaddingLeft() + getPaddingRight();

			// This runs on every draw, so the listener can receive the same width many times.
			onMeasuredListener.onMeasured(mMeasureTag, textWidth);

		}
	}
	//------------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (!isMeasuredOnDraw && onMeasuredListener != null) {

			int mode = MeasureSpec.getMode(widthMeasureSpec);


			// UNSPECIFIED is skipped, so no width is reported when the parent imposes no bound.
			if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {

				onMeasuredListener.onMeasured(mMeasureTag, getMeasuredWidth());

			}

		}
	}



}
