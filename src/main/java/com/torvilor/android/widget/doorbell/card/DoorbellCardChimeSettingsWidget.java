/*
 * Card view that lists a doorbell's chimes as switch rows, with a separate incoming-call switch.
 * createView inflates the layout and binds an EntryAdapter to mItems; setChimes later refills that
 * same list and notifies the adapter. The listener setters wrap the caller's listener so each
 * callback carries this widget plus the new state. mBlockClickEvents lets setIncomingCallState
 * move the switch without reporting it.
 */
package com.torvilor.android.widget.doorbell.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.torvilor.android.R;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.doorbell.card.DoorbellCardCustomizeFragment;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.card.DeviceCardWidget;

import java.util.ArrayList;
import java.util.List;

public class DoorbellCardChimeSettingsWidget extends DeviceCardWidget {

    /**
     * Reserved chime id that the controller compares against group entries to pick the localized
     * traditional chime label.
     */
    static final String TRADITIONAL_CHIME = "traditionalChime";
    private ListView mChimesListView;
    private Switch mIncomingCallSwitch;
    private ArrayList<Item> mItems;
    private EntryAdapter mAdapter;
    private ArloTextView mChimeTextView;
    /**
     * True only while a switch is set in code; both listener wrappers skip their callback while it
     * holds.
     */
    private boolean mBlockClickEvents = false;

    /**
     * Plain value passed from the controller: chime id, display name and whether the chime is
     * silenced.
     */
    static class ChimeItem {
        String chimeID;
        String chimeName;
        boolean isSilent;
        public ChimeItem(String chimeID, String chimeName, boolean isSilent) {
            this.chimeID = chimeID;
            this.chimeName = chimeName;
            this.isSilent = isSilent;
        }
    }

    public DoorbellCardChimeSettingsWidget(Context context) {
        super(context);
    }

    public DoorbellCardChimeSettingsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoorbellCardChimeSettingsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean hasMargins() {
        return false;
    }

    @Override
    protected View createView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_doorbell_card_chime_settings, null);
        mChimesListView = v.findViewById(R.id.chime_settings_widget_listview);
        mChimesListView.setDividerHeight(0);
        mChimesListView.setDivider(null);
        mItems = new ArrayList<>();
        mIncomingCallSwitch = v.findViewById(R.id.incoming_call_switch);
        mIncomingCallSwitch.setTypeface(AppTypeface.BOLD);
        mChimeTextView = v.findViewById(R.id.chime_text_view);
        mChimeTextView.setTypeface(AppTypeface.BOLD);
        // The adapter keeps this list, so any later change to mItems must be followed by
        // notifyDataSetChanged.
        mAdapter = new EntryAdapter(getContext(), mItems);
        mChimesListView.setAdapter(mAdapter);
        return v;
    }


    /**
     * Must run after createView, since mItems and mAdapter are created there; a null list just
     * empties the rows.
     */
    public void setChimes(List<ChimeItem> list){
        mItems.clear();
        if(list != null){
            for(ChimeItem item: list){
                EntryItemSwitch eis = new EntryItemSwitch(item.chimeName, null);
                // Switch state is the inverse of isSilent, so a silent chime shows its switch off.
                eis.setSwitchOn(!item.isSilent);
                eis.setCustomLayoutResource(R.layout.list_item_entry_silent_mode_chime);
                eis.setTitleTypeface(AppTypeface.BOLD);
                // The chime id is stored on the row so the mute callback can report which chime
                // changed.
                eis.setId(item.chimeID);
                mItems.add(eis);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setOnIncomingCallChangedListener(DoorbellCardCustomizeFragment.OnIncomingCallChangedListener listener){
        // Replaces any earlier listener on the switch; a null listener leaves a wrapper that does
        // nothing.
        mIncomingCallSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(listener != null && !mBlockClickEvents) {
                listener.OnIncomingCallChanged(DoorbellCardChimeSettingsWidget.this, b);
            }
        });
    }

    public void setOnChimeMuteChangedListener(DoorbellCardCustomizeFragment.OnChimeMuteChangedListener listener){
        // Reports the row's stored chime id and its switch state after the click.
        mAdapter.setOnSwitchClickedListener(item -> {
            if(listener != null && !mBlockClickEvents) {
                listener.OnChimeMuteChanged(DoorbellCardChimeSettingsWidget.this,item.getId(),item.isSwitchOn());
            }
        });
    }


    public void setIncomingCallState(boolean state){
        // setChecked calls the change listener synchronously, so the flag is set before and
        // cleared after to hide this update from the caller.
        mBlockClickEvents = true;
        mIncomingCallSwitch.setChecked(state);
        mBlockClickEvents = false;
    }

    /**
     * Returns the adapter's live list rather than a copy.
     */
    public ArrayList<Item> getItems(){
        return mItems;
    }
}
