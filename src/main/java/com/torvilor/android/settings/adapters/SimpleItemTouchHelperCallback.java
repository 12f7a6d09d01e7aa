/*
 * Drives drag-to-reorder and swipe-to-dismiss for a RecyclerView through ItemTouchHelper, passing
 * each move and each swipe to a TouchItemHelperAdapter by adapter position. While a row is dragged
 * or swiped, only its foreground layout is moved and drawn, so whatever lies behind it shows
 * through. The drawing and clearing methods cast each view holder to
 * ActivityZonesAdapter.ZoneViewHolder, so the RecyclerView must hold only that holder type.
 */
package com.torvilor.android.settings.adapters;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.RelativeLayout;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback{

    private final TouchItemHelperAdapter mAdapter;

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    public SimpleItemTouchHelperCallback(TouchItemHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
    // Rows drag up or down and swipe toward START only, which is leftward in left-to-right layouts
    // and rightward in right-to-left ones.
    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
    }

    //move item in list
    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returns true whatever onItemMove returns, so ItemTouchHelper treats every move as done
        // and keeps dragging from the new position.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    //swipe away handler
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter has to remove the row at this position and notify the RecyclerView; the
        // helper does not remove it.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null when the gesture ends, so there is then nothing to select.
        if (viewHolder != null) {
            // Get the changed view's viewforeground
            final RelativeLayout view = ((ActivityZonesAdapter.ZoneViewHolder) viewHolder).viewForeground;

            getDefaultUIUtil().onSelected(view);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                              int actionState, boolean isCurrentlyActive) {

        // Drawing the foreground through the default UI util, instead of calling super, leaves the
        // row's background in place while only the foreground follows dX and dY.
        final RelativeLayout foregroundView = ((ActivityZonesAdapter.ZoneViewHolder) viewHolder).viewForeground;

        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                actionState, isCurrentlyActive);
    }
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final RelativeLayout foregroundView = ((ActivityZonesAdapter.ZoneViewHolder) viewHolder).viewForeground;
        // Resets the foreground after the gesture, so a recycled holder does not keep a shifted
        // foreground.
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        final RelativeLayout foregroundView = ((ActivityZonesAdapter.ZoneViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                actionState, isCurrentlyActive);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Delegates to the base class, which maps START and END to left or right by layout
        // direction.
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }


}
