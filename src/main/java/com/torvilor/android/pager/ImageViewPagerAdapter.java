/*
 * Builds one page per ImageViewItem for a ViewPager. Each page inflates the item layout, sets the
 * image, and shows the title, description and a learn-more link only for values that are present.
 * Learn-more taps go to the listener with the item's article key. The page view itself serves as
 * the pager's key object, which is why isViewFromObject compares by identity and destroyItem
 * removes that same view.
 */
package com.torvilor.android.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;

import java.util.ArrayList;

/**
 * Pager adapter that contains image and text info
 */
public class ImageViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ImageViewListener listener;
    private ArrayList<ImageViewItem> itemsList;


    public ImageViewPagerAdapter(Context context, ImageViewListener listener, ArrayList<ImageViewItem> itemsList) {
        this.mContext = context;
        // Kept by reference, so changes to the list must be followed by notifyDataSetChanged for
        // the page count to update.
        this.itemsList = itemsList;
        this.listener = listener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.image_view_pager_item_layout, collection, false);
        ImageView imageView = layout.findViewById(R.id.ivImage);
        ImageViewItem item = itemsList.get(position);
        // A null entry still returns the inflated layout but never adds it to the container.
        if (item != null){

            imageView.setImageResource(itemsList.get(position).getResourceId());
            if (item.getTitle() != null){
                TextView tvTitle = layout.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(item.getTitle());
            }

            if (item.getDescription() != null){
                TextView tvDescription = layout.findViewById(R.id.tvDescription);
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setText(item.getDescription());
            }

            if (item.getKbArticleKey() != null){
                TextView tvLearnMore = layout.findViewById(R.id.tvLearnMore);
                tvLearnMore.setVisibility(View.VISIBLE);
                // The key is read from the same item when the tap happens.
                tvLearnMore.setOnClickListener(v -> {
                    if (listener != null){
                        listener.onLearnMoreClicked(item.getKbArticleKey());
                    }
                });
            }
            collection.addView(layout);
        }

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Empty titles, so tabs attached to the pager, such as dot indicators, show no text.
        return "";
    }
}
