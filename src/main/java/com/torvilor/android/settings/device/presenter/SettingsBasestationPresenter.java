/*
 * Drives the base station settings screen. It builds the rows and action buttons from the device's
 * capabilities, the user's permissions and the connectivity status, sends taps to other screens,
 * and refreshes when notifications or data-model events for this device arrive. The item creator
 * is made in the constructor, but the router needs the view's navigator and is only made in bind.
 * So bind must run before any tap, button or notification that navigates. Tappable rows are kept
 * in fields by createItems so onItemClick can tell which one was tapped.
 */
package com.torvilor.android.settings.device.presenter;

import android.app.ActivityManager;
import android.graphics.Color;
import android.text.TextUtils;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.device.itemcreator.SettingsBasestationItemCreator;
import com.torvilor.android.settings.device.router.SettingsBasestationRouter;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesView;
import com.torvilor.android.settings.deviceutilities.SettingsDeviceUtilitiesFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.ArrayList;
import java.util.List;

public class SettingsBasestationPresenter extends SettingsDeviceCapabilitiesPresenter<BaseStation>
{
    /**
     * These fields hold the rows from createItems for matching in onItemClick. A field is only
     * reassigned when its row is built, so it can still hold the object from an earlier build.
     */
    private EntryItem mItemTimeZone;
    private EntryItem mItemFlicker;
    private EntryItem mItemDeviceUtilities;
    private EntryItem mItemDeviceInfo;
    private EntryItem mItemUsbStorage;
    private EntryItem mItemSdCardStorage;
    private SettingsBasestationItemCreator mItemCreator;
    /**
     * Null until bind runs.
     */
    private SettingsBasestationRouter mRouter;

    public SettingsBasestationPresenter(BaseStation device)
    {
        super(device);
        mItemCreator = new SettingsBasestationItemCreator(device);
    }

    @Override
    public void bind(SettingsDeviceCapabilitiesView view)
    {
        super.bind(view);
        mRouter = new SettingsBasestationRouter(view.getNavigator(), getDevice());
    }

    @Override
    protected String getStatus()
    {
        // Only unknown and offline produce status text; online, and any other status, return null.
        switch (getDevice().getConnectivityStatus())
        {
            case unknown:
                return getString(R.string.status_label_getting_status);
            case offline:
                return getString(R.string.status_label_offline);
        }
        return null;
    }

    @Override
    protected List<Item> createItems()
    {
        List<Item> items = new ArrayList<>();
        // With no capabilities loaded, the screen gets an empty list, not even the General header.
        if(getCapabilities() == null)
        {
            return items;
        }
        SectionItem generalSectionItem = new SectionItem(getString(R.string.cw_general).toUpperCase());
        generalSectionItem.setBackgroundColor(Color.WHITE);
        items.add(generalSectionItem);

        // The time zone row needs all three: online status, the Olson time zone capability, and
        // permission to change it.
        if (isOnline()
                && getCapabilities().hasOlsonTimeZone()
                && getPermissions().canChangeTimezone())
        {
            mItemTimeZone = mItemCreator.createTimeZoneItem();
            items.add(mItemTimeZone);
        }

        if (isOnline()
                && getCapabilities().hasFlicker()
                && getPermissions().canAdjustFlicker())
        {
            // The creator returns null when the device reports no flicker version, so the row is
            // only added when one was built.
            mItemFlicker = mItemCreator.createFlickerItem();
            if(mItemFlicker != null)
            {
                items.add(mItemFlicker);
            }
        }

        if (getPermissions().canSeeDeviceInfo())
        {
            mItemDeviceInfo = mItemCreator.createDeviceInfoItem(getView().getAlertView());
            // The creator already attaches the alert under its own rules. This line also attaches
            // it when an update is available and the user may update, even if manual updates are
            // not allowed. For example, with update available true, manual allowed false and
            // canUpdateDevice true, only this line sets the alert.
            if (getDevice().isUpdateAvailable() && getPermissions().canUpdateDevice())
            {
                mItemDeviceInfo.setView(getView().getAlertView());
            }
            items.add(mItemDeviceInfo);
        }

        if (isOnline() && SettingsDeviceUtilitiesFragment.shouldDisplay(getDevice()))
        {
            mItemDeviceUtilities = mItemCreator.createDeviceUtilitiesItem();
            items.add(mItemDeviceUtilities);
        }

        // The connected-devices section is built only while the base station is online.
        if (isOnline())
        {
            items.add(new SeparatorItem());
            SectionItem connectedDevicesSectionItem = new SectionItem(getString(R.string.cw_connected_device).toUpperCase());
            connectedDevicesSectionItem.setBackgroundColor(Color.WHITE);
            items.add(connectedDevicesSectionItem);

            // synced or provisioned non-siren devices attached to this base station
            List<ArloSmartDevice> devices =
                    DeviceUtils.getInstance().getDeviceStream()
                            .select(ArloSmartDevice.class)
                            .filter(device -> !(device instanceof SirenInfo) &&
                                    device.getParent() != null && device.getParent().getUniqueId().equals(getDevice().getUniqueId()) &&
                                    (device.getState() == ArloSmartDevice.DEVICE_STATE.synced || device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                            )
                            .toList();

            // These device rows are not stored in fields, so onItemClick matches none of them and
            // a tap does nothing. An empty result gives a single "no devices found" row instead.
            if (devices.size() > 0)
            {
                for (ArloSmartDevice device : devices)
                {
                    items.add(new EntryItem(device.getDeviceName(), null));
                }
            }
            else
            {
                items.add(new EntryItem(getString(R.string.error_no_devices_found).toUpperCase(), null));
            }
        }

        // If both USB and SD capabilities are present, two storage sections with the same header
        // are added, one after the other.
        if (isOnline() && getCapabilities().hasUSBStorage() && getPermissions().canChangeStorage())
        {
            items.add(new SeparatorItem());
            SectionItem storageSectionItem = new SectionItem(getString(R.string.prefs_label_storage_title).toUpperCase());
            storageSectionItem.setBackgroundColor(Color.WHITE);
            items.add(storageSectionItem);
            mItemUsbStorage = mItemCreator.createUsbStorageItem();
            items.add(mItemUsbStorage);
        }

        if (isOnline() && getCapabilities().hasSDCardStorage() && getPermissions().canChangeStorage())
        {
            items.add(new SeparatorItem());
            SectionItem storageSectionItem = new SectionItem(getString(R.string.prefs_label_storage_title).toUpperCase());
            storageSectionItem.setBackgroundColor(Color.WHITE);
            items.add(storageSectionItem);
            mItemSdCardStorage = mItemCreator.createSdStorageItem();
            items.add(mItemSdCardStorage);
        }

        return items;
    }

    private boolean isOnline()
    {
        // Uses this presenter's connectivity enum, so unknown counts as not online. The restart
        // check below uses the device's own isOnline instead.
        return getDevice().getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online;
    }

    @Override
    protected List<SettingsDeviceCapabilitiesView.ButtonModel> createButtons()
    {
        List<SettingsDeviceCapabilitiesView.ButtonModel> buttons = new ArrayList<>();
        if (getPermissions().canRemove())
        {
            buttons.add(new SettingsDeviceCapabilitiesView.ButtonModel(getString(R.string.system_settings_device_button_title_remove_device),
                    true, this::removeBaseStation));
        }

        // Restart is offered only for a device that is not deactivated, is online and that the
        // user may restart. While the device is busy the button is shown but passed false.
        if (getDevice().getState() != ArloSmartDevice.DEVICE_STATE.deactivated && getDevice().isOnline() && getPermissions().canRestart())
        {
            buttons.add(new SettingsDeviceCapabilitiesView.ButtonModel(getString(R.string.system_settings_device_button_title_restart),
                    !getDevice().isBusy(), this::restartBaseStation));
        }
        return buttons;
    }

    /**
     * Flow: a confirmation dialog, then on confirm a remove request with a loading state. On
     * success the app does local cleanup and shows a final alert, whose button refetches devices
     * and navigates back to the device list.
     */
    private void removeBaseStation()
    {
        AlertModel alertModel = new AlertModel();
        alertModel.setMessage(String.format(getString(R.string.base_station_settings_confirm_deactivate), getDevice().getDeviceName()));
        alertModel.setNegativeButton(new AlertButton(null, null));
        alertModel.setPositiveButton(new AlertButton(null, (dialog, which) ->
        {
            getView().startLoading();
            HttpApi.getInstance().removeBasestation(AppSingleton.getInstance().getApplicationContext(), getDevice(), ((success, errorCode, errorDescription) ->
            {
                getView().stopLoading();
                if (!success)
                {
                    // A failed removal only ends the loading state; no error is shown and the
                    // device is left unchanged.
                    return;
                }
                // After the server confirms removal, the device is marked removed locally and its
                // certificates, automation rules and automation location are dropped. The
                // automation configuration is then fetched again.
                getDevice().setState(ArloSmartDevice.DEVICE_STATE.removed);
                SecurityUtils.getInstance().removeCertificates(getDevice().getUniqueId());
                ArloAutomationConfig.getInstance().removeRulesForDeviceId(getDevice().getDeviceId());
                ArloAutomationConfig.getInstance().removeLocation(getDevice().getUniqueId());
                ArloAutomationConfig.fetchArloAutomationConfiguration();
                AlertModel alert = new AlertModel();
                // The alert cannot be dismissed by back or an outside touch, so the only way out
                // is the button that navigates away from this removed device.
                alert.setCancelable(false);
                alert.setCancelableOnTouchOutside(false);
                alert.setMessage(getString(R.string.base_station_settings_message_successfully_deactivated));
                alert.setPositiveButton(new AlertButton(null, (dialog12, which12) ->
                {
                    DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), (_success, _errorCode, _errorDescription) ->
                    {
                        if (AppSingleton.getInstance().isDevicesChanged())
                        {
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
                        }
                    });
                    // Navigation is started right after the device fetch is requested, not from
                    // inside its callback.
                    mRouter.toDevices();
                }));
                getView().displayAlertDialog(alert);
            }));
        }));
        getView().displayAlertDialog(alertModel);
    }

    private void restartBaseStation()
    {
        // The analytics event is sent before the monkey check, so automated exercise runs are
        // still counted.
        AppSingleton.getInstance().sendEventGA("DeviceSettings",
                "RestartDevice",
                null);
        // When the UI is being driven by the monkey test tool, no restart dialog is shown, so
        // automated runs cannot reboot the device.
        if (ActivityManager.isUserAMonkey())
        {
            return;
        }

        AlertModel alertModel = new AlertModel();
        alertModel.setMessage(String.format(getString(R.string.base_station_settings_confirm_restart), getDevice().getDeviceName()));
        alertModel.setNegativeButton(new AlertButton(null, null));
        alertModel.setPositiveButton(new AlertButton(null, (dialog, which) ->
        {
            getView().startLoading();
            HttpApi.getInstance().rebootBS(AppSingleton.getInstance().getApplicationContext(), getDevice(), new SimpleAsyncSSEResponseProcessor()
            {
                @Override
                public void onHttpFinished(boolean success, int errorCode, String errorDescription)
                {
                    // On success nothing more happens here. Leaving the screen after a reboot is
                    // handled in onNotification when a REBOOT notification for this device
                    // arrives.
                    getView().stopLoading();
                    if (!success)
                    {
                        getView().displayError(errorDescription);
                    }
                }
            });
        }));
        getView().displayAlertDialog(alertModel);
    }

    @Override
    public void onItemClick(Item item)
    {
        // The fields can be null for rows never built. equals is called on the tapped item, so a
        // null field simply fails to match.
        if (item.equals(mItemTimeZone))
        {
            mRouter.toTimeZone();
        }
        else if (item.equals(mItemFlicker))
        {
            mRouter.toFlicker();
        }
        else if (item.equals(mItemDeviceInfo))
        {
            mRouter.toDeviceInfo();
        }
        else if (item.equals(mItemDeviceUtilities))
        {
            mRouter.toDeviceUtilities();
        }
        else if (item.equals(mItemUsbStorage))
        {
            mRouter.toUsbStorageSettings();
        }
        else if (item.equals(mItemSdCardStorage))
        {
            mRouter.toSdCardStorageSettings();
        }
    }

    @Override
    public void onNotification(DeviceNotification notification)
    {
        // A notification counts as this base station's when its gateway device has this device ID,
        // its smart device has this device ID, or its smart device's parent ID is this device ID.
        if ((notification.getGatewayDevice() != null && notification.getGatewayDevice().getDeviceId().equals(getDevice().getDeviceId())) ||
                (notification.getSmartDevice() != null && (notification.getSmartDevice().getDeviceId().equals(getDevice().getDeviceId()) || (notification.getSmartDevice().getParentId() != null && notification.getSmartDevice().getParentId().equals(getDevice().getDeviceId())))))
        {
            if (notification.getAction() == IBSNotification.ACTION.REBOOT)
            {
                // An empty error message is taken as a successful reboot: the device is marked
                // offline and the screen returns to the device list.
                if (TextUtils.isEmpty(notification.getErrorMessage()))
                {
                    getDevice().setOnline(false);
                    mRouter.toDevices();
                }
                else
                {
                    getView().displayError(notification.getErrorMessage());
                }
            }
            else
            {
                // Any other action for this device rebuilds the screen, posted through the view
                // rather than run directly in this callback.
                getView().post(this::refresh);
            }
        }
    }

    @Override
    public void onDataModelChange(DataModelEventClass dmec)
    {
        // Only base-station change events that carry this device's ID trigger a refresh; events
        // with a null ID are ignored.
        if (dmec.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE
                && dmec.getDeviceID() != null
                && dmec.getDeviceID().equals(getDevice().getDeviceId()))
        {
            getView().post(this::refresh);
        }
    }
}
