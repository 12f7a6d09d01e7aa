/*
 * Child settings fragment that lists Items in a ListView inside a parent settings fragment. The
 * constructor asks the subclass for the layout and list ids. onCreateView inflates that layout and
 * wires an EntryAdapter whose row callbacks forward to whatever listeners have been set. setItems
 * swaps the backing list on the UI thread: the first fill is posted directly, and later refreshes
 * go through an IntermissionHandler that onStop resets.
 */
package com.torvilor.android.settings.base.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.utils.IntermissionHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSettingsChildListViewFragment extends BaseSettingsChildViewFragment implements SettingsListView {

    //Fields
    //*******************************************************
    private OnItemClickListener mItemClickListener;
    private OnSettingEditClickListener editClickListener;
    private IRadioClickedListener radioClickListener;

    private EntryAdapter mAdapter;
    private ISwitchClicked mSwitchClickListener;
    private ICheckClickedListener mCheckClickListener;
    private ISeekBarChangedListener seekbarChangedListener;
    /**
     * This list is shared with the adapter. setItems mutates it in place, and row click positions
     * index into it, so the adapter must be built on this same instance.
     */
    private ArrayList<Item> mItems = new ArrayList<>();

    private ListViewBundle mListViewBundle;
    private ListView mListView;
    private IntermissionHandler intermissionHandler;

    //Constructors
    //*******************************************************
    public BaseSettingsChildListViewFragment(){
        // Calls an abstract method from the constructor, before the subclass's own field
        // initializers have run. An override must therefore return the bundle without reading
        // subclass fields.
        mListViewBundle = getListViewBundle();
        intermissionHandler = new IntermissionHandler(1);
    }

    //Public Methods
    //*******************************************************
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without the container, so any layout_ attributes on the root element of the
        // layout are not applied.
        View mRootView = View.inflate(getActivity(), mListViewBundle.layoutId, null);

        mListView = mRootView.findViewById(mListViewBundle.listViewId);

        // The click position maps straight into mItems, which is the same list the adapter
        // displays.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(mItems.get(position));
            }
        });

        mListView.setDividerHeight(0);

        // createAdapter is a hook. An override may return an EntryAdapter subclass, but it has to
        // be built on the items list passed in, or setItems will not reach it.
        mAdapter = createAdapter(getActivity(), mItems);
        // Each adapter callback is wired once here and reads its listener field only when the
        // event happens. A listener set before or after the view exists therefore still takes
        // effect, and while a listener is null its events are dropped.
        mAdapter.setOnSwitchClickedListener((eis) -> {
            if (mSwitchClickListener != null) {
                mSwitchClickListener.onSwitchClick(eis);
            }
        });
        mAdapter.setOnCheckClickedListener((entryItemCheck) -> {
            if (mCheckClickListener != null) {
                mCheckClickListener.onCheckClick(entryItemCheck);
            }
        });
        mAdapter.setOnSeekBarChangedListener(entryItemSeekBar -> {
            if (seekbarChangedListener != null) {
                seekbarChangedListener.onSeekBarChanged(entryItemSeekBar);
            }
        });
        mAdapter.setOnEditClickListener(entryItem -> {
            if (editClickListener != null) {
                editClickListener.onSettingEditClicked(entryItem);
            }
        });
        mAdapter.setOnRadioClickedListener(item -> {
            if (radioClickListener != null) {
                radioClickListener.onRadioClick(item);
            }
        });
        mListView.setAdapter(mAdapter);
        return mRootView;
    }

    protected EntryAdapter createAdapter(Context context, ArrayList<Item> items) {
        return new EntryAdapter(context, items);
    }

    @Override
    public void setItems(List<Item> items) {
        // The runnable runs later on the UI thread and reads items at that time. The caller must
        // not change that list until the runnable has run.
        Runnable runnable = () -> {
            mItems.clear();
            mItems.addAll(items);
            mAdapter.notifyDataSetChanged();
        };
        // An empty mItems means nothing has been shown yet, so the fill is posted straight to the
        // UI thread; otherwise the call is a refresh and goes through intermissionHandler.
        // Example: a first call with 5 items posts directly, and a second call finds 5 items and
        // goes through the handler. Passing an empty list empties mItems, so the call after it is
        // again posted directly.
        if(mItems.isEmpty()){
            post(runnable);
        } else {
            intermissionHandler.post(runnable);
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void setOnSwitchClickListener(ISwitchClicked switchClickListener) {
        mSwitchClickListener = switchClickListener;
    }

    @Override
    public void setOnCheckClickListener(ICheckClickedListener checkClickListener) {
        mCheckClickListener = checkClickListener;
    }

    @Override
    public void setOnSeekbarChangeListener(ISeekBarChangedListener seekbarChangedListener) {
        this.seekbarChangedListener = seekbarChangedListener;
    }

    @Override
    public void setOnEditClickListener(OnSettingEditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    @Override
    public void setOnRadioClickListener(IRadioClickedListener radioClickListener) {
        this.radioClickListener = radioClickListener;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the refresh handler once the fragment is no longer visible.
        intermissionHandler.reset();
    }

    //Class Methods
    //*******************************************************
    protected abstract ListViewBundle getListViewBundle();

    //Inner Classes
    //*****************************************************************************************************
    public static class ListViewBundle {

        //Fields
        //*******************************************************
        @LayoutRes
        private int layoutId;

        /**
         * Must be the id of a ListView present in the layout at layoutId, because onCreateView
         * looks the list up by this id.
         */
        @IdRes
        private int listViewId;

        //Constructors
        //*******************************************************
        public ListViewBundle(@LayoutRes int layoutId, @IdRes int listViewId) {
            this.layoutId = layoutId;
            this.listViewId = listViewId;
        }

    }
}
