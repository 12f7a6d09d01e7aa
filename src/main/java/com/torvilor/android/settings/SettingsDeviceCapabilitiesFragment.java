/*
 * Shows and edits the settings of one camera or one base station. onCreateView resolves the device
 * from the fragment arguments and wires the action buttons. refresh() then rebuilds the row list
 * from the model's DeviceCapabilities, the device permissions and the live connection state. Taps
 * reach onItemClick, which mostly matches the tapped row against row fields kept from the last
 * refresh (or against its title) and opens a follow-up fragment or activity; switches go to
 * onSwitchClick. Server events arrive through onNotification and handleDataModelChange and post a
 * refresh to the UI thread. Requests go through HttpApi with response processors defined here; LTE
 * edits are staged in mCachedSettings and sent as one JSON object.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.CustomQRCodeActivity;
import com.torvilor.android.activity.LauncherActivity;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.communication.local.DeviceMessaging;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.permissions.DevicePermissions;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupWiFiPassword;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppModeManager;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.ConfirmationDialog;
import com.torvilor.android.widget.ConfirmationDialogCallback;
import com.torvilor.android.widget.QuickStreamDialog;
import com.torvilor.android.widget.QuickStreamDialogCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for row taps, switch taps, server notifications, time-zone list
 * parsing and data-model changes, so every one of these callbacks reads and writes the same fields
 * below. Several of those callbacks can run while a refresh is pending, which is why most of them
 * end by posting refresh() instead of editing rows directly.
 */
public class SettingsDeviceCapabilitiesFragment extends SetupBaseFragment implements ISwitchClicked, INotificationListener, AdapterView.OnItemClickListener, NetgearTimeZone.OnNetgearTimeZonesParsed, DataModelEventClassListener {

    /**
     * Static, so the value is shared by all instances of this fragment rather than owned by one. A
     * non-null value means a request is outstanding; the response processors set it back to null,
     * and onDetach cancels and clears it.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getUSBStoragePolicyTask = null;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getUSBStorageInfoTask = null;
    /**
     * The restart confirmation checks this for null before it sends a reboot, so a second
     * confirmation while a reboot request is outstanding does nothing. bsResponseProcessorReboot
     * clears it when the HTTP call finishes.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> rebootBSTask = null;

    /**
     * The screen is opened for a camera, a base station, or both, depending on which argument keys
     * are present. Most code below branches on which of these two is non-null. A camera screen
     * reads most of its network, storage and time-zone data from the camera's parent base station.
     */
    private CameraInfo camera = null;
    private BaseStation basestation = null;

    private View v = null;
    /**
     * The adapter is built on this same list instance. refresh() therefore clears and refills it
     * in place and then calls notifyDataSetChanged, instead of creating a new adapter each time.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    private ListView listview = null;
    private EntryAdapter adapter;

    private Button btnRestart;
    private Button btnFactoryReset;
    private Button btnRemoveDevice;
    private Button btnActivate;
    private Button btnConnectNetwork;
    private Button btnConnectToTablet;
    /**
     * Row references kept from the latest refresh so that onItemClick and onSwitchClick can
     * recognise the tapped row by equality. Each rebuild replaces a field only when that row is
     * added again. A row left out keeps its old object, but that object is no longer in items, so
     * it cannot be tapped.
     */
    private EntryItem itemDeviceName;
    private EntryItemSwitch itemSwitchRoaming;
    private EntryItem itemAPNSettings;
    private EntryItem itemNetworkMode;
    private EntryItem itemDeviceInfo;
    private EntryItem itemArloSmart;
    private EntryItem itemSignalStrength;
    private EntryItem itemVideoSettings;
    private EntryItem itemAudioSettings;
    private EntryItem itemSDCard;
    private EntryItem itemUSBDevice;
    private EntryItem itemBattery;
    private EntryItem itemWifi;
    private EntryItem itemEthernet;
    private EntryItem itemTimeZone;
    private EntryItem motionTestItem;
    private EntryItem cameraPositioningItem;
    private EntryItem itemCameraLed;

    private EntryItem mItemQuickStream;
    private EntryItem mItemSendPKI;

    /**
     * Pending edits keyed by CACHED_SETTING. A cached name overrides the name shown in refresh.
     * The update methods turn cached booleans into a JSON body and then clear the map. Removing
     * the device also clears it, so no stale edit is sent later.
     */
    private CachedSettings mCachedSettings = new CachedSettings();
    private EntryItem itemFlicker = null;
    private Spinner spinFlicker = null;

    private EntryItemSwitch itemSwitchPrivacy;
    /**
     * Subtitle text for the SD card row. It is recomputed by updateSDCardStatus on each refresh
     * and overwritten by StorageResponseProcessor when a storage response arrives.
     */
    private String sdCardStatus = "";
    /**
     * Filled from the first media entry of an SD storage response: whether old recordings are
     * recycled, the total and free bytes, and the storage device id.
     */
    private boolean bAutomaticOverwrite = false;
    private long lSDCardSizeBytes = 0;
    private long lSDCardFreeBytes = 0;
    /**
     * Id of the storage device on the base station. It is used to look up StorageInfo and is
     * passed to the SD card fragment. It starts as an empty string, not null, so the null check in
     * updateSDCardStatus does not catch the unset case.
     */
    private String sStorageDeviceID = "";
    private ArloTextView tvStatus;

    /**
     * Snapshots taken in onCreateView. onNotification compares a base station's current activity
     * state with mCurrentActivityState to decide whether to reload USB storage. The two LTE/camera
     * update methods only send while mCurrentConnectionState is available or batteryCritical;
     * otherwise they call finish().
     */
    private IBSNotification.ActivityState mCurrentActivityState;
    private IBSNotification.ConnectionState mCurrentConnectionState;
    /**
     * Written by setupTimeZone and then used only to pick which time-zone subtitle to show.
     */
    private GatewayArloSmartDevice.ConnectivityStatus mCurrentBSStatus;

    /**
     * True when the device (for a camera, its parent base station) is in the synced state. The
     * name row is then shown disabled unless a cached name exists.
     */
    private boolean bIsSynced = false;

    /**
     * Guarded by finishingLock because response callbacks may touch it. When an "is" response
     * reaches bsResponseProcessor, it calls delayedFinish only if this is still false, and sets it
     * first. Code that has already set it, such as the roaming switch, therefore gets a refresh
     * but no delayed finish.
     */
    private Boolean isFinishing = false;
    private final Object finishingLock = new Object();
    /**
     * Set by onPause and cleared by onResume; onNotification ignores every event while it is true.
     */
    private boolean isPaused = false;

    private EntryItemSwitch itemWalkthroughTutorial;

    /**
     * Looked up from the model id and interface version. When it is null, refresh updates the
     * status text and buttons and then stops before touching the rows.
     */
    private DeviceCapabilities capabilities = null;

    /**
     * Taken from the camera, or from the base station when that key is present. refresh,
     * updateButtons and onItemClick call it without a null check, so one of the two device
     * argument keys has to be present.
     */
    private ArloSmartPermissions mPermission;

    /**
     * Instance-owned task handles. onDetach cancels and clears the two SD storage tasks, and
     * StorageResponseProcessor clears them when a response or failure arrives.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getQRCodeForQWiFiTask = null;
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getSDStorageInfoTask = null;
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getSDStoragePolicyTask = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSingleton.getInstance().sendViewGA("DeviceSettings");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = super.onCreateView(inflater, container, savedInstanceState);

        com.torvilor.android.logger.Log.d(TAG_LOG, "APD modelId: "+ getArguments().getString("com.torvilor.android.MODEL_ID"));
        com.torvilor.android.logger.Log.d(TAG_LOG, "APD interfaceVersion: "+ getArguments().getString("com.torvilor.android.INTERFACE_VERSION"));
        // The model id and interface version arrive as string arguments. A model that
        // DeviceCapabilities does not know yields null, which limits the screen to status,
        // buttons, device info and the PKI rows.
        capabilities = DeviceCapabilities.getDeviceCapabilities(getArguments().getString("com.torvilor.android.MODEL_ID"), getArguments().getString("com.torvilor.android.INTERFACE_VERSION"));

        if (getArguments().containsKey("com.torvilor.android.CAMERA_ID")) {

            camera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

            // A camera without a parent base station is treated like a missing camera, because the
            // synced check, the buttons and most rows read state from the parent.
            if (camera==null || camera.getParentBasestation() == null) {
                finish();
                return v;

            }
            // For a camera, "synced" is taken from the parent base station, while the connection
            // state snapshot comes from the camera's own properties.
            bIsSynced = camera.getParentBasestation().getState() == ArloSmartDevice.DEVICE_STATE.synced;
            mCurrentActivityState = camera.getParentBasestation().getActivityState();
            mCurrentConnectionState = camera.getPropertiesData().getConnectionState();

            mPermission = camera.getPermissions();
        }
        // If both keys are present, this branch runs second and overwrites bIsSynced, the activity
        // state snapshot and mPermission with the base station's values.
        if (getArguments().containsKey("com.torvilor.android.BASESTATION")) {

            basestation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));

            if (basestation == null) {
                finish();
                return v;
            }

            bIsSynced = basestation.getState() == ArloSmartDevice.DEVICE_STATE.synced;
            mCurrentActivityState = basestation.getActivityState();

            mPermission = basestation.getPermissions();
        }

        tvStatus = (ArloTextView) v.findViewById(R.id.settings_device_status_textview);

        // SD status starts as the "getting status" text. updateSDCardStatus replaces it only when
        // the parent base station already has storage data, so a base-station-only screen keeps
        // the placeholder.
        if (capabilities!=null && capabilities.hasSDCardStorage())
        {
            if (basestation!=null) {
                sStorageDeviceID = basestation.getStorageDeviceID();
            }
            else
            {
                if (camera!=null && camera.getParentBasestation()!=null)
                {
                    sStorageDeviceID = camera.getParentBasestation().getStorageDeviceID();
                }
            }

            sdCardStatus = getString(R.string.status_label_getting_status);
            updateSDCardStatus();
        }

        //	Setup List View
        listview = (ListView)v.findViewById(R.id.listView_settings_device);
        // Row taps are routed to onItemClick below, and switch taps come back through
        // onSwitchClick via the adapter.
        listview.setOnItemClickListener(this);

        adapter = new EntryAdapter(activity, items);
        adapter.setOnSwitchClickedListener(this);
        listview.setAdapter(adapter);

        // At this point btnActivate and the restart/reset/remove buttons are still null, so the
        // updateStatus and updateButtons calls inside refresh skip their work. This pass only
        // fills the rows, and both are called again once the buttons are bound at the end of this
        // method.
        refresh();

        btnRestart = (Button) v.findViewById(R.id.settings_device_button_restart);
        // The restart target is the camera's parent when a camera is set, otherwise the base
        // station. It is copied to a final local so the click and dialog listeners can capture it.
        BaseStation bs = basestation;
        if (camera != null) {
            bs = camera.getParentBasestation();
        }
        final BaseStation info = bs;
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings", "RestartDevice", null);

                hideSoftKeyboard(activity);

                if (!ActivityManager.isUserAMonkey()) {    //	this prevents usertestrunner from tappng on confirmation dialog

                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);

                    // The confirmation text is a format string filled with the base station's
                    // name. The reboot is only sent from the dialog's positive button.
                    alert.show(null, String.format(getResourceString(R.string.base_station_settings_confirm_restart), info.getDeviceName()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (rebootBSTask == null) {
                                // The wait dialog is started together with the request, and the
                                // returned task is kept in the static guard until
                                // bsResponseProcessorReboot clears it.
                                AppSingleton.getInstance().startWaitDialog(getActivity());

                                rebootBSTask = HttpApi.getInstance().rebootBS(getActivity(), info, bsResponseProcessorReboot);

                            }

                        }
                    }, null);
                }
            }
        });

        btnFactoryReset = (ArloButton) v.findViewById(R.id.settings_device_button_factory_reset);
        // Factory reset sends no request. After a yes/cancel dialog it only opens the
        // informational how-to page for the LTE camera reset flow.
        btnFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideSoftKeyboard(activity);

                if (!ActivityManager.isUserAMonkey()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResourceString(R.string.system_settings_lte_camera_dialog_factory_reset_title));
                    builder.setMessage(getResourceString(R.string.system_settings_lte_camera_dialog_factory_reset_message));
                    builder.setCancelable(true)
                            .setPositiveButton(getResourceString(R.string.activity_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getActivity(), SetupInformational.class);
                                    intent.putExtra("currentPageType", SetupInformational.SetupType.lteCamera_settings);
                                    intent.putExtra("currentPage", SetupInformational.SetupPages.lte_reset_howto);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getResourceString(R.string.activity_cancel), null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The theme is applied after show(), on the dialog instance that is already
                    // displayed.
                    VuezoneModel.setArloTheme(alertDialog);
                }
            }
        });

        btnRemoveDevice = (ArloButton) v.findViewById(R.id.settings_device_button_deactivate);
        // Removal has three paths: a camera in cloud mode (server request, then device list
        // reload), a camera in local mode (local cleanup only), and a base station (server
        // request). Each path asks for confirmation first.
        btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings", "RemoveDevice", null);

                hideSoftKeyboard(activity);

                if (!ActivityManager.isUserAMonkey()) {    //	this prevents usertestrunner from tappng on confirmation dialog

                    if (camera!=null) {

                        Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);

                        alert.show(null, String.format(getResourceString(R.string.camera_settings_label_confirm_remove_camera), camera.getDeviceName()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // In cloud mode the camera is removed through the server. Any
                                // other mode removes it only from local storage and messaging.
                                if (AppModeManager.getInstance().isClientOnCloud()) {
                                    AppSingleton.getInstance().startWaitDialog(activity);

                                    HttpApi.getInstance().removeCamera(activity, camera, new IAsyncResponseProcessor() {
                                        @Override
                                        public void onHttpFinished(boolean success, int id, String errMessage) {
                                            if (success) {

                                                // Only LOLA_BUILD with model "ABC1000" keeps a local
                                                // database record; it is deleted only if one exists,
                                                // and the database is closed right after.
                                                if (VuezoneModel.LOLA_BUILD && "ABC1000".equals(camera.getModelId())) {
                                                    DatabaseModelController dmc = new DatabaseModelController();
                                                    if (dmc.getLolaCamera(camera.getDeviceId()) != null) {
                                                        dmc.removeLolaCamera(camera);
                                                    }
                                                    dmc.CloseDatabase();
                                                }

                                                // Setting the state to removed makes any later
                                                // refresh return early, so the screen does not
                                                // rebuild rows for a device that is gone while the
                                                // device list reloads.
                                                camera.setState(ArloSmartDevice.DEVICE_STATE.removed);
                                                SecurityUtils.getInstance().removeCertificates(camera.getUniqueId());

                                                mCachedSettings.clear();

                                                //Remove all rules for this device
                                                ArloAutomationConfig.getInstance().removeRulesForDeviceId(camera.getDeviceId());

                                                // The device list is fetched again before the
                                                // success alert. A DEVICES_ADDED model event is
                                                // raised only when the list changed, and the wait
                                                // dialog is stopped whichever way the fetch went.
                                                DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), new IAsyncResponseProcessor() {
                                                    @Override
                                                    public void onHttpFinished(boolean success, int id, String errMessage) {
                                                        if (AppSingleton.getInstance().isDevicesChanged()) {
                                                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
                                                        }

                                                        AppSingleton.getInstance().stopWaitDialog();

                                                        Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.INFO);

                                                        alert.setCustomOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                Intent intent = new Intent(activity, MainScreenActivity.class);
                                                                // NEW_TASK plus CLEAR_TASK starts the main screen as
                                                                // the only activity, so Back cannot return to the
                                                                // settings of the removed camera.
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                startActivity(intent);
                                                            }
                                                        });

                                                        alert.show(null, getResourceString(R.string.camera_settings_label_success_remove_camera));
                                                    }
                                                });
                                            } else {
                                                AppSingleton.getInstance().stopWaitDialog();
                                                // Falls back to the generic internal-error title
                                                // when the server gave no message.
                                                VuezoneModel.reportUIError(null, null == errMessage ? getString(R.string.error_internal_title) : errMessage);
                                            }
                                        }
                                    });
                                } else {
                                    // Local-mode removal makes no server call. The camera's Wi-Fi
                                    // access point is reset, the camera is dropped from
                                    // DeviceUtils and the database, and the remaining device order
                                    // is saved again.
                                    HttpApi.getInstance().resetCameraWiFiAP(camera);
                                    DatabaseModelController dmc = new DatabaseModelController();
                                    DeviceUtils.getInstance().removeDevice(camera);
                                    dmc.removeLolaCamera(camera);
                                    DeviceUtils.getInstance().refreshLocalDeviceOrder();
                                    dmc.setLolaCameras(DeviceUtils.getInstance().getDevices(CameraInfo.class));
                                    dmc.CloseDatabase();
                                    mCachedSettings.clear();
                                    Intent intent;
                                    // When at least one camera remains, the app returns to the
                                    // main screen. When none remain, local pinging and connections
                                    // are stopped, app state is reset with true, and the launcher
                                    // is started instead.
                                    if (!DeviceUtils.getInstance().getDevices(CameraInfo.class).isEmpty()) {
                                        intent = new Intent(activity, MainScreenActivity.class);
                                    } else {
                                        DeviceMessaging.getInstance().stopPing();
                                        DeviceMessaging.getInstance().disconnectAll();
                                        AppSingleton.getInstance().reset(true);
                                        intent = new Intent(activity, LauncherActivity.class);
                                    }
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }
                        }, null);

                    } else if (basestation != null) {

                        Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);

                        alert.show(null, String.format(getResourceString(R.string.base_station_settings_confirm_deactivate), basestation.getDeviceName()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // No wait dialog is started here, and only the success result is
                                // acted on in this callback.
                                HttpApi.getInstance().removeBasestation(activity, basestation, new IAsyncResponseProcessor() {
                                    @Override
                                    public void onHttpFinished(boolean success, int id, String errMessage) {
                                        if (success) {
                                            //	remove from automation eco system
                                            ArloAutomationConfig.getInstance().removeLocation(basestation.getUniqueId());

                                            // Marked deactivated so refresh returns early, then
                                            // certificates stored under the unique id are removed.
                                            basestation.setState(ArloSmartDevice.DEVICE_STATE.deactivated);
                                            SecurityUtils.getInstance().removeCertificates(basestation.getUniqueId());

                                            Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.INFO);
                                            alert.show(null, getResourceString(R.string.base_station_settings_message_successfully_deactivated));

                                            // The device reload runs asynchronously and only
                                            // raises a model event when the list changed.
                                            // gotoCameraPage runs right after the request is
                                            // started and does not wait for its reply.
                                            DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), new IAsyncResponseProcessor() {
                                                @Override
                                                public void onHttpFinished(boolean success, int id, String errMessage) {
                                                    if (AppSingleton.getInstance().isDevicesChanged()) {
                                                        // let the model know i am changed so the entire view will change
                                                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
                                                    }
                                                }
                                            });
                                            gotoCameraPage();
                                        }
                                    }
                                });
                            }
                        }, null);
                    }
                }
            }
        });

        btnActivate = (ArloButton) v.findViewById(R.id.settings_device_button_activate);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the camera management screen. updateStatus shows this button only for
                // cameras that are deactivated or synced.
                activity.nextFragment(new SettingsFragmentKlassBundle(null, ManageCamerasFragment.class));

            }
        });

        btnConnectNetwork = (ArloButton) v.findViewById(R.id.settings_device_button_connect_network);
        btnConnectNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppSingleton.getInstance().sendViewGA("DeviceSettings_WiFi");

                // In local mode this opens the QR code screen. In cloud mode the action waits for
                // DeviceSupport to finish loading, showing the wait dialog while it loads.
                if (!AppModeManager.getInstance().isClientOnCloud()) {
                    startActivity(new Intent(getActivity(), CustomQRCodeActivity.class));
                } else
                {
                    DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                        @Override
                        public void onLoadStarted() {
                            AppSingleton.getInstance().startWaitDialog(getActivity());
                        }

                        @Override
                        public void onLoadFinished() {
                            AppSingleton.getInstance().stopWaitDialog();
                        }

                        @Override
                        public void run() {
                            // Model "VML4030" goes to the APN editor and every other camera goes
                            // to Wi-Fi setup. Both paths dereference camera, so the button relies
                            // on updateButtons showing it only on camera screens.
                            if( camera.getModelId().equalsIgnoreCase("VML4030")) {
                                openLTEAPNSettings();
                            } else {
                                startWiFiSetup();
                            }
                        }
                    });
                }
            }
        });

        btnConnectToTablet = (ArloButton)v.findViewById(R.id.settings_device_button_connect_tablet);
        btnConnectToTablet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs only after DeviceSupport has initialized. The wait dialog covers that load,
                // and run() starts the connection page.
                DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {

                    @Override
                    public void onLoadStarted() {
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                    }

                    @Override
                    public void onLoadFinished() {
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void run() {

                        // Go to the first informational page.
                        Intent intent = new Intent(getActivity(), SetupInformational.class);

                        // Set class variables to customize setup
                        SetupInformational.cameraId = camera.getDeviceId();
                        // SetupInformational reads cameraId as a static field, so it is assigned
                        // before the activity starts. The page type and start page travel as
                        // extras, and NO_HISTORY keeps that page out of the back stack.
                        intent.putExtra("currentPageType", SetupInformational.SetupType.arlobaby_lcd);
                        intent.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_connection);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        startActivity(intent);

                    }
                });
            }
        });


        // Second pass, now that every button field is bound, so the status text and button
        // visibility match the device.
        updateStatus();

        updateButtons();

        return v; // fragment view
    }


    @Override
    public void onResume() {
        super.onResume();
        AppSingleton.getInstance().addSSEListener(this);
        this.isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppSingleton.getInstance().removeSSEListener(this);
        this.isPaused = true;
    }

    private void updateButtons() {

        if ((btnFactoryReset != null) && (btnRemoveDevice != null) && (btnRestart != null)) {

            boolean isDeactivated = (basestation != null && basestation.getState() == ArloSmartDevice.DEVICE_STATE.deactivated)
                    || (camera != null && (camera.getState() == ArloSmartDevice.DEVICE_STATE.deactivated || camera.getState() == ArloSmartDevice.DEVICE_STATE.synced));

            // Both connection buttons start hidden, and only the arloq/arloqs/"ABC1000" branch can
            // show them again.
            btnConnectNetwork.setVisibility(View.GONE);
            btnConnectToTablet.setVisibility(View.GONE);

            if (basestation != null) {

                btnFactoryReset.setVisibility(View.GONE);
                // For a base station, restart needs an active, online, permitted device and is
                // disabled (not hidden) while the base station reports busy.
                btnRemoveDevice.setVisibility((mPermission.canRemove() ? View.VISIBLE : View.GONE));
                btnRestart.setVisibility((!isDeactivated && basestation.isOnline() && mPermission.canRestart() ? View.VISIBLE : View.GONE));
                btnRestart.setEnabled((basestation.isBusy() ? false : true));

            } else if (camera != null) {
                // Model "VML4030" hides factory reset and network setup. Restart is also hidden
                // while privacy mode is active on the camera.
                if (camera.getModelId().equalsIgnoreCase("VML4030")) {

                    btnFactoryReset.setVisibility(View.GONE);
                    btnRemoveDevice.setVisibility((mPermission.canRemove() ? View.VISIBLE : View.GONE));
                    btnRestart.setVisibility((!isDeactivated && camera.getParentBasestation().isOnline() && !camera.getPropertiesData().isPrivacyActive() && mPermission.canRestart() ? View.VISIBLE : View.GONE));
                    btnConnectNetwork.setVisibility(View.GONE);

                } else if (camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs || camera.getModelId().equalsIgnoreCase("ABC1000")) {

                    btnFactoryReset.setVisibility(View.GONE);
                    // Removal is allowed either in cloud mode with the remove permission, or in
                    // TRAVEL mode for a camera never onboarded to the cloud that is currently
                    // reachable. For example, a TRAVEL-mode camera with connection state available
                    // and not onboarded shows the button even without cloud access.
                    boolean isRemoveVisible = (AppModeManager.getInstance().isClientOnCloud() && mPermission.canRemove()) //	can only remove own cameras
                            || (AppModeManager.getInstance().getAppMode() == AppModeManager.AppMode.TRAVEL && !camera.isOnboardedToCloud() && camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available);   // can remove non-onboarded cameras while connected locally

                    btnRemoveDevice.setVisibility(isRemoveVisible ? View.VISIBLE : View.GONE);

                    // Restart for these cameras also requires cloud mode and goes through the
                    // parent base station, so its busy flag disables the button.
                    btnRestart.setVisibility(!isDeactivated && AppModeManager.getInstance().isClientOnCloud() && camera.getParentBasestation().isOnline() && !camera.getPropertiesData().isPrivacyActive() && mPermission.canRestart() ? View.VISIBLE : View.GONE);
                    btnRestart.setEnabled((camera.getParentBasestation().isBusy() ? false : true));

                    // Offered only when the parent is offline in cloud mode, so the user can run
                    // Wi-Fi setup again to reconnect the device.
                    btnConnectNetwork.setVisibility(AppModeManager.getInstance().isClientOnCloud() && !isDeactivated && !camera.getParentBasestation().isOnline() && !camera.getPropertiesData().isPrivacyActive() ? View.VISIBLE : View.GONE);

                    btnConnectToTablet.setVisibility(VuezoneModel.LOLA_BUILD && "prod".equals("dev")
                            && AppModeManager.getInstance().isClientOnCloud()
                            && !DeviceUtils.isCameraAttachedToLCD(camera)
                            && camera.getParentBasestation().isOnline() ? View.VISIBLE : View.GONE);

                } else if (camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.camera) {


                    // Plain camera types never show reset or restart here, and removal depends
                    // only on the permission.
                    btnFactoryReset.setVisibility(View.GONE);
                    btnRemoveDevice.setVisibility((!mPermission.canRemove() ? View.GONE : View.VISIBLE));
                    btnRestart.setVisibility(View.GONE);

                }
            }
        }
    }

    private void updateSDCardStatus() {

        if (camera!=null && camera.getParentBasestation()!=null) {

            if (sStorageDeviceID !=null) {
                // Storage is looked up by the storage id together with the parent base station id,
                // not by the camera's own id.
                StorageInfo storageInfo = StorageInfo.getStorageDeviceById(sStorageDeviceID, camera.getParentId());

                if (storageInfo!=null)
                {
                    if (storageInfo.getDeviceStatus()!=null) {

                        if (storageInfo.getDeviceStatus() == StorageStatus.Ready && camera.getParentBasestation().getSDPolicyTable() != null && camera.getParentBasestation().getSDPolicyTable().isRecordingEnabled()) {
                            sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                        } else {
                            sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_disabled);
                        }
                    }
                    else
                    {
                        sdCardStatus = getResourceString(R.string.status_label_getting_status);
                    }
                }
                else
                {
                    sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_disabled);
                }
            }
            else
            {
                sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_disabled);
            }
        }
        else
        {
            sdCardStatus = getResourceString(R.string.status_label_getting_status);
        }
    }

    public void refresh() {

        // Async callbacks can arrive after the fragment is detached, and getString and getActivity
        // would then fail, so nothing runs unless the fragment is added.
        if (!this.isAdded())
        {
            return;
        }

        // A removed or deactivated device leaves the list untouched, which keeps the old rows
        // while the app navigates away after a removal.
        if ((basestation != null && (basestation.getState() == ArloSmartDevice.DEVICE_STATE.removed ||
                basestation.getState() == ArloSmartDevice.DEVICE_STATE.deactivated))
                || (camera != null && (camera.getState() == ArloSmartDevice.DEVICE_STATE.removed ||
                camera.getState() == ArloSmartDevice.DEVICE_STATE.deactivated))) {
            return;
        }

        updateStatus();

        updateButtons();

        // Returning here leaves the list as it was, because items.clear below has not run yet.
        if (capabilities == null)
            return;

        // A base station is online only with connectivity status online. A camera counts as online
        // when it is available or on critical battery, so low battery still shows most rows.
        boolean isOnline = (basestation != null && basestation.getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online)
                || (camera != null && (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available  || camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.batteryCritical) );

        // Deactivated devices already returned above, so only a camera in the synced state counts
        // as inactive here. Such a camera gets the device info and PKI rows but none of the rows
        // inside the block below.
        boolean isDeactivated = (camera != null && camera.getState() == ArloSmartDevice.DEVICE_STATE.synced);

        listview.setVisibility(View.VISIBLE);

        // Cleared right before rebuilding, so every row below is new and the adapter sees the
        // complete new list at notifyDataSetChanged.
        items.clear();

        if (!isDeactivated) {

            if (capabilities !=null && capabilities.hasName() && mPermission.canChangeName()) {
                itemDeviceName = new EntryItem(getString(R.string.base_station_settings_label_name), null);
                itemDeviceName.setArrowVisible(true);
                // A cached name, kept after an edit that the server has not echoed back, wins over
                // the device name and keeps the row enabled even for a synced device.
                if (mCachedSettings.containsString(CACHED_SETTING.name)) {
                    itemDeviceName.setSubtitle(mCachedSettings.getString(CACHED_SETTING.name));
                    itemDeviceName.setEnabled(true);
                } else {
                    // When both a camera and a base station are set, the base station name is
                    // applied last and is the one shown.
                    if (camera!=null)
                    {
                        itemDeviceName.setSubtitle(camera.getDeviceName());
                    }
                    if (basestation!=null)
                    {
                        itemDeviceName.setSubtitle(basestation.getDeviceName());
                    }
                    itemDeviceName.setEnabled(true);

                    if (bIsSynced) {
                        itemDeviceName.setEnabled(false);
                    }
                }
                items.add(itemDeviceName);
            }

            // Camera on/off needs an online camera, the permission, and an admin or owner role on
            // the parent base station.
            if (capabilities !=null && capabilities.hasCameraEnable() && isOnline && mPermission.canAdjustPrivacyMode()) {
                if (camera != null && (camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole())) {

                    itemSwitchPrivacy = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_onoff), null);
                    // The switch shows "camera on", which is the inverse of privacy. It is
                    // disabled while a privacy change is still pending on the camera.
                    itemSwitchPrivacy.setSwitchOn(! camera.getPropertiesData().isPrivacyActive());
                    itemSwitchPrivacy.setEnabled(! camera.isPrivacyUpdating());
                    items.add(itemSwitchPrivacy);
                }
            }

            // Only model "ABC1000" gets the tutorial switch; it mirrors the stored preference for
            // the tour.
            if ( (camera != null) && (camera.getModelId().equals("ABC1000")) ) {
                itemWalkthroughTutorial = new EntryItemSwitch(getResourceString(R.string.bbc_tour_splash_pg_title), null);
                itemWalkthroughTutorial.setSwitchOn(Preferences.canShowArloBabyTourEducational());
                items.add(itemWalkthroughTutorial);
            }

            if (capabilities !=null && capabilities.hasBattery() && isOnline && mPermission.canSeeBattery()) {
                if (camera != null) {
                    // The battery row uses a custom inflated view. The percentage text and the
                    // drawable level both come from the battery level, so a level of 80 shows
                    // "80%" and sets image level 80 on the battery drawable.
                    LinearLayout layoutBattery = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_battery_graphic, null);
                    ArloTextView tvBatterySignalPercentage = (ArloTextView) layoutBattery.findViewById(R.id.list_item_entry_battery_signal_percentage);
                    tvBatterySignalPercentage.setText(camera.getPropertiesData().getBatteryLevel() + "%");
                    ImageView ivBatterySignalIcon = (ImageView) layoutBattery.findViewById(R.id.settings_imageview_battery_level);
                    ivBatterySignalIcon.setImageResource(R.drawable.battery_levels);
                    ivBatterySignalIcon.setImageLevel(camera.getPropertiesData().getBatteryLevel());

                    String sBatteryTech = camera.getPropertiesData().getBatteryTech();
                    String sChargingState = camera.getPropertiesData().getChargingState();
                    String sChargerTech = camera.getPropertiesData().getChargerTech();

                    // The icon is chosen by the first matching rule, so order matters. For
                    // example, charger "QuickCharger", battery tech "None" and charging state "On"
                    // match the second rule and show the power-cable icon with no percentage, not
                    // the charging icon. When no rule matches, the level drawable set above stays.
                    if (!sChargerTech.isEmpty() && !sChargerTech.equalsIgnoreCase("None")
                            && (sChargingState.equalsIgnoreCase("OffTooHot") || sChargingState.equalsIgnoreCase("OffTooCold") || sChargingState.equalsIgnoreCase("OffWrongCharger"))) {
                        ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_not_charging);
                    } else if (!sChargerTech.isEmpty() && !sChargerTech.equalsIgnoreCase("None")
                            && (sBatteryTech.equalsIgnoreCase("None") || sBatteryTech.equalsIgnoreCase("NotSupported"))) {
                        ivBatterySignalIcon.setImageResource(R.drawable.ic_power_cable);
                        tvBatterySignalPercentage.setVisibility(View.GONE);
                    } else if (sChargingState.equalsIgnoreCase("On")) {
                        ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charging);
                    } else if (sChargingState.equalsIgnoreCase("Off") && (sChargerTech.equalsIgnoreCase("Regular") || sChargerTech.equalsIgnoreCase("QuickCharger") || sChargerTech.equalsIgnoreCase("SolarCharger"))) {
                        ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charged);
                    }

                    itemBattery = new EntryItem(getResourceString(R.string.system_settings_camera_label_battery), null);
                    itemBattery.setView(layoutBattery);
                    items.add(itemBattery);
                }
            }

            if (camera != null && isOnline && mPermission.canChangeLED()) {

                // The status light row appears if any of these holds: the camera reports a
                // charge-notification LED setting, the model is "ABC1000" or "VML4030", or the
                // capabilities list a status light. The subtitle is ON or OFF in upper case from
                // the LED flag.
                if (camera.getPropertiesData().getChargeNotificationLenEnabled() != null
                        || camera.getModelId().equals("ABC1000")
                        || camera.getModelId().equals("VML4030")
                        || (capabilities != null && capabilities.hasStatusLight())) {
                    itemCameraLed = new EntryItem(
                            getResourceString(R.string.camera_settings_label_status_light),
                            camera.getPropertiesData().isLedEnabled() ?
                                    getResourceString(R.string.status_label_on).toUpperCase() :
                                    getResourceString(R.string.status_label_off).toUpperCase()
                    );
                    itemCameraLed.setArrowVisible(true);
                    items.add(itemCameraLed);
                }
            }

            // Time zone editing is shown only in cloud mode. The row is added with a "getting
            // information" subtitle and is filled in asynchronously.
            if (AppModeManager.getInstance().isClientOnCloud() && (capabilities !=null && capabilities.hasOlsonTimeZone()) && isOnline && mPermission.canChangeTimezone()) {

                items.add(new SeparatorItem());

                itemTimeZone = new EntryItem(getResourceString(R.string.base_station_settings_label_time_zone), null);
                itemTimeZone.setEnabled(true);
                itemTimeZone.setArrowVisible(true);
                itemTimeZone.setSubtitle(getResourceString(R.string.status_getting_information));
                items.add(itemTimeZone);

                // If the zone list is not loaded yet, it is fetched and onNetgearTimeZonesParsed
                // continues the setup; otherwise setupTimeZone runs now. Both paths update the row
                // through runOnUiThread.
                if (VuezoneModel.getTimeZones() == null) {
                    NetgearTimeZone.asyncGetNetgearTimeZones(this);
                } else {
                    setupTimeZone();
                }
            }


            if (capabilities !=null && capabilities.hasFlicker() && isOnline && mPermission.canAdjustFlicker()) {

                // Flicker settings live on the base station, so a camera screen uses its parent.
                BaseStation bs = null;
                if (null != basestation)
                    bs = basestation;
                else if (null != camera)
                    bs = camera.getParentBasestation();

                final BaseStation info = bs;

                // The row is added only when the base station reports a flicker mode at all.
                if (info != null && info.getflickerVersion() != null) {

                    items.add(new SeparatorItem());

                    itemFlicker = new EntryItem(getResourceString(R.string.bs_settings_label_flicker_adjustment), null);

                    // The layout is inflated with the application context's inflater, and the same
                    // layout id is recorded on the row so the adapter can use the custom layout.
                    LinearLayout listItemLayoutFlicker = (LinearLayout) ((LayoutInflater) (AppSingleton.getInstance().getApplicationContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.basestation_settings_flicker, null);
                    itemFlicker.setCustomView(listItemLayoutFlicker);
                    itemFlicker.setCustomLayoutResource(R.layout.basestation_settings_flicker);
                    itemFlicker.setCustomLayout(true);

                    ArloTextView tvFlickerTitle = (ArloTextView) listItemLayoutFlicker.findViewById(R.id.list_item_entry_title);
                    tvFlickerTitle.setText(getResourceString(R.string.bs_settings_label_flicker_adjustment));
                    tvFlickerTitle.setTextColor(getResourceColor(R.color.arlo_black));

                    items.add(itemFlicker);

                    // Posted to the view's message queue so it runs after the current rebuild. It
                    // reads the itemFlicker field at run time, so it binds the spinner of the most
                    // recently created flicker row.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                spinFlicker = (Spinner) itemFlicker.getCustomView().findViewById(R.id.spinner_flicker);

                                // Index 0 is "auto", labelled with 50 Hz when the auto default is
                                // 2 and with 60 Hz otherwise; index 1 is 60 Hz and index 2 is 50
                                // Hz. The stored flicker mode is used directly as the index, so
                                // mode 2 selects 50 Hz.
                                String[] values = new String[3];
                                if (info.getflickerVersionAutoDefault() == 2) {
                                    values[0] = getString(R.string.powerline_frequency_auto_value, getString(R.string.powerline_frequency_50hz));
                                } else {
                                    values[0] = getString(R.string.powerline_frequency_auto_value, getString(R.string.powerline_frequency_60hz));
                                }
                                values[1] = getString(R.string.powerline_frequency_60hz);
                                values[2] = getString(R.string.powerline_frequency_50hz);

                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, values);
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

                                spinFlicker.setAdapter(spinnerArrayAdapter);

                                // The listener is attached after the initial selection. A
                                // selection event that repeats the stored mode is filtered by the
                                // comparison below, so no request is sent just for showing the
                                // screen.
                                spinFlicker.setSelection(info.getflickerVersion());


                                spinFlicker.setOnItemSelectedListener(
                                        new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                                       int position, long arg3) {

                                                int iFlicker = position;

                                                // Only a real change is sent. The auto default falls
                                                // back to 1 when the base station has none, and the
                                                // wait dialog stays up until
                                                // bsResponseProcessorFlicker stores the new mode or
                                                // reports failure.
                                                if (info.getflickerVersion() != iFlicker) {
                                                    AppSingleton.getInstance().sendEventGA("DeviceSettings_Flicker", "Save", null);
                                                    int iFlickerDefault = 1;
                                                    try {
                                                        if (info.getflickerVersionAutoDefault() != null) {
                                                            iFlickerDefault = info.getflickerVersionAutoDefault();
                                                        }
                                                        HttpApi.getInstance().setFlicker(info, bsResponseProcessorFlicker, iFlicker, iFlickerDefault);
                                                        AppSingleton.getInstance().startWaitDialog(getActivity());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> arg0) {

                                            }

                                        });

                            } catch (Throwable th) {
                                Log.e(TAG_LOG, "Error Setting Flicker");
                                if (null != th.getMessage()) {
                                    Log.e(TAG_LOG, th.getMessage());
                                }
                            }
                        }
                    });

                    // A multi-line explanatory row in section style follows the flicker control.
                    EntryItem flickerInfoItem = new EntryItem(getResourceString(R.string.info_flicker_adjustment), "");
                    flickerInfoItem.setCustomTitleFontSize(14);
                    flickerInfoItem.setBackgroundResourceId(R.drawable.list_item_section_background);
                    flickerInfoItem.setTitleTextColorId(R.color.arlo_gray_section_name);
                    flickerInfoItem.setTitleMultiline(true);
                    items.add(flickerInfoItem);
                }
            }

            // Video and audio rows need an online camera, streaming or audio capability, and
            // privacy off.
            if (isOnline && ((capabilities !=null && capabilities.hasStreaming()) || capabilities.hasAudio()) && camera != null && !camera.getPropertiesData().isPrivacyActive()) {
                // The section header is added when any of these permissions or features would
                // allow a row below.
                if (
                        (
                                mPermission.canChangeResolutionAndBatteryUsage()
                                || capabilities.hasAutoStream()
                                || mPermission.canChangeSpeaker()
                                ||  (VuezoneModel.isAnalyticsAvailable() && ((camera.isAnalyticsEnabled() && mPermission.canEditArloSmart()) || mPermission.canAddArloSmart()) )
                        )) {
                    items.add(new SectionItem(getResourceString(R.string.system_settings_subtitle_video_audio)));

                    // Full video settings need streaming plus the permission. Otherwise the
                    // quick-stream row, which opens a dialog rather than a fragment, is shown when
                    // auto-stream is supported.
                    if (capabilities.hasStreaming() && mPermission.canChangeResolutionAndBatteryUsage()) {
                        itemVideoSettings = new EntryItem(getResourceString(R.string.system_settings_label_video_settings), null);
                        itemVideoSettings.setArrowVisible(true);
                        items.add(itemVideoSettings);
                    } else if (capabilities.hasAutoStream()) {
                        mItemQuickStream = new EntryItem(getString(R.string.system_settings_qs_title), getQuickStreamModeName());
                        items.add(mItemQuickStream);
                    }

                    if (capabilities.hasAudio() && mPermission.canChangeSpeaker()) {
                        itemAudioSettings = new EntryItem(getResourceString(R.string.system_settings_label_audio_settings), null);
                        itemAudioSettings.setArrowVisible(true);
                        items.add(itemAudioSettings);
                    }

                    // With analytics already enabled, the row leads to alert settings. Without it,
                    // the row shows a green "add" text that leads to the subscription screen, as
                    // handled in onItemClick.
                    if (VuezoneModel.isAnalyticsAvailable() && ((camera.isAnalyticsEnabled() && mPermission.canEditArloSmart()) || mPermission.canAddArloSmart()) ) {
                        itemArloSmart = new EntryItem(getResourceString(R.string.system_settings_arlo_smart_title_arlo_smart), null);
                        if (camera.isAnalyticsEnabled()) {
                            itemArloSmart.setArrowVisible(true);
                        } else {
                            itemArloSmart.setText(getResourceString(R.string.activity_add));
                            itemArloSmart.setTextColorId(R.color.arlo_green);
                        }
                        items.add(itemArloSmart);
                    }

                }
            }
            // The motion test is hidden while privacy is on or the battery is critical. When it is
            // shown, updateMotionAndPositionModeControlsState may still disable it, and it then
            // displays the "busy" text.
            if (capabilities !=null && capabilities.hasMotionDetectionTest() && camera != null && !camera.getPropertiesData().isPrivacyActive() && camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.batteryCritical && isOnline && mPermission.canUseMotionDetectionTest()) {
                motionTestItem = new EntryItem(
                        getResourceString(R.string.camera_settings_label_motion_detection_test),
                        null
                );
                motionTestItem.setArrowVisible(true);
                motionTestItem.setTextOnDisabled(getResourceString(R.string.status_label_busy));
                items.add(motionTestItem);
            }

            // Positioning follows the same visibility rules as the motion test and shares its
            // enable logic.
            if (capabilities !=null && capabilities.hasPositionMode() && camera != null && !camera.getPropertiesData().isPrivacyActive() && camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.batteryCritical && isOnline && mPermission.canUseCameraPositioning() ) {
                cameraPositioningItem = new EntryItem(
                        getResourceString(R.string.system_device_settings_subtitle_camera_positioning),
                        null
                );
                cameraPositioningItem.setArrowVisible(true);
                cameraPositioningItem.setTextOnDisabled(getResourceString(R.string.status_label_busy));
                items.add(cameraPositioningItem);
            }

            // SD card storage takes precedence over USB: a device with both capabilities shows
            // only the SD row.
            if (capabilities !=null && (capabilities.hasSDCardStorage() || capabilities.hasUSBStorage()) && isOnline && mPermission.canChangeStorage()) {

                SectionItem sectionStorage = new SectionItem(getResourceString(R.string.prefs_label_storage_title));
                items.add(sectionStorage);

                if (capabilities.hasSDCardStorage()) {
                    itemSDCard = new EntryItem(getResourceString(R.string.system_settings_sd_storage_label_sd_card), null);
                    // SD status is recomputed from StorageInfo on each rebuild rather than reused
                    // from the previous pass.
                    updateSDCardStatus();
                    itemSDCard.setSubtitle(sdCardStatus);
                    itemSDCard.setArrowVisible(true);

                    items.add(itemSDCard);
                } else if (capabilities.hasUSBStorage()) {

                    // USB storage belongs to the base station, so a camera screen reads from its
                    // parent.
                    BaseStation info = null;
                    if (null != basestation)
                        info = basestation;
                    else if (null != camera)
                        info = camera.getParentBasestation();

                    // The row depends on the count of active USB devices: 0 shows a row without an
                    // arrow saying there are no USB devices, 1 and 2 show a tappable status row,
                    // and any other count adds no row.
                    if (StorageInfo.getNumberActiveStorageDevicesForBS(info.getDeviceId()) == 0) {
                        itemUSBDevice = new EntryItem(getString(R.string.system_settings_usb_storage_label_local_storage), null);
                        itemUSBDevice.setSubtitle(getString(R.string.system_settings_gen4_bs_storage_label_no_usb_devices));
                        items.add(itemUSBDevice);
                    } else if (StorageInfo.getNumberActiveStorageDevicesForBS(info.getDeviceId()) == 1) {
                        // With one active device, slot 1 is tried first and slot 2 is used if slot
                        // 1 is missing or NotPresent.
                        StorageInfo usbInfo = StorageInfo.getStorageDeviceByDeviceNumber(1, info.getDeviceId());
                        if (usbInfo == null || usbInfo.getDeviceStatus() == StorageStatus.NotPresent)
                            usbInfo = StorageInfo.getStorageDeviceByDeviceNumber(2, info.getDeviceId());
                        String sUSBStatus = getResourceString(R.string.status_label_disabled);
                        // "Enabled" requires the device to be Ready, recording enabled in the USB
                        // policy, and the policy's primary uuid equal to this device's uuid;
                        // otherwise the status is "disabled".
                        if (usbInfo != null && usbInfo.getDeviceStatus() == StorageStatus.Ready && info.getUSBPolicyTable() != null && info.getUSBPolicyTable().isRecordingEnabled() && info.getUSBPolicyTable().getPrimaryUuid().contentEquals(usbInfo.getStorageUuid())) {
                            sUSBStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                        }
                        itemUSBDevice = new EntryItem(getString(R.string.system_settings_usb_storage_label_local_storage), null);
                        itemUSBDevice.setArrowVisible(true);
                        itemUSBDevice.setSubtitle(sUSBStatus);
                        itemUSBDevice.setEnabled(true);
                        items.add(itemUSBDevice);
                    } else if (StorageInfo.getNumberActiveStorageDevicesForBS(info.getDeviceId()) == 2) {
                        // With two devices, the status is "enabled" if either slot passes the same
                        // check, and the slot 2 result overwrites the slot 1 result only by also
                        // setting "enabled".
                        StorageInfo usbInfo = StorageInfo.getStorageDeviceByDeviceNumber(1, info.getDeviceId());
                        String sUSBStatus = getResourceString(R.string.status_label_disabled);
                        if (usbInfo != null && usbInfo.getDeviceStatus() == StorageStatus.Ready && info.getUSBPolicyTable() != null && info.getUSBPolicyTable().isRecordingEnabled() && info.getUSBPolicyTable().getPrimaryUuid().contentEquals(usbInfo.getStorageUuid())) {
                            sUSBStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                        }

                        StorageInfo usbInfo2 = StorageInfo.getStorageDeviceByDeviceNumber(2, info.getDeviceId());
                        if (usbInfo2 != null && usbInfo2.getDeviceStatus() == StorageStatus.Ready && info.getUSBPolicyTable() != null && info.getUSBPolicyTable().isRecordingEnabled() && info.getUSBPolicyTable().getPrimaryUuid().contentEquals(usbInfo2.getStorageUuid())) {
                            sUSBStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                        }

                        itemUSBDevice = new EntryItem(getResourceString(R.string.system_settings_usb_storage_label_local_storage), null);
                        itemUSBDevice.setArrowVisible(true);
                        itemUSBDevice.setEnabled(true);
                        itemUSBDevice.setSubtitle(sUSBStatus);

                        items.add(itemUSBDevice);
                    }
                }
            }

            // The network section needs a connectivity capability with at least one of Ethernet,
            // Wi-Fi or LTE, plus permission to see the connection, and is built only on camera
            // screens.
            if (capabilities !=null && capabilities.hasConnectivity() && (capabilities.getConnectivity().hasEthernet() || capabilities.getConnectivity().hasWiFi() || capabilities.getConnectivity().hasLTE()) && mPermission.canSeeConnection()) {

                if (camera != null) {

                    // The section header is created lazily by whichever of the Ethernet, Wi-Fi and
                    // LTE blocks runs first, so it appears at most once.
                    SectionItem sItemNetwork = null;

                    if (capabilities.getConnectivity().hasEthernet() && isOnline && camera != null) {

                        sItemNetwork = new SectionItem(getResourceString(R.string.system_settings_device_settings_label_network));
                        items.add(sItemNetwork);

                        // Ethernet reuses the Wi-Fi layout. It shows connected or disconnected
                        // from the parent base station's Ethernet flag and hides the percentage
                        // text.
                        LinearLayout layoutWifiInfo = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_graphic, null);
                        ArloTextView tvWifiSSID = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_ssid);
                        ArloTextView tvEthernetSignalPercentage = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_signal_percentage);
                        ImageView ivEthernetSignalIcon = (ImageView) layoutWifiInfo.findViewById(R.id.settings_imageview_wifi_level);

                        String ssid = camera.getPropertiesData().getSSID();
                        itemEthernet = new EntryItem(getResourceString(R.string.system_settings_device_settings_label_ethernet), null);
                        if (camera != null && camera.getParentBasestation() != null && camera.getParentBasestation().isEthernetConnected()) {
                            tvWifiSSID.setText(getResourceString(R.string.system_settings_device_settings_ethernet_status_connected));
                            tvWifiSSID.setTextColor(ContextCompat.getColor(activity, R.color.arlo_green));
                            ivEthernetSignalIcon.setImageResource(R.drawable.ic_network_ethernet);
                            ivEthernetSignalIcon.setVisibility(View.VISIBLE);
                        } else {
                            tvWifiSSID.setText(getResourceString(R.string.system_settings_device_settings_ethernet_status_disconnected));
                            tvWifiSSID.setTextColor(ContextCompat.getColor(activity, R.color.arlo_black));
                            ivEthernetSignalIcon.setVisibility(View.GONE);
                        }
                        tvEthernetSignalPercentage.setVisibility(View.GONE);
                        itemEthernet.setView(layoutWifiInfo);
                        items.add(itemEthernet);
                    }

                    if (capabilities.getConnectivity().hasWiFi() && isOnline && camera != null) {

                        if (sItemNetwork == null) {
                            sItemNetwork = new SectionItem(getResourceString(R.string.system_settings_device_settings_label_network));
                            items.add(sItemNetwork);
                        }

                        // Devices that are not a gateway get the simpler Wi-Fi layout with no
                        // percentage. Gateway-type cameras get the layout with a percentage and
                        // the SSID checks below.
                        if (!capabilities.hasResourceType(DeviceCapabilities.ResourceType.Gateway)) {
                            LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_gen4_graphic, null);
                            ArloTextView tvWifiSSID = (ArloTextView) layout.findViewById(R.id.list_item_entry_wifi_ssid);
                            ImageView ivWifiSignalIcon = (ImageView) layout.findViewById(R.id.settings_imageview_wifi_level);

                            // With no signal value the icon falls back to level 1.
                            if (camera.getPropertiesData() != null && camera.getPropertiesData().getSignalStrength() != null) {
                                ivWifiSignalIcon.setImageLevel(camera.getPropertiesData().getSignalStrength());
                            } else {
                                ivWifiSignalIcon.setImageLevel(1);
                            }

                            String ssid = camera.getPropertiesData().getSSID();
                            itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);
                            // An empty SSID shows the text for a camera that is linked to its base
                            // station rather than a blank line.
                            if (ssid != null && !ssid.contentEquals(""))
                                tvWifiSSID.setText(ssid);
                            else
                                tvWifiSSID.setText(getString(R.string.system_settings_gen4_camera_wifi_linked_to_bs));
                            itemWifi.setView(layout);
                            items.add(itemWifi);

                        } else {
                            LinearLayout layoutWifiInfo = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_graphic, null);
                            ArloTextView tvWifiSSID = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_ssid);
                            ArloTextView tvWifiSignalPercentage = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_signal_percentage);
                            ImageView ivWifiSignalIcon = (ImageView) layoutWifiInfo.findViewById(R.id.settings_imageview_wifi_level);

                            if (camera.getPropertiesData() != null && camera.getPropertiesData().getSignalStrength() != null) {
                                // Each signal step is shown as 25 percent, so level 3 reads "75%"
                                // and level 4 reads "100%".
                                tvWifiSignalPercentage.setText(camera.getPropertiesData().getSignalStrength() * 25 + "%");
                                ivWifiSignalIcon.setImageLevel(camera.getPropertiesData().getSignalStrength());
                            } else {
                                tvWifiSignalPercentage.setText("0%");
                                ivWifiSignalIcon.setImageLevel(1);
                            }

                            String ssid = camera.getPropertiesData().getSSID();
                            // The SSID is shown only when the parent is online and the SSID is not
                            // blank. Otherwise the row says "disabled" and hides both signal
                            // widgets.
                            if (camera.getParentBasestation() != null && ssid != null && !ssid.trim().contentEquals("") && camera.getParentBasestation().isOnline()) {
                                itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);
                                tvWifiSSID.setText(ssid);
                            } else {
                                itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);
                                tvWifiSSID.setText(getResourceString(R.string.status_label_disabled));
                                ivWifiSignalIcon.setVisibility(View.GONE);
                                tvWifiSignalPercentage.setVisibility(View.GONE);
                            }
                            itemWifi.setView(layoutWifiInfo);

                            // The arrow is shown under the same condition onItemClick checks
                            // before starting Wi-Fi setup, so only rows that respond show it.
                            if (AppModeManager.getInstance().isClientOnCloud() && mPermission.canChangeConnection()
                                    && (camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs || camera.getModelId().equalsIgnoreCase("ABC1000"))) {
                                itemWifi.setArrowVisible(true);
                            } else
                                itemWifi.setArrowVisible(false);

                            items.add(itemWifi);
                        }
                    }

                    // The LTE block is not gated on isOnline as a whole. Identity rows such as
                    // IMEI, ICCID and firmware still appear offline, while roaming, network mode,
                    // band and IP require the camera to be online.
                    if (capabilities.getConnectivity().hasLTE() && camera != null && camera.getParentBasestation() != null) {
                        if (sItemNetwork == null) {
                            sItemNetwork = new SectionItem(getResourceString(R.string.system_settings_device_settings_label_network));
                            items.add(sItemNetwork);
                        }

                        // The mobile usage row requires the camera to be on the mobile plan, to
                        // have statistics, and to have a plan id the model knows.
                        if (camera.isArloMobilePlan() && camera.getArloMobileStatistics() != null && VuezoneModel.getMobilePlan(camera.getArloMobileStatistics().getPlanId()) != null) {
                            EntryItem itemArloMobile = new EntryItem(getString(R.string.system_settings_lte_mvno_title_arlo_mobile_usage), null);
                            itemArloMobile.setArrowVisible(true);
                            items.add(itemArloMobile);
                        }

                        if (mPermission.canChangeConnection()) {
                            itemAPNSettings = new EntryItem(getResourceString(R.string.system_settings_lte_camera_label_apn_settings), null);
                            itemAPNSettings.setArrowVisible(true);
                            items.add(itemAPNSettings);
                        }

                        // Roaming and network-mode permissions depend on both the model id and the
                        // parent's LTE carrier firmware. A missing entry leaves the permission
                        // null, which hides the row.
                        DevicePermissions ltePermissions = DevicePermissions.getPermissions(camera.getModelId());
                        DevicePermissions.Connectivity lteConnectivityPermissions = null;
                        if (ltePermissions != null) {
                            lteConnectivityPermissions = ltePermissions.getLteConnectivityOption(camera.getParentBasestation().getLteCarrierFw());
                        }

                        DevicePermissions.PermissionType permission = null;
                        if (lteConnectivityPermissions != null) {
                            permission = lteConnectivityPermissions.getRoamingPermission();
                        }

                        // Hidden permissions drop the roaming row. A ReadWrite permission makes
                        // the switch editable, and any other visible permission shows it disabled.
                        if (mPermission.canChangeConnection() && isOnline && (permission != null && permission != DevicePermissions.PermissionType.Hidden)) {
                            itemSwitchRoaming = new EntryItemSwitch(getResourceString(R.string.system_settings_lte_camera_label_roaming), null);
                            itemSwitchRoaming.setSwitchOn(camera.getParentBasestation().getLteRoamingAllowed());
                            itemSwitchRoaming.setEnabled((permission == DevicePermissions.PermissionType.ReadWrite));
                            items.add(itemSwitchRoaming);
                        }

                        LinearLayout layoutLTEInfo = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_lte_graphic, null);
                        ArloTextView tvLTESSID = (ArloTextView) layoutLTEInfo.findViewById(R.id.list_item_entry_lte_ssid);
                        ArloTextView tvLTESignalPercentage = (ArloTextView) layoutLTEInfo.findViewById(R.id.list_item_entry_lte_signal_percentage);
                        ImageView ivLTESignalIcon = (ImageView) layoutLTEInfo.findViewById(R.id.settings_imageview_lte_level);
                        itemSignalStrength = new EntryItem(getResourceString(R.string.system_settings_lte_camera_label_signal_strength), null);

                        // Online shows the LTE network name and signal level. Offline shows
                        // "getting status" while connecting and "disabled" otherwise, with the
                        // icon hidden in both cases.
                        if (isOnline) {
                            tvLTESSID.setText(camera.getParentBasestation().getLteNetworkName());
                            ivLTESignalIcon.setImageLevel(camera.getParentBasestation().getLteSignalStrength());
                            ivLTESignalIcon.setVisibility(View.VISIBLE);

                        } else {
                            if (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.connecting) {
                                tvLTESSID.setText(getResourceString(R.string.status_label_getting_status));
                                ivLTESignalIcon.setVisibility(View.GONE);
                            } else {
                                tvLTESSID.setText(getResourceString(R.string.status_label_disabled));
                                ivLTESignalIcon.setVisibility(View.GONE);
                            }
                        }
                        tvLTESignalPercentage.setVisibility(View.GONE);
                        itemSignalStrength.setView(layoutLTEInfo);
                        items.add(itemSignalStrength);

                        DevicePermissions.PermissionType networkModePermission = null;
                        if (lteConnectivityPermissions != null) {
                            networkModePermission = lteConnectivityPermissions.getNetworkModePermission();
                        }
                        // Network mode follows the same permission rules as roaming. The arrow
                        // appears only for ReadWrite, which onItemClick re-checks before opening
                        // the editor.
                        if (mPermission.canChangeConnection() && isOnline && (networkModePermission != null && networkModePermission != DevicePermissions.PermissionType.Hidden)) {

                            itemNetworkMode = new EntryItem(getString(R.string.system_settings_lte_camera_label_network_mode), null);

                            if (networkModePermission == DevicePermissions.PermissionType.ReadWrite) {
                                itemNetworkMode.setArrowVisible(true);
                            }

                            // Only "auto", "lteOnly" and "wcdmaOnly" (case-insensitive) get a
                            // subtitle; any other mode string leaves it empty.
                            if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("auto"))
                                itemNetworkMode.setSubtitle(getResourceString(R.string.system_settings_lte_camera_network_mode_label_auto));
                            else if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("lteOnly"))
                                itemNetworkMode.setSubtitle(getResourceString(R.string.system_settings_lte_camera_network_mode_label_lte));
                            else if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("wcdmaOnly"))
                                itemNetworkMode.setSubtitle(getResourceString(R.string.system_settings_lte_camera_network_mode_label_hspa));

                            items.add(itemNetworkMode);
                        }

                        if (isOnline) {
                            EntryItem itemBand = new EntryItem(getString(R.string.system_settings_lte_camera_label_band), null);
                            // The active network name is upper-cased and the band number is
                            // prefixed with " B", so "lte" on band 12 shows "LTE B12".
                            itemBand.setSubtitle(camera.getParentBasestation().getLteActiveNetwork().toUpperCase() + " B" + camera.getParentBasestation().getLteRfBand());
                            items.add(itemBand);

                            EntryItem itemIPAddress = new EntryItem(getString(R.string.system_settings_lte_camera_label_ip_address), null);
                            itemIPAddress.setSubtitle(camera.getParentBasestation().getLteWwanIpAddr());
                            items.add(itemIPAddress);
                        }

                        // IMEI and ICCID rows need a non-null value, while the phone number row
                        // also requires a non-empty one.
                        if (camera.getParentBasestation().getLteImei() != null) {
                            EntryItem itemIMEI = new EntryItem(getString(R.string.system_settings_lte_camera_label_imei_info), null);
                            itemIMEI.setSubtitle(camera.getParentBasestation().getLteImei());

                            items.add(itemIMEI);
                        }

                        if (camera.getParentBasestation().getLteIccid() != null) {
                            EntryItem itemICCID = new EntryItem(getString(R.string.system_settings_lte_camera_label_iccid), null);
                            itemICCID.setSubtitle(camera.getParentBasestation().getLteIccid());

                            items.add(itemICCID);
                        }

                        if (camera.getParentBasestation().getLteMsisdn() != null && !camera.getParentBasestation().getLteMsisdn().isEmpty()) {
                            EntryItem itemMSISDN = new EntryItem(getString(R.string.account_setup_label_phone_number), null);
                            itemMSISDN.setSubtitle(camera.getParentBasestation().getLteMsisdn());

                            items.add(itemMSISDN);
                        }

                        String modemVersion = camera.getParentBasestation().getLteFwVersion();
                        String fwVersion = camera.getPropertiesData().getLteSystemVersion();
                        // Both versions must be non-empty. When the system version has an
                        // underscore, everything up to and including its last underscore is joined
                        // with the modem version minus its fixed prefix, so "1.0_7" with a modem
                        // version of that prefix plus "2.3" shows "1.0_2.3". Without an underscore
                        // the system version is shown as is.
                        if ( (! modemVersion.isEmpty()) && (! fwVersion.isEmpty())  ) {
                            EntryItem itemModemVersion = new EntryItem(getString(R.string.label_firmware), null);
                            if (fwVersion.contains("_")) {
                                String version = fwVersion.substring(0, fwVersion.lastIndexOf("_")+1)+ modemVersion.replace("ARLO.FX.", "");
                                itemModemVersion.setSubtitle(version);
                            }else {
                                itemModemVersion.setSubtitle(fwVersion);
                            }
                            items.add(itemModemVersion);
                        }
                    }
                }
            }
        }

        // The device info row sits outside the inactive-camera check, so it appears for synced
        // cameras too when the permission allows.
        if (mPermission.canSeeDeviceInfo()) {

            items.add(new SeparatorItem());

            itemDeviceInfo = new EntryItem(getResourceString(R.string.system_settings_device_settings_label_device_info), null);
            itemDeviceInfo.setArrowVisible(true);

            // The alert badge appears when an update is available and permitted for the camera
            // itself, for its gateway parent (only when the camera has a gateway), or for a base
            // station.
            if ((camera != null && ((camera.isUpdateAvailable() && camera.getPermissions().canUpdateDevice()) || (camera.hasGateway() && camera.getParentBasestation().isUpdateAvailable() && camera.getParentBasestation().getPermissions().canUpdateDevice())))
                    || (null != basestation && basestation.isUpdateAvailable() && basestation.getPermissions().canUpdateDevice()) ) {
                itemDeviceInfo.setView(getAlertView());
            }

            items.add(itemDeviceInfo);
        }

        // With PKI sharing on, a camera screen shows one of three rows: a tappable email row when
        // both the private key and this camera's peer certificate exist, or a description saying
        // which of the two is missing.
        if(FeatureAvailability.isPKISharingEnabled() && camera!=null){
            items.add(new SeparatorItem());

            if(SecurityUtils.getInstance().privateKeyExists()){
                if(SecurityUtils.getInstance().peerCertificateExists(camera.getUniqueId())){
                    mItemSendPKI = new EntryItem("Email PKI data", "Peer certificate & private key");
                    items.add(mItemSendPKI);
                } else {
                    items.add(new DescriptionItem("Peer certificate not found for this device"));
                }
            } else {
                items.add(new DescriptionItem("Private key not found"));
            }

        }

        // Enable states are applied after the rows are built, because that method edits the motion
        // and positioning rows created above.
        updateMotionAndPositionModeControlsState();

        adapter.notifyDataSetChanged();

    }

    @Override
    public void setupHeader(View v) {

        View view = v.findViewById(R.id.settings_bar_edit_device);
        if (view != null) {
            String[] text = new String[]{getBackString(), getResourceString(R.string.camera_settings_label_title), ""};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.camera_settings_label_title, R.layout.settings_device_capabilities, null, new SetupField[0]);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Item item = (Item) parent.getAdapter().getItem(position);

        if (item.getType() == ITEM_TYPE.entryItem) {

            String sItemTitle = ((EntryItem) item).getTitle();

            if (sItemTitle.equalsIgnoreCase(getString(R.string.system_settings_lte_mvno_title_arlo_mobile_usage))) {

                Bundle args = new Bundle(1);
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());

                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsArloMobileUsageFragment.class));

            } else if ( sItemTitle.equalsIgnoreCase(getResources().getString(R.string.system_device_settings_subtitle_camera_positioning)) ){
                Bundle args = new Bundle(1);
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());

                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsGen4CameraPositioningFragment.class));
            } else if ( sItemTitle.equalsIgnoreCase(getResources().getString(R.string.camera_settings_label_motion_detection_test)) ){
                // Models "VMC4030" and "VMC4030p" use a different motion test screen; every other
                // model, including one with a null model id, uses the generic one.
                if ((camera.getModelId() != null) && (camera.getModelId().equalsIgnoreCase("VMC4030") || camera.getModelId().equalsIgnoreCase("VMC4030p"))) {
                    Bundle args = new Bundle(1);
                    args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsGen4MotionTestFragment.class));
                }else{
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsMotionDetectionTestFragment.class));
                }
            } else if (sItemTitle.equalsIgnoreCase(getResourceString(R.string.base_station_settings_label_time_zone))) {
                // Time zone editing always targets a base station: the camera's parent when a
                // camera is shown.
                BaseStation info = basestation;
                if (camera != null) {
                    info = camera.getParentBasestation();
                }

                Bundle args = new Bundle();
                args.putString("com.torvilor.android.BASESTATION", info.getDeviceId());    //	use real basestation object

                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsTimeZoneFragment.class));
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_label_video_settings))) {
                AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings");
                Bundle args = new Bundle(1);
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsCameraVideoFragment.class));
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_label_audio_settings))) {
                AppSingleton.getInstance().sendViewGA("DeviceSettings_AudioSettings");
                Bundle args = new Bundle(1);
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsCameraAudioFragment.class));
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_device_settings_label_device_info))) {
                Bundle args = new Bundle();

                if (camera != null) {
                    args.putString("com.torvilor.android.UNIQUE_ID", camera.getUniqueId());
                } else if (basestation != null) {
                    args.putString("com.torvilor.android.UNIQUE_ID", basestation.getUniqueId());
                }

                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsDeviceInfoFragment.class));

            } else if (item.equals(itemAPNSettings)) {
                openLTEAPNSettings();
            }  else if (item.equals(itemSDCard)) {
                // Only admins and owners of the parent base station can open SD card settings; for
                // others the tap does nothing.
                if (camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole()) {
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.storage.SD_DEVICEID", sStorageDeviceID);
                    args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsSDCardFragment.class));
                }
            } else if (item.equals(itemDeviceName)) {
                // For a camera, cloud mode passes the unique id and local mode passes the device
                // id. If both devices are set, the camera's id is written last and wins.
                Bundle args = new Bundle();
                if (null != basestation) {
                    args.putString("com.torvilor.android.UNIQUE_ID", basestation.getUniqueId());
                }
                if (null != camera) {
                    if (AppModeManager.getInstance().isClientOnCloud())
                        args.putString("com.torvilor.android.UNIQUE_ID", camera.getUniqueId());
                    else
                        args.putString("com.torvilor.android.UNIQUE_ID", camera.getDeviceId());
                }

                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceNameFragment.class);
                activity.nextFragment(klassBundle);
            } else if (item.equals(itemNetworkMode)) {
                // The permission is read again at tap time, so a row shown read-only (no arrow)
                // does nothing when tapped.
                DevicePermissions ltePermissions = DevicePermissions.getPermissions(camera.getModelId());
                if (ltePermissions != null && ltePermissions.getLteConnectivityOption(camera.getParentBasestation().getLteCarrierFw()) != null && ltePermissions.getLteConnectivityOption(camera.getParentBasestation().getLteCarrierFw()).getNetworkModePermission() == DevicePermissions.PermissionType.ReadWrite) {
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsLTENetworkModeFragment.class));
                }
            } else if (item.equals(itemUSBDevice)) {

                Bundle args = new Bundle();
                BaseStation usbInfo = basestation;
                if (camera != null) {
                    usbInfo = camera.getParentBasestation();
                }
                args.putString("com.torvilor.android.BASESTATION", usbInfo.getDeviceId());    //	use real basestation object

                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsUSBSelectionFragment.class));

            } else if (item.equals(itemWifi)) {
                // Wi-Fi setup is reachable only under the same condition that showed the arrow,
                // and it waits for DeviceSupport to finish initializing behind the wait dialog.
                if (AppModeManager.getInstance().isClientOnCloud() && mPermission.canChangeConnection() && (camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs || camera.getModelId().equalsIgnoreCase("ABC1000")))
                {

                    AppSingleton.getInstance().sendViewGA("DeviceSettings_WiFi");

                    DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                        @Override
                        public void onLoadStarted() {
                            AppSingleton.getInstance().startWaitDialog(getActivity());
                        }

                        @Override
                        public void onLoadFinished() {
                            AppSingleton.getInstance().stopWaitDialog();
                        }

                        @Override
                        public void run() {
                            startWiFiSetup();
                        }
                    });
                }
            } else if (item.equals(itemArloSmart)) {
                // Enabled analytics open the alert settings. Otherwise the "add" row opens the
                // subscription flow in its change-plan mode.
                if (camera.isAnalyticsEnabled()) {
                    Bundle args = new Bundle(1);
                    args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                    SettingsFragmentKlassBundle bundle = new SettingsFragmentKlassBundle(args, SettingsArloSmartAlertsFragment.class);
                    activity.nextFragment(bundle);
                } else {
                    Bundle args = new Bundle(1);
                    args.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE", SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changePlanOptions);
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsSubscriptionFragment.class));
                }
            } else if (item.equals(itemCameraLed)) {
                Bundle args = new Bundle(1);
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                SettingsFragmentKlassBundle bundle = new SettingsFragmentKlassBundle(args, SettingsCameraLedFragment.class);
                activity.nextFragment(bundle);
            } else if (item.equals(mItemSendPKI)) {
                sendPKIDataEmail();
            } else if (item.equals(mItemQuickStream)) {
                showQuickStreamDialog();
            }
        }
    }

    @Override
    public void onSwitchClick(final EntryItemSwitch mySwitchItem) {

        if (mySwitchItem.equals(itemSwitchRoaming)) {
            // Turning roaming on needs confirmation. The switch is put back to off at once, and
            // only the dialog's OK caches true and sends it. Cancelling leaves the switch off with
            // nothing sent.
            if (itemSwitchRoaming.isSwitchOn()) {
                itemSwitchRoaming.setSwitchOn(false);
                // The redraw is posted so it happens on a later pass of the UI thread rather than
                // inside the current switch callback.
                listview.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                        getResourceString(R.string.system_settings_lte_dialog_title_allow_roaming),
                        getResourceString(R.string.system_settings_lte_dialog_label_allow_roaming));
                confirmationDialog.setOKButtonText(getResourceString(R.string.activity_yes));
                confirmationDialog.setCallback(new ConfirmationDialogCallback() {
                    @Override
                    public void onConfirmationOkClicked() {
                        mCachedSettings.putSetting(CACHED_SETTING.roamingAllowed, true);
                        // isFinishing is set before sending, so the server's "is" reply in
                        // bsResponseProcessor refreshes the rows and stops the wait dialog but
                        // does not call delayedFinish.
                        synchronized (finishingLock) {
                            isFinishing = true;
                        }
                        updateLTECameraSettings();
                    }

                    @Override
                    public void onConfirmationCancelClicked() {

                    }
                });
                confirmationDialog.show(getFragmentManager(), "ROAMING_POPUP");

            } else {
                // Turning roaming off is sent at once with the switch's current value, which is
                // false on this branch.
                mCachedSettings.putSetting(CACHED_SETTING.roamingAllowed, itemSwitchRoaming.isSwitchOn());
                synchronized (finishingLock) {
                    isFinishing = true;
                }
                updateLTECameraSettings();
            }
        } else if (mySwitchItem.equals(itemSwitchPrivacy)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings", "CameraOnOff", null);
            // The switch means "camera on", so its new state is inverted to get the privacy flag
            // that is sent.
            final boolean privacyActive = !mySwitchItem.isSwitchOn();

            AppSingleton.getInstance().startWaitDialog(activity);

            //The response will be automatically processed and updated through SSE response if there is a change
            camera.getPropertiesData().setPrivacyActive(privacyActive);

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("privacyActive", privacyActive);

                // On HTTP failure or SSE failure the local flag is reverted. A properties object
                // in the reply overwrites the local flag with the device's value and posts a
                // refresh.
                HttpApi.getInstance().setCamera(jsonObject, camera, new IAsyncSSEResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int id, String errMessage) {
                        Log.d(TAG_LOG, "onHttpFinished: " + success + "; " + errMessage);
                        if (!success) {
                            revertPrivacy(privacyActive);
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject object) {
                        com.torvilor.android.logger.Log.d(TAG_LOG, "parseJsonResponseObject: " + object.toString());
                        if (object.has("properties")) {
                            try {
                                JSONObject properties = object.getJSONObject("properties");
                                if (properties.has("privacyActive")) {
                                    boolean privacyActive = properties.getBoolean("privacyActive");
                                    camera.getPropertiesData().setPrivacyActive(privacyActive);

                                    listview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The wait dialog is stopped for any object reply, including one without a
                        // privacy value.
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray array) {
                        Log.d(TAG_LOG, "parseJsonResponseArray: " + array.toString());
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void onHttpSSEFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
                        Log.d(TAG_LOG, "onHttpSSEFailed: " + errMessage);
                        revertPrivacy(privacyActive);
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                });
            }catch (JSONException e){
                e.printStackTrace();
                Log.d(TAG_LOG, "Bad responce: " + e.getMessage());
                AppSingleton.getInstance().stopWaitDialog();
            }

        } else if (mySwitchItem.equals(itemWalkthroughTutorial)) {
            // Turning the tour on also re-enables four related tutorial hints; turning it off only
            // clears the tour flag.
            Preferences.setShowArloBabyTourEducational(mySwitchItem.isSwitchOn());
            if(mySwitchItem.isSwitchOn()) {
                Preferences.setShowAddSoundEducational(mySwitchItem.isSwitchOn());
                Preferences.setShowSoundPlayerPlayListEducational(mySwitchItem.isSwitchOn());
                Preferences.setShowAirSensorTimelinesEducation(mySwitchItem.isSwitchOn());
                Preferences.setShowEditSensorSettingsEducational(mySwitchItem.isSwitchOn());
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotification(IBSNotification notification) {
        if (!isPaused) {
            try {
                boolean bRefresh = false;
                boolean isNotificationForCurrentBS = false;

                if (notification.getSmartDevice() != null && camera != null && notification.getSmartDevice().equals(camera)) {
                    bRefresh = true;
                } else if (notification.getGatewayDevice() != null && (camera != null && camera.getParentBasestation() != null && camera.getParentBasestation().equals(notification.getGatewayDevice()) || (basestation != null && basestation.equals(notification.getGatewayDevice()))))    //	base station direct event
                {
                    bRefresh = true;

                    // A storage event for this base station re-reads the storage device id, so the
                    // next refresh looks up the right StorageInfo.
                    if (notification.getResourceType() == HttpApi.BS_RESOURCE.storage) {
                        if (basestation != null)
                            sStorageDeviceID = basestation.getStorageDeviceID();
                        else if (camera != null && camera.getParentBasestation() != null)
                            sStorageDeviceID = camera.getParentBasestation().getStorageDeviceID();
                    }

                } else if (notification.isTransactionSse()) {
                    if (notification.getResourceType() == HttpApi.BS_RESOURCE.basestation && notification.getGatewayDevice() != null && notification.getGatewayDevice() instanceof BaseStation) {
                        // Compared with the snapshot from onCreateView. A different activity state
                        // also starts a fresh USB storage request.
                        if (mCurrentActivityState != ((BaseStation) notification.getGatewayDevice()).getActivityState()) {
                            callUSBStorageInfo();
                            bRefresh = true;
                        }
                    } else if (notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
                        bRefresh = true;
                    } else if (notification.getResourceType() == HttpApi.BS_RESOURCE.storage) {
                        bRefresh = true;
                    }

                }

                final boolean finalBRefresh = bRefresh;
                if (finalBRefresh) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }

                //	if notification for the same basestation?
                if ( notification.getSmartDevice() != null && notification.getSmartDevice().getParent() != null && basestation != null && notification.getSmartDevice().getParent().getDeviceId().equals(basestation.getDeviceId())) {
                    // Marks the event as belonging to this screen's base station when the event's
                    // device has it as parent, when it is a camera transaction, or when the camera
                    // named in the resource path has this base station as parent.
                    isNotificationForCurrentBS = true;
                } else if (notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
                    isNotificationForCurrentBS = true;
                } else {
                    String resource = notification.getResource();
                    if (null == resource)
                        return;
                    // The camera serial is the text after the first slash, so "cameras/X1" gives
                    // "X1". A resource with no slash has indexOf -1, and substring(0) keeps the
                    // whole string.
                    String cameraSerial = resource.substring(resource.indexOf("/") + 1);

                    CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(cameraSerial);
                    if (null != cameraInfo && null != basestation && cameraInfo.getParentBasestation().getDeviceId().equals(basestation.getDeviceId())) {
                        isNotificationForCurrentBS = true;
                    }
                }
                // Only base station screens update the restart button here; camera screens get it
                // from updateButtons during refresh.
                if (isNotificationForCurrentBS) {
                    if (null != basestation) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnRestart.setEnabled((basestation.isBusy() ? false : true));
                            }
                        });
                    }
                }
            } catch (Throwable th) {
                // Any exception is logged so one bad notification does not stop later ones.
                Log.e(TAG_LOG, "Error processing notification for BaseStation");
                if (null != th.getMessage()) {
                    Log.e(TAG_LOG, th.getMessage());
                }
                th.printStackTrace();
            }
        }

    }

    @Override
    public void handleDataModelChange(EventObject e) {
        DataModelEventClass change = (DataModelEventClass) e;
        if (null != camera && change.getEventType() == DataModelEventClass.ChangeType.CAMERA_CHANGE && itemSwitchPrivacy != null && (change.getDeviceID().isEmpty() || change.getDeviceID().equals(camera.getDeviceId()))) {
            itemSwitchPrivacy.setEnabled(!camera.isPrivacyUpdating());
        } else if (change.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE && (change.getDeviceID().isEmpty() || (camera != null && camera.getParentId().equalsIgnoreCase(change.getDeviceID())) || (basestation != null && basestation.getDeviceId().equalsIgnoreCase(change.getDeviceID())))) {
            refresh();
        }
    }

    @Override
    public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones) {
        if ((basestation != null && basestation.getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online)
                || (camera != null && camera.getParentBasestation() != null)) {
            setupTimeZone();
        }
    }

    @Override
    public void onNetgearTimeZonesParseFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                itemTimeZone.setSubtitle(getResourceString(R.string.status_label_error));
                itemTimeZone.setEnabled(false);
            }
        });
    }

    @Override
    public void onTextCmdClick(String text) {

        if (text.equals(getBackString())) {
            activity.onBackPressed();
        } else if (text.equals(getSaveString())) {
        }
    }

    /**
     * Camera screens show "inactive" plus the activate button for deactivated or synced cameras.
     * Otherwise the status follows the connection state: available or batteryCritical hides it,
     * unavailable shows "offline", connecting shows "getting status", and any other state hides
     * it. With capabilities null, an available camera shows "getting status" instead. Base station
     * screens map offline, online and unknown the same way.
     */
    private void updateStatus() {
        synchronized (tvStatus) {
            if ((tvStatus != null) && (btnActivate != null)) {
                if (camera != null) {

                    if (camera.getState() == ArloSmartDevice.DEVICE_STATE.deactivated || camera.getState() == ArloSmartDevice.DEVICE_STATE.synced) {
                        tvStatus.setText(getResourceString(R.string.system_device_settings_disabled_label_device_is_inactive));
                        tvStatus.setVisibility(View.VISIBLE);
                        btnActivate.setVisibility(View.VISIBLE);
                    } else {
                        IBSNotification.ConnectionState state = camera.getPropertiesData().getConnectionState();
                        if ((state == IBSNotification.ConnectionState.available || state == IBSNotification.ConnectionState.batteryCritical) && capabilities != null) {
                            tvStatus.setVisibility(View.GONE);
                        } else if (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable){
                            tvStatus.setText(getResourceString(R.string.status_label_offline));
                            tvStatus.setVisibility(View.VISIBLE);
                        } else if (state != IBSNotification.ConnectionState.connecting && capabilities != null) {
                            tvStatus.setVisibility(View.GONE);
                        } else {
                            tvStatus.setText(getResourceString(R.string.status_label_getting_status));
                            tvStatus.setVisibility(View.VISIBLE);
                        }

                        btnActivate.setVisibility(View.GONE);
                    }
                } else if(basestation != null) {

                    switch (basestation.getConnectivityStatus())
                    {
                        case offline:
                            tvStatus.setText(getResourceString(R.string.status_label_offline));
                            tvStatus.setVisibility(View.VISIBLE);
                            break;
                        case online:
                            tvStatus.setVisibility(View.GONE);
                            break;
                        case unknown:
                            tvStatus.setText(getResourceString(R.string.status_label_getting_status));
                            tvStatus.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Chooses the base station whose connectivity status decides the row (the camera's parent when
     * a camera is shown) and stores it in mCurrentBSStatus. It then posts the matching row update
     * to the UI thread, since the call can come from the time-zone parsing callback.
     */
    private void setupTimeZone() {
        if (camera != null) {
            mCurrentBSStatus = camera.getParentBasestation().getConnectivityStatus();
        } else if (basestation != null) {
            mCurrentBSStatus = basestation.getConnectivityStatus();
        }

        switch (mCurrentBSStatus) {
            case online:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String timeZoneUi = getTimeZoneUi();
                        if (timeZoneUi != null) {
                            itemTimeZone.setSubtitle(timeZoneUi);
                            itemTimeZone.setEnabled(true);

                            // When no known zone matches, the placeholder text comes back. The
                            // title then turns red and the header's right command is disabled
                            // until a zone is chosen.
                            if (timeZoneUi.contentEquals(getString(R.string.system_setup_timezone_choose_place_holder))) {
                                itemTimeZone.setTitleTextColorId(R.color.arlo_alert_red);
                                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);
                            } else {
                                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case offline:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        itemTimeZone.setSubtitle(getResourceString(R.string.status_label_offline));
                        itemTimeZone.setEnabled(false);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case unknown:

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        itemTimeZone.setSubtitle(getResourceString(R.string.status_label_getting_status));
                        itemTimeZone.setEnabled(false);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Looks up a known zone whose entry contains the base station's location and returns its
     * display text, or the "choose" placeholder when nothing matches.
     */
    private String getTimeZoneUi() {
        String location = "";
        if (camera != null) {
            location = camera.getParentBasestation().getNetgearTimeZone().getLocation();
        } else if (basestation != null) {
            location = basestation.getNetgearTimeZone().getLocation();
        }
        NetgearTimeZone timeZone = TimeZoneUtils.findNetgearTimeZoneContains(location);

        String sRet = getString(R.string.system_setup_timezone_choose_place_holder);

        if (timeZone != null) {

            sRet = timeZone.getUi();
        }

        return sRet;
    }

    /**
     * Handles replies for USB storage info or policy; isPolicy decides which static task field is
     * cleared. The base station model is updated from the reply and a refresh is posted, and the
     * wait dialog is stopped after parsing, on a failed HTTP call, and on an SSE failure.
     */
    class StorageUSBResponseProcessor implements IAsyncSSEResponseProcessor {

        private boolean isPolicy = false;

        public StorageUSBResponseProcessor(boolean isPolicy) {
            this.isPolicy = isPolicy;
        }

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            if (!success) {
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject object) {

            try {
                if (isPolicy) {
                    // The task field is cleared first, so callUSBStorageInfo does not cancel a
                    // request that has already answered.
                    getUSBStoragePolicyTask = null;
                } else {
                    getUSBStorageInfoTask = null;
                }

                //	REFRESH device in device model
                if (null != basestation) {
                    // Only a base station screen writes the reply into the model, and the refresh
                    // below then reads the updated storage data.
                    basestation.parseJsonResponseObjectStorage(object);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }

            } catch (Throwable e) {

                try {
                    Log.e(TAG_LOG, "Camera storage parsing failed", e);

                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                    // toString(2) pretty-prints the reply with two-space indents and can itself
                    // throw, which the inner catch handles by only stopping the wait dialog.
                    alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));

                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable e2) {
                    e2.printStackTrace();
                    AppSingleton.getInstance().stopWaitDialog();
                }

            }

            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {

            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            if (isPolicy) {
                getUSBStoragePolicyTask = null;
            } else {
                getUSBStorageInfoTask = null;
            }
            AppSingleton.getInstance().stopWaitDialog();

            try {
                if (isTimeout) {
                    Log.d(TAG_LOG, "APD - Call to getCameraStorage timed out.");
                    VuezoneModel.reportUIError("", getString(R.string.status_timeout_no_response));
                } else {
                    VuezoneModel.reportUIError("", errMessage);
                }
            } catch (Throwable e) {
                Log.d(TAG_LOG, "BS Failed " + errMessage);
            }
        }
    }

    /**
     * Parses SD card replies into the fields above, on the same pattern as the USB processor. Only
     * the first entry of properties.media is read, and its status, recycle, size, free and
     * deviceId keys are each copied only if present.
     */
    class StorageResponseProcessor implements IAsyncSSEResponseProcessor {

        private boolean isPolicy = false;

        public StorageResponseProcessor(boolean isPolicy) {
            this.isPolicy = isPolicy;
        }

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            // A failed HTTP call only changes the text; the row shows it on the next refresh.
            if (!success) {
                sdCardStatus = getResourceString(R.string.status_label_disabled);
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject object) {

            try {

                if (isPolicy) {
                    getSDStoragePolicyTask = null;
                } else {
                    getSDStorageInfoTask = null;
                }

                JSONObject jsonPropertiesObject = null;

                if (object.has("properties"))
                    jsonPropertiesObject = object.getJSONObject("properties");

                JSONArray jsonMediaArr = null;

                if (jsonPropertiesObject != null && jsonPropertiesObject.has("media"))
                    jsonMediaArr = jsonPropertiesObject.getJSONArray("media");


                if (null != jsonMediaArr && jsonMediaArr.length() > 0) {

                    JSONObject jsonStorageObject = jsonMediaArr.getJSONObject(0);

                    // "Enabled" needs both status and recycle keys, status exactly "Ready", and
                    // recording enabled in the parent base station's SD policy. For example,
                    // {"status":"Ready","recycle":true} under a policy with recording off shows
                    // "disabled". A reply with no media entry also shows "disabled".
                    if (jsonStorageObject.has("status") && jsonStorageObject.has("recycle")) {
                        if (jsonStorageObject.getString("status").contentEquals("Ready") && camera.getParentBasestation().getSDPolicyTable() != null && camera.getParentBasestation().getSDPolicyTable().isRecordingEnabled()) {
                            sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                        } else {
                            sdCardStatus = getResourceString(R.string.status_label_disabled);
                        }
                    } else {
                        sdCardStatus = getResourceString(R.string.status_label_disabled);
                    }

                    if (jsonStorageObject.has("recycle"))
                        bAutomaticOverwrite = jsonStorageObject.getBoolean("recycle");

                    if (jsonStorageObject.has("size"))
                        lSDCardSizeBytes = jsonStorageObject.getLong("size");

                    if (jsonStorageObject.has("free"))
                        lSDCardFreeBytes = jsonStorageObject.getLong("free");

                    if (jsonStorageObject.has("deviceId"))
                        sStorageDeviceID = jsonStorageObject.getString("deviceId");

                } else {

                    sdCardStatus = getResourceString(R.string.status_label_disabled);

                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }

            } catch (Throwable e) {

                Log.e(TAG_LOG, "Camera storage parsing failed", e);

                Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                // A parse failure shows a generic error without the reply body, unlike the USB
                // processor.
                alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed));

            }

        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {

            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, Integer id, final String errMessage, String transId) {
            if (isPolicy) {
                getSDStoragePolicyTask = null;
            } else {
                getSDStorageInfoTask = null;
            }
            try {
                if (isTimeout) {
                    VuezoneModel.reportUIError("", getString(R.string.status_timeout_no_response));
                } else
                    VuezoneModel.reportUIError("", errMessage);
            } catch (Throwable e) {
                Log.d(TAG_LOG, "BS Failed " + errMessage);
            }
        }
    }

    /**
     * Handles flicker changes. The wait dialog is stopped on every callback except an array reply,
     * and a properties.antiFlicker object stores mode and autoDefault on the base station, so the
     * spinner's change check compares against the new mode.
     */
    IAsyncSSEResponseProcessor bsResponseProcessorFlicker = new IAsyncSSEResponseProcessor() {

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseObject(JSONObject object) {

            AppSingleton.getInstance().stopWaitDialog();

            boolean has = object.has("properties");
            try {
                if (has) {
                    JSONObject objProp = object.getJSONObject("properties");
                    boolean hasFlicker = objProp.has("antiFlicker");
                    if (hasFlicker) {
                        JSONObject objFlick = objProp.getJSONObject("antiFlicker");
                        int iFlicker = objFlick.getInt("mode");
                        BaseStation info = null;
                        if (basestation != null)
                            info = basestation;
                        else if (camera != null)
                            info = camera.getParentBasestation();
                        info.setflickerVersion(iFlicker);
                        // The mode is stored before autoDefault is read, so a reply without
                        // autoDefault keeps the new mode and logs the JSON error.
                        int iAuto = objFlick.getInt("autoDefault");
                        info.setflickerVersionAutoDefault(iAuto);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG_LOG, "Error Parsing JSON from BS response for antiFlicker");
                e.printStackTrace();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, Integer id, final String errMessage, String transId) {
            // Only a non-null server message is shown to the user; a null one is just logged.
            if (null != errMessage) {
                Log.e(TAG_LOG, errMessage);
                VuezoneModel.reportUIError("", errMessage);
            } else {
                Log.e(TAG_LOG, "Set Flicker failed, null error message");
            }
            AppSingleton.getInstance().stopWaitDialog();
        }
    };

    /**
     * Handles replies to setCamera and setLTECamera. A successful HTTP call clears the pending
     * edits and leaves the wait dialog up until the device answers over SSE; a failed call stops
     * the dialog.
     */
    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {

            if (success) { //	HTTP request accepted by BS. Waiting for basestation response
                Log.d(TAG_LOG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                mCachedSettings.clear();
            } else {    //	HTTP request not accepted by BS
                Log.e(TAG_LOG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject object) {

            try {
                com.torvilor.android.logger.Log.d(TAG_LOG, "APD - LTE JSON: " + object.toString());

                HttpApi.BS_ACTION action = null;

                // The action string maps to an enum name. "new" becomes NEW and any other string
                // must match a constant exactly, so an unknown action throws and is reported by
                // the catch below with the reply text.
                if (object.getString("action").equals("new"))
                    action = HttpApi.BS_ACTION.NEW;
                else
                    action = HttpApi.BS_ACTION.valueOf(object.getString("action")); // action

                // Only an "is" reply updates the camera model and posts a refresh. Any other
                // action shows an error alert with the pretty-printed reply.
                if (action == HttpApi.BS_ACTION.is) {
                    camera.parseJsonResponseObject(object);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        });
                    }

                    synchronized (finishingLock) { //	already fading out
                        if (isFinishing) {
                            AppSingleton.getInstance().stopWaitDialog();
                            return;
                        } else
                            isFinishing = true;
                    }

                    // Reached only when no earlier code set isFinishing, so delayedFinish is
                    // scheduled at most once while the flag stays set.
                    delayedFinish();
                } else {
                    com.torvilor.android.logger.Log.e(TAG_LOG, "Response action is not type is");
                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                    alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                }

            } catch (Throwable e) {

                try {
                    com.torvilor.android.logger.Log.e(TAG_LOG, "Mode parsing failed", e);

                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                    alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));

                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable e2) {
                    e2.printStackTrace();
                    AppSingleton.getInstance().stopWaitDialog();
                }

            }

            // Stops the wait dialog after both the "is" and the error-alert branches, since
            // neither returns early.
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
            com.torvilor.android.logger.Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout,Integer id, String errMessage, String transId) {
            AppSingleton.getInstance().stopWaitDialog();

            VuezoneModel.reportUIError("", errMessage);
        }
    };

    /**
     * Handles the reboot request. The HTTP result clears the static guard; success shows a
     * "rebooting" alert, and dismissing it marks the base station offline locally and returns to
     * the main screen. Failure shows the server message under the error title.
     */
    IAsyncSSEResponseProcessor bsResponseProcessorReboot = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            rebootBSTask = null;

            Log.d(TAG_LOG, "==== BS command request accepted by hmsweb.Waiting for basestation response .... ======");
            if (success) {
                Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.INFO);

                alert.setCustomOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BaseStation info = basestation;
                        if (camera != null) {
                            info = camera.getParentBasestation();
                        }
                        info.setOnline(false);
                        gotoCameraPage();
                    }
                });

                alert.show(null, getResourceString(R.string.base_station_settings_message_rebooting));

            } else {
                String cErrorTitle = getResourceString(R.string.base_station_settings_label_title_error).toString();
                VuezoneModel.reportUIError(cErrorTitle, errMessage);
                Log.e(TAG_LOG, "Basestation command request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
            }
        }

        @Override
        public void parseJsonResponseObject(JSONObject object) {
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            // SSE callbacks are not acted on apart from logging a failure; the outcome is decided
            // in onHttpFinished.
            Log.e(TAG_LOG, "Reboot failed");
        }
    };

    /**
     * Only base station screens request USB storage. An outstanding request is cancelled first so
     * replies from an older request do not follow the new one.
     */
    private void callUSBStorageInfo() {
        if (null != basestation) {
            if (null != getUSBStorageInfoTask) {
                getUSBStorageInfoTask.cancel(true);
            }
            getUSBStorageInfoTask = HttpApi.getInstance().getCameraStorage(basestation, new StorageUSBResponseProcessor(false));
        }
    }

    /**
     * Sends the cached camera settings when the connection snapshot is available or
     * batteryCritical; otherwise the screen closes. The cache is cleared in both cases, so an edit
     * made while offline is dropped.
     */
    private void updateCameraSettings() {
        //	add additional setting here when needed
        if (!mCachedSettings.isEmpty()) {
            synchronized (this) {
                if ( (mCurrentConnectionState == IBSNotification.ConnectionState.available) || (mCurrentConnectionState == IBSNotification.ConnectionState.batteryCritical) ) {
                    try {
                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().setCamera(getNewCameraSettings(), camera, bsResponseProcessor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                } else {
                    // device is offline
                    finish();
                }
                mCachedSettings.clear();
            }
        }
    }


    /**
     * Same flow for LTE settings through setLTECamera. The roaming switch is its caller, and it
     * has set isFinishing before calling.
     */
    private void updateLTECameraSettings() {
        //	should only contain LTE settings
        if (!mCachedSettings.isEmpty()) {
            synchronized (this) {
                if ( (mCurrentConnectionState == IBSNotification.ConnectionState.available) || (mCurrentConnectionState == IBSNotification.ConnectionState.batteryCritical) ) {
                    try {
                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().setLTECamera(getNewLTECameraSettings(), camera, bsResponseProcessor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                } else {
                    // device is offline
                    finish();
                }
                mCachedSettings.clear();
            }
        }
    }

    /**
     * Only the LED setting is carried, under the key "idleLedEnable"; with no LED entry the object
     * is empty.
     */
    JSONObject getNewCameraSettings() throws JSONException {
        JSONObject objectProperties = new JSONObject();
        if (mCachedSettings.containsBoolean(CACHED_SETTING.LED)) {
            objectProperties.put("idleLedEnable", mCachedSettings.getBoolean(CACHED_SETTING.LED));
        }
        return objectProperties;
    }


    /**
     * Only the roaming flag is carried, under "roamingAllowed"; with no cached value the object is
     * empty.
     */
    JSONObject getNewLTECameraSettings() throws JSONException {
        JSONObject objectProperties = new JSONObject();
        if (mCachedSettings.containsBoolean(CACHED_SETTING.roamingAllowed)) {
            objectProperties.put("roamingAllowed", mCachedSettings.getBoolean(CACHED_SETTING.roamingAllowed));
        }
        return objectProperties;
    }

    /**
     * Picks the Wi-Fi setup flow by device type. arloqs starts the informational connection-type
     * page with extras, while arloq and "ABC1000" set the static page type and open the password
     * screen; other types start nothing.
     */
    public void startWiFiSetup(){
        SetupInformational.cameraId = camera.getDeviceId();
        if (camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs) {
            Intent intent = new Intent(getActivity(), SetupInformational.class);
            intent.putExtra("currentPageType", SetupInformational.SetupType.arloqs_settings);
            intent.putExtra("currentPage", SetupInformational.SetupPages.arloqs_connectiontype);
            startActivity(intent);
        } else if (camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq) {
            SetupInformational.currentPageType = SetupInformational.SetupType.arloq_settings;
            activity.startActivity(new Intent(activity, SetupWiFiPassword.class));
        } else if (camera.getModelId().equalsIgnoreCase("ABC1000")) {
            SetupInformational.currentPageType = SetupInformational.SetupType.arlobaby_settings;
            activity.startActivity(new Intent(activity, SetupWiFiPassword.class));
        }
    }

    /**
     * Opens the APN editor for this camera; camera must be set.
     */
    public void openLTEAPNSettings() {
        Bundle args = new Bundle();
        args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
        activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsLTEAPNEditFragment.class));
    }

    /**
     * Restarts the main screen as the only task and then finishes this screen.
     */
    void gotoCameraPage() {

        Intent intent = new Intent(activity, MainScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    /**
     * Restores the flag to the opposite of the failed request, so the switch shows the old state
     * after the posted refresh.
     */
    private void revertPrivacy(final boolean privacyActive) {
        camera.getPropertiesData().setPrivacyActive(!privacyActive);
        listview.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Runs only when both the motion and positioning rows exist. In motion setup mode the test row
     * is enabled and positioning is disabled. Otherwise both are enabled only with privacy off,
     * activity state idle and connection state available. Exceptions are printed and leave the
     * rows as they were.
     */
    private void updateMotionAndPositionModeControlsState(){
        if( motionTestItem != null && cameraPositioningItem != null ) {
            try {
                boolean enableItem = camera == null || !camera.getPropertiesData().isPrivacyActive();
                if (enableItem && camera.getPropertiesData().getMotionSetupModeEnabled()) {
                    motionTestItem.setEnabled(true);
                    cameraPositioningItem.setEnabled(false);
                } else {
                    enableItem = enableItem &&
                            camera.getPropertiesData().getActivityState() == IBSNotification.ActivityState.idle &&
                            camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available;
                    motionTestItem.setEnabled(enableItem);
                    cameraPositioningItem.setEnabled(enableItem);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        com.torvilor.android.logger.Log.d(TAG_LOG,"onDetach()");

        if (null != getSDStorageInfoTask) {
            getSDStorageInfoTask.cancel(true);
            getSDStorageInfoTask = null;
        }

        if (null != getSDStoragePolicyTask) {
            getSDStoragePolicyTask.cancel(true);
            getSDStoragePolicyTask = null;
        }

        if (null != getUSBStorageInfoTask) {
            getUSBStorageInfoTask.cancel(true);
            getUSBStorageInfoTask = null;
        }

        if (null != getUSBStoragePolicyTask) {
            getUSBStoragePolicyTask.cancel(true);
            getUSBStoragePolicyTask = null;
        }

        if (null != rebootBSTask) {
            rebootBSTask.cancel(true);
            rebootBSTask = null;
        }
    }

    /**
     * Zips this camera's peer certificate (named uniqueId.crt) and the app's private key
     * (private.pem) into the cache directory, then offers the file through a chooser. The file is
     * shared by a FileProvider uri with read permission granted. Any failure shows a toast.
     */
    private void sendPKIDataEmail(){

        String fileName = "";
        try {
            // The device model name is URL-encoded for the file name, so a model "AB 12" gives
            // "Certificates_AB+12.zip".
            fileName = "Certificates_" + URLEncoder.encode(android.os.Build.MODEL,"UTF-8") +".zip";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        File outputFile = new File(getActivity().getCacheDir(), fileName);

        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));

            // Compress the files
            // Add ZIP entry to output stream.
            out.putNextEntry(new ZipEntry(camera.getUniqueId()+".crt"));
            out.write(SecurityUtils.getInstance().getPeerCertificatePEM(camera.getUniqueId()).getBytes());
            out.closeEntry();

            out.putNextEntry(new ZipEntry("private.pem"));
            out.write(SecurityUtils.getInstance().getPrivateKeyPEM().getBytes());
            out.closeEntry();

            out.close();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PKI data from " + android.os.Build.MODEL + " for " + camera.getUniqueId());
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Peer certificate and key for " + camera.getUniqueId() + " attached as a ZIP archive");

            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.torvilor.android.log_file_provider", outputFile));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Unable to zip files", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The dialog's callback applies the chosen mode, stores it in the database under the cloud
     * user id or a fixed local id, and rebuilds the list so the quick-stream row shows the new
     * mode.
     */
    private void showQuickStreamDialog(){
        QuickStreamDialog dialog = QuickStreamDialog.newInstance(camera.getDeviceId());

        dialog.setCallback(new QuickStreamDialogCallback() {
            @Override
            public void onQuickStreamOptionSelected(DeviceCapabilities.AutoStreamOption mode) {
                camera.setQuickStreamMode(mode);

                //Also stored to DB
                DatabaseModelController dmc = new DatabaseModelController();

                String userId = AppModeManager.getInstance().isClientOnCloud() ? VuezoneModel.getUserID() : "com.torvilor.android.LOLA_USER_ID";
                dmc.saveQuickStreamMode(camera.getDeviceId(), userId, camera.getQuickStreamMode());
                dmc.CloseDatabase();

                refresh();
            }
        });

        dialog.show(getFragmentManager(), "QUICK_STREAM");
    }

    /**
     * Mode on shows "always on" and wifi shows "Wi-Fi only"; a LOLA_BUILD shows plain "On" for
     * both. Any other mode shows "Off".
     */
    private String getQuickStreamModeName(){

        String modeName;
        switch ( camera.getQuickStreamMode()){
            case on:
                modeName = !VuezoneModel.LOLA_BUILD ? getString(R.string.system_settings_qs_label_always_on)
                        : getString(R.string.common_word_cap_on);
                break;
            case wifi:
                modeName = !VuezoneModel.LOLA_BUILD ? getString(R.string.system_settings_qs_label_wifi_only)
                        : getString(R.string.common_word_cap_on);
                break;
            default:
                modeName = getString(R.string.common_word_cap_off);
                break;
        }

        return modeName;
    }
}
