/*
 * Builds a camera's video settings screen and sends the user's edits to the camera through its
 * base station. The screen has a resolution row, an invert-image switch, a power mode switch and a
 * snapshot preview with a draggable zoom area. Each edit is first stored in mCachedSettings.
 * updateCameraInfo then turns the cache into one JSON request, and bsResponseProcessor handles the
 * reply. Server-sent events arrive in onNotification, which refreshes the list, swaps in new
 * full-frame snapshots and retries snapshot requests. The isFinishing flag decides whether a
 * successful reply closes the screen.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Resolution;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.OnSelectionAreaChangedListener;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.PowerModeSwitch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for a single camera, chosen by the camera id passed in the fragment arguments;
 * it also listens for switch toggles, list row taps, server-sent events and data model changes.
 */
public class SettingsGen4VideoFragment extends SetupBaseFragment implements ISwitchClicked, INotificationListener, AdapterView.OnItemClickListener, DataModelEventClassListener {

    public static final String TAG = "SettingsGen4VideoFragment";

    public static final String TAG_LOG = SettingsGen4VideoFragment.class.getName();

    /**
     * Camera being edited, looked up in onCreateView; most methods read its properties and
     * snapshot state.
     */
    CameraInfo info;

    private SelectAreaImageView iv;

    private ImageView ivTakeSnapshot;

    private ProgressBar pbTakeSnapshot;

    private EntryItemSwitch switchInvertImage;

    /**
     * Connection state recorded at the last refresh; notifications compare it with the camera's
     * current state to decide whether the list must be rebuilt.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;

    /**
     * Resolution modes the camera supports, read from its capabilities; the resolution dialog
     * lists their values.
     */
    private HashMap<Integer, Resolution> mapResolutions;

    private EntryItem itemResolution;

    PowerModeSwitch powerModeSwitch;

    ArrayList<Item> items = new ArrayList<Item>();
    ListView listview = null;
    EntryAdapter adapter = null;
    /**
     * Set once a snapshot notification arrives with no drawable, so that later notifications stop
     * requesting new snapshots automatically; the snapshot button still works.
     */
    private Boolean hadTakeFFSnapshotOnceFailed = false;
    /**
     * When true, the next successful save reply skips delayedFinish and the screen stays open;
     * Save sets it to false, while instant saves from a switch or the power mode control set it to
     * true.
     */
    private Boolean isFinishing = false;
    private final Object finishingLock = new Object();
    View v = null;
    /**
     * Resolution picked in the dialog but not yet saved; getNewCameraSettings reads this field
     * rather than the cached copy.
     */
    private Resolution selectedResolution = null;
    /**
     * Unsaved edits keyed by CACHED_SETTING; a non-empty cache is the only condition under which a
     * save request is sent.
     */
    private CachedSettings mCachedSettings = new CachedSettings();

    @Override
    public void setupHeader(View v) {
        // The header holds three labels: back, title and save. onTextCmdClick tells them apart by
        // comparing the label text.
        View view = v.findViewById(R.id.settings_bar_edit_camera);
        if (view != null) {
            String[] text = new String[]{
                    getBackString(), getResourceString(R.string.system_settings_label_video_settings), getSaveString()
            };
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // The clicked label is matched by its text, so these getters must return the same strings
        // that setupHeader passed to the bar.
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        } else if (text.equals(getSaveString())) {
            // Clearing the flag lets the reply to this save call delayedFinish and close the
            // screen.
            isFinishing = false;
            updateCameraInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = super.onCreateView(inflater, container, savedInstanceState);
        // Throws a NullPointerException if the fragment was created without arguments, so callers
        // must always supply the camera id.
        info = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

        mapResolutions = info.getCapabilities().getMapResolutionModes();

        AppSingleton.getInstance().sendViewGA("CameraSettings_Main");

        iv = (SelectAreaImageView) v.findViewById(R.id.settings_camera_zoom_imageview);
        iv.setParentScrollView((BlockableScrollView) v.findViewById(R.id.settings_camera_scrollview));
        iv.setKeepAspectRatio(true);
        iv.setIsEditMode(true);
        // Each drag of the selection area replaces the cached zoom rectangle; the zoom is only
        // sent on the next save.
        iv.setSelectionAreaChangedListener(new OnSelectionAreaChangedListener() {

            @Override
            public void onSelectionAreaChanged(Rect area) {
                mCachedSettings.putSetting(CACHED_SETTING.zoom, area);
            }
        });
        ivTakeSnapshot = (ImageView) v.findViewById(R.id.settings_camera_take_snapshot_imageview);
        ivTakeSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "Snapshot", null);
                callFullFrameSnapshot();
            }
        });

        pbTakeSnapshot = (ProgressBar) v.findViewById(R.id.settings_camera_take_snapshot_progress_bar);

        listview = (ListView) v.findViewById(R.id.listView_settings_camera);
        listview.setOnItemClickListener(this);
        adapter = new EntryAdapter(activity, items);
        adapter.setOnSwitchClickedListener(this);

        powerModeSwitch = (PowerModeSwitch) v.findViewById(R.id.powerModeSwitch);

        // The switch shows the power modes in the reverse order of the stored values: 3 maps to
        // index 0, 2 to index 1 and 1 to index 2, and any other value falls back to index 0.
        int mode = info.getPropertiesData().getPowerSaveMode();

        int adjustedValue = 0;

        if (mode == 3) {
            adjustedValue = 0;
        } else if (mode == 2) {
            adjustedValue = 1;
        } else if (mode == 1) {
            adjustedValue = 2;
        }

        powerModeSwitch.setSelectedIndex(adjustedValue);

        powerModeSwitch.setOnPowerModeChangeListener(new PowerModeSwitch.OnPowerModeChangeListener() {
            @Override
            public void onPowerModeChanged(int mode) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "PowerManagement", null);

                // Reverses the mapping used to set up the switch. For example, tapping index 1
                // stores 2, and an unknown index stores 0.
                int adjustedValue = 0;

                if (mode == 0) {
                    adjustedValue = 3;
                } else if (mode == 1) {
                    adjustedValue = 2;
                } else if (mode == 2) {
                    adjustedValue = 1;
                }

                mCachedSettings.putSetting(CACHED_SETTING.mode, adjustedValue);
                // Setting this before the request makes the later response skip delayedFinish, so
                // a power mode change saves at once and keeps this screen open. This field is
                // private and Save resets it to false, so a later Save response still finishes.
                isFinishing = true;
                updateCameraInfo();
            }

        });

        // Registers for server-sent events so that onNotification receives connection changes and
        // snapshot results.
        AppSingleton.getInstance().addSSEListener(this);

        refresh();

        return v;
    }

    /**
     * Rebuilds the list from the camera's current properties in a fixed order: separator,
     * resolution row, separator, invert switch, then its description. It also refreshes the
     * snapshot preview and the zoom selection.
     */
    private void refresh() {
        items.clear();

        CameraInfo.PropertiesData propertiesData = info.getPropertiesData();

        // Saved here so that onNotification can tell whether the connection has changed since this
        // rebuild.
        mCurrentConnectionState = propertiesData.getConnectionState();

        items.add(new SeparatorItem());

        itemResolution = new EntryItem(getResourceString(R.string.camera_settings_label_video_resolution), propertiesData.getResolution().getName());
        items.add(itemResolution);

        Log.d(TAG_LOG, "APD - Gen4 getFlip(): " + propertiesData.getFlip());

        items.add(new SeparatorItem());

        switchInvertImage = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_invert_image), null);
        switchInvertImage.setSwitchOn(propertiesData.getFlip());
        items.add(switchInvertImage);

        SectionItem descriptionInvert = new SectionItem(getResourceString(R.string.system_settings_label_rotate_image_info));
        items.add(descriptionInvert);

        updateTakeSnapshotControls();

        Drawable dr = info.getLastFullFrameSnapshotDrawable();
        // Shows the cached snapshot if there is one. Otherwise it requests a new one, but only
        // while the fragment is attached and the camera accepts snapshot requests.
        if (dr != null) {
            iv.setImageDrawable(dr);
        } else if ((getActivity() != null) && (dr == null) && info.canTakeFullFrameSnapshot()) {
            callFullFrameSnapshot();
        }

        // An unsaved zoom area takes priority over the stored one, so a refresh caused by an event
        // does not throw away the user's pending selection.
        if (mCachedSettings.containsRect(CACHED_SETTING.zoom)) {
            iv.addNormalized(mCachedSettings.getRect(CACHED_SETTING.zoom), R.color.arlo_green, true);
        } else {
            iv.addNormalized(info.getPropertiesData().getZoom().toRect(), R.color.arlo_green, true);
        }


        // The adapter is set again because items was cleared and refilled above.
        listview.setAdapter(adapter);
        adapter.setOnSwitchClickedListener(this);
        AppSingleton.getInstance().hideKeyboardInitiallyAndOnTouchOutside(getActivity());
    }

    @Override
    public void onSwitchClick(EntryItemSwitch mySwitchItem) {

        hideSoftKeyboard(getActivity());
        Log.d(TAG_LOG, "Switch clicked " + mySwitchItem.getTitle() + " and status now  is:" + mySwitchItem.isSwitchOn());

        // Only the invert switch is handled. Its new state is cached and saved at once, with
        // isFinishing set to true so the reply does not close the screen.
        if (mySwitchItem.equals(switchInvertImage)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "RotateImage", null);
            mCachedSettings.putSetting(CACHED_SETTING.invert, switchInvertImage.isSwitchOn());
            isFinishing = true;
            updateCameraInfo();
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // This screen supplies only its layout and no setup fields; the settings rows are built by
        // refresh instead.
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera_video, null, new SetupField[0]);
    }

    private boolean isNameUpdateNeeded() {
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    /**
     * Every save path goes through here: Save, the invert switch and the power mode control.
     */
    private void updateCameraInfo() {


        updateCameraSettings();

    }

    private void updateCameraSettings() {

        // Nothing is sent when the cache is empty or the camera is not available. In those cases
        // no wait dialog appears, and the edits stay in the cache for a later save.
        if (!mCachedSettings.isEmpty()) {
            synchronized (this) {
                if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    // sends all cached changes to the camera in one request
                    try {
                        // The wait dialog is dismissed by bsResponseProcessor, whether the request
                        // succeeds, fails or gets a reply.
                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().setCamera(getNewCameraSettings(), info, bsResponseProcessor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the properties object, adding only the settings that have cached values. For example,
     * a cached invert of true and mode 2 produce {"mirror":true,"flip":true,"powerSaveMode":2}.
     */
    JSONObject getNewCameraSettings() throws JSONException {
        JSONObject propObject = new JSONObject();

        if (mCachedSettings.containsBoolean(CACHED_SETTING.invert)) {
            propObject.put("mirror", mCachedSettings.getBoolean(CACHED_SETTING.invert));
            // Mirror and flip always get the same value, so one switch rotates the image by
            // setting both.
            propObject.put("flip", mCachedSettings.getBoolean(CACHED_SETTING.invert));
        }

        if (mCachedSettings.containsInteger(CACHED_SETTING.mode)) {
            propObject.put("powerSaveMode", mCachedSettings.getInteger(CACHED_SETTING.mode));
        }

        // Resolution comes from the selectedResolution field, not the cache; once it is set, every
        // later request from this screen includes it.
        if (selectedResolution != null) {
            JSONObject objectResolution = new JSONObject();
            objectResolution.put("width", selectedResolution.getWidth());
            objectResolution.put("height", selectedResolution.getHeight());
            propObject.put("resolution", objectResolution);
        }
        // The zoom rectangle is sent corner by corner, in the same coordinates the selection
        // listener reported.
        if (mCachedSettings.containsRect(CACHED_SETTING.zoom)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "ZoomSaved", null);

            JSONObject objectZoom = new JSONObject();

            propObject.put("zoom", objectZoom);
            Rect area = mCachedSettings.getRect(CACHED_SETTING.zoom);

            objectZoom.put("topleftx", area.left);
            objectZoom.put("toplefty", area.top);
            objectZoom.put("bottomrightx", area.right);
            objectZoom.put("bottomrighty", area.bottom);
        }

        return propObject;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard(getActivity());
        Item item = items.get(position);

        // Only the resolution row responds to taps; separators, the switch row and the description
        // do nothing.
        if (item.equals(itemResolution)) {
            AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings_Resolution");
            showResolutionSelectionDialog(itemResolution);
        }
    }

    private void showResolutionSelectionDialog(EntryItem itemResolution) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        final ListView lView = new ListView(activity);

        final List<Resolution> resolutionList = new ArrayList<Resolution>();
        resolutionList.addAll(mapResolutions.values());

        // Sorted by Resolution's natural ordering, so the list order does not depend on the map's
        // iteration order.
        Collections.sort(resolutionList);

        lView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ArrayAdapter<Resolution> listModesAdapter = new ArrayAdapter<Resolution>(activity,
                android.R.layout.select_dialog_singlechoice,
                resolutionList) {
            // The text is replaced with the resolution name and the font is changed. If the row
            // view is not a TextView, the error is logged and the default row is returned.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                try {


                    TextView textView = (TextView) view;
                    textView.setText(resolutionList.get(position).getName());
                    textView.setTypeface(OpenSans.REGULAR);
                } catch (Exception ex) {
                    Log.e(TAG_LOG, "Exception in custom getView() for videoResolution adapter");
                }
                return view;
            }
        };

        lView.setAdapter(listModesAdapter);

        // Preselects the pending choice, or else the camera's current resolution. If neither is in
        // the list, indexOf returns -1 and nothing is checked.
        alertDialogBuilder.setSingleChoiceItems(listModesAdapter, resolutionList.indexOf((selectedResolution != null) ? selectedResolution : info.getPropertiesData().getResolution()), null);

        alertDialogBuilder.setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Resolution", "Cancel", null);
                dialog.cancel();
            }
        });

        alertDialogBuilder.setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Resolution", "Save", null);
                ListView lv = ((AlertDialog) dialog).getListView();
                // If OK is pressed with nothing checked, the dialog closes and nothing changes.
                if (lv.getCheckedItemPosition() < 0) {
                    dialog.cancel();
                    return;
                }
                // The choice only updates the row subtitle and the cache; it is not sent until
                // Save.
                selectedResolution = resolutionList.get(lv.getCheckedItemPosition());

                itemResolution.setSubtitle(selectedResolution.getName());

                adapter.notifyDataSetChanged();
                mCachedSettings.putSetting(CACHED_SETTING.resolution, selectedResolution);

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

        VuezoneModel.setArloTheme(alertDialog);
    }

    /**
     * Handles replies to the save request from updateCameraSettings. Both HTTP completion and the
     * base station's JSON reply clear the cache and dismiss the wait dialog.
     */
    IAsyncBSResponseProcessor bsResponseProcessor = new IAsyncBSResponseProcessor() {

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {

            if (success) {
                Log.d(TAG_LOG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                // The cache is cleared when the cloud accepts the request, before the base
                // station's result arrives, so a later rejection cannot be retried from the cache.
                mCachedSettings.clear();
                AppSingleton.getInstance().stopWaitDialog();
            } else {
                Log.e(TAG_LOG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject obj) {
            try {
                AppSingleton.getInstance().stopWaitDialog();
                mCachedSettings.clear();
                Log.d(TAG_LOG, "Gen4 Camera Save Settings JSON Response: " + obj.toString());

                HttpApi.BS_ACTION action;

                // The string "new" is mapped by hand to NEW. Any other action goes through
                // valueOf, and an unknown name throws, which the catch block reports as an error
                // alert.
                if (obj.getString("action").equals("new")) {
                    action = HttpApi.BS_ACTION.NEW;
                } else {
                    action = HttpApi.BS_ACTION.valueOf(obj.getString("action"));
                }

                if (action == HttpApi.BS_ACTION.is) {
                    String resource = obj.getString("resource");
                    // Takes the id after the first slash. For example, "cameras/ABC" gives "ABC";
                    // with no slash, indexOf returns -1 and the whole string is used.
                    int index = resource.indexOf("/");
                    String cameraId = resource.substring(index + 1);

                    if (!cameraId.equals(info.getDeviceId())) {
                        Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(SetupBaseFragment.getResourceString(android.R.string.dialog_alert_title),
                                SetupBaseFragment.getResourceString(R.string.error_operation_failed) + "\n" + obj.toString(2));
                    } else {
                        JSONObject objProperties = obj.getJSONObject("properties");
                        if (objProperties.isNull("activityState")) {

                            info.parseJsonResponseObject(obj);

                            // When the reply confirms flip and mirror, a new snapshot is requested
                            // so the preview shows the rotated image.
                            if (objProperties.has("flip") && objProperties.has("mirror")) {
                                callFullFrameSnapshot();
                            }
                            // The check and set happen together under the lock, so delayedFinish
                            // runs at most once. It is skipped when a switch or power mode change
                            // has already set the flag.
                            synchronized (finishingLock) {

                                if (isFinishing) {
                                    return;
                                }
                                isFinishing = true;
                            }
                            delayedFinish();
                        }
                    }
                } else {
                    Log.e(TAG_LOG, "Response action is not type is");

                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(SetupBaseFragment.getResourceString(android.R.string.dialog_alert_title),
                            SetupBaseFragment.getResourceString(R.string.error_operation_failed) + "\n" + obj.toString(2));
                }

            } catch (Throwable t) {
                // Shows the raw reply in an error alert. If the alert itself throws, execution
                // falls through to the final stopWaitDialog below.
                try {
                    Log.e(TAG_LOG, "Mode parsing failed", t);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(SetupBaseFragment.getResourceString(android.R.string.dialog_alert_title),
                            SetupBaseFragment.getResourceString(R.string.error_operation_failed) + "\n" + obj.toString(2));
                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }
            }
            AppSingleton.getInstance().stopWaitDialog();

        }

        @Override
        public void parseJsonResponseArray(JSONArray jArray) {
            Log.e(TAG_LOG, "Array returned from BaseStation not expected!");
        }

        // The cache is not cleared here, so pressing Save again resends the same edits.
        @Override
        public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", errMessage);
        }
    };

    /**
     * Builds a base station message asking this camera to take a full-frame snapshot. The resource
     * is "cameras/" followed by the camera serial, and the only property is activityState set to
     * fullFrameSnapshot.
     */
    private JSONObject formJSONSnapshot() {
        String resource = "cameras/";
        String transId = "android_settings_request";
        String action = "set";

        JSONObject obj = new JSONObject();

        String cameraSerial = info.getCameraSerial();

        try {
            obj.put("from", cameraSerial);                                      // assign it to SmartCamera
            obj.put("to", info.getBasestationSerial());                           // assign to BaseStation
            obj.put("transId", transId);
            obj.put("action", action);
            obj.put("resource", resource + cameraSerial.toString());
            JSONObject objProperties = new JSONObject();
            objProperties.put("activityState", "fullFrameSnapshot");
            obj.put("properties", objProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Called from the event source. Snapshot results replace the preview, camera transaction
     * events and camera-specific events react to connection changes, and UI work is posted to the
     * UI thread.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        try {
            if (notification.getType() == IBSNotification.NotificationType.newSnapshot) {
                if (info.getLastFullFrameSnapshotDrawable() != null) {
                    // The normalized selection is read before the image is replaced. It is
                    // restored in a later post, after the new drawable has been laid out, so the
                    // zoom area keeps its relative position.
                    final Rect mNormalizedRect = iv.getNormalizedRect();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            synchronized (iv) {
                                iv.setImageDrawable(info.getLastFullFrameSnapshotDrawable());
                                updateTakeSnapshotControls();
                                iv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.updateSelectionCoords(mNormalizedRect);
                                        iv.invalidate();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // A snapshot event with no drawable counts as a failure, and the automatic
                    // retries in the branches below stop.
                    hadTakeFFSnapshotOnceFailed = true;
                    synchronized (iv) {
                        iv.post(new Runnable() {
                            @Override
                            public void run() {
                                updateTakeSnapshotControls();
                            }
                        });
                    }
                }
            } else if (notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
                // A changed connection state rebuilds the whole list. With an unchanged and
                // available connection, it only retries the automatic snapshot when none has been
                // loaded and none has failed.
                if (mCurrentConnectionState != info.getPropertiesData().getConnectionState()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            refresh();
                        }
                    });
                } else if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    if ((info.getLastFullFrameSnapshotDrawable() == null) && (info.canTakeFullFrameSnapshot()) && (!hadTakeFFSnapshotOnceFailed)) {
                        callFullFrameSnapshot();
                    }
                }
            } else if (notification.getCameraInfo() != null && notification.getCameraInfo().getDeviceId().equals(info.getDeviceId())) {
                // Same logic for events about this camera. In addition, the enable state of the
                // snapshot controls and the list rows are refreshed.
                if (mCurrentConnectionState != info.getPropertiesData().getConnectionState()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            refresh();
                        }
                    });
                } else if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    updateTakeSnapshotControls();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((EntryAdapter) listview.getAdapter()).notifyDataSetChanged();
                        }
                    });
                    if ((info.getLastFullFrameSnapshotDrawable() == null) && (info.canTakeFullFrameSnapshot()) && (!hadTakeFFSnapshotOnceFailed)) {
                        callFullFrameSnapshot();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data model listener is active only between onResume and onPause.
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // register again for SSE events, paired with the removal in onStop
        AppSingleton.getInstance().removeSSEListener(this);
        AppSingleton.getInstance().addSSEListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSingleton.getInstance().removeSSEListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (info != null) {
            // Frees the snapshot image cached on the camera model, so the next time this screen
            // opens it requests a new snapshot.
            info.releaseLastFullFrameSnapshotDrawable();
        }
    }

    @Override
    public void onPause() {
        hideSoftKeyboard(getActivity());
        super.onPause();
        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    public void handleDataModelChange(EventObject e) {
        DataModelEventClass dmec = (DataModelEventClass) e;
    }

    /**
     * Sets the snapshot button's enable state and the progress bar's visibility. The progress bar
     * shows only while the camera is available and either is in the fullFrameSnapshot activity
     * state or has a snapshot loading. The views are updated on the UI thread, so this can be
     * called from event threads.
     */
    private void updateTakeSnapshotControls() {
        synchronized (ivTakeSnapshot) {
            CameraInfo.PropertiesData propsData = info.getPropertiesData();
            final boolean enabled = info.canTakeFullFrameSnapshot();
            int pbVisibility;
            if (propsData.getConnectionState() == IBSNotification.ConnectionState.available &&
                    (propsData.getActivityState() == IBSNotification.ActivityState.fullFrameSnapshot ||
                            info.isLoadingFullFrameSnapshot())) {
                pbVisibility = View.VISIBLE;
            } else {
                pbVisibility = View.GONE;
            }
            final int visibilityValue = pbVisibility;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivTakeSnapshot.setEnabled(enabled);
                    pbTakeSnapshot.setVisibility(visibilityValue);
                }
            });
        }
    }

    /**
     * Marks a snapshot as loading before sending the request, so the progress bar appears at once.
     * If the HTTP call fails, the flag is reset; a successful call leaves it set for the snapshot
     * event to resolve.
     */
    private void callFullFrameSnapshot() {
        if (!info.canTakeFullFrameSnapshot()) {
            Log.e(TAG_LOG, "FullFrameSnapshot can not be taken - invalid state");
        } else {
            JSONObject jsonObject = formJSONSnapshot();
            info.setLoadingFullFrameSnapshot(true);
            updateTakeSnapshotControls();
            HttpApi.getInstance().fullFrameSnapshot(jsonObject, info.getParentBasestation().getxCloudId(), new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (!success) {
                        info.setLoadingFullFrameSnapshot(false);
                        updateTakeSnapshotControls();
                    }
                }
            });
        }
    }
}
