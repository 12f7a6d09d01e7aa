package com.torvilor.android.listviewdraggable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ListView whose rows are reordered by dragging: a long click lifts the row as a floating image
 * that follows the finger, the row under it changes place with the lifted one as it passes, and
 * the list scrolls when the image reaches the top or bottom edge. The adapter needs stable ids
 * and the items list given to setItemsList must be the list it shows, so a swap in the list moves
 * the rows. Subclasses change what happens while dragging through the overridable steps.
 */
public class DynamicListView extends ListView {

    private static final long INVALID_ID = -1;
    private static final int INVALID_POINTER_ID = -1;
    private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE_DP = 15;
    private static final int HOVER_BORDER_WIDTH = 2;

    protected ArrayList mItemsList;

    protected int mDownX = -1;
    protected int mDownY = -1;
    private int mLastEventY = -1;
    private int mTotalOffset = 0;

    private boolean mCellIsMobile = false;
    private boolean mIsMobileScrolling = false;
    protected int mSmoothScrollAmountAtEdge = 0;

    private long mAboveItemId = INVALID_ID;
    protected long mMobileItemId = INVALID_ID;
    private long mBelowItemId = INVALID_ID;

    private BitmapDrawable mHoverCell;
    protected Rect mHoverCellCurrentBounds;
    protected Rect mHoverCellOriginalBounds;

    private int mActivePointerId = INVALID_POINTER_ID;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private DynamicListViewListener mListener;

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return OverridableItemLongClick(parent, view, position, id);
            }
        });
        setOnScrollListener(mScrollListener);
        mSmoothScrollAmountAtEdge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                SMOOTH_SCROLL_AMOUNT_AT_EDGE_DP, context.getResources().getDisplayMetrics());
    }

    /**
     * The list the adapter shows; rows are swapped in it while dragging.
     */
    public void setItemsList(ArrayList itemsList) {
        mItemsList = itemsList;
    }

    public void setDynamicListViewListener(DynamicListViewListener listener) {
        mListener = listener;
    }

    /**
     * True while a row is lifted; the adapter draws that row's place empty.
     */
    public boolean CellIsMobile() {
        return mCellIsMobile;
    }

    /**
     * Adapter id of the lifted row.
     */
    public long MobileItemId() {
        return mMobileItemId;
    }

    /**
     * Lifts the long-clicked row. Returns whether the long click was used.
     */
    public boolean OverridableItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mTotalOffset = 0;
        mMobileItemId = getAdapter().getItemId(position);
        mHoverCell = getAndAddHoverView(view);
        view.setVisibility(INVISIBLE);
        mCellIsMobile = true;
        updateNeighborViewsForID(mMobileItemId);
        return true;
    }

    /**
     * The floating image of a row, placed over the row.
     */
    public BitmapDrawable getAndAddHoverView(View v) {
        int top = v.getTop();
        int left = v.getLeft();
        BitmapDrawable drawable = new BitmapDrawable(getResources(), getBitmapWithBorder(v));
        mHoverCellOriginalBounds = new Rect(left, top, left + v.getWidth(), top + v.getHeight());
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
        drawable.setBounds(mHoverCellCurrentBounds);
        return drawable;
    }

    /**
     * Picture of the view with a thin frame, so the lifted row stands out from the list.
     */
    public Bitmap getBitmapWithBorder(View v) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(HOVER_BORDER_WIDTH);
        paint.setColor(Color.GRAY);
        canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        return bitmap;
    }

    /**
     * The visible row with the adapter id, or null when it is not on screen.
     */
    public View getViewForID(long itemID) {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            int position = firstVisiblePosition + i;
            if (position < adapter.getCount() && adapter.getItemId(position) == itemID) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Adapter position of the visible row with the id, or -1.
     */
    public int getAdapterPositionForID(long itemID) {
        View v = getViewForID(itemID);
        return v == null ? -1 : getPositionForView(v);
    }

    private void updateNeighborViewsForID(long itemID) {
        int position = getAdapterPositionForID(itemID);
        ListAdapter adapter = getAdapter();
        mAboveItemId = position > 0 ? adapter.getItemId(position - 1) : INVALID_ID;
        mBelowItemId = position >= 0 && position + 1 < adapter.getCount() ? adapter.getItemId(position + 1) : INVALID_ID;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getX();
                mDownY = (int) event.getY();
                mActivePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId == INVALID_POINTER_ID) {
                    break;
                }
                int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                mLastEventY = (int) event.getY(pointerIndex);
                if (mCellIsMobile && mHoverCell != null) {
                    int deltaY = mLastEventY - mDownY;
                    mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left,
                            mHoverCellOriginalBounds.top + deltaY + mTotalOffset);
                    mHoverCell.setBounds(mHoverCellCurrentBounds);
                    invalidate();
                    handleCellSwitch();
                    mIsMobileScrolling = false;
                    handleMobileCellScroll();
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchEventsEnded();
                break;
            case MotionEvent.ACTION_CANCEL:
                touchEventsCancelled();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the finger that drags ends the drag.
                if (event.getPointerId(event.getActionIndex()) == mActivePointerId) {
                    touchEventsEnded();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Swaps the lifted row with its neighbour once the floating image has passed the neighbour's
     * top, and tells the listener.
     */
    public void handleCellSwitch() {
        int deltaY = mLastEventY - mDownY;
        int deltaYTotal = mHoverCellOriginalBounds.top + mTotalOffset + deltaY;

        View belowView = getViewForID(mBelowItemId);
        View mobileView = getViewForID(mMobileItemId);
        View aboveView = getViewForID(mAboveItemId);

        boolean isBelow = belowView != null && deltaYTotal > belowView.getTop();
        boolean isAbove = aboveView != null && deltaYTotal < aboveView.getTop();
        if (!isBelow && !isAbove || mobileView == null) {
            return;
        }

        View switchView = isBelow ? belowView : aboveView;
        int originalPosition = getPositionForView(mobileView);
        int switchPosition = getPositionForView(switchView);
        if (mItemsList == null || originalPosition < 0 || switchPosition < 0
                || originalPosition >= mItemsList.size() || switchPosition >= mItemsList.size()) {
            return;
        }

        Collections.swap(mItemsList, originalPosition, switchPosition);
        if (mListener != null) {
            mListener.onElementsSwapped(mItemsList, originalPosition, switchPosition);
        }
        if (getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }

        // The image stays under the finger: what the finger moved so far is kept in the offset.
        mDownY = mLastEventY;
        mTotalOffset += deltaY;
        mobileView.setVisibility(VISIBLE);
        switchView.setVisibility(INVISIBLE);
        updateNeighborViewsForID(mMobileItemId);
    }

    private void handleMobileCellScroll() {
        mIsMobileScrolling = handleMobileCellScroll(mHoverCellCurrentBounds);
    }

    /**
     * Scrolls a step when the floating image touches the top or bottom edge and there is more
     * list beyond it. Returns whether it scrolled.
     */
    public boolean handleMobileCellScroll(Rect r) {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();

        if (hoverViewTop <= 0 && offset > 0) {
            smoothScrollBy(-mSmoothScrollAmountAtEdge, 0);
            return true;
        }
        if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
            smoothScrollBy(mSmoothScrollAmountAtEdge, 0);
            return true;
        }
        return false;
    }

    /**
     * The finger was lifted: the row is put down where it is now.
     */
    public void touchEventsEnded() {
        touchEventsCancelled();
    }

    /**
     * Ends the drag and shows the lifted row in its place again.
     */
    public void touchEventsCancelled() {
        View mobileView = getViewForID(mMobileItemId);
        if (mCellIsMobile && mobileView != null) {
            mobileView.setVisibility(VISIBLE);
        }
        mCellIsMobile = false;
        mIsMobileScrolling = false;
        mActivePointerId = INVALID_POINTER_ID;
        mAboveItemId = INVALID_ID;
        mMobileItemId = INVALID_ID;
        mBelowItemId = INVALID_ID;
        mHoverCell = null;
        mTotalOffset = 0;
        if (getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
        invalidate();
    }

    /**
     * While a row is lifted, scrolling brings new neighbours under it and goes on at the edges.
     */
    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
            if (mScrollState == SCROLL_STATE_IDLE && mCellIsMobile && mIsMobileScrolling) {
                handleMobileCellScroll();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mCellIsMobile && mMobileItemId != INVALID_ID) {
                updateNeighborViewsForID(mMobileItemId);
                handleCellSwitch();
            }
        }
    };

    public interface DynamicListViewListener {
        void onElementsSwapped(ArrayList list, int fromPosition, int toPosition);
    }
}
