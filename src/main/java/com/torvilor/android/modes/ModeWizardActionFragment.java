/*
 * Wizard step in which the user chooses what a mode rule does on its action device, using the rule
 * and actionDeviceId held by the base fragment. onCreate reads the device's capabilities and the
 * rule's current flags, seeds a default action, and builds check items into a main list plus, when
 * the rule has no automation, a separate siren list. onCreateView writes the trigger summary and
 * binds both lists. Clicks in the main list keep a single check selected through refreshSelection.
 * onTextCmdClick writes the checks back into the rule's action flags and moves on to the light or
 * notifications step, while edit buttons open the record or siren settings.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SettingsEntryAdapter;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

import static com.torvilor.android.modes.BaseRule.ActionProxyType.lightOn;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.recordSnapshot;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.recordVideo;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.sirenAlert;
import static com.torvilor.android.modes.BaseRule.TriggerProxyType.audio;
import static com.torvilor.android.modes.BaseRule.TriggerProxyType.motion;

public class ModeWizardActionFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener, OnSettingEditClickListener {

    /**
     * Siren check; null unless the device reports a siren action. It lives in either mListItems or
     * mListAlarmItems, depending on rule.hasAutomation().
     */
    private EntryItemCheck mItemCheckAlarm;
    /**
     * Rows of the main list: the available action checks, then do-nothing, then at most one
     * informational row.
     */
    private ArrayList<Item> mListItems = new ArrayList<>();
    /**
     * Holds the siren check only when the rule has no automation, so it can be toggled apart from
     * the main list's single choice.
     */
    private ArrayList<Item> mListAlarmItems = new ArrayList<>();
    private SettingsEntryAdapter adapter;
    private SettingsEntryAdapter adapterSiren;
    private EntryItemCheck mItemCheckVideo;
    private EntryItemCheck mItemCheckSnapshot;
    private EntryItemCheck mItemCheckLightOn;
    private EntryItemCheck mItemCheckDoNothing;
    /**
     * True only with active analytics plans and a CameraInfo action device that has analytics
     * enabled; it adds the recording-required description row.
     */
    private boolean isAnalyticsEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //if there are devices, or rule has a device set show relevant fields
        boolean areDevicesAvailable = (rule.getActionDevice(actionDeviceId) != null || !VuezoneModel.getFreeProvisionedDevicesForRuleAction(location.getCreatingMode(), rule).isEmpty());

        isAnalyticsEnabled = VuezoneModel.hasActiveAnalyticsPlans() && rule.getActionDevice(actionDeviceId) != null && rule.getActionDevice(actionDeviceId) instanceof CameraInfo && ((CameraInfo) rule.getActionDevice(actionDeviceId)).isAnalyticsEnabled();

        DeviceCapabilities actionDeviceCapabilities = null;
        if (rule.getActionDevice(actionDeviceId) != null) {
            actionDeviceCapabilities = rule.getActionDevice(actionDeviceId).getDeviceCapabilities();
        }
        // Only the first matching capability default is switched on, in the order light,
        // recording, snapshot; any flags already set on the rule are left as they are.
        if (actionDeviceCapabilities != null) {
            //Set the most desired option as default based on actionDevice DeviceCapabilities
            if (actionDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.LightOnAction)) {
                rule.setActionEnabled(actionDeviceId, lightOn, true);
            } else if (actionDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.RecordingAction)) {
                rule.setActionEnabled(actionDeviceId, recordVideo, true);
            } else if (actionDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.SnapshotAction)) {
                rule.setActionEnabled(actionDeviceId, recordSnapshot, true);
            }
        }

        if (areDevicesAvailable) {

            boolean bDefaultAutomatedStop = false;
            try {
                // Guarded because the action device can be null even when areDevicesAvailable is
                // true; on failure the error is logged and the stop type defaults to FixedTime
                // below.
                bDefaultAutomatedStop = rule.getActionDevice(actionDeviceId).getDeviceCapabilities().hasRecordingActionDefault(DeviceCapabilities.RecordingAction.AutomatedStop);
            } catch (Exception e) {
                Log.e(TAG_LOG, "Exception e: " + e.getMessage());
            }

            // The stop type is only seeded when video recording is enabled, whether earlier or by
            // the capability default above.
            if (rule.getActionEnabled(actionDeviceId, recordVideo)) {
                if (bDefaultAutomatedStop) {
                    rule.setStopType(actionDeviceId, DeviceCapabilities.RecordingAction.AutomatedStop);
                } else {
                    rule.setStopType(actionDeviceId, DeviceCapabilities.RecordingAction.FixedTime);
                }
            }

            // With null capabilities each of these three calls throws; the exception is logged and
            // the flag stays false, so no matching check is built.
            boolean hasRecordInCapabilities = false;
            try {
                hasRecordInCapabilities = actionDeviceCapabilities.hasRecordingAction();
            } catch (NullPointerException e) {
                Log.e(TAG_LOG, "NullPointerException e: " + e.getMessage());
            }

            boolean hasSnapshotInCapabilities = false;
            try {
                hasSnapshotInCapabilities = actionDeviceCapabilities.hasSnapshotAction();
            } catch (NullPointerException e) {
                Log.e(TAG_LOG, "NullPointerException e: " + e.getMessage());
            }

            boolean hasLightOnInCapabilities = false;
            try {
                hasLightOnInCapabilities = actionDeviceCapabilities.hasLightOnAction();
            } catch (NullPointerException e) {
                Log.e(TAG_LOG, "NullPointerException e: " + e.getMessage());
            }

            // Rows are added in a fixed order: video, snapshot, light, then the siren when
            // automation exists. Video and siren are editable and open settings screens from
            // onSettingEditClicked.
            if (hasRecordInCapabilities) {
                mItemCheckVideo = new EntryItemCheck(getResourceString(R.string.mode_wiz_label_record_video), null);
                mItemCheckVideo.setClickable(true);
                mItemCheckVideo.setEditable(true);
                mItemCheckVideo.setSelected(rule.getActionEnabled(actionDeviceId, recordVideo));
                mItemCheckVideo.setCustomLayout(true);
                mItemCheckVideo.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                mListItems.add(mItemCheckVideo);
            }
            if (hasSnapshotInCapabilities) {
                mItemCheckSnapshot = new EntryItemCheck(getResourceString(R.string.mode_wiz_label_take_snapshot), null);
                mItemCheckSnapshot.setClickable(true);
                mItemCheckSnapshot.setSelected(rule.getActionEnabled(actionDeviceId, recordSnapshot));
                mItemCheckSnapshot.setCustomLayout(true);
                mItemCheckSnapshot.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                mListItems.add(mItemCheckSnapshot);
            }
            if (hasLightOnInCapabilities) {
                mItemCheckLightOn = new EntryItemCheck(getResourceString(R.string.mode_rule_label_action_turn_on_light), null);
                mItemCheckLightOn.setClickable(true);
                mItemCheckLightOn.setCustomLayout(true);
                mItemCheckLightOn.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                mListItems.add(mItemCheckLightOn);
                if (actionDeviceCapabilities != null) {
                    // The light check's initial state follows the capability default rather than
                    // the rule's lightOn flag.
                    mItemCheckLightOn.setSelected(actionDeviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.LightOnAction));
                }
            }
            if (actionDeviceCapabilities != null && actionDeviceCapabilities.hasSirenAction()) {
                String title = getResourceString(R.string.mode_wiz_label_sound_alarm);
                ArloSmartDevice device = DeviceUtils.getInstance().getNonGatewayDevice(actionDeviceId);
                // For a device with a parent, the title uses the gateway's notify term; the cast
                // requires that parent to be a GatewayArloSmartDevice.
                if (device != null && device.getParent() != null) {
                    title = getString(R.string.mode_wiz_label_sound_notify_term, ((GatewayArloSmartDevice) device.getParent()).getNotifyTerm(false));
                }
                mItemCheckAlarm = new EntryItemCheck(title, null);
                mItemCheckAlarm.setClickable(true);
                mItemCheckAlarm.setEditable(true);
                mItemCheckAlarm.setSelected(rule.getActionEnabled(actionDeviceId, sirenAlert));
                mItemCheckAlarm.setCustomLayout(true);
                mItemCheckAlarm.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

                // With automation the siren competes with the other actions in the main list;
                // without it, it goes into the separate siren list shown by onCreateView.
                if (rule.hasAutomation()) {
                    mListItems.add(mItemCheckAlarm);
                } else {
                    mListAlarmItems.add(mItemCheckAlarm);
                }
            }
        }

        mItemCheckDoNothing = new EntryItemCheck(getResourceString(R.string.mode_wiz_label_do_nothing), null);
        mItemCheckDoNothing.setClickable(true);
        mItemCheckDoNothing.setCustomLayout(true);
        mItemCheckDoNothing.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

        // Do-nothing starts selected only when no main-list check is selected. For example, a
        // recordVideo flag seeded above leaves it unselected.
        boolean isAnyActionSelected = Stream.of(mListItems)
                .select(EntryItemCheck.class)
                .anyMatch(EntryItemCheck::isSelected);

        mItemCheckDoNothing.setSelected(!isAnyActionSelected);
        mListItems.add(mItemCheckDoNothing);

        // The no-cameras row and the analytics description are mutually exclusive, and each is
        // appended after do-nothing.
        if (!areDevicesAvailable) {
            SectionItem noCamerasItem = new SectionItem(getResourceString(R.string.mode_wiz_label_no_cameras_available));
            noCamerasItem.setCentered(true);
            mListItems.add(noCamerasItem);
        } else if (isAnalyticsEnabled) {
            mListItems.add(new DescriptionItem(getResourceString(R.string.arlo_smart_rule_summary_label_requires_video_recording_to_work)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Spannable span;
        ArloTextView textViewMessage = v.findViewById(R.id.mode_wizard_action_text);
        String message;
        // With both triggers enabled the either-trigger template takes three arguments. Otherwise
        // the single-trigger template names motion when it is enabled, else audio. Both paths need
        // a non-null trigger device.
        if (rule.getTriggerEnabled(motion) && rule.getTriggerEnabled(audio)) {
            message = getResources().getString(R.string.mode_wiz_subtittle_either_trigger,
                    getResourceString(R.string.mode_rule_edit_label_motion_detected),
                    getResourceString(R.string.mode_rule_edit_label_audio_detected),
                    rule.getTriggerDevice().getDeviceName());

            span = new SpannableString(message);
            // Each inserted substring is colored black inside the message.
            VuezoneModel.applyColorSpan(span, getResourceString(R.string.mode_rule_edit_label_motion_detected), android.R.color.black);
            VuezoneModel.applyColorSpan(span, getResourceString(R.string.mode_rule_edit_label_audio_detected), android.R.color.black);
            VuezoneModel.applyColorSpan(span, rule.getTriggerDevice().getDeviceName(), android.R.color.black);

        } else {
            String triggerName = getResourceString(rule.getTriggerEnabled(motion) ? R.string.mode_rule_edit_label_motion_detected : R.string.mode_rule_edit_label_audio_detected);
            message = getResources().getString(R.string.mode_wiz_subtittle_single_trigger, triggerName, rule.getTriggerDevice().getDeviceName());

            span = new SpannableString(message);
            VuezoneModel.applyColorSpan(span, getResourceString(rule.getTriggerEnabled(motion) ? R.string.mode_rule_edit_label_motion_detected : R.string.mode_rule_edit_label_audio_detected), android.R.color.black);
            VuezoneModel.applyColorSpan(span, rule.getTriggerDevice().getDeviceName(), android.R.color.black);
        }
        textViewMessage.setText(span);

        // Subtitles are set before the adapter is built, so the first draw already shows
        // durations.
        refresh();

        ListView listView = v.findViewById(R.id.mode_wizard_action_listview);
        adapter = new SettingsEntryAdapter(getActivity(), mListItems);
        adapter.setOnCheckClickedListener(this);
        adapter.setOnEditClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ListView listViewSiren = v.findViewById(R.id.mode_wizard_action_siren_listview);
        // This matches onCreate's choice: the siren list is filled only when an alarm check exists
        // and the rule has no automation.
        if (mItemCheckAlarm != null && !rule.hasAutomation()) {
            listViewSiren.setVisibility(View.VISIBLE);
            EntryAdapter adapterSiren = new SettingsEntryAdapter(getActivity(), mListAlarmItems);
            adapterSiren.setOnCheckClickedListener(new ICheckClickedListener() {
                @Override
                public void onCheckClick(EntryItemCheck myCheck) {
                    myCheck.setSelected(myCheck.isSelected());
                    adapterSiren.notifyDataSetChanged();
                }
            });
            listViewSiren.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EntryItemCheck itemCheck = (EntryItemCheck) adapterSiren.getItem(position);
                    // An item click in the siren list toggles that check without touching the main
                    // list's selection.
                    itemCheck.setSelected(!itemCheck.isSelected());
                    adapterSiren.notifyDataSetChanged();
                }
            });
            adapterSiren.setOnEditClickListener(this);
            listViewSiren.setAdapter(adapterSiren);

        }
        return v;
    }


    @Override
    public SetupScreen getSetupScreen() {
        // The step has only the mode_wizard_action layout and no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.mode_wizard_action, null, new SetupField[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-run on return from the record or siren settings screens so the subtitles show edited
        // values.
        refresh();
    }

    public void refresh() {
        // A stop type other than FixedTime shows the auto label. FixedTime shows the timeout in
        // seconds, so 30 becomes "30 sec".
        if (mItemCheckVideo != null)
            mItemCheckVideo.setSubtitle(rule.getStopType(actionDeviceId) != DeviceCapabilities.RecordingAction.FixedTime ? getResourceString(R.string.mode_wiz_label_record_duration_auto) : rule.getRecordingTimeout(actionDeviceId) + " sec");
        if (mItemCheckAlarm != null)
            mItemCheckAlarm.setSubtitle(rule.getSirenTimeout(actionDeviceId) / 60 + " min");
    }

    @Override
    public void onTextCmdClick(String text) {
        // The header passes back the label of the tapped command, so the back case is found by
        // comparing it with getBackString().
        if (getBackString().equals(text)) {
            onBack();
        } else {
            // Flags from earlier passes are cleared before the current selection is applied. On
            // light-capable devices lightOn is cleared along with video, snapshot and siren.
            if (rule.getActionDevice(actionDeviceId) != null && rule.getActionDevice(actionDeviceId).getDeviceCapabilities().hasLightOnAction()) {
                rule.setActionEnabled(actionDeviceId, lightOn, false);
                rule.setActionEnabled(actionDeviceId, recordVideo, false);
                rule.setActionEnabled(actionDeviceId, recordSnapshot, false);
                rule.setActionEnabled(actionDeviceId, sirenAlert, false);
            } else {
                rule.setActionEnabled(actionDeviceId, recordVideo, false);
                rule.setActionEnabled(actionDeviceId, recordSnapshot, false);
                rule.setActionEnabled(actionDeviceId, sirenAlert, false);
            }

            // Only one primary action is written, by precedence video, snapshot, light,
            // do-nothing. Since the main list holds one selection, normally at most one of these
            // is selected.
            if (mItemCheckVideo != null && mItemCheckVideo.isSelected()) {
                rule.setActionEnabled(actionDeviceId, recordVideo, true);
            } else if (mItemCheckSnapshot != null && mItemCheckSnapshot.isSelected()) {
                rule.setActionEnabled(actionDeviceId, recordSnapshot, true);
            } else if (mItemCheckLightOn != null && mItemCheckLightOn.isSelected()) {
                rule.setActionEnabled(actionDeviceId, lightOn, true);
            } else if (mItemCheckDoNothing != null && mItemCheckDoNothing.isSelected()) {
                rule.setActionEnabled(actionDeviceId, recordVideo, false);
                rule.setActionEnabled(actionDeviceId, recordSnapshot, false);
                rule.setActionEnabled(actionDeviceId, lightOn, false);
            }

            // The siren flag is applied on its own, so from the separate siren list it can be
            // combined with a primary action.
            if (mItemCheckAlarm != null && mItemCheckAlarm.isSelected()) {
                rule.setActionEnabled(actionDeviceId, sirenAlert, true);
            }

            Bundle args = getDefaultBundle();
            args.putBoolean("com.torvilor.android.MODE_WIZARD", true);
            // Choosing light routes to the light settings step; every other choice, including
            // do-nothing, goes to notifications.
            if (rule.getActionEnabled(actionDeviceId, lightOn)) {
                startNextFragment(new SettingsFragmentKlassBundle(args, ModeWizardLightFragment.class));
            } else {
                startNextFragment(new SettingsFragmentKlassBundle(args, ModeWizardNotificationsFragment.class));
            }
        }
    }

    @Override
    public void setupHeader(View v) {
        /* setup header */
        View view = v.findViewById(R.id.mode_wizard_action_bar);
        if (null != view) {
            // Order is back, title, next; onTextCmdClick later receives one of these strings.
            String[] text = {getBackString(), getResourceString(R.string.mode_wiz_tittle_action_settings), getNextString()};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck myCheck) {
        // A checkbox tap goes through the same single-choice logic as a row tap.
        refreshSelection(myCheck);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row is cast to EntryItemCheck before selection.
        refreshSelection((EntryItemCheck) adapter.getItem(position));
    }

    private void refreshSelection(EntryItemCheck itemCheck) {
        // Every check in the main list, including do-nothing and an automation-mode siren, is
        // cleared first. Then the clicked one is selected, so tapping a selected check keeps it
        // selected.
        for (Item item : mListItems) {
            if (item instanceof EntryItemCheck) {
                ((EntryItemCheck) item).setSelected(false);
            }
        }

        itemCheck.setSelected(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSettingEditClicked(EntryItem item) {
        Bundle args = getDefaultBundle();
        // Items are matched by identity with the stored checks; edits on any other item are
        // ignored.
        if (item == mItemCheckVideo) {
            startNextFragment(new SettingsFragmentKlassBundle(args, ModeWizardRecordSettingsFragment.class));
        } else if (item == mItemCheckAlarm) {
            // Only the siren screen receives the action device id explicitly; the record screen
            // uses the default bundle alone.
            args.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
            startNextFragment(new SettingsFragmentKlassBundle(args, ModeWizardSirenFragment.class));
        }
    }
}
