/*
 * Shows the action step of the mode wizard, or the device action settings screen, as a settings
 * list with an optional message line and a second one-row list for a legacy alarm (siren) entry.
 * The presenter chosen in createPresenter drives the screen through setMessage and
 * setLegacyAlarmItem. Taps on the alarm row are forwarded to whichever LegacyAlarmActionListener
 * is registered. The alarm list stays hidden until an item is supplied.
 */
package com.torvilor.android.modes.action;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.action.SettingsDeviceActionPresenter;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

public class ModeWizardActionFragment extends BaseSettingsListViewFragment implements ModeWizardActionView {

    private ArloTextView                textViewMessage;
    /**
     * Null until setLegacyAlarmActionListener is called; every alarm callback checks for null, so
     * taps before registration are dropped.
     */
    private ModeWizardActionView.LegacyAlarmActionListener legacyAlarmListener;

    /**
     * Backing list of adapterSiren; setLegacyAlarmItem keeps it at zero or one entry.
     */
    private ArrayList<Item>             itemsSiren;
    private EntryAdapter                adapterSiren;
    private ListView                    listViewSiren;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                             ViewGroup container,
                             @Nullable
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        textViewMessage = (ArloTextView)view.findViewById(R.id.mode_wizard_action_text);
        listViewSiren = (ListView) view.findViewById(R.id.mode_wizard_action_siren_listview);

        itemsSiren = new ArrayList<>();
        adapterSiren = new EntryAdapter(getActivity(), itemsSiren);

        // The edit control on the alarm row only signals the listener; the editing itself is left
        // to the listener.
        adapterSiren.setOnEditClickListener(item -> {
            if (legacyAlarmListener != null) {
                legacyAlarmListener.onLegacyAlarmEditClicked();
            }
        });
        adapterSiren.setOnCheckClickedListener(check -> {
            if (legacyAlarmListener != null) {
                legacyAlarmListener.onLegacyAlarmChecked(check.isSelected());
            }
        });

        // Tapping anywhere on the row toggles the check locally, redraws, then reports the new
        // state; for example, an unchecked row becomes checked and the listener gets true. The
        // cast assumes the entry passed to setLegacyAlarmItem is an EntryItemCheck.
        listViewSiren.setOnItemClickListener((parent, view1, position, id) -> {
            EntryItemCheck entry = ((EntryItemCheck) adapterSiren.getItem(position));
            entry.setSelected(!entry.isSelected());
            adapterSiren.notifyDataSetChanged();

            if (legacyAlarmListener != null) {
                legacyAlarmListener.onLegacyAlarmChecked(entry.isSelected());
            }
        });
        listViewSiren.setAdapter(adapterSiren);
        // Hidden until setLegacyAlarmItem supplies an entry.
        listViewSiren.setVisibility(View.GONE);

        return view;
    }

    @Override
    protected ListViewBundle getListViewBundle() {
        return new ListViewBundle(R.layout.mode_wizard_action, R.id.mode_wizard_action_listview);
    }

    @Override
    protected int getListDividerHeight() {
        return 1;
    }

    @Override
    protected EntryAdapter createAdapter(Context context, ArrayList<Item> items) {
        return new EntryAdapter(context, items);
    }

    @Override
    public void setupHeader(View rootView) {
        View v = rootView.findViewById(R.id.mode_wizard_action_bar);
        // Returns early when the layout has no action bar view, leaving the header unset.
        if(v == null) return;

        String leftTitle = getBackString();
        String mainTitle = getResourceString(R.string.mode_wiz_tittle_action_settings);
        String rightTitle = getNextString();
        // Order matters: left (back), centre title, right (next).
        String[] texts = {leftTitle, mainTitle, rightTitle};

        bar.setup(v, texts, null, this);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        ModeWizardArguments args = new ModeWizardArguments();
        SettingsMotionAudioArguments smaArgs = new SettingsMotionAudioArguments();
        // Mode wizard arguments are tried first, then motion/audio settings arguments for a single
        // device; if neither parses, no presenter is created and null is returned.
        if(args.parse(arguments)) return new ModeWizardActionPresenter(args);
        if(smaArgs.parse(arguments)) return SettingsDeviceActionPresenter.forDevice(smaArgs.getDevice(), smaArgs.getActionDevice());
        return null;
    }

    @Override
    public boolean shouldKeepWizardOnReturn() {
        return true;
    }

    @Override
    public void setLegacyAlarmActionListener(LegacyAlarmActionListener listener) {
        this.legacyAlarmListener = listener;
    }

    @Override
    public void setLegacyAlarmItem(@Nullable EntryItem item) {
        // A null item only hides the list; the previous entry stays in itemsSiren until the next
        // non-null call replaces it.
        if(item == null) {
            listViewSiren.setVisibility(View.GONE);
        } else {
            // Clearing first keeps the list at exactly one entry however often this is called.
            itemsSiren.clear();
            itemsSiren.add(item);

            adapterSiren.notifyDataSetChanged();

            listViewSiren.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMessage(@Nullable Spannable msg) {
        // Null hides the message view instead of showing empty text.
        if(msg == null){
            textViewMessage.setVisibility(View.GONE);
        } else {
            textViewMessage.setText(msg);
            textViewMessage.setVisibility(View.VISIBLE);
        }
    }

}
