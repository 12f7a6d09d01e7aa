/*
 * Shows a horizontal row of text labels with a SeekBar laid over them, where the SeekBar's
 * discrete progress is the selected label's index. setItems and setSelectedIndex store state and
 * call update, which gives each label the width divided by the item count and insets the SeekBar
 * and track by half a label so thumb stops fall on label centers. onMeasure records the width and
 * tallest-label height and reruns update whenever either changes. Dragging moves the selection and
 * bolds its label live, but the listener is called only when the touch ends on an index different
 * from where it began.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;

import java.util.ArrayList;
import java.util.List;

public class SwitchBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener{

    /**
     * Shared by the SeekBar progress and the adapter's bold label; setSelectedIndex does no range
     * check on it.
     */
    private int mSelectedIndex = 0;
    /**
     * Snapshot taken when a touch starts, compared on release to decide whether to notify.
     */
    private int mLastSelectedIndex = 0;

    private SeekBar mSeekBar;
    private RecyclerView mItemContainer;
    private List<String> mItems;
    private ItemAdapter mAdapter;

    /**
     * Measured size cached by onMeasure; zero before the first measure, so an earlier update gives
     * each item a width of 0.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    private RelativeLayout mContainer;
    private View mTrack;

    private OnSwitchBarValueChangedListener mListener;

    /**
     * Used only for the throwaway item views in onMeasure: 10 px wide, height left to the content.
     */
    private ViewGroup.LayoutParams mMeasureLayoutParams = new ViewGroup.LayoutParams(10, ViewGroup.LayoutParams.WRAP_CONTENT);

    public SwitchBar(Context context) {
        super(context);
        setup();
    }

    public SwitchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SwitchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.switch_bar, this, true);

        // The container, SeekBar, list and track come from the inflated layout, so those ids must
        // exist there.
        mContainer = (RelativeLayout) findViewById(R.id.switch_bar_container);

        mSeekBar = (SeekBar) findViewById(R.id.switch_bar_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mItemContainer = (RecyclerView) findViewById(R.id.switch_bar_item_container);
        mItemContainer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // This one list instance lives for the whole view; setItems refills it in place and every
        // adapter holds a reference to it.
        mItems = new ArrayList<>();

        mAdapter = new ItemAdapter(mItems);
        mItemContainer.setAdapter(mAdapter);

        mTrack = findViewById(R.id.switch_bar_track);
    }

    private void update() {
        // With no items the width would be divided by zero and the SeekBar max set to -1, so
        // nothing is done.
        if (mItems == null || mItems.isEmpty()) {
            return;
        }

        updateRecyclerView();
        // Example: width 600 with 4 items gives 150, insets of 75 on each side, and thumb stops at
        // 75, 225, 375 and 525 with max 3.
        int itemWidth = (int) ((float) mWidth/(float) mItems.size());
        mSeekBar.setThumbOffset(PixelUtil.dpToPx(getContext(), 30));
        mSeekBar.setPadding(itemWidth/2, mSeekBar.getPaddingTop(), itemWidth/2, mSeekBar.getPaddingBottom());
        mSeekBar.setMax(mItems.size() - 1);

        // The track gets the same half-item margins so its line runs from the first label center
        // to the last.
        RelativeLayout.LayoutParams trackParams = (LayoutParams) mTrack.getLayoutParams();
        if (trackParams == null) {
            trackParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        trackParams.leftMargin = itemWidth/2;
        trackParams.rightMargin = itemWidth/2;
        mTrack.setLayoutParams(trackParams);

        refreshSelection();
    }

    private void updateRecyclerView() {
        // A fresh adapter is built and set on each call, which rebinds every label with the
        // current width and selection.
        mAdapter = new ItemAdapter(mItems);
        mAdapter.setItemWidth((int) ((float) mWidth/(float) mItems.size()));
        mAdapter.setSelectedIndex(mSelectedIndex);
        mItemContainer.setAdapter(mAdapter);
    }

    private void refreshSelection() {
        updateRecyclerView();
        // If progress changes, onProgressChanged fires and calls back here; the second setProgress
        // passes the same value, so the loop stops.
        mSeekBar.setProgress(mSelectedIndex);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Programmatic selection does not reach the listener, which fires only on touch release.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        update();
    }

    /**
     * Items are copied into the shared list rather than keeping the caller's list.
     */
    public void setItems(List<String> items) {
        mItems.clear();
        mItems.addAll(items);
        update();
    }

    public void setOnValueChangedListener(OnSwitchBarValueChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxHeight = 0;

        // One unbound item view is inflated per item, so heights come from the item layout as
        // inflated, not from the label texts.
        if (mItemContainer != null && mItemContainer.getAdapter() != null) {
            ItemAdapter adapter = (ItemAdapter) mItemContainer.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ItemAdapter.ViewHolder holder = adapter.createViewHolder(this, 0);
                View view = holder.mView;
                view.setLayoutParams(mMeasureLayoutParams);
                view.measure(widthMeasureSpec, heightMeasureSpec);
                maxHeight = Math.max(maxHeight, view.getMeasuredHeight());
            }
        }

        int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only an AT_MOST spec caps the height; under EXACTLY or UNSPECIFIED the tallest item
        // height is kept as is.
        if (measureSpecMode == MeasureSpec.AT_MOST && (maxHeight > measureSpecHeight)) {
            maxHeight = measureSpecHeight;
        }

        // Compared before the fields are overwritten, so update and requestLayout run only on a
        // real size change and a steady measure does not loop.
        boolean shouldUpdate = (maxHeight != mHeight || getMeasuredWidth() != mWidth);
        mHeight = maxHeight;
        mWidth = getMeasuredWidth();
        setMeasuredDimension(mWidth, mHeight);

        if (shouldUpdate) {
            requestLayout();
            update();
        }
    }

    /**
     * Children are placed by hand from the cached size; for the track and SeekBar only their left,
     * right and top margins are read, each taking its own measured height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mContainer.layout(0, 0, mWidth, mHeight);

        mItemContainer.layout(0, 0, mWidth, mHeight);

        RelativeLayout.LayoutParams trackLayoutParams = (LayoutParams) mTrack.getLayoutParams();
        if (trackLayoutParams != null) {
            mTrack.layout(trackLayoutParams.leftMargin, trackLayoutParams.topMargin,
                    mWidth - trackLayoutParams.rightMargin, trackLayoutParams.topMargin + mTrack.getMeasuredHeight());
        }

        RelativeLayout.LayoutParams seekBarLayoutParams = (LayoutParams) mSeekBar.getLayoutParams();
        if (seekBarLayoutParams != null) {
            mSeekBar.layout(seekBarLayoutParams.leftMargin, seekBarLayoutParams.topMargin,
                    mWidth - seekBarLayoutParams.rightMargin, seekBarLayoutParams.topMargin + mSeekBar.getMeasuredHeight());
        }
    }

    /**
     * Runs for user drags and for setProgress alike, so the bold label follows the thumb while it
     * moves.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mSelectedIndex = progress;
        refreshSelection();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mLastSelectedIndex = mSelectedIndex;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: a touch that starts on 1, slides to 3 and returns to 1 calls nothing.
        if (mListener != null && mLastSelectedIndex != mSelectedIndex) {
            mListener.onSwitchBarValueChanged(mSelectedIndex);
        }
    }

    /**
     * Holds a reference to the outer item list, not a copy, so refilling that list changes what it
     * shows.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        private List<String> mAdapterItems;
        private int mSelectedIndex = 0;

        /**
         * -1 means no width is set and the item view keeps whatever layout params it has.
         */
        private int mItemWidth = -1;

        public ItemAdapter(List<String> items) {
            mAdapterItems = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout's root params are dropped; onBindViewHolder
            // sets the width once one is known.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.switch_bar_item, null);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            String text = mAdapterItems.get(position);

            if (mItemWidth != -1) {
                holder.mView.setLayoutParams(new RecyclerView.LayoutParams(mItemWidth, RecyclerView.LayoutParams.WRAP_CONTENT));
            }

            holder.mTextView.setText(text);

            // The selected label gets the bold face and the dark color; every other label gets the
            // regular face and the inactive gray.
            boolean isSelected = position == mSelectedIndex;
            holder.mTextView.setTypeface(isSelected ? AppTypeface.BOLD : AppTypeface.REGULAR);
            holder.mTextView.setTextColor(ContextCompat.getColor(
                    SwitchBar.this.getContext(), isSelected ? R.color.arlo_black : R.color.arlo_gray_inactive));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View mView;
            ArloTextView mTextView;

            ViewHolder (View v) {
                super(v);
                mView = v;
                mTextView = (ArloTextView) v.findViewById(R.id.text);
            }
        }

        @Override
        public int getItemCount() {
            return mAdapterItems.size();
        }

        /**
         * Each setter rebinds all rows, so calling both as updateRecyclerView does binds twice.
         */
        public void setSelectedIndex(int index) {
            mSelectedIndex = index;
            notifyDataSetChanged();
        }

        public void setItemWidth(int width) {
            mItemWidth = width;
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the newly selected index after a drag that changed it.
     */
    public interface OnSwitchBarValueChangedListener {
        void onSwitchBarValueChanged(int value);
    }
}
