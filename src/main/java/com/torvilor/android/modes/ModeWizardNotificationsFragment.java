/*
 * Builds the notifications step of the mode wizard: a summary sentence naming the rule's trigger
 * device, trigger kinds and chosen action, and a list of push and email rows bound to the rule
 * being created. refreshListOfItems rebuilds the rows and registers, per check row, a toggle
 * handler in mapOfConsumerItems and an edit handler in mapOfSettingsConsumerItems. The adapter and
 * list callbacks look those handlers up. Each handler writes to the rule and rebuilds the rows,
 * after which onCheckClick may ask for confirmation and re-evaluates the Next button. onCreate
 * must succeed before onCreateView, because the rule is fetched there and every later step reads
 * it.
 */
package com.torvilor.android.modes;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.emails.ModeWizardEmailsFragment;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.SettingsRuleEditorFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Implements the list, check and edit listener interfaces so the adapter and the ListView route
 * every row interaction back to this fragment, which dispatches through the two handler maps.
 */
public class ModeWizardNotificationsFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener, OnSettingEditClickListener {

    private static final String TAG = "ModeWizardNotificationsFragment";
    /**
     * When a result comes back with this request code, onActivityResult rebuilds the rows so they
     * reflect any rule changes made elsewhere.
     */
    private static final int REFRESH_REQUEST_CODE = 11001;
    private BaseRule rule;

    private ArrayList<Item> items;
    private EntryAdapter mAdapter;
    /**
     * Keys are the exact row objects created by the latest rebuild. Both maps are cleared together
     * with items, so a lookup only succeeds for a row currently shown.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfConsumerItems = new HashMap<>();
    private Map<EntryItemCheck, ICheckClickedListener> mapOfSettingsConsumerItems = new HashMap<>();
    /**
     * Computed once in onCreate and not refreshed afterwards. It is true only when there are
     * active analytics plans, the trigger device is a CameraInfo and the camera check passes. It
     * adds a recommendation row under the email row.
     */
    private boolean isAnalyticsEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The rule under construction is held by the location, so changes made on this step
            // are seen by the other wizard steps that read the same rule.
            rule = location.getCreatingRule();

            //ArloSmart should be enabled for camera and user should have the correct plans
            isAnalyticsEnabled = VuezoneModel.hasActiveAnalyticsPlans() &&
                    rule.getTriggerDevice() != null &&
                    rule.getTriggerDevice() instanceof CameraInfo &&
                    ArloSmartUtils.isArloSmartEnabledForCamera(rule.getTriggerDevice());

            //add default email

            HashSet<String> set = new HashSet<>(1);
            // Replaces the rule's temporary email set with one holding only the user's address, so
            // each time this step is created the email recipients reset to that single address.
            set.add(VuezoneModel.getUserEmail());
            rule.setTempEmails(set);
        } catch (Exception ex) {
            // Any failure, including a missing rule, leaves the step through onBack instead of
            // showing a half-built screen.
            ex.printStackTrace();
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ArloTextView tv = (ArloTextView) view.findViewById(R.id.mode_wizard_notifications_text);

        String action;

        // The action label follows a fixed priority: video, then snapshot, then light, then siren,
        // else "do nothing". For example, with both recordSnapshot and sirenAlert enabled, the
        // snapshot label is used.
        if (rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.recordVideo)) {
            action = getResourceString(R.string.mode_wiz_label_record_video);
        } else if (rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.recordSnapshot)) {
            action = getResourceString(R.string.mode_wiz_label_take_snapshot);
        } else if (rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.lightOn)) {
            action = getResourceString(R.string.mode_rule_label_action_turn_on_light);
        } else if (rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.sirenAlert)) {
            action = getResourceString(R.string.mode_wiz_label_sound_alarm);
        } else {
            action = getResourceString(R.string.mode_wiz_label_do_nothing);
        }

        // One of four templates is chosen. The "_g3" templates are used when the action device
        // exists, has a unique id and differs from the trigger device, compared
        // case-insensitively, and they take the action device name as an extra argument. Otherwise
        // the trigger device is also the action device. Within each pair, the "either" template
        // needs both motion and audio enabled.
        SpannableString ss;
        // If the triggering device is different from the action device
        if (rule.getActionDevice(actionDeviceId) != null &&
                rule.getActionDevice(actionDeviceId).getUniqueId() != null &&
                !rule.getActionDevice(actionDeviceId).getUniqueId()
                .equalsIgnoreCase(rule.getTriggerDevice().getUniqueId())) {
            String text;

            // In the single-trigger templates the word is motion when motion is enabled, otherwise
            // audio, so a rule with neither trigger enabled still reads as audio.
            if (rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion) &&
                    rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio)) {

                text = getResources().getString(R.string.mode_wiz_label_rule_either_trigger_summary_g3,
                        rule.getTriggerDevice().getDeviceName(),
                        getResourceString(R.string.mode_wiz_common_word_motion),
                        getResourceString(R.string.mode_wiz_common_word_audio),
                        action,
                        rule.getActionDevice(actionDeviceId).getDeviceName());

                ss = new SpannableString(text);
                // Only the separate-device branches colour the action device name, because only
                // their text contains it.
                VuezoneModel.applyColorSpan(ss, rule.getActionDevice(actionDeviceId).getDeviceName(), android.R.color.black);

            } else {

                text = getResources().getString(R.string.mode_wiz_label_rule_single_trigger_summary_g3,
                        rule.getTriggerDevice().getDeviceName(),
                        rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion) ? getResourceString(R.string.mode_wiz_common_word_motion) : getResourceString(R.string.mode_wiz_common_word_audio),
                        action,
                        rule.getActionDevice(actionDeviceId).getDeviceName());

                ss = new SpannableString(text);
                VuezoneModel.applyColorSpan(ss, rule.getActionDevice(actionDeviceId).getDeviceName(), android.R.color.black);
            }
        } else {

            if (rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion) &&
                    rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio)) {

                String text = getResources().getString(R.string.mode_wiz_label_rule_either_trigger_summary,
                        rule.getTriggerDevice().getDeviceName(),
                        getResourceString(R.string.mode_wiz_common_word_motion),
                        getResourceString(R.string.mode_wiz_common_word_audio),
                        action);

                ss = new SpannableString(text);
            } else {

                String text = getResources().getString(R.string.mode_wiz_label_rule_single_trigger_summary,
                        rule.getTriggerDevice().getDeviceName(),
                        rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion) ? getResourceString(R.string.mode_wiz_common_word_motion) : getResourceString(R.string.mode_wiz_common_word_audio),
                        action);

                ss = new SpannableString(text);
                // This branch colours the single trigger word at once. The shared calls below
                // colour each enabled trigger word again for every branch.
                VuezoneModel.applyColorSpan(ss, getResourceString(rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion) ? R.string.mode_wiz_common_word_motion : R.string.mode_wiz_common_word_audio), android.R.color.black);

            }
        }
        // These spans apply to whichever template was chosen: trigger device name, action label,
        // and each enabled trigger word.
        VuezoneModel.applyColorSpan(ss, rule.getTriggerDevice().getDeviceName(), android.R.color.black);
        VuezoneModel.applyColorSpan(ss, action, android.R.color.black);
        if (rule.getTriggerEnabled(BaseRule.TriggerProxyType.motion))
            VuezoneModel.applyColorSpan(ss, getResourceString(R.string.mode_wiz_common_word_motion), android.R.color.black);
        if (rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio))
            VuezoneModel.applyColorSpan(ss, getResourceString(R.string.mode_wiz_common_word_audio), android.R.color.black);

        tv.setText(ss);

        // The adapter keeps this list, so refreshListOfItems refills it in place and notifies.
        // Replacing the list object later would leave the adapter showing stale rows.
        items = new ArrayList<>();

        mAdapter = new EntryAdapter(getActivity(), items);
        mAdapter.setOnCheckClickedListener(this);
        mAdapter.setOnEditClickListener(this);
        // Rows are built before the adapter is attached to the ListView, so the first layout
        // already has them.
        refreshListOfItems();

        final ListView lv = (ListView) view.findViewById(R.id.mode_wizard_notifications_listview);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        // Sets the initial Next state from the rule, because no check click has happened yet.
        refreshRightCmd();

        return view;
    }

    /**
     * Clears the rows and both handler maps, then rebuilds in this order: push row, email row, the
     * recommendation row when isAnalyticsEnabled, and the smart-notification row when applicable.
     * Each toggle handler writes the row's state into the rule and calls this method again, so the
     * rows are always re-derived from the rule rather than kept as their own state.
     */
    private void refreshListOfItems(){

        boolean isArloSmartEnabled = ArloSmartUtils.isArloSmartEnabledForCamera(rule.getTriggerDevice());
        boolean isAudioDetectionEnabledForCamera = ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(rule.getTriggerDevice());

        items.clear();
        mapOfConsumerItems.clear();
        mapOfSettingsConsumerItems.clear();

        EntryItemCheck itemPush = new EntryItemCheck(getResourceString(R.string.mode_wiz_label_push_notification_title), null);
        itemPush.setClickable(true);
        // Push and email selections are read with a null device id, treating them as rule-wide
        // actions rather than actions of actionDeviceId.
        itemPush.setSelected(rule.getActionEnabled(null, BaseRule.ActionProxyType.pushNotification));
        itemPush.setCustomLayout(true);
        itemPush.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

        DescriptionItem recommendedItem = null;
        // When the camera has smart detection and an audio detection enabled, the push row is
        // locked: shown selected, not clickable, editable or enabled. A description row with a
        // settings link is also prepared. The rule's push action itself is not written here.
        if (isArloSmartEnabled && isAudioDetectionEnabledForCamera) {
            itemPush.setClickable(false);
            itemPush.setEditable(false);
            itemPush.setEnabled(false);
            itemPush.setSelected(true);
            recommendedItem = createSmartNotificationDescription(getResourceString(R.string.a5e725fe9fc6fce94bc49aaad2038aef4), rule.getTriggerDeviceId());
        }

        items.add(itemPush);
        // The handler receives the clicked row, writes its selection to the rule and rebuilds.
        // Because of the rebuild, that row object is no longer in items afterwards.
        mapOfConsumerItems.put(itemPush, item -> {
            rule.setActionEnabled(null, BaseRule.ActionProxyType.pushNotification, item.isSelected());
            refreshListOfItems();
        });

        EntryItemCheck itemEmail = new EntryItemCheck(getResourceString(R.string.mode_wiz_label_email_alerts), null);
        itemEmail.setClickable(true);
        itemEmail.setSelected(rule.getActionEnabled(null, BaseRule.ActionProxyType.sendEmail));
        // The edit control appears only while email alerts are selected. Toggling email rebuilds
        // the row, so the control follows the check.
        itemEmail.setEditable(itemEmail.isSelected());
        itemEmail.setCustomLayout(true);
        itemEmail.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        items.add(itemEmail);
        mapOfConsumerItems.put(itemEmail, item -> {
            rule.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, item.isSelected());
            refreshListOfItems();
        });

        // Editing the email item opens the ModeWizardEmails fragment
        mapOfSettingsConsumerItems.put(itemEmail, item -> {
            Bundle b = getDefaultBundle();
            // Set after getDefaultBundle fills its defaults, so the email screen always opens in
            // wizard mode.
            b.putBoolean("com.torvilor.android.MODE_WIZARD", true);
            startNextFragment(new SupportFragmentKlassBundle(b, ModeWizardEmailsFragment.class));
        });

        //If ArloSmart is enabled add a description of the feature
        if (isAnalyticsEnabled) {
            items.add(new DescriptionItem(getResourceString(R.string.arlo_smart_rule_summary_label_push_notifications_recommended)));
        }

        // Added last, so it sits below the recommendation row when both are present.
        if (recommendedItem!=null)
            items.add(recommendedItem);

        // Called once after all rows are added, so the list redraws a single time per rebuild.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Makes a description row whose clickable title opens SettingsFragmentsActivity. The intent
     * carries the fast-forward flag and a nested bundle with the camera id. deviceUniqueId is
     * captured when the row is built, so a later trigger-device change needs a rebuild to take
     * effect.
     */
    private DescriptionItem createSmartNotificationDescription(String text, String deviceUniqueId) {
        DescriptionItem descriptionItem = new DescriptionItem(text);
        descriptionItem.setClickableTitle( getResourceString(R.string.a5ed6f32e7a0a3f427948c6b3c9fef0c6), () -> {
            Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
            intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS", true);
            Bundle bundle = new Bundle(1);
            bundle.putString( "com.torvilor.android.CAMERA_ID", deviceUniqueId);
            intent.putExtra("com.torvilor.android.EXTRA_FRAGMENT_BUNDLE", bundle);
            startActivity(intent);
        } );
        descriptionItem.setTitleActionColor(getResourceColor(R.color.arlo_dark_green));
        return descriptionItem;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied. The screen declares no setup fields, because all input
        // comes through the list rows.
        return new SetupScreen(null, null, null, null, R.layout.mode_wizard_notifications, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view){
        View vBar = view.findViewById(R.id.mode_wizard_notifications_bar);

        // Layouts without the bar leave the header untouched.
        if (vBar == null) return;

        // Left, title and right labels. The right one, Next, is the command refreshRightCmd
        // enables or disables.
        String[] buttons = new String[]{
            getBackString(),
            getResourceString(R.string.mode_wiz_tittle_notifications),
            getNextString()
        };

        bar.setup(vBar, buttons, null, this);
    }

    @Override
    public void onTextCmdClick(String clickedtext) {

        // Commands are matched by their label text, so a click on the title, or any other text,
        // does nothing.
        if (getBackString().equals(clickedtext)) {
            onBack();
            return;
        }else if (getNextString().equals(clickedtext)){
            Bundle b = getDefaultBundle();
            b.putBoolean("com.torvilor.android.MODE_WIZARD", true);
            // Next continues to the rule editor, with the wizard flag forced on.
            startNextFragment(new SupportFragmentKlassBundle(b, SettingsRuleEditorFragment.class));
            return;
        }

    }

    @Override
    public void onCheckClick(EntryItemCheck item) {

        // The handler runs first, so by the time the confirmation check and Next refresh run, the
        // rule already holds the new selection. The item passed on is the clicked, now-detached
        // row.
        ICheckClickedListener listener = mapOfConsumerItems.get(item);

        if (listener != null) {
            listener.onCheckClick(item);
        }

        showConfirmationDialogIfNeeded(item, listener);

        // Reads the rule after the handler's write. For example, turning email on when nothing
        // else is enabled makes Next enabled right away.
        refreshRightCmd();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Toggles the row and then takes the same path as a checkbox click. For example, tapping
        // an unchecked email row sets it selected, enables sendEmail on the rule, rebuilds and
        // enables Next.
        EntryItemCheck checkItem = (EntryItemCheck)adapterView.getItemAtPosition(i);
        checkItem.setSelected( !checkItem.isSelected() );
        onCheckClick(checkItem);
    }

    /**
     * Asks for confirmation when a notification method is unselected while the siren alert action is enabled
     */
    private void showConfirmationDialogIfNeeded(EntryItemCheck item, ICheckClickedListener listener) {
        // The prompt appears only when a notification method is turned off while the siren action
        // is enabled. Confirming puts the check back on the item and, through its handler, on the
        // rule and the rebuilt rows.
        if (rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.sirenAlert) && !item.isSelected()) {
            // The message inserts the notify term of the base station registered for the
            // location's gateway device. The third argument is null, so only the confirm path has
            // an action, and declining leaves the method off.
            Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
            alert.show(getResourceString(R.string.mode_wiz_prompt_confirm_disable_notification_method),
                    getString(R.string.mode_wiz_notify_term_is_loud_message,
                            DeviceUtils.getInstance().getBaseStation(location.getLocationGatewayDeviceId()).getNotifyTerm(false)),
                    null, (dialog, which) -> {
                        item.setSelected(true);
                        mAdapter.notifyDataSetChanged();
                        if (listener != null) {
                            listener.onCheckClick(item);
                        }
                    });
        }
    }

    //If at least one of the action is selected enable the right button "Next"
    private void refreshRightCmd() {
        // Next is enabled when actionDeviceId has any enabled device action, or push or email is
        // enabled. For example, with no device action and both notifications off, Next is
        // disabled.
        if (rule.hasEnabledDeviceActions(actionDeviceId) ||
                rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.pushNotification) ||
                rule.getActionEnabled(actionDeviceId, BaseRule.ActionProxyType.sendEmail))
            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
        else
            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);
    }

    @Override
    public boolean shouldKeepWizardOnReturn() {
        return true;
    }

    @Override
    public void onSettingEditClicked(EntryItem item) {
        // Only check rows can have edit handlers. Currently only the email row registers one, so
        // edits on other rows do nothing.
        if (item instanceof EntryItemCheck) {
            ICheckClickedListener listener = mapOfSettingsConsumerItems.get(item);

            if (listener != null) {
                listener.onCheckClick((EntryItemCheck)item);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the base class without rebuilding.
        if (requestCode == REFRESH_REQUEST_CODE) {
            refreshListOfItems();
        }
    }
}
