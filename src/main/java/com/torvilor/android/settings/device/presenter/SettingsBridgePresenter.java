/*
 * Builds the settings screen for a bridge. The screen has a status line, a list of entries (time
 * zone, Wi-Fi, flicker, device info, utilities, then the names of provisioned devices whose parent
 * is this bridge) and restart and remove buttons, each shown only when permissions, online state
 * and update state allow. The base presenter calls getStatus, createItems and createButtons on
 * bind and on each refresh. The entries created here are kept in fields so onItemClick can match a
 * clicked item and hand navigation to the router built in bind. Restart and remove each ask for
 * yes/no confirmation, then call HttpApi; the callback stops the loading indicator and then
 * refreshes, navigates away or shows an error.
 */
package com.torvilor.android.settings.device.presenter;

import android.app.ActivityManager;
import android.graphics.Color;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.device.itemcreator.SettingsBridgeItemCreator;
import com.torvilor.android.settings.device.router.SettingsBridgeRouter;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesView;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesView.ButtonModel;
import com.torvilor.android.settings.deviceutilities.SettingsDeviceUtilitiesFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsBridgePresenter extends SettingsDeviceCapabilitiesPresenter<BridgeInfo> {
    /**
     * Package-private log tag, also used from the anonymous response processor in restartBridge.
     */
    static final String TAG = SettingsBridgePresenter.class.getSimpleName();
    /**
     * Each entry field holds the item from the latest createItems call whose condition held, so
     * onItemClick can compare against it; a field stays null while its item has never been built.
     */
    private EntryItem mItemTimeZone;
    private EntryItem mItemWifi;
    private EntryItem mItemFlicker;
    private EntryItem mItemDeviceInfo;
    private EntryItem mItemDeviceUtilities;
    /**
     * Needs the view's navigator, so it is created in bind; onItemClick and the removal callback
     * depend on bind having run first.
     */
    private SettingsBridgeRouter mRouter;
    /**
     * Created in the constructor because the base bind calls createItems, which uses it, before
     * this class's bind body runs.
     */
    private SettingsBridgeItemCreator mItemCreator;


    public SettingsBridgePresenter(BridgeInfo device) {
        super(device);
        mItemCreator = new SettingsBridgeItemCreator(device);
    }

    @Override
    public void bind(SettingsDeviceCapabilitiesView view) {
        super.bind(view);
        // Assigned after super.bind has already built the items; this is fine because createItems
        // never touches the router.
        mRouter = new SettingsBridgeRouter(view.getNavigator(), getDevice());
    }

    @Override
    protected String getStatus() {
        // A firmware update takes precedence over offline, so an updating offline bridge shows the
        // update label; null means no status text.
        if (getDevice().isDeviceUpdating()) {
            return getString(R.string.status_firmware_update_in_progress);
        }
        if (!isOnline()) {
            return getString(R.string.status_label_offline);
        } else {
            return null;
        }
    }

    @Override
    protected List<Item> createItems() {
        List<Item> items = new ArrayList<>();
        // Time zone is offered only when the bridge is online, not updating and the user may
        // change it.
        if (isOnline() && !getDevice().isDeviceUpdating() && getPermissions().canChangeTimezone()) {
            mItemTimeZone = mItemCreator.createTimeZoneItem();
            items.add(mItemTimeZone);
        }

        // The network section depends only on permission, so it also appears while the bridge is
        // offline.
        if (getPermissions().canSeeWiFiNetwork()) {
            items.add(new SeparatorItem());
            items.add(new SectionItem(getString(R.string.system_settings_device_settings_label_network).toUpperCase()));
            mItemWifi = mItemCreator.createWifiItem();
            items.add(mItemWifi);
        }

        // The Device header is always added, even when none of the three entries below qualify.
        items.add(new SeparatorItem());
        items.add(new SectionItem(getString(R.string.cw_Device).toUpperCase()));

        // Capabilities may still be null, so they are checked before hasFlicker; once they arrive,
        // the base onDeviceCapabilitiesReady refreshes and this runs again.
        if (isOnline() && getCapabilities() != null && getCapabilities().hasFlicker() && getPermissions().canAdjustFlicker()) {
            mItemFlicker = mItemCreator.createFlickerItem();
            items.add(mItemFlicker);
        }

        if (getPermissions().canSeeDeviceInfo()) {
            // Uses getView(), so it relies on the base class calling createItems only when a view
            // is bound.
            mItemDeviceInfo = mItemCreator.createDeviceInfoItem(getView().getAlertView());
            items.add(mItemDeviceInfo);
        }

        if (SettingsDeviceUtilitiesFragment.shouldDisplay(getDevice())) {
            mItemDeviceUtilities = mItemCreator.createDeviceUtilitiesItem();
            items.add(mItemDeviceUtilities);
        }

        items.add(new SeparatorItem());
        SectionItem sectionItem = new SectionItem(
                getString(R.string.cw_connected_device).toUpperCase());
        sectionItem.setBackgroundColor(Color.WHITE);

        items.add(sectionItem);
        // now add list of devices attached to the bridge
        Set<ArloSmartDevice> devices = DeviceUtils.getInstance().getProvisionedDevicesByParentId(getDevice().getDeviceId(),
                ArloSmartDevice.class);
        // Each child device becomes a plain entry that onItemClick does not match, so tapping it
        // does nothing; an empty set gives a single "no devices found" entry instead.
        if (devices.size() > 0) {
            Stream.of(devices)
                    .forEach(device -> {
                        EntryItem entryItem = new EntryItem(device.getDeviceName(), null);
                        items.add(entryItem);
                    });
        } else {
            EntryItem noDevicesItem = new EntryItem(getString(R.string.error_no_devices_found).toUpperCase(), null);
            items.add(noDevicesItem);
        }
        return items;
    }

    private boolean isOnline() {
        // Any connectivity status other than online counts as offline.
        return getDevice().getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online;
    }

    @Override
    protected List<ButtonModel> createButtons() {
        List<ButtonModel> buttons = new ArrayList<>();
        // Restart needs permission, an online bridge and no update in progress; remove needs only
        // permission, so an offline bridge can still be removed.
        if (getPermissions().canRestart() && isOnline() && !getDevice().isDeviceUpdating()) {
            buttons.add(new ButtonModel(getString(R.string.system_settings_device_button_title_restart), true, this::restartBridge));
        }
        if (getPermissions().canRemove()) {
            buttons.add(new ButtonModel(getString(R.string.system_settings_device_button_title_remove_device), true, this::removeBridge));
        }
        return buttons;
    }

    private void removeBridge() {
        final AlertModel alertModel = new AlertModel();
        alertModel.setMessage(getString(R.string.gen_prompt_remove_device));
        alertModel.setNegativeButton(new AlertButton(getString(R.string.activity_no), null));
        // On yes: start loading, then ask the server to remove the device; the loading indicator
        // stays on through the follow-up device reload on success.
        alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_yes), (dialogInterface, i) -> {
            getView().startLoading();
            HttpApi.getInstance().removeSmartDevice(AppSingleton
                    .getInstance().getApplicationContext(), getDevice(), (success, errorCode, errorMessage) -> {
                try {
                    if (success) {
                        // On success, the automation location keyed by the bridge's unique id is
                        // dropped and the devices-changed flag is set before the device list is
                        // fetched again.
                        ArloAutomationConfig.getInstance().removeLocation(getDevice().getUniqueId());
                        AppSingleton.getInstance().setDevicesChanged(true);
                        // after successful device removal, get all devices by calling getDevices
                        DeviceUtils.getInstance().callGetDevices(AppSingleton
                                        .getInstance(),
                                (succ, errCode, errMsg) -> {
                                    getView().stopLoading();
                                    // The flag is read again after the reload, and DEVICES_ADDED
                                    // fires only if it is still set; navigation to the device list
                                    // happens either way.
                                    if (AppSingleton.getInstance().isDevicesChanged()) {
                                        // notify that new list of devices is available
                                        VuezoneModel.
                                                TriggerDataModelEvent(DataModelEventClass.ChangeType.
                                                        DEVICES_ADDED);
                                    }
                                    mRouter.toDevices();
                                });
                    } else {
                        getView().stopLoading();
                        final AlertModel errorAlertModel = new AlertModel();
                        errorAlertModel.setMessage(getString(R.string.bridge_error_not_removed));
                        // The error alert has a single positive button with no label and no
                        // action.
                        errorAlertModel.setPositiveButton(new AlertButton(null, null));
                        getView().displayAlertDialog(errorAlertModel);
                    }
                } catch (Throwable t) {
                    // Stops loading so the indicator is not left running when the callback throws;
                    // the message is logged only when non-null.
                    getView().stopLoading();
                    Log.e(TAG, "Error in removeBridge");
                    if (t.getMessage() != null) {
                        Log.e(TAG, t.getMessage());
                    }

                }
            });
        }));
        getView().displayAlertDialog(alertModel);
    }

    private void restartBridge() {
        // The analytics event is sent before the monkey check, so the press is recorded even under
        // automated UI testing.
        AppSingleton.getInstance().sendEventGA("DeviceSettings", "RestartDevice", null);

        // Under the UI exerciser monkey, no confirmation dialog is shown and the reboot is never
        // requested.
        if (ActivityManager.isUserAMonkey()) {
            return;
        }
        final AlertModel alertModel = new AlertModel();
        // Inserts the bridge's name into the confirmation text.
        alertModel.setMessage(String.format(getString(R.string.base_station_settings_confirm_restart), getDevice().getDeviceName()));
        alertModel.setNegativeButton(new AlertButton(getString(R.string.activity_no), null));
        alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_yes), (dialogInterface, i) -> {
            getView().startLoading();
            HttpApi.getInstance().rebootBS(AppSingleton.getInstance().getApplicationContext(), getDevice(), new SimpleAsyncSSEResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bRet, int errorCode, String error) {
                    getView().stopLoading();
                    Log.d(SettingsBridgePresenter.TAG, "Reboot call result: " + bRet);
                    if (bRet) {
                        // After a successful reboot request, the device is marked offline and the
                        // whole screen is rebuilt through refresh.
                        getDevice().setOnline(false);
                        refresh();
                    } else {
                        // On failure, the server's error text is shown and the error id and
                        // message are logged.
                        getView().displayError(error);
                        Log.e(SettingsBridgePresenter.TAG, "Bridge reboot failed. Error ID:" + errorCode + " Error message:" + error);
                    }
                }
            });
        }));
        getView().displayAlertDialog(alertModel);
    }

    @Override
    public void onItemClick(Item item) {

        // Each clicked item is compared with the stored entries; headers, separators and
        // child-device entries match none and are ignored.
        if (item.equals(mItemTimeZone)) {
            mRouter.toTimeZone();
        } else if (item.equals(mItemWifi)) {
            mRouter.toWifiSettings();
        } else if (item.equals(mItemFlicker)) {
            mRouter.toFlicker();
        } else if (item.equals(mItemDeviceInfo)) {
            mRouter.toDeviceInfo();
        } else if (item.equals(mItemDeviceUtilities)) {
            mRouter.toDeviceUtilities();
        }
    }

    @Override
    public void onNotification(DeviceNotification n) {
        // The gateway and its id are null-checked before comparing; on a match, refresh is handed
        // to the view's post instead of being called directly.
        if (n.getGatewayDevice() != null && n.getGatewayDevice().getDeviceId() != null && n.getGatewayDevice().getDeviceId().equals(getDevice().getDeviceId())) {
            getView().post(this::refresh);
        }
    }
}
