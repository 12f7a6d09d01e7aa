/*
 * Builds and drives the doorbell's motion alert list: a motion detection toggle, the device the
 * rule currently acts on, an entry for adding one, and push and email toggles. createItems
 * rebuilds the rows from the device's current states and fills three maps from row objects to
 * handlers, which onItemClick and onCheckClick consult. Every change copies the rule, edits the
 * copy and submits it through submitTempRule; on completion the list is refreshed from the device
 * states, so a toggle the server rejected flips back. The cross icon on the action device row asks
 * for confirmation and then removes that device's actions from the rule.
 */
package com.torvilor.android.settings.motionaudio;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.automation.AutomationStates;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnEntryItemClickListener;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMotionAudioDoorbellPresenter extends SettingsMotionAudioPresenter<DoorbellInfo> implements OnSettingEditClickListener {
    private static final String TAG = "SettingsMotionAudioDoorbellPresenter";
    /**
     * Handlers run when a row's check state changes; keyed by the row objects made in the latest
     * createItems.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfConsumerItems = new HashMap<>();
    /**
     * Handlers for a tap on the row itself; a row found here is not toggled by the tap, see
     * onItemClick.
     */
    private Map<EntryItemCheck, ICheckClickedListener> mapOfSettingsConsumerItems = new HashMap<>();
    /**
     * Handlers for plain entry rows that are not check rows, such as the add event row.
     */
    private Map<com.torvilor.android.settings.EntryItem, OnEntryItemClickListener> mapOfActionItems = new HashMap<>();

    public SettingsMotionAudioDoorbellPresenter(DoorbellInfo device) {
        super(device);
    }

    @Override
    public void bind(SettingsListView view) {
        super.bind(view);
        // Lets the cross icon on the action device row reach onSettingEditClicked.
        view.setOnEditClickListener(this);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.mode_wiz_activity_motion_settings);
    }

    @Override
    protected List<Item> createItems() {
        List<Item> listOfItems = new ArrayList<>();
        // Cleared first so rows from an earlier build no longer map to handlers.
        this.mapOfConsumerItems.clear();
        this.mapOfSettingsConsumerItems.clear();
        this.mapOfActionItems.clear();

        AutomationStates states = getDevice().getStates();

        // Alert header
        DescriptionItem baseDescription = new DescriptionItem(getString(R.string.common_word_alert));
        baseDescription.setBottomAligned(true);
        listOfItems.add(baseDescription);

        // Motion detection
        EntryItemCheck itemCheck = createItemCheckMotionDetection();
        mapOfConsumerItems.put(itemCheck, selectedItem -> setMotionDetectionEnabled(selectedItem.isSelected()));
        // Tapping the row opens motion sensitivity only while its arrow shows; the tap never
        // toggles motion, which happens through onCheckClick.
        mapOfSettingsConsumerItems.put(itemCheck, selectedItem -> {
            if (selectedItem.isArrowVisible()) {
                getRouter().toMotionSensitivity();
            }
        });
        listOfItems.add(itemCheck);

        // Info - select event that we will do when motion is detected or sound is heard
        DescriptionItem descriptionItem = new DescriptionItem(getString(R.string.db_motion_settings_info_when_motion_detected, getDevice().getDeviceName()));
        descriptionItem.setBottomAligned(true);
        listOfItems.add(descriptionItem);

        // Device already set as the rule's action
        if(states != null && states.getRule() != null && ! states.getRule().getActionDevicesIds().isEmpty()
                && DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice((String) states.getRule().getActionDevicesIds().iterator().next()) != null){
            String actionDeviceId = (String) getDevice().getStates().getRule().getActionDevicesIds().iterator().next();
            ArloSmartDevice device = DeviceUtils.getInstance().getNonGatewayNonEmulatedDevice(actionDeviceId);
            com.torvilor.android.settings.EntryItem actionDeviceItem = new com.torvilor.android.settings.EntryItem(device.getDeviceName(), null);
            // A siren shows its parent's icon with its own beside it; other devices show just
            // their own icon.
            if(device instanceof SirenInfo) {
                actionDeviceItem.setDrawableId(device.getParent().getDrawableId());
                actionDeviceItem.setSideDrawableId(device.getDrawableId());
            }else{
                actionDeviceItem.setDrawableId(device.getDrawableId());
            }
            // Stored so onSettingEditClicked knows which device to remove when the cross is
            // tapped.
            actionDeviceItem.setItemObject(device);
            actionDeviceItem.setEditable(true);
            actionDeviceItem.setEditIconResourceId(R.drawable.cross);

            listOfItems.add(actionDeviceItem);
            listOfItems.add(new ItemDeviceAction(getDevice().getUniqueId(), actionDeviceId));
        }


        // Add event
        if(hasAvailableEventDevices()) {
            listOfItems.add(new SeparatorItem());
            com.torvilor.android.settings.EntryItem addEventItem = createAddEventItem();
            mapOfActionItems.put(addEventItem, entryItem -> {
                getRouter().toAddEvent();
            });
            listOfItems.add(addEventItem);
        }

        // Info - how to be notified about the event
        listOfItems.add(new SeparatorItem());
        DescriptionItem alertMethodsDescription = new DescriptionItem(getString(R.string.bbc_settings_subtitle_alert_methods));
        alertMethodsDescription.setBottomAligned(true);
        listOfItems.add(alertMethodsDescription);

        // Push Notification
        itemCheck = createItemCheckNotification();
        // Push has no row tap handler, so tapping the row toggles it like its check.
        mapOfConsumerItems.put(itemCheck, selectedItem -> setPushNotificationEnabled(selectedItem.isSelected()));
        listOfItems.add(itemCheck);

        // Emails
        itemCheck = createItemCheckEmail();
        mapOfConsumerItems.put(itemCheck, selectedItem -> setEmailNotificationEnabled(selectedItem.isSelected()));
        // Tapping the email row opens the email list only while email alerts are on, since the
        // arrow follows the check state.
        mapOfSettingsConsumerItems.put(itemCheck, selectedItem -> {
            if (selectedItem.isArrowVisible()) {
                getRouter().toEmails();
            }
        });
        listOfItems.add(itemCheck);

        return listOfItems;
    }

    private EntryItemCheck createItemCheckMotionDetection(){
        EntryItemCheck itemCheck = new EntryItemCheck(getString(R.string.mode_wiz_label_when_motion_detected), null);
        itemCheck.setDrawableId(R.drawable.ic_devices_motiondetection_enabled);
        itemCheck.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        itemCheck.setClickable(true);
        // Unchecked when the device has no states yet.
        itemCheck.setSelected(getDevice().getStates() != null && getDevice().getStates().isTriggerEnabled(BaseRule.TriggerProxyType.motion));
        return itemCheck;
    }

    private EntryItemCheck createItemCheckNotification(){
        EntryItemCheck itemCheck = new EntryItemCheck(getString(R.string.cw_Notification), null);
        itemCheck.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        itemCheck.setSelected(getDevice().getStates() != null && getDevice().getStates().isActionEnabled(BaseRule.ActionProxyType.pushNotification));
        itemCheck.setClickable(true);
        return itemCheck;
    }

    private EntryItemCheck createItemCheckEmail(){
        EntryItemCheck itemCheck = new EntryItemCheck(getString(R.string.login_label_username), null);
        itemCheck.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        // Shows the number of addresses in the rule, for example 2 for two emails, and 1 when
        // there are no states or no rule.
        int count = getDevice().getStates() != null && getDevice().getStates().getRule() != null ? getDevice().getStates().getRule().getEmails().size() : 1;
        itemCheck.setText(String.valueOf(count));
        itemCheck.setClickable(true);
        itemCheck.setSelected(getDevice().getStates() != null && getDevice().getStates().isActionEnabled(BaseRule.ActionProxyType.sendEmail));
        // The arrow follows the check, which gates the email list route in createItems.
        itemCheck.setArrowVisible(itemCheck.isSelected());
        return itemCheck;
    }

    private com.torvilor.android.settings.EntryItem createAddEventItem() {
        return new com.torvilor.android.settings.EntryItem(getString(R.string.activity_add_event), null);
    }

    @Override
    public void onItemClick(Item item) {
        if (item instanceof EntryItemCheck) {
            EntryItemCheck entryItemCheck = (EntryItemCheck) item;
            // Rows with a row tap handler run only that handler and keep their check state.
            ICheckClickedListener clickedListener = mapOfSettingsConsumerItems.get(entryItemCheck);
            if (clickedListener != null) {
                clickedListener.onCheckClick(entryItemCheck);
                return;
            }
            // Flipped before dispatch so the handler reads the new state; without a matching
            // handler nothing is submitted.
            entryItemCheck.setSelected(!entryItemCheck.isSelected());
            onCheckClick(entryItemCheck);
        }
        else if (item instanceof com.torvilor.android.settings.EntryItem) {
            com.torvilor.android.settings.EntryItem entryItem = (com.torvilor.android.settings.EntryItem) item;
            OnEntryItemClickListener clickedListener = this.mapOfActionItems.get(entryItem);
            if (clickedListener != null) {
                clickedListener.onItemClick(entryItem);
            }
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        // Checks without a registered handler are ignored.
        ICheckClickedListener clickedListener = mapOfConsumerItems.get(item);
        if (clickedListener != null) {
            clickedListener.onCheckClick(item);
        }
    }

    private void setEmailNotificationEnabled(boolean check) {
        // Loading starts before the request and stops in submitRule's callback.
        getView().startLoading();

        ArloRule copy = createTempRule();
        copy.setActionEnabled(null, BaseRule.ActionProxyType.sendEmail, check);

        // Trigger setter for emails in rule
        copy.setEmails(copy.getEmails());
        submitRule(copy);
    }

    private void setPushNotificationEnabled(boolean check) {
        getView().startLoading();
        ArloRule copy = createTempRule();
        copy.setActionEnabled(null, BaseRule.ActionProxyType.pushNotification, check);
        submitRule(copy);
    }

    private void setMotionDetectionEnabled(boolean check) {
        // Nothing to change without a rule, so no loading is shown and nothing is sent.
        if (getDevice() == null || getDevice().getStates() == null || getDevice().getStates().getRule() == null) {
            return;
        }
        getView().startLoading();

        ArloRule copy = (ArloRule) getDevice().getStates().getRule().createCopy();
        copy.setTriggerEnabled(BaseRule.TriggerProxyType.motion, check);
        submitRule(copy);
    }

    private boolean hasAvailableEventDevices(){
        AutomationStates states = getDevice().getStates();
        // False when there are no states or no rule, or when the rule already lists an action
        // device.
        if(states == null || getDevice().getStates().getRule() == null || !getDevice().getStates().getRule().getActionDevicesIds().isEmpty()){
            return false;
        }

        // Eligible devices are provisioned cameras, lights or sirens whose parent grants mode
        // editing.
        return DeviceUtils.getInstance().getDeviceStream()
                .filter(d -> d.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                .filter(d -> d instanceof CameraInfo || d instanceof LightInfo || d instanceof SirenInfo)
                .filter(d -> d.getParent().getPermissions().canModesEdit())
                .count() > 0;
    }

    private void submitRule(ArloRule rule){
        // Runs on success and on failure: loading stops, the list is rebuilt from the device
        // states through a call posted to the view, and on failure the error message is shown.
        submitTempRule(rule, (succeeded, errorCode, errorMessage) -> {
            getView().stopLoading();
            getView().post(() -> refresh());
            if (!succeeded) {
                getView().displayError(errorMessage);
            }
        });
    }

    @Override
    public void onSettingEditClicked(com.torvilor.android.settings.EntryItem item) {
        // Only rows carrying a device, as set in createItems, can be removed.
        if(item.getItemObject() == null || !(item.getItemObject() instanceof ArloSmartDevice)){
            return;
        }

        ArloSmartDevice deviceToRemove = (ArloSmartDevice) item.getItemObject();

        AlertModel alertModel = new AlertModel();
        alertModel.setMessage(getString(R.string.arlo_smart_rule_summary_dialog_confirm_action_removal, deviceToRemove.getDeviceName()));
        alertModel.setNegativeButton(new AlertButton(getString(R.string.activity_no), null));
        // Confirming removes every action for that device id from a rule copy and submits it.
        alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_yes), (dialog, which) -> {
            getView().startLoading();
            ArloRule tempRule = this.createTempRule();
            tempRule.removeDeviceActions(deviceToRemove.getDeviceId());
            submitRule(tempRule);
        }));
        getView().displayAlertDialog(alertModel);
    }
}
