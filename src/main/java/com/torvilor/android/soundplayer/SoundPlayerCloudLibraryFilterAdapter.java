package com.torvilor.android.soundplayer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.util.List;

/**
 * The Sound player cloud library filter adapter.
 */
public class SoundPlayerCloudLibraryFilterAdapter extends RecyclerView.Adapter<SoundPlayerCloudLibraryFilterAdapter.ViewHolder> {

    /**
     * This is the activity's category list instance, so appended categories appear after
     * notifyDataSetChanged.
     */
    private List<String> mFilterItems;
    /**
     * This is the activity's filter instance, so the highlighting follows the same selection that
     * refresh filters on.
     */
    private SoundPlayerCloudLibraryFilter mFilter;
    private Context mContext;

    private OnFilterOptionClickListener mListener;
    public void setOnFilterOptionClickListener(OnFilterOptionClickListener listener) {
        this.mListener = listener;
    }

    public SoundPlayerCloudLibraryFilterAdapter(Context context, List<String> items, SoundPlayerCloudLibraryFilter filter) {
        mContext = context;
        mFilterItems = items;
        mFilter = filter;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SoundPlayerCloudLibraryFilterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                              int viewType) {
        // create a new view
        ArloTextView view = (ArloTextView)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sound_player_cloud_library_filter_item, parent, false);
        // Set once per view because holders are reused for other options.
        view.setTypeface(AppTypeface.BOLD);

        return new SoundPlayerCloudLibraryFilterAdapter.ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(SoundPlayerCloudLibraryFilterAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        String filterOption = mFilterItems.get(position);

        holder.mTextView.setText(filterOption);

        // Both branches set the text color and background so a recycled holder doesn't keep the
        // previous option's look.
        if (mFilter.hasFilterOption(filterOption)) {
            holder.mTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            holder.mTextView.setBackgroundResource(R.drawable.sound_cloud_filter_item_enabled_background_selector);
        }
        else {
            holder.mTextView.setTextColor(ContextCompat.getColor(mContext, R.color.arlo_green));
            holder.mTextView.setBackgroundResource(R.drawable.sound_cloud_filter_item_default_background_selector);
        }

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.mTextView.getLayoutParams();
        // Only the last chip gets the 10dp right margin. Others are reset to 0 because a recycled
        // holder may have been the last one before.
        if (position == getItemCount() - 1) {
            // Last item needs margin on the right
            params.rightMargin = PixelUtil.dpToPx(mContext,10);
        }
        else {
            params.rightMargin = 0;
        }
        holder.mTextView.setLayoutParams(params);

        // The listener captures this bind's option and is replaced on every rebind.
        holder.mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The activity toggles the option and then refreshes this adapter.
                    mListener.onFilterOptionClick(filterOption);
                }
            }
        });
    }

    // provide the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mFilterItems.size();
    }

    // provide a reference to the type of views that you are using
    // (custom viewholder)
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ArloTextView mTextView;
        public ViewHolder(ArloTextView v) {
            super(v);
            mTextView = v;
        }
    }

    public interface OnFilterOptionClickListener {
        void onFilterOptionClick(String filterOption);
    }
}
