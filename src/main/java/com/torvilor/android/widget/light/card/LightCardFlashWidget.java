/*
 * Lets the user pick a flash mode from a list by dragging a seek bar whose stops are list indices.
 * While the thumb moves, the label and a blinking indicator preview the flash under it; only
 * releasing the thumb stores the index and notifies the listener. A horizontal row of labels under
 * the bar is sized so that label centers fall at even steps across its width, and it is recomputed
 * whenever that row's width changes. The views are looked up in createView, so setValues and
 * setSelectedIndex need it to have run first, and setValues must come before setSelectedIndex
 * because it resets the stored index to 0.
 */
package com.torvilor.android.widget.light.card;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.Blinker;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.card.DeviceCardWidget;

import java.util.List;

/**
 * Widget representing UI controls of lights "flash" feature.
 * <p>
 * Generally consists of:
 * <ul>
 * <li> Seekbar with currently selected flash type
 * <li> Indicator that is blinking in sync with flash type
 * <li> Recyclerview with labels describing flash types
 * </ul>
 */
public class LightCardFlashWidget extends DeviceCardWidget {
    private SeekBar mSeekBar;
    private View mBlinkIndicator;
    private Blinker mBlinker;
    private ArloTextView mSelectedTextView;
    private RecyclerView mLabelsRecyclerView;

    /**
     * Seek bar progress indexes into this list; null or empty leaves the bar disabled and the
     * labels hidden.
     */
    private List<LightInfo.Flash> mValues;
    /**
     * Last committed index. processValues reads it for the label, so right after setValues the
     * label shows the first flash.
     */
    private int mSelectedIndex;

    /**
     * Callback for flash changes.
     */
    public interface OnFlashChangedListener {
        /**
         * Method called when selected flash changes in UI.
         *
         * @param widget   Widget on which callback has occured.
         * @param newIndex New selected flash index in the list of possible flashes.
         */
        void onFlashChanged(LightCardFlashWidget widget, int newIndex);
    }

    private OnFlashChangedListener mListener;
    private LabelsAdapter mLabelsAdapter;

    public LightCardFlashWidget(@NonNull Context context) {
        super(context);
    }

    public LightCardFlashWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LightCardFlashWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.widget_light_card_flash, null);

        ArloTextView textView = root.findViewById(R.id.flash_widget_title_textview);
        textView.setTypeface(AppTypeface.BOLD);

        mSelectedTextView = (ArloTextView) root.findViewById(R.id.flash_widget_selected_textview);

        mSeekBar = (SeekBar) root.findViewById(R.id.flash_widget_seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are previewed here; programmatic progress goes through
                // setSelectedIndex, which calls onSelected itself.
                if (fromUser)
                    displaySelected(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Committing on release rather than on each progress step makes the listener fire
                // at most once per gesture, with the final position.
                onSelected(seekBar.getProgress(), true);
            }
        });

        mLabelsRecyclerView = (RecyclerView) root.findViewById(R.id.flash_widget_labels_recyclerview);
        // The lambda reads mLabelsAdapter when it runs, on a later layout pass, so assigning the
        // adapter a few lines below is enough.
        mLabelsRecyclerView.setOnWidthChangedListener((oldWidth, newWidth) -> {
            mLabelsAdapter.setContainerWidth(newWidth);
        });
        mLabelsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mLabelsAdapter = new LabelsAdapter();
        mLabelsRecyclerView.setAdapter(mLabelsAdapter);

        mBlinkIndicator = root.findViewById(R.id.flash_widget_blink_indicator);
        mBlinker = new Blinker(mBlinkIndicator);

        return root;
    }

    /**
     * The index must be within mValues; it refreshes both the text and the blink rate from the
     * flash's duration.
     */
    private void displaySelected(int index) {
        LightInfo.Flash flash = mValues.get(index);

        mSelectedTextView.setText(LightTextUtils.getFlashString(getContext(), flash));
        setBlinkDuration(flash.getDuration());
    }

    /**
     * For an empty list the max is set to 1 and the bar disabled, so the thumb cannot move onto a
     * missing index.
     */
    private void processValues(List<LightInfo.Flash> values) {
        if (values == null || values.isEmpty()) {
            mSelectedTextView.setText("");
            mBlinkIndicator.setVisibility(INVISIBLE);
            mSeekBar.setMax(1);
            mSeekBar.setEnabled(false);
            mLabelsRecyclerView.setVisibility(GONE);
            return;
        }

        // Only the text is set here; the blink indicator follows once setSelectedIndex reaches
        // displaySelected.
        mSelectedTextView.setText(LightTextUtils.getFlashString(getContext(), values.get(mSelectedIndex)));

        mSeekBar.setEnabled(true);
        // A max of size - 1 maps progress one to one onto indices, e.g. four flashes give stops 0,
        // 1, 2 and 3.
        mSeekBar.setMax(values.size() - 1);

        mLabelsRecyclerView.setVisibility(VISIBLE);
        mLabelsAdapter.setValues(Stream.of(values)
                .map(flash -> LightTextUtils.getFlashString(getContext(), flash))
                .toList());

    }

    /**
     * Sets currently selected flash index.
     *
     * @param index New index representing selected flash.
     */
    public void setSelectedIndex(int index) {
        // With fromUser false, onSelected stores the index but does not notify, so a controller
        // refresh does not echo back as a user change.
        mSeekBar.setProgress(index);
        onSelected(index, false);
    }

    /**
     * Sets possible values for flash selection.
     *
     * @param values List of possible flash values.
     */
    public void setValues(List<LightInfo.Flash> values) {
        mValues = values;
        mSelectedIndex = 0;
        processValues(mValues);
    }

    /**
     * With no values nothing changes. Otherwise the label and blink are always refreshed. The
     * index is stored only on change, and the listener is notified only for user gestures.
     */
    private void onSelected(int index, boolean fromUser) {
        if (mValues == null || mValues.isEmpty()) {
            return;
        }
        displaySelected(index);

        if (mSelectedIndex != index) {
            mSelectedIndex = index;

            if (fromUser) {
                notifyFlashChanged(index);
            }
        }
    }

    private void notifyFlashChanged(int newIndex) {
        if (mListener != null) {
            mListener.onFlashChanged(this, newIndex);
        }
    }

    private void setBlinkDuration(long duration) {
        // A duration of 0 stops the blinker and hides the indicator instead of ticking at zero
        // intervals.
        if (duration == 0) {
            mBlinker.stop();
            mBlinkIndicator.setVisibility(INVISIBLE);
            return;
        }

        mBlinkIndicator.setVisibility(VISIBLE);
        mBlinker.setTickTime(duration);
        // The blinker is only started when not already running; otherwise only its tick time
        // changes.
        if (!mBlinker.isStarted())
            mBlinker.start();
    }

    /**
     * Sets callback for when selected flash changes.
     *
     * @param listener New flash changes callback, or null to remove.
     */
    public void setOnFlashChangedListener(OnFlashChangedListener listener) {
        mListener = listener;
    }

    private interface OnWidthChangedListener {
        void onWidthChanged(int oldWidth, int newWidth);
    }

    /**
     * RecyclerView which adds OnWidthChangedListener
     */
    public static class RecyclerView extends android.support.v7.widget.RecyclerView {
        private OnWidthChangedListener mListener;


        public RecyclerView(Context context) {
            super(context);
        }

        public RecyclerView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public RecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Sets callback for when RecyclerView changes width.
         *
         * @param listener New callback for this event, or null to remove.
         */
        public void setOnWidthChangedListener(OnWidthChangedListener listener) {
            mListener = listener;
        }

        @Override
        protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
            super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

            // Height-only changes are ignored, since only the width affects label sizes.
            if (oldWidth != newWidth && mListener != null) {
                mListener.onWidthChanged(oldWidth, newWidth);
            }
        }
    }

    /**
     * Gives every label the width containerWidth / (n - 1) and shifts the first and last outward
     * by half a width, so label i is centered at i * itemWidth. Example: width 600 and four labels
     * give itemWidth 200; the first spans -100 to 100 with 100 left padding and left-aligned text
     * starting at 0, the middle ones are centered at 200 and 400, and the last spans 500 to 700
     * with right-aligned text ending at 600.
     */
    private class LabelsAdapter extends RecyclerView.Adapter<ViewHolder> {
        private static final int ITEM_HEIGHT_DP = 20;

        private List<String> values;
        private int containerWidth = 0;
        private int itemWidth = 0;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ArloTextView textView = (ArloTextView) LayoutInflater.from(getContext()).inflate(R.layout.item_light_card_flash_label, parent, false);
            return new ViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.textView.setText(values.get(position));

            // Each label gets a fresh fixed-size params object: itemWidth wide and 20 dp converted
            // to pixels tall.
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(itemWidth, PixelUtil.dpToPx(getContext(), ITEM_HEIGHT_DP));
            // Negative margin plus equal padding moves the first label's box half a step left
            // while keeping its text inside the visible row.
            if (position == 0) {
                holder.textView.setPadding(itemWidth / 2, 0, 0, 0);
                layoutParams.setMargins(-itemWidth / 2, 0, 0, 0);
                holder.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else if (position == values.size() - 1) {
                holder.textView.setPadding(0, 0, itemWidth / 2, 0);
                layoutParams.setMargins(0, 0, -itemWidth / 2, 0);
                holder.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            } else {
                holder.textView.setPadding(0, 0, 0, 0);
                layoutParams.setMargins(0, 0, 0, 0);
                holder.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            }
            holder.textView.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        public void setValues(List<String> values) {
            this.values = values;
            recalculateSizes();
            // Posting defers the rebind to a later pass on the UI thread, so it does not run
            // inside the size-change callback that calls setContainerWidth.
            LightCardFlashWidget.this.post(LabelsAdapter.this::notifyDataSetChanged);
        }

        public void setContainerWidth(int containerWidth) {
            this.containerWidth = containerWidth;
            recalculateSizes();
            LightCardFlashWidget.this.post(LabelsAdapter.this::notifyDataSetChanged);
        }

        private void recalculateSizes() {
            // Integer division; itemWidth stays 0 until the list has been laid out with a width.
            // A single label spans the whole width.
            int steps = values.size() - 1;
            itemWidth = steps > 0 ? containerWidth / steps : containerWidth;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private ArloTextView textView;

        public ViewHolder(ArloTextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
