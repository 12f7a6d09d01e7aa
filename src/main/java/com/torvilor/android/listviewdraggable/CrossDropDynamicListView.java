package com.torvilor.android.listviewdraggable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.torvilor.android.R;

import java.util.ArrayList;

public class CrossDropDynamicListView extends DynamicListView{
    public static String TAG_LOG="CrossDropDynamicListView";


    /**
     * Callbacks for dropping a dragged row onto another row. Only onItemDrop must be implemented.
     * By default every drag may start and every target accepts the drop.
     */
    public static abstract class Listener  {

        /**
         * Called when dragged element is dropped in new element
         * @param items - list of items
         * @param sourcePosition - position of the dragged item
         * @param targetPosition - position of the item it was dropped on
         */
        public abstract void onItemDrop(ArrayList items, int sourcePosition, int targetPosition);

        /**
         * User touched view
         * @param items - list of items
         * @param position - position of the item that was touched
         * @return if true is returned dragging is started, else not
         */
        public boolean onItemUp(ArrayList items,int position){
            return true;
        }

        /**
         * Called when position where element needs to be dropped changes
         * @param items - list of items
         * @param sourcePosition - position of the dragged item
         * @param targetPosition - position of the item it is over
         * @return true if the item may be dropped there
         */
        public boolean allowDrop(ArrayList items,int sourcePosition,int targetPosition){
            return true;
        }


        /**
         * Called when user cancels drop
         * @param items - list of items
         * @param sourcePosition - position of the dragged item
         */
        public  void onItemCancel(ArrayList items, int sourcePosition){
            return;
        }
    }

    private long mLastOverId=-1;    //id of the element over which dragged item is now
    private Drawable mLastTintBackground; //last background of view over which we placed mask
    private View vLastTint  = null; //last view on which tint was placed
    private Listener mListener;

    /**
     * Returns the adapter position of the visible row whose hit rectangle contains (x, y), or -1
     * if none does. A position off screen maps to a child index outside the visible range, where
     * getChildAt gives null, so it is skipped.
     */
    public int getChildFromCoord(int x,int y)
    {
        Rect r = new Rect();
        int lLocCount = getCount();
        for(int i = 0; i< lLocCount; i++) {
                View child = getChildAt(i - getFirstVisiblePosition());
                if(child != null) {
                    child.getHitRect(r);
                    if(r.contains(x, y)) {
                        return i;
                    }
                }
        }
        return -1;

    }

    public CrossDropDynamicListView(Context context) {
        super(context);
    }

    public CrossDropDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossDropDynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rows are not swapped while dragging. Instead the row under the hover cell is tinted as the
     * drop target. Work happens only when that row changes, so the saved background is never
     * overwritten with the tint.
     */
    @Override
    public void handleCellSwitch() {
        try {
            //detect on which item user dropped it
            int yInChild=mHoverCellCurrentBounds.centerY();
            // Uses the x of the initial touch and the vertical center of the hover cell.
            int childOver=getChildFromCoord(mDownX,yInChild);

            Log.d(TAG_LOG,"Child Over:"+String.valueOf(childOver)+" Y Value:"+mHoverCellCurrentBounds.centerY());

            if(childOver==-1){
                return;
            }

            long itemOverId = getAdapter().getItemId(childOver);

            if (itemOverId != mLastOverId) {
                mLastOverId=itemOverId;
                //add tint to current dropping postion
                //first remove previous
                if (vLastTint!=null){
                    // The old tint is removed before allowDrop is asked. A refused target
                    // therefore shows no tint, yet mLastOverId still points at it, so the drop is
                    // checked again on release.
                    vLastTint.setBackground(mLastTintBackground);


                }
                mLastTintBackground=null;
                vLastTint=null;

                //add background to the new item
                int draggingPos = getAdapterPositionForID(mMobileItemId);
                // No tint if the dragged item's position is unknown or the listener refuses this
                // target.
                if (mListener!=null && (draggingPos==-1 || !mListener.allowDrop(mItemsList,draggingPos,childOver))){
                    return;
                }

                //save background of the element
                View vOver = getViewForID(itemOverId);

                if (vOver!=null){
                    // Kept so the row can be restored on the next target change or when the touch
                    // ends.
                    mLastTintBackground = vOver.getBackground();
                    vLastTint =vOver;
                    vOver.setBackgroundResource(R.color.arlo_green);
                }
            }

        } catch (Throwable e)
        {
            if (e.getMessage()!=null) {
                Log.d(TAG_LOG,e.getMessage());
            }
        }

    }

    /**
     * Scrolls by mSmoothScrollAmountAtEdge when the hover cell reaches the top or bottom edge and
     * there is more content beyond that edge. Returns true while it scrolls.
     */
    @Override
    public boolean handleMobileCellScroll(Rect r) {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();

        //if dragged area is on the border automatically scroll list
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


    @Override
    public BitmapDrawable getAndAddHoverView(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        int top = v.getTop();
        int left = v.getLeft();



        Bitmap b = getBitmapWithBorder(v);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), b);

        // Bounds start at the row's own place, so the hover image covers the row exactly. The
        // current bounds are a separate Rect, so moving them leaves the original bounds unchanged.
        mHoverCellOriginalBounds = new Rect(left, top, left + w, top + h);
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
        drawable.setBounds(mHoverCellCurrentBounds);

        return drawable;
    }

    @Override
    public boolean OverridableItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener!=null){
            // Returning true consumes the long click, so a refused row never starts a drag.
            if (!mListener.onItemUp(mItemsList,position)){
                return true;

            }
        }
        return super.OverridableItemLongClick(parent, view, position, id);
    }

    @Override
    public void touchEventsEnded() {
        try {
            //remove tinting
            if (vLastTint!=null) {
                vLastTint.setBackground(mLastTintBackground);
                mLastTintBackground=null;
                vLastTint=null;
            }

            if(mMobileItemId == -1L)
                return;

            View mobileView = getViewForID(mMobileItemId);


            if (mobileView !=null){
                mobileView.setVisibility(View.VISIBLE);
            }

            if (mListener!=null){
                int itemDragging=getAdapterPositionForID(mMobileItemId);
                int itemOver=getAdapterPositionForID(mLastOverId);

                // allowDrop is asked again because the last target may have been refused during
                // the drag. If either id is no longer in the adapter its position is -1 and the
                // drop is cancelled, so onItemCancel can receive -1.
                if (itemDragging!=-1 && itemOver!=-1 && mListener.allowDrop(mItemsList,itemDragging,itemOver)) {
                    mListener.onItemDrop(mItemsList, itemDragging,itemOver);
                } else {
                    mListener.onItemCancel(mItemsList,itemDragging);
                }
            }


            // Reset so the first target of the next drag counts as a change.
            mLastOverId=-1;
            super.touchEventsCancelled();
        }
        catch (Throwable e ) {
            if (e.getMessage()!=null) {
                Log.e(TAG_LOG,e.getMessage());
            }
       }

    }

    public void setCrossDropListViewListener(Listener l){
        mListener=l;
    }
}
