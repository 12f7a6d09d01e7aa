/*
 * Supplies the pages of a pager from a list of educational items, inflating one view per page and
 * using that view as its own page key. Layout type 1 shows a message and an image. Any other value
 * shows the message as a bold title, plus a description and an image. The container passed to
 * destroyItem must be a RecordingViewPager.
 */
package com.torvilor.android.educational;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

import tv.danmaku.ijk.media.widget.RecordingViewPager;

public class EducationalViewPagerAdapter extends PagerAdapter {
    /**
     * The constructor replaces this with the caller's list reference without copying it, so
     * getCount reads that list's current size.
     */
    private ArrayList<EducationalItem> listItems = new ArrayList<>();
    /**
     * Read on each instantiateItem call, so setLayoutType only affects pages built after it is
     * called.
     */
    private int layoutType = 1;

    public EducationalViewPagerAdapter(ArrayList<EducationalItem> listItems) {
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        RecordingViewPager vp = (RecordingViewPager) container;
        vp.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EducationalItem item = listItems.get(position);
        LayoutInflater inflater = LayoutInflater.from(AppSingleton.getInstance());

        // Inflated with no parent and added to the container by hand below, which pairs with the
        // removeView in destroyItem.
        RelativeLayout contentView = (RelativeLayout) inflater.inflate(layoutType == 1 ? R.layout.educational_item_layout : R.layout.educational_item_layout_2, null);

        if (layoutType == 1) {
            ArloTextView textView = (ArloTextView) contentView.findViewById(R.id.educational_item_textview);
            textView.setText(item.getMessage());
            ImageView imageView = (ImageView) contentView.findViewById(R.id.educational_item_imageview);
            imageView.setImageResource(item.getImageId());
        } else {
            ArloTextView titleView = (ArloTextView) contentView.findViewById(R.id.educational_item_textview_title);
            titleView.setText(item.getMessage());
            titleView.setTypeface(AppTypeface.BOLD);
            ArloTextView textView = (ArloTextView) contentView.findViewById(R.id.educational_item_textview_description);
            textView.setText(item.getDescription());
            ImageView imageView = (ImageView) contentView.findViewById(R.id.educational_item_imageview);
            imageView.setImageResource(item.getImageId());
        }

        container.addView(contentView);

        return contentView;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }
}
