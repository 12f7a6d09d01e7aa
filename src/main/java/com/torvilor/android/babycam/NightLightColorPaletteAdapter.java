package com.torvilor.android.babycam;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

public class NightLightColorPaletteAdapter extends RecyclerView.Adapter<NightLightColorPaletteAdapter.ViewHolder> {

    private final static int MIN_CIRCLE_WIDTH_DP = 20;
    private static int MIN_CIRCLE_WIDTH;
    private final static int MAX_CIRCLE_WIDTH_DP = 50;
    private static int MAX_CIRCLE_WIDTH;

    /**
     * Interface to declare to have callback when user clicks on a color
     */
    public interface OnColorClickedListener {

        void onColorClicked(ColorPaletteColor color);
    }



    /**
     * View holder holding circle views
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public NightLightColorPaletteCircle mColorCircle;

        public ViewHolder(NightLightColorPaletteCircle v) {
            super(v);
            mColorCircle = v;
        }

    }

    private ArrayList<ColorPaletteColor> mColors = new ArrayList<>();
    private OnColorClickedListener mListener;
    private int mContainerWidth = 0;
    private int mCircleWidth = MIN_CIRCLE_WIDTH;
    private int mCircleMargin = mCircleWidth/3;

    public NightLightColorPaletteAdapter(ArrayList<ColorPaletteColor> colors) {
        mColors = colors;
        MIN_CIRCLE_WIDTH = PixelUtil.dpToPx(AppSingleton.getInstance().getApplicationContext(), MIN_CIRCLE_WIDTH_DP);
        MAX_CIRCLE_WIDTH = PixelUtil.dpToPx(AppSingleton.getInstance().getApplicationContext(), MAX_CIRCLE_WIDTH_DP);
        mCircleWidth = MIN_CIRCLE_WIDTH;
        mCircleMargin = mCircleWidth/3;
    }

    @Override
    public NightLightColorPaletteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Created with WRAP_CONTENT only as a placeholder; onBindViewHolder always replaces width,
        // height and margins.
        NightLightColorPaletteCircle colorPaletteCircle = new NightLightColorPaletteCircle(parent.getContext());
        colorPaletteCircle.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new ViewHolder(colorPaletteCircle);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final ColorPaletteColor color = mColors.get(position);
        holder.mColorCircle.setColor(color.getColor());

        // Set width and margin for the circle
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)holder.mColorCircle.getLayoutParams();
        layoutParams.width = mCircleWidth;
        layoutParams.height = mCircleWidth;

        // Set left and right margin
        if (position == 0) {
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = mCircleMargin;
        } else if (position == getItemCount()-1) {
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = mCircleMargin;
        } else {
            layoutParams.leftMargin = mCircleMargin;
            layoutParams.rightMargin = mCircleMargin;
        }

        // Holders are recycled, so every bind must reassign the size and all margins rather than
        // rely on earlier values.
        holder.mColorCircle.setLayoutParams(layoutParams);

        // Set on click listener that will inform the listener, that the user clicked on a color
        holder.mColorCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives
                // clicks.
                if (mListener != null) {
                    mListener.onColorClicked(color);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mColors.size();
    }

    /**
     * Method to set a container width. We need the container width to be able to calculate the right circle size
     * @param width Container width
     */
    public void setContainerWidth(int width) {
        // Only stores the width. recalculateSizes and a rebind are needed before circles change
        // size.
        mContainerWidth = width;
    }

    /**
     * Method to set a listener that will listen on the user clicks on the colors
     * @param listener A listener
     */
    public void setOnColorClickedListener(OnColorClickedListener listener) {
        mListener = listener;
    }

    /**
     * Method to recalculate the size of the circle and its margin based on the container width and the number of items
     * The margin of the circle is a third of its width, unless the circle is capped at its maximum width
     */
    public void recalculateSizes() {

        // we have to have at least two items and the minimum width of the container has to be big enough to have small circle and its margin
        // small circle = MIN_CIRCLE_WIDTH, small margin = MIN_CIRCLE_WIDTH/3
        if (mColors.size() > 1 && mContainerWidth > (mColors.size()*MIN_CIRCLE_WIDTH + (mColors.size()-1)*MIN_CIRCLE_WIDTH/3*2)) {
            // mContainerWidth = (mCircleWidth*mColors.size() + (mCircleWidth/3)*2*(mColors.size()-1))
            // solve it for mCircleWidth will get you that
            mCircleWidth = mContainerWidth*3/(mColors.size()*5 - 2);
            // The width solves container = 5n/3·w − 2w/3. Example: 600 px and 4 colors gives
            // 1800/18 = 100 px with a 33 px margin, totalling 598 px. Integer division can leave a
            // few pixels unused.
            if (mCircleWidth > MAX_CIRCLE_WIDTH) {
                mCircleWidth = MAX_CIRCLE_WIDTH;
                // At the cap, the leftover space is spread over the 2(n-1) margins. Example: 1000
                // px, 3 colors and a 150 px cap gives (1000-450)/4 = 137 px.
                mCircleMargin = (mContainerWidth - mColors.size()*mCircleWidth)/(2*(mColors.size()-1));
            } else {
                mCircleMargin = mCircleWidth/3;
            }
        }
    }



}
