/*
 * Builds the owner's "My Devices" settings list as a flat run of separator and entry rows. Each
 * displayable base station or bridge gets a separator, then its own row or camera row, then
 * indented child rows, each marked with an alert view when an update is available and the user may
 * apply it. onCreateView fills the shared items list before the adapter wraps it, and later
 * rebuilds refill that same list and notify the adapter. Data-model events and camera
 * notifications rebuild it on the UI thread, and row taps open a settings fragment chosen by the
 * row's item object type.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.lights.SettingsBridgeFragment;
import com.torvilor.android.settings.lights.SettingsLightFragment;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.tracker.BridgeInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.TreeSet;

public class SettingsMyDevicesFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, DataModelEventClassListener {
    public static final String TAG = SettingsMyDevicesFragment.class.getName();
    private EntryAdapter adapter;
    /**
     * Shared with the adapter by reference, so rebuilds mutate this list in place instead of
     * replacing it.
     */
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Keyed by device id, so a rebuild replaces the stored row for an existing camera rather than
     * adding a second entry for it.
     */
    private HashMap<String, EntryItem> mapCameras = new HashMap<>();
    private HashMap<String, EntryItem> mapBS = new HashMap<>();
    private HashMap<String, EntryItem> mapSirens = new HashMap<>();
    private ListView listView;

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, so data-model events
        // cannot trigger rebuilds while it is paused.
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("Settings_MyDevices");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The inherited layout includes an add-device button that this screen hides.
        v.findViewById(R.id.settings_devices_management_add_device_button).setVisibility(View.GONE);
        listView = (ListView) v.findViewById(R.id.listView_device_settings);
        // Must run before the adapter is created: the adapter is still null here, so
        // setupDevicesList fills items without notifying.
        setupDevicesList();
        adapter = new EntryAdapter(activity, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is supplied; the screen declares no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_device_settings, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_device_settings);
        if (view != null) {
            // Header texts are the back label, the title and null, which leaves no right-hand
            // command; a tap on the back label comes back through onTextCmdClick.
            String[] text = new String[]{getBackString(), getResources().getString(R.string.system_settings_left_pane_title_my_devices), null};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if (getBackString().equals(text)) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = adapter.getItem(position);
        // Separator rows fall through and do nothing when tapped.
        if (item.getType() == ITEM_TYPE.entryItem) {
            EntryItem entryItem = (EntryItem) item;
            // A null item object marks a base station without camera capability, as built in
            // addBaseStationWithCameras. Its id field carries the base station id, which is looked
            // up again to add model and interface version.
            if (entryItem.getItemObject() == null) {
                String bsID = entryItem.getId();
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.BASESTATION", bsID);

                BaseStation bs = DeviceUtils.getInstance().getBaseStation(bsID);
                args.putString("com.torvilor.android.MODEL_ID", bs.getModelId());
                args.putString("com.torvilor.android.INTERFACE_VERSION", bs.getInterfaceVersion());

                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceCapabilitiesFragment.class);
                activity.nextFragment(klassBundle);
            } else if (entryItem.getItemObject() instanceof CameraInfo) {
                CameraInfo camera = (CameraInfo) entryItem.getItemObject();
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                args.putString("com.torvilor.android.MODEL_ID", camera.getModelId());
                args.putString("com.torvilor.android.INTERFACE_VERSION", camera.getInterfaceVersion());

                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceCapabilitiesFragment.class);
                activity.nextFragment(klassBundle);
            } else if (entryItem.getItemObject() instanceof SirenInfo) {
                SirenInfo sirenInfo = (SirenInfo) entryItem.getItemObject();
                // A siren opens only when its parent base station is online and the siren is
                // ready; otherwise the tap is ignored.
                if (sirenInfo.getParentBasestation().isOnline() && sirenInfo.isReady()) {
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.SIREN", sirenInfo.getDeviceId());
                    SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsSirenFragment.class);
                    activity.nextFragment(klassBundle);
                }
            } else if (entryItem.getItemObject() instanceof LightInfo) {
                LightInfo lightInfo = (LightInfo) entryItem.getItemObject();

                Bundle args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", lightInfo.getDeviceId());
                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsLightFragment.class);
                activity.nextFragment(klassBundle);
            } else if (entryItem.getItemObject() instanceof BridgeInfo) {
                BridgeInfo bridgeInfo = (BridgeInfo) entryItem.getItemObject();

                Bundle args = new Bundle();
                args.putString("com.torvilor.android.BRIDGE", bridgeInfo.getDeviceId());
                args.putString("com.torvilor.android.MODEL_ID", bridgeInfo.getModelId());
                args.putString("com.torvilor.android.INTERFACE_VERSION", bridgeInfo.getInterfaceVersion());

                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsBridgeFragment.class);
                activity.nextFragment(klassBundle);
            }
        }
    }

    private void setupDevicesList() {
        // Cleared first so that every rebuild starts from an empty list and rows are not
        // duplicated.
        items.clear();
        // Only owned, provisioned or synced base stations and bridges pass the filter. They are
        // sorted by the devices' natural ordering before each adds its group.
        DeviceUtils.getInstance().getDeviceStream()
                .filter(SettingsMyDevicesFragment::shouldDisplayDevice)
                .sorted()
                .forEach(this::addDeviceToItemsList);
        // Null on the first call from onCreateView; on later rebuilds this refreshes the existing
        // ListView.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds base station with cameras or bridge with child devices into data list.
     * Otherwise just device.
     *
     * @param device ArloSmartDevice
     */
    final void addDeviceToItemsList(final ArloSmartDevice device) {
        // Every top-level device starts with a separator, which splits the list into one group per
        // device.
        items.add(new SeparatorItem());
        if (device instanceof BaseStation) {
            addBaseStationWithCameras((BaseStation) device);
        } else if (device instanceof BridgeInfo) {
            addBridgeWithChildDevices((BridgeInfo) device);
        } else {
            EntryItem item = new EntryItem(device.getDeviceName(), null);
            item.setDrawableId(device.getDrawableId());
            item.setItemObject(device);
            // An alert needs both an available update and permission to update; either alone
            // leaves the row plain.
            if (device.isUpdateAvailable() && device.getPermissions().canUpdateDevice()) {
                item.setView(getAlertView());
            }
            items.add(item);
        }
    }

    /**
     * Returns true for provisioned or synced base stations and bridges which User is OWNER.
     *
     * @param device ArloSmartDevice
     * @return true if should be displayed in the list
     */
    public static boolean shouldDisplayDevice(final ArloSmartDevice device) {
        // For example, a synced base station owned by the user returns true, the same base station
        // with a non-owner role returns false, and an owned provisioned camera returns false
        // because it is neither a base station nor a bridge.
        return (device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || device.getState() == ArloSmartDevice.DEVICE_STATE.synced)
                && device.getUserRole() == USER_ROLE.OWNER
                && (device instanceof BaseStation || device instanceof BridgeInfo);
    }

    /**
     * Adds base station with child devices: camera or sirens.
     *
     * @param baseStation BaseStation
     */
    private void addBaseStationWithCameras(final BaseStation baseStation) {
        Log.d(TAG_LOG, "APD - BS Device Type: " + baseStation.getDeviceType().toString());
        DeviceCapabilities capabilities = baseStation.getDeviceCapabilities();
        // With camera capability, no base station row is added. Only the first camera whose parent
        // id matches is shown, and tapping it opens camera capabilities.
        if (capabilities != null && capabilities.hasResourceType(DeviceCapabilities.ResourceType.Camera)) {
            CameraInfo cameraInfo = DeviceUtils.getInstance().getDeviceStream()
                    .select(CameraInfo.class)
                    .filter(camera -> camera.getParentId().equals(baseStation.getDeviceId()))
                    .findFirst()
                    .orElse(null);
            if (cameraInfo != null) {
                EntryItem arloItem = new EntryItem(cameraInfo.getDeviceName(), null);
                arloItem.setDrawableId(cameraInfo.getDrawableId());
                arloItem.setItemObject(cameraInfo);
                // The alert shows if either the camera or its parent base station has an update
                // the user may apply.
                if ((cameraInfo.isUpdateAvailable() && cameraInfo.getPermissions().canUpdateDevice()) || (cameraInfo.getParentBasestation() != null && cameraInfo.getParentBasestation().isUpdateAvailable() && cameraInfo.getParentBasestation().getPermissions().canUpdateDevice())) {
                    arloItem.setView(getAlertView());
                }
                items.add(arloItem);
                mapCameras.put(cameraInfo.getDeviceId(), arloItem);
            }
        } else {
            EntryItem bsItem = new EntryItem(baseStation.getDeviceName(), null);
            // A null object is how onItemClick recognises a plain base station row, and setId
            // supplies the id it needs.
            bsItem.setItemObject(null);
            bsItem.setId(baseStation.getDeviceId());
            int bsDrawableId = baseStation.getDrawableId();
            // Zero is treated as no icon, so the drawable is set only for non-zero ids.
            if (bsDrawableId != 0) {
                bsItem.setDrawableId(bsDrawableId);
            }
            if (baseStation.isUpdateAvailable() && baseStation.getPermissions().canUpdateDevice()) {
                bsItem.setView(getAlertView());
            }
            items.add(bsItem);
            mapBS.put(baseStation.getDeviceId(), bsItem);

            // Only the first provisioned siren with this parent is listed; any further sirens are
            // skipped.
            SirenInfo sirenInfo = DeviceUtils.getInstance().getDeviceStream()
                    .select(SirenInfo.class)
                    .filter(siren -> siren.getParentId().equals(baseStation.getDeviceId())
                            && siren.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                    .findFirst()
                    .orElse(null);
            if (sirenInfo != null) {
                EntryItem sirenItem = new EntryItem(sirenInfo.getDeviceName(), null);
                // The siren row shows the parent base station's icon as its main drawable and the
                // siren's own icon as the side drawable.
                if (sirenInfo.getParentBasestation() != null && sirenInfo.getParentBasestation().getDrawableId() != 0) {
                    sirenItem.setDrawableId(sirenInfo.getParentBasestation().getDrawableId());
                }
                sirenItem.setSideDrawableId(sirenInfo.getDrawableId());
                sirenItem.setItemObject(sirenInfo);
                // Padding indents child rows under their base station row.
                sirenItem.setPaddingEnabled(true);
                items.add(sirenItem);
                mapSirens.put(sirenInfo.getDeviceId(), sirenItem);
            }

            // Cameras in the removed or deactivated state are left out, and the rest are listed in
            // sorted order.
            DeviceUtils.getInstance().getDeviceStream()
                    .select(CameraInfo.class)
                    .filter(camera -> camera.getParentId().equals(baseStation.getDeviceId())
                            && camera.getState() != ArloSmartDevice.DEVICE_STATE.removed
                            && camera.getState() != ArloSmartDevice.DEVICE_STATE.deactivated)
                    .sorted()
                    .forEach(camera -> {
                        EntryItem cameraItem = new EntryItem(camera.getDeviceName(), null);
                        cameraItem.setItemObject(camera);
                        int drawableId = camera.getDrawableId();
                        if (drawableId != 0) {
                            cameraItem.setDrawableId(drawableId);
                        }
                        cameraItem.setPaddingEnabled(true);
                        // The map holds the same row object, so the alert view set just after is
                        // also visible through mapCameras.
                        mapCameras.put(camera.getDeviceId(), cameraItem);
                        if (camera.isUpdateAvailable() && camera.getPermissions().canUpdateDevice()) {
                            cameraItem.setView(getAlertView());
                        }
                        items.add(cameraItem);
                    });
        }
    }

    /**
     * Adds bridge with connected child devices.
     *
     * @param bridgeInfo Bridge info
     */
    private void addBridgeWithChildDevices(final BridgeInfo bridgeInfo) {
        EntryItem bridgeItem = new EntryItem(bridgeInfo.getDeviceName(), null);
        bridgeItem.setItemObject(bridgeInfo);
        bridgeItem.setId(bridgeInfo.getDeviceId());
        int bridgeDrawableId = bridgeInfo.getDrawableId();
        if (bridgeDrawableId != 0) {
            bridgeItem.setDrawableId(bridgeDrawableId);
        }
        if (bridgeInfo.isUpdateAvailable() && bridgeInfo.getPermissions().canUpdateDevice()) {
            bridgeItem.setView(getAlertView());
        }
        items.add(bridgeItem);

        // Provisioned children of the bridge come back in a TreeSet, so they are iterated in the
        // set's sorted order.
        TreeSet<ArloSmartDevice> childDevices = DeviceUtils.getInstance().getProvisionedDevicesByParentId(bridgeInfo.getDeviceId(), ArloSmartDevice.class);
        for (ArloSmartDevice smartDevice : childDevices) {
            EntryItem deviceItem = new EntryItem(smartDevice.getDeviceName(), null);
            deviceItem.setItemObject(smartDevice);
            int drawableId = smartDevice.getDrawableId();
            if (drawableId != 0) {
                deviceItem.setDrawableId(drawableId);
            }
            deviceItem.setPaddingEnabled(true);
            if (smartDevice.isUpdateAvailable() && smartDevice.getPermissions().canUpdateDevice()) {
                deviceItem.setView(getAlertView());
            }
            items.add(deviceItem);
        }
    }

    @Override
    public void handleDataModelChange(EventObject e) {
        // Before onCreateView the adapter is null and there is no list to refresh, so events are
        // ignored.
        if (adapter != null && activity != null) {
            // runOnUiThread keeps the list rebuild and adapter notification on the UI thread,
            // whichever thread delivered the event.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupDevicesList();
                }
            });
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {
        super.onNotification(notification);
        if (adapter != null && activity != null) {
            // Only notifications about the cameras resource rebuild the list; other resource types
            // just get the base handling.
            if (notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupDevicesList();
                    }
                });
            }
        }
    }
}
