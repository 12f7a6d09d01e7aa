/*
 * Builds one page view per ArloSmartTutorialItem by inflating the item's own layout and filling
 * whichever title, subtitle and image views that layout contains. The item list is held by
 * reference and must be set through setItems before use, since getCount reads its size. Each
 * page's root view also serves as its key object, so destroyItem removes it directly and
 * isViewFromObject compares by identity.
 */
package com.torvilor.android.settings.arlosmart;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class ArloSmartTutorialPagerAdapter extends PagerAdapter {

    private final String TAG = ArloSmartTutorialPagerAdapter.class.getName();

    private Context context;
    private List<ArloSmartTutorialItem> arloSmartTutorialItems;

    public ArloSmartTutorialPagerAdapter(Context context) {

        this.context = context;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getItems and
     * getCount.
     */
    public void setItems(List<ArloSmartTutorialItem> arloSmartTutorialItems) {
        this.arloSmartTutorialItems = arloSmartTutorialItems;
    }

    public List<ArloSmartTutorialItem> getItems() {
        return this.arloSmartTutorialItems;
    }

    @Override
    public int getCount() {
        return arloSmartTutorialItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ArloSmartTutorialItem currentItem = arloSmartTutorialItems.get(position);

        // The view is inflated without attaching and then added explicitly, so the adapter
        // controls when it joins the container.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(currentItem.layoutId, container, false);

        container.addView(layout);

        ArloTextView arloTextView = (ArloTextView) layout.findViewById(R.id.arlo_smart_tutorial_item_title);

        if(arloTextView != null) {
            arloTextView.setText(currentItem.title);
        }

        arloTextView = (ArloTextView) layout.findViewById(R.id.arlo_smart_tutorial_item_subtitle);

        if(arloTextView != null) {
            arloTextView.setText(currentItem.subtitle);
        }

        ImageView imageView = (ImageView) layout.findViewById(R.id.arlo_smart_tutorial_item_image);

        if (imageView != null) {
            imageView.setImageResource(currentItem.imageResourceId);
        }

        // When additional info is set, the item's layout must contain the additional_field view,
        // which is then made visible.
        if (currentItem.getAdditionalInfo() != null) {
            ArloTextView additionalField = (ArloTextView) layout.findViewById(R.id.additional_field);
            additionalField.setText(currentItem.getAdditionalInfo());
            additionalField.setVisibility(View.VISIBLE);
        }
        return layout;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
