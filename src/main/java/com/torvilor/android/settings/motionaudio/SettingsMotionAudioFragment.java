/*
 * Shows a device's motion and audio settings as two lists plus an embedded child fragment for the
 * device's action. The presenter chosen in createPresenter pushes one flat item list through
 * setItems, which splits it at the first ItemDeviceAction. Rows before that item go to the top
 * list and the remaining non-action rows go to the bottom list. The action item decides whether a
 * SettingsMotionAudioActionFragment is added to the action container. Row, check and edit clicks
 * from both lists are forwarded to whichever listeners the presenter registered.
 */
package com.torvilor.android.settings.motionaudio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.motionaudio.action.SettingsMotionAudioActionFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;

import java.util.ArrayList;
import java.util.List;

public class SettingsMotionAudioFragment extends BaseSettingsViewFragment implements SettingsListView {
    
    private ListView mListViewTop;
    private ListView mListViewBottom;
    private EntryAdapter mAdapterTop;
    private EntryAdapter mAdapterBottom;
    /**
     * Passed to the two adapters in onCreateView; setItems clears and refills these same objects
     * before notifying the adapters, and the click handlers index into them by row position.
     */
    private ArrayList<Item> mItemsTop = new ArrayList<>();
    private ArrayList<Item> mItemsBottom = new ArrayList<>();
    private ArrayList<Item> mItems = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private OnSettingEditClickListener editClickListener;
    private ICheckClickedListener mCheckClickListener;
    /**
     * Action device id of the child fragment currently shown, or null when none is;
     * showActionFragment compares against it to avoid re-adding the same fragment.
     */
    private String actionDeviceId;
    private SettingsMotionAudioActionFragment actionFragment;

    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mListViewTop = (ListView) v.findViewById(R.id.settings_motion_audio_listview_top);
        // Positions map straight into mItemsTop; the null check drops clicks that arrive before
        // the presenter has registered a listener.
        mListViewTop.setOnItemClickListener((parent, view, position, id) -> {
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(mItemsTop.get(position));
        });
        mListViewTop.setDividerHeight(0);

        mAdapterTop = new EntryAdapter(getActivity(), mItemsTop);
        // Check and edit clicks from either adapter go to the same two listener fields, so the
        // presenter cannot tell which list they came from.
        mAdapterTop.setOnCheckClickedListener(check -> {
            if (mCheckClickListener != null)
                mCheckClickListener.onCheckClick(check);
        });
        mAdapterTop.setOnEditClickListener(item -> {
            if (editClickListener != null)
                editClickListener.onSettingEditClicked(item);
        });
        mListViewTop.setAdapter(mAdapterTop);
        
        mListViewBottom = (ListView) v.findViewById(R.id.settings_motion_audio_listview_bottom);
        // Same wiring as the top list, but indexing into mItemsBottom.
        mListViewBottom.setOnItemClickListener((parent, view, position, id) -> {
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(mItemsBottom.get(position));
        });
        mListViewBottom.setDividerHeight(0);

        mAdapterBottom = new EntryAdapter(getActivity(), mItemsBottom);
        mAdapterBottom.setOnCheckClickedListener(check -> {
            if (mCheckClickListener != null)
                mCheckClickListener.onCheckClick(check);
        });
        mAdapterBottom.setOnEditClickListener(item -> {
            if (editClickListener != null)
                editClickListener.onSettingEditClicked(item);
        });

        mListViewBottom.setAdapter(mAdapterBottom);

        return v;
    }

    
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.settings_motion_audio);
    }

    @Override
    public void setupHeader(View root) {
        View vSettingsBar = root.findViewById(R.id.settings_bar);
        String  titles[] = new String[]{getBackString(), "", null};
        bar.setup(vSettingsBar, titles, null, this);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle args) {
        // Returns null when the argument is missing, when no ArloSmartDevice has that unique id,
        // or when forDevice has no presenter for the device type.
        String uniqueDeviceId = args.getString("com.torvilor.android.UNIQUE_ID");
        if (uniqueDeviceId != null) {
            ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueDeviceId, ArloSmartDevice.class);
            if (device != null) {
                return SettingsMotionAudioPresenter.forDevice(device);
            }
        }
        return null;
    }

    @Override
    public void setItems(List<Item> items) {
        mItems.clear();
        mItemsTop.clear();
        mItemsBottom.clear();

        // Top takes the items before the first ItemDeviceAction, not including it; for example,
        // [A, B, action, C, D] gives top [A, B].
        mItemsTop.addAll(Stream.of(items)
                .takeWhile(item -> ! (item instanceof ItemDeviceAction))
                .toList());
        // Bottom takes every non-action item not already in the top list, so the same example
        // gives [C, D]. Because contains uses equals, an item after the action that equals one
        // before it is left out, and any later action items are dropped.
        mItemsBottom.addAll(Stream.of(items)
                .filterNot(item -> item instanceof ItemDeviceAction)
                .filterNot(item -> mItemsTop.contains(item))
                .toList());

        mItems.addAll(mItemsTop);
        mItems.addAll(mItemsBottom);
        
        // The adapter refresh and the child fragment change run later on the view's queue. The
        // action shown is the first ItemDeviceAction in the list, and a list with none removes any
        // fragment already shown.
        post(() -> {
            mAdapterTop.notifyDataSetChanged();
            mAdapterBottom.notifyDataSetChanged();

            final ItemDeviceAction deviceAction = Stream.of(items)
                    .select(ItemDeviceAction.class)
                    .findFirst()
                    .orElse(null);
            if (deviceAction != null) {
                showActionFragment(deviceAction.getUniqueId(), deviceAction.getActionDeviceId());
            } else {
                hideActionFragment();
            }
        });
    }

    private void showActionFragment(String uniqueId, String actionDeviceId) {
        // Skips the rebuild when the same action device is already displayed; a different id
        // replaces the old fragment.
        if (actionDeviceId.equals(this.actionDeviceId)) return; // already shown

        hideActionFragment();

        // Recorded here so that a repeated setItems with the same id returns early above.
        this.actionDeviceId = actionDeviceId;

        actionFragment = new SettingsMotionAudioActionFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.torvilor.android.MOTION_AND_AUDIO", true);
        args.putString("com.torvilor.android.UNIQUE_ID", uniqueId);
        args.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
        actionFragment.setArguments(args);
        getChildFragmentManager().beginTransaction()
                .add(R.id.settings_motion_audio_action_container,
                        actionFragment, SettingsMotionAudioActionFragment.class.getSimpleName())
                .commit();
    }

    private void hideActionFragment() {
        if (actionFragment != null) {
            getChildFragmentManager().beginTransaction().remove(actionFragment).commit();
            actionFragment = null;
        }
        // Cleared even when no fragment existed, so the next showActionFragment always adds a
        // fresh one.
        this.actionDeviceId = null;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mItemClickListener = onItemClickListener;
    }

    
    @Override
    public void setOnCheckClickListener(ICheckClickedListener listener) {
        mCheckClickListener = listener;
    }

    
    @Override
    public void setOnEditClickListener(OnSettingEditClickListener onSettingEditClickListener) {
        editClickListener = onSettingEditClickListener;
    }

    
    /**
     * Radio, seek-bar and switch listeners are accepted and discarded; neither adapter is given
     * them, so such events here reach no presenter.
     */
    @Override
    public void setOnRadioClickListener(IRadioClickedListener listener) {
    }

    
    @Override
    public void setOnSeekbarChangeListener(ISeekBarChangedListener listener) {
    }

    
    @Override
    public void setOnSwitchClickListener(ISwitchClicked listener) {
    }

}
