/*
 * Two flags change the stock ViewPager. isPagingEnabled gates both touch entry points.
 * isHeightAsMaxChildHeight makes onMeasure measure every page first and fix the pager's height to
 * the tallest one.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose swiping can be switched off (while a recording is zoomed in, for example)
 * and which can take the height of its tallest page when its own height is wrap_content.
 */
public class RecordingViewPager extends ViewPager {

    private boolean isPagingEnabled = true;
    private boolean isHeightAsMaxChildHeight = false;

    public RecordingViewPager(Context context) {
        super(context);
    }

    public RecordingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        isPagingEnabled = pagingEnabled;
    }

    public void setHeightAsMaxChildHeight(boolean heightAsMaxChildHeight) {
        isHeightAsMaxChildHeight = heightAsMaxChildHeight;
        // A new layout pass is needed for the height rule to take effect. The paging flag needs
        // none, since it is read on each event.
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting as well leaves touches to the pages' own views while swiping is off.
        return isPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY height is kept as given; only other modes are replaced.
        if (isHeightAsMaxChildHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int maxHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each page is measured with unlimited height so it reports its full height. With
                // no pages, the height becomes 0.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
