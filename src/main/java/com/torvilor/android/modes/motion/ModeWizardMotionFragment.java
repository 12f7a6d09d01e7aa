/*
 * Fragment that shows a motion-sensitivity slider, a restore-defaults button and a checkable list
 * of activity zones, and forwards user input to listeners that the presenter sets. createPresenter
 * picks the presenter from the argument bundle. The slider uses a shifted scale starting at zero,
 * so setMotionSensitivityRange has to run before setMotionSensitivity; otherwise the value is
 * shifted by the old minimum. The zone list is rebuilt from activityZones and selectedZoneIds
 * whenever either changes. A leading "everywhere" entry is checked when no zone ids are selected.
 */
package com.torvilor.android.modes.motion;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.modes.AlertSettingsArguments;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.motionsensitivity.SettingsMotionSensitivityPresenter;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.Stringifier;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModeWizardMotionFragment extends BaseSettingsViewFragment implements ModeWizardMotionView, ICheckClickedListener, AdapterView.OnItemClickListener {


    private ArloTextView mTextViewSensitivity;
    private SeekBar mSeekBarMotion;
    private ArloButton mButtonRestoreDefaults;
    private View mLayoutZones;
    private View buttonEditZones;
    private ListView mListViewZones;
    private EntryAdapter mAdapter;
    private ArrayList<Item> mItemsZones;
    private EntryItemCheck mItemCheckEverywhere;
    /**
     * Own list of the zones on screen, refilled in place by setActivityZones.
     */
    private List<ActivityZone> activityZones = new ArrayList<>();
    /**
     * Ids of the checked zones; an empty list means the "everywhere" entry is the one checked.
     */
    private List<String> selectedZoneIds = new ArrayList<>();
    private ArloTextView mTextViewHintActivityZones;
    private OnRestoreDefaultsClickListener restoreDefaultsClickListener;
    private OnActivityZoneCheckListener activityZoneCheckListener;
    private OnMotionSensitivityChangeListener motionSensitivityChangeListener;
    private OnActivityZoneEditClickListener activityZoneEditListener;
    private Stringifier<Integer> sensitivityStringifier;

    /**
     * The seekbar always starts at 0, so its progress is the sensitivity minus this minimum.
     */
    private int minSensitivity = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mTextViewSensitivity = (ArloTextView) view.findViewById(R.id.mode_wizard_motion_sensitivity_text);
        mSeekBarMotion = (SeekBar) view.findViewById(R.id.mode_wizard_motion_sensitivity_seekbar);
        mSeekBarMotion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for programmatic setProgress calls as well as drags, so the label
                // follows both. Without a stringifier the bare number is shown.
                int sensitivity = fromSeekbarValue(progress);
                mTextViewSensitivity.setText(sensitivityStringifier!=null ? sensitivityStringifier.stringify(sensitivity) : String.valueOf(sensitivity));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener is told only when a drag ends, giving one update per gesture.
                // Programmatic setProgress calls never reach it.
                int sensitivity = fromSeekbarValue(seekBar.getProgress());
                if (motionSensitivityChangeListener != null) {
                    motionSensitivityChangeListener.onMotionSensitivityChanged(sensitivity);
                }
            }
        });

        mButtonRestoreDefaults = (ArloButton) view.findViewById(R.id.mode_wizard_motion_restore_defaults_button);
        // Clicks made before a listener is set are ignored.
        mButtonRestoreDefaults.setOnClickListener(v -> {
            if (restoreDefaultsClickListener != null) {
                restoreDefaultsClickListener.onRestoreDefaultsClick();
            }
        });

        mLayoutZones = view.findViewById(R.id.mode_wizard_motion_zones_layout);
        buttonEditZones = view.findViewById(R.id.mode_wizard_motion_zones_edit_image);
        buttonEditZones.setOnClickListener(v -> {
            if (activityZoneEditListener != null) {
                activityZoneEditListener.onActivityZoneEditClicked();
            }
        });

        // Setup activity zone list
        mItemsZones = new ArrayList<>();

        // The adapter holds the same list object as mItemsZones, so refreshZones must clear and
        // refill that list rather than replace it, or the adapter would keep showing stale items.
        mAdapter = new EntryAdapter(getActivity(), mItemsZones);
        mAdapter.setOnCheckClickedListener(this);

        mListViewZones = (ListView) view.findViewById(R.id.mode_wizard_motion_zones_listview);
        mListViewZones.setAdapter(mAdapter);
        mListViewZones.setOnItemClickListener(this);

        mTextViewHintActivityZones = (ArloTextView) view.findViewById(R.id.mode_wizard_motion_activity_zones_hint);

        return view;
    }

    @Override
    public void setOnRestoreDefaultsClickListener(OnRestoreDefaultsClickListener restoreDefaultsClickListener) {
        this.restoreDefaultsClickListener = restoreDefaultsClickListener;
    }

    @Override
    public void setOnActivityZoneCheckListener(OnActivityZoneCheckListener activityZoneCheckListener) {
        this.activityZoneCheckListener = activityZoneCheckListener;
    }

    @Override
    public void setOnActivityZoneEditClickListener(OnActivityZoneEditClickListener activityZoneEditListener) {
        this.activityZoneEditListener = activityZoneEditListener;
    }

    @Override
    public void setMotionSensitivityStringifier(Stringifier<Integer> sensitivityStringifier) {
        this.sensitivityStringifier = sensitivityStringifier;
    }

    @Override
    public void setOnMotionSensitivityChangeListener(ModeWizardMotionView.OnMotionSensitivityChangeListener motionSensitivityChangeListener) {
        this.motionSensitivityChangeListener = motionSensitivityChangeListener;
    }

    @Override
    public void setRestoreDefaultsButtonVisible(boolean visible) {
        mButtonRestoreDefaults.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMotionSensitivity(int motionSensitivity) {
        mSeekBarMotion.setProgress(toSeekbarValue(motionSensitivity));
    }

    @Override
    public void setMotionSensitivityRange(int minSensitivity, int maxSensitivity) {
        this.minSensitivity = minSensitivity;
        // Example: a range of 1 to 10 gives a max of 9, and progress 0 to 9 maps back to
        // sensitivities 1 to 10.
        mSeekBarMotion.setMax(maxSensitivity - minSensitivity);
        // When min equals max only one value exists, so the slider is disabled.
        mSeekBarMotion.setEnabled(maxSensitivity - minSensitivity > 0);
    }

    @Override
    public void setActivityZonesVisible(boolean activityZonesVisible) {
        mLayoutZones.setVisibility(activityZonesVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActivityZonesEditVisible(boolean activityZonesEditVisible) {
        buttonEditZones.setVisibility(activityZonesEditVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActivityZonesHint(String hint) {
        // A null hint hides the hint text.
        if (hint != null) {
            mTextViewHintActivityZones.setText(hint);
            mTextViewHintActivityZones.setVisibility(View.VISIBLE);
        } else {
            mTextViewHintActivityZones.setVisibility(View.GONE);
        }
    }

    /**
     * Builds new items on each call: the "everywhere" entry at position 0, then one item per zone
     * in activityZones order. Because mItemCheckEverywhere is replaced each time, onCheckClick
     * compares against the current instance.
     */
    private void refreshZones() {
        mItemsZones.clear();

        mItemCheckEverywhere = new EntryItemCheck(getString(R.string.mode_rule_zone_everywhere), null);
        mItemCheckEverywhere.setDrawable(getCircleDrawable(getResourceColor(R.color.arlo_yellow)));
        mItemCheckEverywhere.setClickable(true);
        mItemsZones.add(mItemCheckEverywhere);

        Stream.of(activityZones).map(this::createZoneItem).forEach(mItemsZones::add);

        // Example: with no selected ids "everywhere" is checked; with ids {"a"} only the zone
        // whose id is "a" is checked.
        mItemCheckEverywhere.setSelected(selectedZoneIds.isEmpty());

        mAdapter.notifyDataSetChanged();
    }

    private Drawable getCircleDrawable(int color) {
        // Two equal colors give a solid filled circle, sized 24 dp square.
        GradientDrawable mCircle = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[] {color, color});
        mCircle.setShape(GradientDrawable.OVAL);
        mCircle.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mCircle.setSize(PixelUtil.dpToPx(getActivity(), 24), PixelUtil.dpToPx(getActivity(), 24));
        return mCircle;
    }

    @Override
    public void setActivityZones(List<ActivityZone> zones) {
        activityZones.clear();
        // A null list would throw here, since addAll needs a collection.
        activityZones.addAll(zones);
        refreshZones();
    }

    private EntryItemCheck createZoneItem(ActivityZone zone) {
        EntryItemCheck item = new EntryItemCheck(zone.getName(), null);
        item.setItemObject(zone);
        item.setClickable(true);
        // Selection comes from the current selectedZoneIds, which is why changing the ids also
        // calls refreshZones.
        item.setSelected(selectedZoneIds.contains(zone.getId()));
        return item;
    }

    @Override
    public void setSelectedActivityZoneIds(Collection<String> selectedZoneIds) {
        this.selectedZoneIds.clear();
        // Null is treated as clearing every selection, which leaves "everywhere" checked after the
        // refresh.
        if (selectedZoneIds != null) {
            this.selectedZoneIds.addAll(selectedZoneIds);
        }
        refreshZones();
    }

    /**
     * Creates the initial SetupScreen
     *
     * @return the layout-based SetupScreen for this fragment
     */
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.mode_wizard_motion);
    }

    /**
     * Inverse of fromSeekbarValue; both use the minimum from setMotionSensitivityRange.
     */
    private int toSeekbarValue(int sensitivity) {
        return sensitivity - minSensitivity;
    }

    private int fromSeekbarValue(int seekbarValue) {
        return seekbarValue + minSensitivity;
    }

    @Override
    public void setupHeader(View headerLayout) {
        View headerView = headerLayout.findViewById(R.id.mode_wizard_motion_bar);
        // Layouts without this bar get no header setup.
        if (headerView == null) {
            return;
        }
        String[] headerButtons = new String[]{getBackString(), getResourceString(R.string.mode_wiz_tittle_motion_settings), ""};
        bar.setup(headerView, headerButtons, null, this);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        ModeWizardArguments modeArguments = new ModeWizardArguments();
        SettingsMotionAudioArguments motionAudioArguments = new SettingsMotionAudioArguments();
        AlertSettingsArguments alertSettingsArguments = new AlertSettingsArguments();
        // The argument types are tried in a fixed order, alert settings first, then mode wizard,
        // then motion and audio settings, and the first that parses wins. Null is returned when
        // none match.
        if (alertSettingsArguments.parse(arguments)) {
            return new AlertSettingsMotionPresenter(alertSettingsArguments.getLocation(), alertSettingsArguments.getCamera());
        }
        if (modeArguments.parse(arguments)) {
            return new ModeWizardMotionRulePresenter(modeArguments);
        }
        if (motionAudioArguments.parse(arguments)) {
            return SettingsMotionSensitivityPresenter.forDevice(motionAudioArguments.getDevice());
        }
        return null;
    }

    @Override
    public void onCheckClick(EntryItemCheck clickedItem) {
        if (clickedItem.equals(mItemCheckEverywhere)) {
            if (activityZoneCheckListener != null) {
                activityZoneCheckListener.onActivityZoneEverywhereChecked();
            }
        } else {
            if (activityZoneCheckListener != null) {
                // Zone items carry their ActivityZone as item object, set in createZoneItem.
                ActivityZone zone = (ActivityZone) clickedItem.getItemObject();
                // When this is called from onItemClick, the selection has already been flipped, so
                // the listener gets the new state.
                activityZoneCheckListener.onActivityZoneChecked(zone, clickedItem.isSelected());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into mItemsZones, where 0 is the "everywhere" entry.
        Item item = mItemsZones.get(position);
        if (item instanceof EntryItemCheck) {
            EntryItemCheck itemCheck = (EntryItemCheck) item;
            // The item is toggled before the listener runs. For "everywhere" the presenter clears
            // the zone ids, and the rebuilt list then shows it checked again.
            itemCheck.setSelected(!itemCheck.isSelected());
            onCheckClick(itemCheck);
        }
    }
}
