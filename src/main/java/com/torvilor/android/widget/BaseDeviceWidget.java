/*
 * Lays out a device tile from a maximum width, a maximum height, or the parent's size, and asks
 * subclasses for the other dimension through getHeightForWidth and getWidthForHeight.
 * onSizeChanged and onLayout record this view's size and the parent's size, then call onResize.
 * onResize rewrites the layout params and applies orientation padding. The class also relays
 * settings clicks to one listener and keeps an isVisible flag that is separate from View
 * visibility.
 */
package com.torvilor.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torvilor.android.R;

public abstract class BaseDeviceWidget extends RelativeLayout {

	/**
	 * Sentinel meaning no value; it is negative and differs from MATCH_PARENT (-1) and
	 * WRAP_CONTENT (-2), so it cannot be mistaken for either.
	 */
	public static final int UNDEFINED = -20;

    private int landscapePadding = getResources().getDimensionPixelSize(R.dimen.padding_device_widget);

	protected int mMaxWidth = UNDEFINED;
	protected int mMaxHeight = UNDEFINED;
	/**
	 * Last size seen in onSizeChanged; used when the parent's size is not known yet.
	 */
	protected Point mLayoutSize = new Point();
	/**
	 * Holds UNDEFINED until onLayout first reads the parent's measured size.
	 */
	protected Point mParentLayoutSize = new Point(UNDEFINED, UNDEFINED);

	protected OnDeviceWidgetSettingsButtonClickListener mSettingsListener;
	
	protected boolean isVisible = false;
	
	final protected int barHeight = getResources().getDimensionPixelSize(R.dimen.device_widget_bar_height);
	final protected int widgetMargin = getResources().getDimensionPixelSize(R.dimen.device_widget_margin);
	



	public BaseDeviceWidget(Context context) {
		super(context);
	}

	public BaseDeviceWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseDeviceWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@SuppressLint("NewApi")
	public BaseDeviceWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private boolean isResizeRequired() {
		return true;
	}

	public void setMaxWidth(int maxWidth) {
		this.mMaxWidth = maxWidth;
		// In onResize a maximum width takes precedence over any maximum height.
		onResize();
	}

	public void setMaxHeight(int maxHeight) {
		this.mMaxHeight = maxHeight;
		onResize();
	}

	public void onResize() {

		if (!isResizeRequired()) {
			return;
		}

		// Nothing happens before layout params exist or while the view is GONE; limits set then
		// take effect on a later size or layout change.
		if (getLayoutParams() != null && getVisibility() != GONE) {

			ViewGroup.LayoutParams params = getLayoutParams();

			// Precedence is max width, then max height, then parent size, then own size. Example:
			// mMaxWidth 300 with a subclass returning UNDEFINED for the height gives 300 by
			// WRAP_CONTENT.
			if (mMaxWidth != UNDEFINED) {

				params.width = mMaxWidth;

				params.height = getHeightForWidth(params.width);

				if (params.height == UNDEFINED) {
					params.height = LayoutParams.WRAP_CONTENT;
				}

			} else if (mMaxHeight != UNDEFINED) {

				params.height = mMaxHeight;

				params.width = getWidthForHeight(params.height);

				if (params.width == UNDEFINED) {
					params.width = LayoutParams.WRAP_CONTENT;
				}
			} else {


				// The parent's width wins over this view's own last width.
				if (mParentLayoutSize.x != UNDEFINED) {
					params.width = mParentLayoutSize.x;
				} else {

					params.width = mLayoutSize.x;
				}

				// The subclass picks the height from the width; if it gives none, the parent's
				// height and then this view's own height are used.
				params.height = getHeightForWidth(params.width);

				if (params.height == UNDEFINED) {

					if (mParentLayoutSize.y != UNDEFINED) {
						params.height = mParentLayoutSize.y;
					} else {
						params.height = mLayoutSize.y;
					}
				}
			}

			// setLayoutParams asks for a new layout pass, which runs onLayout and may call
			// onResize again.
			setLayoutParams(params);

            // Padding is reapplied from the current configuration on each resize, not only when
            // the orientation changes.
            onOrientationChanged( getContext().getResources().getConfiguration().orientation);

		}

	}

    public void onOrientationChanged( int newOrientation) {
        // Landscape gets the dimen padding on all four sides; any other orientation gets zero.
        int paddingValue = newOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                landscapePadding :
                0 ;

        this.setPadding( paddingValue, paddingValue, paddingValue, paddingValue);
    }

	/**
	 * The defaults return UNDEFINED, so onResize falls back to WRAP_CONTENT or a known size unless
	 * a subclass supplies a ratio.
	 */
	protected int getHeightForWidth(int width) {
		return UNDEFINED;
	}

	protected int getWidthForHeight(int height) {
		return UNDEFINED;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		mLayoutSize.x = w;
		mLayoutSize.y = h;
		onResize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		if (getParent() != null && getParent() instanceof View) {

			View v = (View) getParent();

			int width = v.getMeasuredWidth();
			int height = v.getMeasuredHeight();

			// A change in the parent's measured size forces a resize even when the framework
			// reports no change to this view's bounds.
			if (width != mParentLayoutSize.x || height != mParentLayoutSize.y) {
				changed = true;
			}

			mParentLayoutSize.set(width, height);

		}

		if (changed) {
			onResize();
		}



	}

	/**
	 * Only the width is reset; the stored limits remain, so the next onResize writes the width
	 * again.
	 */
	public void resetWidth() {

		if (getLayoutParams() != null) {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			setLayoutParams(params);
		}
	}
	
	public void refresh() {
	}
	

	public void setOnSettingsButtonClickListener(OnDeviceWidgetSettingsButtonClickListener settingsListener) {
		mSettingsListener = settingsListener;
	}

	protected void notifySettingsButtonClick() {
		if (mSettingsListener != null) {
			mSettingsListener.onDeviceWidgetSettingsButtonClicked(this);
		}
	}
	
	/**
	 * Set only through setVisible; it does not follow getVisibility.
	 */
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	


}
