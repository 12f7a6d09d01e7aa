/*
 * Builds the settings list for a rule's chime action: a label, the chosen sound, and optional
 * duration and loudness sliders whose ranges come from the action device's capability for the
 * rule's play-track mode. onCreate resolves that capability action and the starting slider values,
 * and onCreateView wires the list adapter and then waits for the chime sound repository before
 * refresh fills the rows on the UI thread. Slider moves only update this fragment's duration and
 * loudness fields. The right header command writes them into the rule and then either continues to
 * the notifications step (wizard) or goes back (editing). Tapping the sound row opens the melody
 * selection screen with the track mode in its bundle.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.automation.action.AutomationAction;
import com.torvilor.android.capabilities.automation.action.ChimeAutomationAction;
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSeekBar;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;

import java.util.ArrayList;

/**
 * Mode wizard screen for the chime action of a rule.
 * <p>
 * Shows the selected sound and, when supported, the duration and loudness of the action.
 */
public class ModeWizardMelodyFragment extends ModeWizardBaseFragment implements ISeekBarChangedListener,AdapterView.OnItemClickListener {

    /**
     * Resolved once in onCreate and reused by every range and visibility getter; null when the
     * rule has no track mode or the device's capability for that mode is not a
     * ChimeAutomationAction, which hides both slider sections.
     */
    private ChimeAutomationAction automationAction;
    /**
     * Working copy edited by the duration slider; it reaches the rule only when the right header
     * command is clicked.
     */
    private int duration;
    private int loudness;
    /**
     * Shared with the adapter by reference, so refresh clears and refills this same list instead
     * of replacing it.
     */
    private ArrayList<Item> items = new ArrayList<>();
    private EntryAdapter adapter;
    private EntryItemSeekBar itemDuration;
    private EntryItemSeekBar itemLoudness;
    private EntryItem itemSound;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: in wizard mode getDuration and getLoudness read defaults from
        // automationAction, so it must be set before them or they would fall back to 0.
        automationAction = getAutomationAction();
        duration = getDuration();
        loudness = getLoudness();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // refresh ends with adapter.notifyDataSetChanged, so it can only run after this adapter
        // exists, which is why it is triggered from the repository callback below.
        adapter =new EntryAdapter(getActivity(), items);
        adapter.setOnSeekBarChangedListener(this);

        final ListView listview = view.findViewById(R.id.settings_listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        final ModeWizardMelodyFragment fragment = this;

        //make sure sound repository is initialized
        AppSingleton.getInstance().startWaitDialog(getActivity());

        // The success flag is not checked, so the list is built even if initialization fails;
        // getSoundTitle then yields an empty title when the track id cannot be found.
        ChimeSoundRepository.getInstance().init(new ChimeSoundRepository.InitializationCallback() {
            @Override
            public void onInitializationFinished(boolean success) {
                AppSingleton.getInstance().stopWaitDialog();

                android.app.Activity activity = fragment.getActivity();
                // The callback can arrive after the fragment has left its activity; refresh needs
                // getString and the adapter, so it is skipped when no activity is attached.
                if (activity == null) {
                    return;
                }
                // refresh changes the adapter's list and notifies it, so it is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.refresh();
                    }
                });

            }
        });

        return view;
    }

    /**
     * Rebuilds every row from the rule and the current duration and loudness fields, creating new
     * slider items each time; onSeekBarChanged matches against these latest instances.
     */
    protected void refresh(){

        final BaseRule.ChimePlayTrackMode chimePlayTrackMode = rule.getChimePlayTrackMode(actionDeviceId);

        //clear
        items.clear();

        //melody label
        DescriptionItem ditem;
        // Home presence mode gets its own prompt; melody and siren modes share the melody prompt.
        if( chimePlayTrackMode == BaseRule.ChimePlayTrackMode.HOME_PRESENCE) {
            ditem = new DescriptionItem(getString(R.string.db_home_presence_settings_info_what_sound_to_play));
        }
        else{
            ditem = new DescriptionItem(getString(R.string.system_settings_gen4_bs_label_what_melody));
        }
        ditem.setBottomAligned(true);
        items.add(ditem);

        //sound item
        String sound = getSoundTitle();
        itemSound = new EntryItem(getString(R.string.system_settings_gen4_bs_subtitle_alarm_sound),null);
        itemSound.setTextColorId(R.color.arlo_green);
        itemSound.setText(sound);
        // The arrow, and with it the ability to open the selection screen in onItemClick, is shown
        // only in MELODY and HOME_PRESENCE modes; SIREN shows the sound without a way to change
        // it.
        itemSound.setArrowVisible(rule.getChimePlayTrackMode(actionDeviceId) == BaseRule.ChimePlayTrackMode.MELODY ||
                rule.getChimePlayTrackMode(actionDeviceId) == BaseRule.ChimePlayTrackMode.HOME_PRESENCE);
        items.add(itemSound);

        //duration
        if( isDurationVisible()) {
            SectionItem durationSection = new SectionItem(getString(R.string.cw_info_duration));
            durationSection.setLayoutResource(R.layout.list_item_section_mode_wizard);
            durationSection.setTypeface(AppTypeface.BOLD);
            items.add(durationSection);
            ditem = new DescriptionItem(getString(R.string.mode_wiz_label_how_long_to_sound_alarm));
            ditem.setUseMinimized(true);
            items.add(ditem);
            itemDuration = new
                    EntryItemSeekBar("", null, duration,
                    getMinDuration(), getMaxDuration());
            // Slider values are shown through a formatted string resource rather than as bare
            // numbers.
            itemDuration.setStringifier(value -> getString(R.string.mode_rule_label_min_video_start_with_param, value));

            items.add(itemDuration);
        }

        //loudness
        if( isLoudnessVisible()) {
            SectionItem volumeSection = new SectionItem(getString(R.string.cw_loudness));
            volumeSection.setLayoutResource(R.layout.list_item_section_mode_wizard);
            volumeSection.setTypeface(AppTypeface.BOLD);
            items.add(volumeSection);
            ditem = new DescriptionItem(getString(R.string.system_settings_gen4_bs_label_how_loud_siren_to_be));
            ditem.setUseMinimized(true);
            items.add(ditem);
            itemLoudness = new
                    EntryItemSeekBar("", null, loudness,
                    getMinLoudness(), getMaxLoudness());
            items.add(itemLoudness);
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * Maps the track mode to a capability key: MELODY keeps the Melody default, SIREN uses
     * SoftSirenAction and HOME_PRESENCE uses HomePresenceAction. A null mode returns null before
     * the lookup, and a capability entry of any other type also yields null.
     */
    private ChimeAutomationAction getAutomationAction(){
        DeviceCapabilities deviceCapabilities= rule.getActionDevice(actionDeviceId).getDeviceCapabilities();
        DeviceCapabilities.AutomationAction chimeAutomationAction = DeviceCapabilities.AutomationAction.Melody;
        BaseRule.ChimePlayTrackMode trackMode = rule.getChimePlayTrackMode(actionDeviceId);
        if (trackMode == null) return null;
        switch (trackMode) {
            case MELODY:
                break;
            case SIREN:
                chimeAutomationAction = DeviceCapabilities.AutomationAction.SoftSirenAction;
                break;
            case HOME_PRESENCE:
                chimeAutomationAction = DeviceCapabilities.AutomationAction.HomePresenceAction;
                break;
        }
        AutomationAction _automationAction = deviceCapabilities.getAutomationAction(chimeAutomationAction);
        if (_automationAction instanceof ChimeAutomationAction) {
            return (ChimeAutomationAction) _automationAction;
        }
        return null;
    }

    /**
     * Looks up the rule's current track id in the sound repository and returns its title, or an
     * empty string when the id is unknown.
     */
    protected String getSoundTitle(){

        String sound = "";
        MelodyInfo melodyInfo = ChimeSoundRepository.getInstance().getSound(rule.getChimePlayTrackId(actionDeviceId));
        if(melodyInfo!=null){
            sound = melodyInfo.getTitle();
        }

        return sound;
    }

    /**
     * In the wizard the slider starts at the capability's default duration (0 without a range);
     * when editing an existing rule it starts from the rule's stored duration.
     */
    protected int getDuration(){

        int result = 0;
        if( isModeWizard){
            DeviceCapabilities.RangeHolder duration = automationAction != null ? automationAction.getDuration() : null;
            if(duration !=null){
                result = duration.getDefault();
            }
        }
        else{
            result = rule.getChimePlayTrackDuration(actionDeviceId);
        }

        return result;
    }

    /**
     * Returns 0 when there is no action or duration range; the duration section is hidden in that
     * case, so these bounds are then unused.
     */
    protected int getMinDuration(){

        int result = 0;
        if( automationAction!=null){
            DeviceCapabilities.RangeHolder duration = automationAction.getDuration();
            if(duration !=null){
                result = duration.getMin();
            }
        }

        return result;
    }

    protected int getMaxDuration(){

        int result = 0;
        if( automationAction!=null){
            DeviceCapabilities.RangeHolder duration = automationAction.getDuration();
            if(duration !=null){
                result = duration.getMax();
            }
        }

        return result;
    }

    protected boolean isDurationVisible(){

        boolean result = false;

        if(automationAction !=null && automationAction.getDuration() !=null){
            result = true;
        }

        return result;
    }

    /**
     * Mirrors getDuration for the volume range: wizard uses the capability default or 0, editing
     * uses the rule's stored volume.
     */
    protected int getLoudness(){

        int result = 0;
        if( isModeWizard){
            DeviceCapabilities.RangeHolder volume = automationAction != null ? automationAction.getVolume() : null;
            result = volume!=null ? volume.getDefault() : 0;
        }
        else{
            result = rule.getChimePlayTrackVolume(actionDeviceId);
        }

        return result;
    }

    protected int getMinLoudness(){

        int result = 0;
        if( automationAction!=null){
            DeviceCapabilities.RangeHolder volume = automationAction.getVolume();
            result = volume!=null ? volume.getMin() : 0;
        }

        return result;
    }

    protected int getMaxLoudness(){

        int result = 0;
        if( automationAction!=null){
            DeviceCapabilities.RangeHolder volume = automationAction.getVolume();
            result = volume!=null ? volume.getMax() : 0;
        }

        return result;
    }

    protected boolean isLoudnessVisible(){
        boolean result = false;

        if(automationAction !=null && automationAction.getVolume() !=null){
            result = true;
        }

        return result;
    }

    /**
     * Identifies the slider by equality with the items built by the last refresh and copies its
     * value into the matching field.
     */
    @Override
    public void onSeekBarChanged(EntryItemSeekBar item) {
        if(item.equals(itemDuration)){
            duration = itemDuration.getValue();
        }
        else if(item.equals(itemLoudness)){
            loudness = itemLoudness.getValue();
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.settings_default_listview);
    }

    @Override
    public void setupHeader(View mainView) {

        View headerView = mainView.findViewById(R.id.settings_bar);
        if (headerView == null) {
            return;
        }

        // The right command reads Next in the wizard and Save when editing; onTextCmdClick tells
        // them apart by comparing with getNextString.
        String cmdRight = isModeWizard ? getNextString() : getSaveString();

        String[] cmds = {getBackString(),"",cmdRight};

        bar.setup(headerView, cmds, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

        Item item = items.get(position);
        // Only the sound row with its arrow shown opens melody selection; the arrow check excludes
        // SIREN mode.
        if( item.equals(itemSound) && ((EntryItem) item).isArrowVisible()){
            //melody selection
            Bundle bundle = getDefaultBundle();
            // The selection screen parses this enum name to decide whether to list home presence
            // sounds or melodies.
            bundle.putString("com.torvilor.android.TRACK_MODE", rule.getChimePlayTrackMode(actionDeviceId).name());
            SupportFragmentKlassBundle fragmentKlassBundle = new SupportFragmentKlassBundle(bundle, ModeWizardMelodySelectionFragment.class);
            startNextFragment(fragmentKlassBundle);
        }

    }

    @Override
    public void onTextCmdClick(String cmd)
    {
        if (cmd.equals(getBackString())) {
            onBack();
        }
        else {

            // Duration is written only when the capability has a duration range, but volume is
            // always written, so in the wizard without a volume range the rule gets 0.
            if(automationAction != null && automationAction.getDuration() !=null) {
                rule.setChimePlayTrackDuration(actionDeviceId, duration);
            }
            rule.setChimePlayTrackVolume(actionDeviceId, loudness);

            // Any right command other than Next is the Save label, which returns to the previous
            // screen after storing the values.
            if( cmd.equals(getNextString())){
                SupportFragmentKlassBundle fragmentKlassBundle = new SupportFragmentKlassBundle(getDefaultBundle(), ModeWizardNotificationsFragment.class);
                startNextFragment(fragmentKlassBundle);
            }
            else {
                onBack();
            }
        }
    }
}
