/*
 * Top-level settings screen that lists Items in a ListView, built on BaseSettingsViewFragment. The
 * layout id from the subclass's ListViewBundle goes into the SetupScreen, super.onCreateView
 * supplies the root view, and this class finds the list in that root by id. It then attaches an
 * EntryAdapter whose row callbacks forward to whatever listeners have been set. setItems refreshes
 * the shared backing list on the UI thread, and refreshes after the first go through an
 * IntermissionHandler that onStop resets.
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

import com.torvilor.android.R;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.IntermissionHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSettingsListViewFragment extends BaseSettingsViewFragment implements SettingsListView {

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
    public BaseSettingsListViewFragment(){
        // Runs an abstract method before the subclass's fields are initialized, so an override
        // must not read them. The result must not be null, because getSetupScreen and onCreateView
        // both read it.
        mListViewBundle = getListViewBundle();
        intermissionHandler = new IntermissionHandler(1);
    }

    //Public Methods
    //*******************************************************
    @Override
    public final SetupScreen getSetupScreen() {
        // Only the layout slot is filled, taken from mListViewBundle. The method is final, so
        // subclasses choose the layout through getListViewBundle.
        return new SetupScreen(null,
                null, null, null,
                mListViewBundle.layoutId,
                null,  null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Unlike the child list fragment, this class does not inflate its own root. It takes the
        // root from the superclass and looks the list up inside it.
        View mRootView = super.onCreateView(inflater, container, savedInstanceState);

        mListView = mRootView.findViewById(mListViewBundle.listViewId);

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(mItems.get(position));
            }
        });

        // Divider height comes from a hook that returns 0 unless a subclass overrides it.
        mListView.setDividerHeight(getListDividerHeight());

        // An override of createAdapter has to use the items list it receives, because setItems
        // changes that instance and then calls notifyDataSetChanged.
        mAdapter = createAdapter(getActivity(), mItems);
        // The adapter callbacks read the listener fields when an event happens. A listener set
        // after onCreateView therefore still receives events, and events are dropped while the
        // field is null.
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
        // The runnable reads items only when it runs on the UI thread, so the caller must not
        // change that list before then.
        Runnable runnable = () -> {
            mItems.clear();
            mItems.addAll(items);
            mAdapter.notifyDataSetChanged();
        };

        // An empty mItems marks the first fill, which is posted directly; later calls go through
        // intermissionHandler. Example: setItems with 3 items on an empty list posts at once, and
        // the next setItems with 4 items goes through the handler. An empty list passed in resets
        // this, so the following call posts directly again.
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
    public void setOnSeekbarChangeListener(ISeekBarChangedListener listener) {
        seekbarChangedListener = listener;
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
        // Resets the refresh handler when the screen stops.
        intermissionHandler.reset();
    }

    //Class Methods
    //*******************************************************
    protected ListViewBundle getDefaultListViewBundle() {
        // Shared default layout and list id, which a getListViewBundle implementation can return
        // instead of its own pair.
        return new ListViewBundle(R.layout.settings_default_listview, R.id.settings_listview);
    }

    protected int getListDividerHeight() {
        return 0;
    }

    protected abstract ListViewBundle getListViewBundle();

    //Inner Classes
    //*****************************************************************************************************
    public static class ListViewBundle {

        //Fields
        //*******************************************************
        @LayoutRes
        private int layoutId;

        /**
         * Must name a ListView that exists inside the root view returned by super.onCreateView.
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
