// Stand-in for ViewPagerIndicator's CirclePageIndicator (com.viewpagerindicator), in the vendor's
// form that follows a tv.danmaku.ijk.media.widget.RecordingViewPager: a plain View usable from XML
// that keeps its colours, radius and stroke, follows the pager's selected page and takes the room
// its row of circles needs. It draws nothing.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import tv.danmaku.ijk.media.widget.RecordingViewPager;

/**
 * Colours start at 0 and page scrolling is ignored, where CirclePageIndicator takes its default
 * colours from its resources and moves the filled circle as the pager slides.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private int mFillColor;
    private int mPageColor;
    private float mRadius = 3 * getResources().getDisplayMetrics().density;
    private float mStrokeWidth;
    private RecordingViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        invalidate();
    }

    public void setPageColor(int pageColor) {
        mPageColor = pageColor;
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        requestLayout();
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        invalidate();
    }

    public void setRecordingViewPager(RecordingViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            mCurrentPage = viewPager.getCurrentItem();
        }
        requestLayout();
    }

    /** Moves the pager, when there is one, and the indicator to the page. */
    public void setCurrentItem(int item) {
        if (mViewPager != null && mViewPager.getCurrentItem() != item) {
            mViewPager.setCurrentItem(item);
        }
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private int getPageCount() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(Math.max(width, 0), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
