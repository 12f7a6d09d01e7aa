/*
 * Shows and edits one camera's video settings: night vision, video resolution, image inversion,
 * power save mode and a zoom area drawn over a full-frame snapshot. Each edit is first stored in
 * mCachedSettings. Switch toggles and power-mode changes are sent at once, while zoom and
 * resolution edits only enable the Save button and are sent when it is tapped.
 * updateCameraSettings turns the pending values into a JSON object and sends it through
 * HttpApi.setCamera, but only while the camera's connection state is available.
 * bsResponseProcessor handles the base station's reply and updates CameraInfo. Server-sent
 * notifications drive the snapshot preview, the snapshot button state and a full refresh whenever
 * the connection state changes.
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
import com.torvilor.android.capabilities.DeviceCapabilities;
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

public class SettingsWirelessCameraVideoFragment extends SetupBaseFragment implements ISwitchClicked, INotificationListener, AdapterView.OnItemClickListener, DataModelEventClassListener {
    public final static String TAG = "SettingsGen4VideoFragment";
    /**
     * Logging tag used by every Log call in this class.
     */
    public final static String TAG_LOG = SettingsWirelessCameraVideoFragment.class.getName();
    /**
     * Rows backing the list adapter; refresh() clears them and rebuilds them from the camera's
     * properties and capabilities.
     */
    private ArrayList<Item> items = new ArrayList<>(); //list of elements to show data from devices
    private ListView listview = null;
    private EntryAdapter adapter = null;
    private SelectAreaImageView iv;
    private CameraInfo info;
    private ImageView ivTakeSnapshot;
    private ProgressBar pbTakeSnapshot;
    /**
     * Set when a newSnapshot notification arrives but CameraInfo holds no drawable; once true, the
     * notification handlers stop requesting snapshots on their own, though tapping the snapshot
     * icon still does.
     */
    private Boolean hadTakeFFSnapshotOnceFailed = false;
    /**
     * Set to true before a switch or power-mode change is sent, so the reply handler skips
     * delayedFinish for those; a Save-button send leaves it false, so the first matching reply
     * calls delayedFinish once and sets the flag.
     */
    private Boolean isFinishing = false;
    /**
     * Guards the test-and-set of isFinishing inside the synchronized reply handler.
     */
    private final Object finishingLock = new Object();
    private EntryItemSwitch switchNightVision;
    private EntryItemSwitch switchInvertImage;
    private View v = null;
    private EntryItem itemResolution;
    private Resolution selectedResolution = null;
    /**
     * Resolutions from the camera's capabilities; the selection dialog lists their values sorted.
     */
    private HashMap<Integer, Resolution> mapResolutions;
    private PowerModeSwitch powerModeSwitch;
    private DeviceCapabilities mCapabilities;
    /**
     * Connection state recorded by the last refresh(). onNotification compares it with the live
     * state to decide on a full refresh, and updateCameraSettings sends only while it is
     * available.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;
    /**
     * Pending edits keyed by CACHED_SETTING; a non-empty cache means unsaved changes, and that
     * decides whether the Save button is enabled.
     */
    private CachedSettings mCachedSettings = new CachedSettings();

    /**
     * Builds the top bar with back, title and save labels; the save button's state is taken from
     * the pending edits, so a rebuilt header keeps it.
     */
    @Override
    public void setupHeader(View v) {
        View header = v.findViewById(R.id.settings_bar_edit_camera);
        if (header != null) {
            String[] resources = {
                    getBackString(),
                    getResourceString(R.string.system_settings_label_video_settings),
                    getSaveString(),
            };

            bar.setup(header, resources, null, this);
            refreshSaveButton(!mCachedSettings.isEmpty());
        }
    }

    /**
     * Bar commands are matched by their label text, so the strings must be the same ones passed to
     * bar.setup in setupHeader.
     */
    public void onTextCmdClick(String cmd) {
        if (cmd.equals(getBackString())) {
            activity.onBackPressed();
        } else if (cmd.equals(getSaveString())) {
            updateCameraInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = super.onCreateView(inflater, container, savedInstanceState);
        // The camera is looked up by the id passed in the fragment arguments; every later step
        // reads info, so this must come first.
        info = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
        // Capabilities may be null for a model id; refresh() checks for null before adding each
        // capability-dependent row.
        mCapabilities = DeviceCapabilities.getDeviceCapabilitiesByModelId(info.getModelId());

        mapResolutions = info.getCapabilities().getMapResolutionModes();
        AppSingleton.getInstance().sendViewGA("CameraSettings_Main");
        iv = (SelectAreaImageView) v.findViewById(R.id.settings_camera_zoom_imageview);
        iv.setParentScrollView((BlockableScrollView) v.findViewById(R.id.settings_camera_scrollview));
        iv.setKeepAspectRatio(true);
        iv.setIsEditMode(true);
        // Dragging the zoom rectangle only caches the new area and enables Save; nothing is sent
        // until Save is tapped.
        iv.setSelectionAreaChangedListener(new OnSelectionAreaChangedListener() {
            @Override
            public void onSelectionAreaChanged(Rect area) {
                // Zoom was changed
                refreshSaveButton(true);
                mCachedSettings.putSetting(CACHED_SETTING.zoom, area);
            }
        });


        ivTakeSnapshot = (ImageView) v.findViewById(R.id.settings_camera_take_snapshot_imageview);
        ivTakeSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "Snapshot", null);
                SettingsWirelessCameraVideoFragment.this.callFullFrameSnapshot();
            }
        });
        pbTakeSnapshot = (ProgressBar) v.findViewById(R.id.settings_camera_take_snapshot_progress_bar);
        listview = (ListView) v.findViewById(R.id.listView_settings_camera);
        listview.setOnItemClickListener(this);
        adapter = new EntryAdapter(activity, items);
        adapter.setOnSwitchClickedListener(this);

        powerModeSwitch = (PowerModeSwitch) v.findViewById(R.id.powerModeSwitch);
        // Power save mode values 3, 2, 1 map to switch positions 0, 1, 2
        int powerSaveMode = info.getPropertiesData().getPowerSaveMode();
        // Any stored value other than 1, 2 or 3 falls back to position 0, the same position as
        // mode 3.
        int adjustedPowerSaveMode = 0;
        if (powerSaveMode == 3) {
            adjustedPowerSaveMode = 0;
        } else if (powerSaveMode == 2) {
            adjustedPowerSaveMode = 1;
        } else if (powerSaveMode == 1) {
            adjustedPowerSaveMode = 2;
        }

        powerModeSwitch.setSelectedIndex(adjustedPowerSaveMode);

        // The inverse mapping, e.g. position 1 sends mode 2; an unexpected position sends 0. The
        // change is sent immediately, and isFinishing is set so that a successful reply does not
        // run delayedFinish.
        powerModeSwitch.setOnPowerModeChangeListener(new PowerModeSwitch.OnPowerModeChangeListener() {
            @Override
            public void onPowerModeChanged(int position) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "PowerManagement", null);
                int powerSavemode = 0;
                if (position == 0) {
                    powerSavemode = 3;
                } else if (position == 1) {
                    powerSavemode = 2;
                } else if (position == 2) {
                    powerSavemode = 1;
                }
                mCachedSettings.putSetting(CACHED_SETTING.mode, powerSavemode);
                isFinishing = true;
                updateCameraInfo();
            }
        });

        // onStart repeats this registration after first removing the listener, and onStop removes
        // it.
        AppSingleton.getInstance().addSSEListener(this);
        refresh();
        return v;
    }


    /**
     * Rows are added only for features the capabilities report; the invert row needs both flip and
     * mirror. The zoom rectangle comes from a pending unsaved drag when one exists, otherwise from
     * the camera's stored zoom, so an unsaved edit survives a refresh.
     */
    private void refresh() {
        items.clear();

        CameraInfo.PropertiesData propertiesData = info.getPropertiesData();
        // Recording the state here is what later lets onNotification detect a connection change.
        mCurrentConnectionState = propertiesData.getConnectionState();
        items.add(new SeparatorItem());

        if (mCapabilities != null && mCapabilities.hasNightVision()) {
            switchNightVision = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_night_vision), null);
            switchNightVision.setSwitchOn(propertiesData.getNightVisionModeBoolean());
            items.add(switchNightVision);
        }

        if (mCapabilities != null && mCapabilities.hasResolutions()) {
            itemResolution = new EntryItem(getResourceString(R.string.camera_settings_label_video_resolution), propertiesData.getResolution().getName());
            items.add(itemResolution);
        }

        if (mCapabilities != null && mCapabilities.hasFlip() && mCapabilities.hasMirror()) {
            Log.d(TAG_LOG, "APD - Gen4 getFlip(): "+propertiesData.getFlip());
            items.add(new SeparatorItem());
            switchInvertImage = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_invert_image), null);
            // The switch shows only the flip value; when it is saved, the same boolean is written
            // to both mirror and flip.
            switchInvertImage.setSwitchOn(propertiesData.getFlip());
            items.add(switchInvertImage);
            items.add(new DescriptionItem(getResourceString(R.string.system_settings_label_rotate_image_info)));
        }


        updateTakeSnapshotControls();
        Drawable dr = info.getLastFullFrameSnapshotDrawable();
        if (dr != null) {
            iv.setImageDrawable(dr);
        } else {

            // A snapshot is requested only when none is cached, the fragment is attached to an
            // activity and the camera allows one.
            if (getActivity() != null && dr == null && info.canTakeFullFrameSnapshot()) {
                callFullFrameSnapshot();
            }
        }

        if (mCachedSettings.containsRect(CACHED_SETTING.zoom)) {
            iv.addNormalized(mCachedSettings.getRect(CACHED_SETTING.zoom), R.color.arlo_green, true);
        } else {
            iv.addNormalized(info.getPropertiesData().getZoom().toRect(), R.color.arlo_green, true);
        }


        // Setting the adapter again makes the list redraw from the rebuilt rows.
        listview.setAdapter(adapter);
        adapter.setOnSwitchClickedListener(this);

        AppSingleton.getInstance().hideKeyboardInitiallyAndOnTouchOutside(getActivity());
    }


    /**
     * The tapped row is identified by comparing it with the stored switch fields. Its new value is
     * cached and sent at once, with isFinishing set first so that the reply does not call
     * delayedFinish.
     */
    @Override
    public void onSwitchClick(EntryItemSwitch mySwitchItem) {
        hideSoftKeyboard(getActivity());

        Log.d(TAG_LOG, "Switch clicked " + mySwitchItem.getTitle() + " and status now  is:" + mySwitchItem.isSwitchOn());
        if (mySwitchItem.equals(switchInvertImage)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "RotateImage", null);
            mCachedSettings.putSetting(CACHED_SETTING.invert, switchInvertImage.isSwitchOn());
            isFinishing = true;
            updateCameraInfo();
        } else if (mySwitchItem.equals(switchNightVision)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "NightVision", null);
            mCachedSettings.putSetting(CACHED_SETTING.night_vision, switchNightVision.isSwitchOn());
            isFinishing = true;
            updateCameraInfo();
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,
                null,
                null,
                null,
                R.layout.settings_new_camera_video,
                null,
                new SetupField[0]
        );
    }

    /**
     * True when the pending edits include a name string.
     */
    private boolean isNameUpdateNeeded() {
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    private void updateCameraInfo() {
        updateCameraSettings();
    }

    /**
     * Does nothing when there are no pending edits or the camera is not available; in that case
     * the edits stay cached and Save stays enabled. Any error from building or sending the request
     * is printed and swallowed.
     */
    private void updateCameraSettings() {
        if (!mCachedSettings.isEmpty()) {
            synchronized (this) {
                if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    try {
                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().setCamera(activity, getNewCameraSettings(), info, bsResponseProcessor);

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Only pending values are written. For example, with invert cached as true and night vision
     * cached as off, the result is {"mirror":true,"flip":true,"nightVisionMode":2}, because night
     * vision on maps to 1 and off maps to 2.
     */
    private JSONObject getNewCameraSettings() throws JSONException {
        JSONObject propObject = new JSONObject();


        if (mCachedSettings.containsBoolean(CACHED_SETTING.invert)) {
            propObject.put("mirror", mCachedSettings.getBoolean(CACHED_SETTING.invert));
            propObject.put("flip", mCachedSettings.getBoolean(CACHED_SETTING.invert));
        }

        if (mCachedSettings.containsInteger(CACHED_SETTING.mode)) {
            propObject.put("powerSaveMode", mCachedSettings.getInteger(CACHED_SETTING.mode));
        }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.night_vision)) {
            propObject.put("nightVisionMode", mCachedSettings.getBoolean(CACHED_SETTING.night_vision) ? 1 : 2);
        }


        // Resolution is sent whenever a choice has been made in the dialog, because it reads
        // selectedResolution rather than the cache.
        if (selectedResolution != null) {
            JSONObject objectResolution = new JSONObject();
            objectResolution.put("width", selectedResolution.getWidth());
            objectResolution.put("height", selectedResolution.getHeight());
            propObject.put("resolution", objectResolution);
        }

        if (mCachedSettings.containsRect(CACHED_SETTING.zoom)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "ZoomSaved", null);
            JSONObject objectZoom = new JSONObject();
            // org.json keeps a reference to the nested object, so the corner values put into
            // objectZoom after this line still end up in the request.
            propObject.put("zoom", objectZoom);
            Rect area = mCachedSettings.getRect(CACHED_SETTING.zoom);
            objectZoom.put("topleftx", area.left);
            objectZoom.put("toplefty", area.top);
            objectZoom.put("bottomrightx", area.right);
            objectZoom.put("bottomrighty", area.bottom);
        }
        return propObject;
    }

    /**
     * Only the resolution row reacts to taps; the other rows are switches, separators or
     * descriptions.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard(getActivity());

        Item item = items.get(position);
        if (item.equals(itemResolution)) {
            AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings_Resolution");
            showResolutionSelectionDialog(itemResolution);
        }
    }


    /**
     * Builds a set request on cameras/<camera serial>, addressed from the camera serial to the
     * base station serial, which asks for the fullFrameSnapshot activity state. A JSON error is
     * printed and the partly filled object is returned.
     */
    private JSONObject formJSONSnapshot() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("from", info.getCameraSerial());
            obj.put("to", info.getBasestationSerial());
            obj.put("transId", "android_settings_request");
            obj.put("action", "set");
            obj.put("resource", "cameras/" + info.getCameraSerial().toString());
            JSONObject objProperties = new JSONObject();
            objProperties.put("activityState", "fullFrameSnapshot");
            obj.put("properties", objProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * Handles three kinds of event: a new snapshot, a camera transaction event, and an event
     * carrying this camera's info. A change in connection state always leads to a full refresh()
     * on the UI thread. Otherwise, while the camera is available, the handler may request a
     * snapshot on its own. Any exception is logged and dropped.
     */
    @Override
    public void onNotification(IBSNotification notification) {

        try {
            if (notification.getType() == IBSNotification.NotificationType.newSnapshot) {
                if (info.getLastFullFrameSnapshotDrawable() != null) {
                    // The normalized selection is captured before the image is replaced. The
                    // posted runnable then restores it after the view has taken the new drawable,
                    // so the zoom rectangle keeps the same relative position on the new picture.
                    final Rect mNormalizedRect = iv.getNormalizedRect();
                    activity.runOnUiThread(new Runnable() {
                        @Override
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
                    // With no drawable the snapshot counts as failed; only the controls are
                    // updated, on the image view's thread.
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
                // Connection changed since the last refresh: rebuild everything. Otherwise, while
                // available, request a snapshot only if none is held, the camera allows one and
                // none has failed before.
                if (mCurrentConnectionState != info.getPropertiesData().getConnectionState()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } else if ((mCurrentConnectionState == IBSNotification.ConnectionState.available) && (info.getLastFullFrameSnapshotDrawable() == null) && info.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed) {
                    callFullFrameSnapshot();
                }
            } else if (notification.getCameraInfo() != null && notification.getCameraInfo().getDeviceId().equals(info.getDeviceId())) {

                // Event for this camera, matched by device id. It gets the same connection check;
                // while the camera is available, the snapshot controls are updated, the list is
                // redrawn and a missing snapshot is requested.
                if (mCurrentConnectionState != info.getPropertiesData().getConnectionState()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } else if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    updateTakeSnapshotControls();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EntryAdapter adapter = (EntryAdapter) listview.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    if ((info.getLastFullFrameSnapshotDrawable() == null) && info.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed) {
                        callFullFrameSnapshot();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    /**
     * Data model listening is added here and removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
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


    /**
     * Releases the snapshot drawable held by CameraInfo, so the next refresh() finds none and
     * requests a fresh one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (info != null) {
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
     * The button state and progress visibility are worked out on the calling thread, which may be
     * a notification thread, and applied on the UI thread. Progress shows only while the camera is
     * available and either reports the fullFrameSnapshot activity state or is marked as loading.
     */
    private void updateTakeSnapshotControls() {
        synchronized (ivTakeSnapshot) {
            final CameraInfo.PropertiesData propsData = info.getPropertiesData();
            boolean enabled = info.canTakeFullFrameSnapshot();
            final int progressVisibility = ((propsData.getConnectionState() == IBSNotification.ConnectionState.available) && ((propsData.getActivityState() == IBSNotification.ActivityState.fullFrameSnapshot) || info.isLoadingFullFrameSnapshot())) ? View.VISIBLE : View.GONE;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivTakeSnapshot.setEnabled(enabled);
                    pbTakeSnapshot.setVisibility(progressVisibility);
                }
            });
        }
    }

    /**
     * The loading flag is set before the request so the progress bar shows at once. An HTTP
     * failure clears it, while on success it is left as it is here.
     */
    private void callFullFrameSnapshot() {
        if (!info.canTakeFullFrameSnapshot()) {
            Log.e(TAG_LOG, "FullFrameSnapshot can not be taken - invalid state");
        } else {
            JSONObject jsonObject = formJSONSnapshot();
            info.setLoadingFullFrameSnapshot(true);
            updateTakeSnapshotControls();
            HttpApi.getInstance().fullFrameSnapshot(getActivity(), jsonObject, info.getParentBasestation().getxCloudId(), new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int errCode, String errMessage) {
                    if (!success) {
                        info.setLoadingFullFrameSnapshot(false);
                        updateTakeSnapshotControls();
                    }

                }
            });
        }
    }

    /**
     * The reply comes in two stages: onHttpFinished reports whether the HTTP request was accepted,
     * and parseJsonResponseObject receives the base station's answer.
     */
    IAsyncBSResponseProcessor bsResponseProcessor = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int errCode, String errMessage) {
            // On acceptance the pending edits are dropped and Save is disabled, even before the
            // base station answers.
            if (success) {
                Log.d(TAG_LOG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                mCachedSettings.clear();
                refreshSaveButton(false);
                AppSingleton.getInstance().stopWaitDialog();
            } else {
                Log.e(TAG_LOG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + errCode + " Error message:" + errMessage);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject response) {

            try {
                AppSingleton.getInstance().stopWaitDialog();

                mCachedSettings.clear();

                Log.d(TAG_LOG, "Gen4 Camera Save Settings JSON Response: " + response.toString());
                // "new" is mapped by hand to NEW because Enum.valueOf needs the exact constant
                // name; any other unknown action makes valueOf throw IllegalArgumentException,
                // which the catch below turns into an error alert.
                HttpApi.BS_ACTION action = response.getString("action").equals("new") ? HttpApi.BS_ACTION.NEW : HttpApi.BS_ACTION.valueOf(response.getString("action"));
                if (action == HttpApi.BS_ACTION.is) {

                    String resource = response.getString("resource");
                    // The id is the text after the first slash, e.g. "cameras/ABC" gives "ABC";
                    // with no slash, indexOf returns -1 and the whole string is used.
                    int slashIndex = resource.indexOf("/");
                    String cameraId = resource.substring(slashIndex + 1);


                    if (!cameraId.equals(info.getDeviceId())) {
                        Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                    } else {

                        JSONObject objProperties = response.getJSONObject("properties"); //refresh base on properties change
                        // isNull is true when activityState is missing or JSON null; only those
                        // replies update CameraInfo here, and replies that carry an activityState
                        // are left alone.
                        if (objProperties.isNull("activityState")) {
                            info.parseJsonResponseObject(response);

                            // An inversion change requests a new snapshot so the preview matches
                            // the rotated image.
                            if (objProperties.has("flip") && objProperties.has("mirror")) {
                                callFullFrameSnapshot();
                            }

                            // Test-and-set under the lock lets delayedFinish run at most once;
                            // when the flag is already set, the early return skips it.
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
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                }
            } catch (Throwable throwable) {
                // Showing the alert or formatting the response can throw again, so that is wrapped
                // and only printed.
                try {
                    Log.e(TAG_LOG, "Mode parsing failed", throwable);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
            Log.e(TAG_LOG, "Array returned from BaseStation not expected!");
        }

        // A base station failure closes the wait dialog and reports the base station's error text.
        @Override
        public void onHttpBSFailed(boolean isTimeOut, Integer errorCode, String bsError, String transId) {
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", bsError);
        }
    };

    /**
     * The list is sorted by Resolution's natural order. The preselected row is the pending choice
     * when one exists, otherwise the camera's current resolution; if it is not in the list,
     * indexOf gives -1 and no row is checked.
     */
    private void showResolutionSelectionDialog(EntryItem itemResolution) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());


        final ListView lView = new ListView(activity);
        final List<Resolution> resolutionList = new ArrayList<>();
        resolutionList.addAll(mapResolutions.values());
        Collections.sort(resolutionList);

        lView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final ArrayAdapter<Resolution> listModesAdapter = new ArrayAdapter<Resolution>(activity, android.R.layout.select_dialog_singlechoice, resolutionList) {

            @Override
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

        alertDialogBuilder.setSingleChoiceItems(listModesAdapter, resolutionList.indexOf((selectedResolution != null ? selectedResolution : info.getPropertiesData().getResolution())), null);

        alertDialogBuilder.setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Resolution", "Cancel", null);
                dialog.cancel();
            }
        });

        // With nothing checked, getCheckedItemPosition returns -1 and the dialog closes without a
        // change. Otherwise the choice updates the row subtitle, is cached and enables Save, but
        // it is only sent when Save is tapped.
        alertDialogBuilder.setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Resolution", "Save", null);
                ListView lv = ((AlertDialog) dialog).getListView();
                int checkedPosition = lv.getCheckedItemPosition();
                if (checkedPosition < 0 || checkedPosition >= resolutionList.size()) {
                    dialog.cancel();
                    return;
                }
                selectedResolution = resolutionList.get(checkedPosition);
                itemResolution.setSubtitle(selectedResolution.getName());
                adapter.notifyDataSetChanged();
                mCachedSettings.putSetting(CACHED_SETTING.resolution, selectedResolution);
                refreshSaveButton(true);
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
        // The theme is applied after show() because it works on the dialog that is already
        // showing.
        VuezoneModel.setArloTheme(alertDialog);
    }

}
