/*
 * Runs the wizard step where the user picks what a rule does on its action device, and keeps that
 * choice in the rule returned by getRule(). The constructor preselects a default main action from
 * the device's capabilities before any view exists. bind registers this presenter as the view's
 * listener and calls setup, which rebuilds the header message, the item list and two
 * item-to-handler maps from the current rule state. Every tap handler changes the rule and then
 * calls setup again, so the list always mirrors the rule. When the device can play sounds, the
 * chime sound repository loads asynchronously and setup runs once more when it finishes. onAction
 * picks the next wizard fragment from the action that ended up enabled.
 */
package com.torvilor.android.modes.action;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardMelodyFragment;
import com.torvilor.android.modes.ModeWizardNotificationsFragment;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.modes.light.ModeWizardLightFragment;
import com.torvilor.android.modes.record.ModeWizardRecordFragment;
import com.torvilor.android.modes.siren.ModeWizardSirenFragment;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.ArloSmartArticles;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements three listener interfaces so that one object receives the view's edit taps, row taps
 * and check taps. Each is dispatched through the handler maps below.
 */
public class ModeWizardActionPresenter extends ModeWizardPresenter<ModeWizardActionView> implements OnSettingEditClickListener, SettingsListView.OnItemClickListener, ICheckClickedListener {

    private final static String TAG = ModeWizardActionPresenter.class.getSimpleName();
    /**
     * Height passed to setHeightSeparator for the separator placed above an optional siren item at
     * the bottom of the list.
     */
    private static final int OPTIONAL_SIREN_SEPARATOR_HEIGHT = 15;

    /**
     * Handlers for row and check taps, keyed by the items built in the latest setup call. setup
     * clears this map first, so only items from the current list get a handler.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfConsumerItems = new HashMap<>();
    /**
     * Handlers for edit taps. Only the record-video item and the siren item are ever put here;
     * other items ignore edit taps.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfSettingsConsumerItems = new HashMap<>();

    /**
     * Computed once, in the constructor, and not refreshed by setup. When available is true, setup
     * uses it to add a note that smart analytics needs video recording.
     */
    private boolean isAnalyticsEnabled;

    public ModeWizardActionPresenter(ModeWizardArguments bundle) {
        super(bundle);
        // The conditions short-circuit, so ArloSmartUtils is consulted only when an analytics plan
        // is active and the action device is a CameraInfo.
        isAnalyticsEnabled = VuezoneModel.hasActiveAnalyticsPlans() && getRule().getActionDevice(getActionDeviceId()) != null && getRule().getActionDevice(getActionDeviceId()) instanceof CameraInfo && ArloSmartUtils.isArloSmartEnabledForCamera(getRule().getActionDevice(getActionDeviceId()));

        // Chooses one default main action in priority order: lightOn, recordVideo, recordSnapshot,
        // and otherwise playTrack if the device has any sound action. The first three use the
        // capability's default flag, while playTrack only needs the action to exist. This step
        // only enables an action and never disables one. For example, a device whose defaults
        // include both LightOnAction and RecordingAction gets lightOn only.
        if (getRule().getActionDevice(getActionDeviceId()) != null) {
            DeviceCapabilities deviceCapabilities = getRule().getActionDevice(getActionDeviceId()).getDeviceCapabilities();

            if (deviceCapabilities != null) {
                if (deviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.LightOnAction)) {
                    getRule().setActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.lightOn, true);
                } else if (deviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.RecordingAction)) {
                    getRule().setActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.recordVideo, true);
                } else if (deviceCapabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.SnapshotAction)) {
                    getRule().setActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.recordSnapshot, true);
                } else if (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.SoftSirenAction) || deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.HomePresenceAction) || deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.Melody)) {
                    getRule().setActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.playTrack, true);
                }

                // Any exception from the capability lookup is logged and treated as false, which
                // leads to a FixedTime stop type below.
                boolean hasCVR = false;
                try {
                    hasCVR = deviceCapabilities.hasRecordingActionDefault(DeviceCapabilities.RecordingAction.AutomatedStop);
                } catch (Exception e) {
                    Log.e(TAG, "Exception e: " + e.getMessage());
                }

                // The stop type is set only when recordVideo is enabled for the device, whether
                // just preselected or already in the rule. With the AutomatedStop default it
                // becomes AutomatedStop; otherwise it becomes FixedTime.
                if (getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.recordVideo)) {
                    if (hasCVR)
                        getRule().setStopType(getActionDeviceId(), DeviceCapabilities.RecordingAction.AutomatedStop);
                    else
                        getRule().setStopType(getActionDeviceId(), DeviceCapabilities.RecordingAction.FixedTime);
                }
            }
        }
    }

    @Override
    public void bind(ModeWizardActionView modeWizardView) {
        // setup writes to getView(), so it runs only after super.bind and after the listeners are
        // registered.
        super.bind(modeWizardView);
        modeWizardView.setOnEditClickListener(this);
        modeWizardView.setOnItemClickListener(this);
        modeWizardView.setOnCheckClickListener(this);
        setup();
        DeviceCapabilities deviceCapabilities = getActionDevice() != null ? getActionDevice().getDeviceCapabilities() : null;
        // Only devices with a siren, home-presence or melody action load the chime repository. The
        // list is then built twice: once here through setup, and again from the load callback.
        if (deviceCapabilities != null && (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.SoftSirenAction) || deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.HomePresenceAction) || deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.Melody))) {
            initChimeSoundRepository();
        }
    }


    /**
     * Rebuilds the whole screen from the rule each time it is called, using new item objects. It
     * runs from bind, from every tap handler and from the chime-load callback.
     */
    private void setup() {
        mapOfSettingsConsumerItems.clear();
        mapOfConsumerItems.clear();

        SpannableString spannableString;

        // When both triggers are on, the either-trigger text names both labels and the trigger
        // device, and each substring gets a black color span. Otherwise the single-trigger text
        // uses the motion label if motion is on, and the audio label whenever motion is off.
        if (getRule().getTriggerEnabled(BaseRule.TriggerProxyType.motion) && getRule().getTriggerEnabled(BaseRule.TriggerProxyType.audio)) {
            String title = getString(R.string.mode_wiz_subtittle_either_trigger, getString(R.string.mode_rule_edit_label_motion_detected), getString(R.string.mode_rule_edit_label_audio_detected), getRule().getTriggerDevice().getDeviceName());
            spannableString = new SpannableString(title);
            String motionLabel = getString(R.string.mode_rule_edit_label_motion_detected);
            VuezoneModel.applyColorSpan(spannableString, motionLabel, android.R.color.black);

            String audioLabel = getString(R.string.mode_rule_edit_label_audio_detected);
            VuezoneModel.applyColorSpan(spannableString, audioLabel, android.R.color.black);

            String deviceName = getRule().getTriggerDevice().getDeviceName();
            VuezoneModel.applyColorSpan(spannableString, deviceName, android.R.color.black);
        } else {
            String triggerLabel;
            if (getRule().getTriggerEnabled(BaseRule.TriggerProxyType.motion)) {
                triggerLabel = getString(R.string.mode_rule_edit_label_motion_detected);
            } else {
                triggerLabel = getString(R.string.mode_rule_edit_label_audio_detected);
            }
            String title = getString(R.string.mode_wiz_subtittle_single_trigger, triggerLabel, getRule().getTriggerDevice().getDeviceName());
            spannableString = new SpannableString(title);

            String trigger;
            if (getRule().getTriggerEnabled(BaseRule.TriggerProxyType.motion)) {
                trigger = getString(R.string.mode_rule_edit_label_motion_detected);
            } else {
                trigger = getString(R.string.mode_rule_edit_label_audio_detected);
            }
            VuezoneModel.applyColorSpan(spannableString, trigger, android.R.color.black);

            String deviceName = getRule().getTriggerDevice().getDeviceName();
            VuezoneModel.applyColorSpan(spannableString, deviceName, android.R.color.black);
        }

        getView().setMessage(spannableString);

        // build the list
        List<Item> items = new ArrayList<>();

        // Actions does not work with 0 cameras available or no cameras
        boolean available = getActionDevice() != null || !VuezoneModel.getFreeProvisionedDevicesForRuleAction(getLocation().getCreatingMode(), getRule()).isEmpty();
        // This is null when there is no action device even though available can still be true
        // because free devices exist. In that case the record, snapshot and light checks below
        // throw a NullPointerException that is caught and read as false, and the siren and sound
        // blocks are skipped.
        DeviceCapabilities deviceCapabilities = getActionDevice() != null ? getActionDevice().getDeviceCapabilities() : null;

        // Decides recording availability. UNAVAILABLE forces "do nothing" on and disables record
        // and snapshot, LOCAL_ONLY adds a gray error icon and an SD-card note, and any other value
        // adds no marking.
        RuleRecordAvailability availability = RuleRecordAvailability.calculate(getActionDevice());

        // Do nothing is always available
        EntryItemCheck nothing = new EntryItemCheck(getString(R.string.mode_wiz_label_do_nothing), null);
        nothing.setCircleIcon(true);
        nothing.setClickable(true);
        nothing.setCustomLayout(true);
        nothing.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        // The UNAVAILABLE case ignores the rule. Otherwise "do nothing" is selected exactly when
        // the rule has no enabled main action for the device.
        if (availability == RuleRecordAvailability.UNAVAILABLE) {
            nothing.setSelected(true);
        } else {
            nothing.setSelected(getRule().getEnabledMainAction(getActionDeviceId()) == null);
        }
        // When the tap leaves the item selected, every main action is cleared. Deselecting it
        // changes nothing in the rule, so setup shows it selected again while no main action
        // exists.
        mapOfConsumerItems.put(nothing, (EntryItemCheck item) -> {
            if (item.isSelected()) {
                setActionStateForItems(null, getActionDeviceId());
            }
            setup();
        });
        items.add(nothing);

        if (available) {
            // Record
            boolean supportsRecord = false;
            try {
                // A null deviceCapabilities lands in the catch block, so the item is left out.
                supportsRecord = deviceCapabilities.hasRecordingAction();
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException e: " + e.getMessage());
            }

            if (supportsRecord) {
                EntryItemCheck recordVideoItem = new EntryItemCheck(getString(R.string.mode_wiz_label_record_video), null);
                // With FixedTime the subtitle is the timeout followed by " sec", for example 30
                // gives "30 sec". Any other stop type shows the automatic-duration label.
                recordVideoItem.setSubtitle(getRule().getStopType(getActionDeviceId()) == DeviceCapabilities.RecordingAction.FixedTime ? getRule().getRecordingTimeout(getActionDeviceId()) + " sec" : getString(R.string.mode_wiz_label_record_duration_auto));
                recordVideoItem.setSelected(getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.recordVideo));
                recordVideoItem.setClickable(true);
                recordVideoItem.setEnabled(true);
                // The item is editable only if it was selected when the list was built.
                recordVideoItem.setEditable(recordVideoItem.isSelected());
                recordVideoItem.setCircleIcon(true);

                // LOCAL_ONLY keeps the item usable but marks it. UNAVAILABLE deselects and
                // disables the item in the view only; the rule's recordVideo flag is left as it
                // is.
                if (availability == RuleRecordAvailability.LOCAL_ONLY) {
                    recordVideoItem.setSupportImageDrawableId(R.drawable.ic_devices_error);
                    recordVideoItem.setSupportImageColorFilter(Color.GRAY);
                } else if (availability == RuleRecordAvailability.UNAVAILABLE) {
                    recordVideoItem.setClickable(false);
                    recordVideoItem.setSelected(false);
                    recordVideoItem.setEnabled(false);
                    recordVideoItem.setEditable(false);
                }

                recordVideoItem.setCustomLayout(true);
                recordVideoItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                // Selecting the item makes recordVideo the only main action. Deselecting leaves
                // the rule unchanged, so the rebuilt list shows it selected again. The snapshot,
                // light and non-optional siren items follow the same pattern.
                mapOfConsumerItems.put(recordVideoItem, (EntryItemCheck item) -> {
                    if (item.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.recordVideo, getActionDeviceId());
                    }
                    setup();
                });
                // Opens the recording settings step with the default bundle. The stop type and
                // timeout shown in the subtitle are edited there.
                mapOfSettingsConsumerItems.put(recordVideoItem, (EntryItemCheck item) -> {
                    Bundle bundle = getDefaultBundle();
                    getView().getNavigator().startFragment(new SupportFragmentKlassBundle(bundle, ModeWizardRecordFragment.class));
                });
                items.add(recordVideoItem);
            }

            boolean supportsSnapshot = false;
            try {
                // A null deviceCapabilities is caught here as well, and the snapshot item is not
                // added.
                supportsSnapshot = deviceCapabilities.hasSnapshotAction();
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException e: " + e.getMessage());
            }

            if (supportsSnapshot) {
                // Snapshot
                EntryItemCheck snapshotPhotoItem = new EntryItemCheck(getString(R.string.mode_wiz_label_take_snapshot), null);
                snapshotPhotoItem.setClickable(true);
                snapshotPhotoItem.setSelected(getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.recordSnapshot));
                snapshotPhotoItem.setEnabled(true);
                snapshotPhotoItem.setCircleIcon(true);
                // Same marking as the record item, except that there is no editable state to
                // clear.
                if (availability == RuleRecordAvailability.LOCAL_ONLY) {
                    snapshotPhotoItem.setSupportImageDrawableId(R.drawable.ic_devices_error);
                    snapshotPhotoItem.setSupportImageColorFilter(Color.GRAY);
                } else if (availability == RuleRecordAvailability.UNAVAILABLE) {
                    snapshotPhotoItem.setClickable(false);
                    snapshotPhotoItem.setSelected(false);
                    snapshotPhotoItem.setEnabled(false);
                }
                snapshotPhotoItem.setCustomLayout(true);
                snapshotPhotoItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                mapOfConsumerItems.put(snapshotPhotoItem, (EntryItemCheck item) -> {
                    if (item.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.recordSnapshot, getActionDeviceId());
                    }
                    setup();
                });
                items.add(snapshotPhotoItem);
            }

            boolean supportsTurnOnLight = false;
            try {
                // A null deviceCapabilities is caught here as well, and the light item is not
                // added.
                supportsTurnOnLight = deviceCapabilities.hasLightOnAction();
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException e: " + e.getMessage());
            }

            if (supportsTurnOnLight) {
                // Turn On Light
                EntryItemCheck lightItem = new EntryItemCheck(getString(R.string.mode_rule_label_action_turn_on_light), null);
                // The light item has no availability handling and no edit handler.
                lightItem.setClickable(true);
                lightItem.setCircleIcon(true);
                lightItem.setCustomLayout(true);
                lightItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                lightItem.setSelected(getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.lightOn));
                mapOfConsumerItems.put(lightItem, (EntryItemCheck item) -> {
                    if (item.isSelected()) {
                        setActionStateForItems(BaseRule.ActionProxyType.lightOn, getActionDeviceId());
                    }
                    setup();
                });
                items.add(lightItem);
            }

            // Sound Alert
            EntryItemCheck optionalAlarmItem = null;
            // The null check here replaces the try/catch used for the items above.
            if (deviceCapabilities != null && deviceCapabilities.hasSirenAction()) {
                String alarmItemTitle = getString(R.string.mode_wiz_label_sound_alarm);

                // By default the title is the generic alarm label. If the device lookup finds a
                // device with a parent, that parent is cast to GatewayArloSmartDevice and its
                // notify term is put into the title instead.
                ArloSmartDevice gatewayDevice = DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice(getActionDeviceId());
                if (gatewayDevice != null && gatewayDevice.getParent() != null) {
                    alarmItemTitle = getString(R.string.mode_wiz_label_sound_notify_term, ((GatewayArloSmartDevice) gatewayDevice.getParent()).getNotifyTerm(false));
                }

                optionalAlarmItem = new EntryItemCheck(alarmItemTitle, null);
                // The siren timeout is divided by 60 and shown with " min", so a timeout of 300
                // shows as 5 minutes.
                optionalAlarmItem.setSubtitle(getRule().getSirenTimeout(getActionDeviceId()) / 60 + " min");
                optionalAlarmItem.setClickable(true);
                optionalAlarmItem.setSelected(getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.sirenAlert));
                optionalAlarmItem.setEditable(optionalAlarmItem.isSelected());
                optionalAlarmItem.setCustomLayout(true);
                optionalAlarmItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                // A non-optional siren acts like the other exclusive main actions and is listed
                // here. An optional siren is toggled on its own, on and off, without touching the
                // other actions, and is appended at the end of the list below.
                if (!BaseRule.isSirenOptional(getActionDeviceId())) {
                    optionalAlarmItem.setCircleIcon(true);
                    mapOfConsumerItems.put(optionalAlarmItem, (EntryItemCheck item) -> {
                        if (item.isSelected()) {
                            setActionStateForItems(BaseRule.ActionProxyType.sirenAlert, getActionDeviceId());
                        }
                        setup();
                    });
                    items.add(optionalAlarmItem);
                } else {
                    mapOfConsumerItems.put(optionalAlarmItem, (EntryItemCheck item) -> {
                        getRule().setActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.sirenAlert, item.isSelected());
                        setup();
                    });
                }

                // Both siren variants open the siren settings step. The action device id is passed
                // explicitly in the bundle.
                mapOfSettingsConsumerItems.put(optionalAlarmItem, (EntryItemCheck item) -> {
                    Bundle bundle = getDefaultBundle();
                    bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", getActionDeviceId());
                    getView().getNavigator().startFragment(new SupportFragmentKlassBundle(bundle, ModeWizardSirenFragment.class));
                });
            }

            // Play sound / melody
            if (deviceCapabilities != null) {
                // Read once for all three sound items. Each item is selected only when playTrack
                // is enabled and the stored track mode matches that item.
                boolean enabled = getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.playTrack);
                BaseRule.ChimePlayTrackMode playTrackMode = getRule().getChimePlayTrackMode(getActionDeviceId());

                if (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.SoftSirenAction)) {

                    // Sound Siren
                    EntryItemCheck alarmSoftItem = new EntryItemCheck(getString(R.string.dialog_siren_title_activate_siren), null);
                    alarmSoftItem.setSelected(enabled && (playTrackMode == BaseRule.ChimePlayTrackMode.SIREN));
                    alarmSoftItem.setClickable(true);
                    alarmSoftItem.setCircleIcon(true);
                    alarmSoftItem.setCustomLayout(true);
                    alarmSoftItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                    // playTrack becomes the only main action and the track id is written here. A
                    // null sound changes nothing, so the item renders unselected again.
                    mapOfConsumerItems.put(alarmSoftItem, (EntryItemCheck item) -> {
                        if (item.isSelected()) {
                            setChimeMelody(ChimeSoundRepository.getInstance().getSirenSound());
                        }
                        setup();
                    });
                    items.add(alarmSoftItem);
                }

                // Works like the siren item but picks the home-ambience sound, so the stored track
                // mode becomes HOME_PRESENCE.
                if (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.HomePresenceAction)) {
                    // Play Home Presence
                    EntryItemCheck alarmSoftItem = new EntryItemCheck(getString(R.string.db_detection_settings_info_simulate_home_presence), null);
                    alarmSoftItem.setSelected(enabled && (playTrackMode == BaseRule.ChimePlayTrackMode.HOME_PRESENCE));
                    alarmSoftItem.setClickable(true);
                    alarmSoftItem.setCircleIcon(true);
                    alarmSoftItem.setCustomLayout(true);
                    alarmSoftItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                    mapOfConsumerItems.put(alarmSoftItem, (EntryItemCheck item) -> {
                        if (item.isSelected()) {
                            setChimeMelody(ChimeSoundRepository.getInstance().getHomeAmbienceSound());
                        }
                        setup();
                    });
                    items.add(alarmSoftItem);
                }

                // Works like the siren item but picks the repository's default melody.
                if (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.Melody)) {
                    // Play Melody
                    EntryItemCheck alarmSoftItem = new EntryItemCheck(getString(R.string.db_detection_settings_info_play_melody), null);
                    alarmSoftItem.setSelected(enabled && (playTrackMode == BaseRule.ChimePlayTrackMode.MELODY));
                    alarmSoftItem.setClickable(true);
                    alarmSoftItem.setCircleIcon(true);
                    alarmSoftItem.setCustomLayout(true);
                    alarmSoftItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                    mapOfConsumerItems.put(alarmSoftItem, (EntryItemCheck item) -> {
                        if (item.isSelected()) {
                            setChimeMelody(ChimeSoundRepository.getInstance().getDefaultMelody());
                        }
                        setup();
                    });
                    items.add(alarmSoftItem);
                }
            }

            // The optional siren goes last, below the sound items, behind a gray separator. It is
            // only added when the siren block above created the item.
            if (BaseRule.isSirenOptional(getActionDeviceId()) && optionalAlarmItem != null) {
                SeparatorItem separatorOptionalSiren = new SeparatorItem();
                separatorOptionalSiren.setHeightSeparator(OPTIONAL_SIREN_SEPARATOR_HEIGHT);
                separatorOptionalSiren.setSectionColor(getColor(R.color.arlo_light_gray_section));
                items.add(separatorOptionalSiren);
                items.add(optionalAlarmItem);
            }
        }

        // With no usable device, a centered warning replaces any note. Otherwise the analytics
        // note appears if it was enabled in the constructor.
        if (!available) {
            SectionItem warningLabelNoCamerasAvailable = new SectionItem(getString(R.string.mode_wiz_label_no_cameras_available));
            warningLabelNoCamerasAvailable.setCentered(true);
            items.add(warningLabelNoCamerasAvailable);
        } else if (isAnalyticsEnabled) {
            DescriptionItem analyticsRequiresVideoRecording = new DescriptionItem(getString(R.string.arlo_smart_rule_summary_label_requires_video_recording_to_work));
            items.add(analyticsRequiresVideoRecording);
        }

        // SD Card
        if (availability == RuleRecordAvailability.LOCAL_ONLY) {
            // The learn-more text is both appended to the description and registered as its
            // clickable part. Tapping it waits for DeviceSupport to initialize and then shows the
            // SD-card article in a popup.
            DescriptionItem descriptionItem = new DescriptionItem(getString(R.string.mode_rule_info_clips_will_be_stored_in_sd) + " " + getString(R.string.link_learn_more));
            descriptionItem.setClickableTitle(getString(R.string.link_learn_more), () -> DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                @Override
                public void run() {
                    // open kb article
                    PopupWebSupportDialog popupWeb = PopupWebSupportDialog.newInstance(null, DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.VIDEOS_TO_SD_CARD_4K.toString()));
                    getView().displayDialog(popupWeb);
                }
            }));
            descriptionItem.setTitleActionColor(getColor(R.color.arlo_dark_green));
            descriptionItem.setSupportImageDrawableId(R.drawable.ic_devices_error);
            descriptionItem.setSupportImageColorFilter(Color.GRAY);
            items.add(descriptionItem);
        } else if (availability == RuleRecordAvailability.UNAVAILABLE) {
            // Tapping "upgrade now" starts the settings activity with an extra that asks it to go
            // straight to subscription settings.
            DescriptionItem descriptionItem = new DescriptionItem(getString(R.string.smart_setup_info_upgrade_cloud_storage) + " " + getString(R.string.marketing_label_upgrade_now));
            descriptionItem.setClickableTitle(getString(R.string.marketing_label_upgrade_now), () -> {
                Intent intent = new Intent(getView().getNavigator().getContext(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                getView().getNavigator().startActivity(intent);
            });
            descriptionItem.setTitleActionColor(getColor(R.color.arlo_dark_green));
            items.add(descriptionItem);
        }

        // The list is handed to the view only after both maps are filled, so every shown item
        // already has its handlers.
        getView().setItems(items);
    }

    /**
     * Used by the three sound item handlers. The main actions are reset first, and then the track
     * id is stored for the device.
     */
    private void setChimeMelody(MelodyInfo sound) {
        if (sound != null) {
            setActionStateForItems(BaseRule.ActionProxyType.playTrack, getActionDeviceId());
            getRule().setChimePlayTrackId(getActionDeviceId(), sound.getTrackID());
        }
    }

    /**
     * Shows a loading state until the repository reports back. The success flag is not read; the
     * callback always stops loading and rebuilds the list.
     */
    private void initChimeSoundRepository() {
        getView().startLoading();

        ChimeSoundRepository.getInstance().init((success) -> {
            getView().stopLoading();
            // In the mode wizard, the callback stores the default track for the first sound
            // capability found, checked in the order siren, home presence, melody. This replaces
            // any track id already in the rule.
            if (isModeWizard()) {
                DeviceCapabilities deviceCapabilities = getActionDevice().getDeviceCapabilities();
                if (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.SoftSirenAction)) {
                    MelodyInfo sound = ChimeSoundRepository.getInstance().getSirenSound();
                    if (sound != null)
                        getRule().setChimePlayTrackId(getActionDeviceId(), sound.getTrackID());
                } else if (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.HomePresenceAction)) {
                    MelodyInfo sound = ChimeSoundRepository.getInstance().getHomeAmbienceSound();
                    if (sound != null)
                        getRule().setChimePlayTrackId(getActionDeviceId(), sound.getTrackID());
                } else if (deviceCapabilities.hasAutomationAction(DeviceCapabilities.AutomationAction.Melody)) {
                    MelodyInfo sound = ChimeSoundRepository.getInstance().getDefaultMelody();
                    if (sound != null)
                        getRule().setChimePlayTrackId(getActionDeviceId(), sound.getTrackID());
                }
            }

            setup();
        });
    }

    /**
     * Receives edit taps. Items that are not EntryItemCheck, or that have no settings handler, are
     * ignored.
     */
    @Override
    public void onSettingEditClicked(EntryItem item) {
        if (item instanceof EntryItemCheck) {
            ICheckClickedListener listener = mapOfSettingsConsumerItems.get(item);
            if (listener != null)
                listener.onCheckClick((EntryItemCheck) item);
        }
    }

    /**
     * Flips the selection before dispatching, so the handler sees the new state. For example,
     * tapping an unselected record row sets it selected, and its handler then makes recordVideo
     * the only main action.
     */
    @Override
    public void onItemClick(Item item) {
        if (item instanceof EntryItemCheck) {
            EntryItemCheck entry = (EntryItemCheck) item;
            entry.setSelected(!entry.isSelected());
            onCheckClick(entry);
        }
    }

    /**
     * Shared by check taps from the view and row taps forwarded by onItemClick. Items without a
     * handler, such as description or separator items, are ignored.
     */
    @Override
    public void onCheckClick(EntryItemCheck item) {
        ICheckClickedListener listener = mapOfConsumerItems.get(item);
        if (listener != null)
            listener.onCheckClick(item);
    }

    /**
     * Makes the given action the only main action for the device, and passing null clears them
     * all. sirenAlert is cleared only when the rule reports it as the enabled main action. The
     * enabling step comes last so that the clearing steps cannot switch it off again. For example,
     * passing lightOn while recordVideo is on ends with recordVideo off and lightOn on.
     */
    private void setActionStateForItems(@Nullable BaseRule.ActionProxyType action, @Nullable String actionDevice) {
        if (getRule().getEnabledMainAction(actionDevice) == BaseRule.ActionProxyType.sirenAlert) {
            getRule().setActionEnabled(actionDevice, BaseRule.ActionProxyType.sirenAlert, false);
        }
        getRule().setActionEnabled(actionDevice, BaseRule.ActionProxyType.recordSnapshot, false);
        getRule().setActionEnabled(actionDevice, BaseRule.ActionProxyType.recordVideo, false);
        getRule().setActionEnabled(actionDevice, BaseRule.ActionProxyType.lightOn, false);
        getRule().setActionEnabled(actionDevice, BaseRule.ActionProxyType.playTrack, false);

        if (action != null)
            getRule().setActionEnabled(actionDevice, action, true);
    }

    /**
     * Moves to the next wizard step with a MODE_WIZARD flag in the bundle. lightOn is checked
     * first and leads to the light step, playTrack leads to the melody step, and any other state,
     * including "do nothing", goes to notifications.
     */
    @Override
    public void onAction() {
        Bundle bundle = getDefaultBundle();
        bundle.putBoolean("com.torvilor.android.MODE_WIZARD", true);
        if (getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.lightOn)) {
            getView().getNavigator().startFragment(new SupportFragmentKlassBundle(bundle, ModeWizardLightFragment.class));
        } else if (getRule().getActionEnabled(getActionDeviceId(), BaseRule.ActionProxyType.playTrack)) {
            getView().getNavigator().startFragment(new SupportFragmentKlassBundle(bundle, ModeWizardMelodyFragment.class));
        } else {
            getView().getNavigator().startFragment(new SupportFragmentKlassBundle(bundle, ModeWizardNotificationsFragment.class));
        }
    }
}
