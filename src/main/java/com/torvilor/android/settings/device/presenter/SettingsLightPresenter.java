/*
 * Builds the settings screen for a light. The screen has a status line, a General section
 * (battery, connected-to, device info, utilities, dusk-to-dawn) and a remove button. Items are
 * built only when capabilities are known, the light is provisioned and its connection is
 * available; otherwise the list is empty and getStatus explains why. Removal goes through a yes/no
 * confirmation, then HttpApi, a device-list reload and navigation to the device list.
 * Notifications about this light or its parent gateway trigger a refresh through the view's post.
 */
package com.torvilor.android.settings.device.presenter;

import android.graphics.Color;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.device.itemcreator.SettingsLightItemCreator;
import com.torvilor.android.settings.device.router.SettingsLightRouter;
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

public class SettingsLightPresenter extends SettingsDeviceCapabilitiesPresenter<LightInfo> {
    private static final String TAG = SettingsLightPresenter.class.getSimpleName();
    /**
     * Entry fields let onItemClick match clicks; each stays null until its condition first holds
     * in createItems.
     */
    private EntryItem mItemDuskToDawn;
    private EntryItem mItemDeviceInfo;
    private EntryItem mItemDeviceUtilities;

    /**
     * Created in bind because it needs the view's navigator.
     */
    private SettingsLightRouter mRouter;
    private SettingsLightItemCreator mItemCreator;

    public SettingsLightPresenter(LightInfo device) {
        super(device);
        mItemCreator = new SettingsLightItemCreator(device);
    }

    @Override
    public void bind(SettingsDeviceCapabilitiesView view) {
        super.bind(view);
        mRouter = new SettingsLightRouter(view.getNavigator(), getDevice());
    }

    @Override
    protected String getStatus() {
        // The parent may be null and is checked before use; it is cast to a gateway to read its
        // online state.
        final GatewayArloSmartDevice gateway = (GatewayArloSmartDevice) getDevice().getParent();
        // The first matching branch wins: connecting or no capabilities gives "getting status",
        // unavailable or offline gateway gives "offline", then an update in progress; for example,
        // null capabilities with an unavailable light still shows "getting status".
        if (getDevice().getConnectionState() == ConnectionState.connecting ||
                getCapabilities() == null) {
            return getString(R.string.status_label_getting_status);
        } else if (getDevice().getConnectionState() == ConnectionState.unavailable ||
                (gateway != null && !gateway.isOnline())) {
            return getString(R.string.status_label_offline);
        } else if (getDevice().isUpdateInProgress()) {
            return getString(R.string.app_tv_cam_state_fw_update_in_progress);
        }
        return null;
    }

    @Override
    protected List<Item> createItems() {
        List<Item> items = new ArrayList<>();
        // When any of these three conditions fails, the list is empty, and the base bind builds it
        // again on the next bind.
        if (getCapabilities() != null
                && getDevice().getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                && getDevice().getConnectionState() == ConnectionState.available) {

            SectionItem sectionItem = new SectionItem(getString(R.string.cw_general).toUpperCase());
            sectionItem.setBackgroundColor(Color.WHITE);
            items.add(sectionItem);

            // Battery needs the capability, the permission and a known power state; its row view
            // comes from the bound view.
            if (getCapabilities().hasBattery() && getPermissions().canSeeBattery() && getDevice().getPowerState() != null) {
                EntryItem batteryItem = new EntryItem(getString(R.string.system_settings_camera_label_battery), null);
                batteryItem.setView(getView().createViewForBatteryItem(getDevice().getPowerState()));
                items.add(batteryItem);
            }

            if (getDevice().getParent() != null) {
                // The connected-to entry is not stored in a field, so clicking it does nothing.
                items.add(mItemCreator.createConnectedToItem());
            }

            if (getPermissions().canSeeDeviceInfo()) {
                mItemDeviceInfo = mItemCreator.createDeviceInfoItem(getView().getAlertView());
                items.add(mItemDeviceInfo);
            }

            if (SettingsDeviceUtilitiesFragment.shouldDisplay(getDevice())) {
                mItemDeviceUtilities = mItemCreator.createDeviceUtilitiesItem();
                items.add(mItemDeviceUtilities);
            }

            // Dusk-to-dawn needs the permission and both the light setting and the ALS sensitivity
            // capability.
            if (getPermissions().canChangeDuskToDawn() &&
                    getCapabilities().getLightSetting() != null
                    && getCapabilities().getLightAlsSensitivity() != null) {
                mItemDuskToDawn = mItemCreator.createDuskToDawnItem();
                items.add(mItemDuskToDawn);
            }
        }
        return items;
    }


    @Override
    protected List<ButtonModel> createButtons() {
        List<ButtonModel> buttons = new ArrayList<>();
        // Remove depends only on permission, so it appears even when the item list is empty.
        if (getPermissions().canRemove()) {
            buttons.add(new ButtonModel(getString(R.string.system_settings_device_button_title_remove_device), true, this::removeLight));
        }
        return buttons;
    }

    private void removeLight() {
        final AlertModel alertModel = new AlertModel();
        alertModel.setMessage(getString(R.string.gen_prompt_remove_device));
        alertModel.setNegativeButton(new AlertButton(getString(R.string.activity_no), null));
        alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_yes), (dialogInterface, i) -> {
            getView().startLoading();
            // On yes, loading starts and the removal request passes the application singleton
            // itself as the context.
            HttpApi.getInstance().removeSmartDevice(AppSingleton.getInstance(), getDevice(), (success, errorCode, errorMessage) -> {
                try {
                    if (success) {
                        AppSingleton.getInstance().setDevicesChanged(true);
                        // After the reload completes: stop loading, fire DEVICES_ADDED if the
                        // changed flag is still set, then leave for the device list.
                        DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), (succ, errCode, errMsg) -> {
                            getView().stopLoading();
                            if (AppSingleton.getInstance().isDevicesChanged()) {
                                // notify that new list of devices is available
                                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
                            }
                            mRouter.toDevices();
                        });
                        // Automation rules for this device id are removed right after the reload
                        // is requested, without waiting for its result.
                        ArloAutomationConfig.getInstance().removeRulesForDeviceId(getDevice().getDeviceId());

                    } else {
                        getView().stopLoading();
                        // A failed removal is reported through displayError, not an alert dialog.
                        getView().displayError(getString(R.string.device_error_not_removed));
                    }
                } catch (Throwable t) {
                    // Stops loading if the callback throws; the message is logged only when
                    // non-null.
                    getView().stopLoading();
                    Log.e(TAG, "Error in Remove Light Finish");
                    if (t.getMessage() != null) {
                        Log.e(TAG, t.getMessage());
                    }
                }
            });
        }));
        getView().displayAlertDialog(alertModel);
    }

    @Override
    public void onItemClick(Item item) {
        // Items that match no stored entry, such as section headers or battery, are ignored.
        if (item.equals(mItemDeviceInfo)) {
            mRouter.toDeviceInfo();
        } else if (item.equals(mItemDeviceUtilities)) {
            mRouter.toDeviceUtilities();
        } else if (item.equals(mItemDuskToDawn)) {
            mRouter.toDuskToDawnSensor();
        }
    }

    @Override
    public void onNotification(DeviceNotification n) {
        // A match on either the notification's smart device or its unique id refreshes this
        // screen.
        if ((n.getSmartDevice() != null && n.getSmartDevice().getUniqueId().equals(getDevice().getUniqueId())) ||
                (n.getUniqueId() != null && n.getUniqueId().equals(getDevice().getUniqueId()))) {
            getView().post(this::refresh);
        } else if (n.getGatewayDevice() != null && n.getGatewayDevice().getDeviceId().equals
                (getDevice().getParentId())) {
            getView().post(this::refresh);
        }
    }
}
