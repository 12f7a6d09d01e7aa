/*
 * Builds the list of actions that a rule on the device runs on the action device, and applies each
 * choice to that rule. bind stores the router, registers this presenter for the view's edit, row
 * and check events, and calls refresh. refresh builds one check item per supported action and
 * stores that item's handlers in two maps keyed by the item. A check change edits a copy of the
 * rule from createTempRule. refreshItems then clears both maps, submits the copy while the view
 * shows loading, and calls refresh again. Subclasses change the item factories, createDescription
 * and getAction, and forDevice chooses which subclass to use.
 */
package com.torvilor.android.settings.motionaudio.action;

import android.support.annotation.Nullable;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.action.ModeWizardActionView;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.torvilor.android.modes.BaseRule.ActionProxyType.lightOn;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.pushNotification;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.recordSnapshot;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.recordVideo;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.sendEmail;
import static com.torvilor.android.modes.BaseRule.ActionProxyType.sirenAlert;
import static com.torvilor.android.modes.BaseRule.isSirenOptional;

/**
 * Base presenter for the action list. T is the type of the device that owns the rule, and the
 * action device is the one whose actions are turned on or off.
 */
public abstract class SettingsDeviceActionPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, ArloSmartDevice, ModeWizardActionView> implements OnSettingEditClickListener, SettingsListView.OnItemClickListener, ICheckClickedListener {
    /**
     * Height passed to the separator that refresh adds above an optional siren item.
     */
    private static final int OPTIONAL_SIREN_SEPARATOR_HEIGHT = 15;
    private static final String TAG = "SettingsDeviceActionPresenter";

    private SettingsMotionAudioActionRouter router;

    /**
     * Handlers for check changes, keyed by the item objects that the current refresh created. A
     * click on an item that is not in the map is ignored.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfConsumerItems = new HashMap<>();
    /**
     * Handlers for the edit button. Only the video, light and alarm items get one, so an edit
     * click on the snapshot or do-nothing item does nothing.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfSettingsConsumerItems = new HashMap<>();

    public SettingsDeviceActionPresenter(T device, ArloSmartDevice actionDevice) {
        super(device, actionDevice);
    }

    @Override
    public void bind(ModeWizardActionView view) {
        super.bind(view);
        // The router is created here because it needs the view's navigator. getRouter returns null
        // until bind runs.
        router = new SettingsMotionAudioActionRouter(view.getNavigator(), getDevice(), getActionDevice());
        view.setOnEditClickListener(this);
        view.setOnItemClickListener(this);
        view.setOnCheckClickListener(this);
        // Fills the list only after the listeners are registered, so clicks on the first items are
        // handled.
        refresh();
    }

    protected SettingsMotionAudioActionRouter getRouter() {
        return router;
    }

    /**
     * Rebuilds the whole item list from the current rule. It is called from bind and again after
     * each submit.
     */
    protected void refresh() {
        List<Item> list = new ArrayList<>();
        DeviceCapabilities capabilities = getActionCapabilities();

        // The do-nothing item is always first, and it is the only item when the capabilities are
        // null.
        EntryItemCheck item = createItemCheckDoNothing();
        mapOfConsumerItems.put(item, clickedCheck -> {
            ArloRule rule = createTempRule();
            if (clickedCheck.isSelected()) {
                // Passing null clears every exclusive action and turns nothing on. If the item was
                // unchecked instead, the copy is submitted unchanged.
                setActionStateForItems(null, rule);
            }
            refreshItems(rule);
        });
        list.add(item);

        if (capabilities != null) {
            if (capabilities.hasRecordingAction()) {
                item = createItemCheckVideo();
                mapOfConsumerItems.put(item, clickedCheck -> {
                    ArloRule rule = createTempRule();
                    if (clickedCheck.isSelected()) {
                        setActionStateForItems(recordVideo, rule);
                    }
                    refreshItems(rule);
                });
                mapOfSettingsConsumerItems.put(item, clickedCheck -> router.toVideoRecordSettings());
                list.add(item);
            }

            if (capabilities.hasSnapshotAction()) {
                item = createItemCheckSnapshot();
                mapOfConsumerItems.put(item, clickedCheck -> {
                    ArloRule rule = createTempRule();
                    if (clickedCheck.isSelected()) {
                        setActionStateForItems(recordSnapshot, rule);
                    }
                    refreshItems(rule);
                });
                list.add(item);
            }
            if (capabilities.hasLightOnAction()) {
                item = createItemCheckLightOn();
                mapOfConsumerItems.put(item, clickedCheck -> {
                    ArloRule rule = createTempRule();
                    if (clickedCheck.isSelected()) {
                        setActionStateForItems(lightOn, rule);
                    }
                    refreshItems(rule);
                });
                mapOfSettingsConsumerItems.put(item, clickedCheck -> router.toLightSettings());
                list.add(item);
            }

            if (capabilities.hasSirenAction()) {
                item = createItemCheckAlarm();
                // A siren that is not optional acts like the other exclusive choices: it has a
                // circle icon and clears the rest of the actions when selected.
                if (!BaseRule.isSirenOptional(getActionDevice().getDeviceId())) {
                    item.setCircleIcon(true);
                    mapOfConsumerItems.put(item, clickedCheck -> {
                        ArloRule rule = createTempRule();
                        if (clickedCheck.isSelected()) {
                            setActionStateForItems(sirenAlert, rule);
                        }
                        refreshItems(rule);
                    });
                } else {
                    mapOfConsumerItems.put(item, clickedCheck -> {
                        ArloRule rule = createTempRule();
                        // An optional siren only toggles its own flag and leaves the other actions
                        // as they are.
                        rule.setActionEnabled(getActionDevice().getDeviceId(), sirenAlert, clickedCheck.isSelected());
                        refreshItems(rule);
                    });

                    // The separator goes into the list before the optional siren item, so it sits
                    // directly above it.
                    SeparatorItem separatorItem = new SeparatorItem();
                    separatorItem.setHeightSeparator(OPTIONAL_SIREN_SEPARATOR_HEIGHT);
                    separatorItem.setSectionColor(getColor(R.color.arlo_light_gray_section));
                    list.add(separatorItem);
                }
                mapOfSettingsConsumerItems.put(item, clickedCheck -> router.toAlarmSettings());
                list.add(item);
            }

            // The description is a subclass hook. It is appended last and only when it is not
            // null.
            DescriptionItem description = createDescription();
            if (description != null) {
                list.add(description);
            }
        }

        getView().setItems(list);
    }

    @Nullable
    protected BaseRule.ActionProxyType getAction() {
        // Returns the first enabled action in enum declaration order, skipping email and push
        // notification. It returns null when the device has no states or no rule.
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            ArloRule rule = getDevice().getStates().getRule();
            return Stream.of(BaseRule.ActionProxyType.values())
                    .filterNot(actionType -> (actionType == sendEmail || actionType == pushNotification))
                    .filter(actionType -> rule.getActionEnabled(getActionDevice().getDeviceId(), actionType))
                    .findFirst()
                    .orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Unlike getAction, the factories assume that getStates() and its rule are not null. The item
     * is editable only while it is selected, so the edit control shows only for an enabled action.
     */
    protected EntryItemCheck createItemCheckVideo() {
        EntryItemCheck result = new EntryItemCheck(getString(R.string.mode_wiz_label_record_video), null);
        result.setCircleIcon(true);
        result.setClickable(true);
        result.setSelected(getDevice().getStates().getRule().getActionEnabled(getActionDevice().getDeviceId(), recordVideo));
        result.setEditable(result.isSelected());
        result.setCustomLayout(true);
        result.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return result;
    }


    protected EntryItemCheck createItemCheckSnapshot() {
        EntryItemCheck result = new EntryItemCheck(getString(R.string.mode_wiz_label_take_snapshot), null);
        result.setCircleIcon(true);
        result.setClickable(true);
        result.setSelected(getDevice().getStates().getRule().getActionEnabled(getActionDevice().getDeviceId(), recordSnapshot));
        result.setEditable(result.isSelected());
        result.setCustomLayout(true);
        result.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return result;
    }

    protected EntryItemCheck createItemCheckLightOn() {
        EntryItemCheck result = new EntryItemCheck(getString(R.string.mode_rule_label_action_turn_on_light), null);
        result.setCircleIcon(true);
        result.setClickable(true);
        result.setCustomLayout(true);
        result.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        result.setSelected(getDevice().getStates().getRule().getActionEnabled(getActionDevice().getDeviceId(), lightOn));
        result.setEditable(result.isSelected());
        return result;
    }

    /**
     * When the action device has a parent, that parent is cast to a gateway and its notify term
     * replaces the default label. The circle icon is not set here: refresh adds it only for a
     * siren that is not optional.
     */
    protected EntryItemCheck createItemCheckAlarm() {
        String label = getString(R.string.mode_wiz_label_sound_alarm);
        if (getActionDevice().getParent() != null) {
            GatewayArloSmartDevice parentGateway = (GatewayArloSmartDevice) getActionDevice().getParent();
            if (parentGateway != null) {
                label = getString(R.string.mode_wiz_label_sound_notify_term, parentGateway.getNotifyTerm(false));
            }
        }

        EntryItemCheck result = new EntryItemCheck(label, null);
        result.setClickable(true);
        result.setSelected(getDevice().getStates().getRule().getActionEnabled(getActionDevice().getDeviceId(), sirenAlert));
        result.setEditable(result.isSelected());
        result.setCustomLayout(true);
        result.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        return result;
    }

    /**
     * Selected when snapshot, video and light are all off and the siren is either off or optional.
     * For example, with all three off and an optional siren on, the item is selected. With a siren
     * that is not optional turned on, it is not.
     */
    protected EntryItemCheck createItemCheckDoNothing() {
        EntryItemCheck result = new EntryItemCheck(getString(R.string.mode_wiz_label_do_nothing), null);
        result.setCircleIcon(true);
        result.setClickable(true);
        result.setCustomLayout(true);
        result.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        String deviceId = getActionDevice().getDeviceId();
        ArloRule rule = getDevice().getStates().getRule();
        boolean isSelected = isNotSelectedAnyActionExceptSiren(deviceId, rule);
        // For the optional check, a null action device id falls back to the rule's trigger device
        // id.
        boolean isSirenOffOrOptional = !rule.getActionEnabled(deviceId, sirenAlert) || ((rule.getActionEnabled(deviceId, sirenAlert)
                && isSirenOptional(deviceId != null ? deviceId : rule.getTriggerDeviceId())));
        isSelected = isSelected && isSirenOffOrOptional;
        result.setSelected(isSelected);
        return result;
    }

    private boolean isNotSelectedAnyActionExceptSiren(String deviceId, ArloRule rule) {
        return !rule.getActionEnabled(deviceId, recordSnapshot) &&
                !rule.getActionEnabled(deviceId, recordVideo) &&
                !rule.getActionEnabled(deviceId, lightOn);
    }


    /**
     * Called after the item already holds its new selected state, which the handler reads through
     * isSelected.
     */
    @Override
    public void onCheckClick(EntryItemCheck item) {
        ICheckClickedListener listener = mapOfConsumerItems.get(item);
        if (listener != null) {
            listener.onCheckClick(item);
        }
    }

    /**
     * Edit clicks are passed only to check items that have an edit handler, and the item is handed
     * to that handler.
     */
    @Override
    public void onSettingEditClicked(EntryItem item) {
        if (item instanceof EntryItemCheck) {
            ICheckClickedListener listener = mapOfSettingsConsumerItems.get(item);
            if (listener != null) {
                listener.onCheckClick((EntryItemCheck) item);
            }
        }
    }

    /**
     * A tap on a row flips the item's selection first and then follows the same path as a check
     * change.
     */
    @Override
    public void onItemClick(Item item) {
        if (item instanceof EntryItemCheck) {
            EntryItemCheck entryItem = (EntryItemCheck) item;
            entryItem.setSelected(!entryItem.isSelected());
            onCheckClick(entryItem);
        }
    }

    /**
     * The DoorbellInfo type is checked first, then the action device's model id. For any other
     * pair this returns null, so the fragment gets no presenter.
     */
    public static SettingsDeviceActionPresenter forDevice(ArloSmartDevice device, ArloSmartDevice actionDevice) {
        if (device instanceof DoorbellInfo) {
            return new SettingsDoorbellActionPresenter((DoorbellInfo) device, actionDevice);
        } else if ("VMC5040".equals(actionDevice.getModelId())) {
            return new SettingsDoorbellGen5ActionPresenter(device, actionDevice);
        } else {
            return null;
        }
    }

    public interface EntryItemClick {
        void click(EntryItemCheck item);
    }

    /**
     * First clears the siren if it is on and not optional, then snapshot, video and light. Then it
     * enables the chosen action, adding it with default properties if the rule has no entry for it
     * yet. For example, choosing lightOn while video is on leaves only light enabled.
     */
    private void setActionStateForItems(@Nullable final BaseRule.ActionProxyType actionType, ArloRule rule) {
        String deviceId = getActionDevice().getDeviceId();
        if (rule.getActionEnabled(deviceId, sirenAlert) && !isSirenOptional(deviceId)) {
            rule.setActionEnabled(deviceId, sirenAlert, false);
        }
        rule.setActionEnabled(deviceId, recordSnapshot, false);
        rule.setActionEnabled(deviceId, recordVideo, false);
        rule.setActionEnabled(deviceId, lightOn, false);

        if (actionType != null) {
            if (rule.getActionForDeviceId(deviceId, actionType) == null) {
                rule.addActionWithDefaultProperties(deviceId, actionType);
            } else {
                rule.setActionEnabled(deviceId, actionType, true);
            }
        }
    }

    /**
     * The maps are cleared before the submit, so clicks while loading find no handler and are
     * ignored. refresh runs whether or not the submit succeeds, and on failure the error is shown
     * first.
     */
    private void refreshItems(ArloRule rule) {
        mapOfConsumerItems.clear();
        mapOfSettingsConsumerItems.clear();

        getView().startLoading();
        this.submitTempRule(rule, ((success, ruleId, error) -> {
            getView().stopLoading();
            if (!success) {
                getView().displayError(error);
            }
            refresh();
        }));
    }

    /**
     * By default no description item is added.
     */
    @Nullable
    protected DescriptionItem createDescription() {
        return null;
    }
}
