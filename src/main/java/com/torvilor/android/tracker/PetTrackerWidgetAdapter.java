/*
 * Adapts a list of PetTrackerInfo entries into PetTrackerWidget rows of a RecyclerView.
 * onCreateViewHolder builds each widget, wires it to the recycler view and focus listener, and
 * gives it layout params. onBindViewHolder then hands the widget its tracker, refreshes it and
 * sets its margins. onViewRecycled releases the widget once its holder goes back to the pool.
 */
package com.torvilor.android.tracker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torvilor.android.widget.PixelUtil;

import java.util.List;

public class PetTrackerWidgetAdapter extends RecyclerView.Adapter<PetTrackerWidgetAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The caller's list is kept by reference, so getItemCount and binding read whatever it holds
     * at that moment.
     */
    private List<PetTrackerInfo> mTrackers;
    private RecyclerView mRecyclerView;
    private OnTrackerFocusRequestedListener mFocusListener;

    public PetTrackerWidgetAdapter(Context context, List<PetTrackerInfo> filterItems, RecyclerView recyclerView) {
        mContext = context;
        mTrackers = filterItems;
        mRecyclerView = recyclerView;
    }

    /**
     * Widgets receive the listener only when onCreateViewHolder builds them, so call this before
     * the list first lays out rows.
     */
    public void setFocusListener(OnTrackerFocusRequestedListener focusListener) {
        mFocusListener = focusListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PetTrackerInfo tracker = mTrackers.get(position);
        holder.mPetTrackerWidget.setTrackerInfo(tracker);
        holder.mPetTrackerWidget.refresh();
        // The cast holds because onCreateViewHolder installed params from the layout manager's
        // generateDefaultLayoutParams, which are RecyclerView.LayoutParams.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.mPetTrackerWidget.getLayoutParams();
        layoutParams.topMargin = PixelUtil.dpToPx(mContext, 10);
        layoutParams.rightMargin = PixelUtil.dpToPx(mContext, 10);
        layoutParams.leftMargin = PixelUtil.dpToPx(mContext, 10);
        // Only the last row gets a bottom margin, giving 10dp between rows and after the last one
        // without doubling. The else branch resets it to 0 because holders are reused, and a
        // holder last bound at the end would otherwise keep the extra gap.
        if (position == (getItemCount() - 1)) {
            layoutParams.bottomMargin = PixelUtil.dpToPx(mContext, 10);
        } else {
            layoutParams.bottomMargin = 0;
        }
        holder.mPetTrackerWidget.setLayoutParams(layoutParams);
    }

    @Override
    public int getItemCount() {
        return mTrackers.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PetTrackerWidget widget = new PetTrackerWidget(mContext);
        widget.setRecyclerView(mRecyclerView);
        if (mFocusListener != null) {
            widget.setFocusListener(mFocusListener);
        }
        widget.setLayoutParams(((RecyclerView) parent).getLayoutManager().generateDefaultLayoutParams());
        return new ViewHolder(widget);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Released widgets are filled again through setTrackerInfo and refresh when
        // onBindViewHolder next uses the holder.
        holder.mPetTrackerWidget.release();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public PetTrackerWidget mPetTrackerWidget;

        public ViewHolder(PetTrackerWidget v) {
            super(v);
            mPetTrackerWidget = v;
        }
    }
}
