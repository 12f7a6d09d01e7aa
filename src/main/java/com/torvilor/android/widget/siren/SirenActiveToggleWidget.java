/*
 * Lists every siren, across the gateway and cameras, that is currently on as a switch row, and
 * reports a click on a row's switch to one registered listener, which decides how to turn it off.
 * Each constructor funnels into setup, which inflates the layout, binds an adapter over the shared
 * item list and fills it once. refresh clears and refills that list, notifies the adapter, and
 * then, after layout, caps the enclosing scroll view's height at 300 dp.
 */
package com.torvilor.android.widget.siren;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

/**
 * The siren state widget showing all Sirens that are currently ON and can swithc them off individually.
 *
 */

public class SirenActiveToggleWidget extends FrameLayout implements ISwitchClicked {

    /**
     * Backing list handed to the adapter; refresh mutates it in place and then notifies the
     * adapter.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private ListView mListView = null;
    private EntryAdapter mAdapter = null;
    private BlockableScrollView mScrollView;

    private OnSirenOffClickListener listener;

    public SirenActiveToggleWidget(@NonNull Context context) {
        super(context);
        setup();
    }

    public SirenActiveToggleWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SirenActiveToggleWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        View.inflate(getContext(), R.layout.widget_devices_siren_active, this);
        mScrollView = findViewById(R.id.svSirens);
        mListView = findViewById(R.id.lvSirens);
        mListView.setDividerHeight(0);
        mListView.setBackground(null);
        mAdapter = new EntryAdapter(getContext(), mItems);
        mAdapter.setOnSwitchClickedListener(this);
        mListView.setAdapter(mAdapter);
        // The first fill happens at construction, before any click listener can be set.
        refresh();
    }

    public void setOnSirenOffClickListener(OnSirenOffClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSwitchClick(EntryItemSwitch eis) {
        // Item is a siren so only turn the siren OFF
        if (eis.getItemObject() instanceof SirenInfo) {
            // Rows carrying any other object are ignored, and with no listener set the click is
            // dropped.
            SirenInfo sirenInfo = (SirenInfo)eis.getItemObject();
            if (listener != null) {
                listener.onSirenOffClicked(this, sirenInfo);
            }
        }
    }

    public void refresh() {
        // The whole list is rebuilt on every call rather than updated row by row.
        mItems.clear();

        // Takes a list snapshot of the siren stream and keeps only sirens that are on, one row
        // each in stream order.
        Stream.of(DeviceUtils.getInstance().getSirensForGatewayAndCameras().toList())
                .filter(SirenInfo::isOn)
                .forEach(sirenInfo -> {
                    String mTextLeft = getResources().getString(R.string.a05e09f64610be40c8045f4712b81203f,
                            sirenInfo.getDeviceName());
                    EntryItemSwitch mItem = new EntryItemSwitch(mTextLeft, null);
                    // Every row starts switched on, since only active sirens appear; switching it
                    // off is what the listener acts on.
                    mItem.setSwitchOn(true);
                    mItem.setClickable(true);
                    mItem.setEnabled(true);
                    mItem.setCustomLayout(true);
                    mItem.setTitleMultiline(true);
                    mItem.setBackgroundResourceId(R.color.transparent);
                    mItem.setCustomLayoutResource(R.layout.widget_devices_siren_active_item);
                    // The siren is attached to the row so onSwitchClick can recover it.
                    mItem.setItemObject(sirenInfo);
                    mItems.add(mItem);
        });
        mAdapter.notifyDataSetChanged();
        // The scroll bar shows only with two or more rows.
        mListView.setVerticalScrollBarEnabled(mItems.size() > 1);
        // Deferred with post so the list has been laid out and getHeight reflects the new rows.
        // For example, a 900 px list on a screen where 300 dp is 600 px gives the scroll view a
        // height of 600.
        mListView.post(() -> {
            int height = mListView.getHeight();
            int maxHeight = PixelUtil.dpToPx(getContext(), 300);
            if (height > maxHeight) {
                height = maxHeight;
            }
            // This cast requires the scroll view's parent layout to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mScrollView.getLayoutParams();
            // Layout params are reapplied only when the height changes, which avoids a needless
            // layout pass.
            if (layoutParams.height != height) {
                layoutParams.height = height;
                mScrollView.setLayoutParams(layoutParams);
            }
        });
    }


    public interface OnSirenOffClickListener {
        void onSirenOffClicked(SirenActiveToggleWidget w, SirenInfo info);
    }
}
