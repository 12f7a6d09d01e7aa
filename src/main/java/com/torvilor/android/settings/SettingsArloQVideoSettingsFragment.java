/*
 * Shows and edits one camera's video settings: resolution, field of view (only when the model's
 * capabilities report it), night vision, the zoom and invert of the image, a full-frame snapshot
 * preview, and the list of activity zones. Resolution, field-of-view and night-vision choices are
 * held in mCachedSettings and selectedResolution until saveCameraSettings sends them together
 * through getNewCameraSettings. Zoom, invert and reset are sent at once through HttpApi.setCamera,
 * and isApplyingImageChanges locks the related buttons until BSResponseListenerImageChanges gets
 * an answer or rolls the view back. Snapshot progress arrives through onNotification, and
 * updateSettingsButtons works out button state on the calling thread and applies it on the UI
 * thread. onCreateView must run first because it sets camera and every view the other methods use.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Resolution;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the camera id from the arguments bundle; getSetupScreen supplies only the layout, and
 * setupHeader adds the back, title and save bar.
 */
public class SettingsArloQVideoSettingsFragment extends SetupBaseFragment {

    public static final String TAG = SettingsArloQVideoSettingsFragment.class.getName();

    /**
     * Tells a BSResponseListenerImageChanges which immediate request it answers; on success only
     * RESET is handled differently, by refreshing the selection areas.
     */
    private enum ImageChangeType {ZOOM, INVERT, RESET;}

    /**
     * Row items are kept as fields so the click and switch listeners can tell which row was used
     * by comparing with equals.
     */
    private EntryAdapter adapterSettings;
    private EntryItem itemResolution;
    private EntryItemSwitch itemSwitchNightVision;
    /**
     * Stays null when the model has no field-of-view capability, so a click can never match it.
     */
    private EntryItem itemFieldOfView;
    private CameraInfo camera;

    private SelectAreaImageView ivFullFrame;
    private ArloButton btnCreateNewZone;
    private LinearLayout ivZoomLayout;
    private ArloTextView tvZoom;
    private LinearLayout ivResetLayout;
    private ImageView ivReset;
    private LinearLayout ivTakeSnapshotLayout;
    private ImageView ivTakeSnapshot;
    private LinearLayout ivInvertImageLayout;
    private ImageView ivInvertImage;
    private ProgressBar pbTakeSnapshot;
    /**
     * Set when a newSnapshot notification arrives without a drawable; after that, onNotification
     * stops requesting snapshots on its own, while the snapshot button still works.
     */
    private Boolean hadTakeFFSnapshotOnceFailed = false;
    private ArloTextView tvInvertImage;
    private ListView listViewActivityZones;

    /**
     * True from sending a zoom, invert or reset request until its response or failure; while set,
     * snapshot, invert, reset and zone editing are disabled and the progress bar shows.
     */
    private boolean isApplyingImageChanges = false;
    /**
     * True while the frame view is in selection edit mode; the zoom button's next tap saves the
     * selection and leaves the mode.
     */
    private boolean isZoomMode = false;
    /**
     * One value drives both the mirror and the flip property; it starts from the camera's flip
     * state.
     */
    private boolean isInvert;
    /**
     * Row positions match listViewActivityZones, so a clicked position indexes straight into this
     * list.
     */
    private ArrayList<Item> itemsActivityZones = new ArrayList<>();
    /**
     * Null until a resolution is confirmed in the dialog; getNewCameraSettings reads this field,
     * not the cached copy.
     */
    private Resolution selectedResolution = null;
    private CachedSettings mCachedSettings = new CachedSettings();
    /**
     * When a save response succeeds and this is already true, only the wait dialog is closed; the
     * night-vision switch sets it so the screen stays open, the header save clears it so the
     * screen closes, and the first response that finds it false sets it so no later response
     * finishes again.
     */
    private Boolean isFinishing = false;
    /**
     * Guards the check-and-set of isFinishing, because save responses can arrive on other threads.
     */
    private final Object finishingLock = new Object();

    /**
     * Null when no capabilities match the model id; the field-of-view row is then left out.
     */
    private DeviceCapabilities mCapabilities;

    /**
     * Builds three sections: the settings list (resolution, optional field of view, night vision),
     * the motion list, and the image area with its zoom, reset, snapshot and invert buttons plus
     * the zone list, then shows or requests a snapshot.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Every other method reads camera, so this lookup has to come before any of them.
        camera = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();

        // ------ Video Settings ------
        mCapabilities = DeviceCapabilities.getDeviceCapabilitiesByModelId(camera.getModelId());

        ListView listViewSettings = (ListView) v.findViewById(R.id.settings_arloq_video_listview);
        ArrayList<Item> itemsSettings = new ArrayList<>();
        itemsSettings.add(new SeparatorItem());
        itemResolution = new EntryItem(getResourceString(R.string.camera_settings_label_video_resolution), propertiesData.getResolution().getName());
        itemsSettings.add(itemResolution);

        if (mCapabilities != null && mCapabilities.hasFieldOfView()) {
            itemFieldOfView = new EntryItem(getResourceString(R.string.bbc_settings_video_subtitle_fov), String.valueOf(propertiesData.getFieldOfView()));
            // A field-of-view choice still pending in mCachedSettings replaces the camera's value,
            // so an unsaved pick is still shown when the view is built again.
            if (mCachedSettings.containsInteger(CACHED_SETTING.fov)) {
                itemFieldOfView.setSubtitle(String.valueOf(mCachedSettings.getInteger(CACHED_SETTING.fov)));
            }
            itemsSettings.add(itemFieldOfView);
        }

        itemSwitchNightVision = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_night_vision), null);
        itemSwitchNightVision.setSwitchOn(propertiesData.getNightVisionModeBoolean());
        itemsSettings.add(itemSwitchNightVision);

        adapterSettings = new EntryAdapter(getActivity(), itemsSettings);
        listViewSettings.setAdapter(adapterSettings);

        // The separator row matches neither stored item, so clicks on it do nothing.
        listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Item item = (Item) parent.getAdapter().getItem(position);

                    if (item.equals(itemResolution)) {
                        AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings_Resolution");
                        showResolutionSelectionDialog(itemResolution);

                    } else if (item.equals(itemFieldOfView)) {
                        AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings_FOV");
                        showFOVSelectionDialog(itemFieldOfView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        adapterSettings.setOnSwitchClickedListener(new ISwitchClicked() {
            @Override
            public void onSwitchClick(EntryItemSwitch mySwitch) {
                if (mySwitch.equals(itemSwitchNightVision)) {
                    AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "NightVision", null);
                    // The toggle is cached and then saved at once, unlike resolution and field of
                    // view, which wait for the header save.
                    mCachedSettings.putSetting(CACHED_SETTING.night_vision, itemSwitchNightVision.isOn);

                    // Set before saving so the success path closes only the wait dialog and leaves
                    // the screen open.
                    isFinishing = true;
                    saveCameraSettings();
                }
            }
        });

        // ------ Motion detection ------
        ListView listViewMotion = (ListView) v.findViewById(R.id.settings_arloq_motion_listview);
        // A section header and one descriptive entry; no click listener is attached to this list.
        ArrayList<Item> listMotionItems = new ArrayList<>();
        SectionItem section = new SectionItem(getResourceString(R.string.camera_settings_label_motion_detection));
        listMotionItems.add(section);
        listMotionItems.add(new EntryItem(getResourceString(R.string.camera_settings_label_activity_zones), getResourceString(R.string.camera_settings_label_activity_zones_description)));

        EntryAdapter adapterMotion = new EntryAdapter(activity, listMotionItems);
        listViewMotion.setAdapter(adapterMotion);

        // ------ Image Settings ------
        ivZoomLayout = (LinearLayout) v.findViewById(R.id.settings_arloq_button_zoom_layout);
        tvZoom = (ArloTextView) v.findViewById(R.id.settings_arloq_button_zoom_textview);
        // The first tap enters edit mode and relabels the button as save; the second tap leaves
        // edit mode and compares the selection with the stored zoom edge by edge.
        ivZoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isZoomMode = !isZoomMode;
                if (!isZoomMode) {
                    AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "ZoomSaved", null);
                    Rect newZoom = ivFullFrame.getNormalizedRect();
                    Rect prevZoom = camera.getPropertiesData().getZoom().toRect();
                    // A request goes out only if some edge moved; for example, a stored
                    // 0,0,1280,720 against a selection of 100,50,1180,670 sends updateZoom, while
                    // an unchanged selection sends nothing.
                    if (newZoom.left != prevZoom.left || newZoom.top != prevZoom.top || newZoom.right != prevZoom.right || newZoom.bottom != prevZoom.bottom) {
                        updateZoom();
                    }
                    tvZoom.setText(getResourceString(R.string.camera_settings_label_zoom));
                } else {
                    AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "Zoom", null);
                    tvZoom.setText(getResourceString(R.string.activity_save));
                }
                // The frame view follows the mode, and the buttons are refreshed because zoom mode
                // disables snapshot, invert, reset and zone editing.
                ivFullFrame.setIsEditMode(isZoomMode);
                ivFullFrame.updateSelectionAreasIfNeeded();
                ivFullFrame.invalidate();
                updateSettingsButtons();
            }
        });

        ivReset = (ImageView) v.findViewById(R.id.settings_arloq_button_reset_imageview);
        ivResetLayout = (LinearLayout) v.findViewById(R.id.settings_arloq_button_reset_layout);
        ivResetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "Reset", null);
                // Invert is forced off here, before resetImageSettings, so the reset request sends
                // mirror and flip as false.
                isInvert = false;
                tvInvertImage.setText(getResourceString(R.string.camera_settings_label_invert_off));
                resetImageSettings();
            }
        });

        ivTakeSnapshot = (ImageView) v.findViewById(R.id.settings_arloq_button_snapshot_imageview);
        ivTakeSnapshotLayout = (LinearLayout) v.findViewById(R.id.settings_arloq_button_snapshot_layout);
        ivTakeSnapshotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "Snapshot", null);
                callFullFrameSnapshot();
            }
        });

        pbTakeSnapshot = (ProgressBar) v.findViewById(R.id.settings_arloq_take_snapshot_progress_bar);
        ivInvertImage = (ImageView) v.findViewById(R.id.settings_arloq_button_invert_imageview);
        ivInvertImageLayout = (LinearLayout) v.findViewById(R.id.settings_arloq_button_invert_layout);
        ivInvertImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "RotateImage", null);
                // The state is flipped locally first, then sent; on failure
                // onApplyingImageChangesFailed restores it from the camera.
                isInvert = !isInvert;
                updateInvertImage();
            }
        });
        // Only the flip property sets the starting state; mirror is not read.
        isInvert = propertiesData.getFlip();
        tvInvertImage = (ArloTextView) v.findViewById(R.id.settings_arloq_text_invert);
        tvInvertImage.setText(isInvert ? getResourceString(R.string.camera_settings_label_invert_on) : getResourceString(R.string.camera_settings_label_invert_off));

        ivFullFrame = (SelectAreaImageView) v.findViewById(R.id.settings_arloq_zoom_imageview);
        ivFullFrame.setParentScrollView((BlockableScrollView)v.findViewById(R.id.settings_arloq_video_settings_scrollview));
        ivFullFrame.setKeepAspectRatio(true);
        // The frame starts from the zoom rectangle stored in the camera properties.
        ivFullFrame.setZoom(propertiesData.getZoom().toRect(), true, false);

        listViewActivityZones = (ListView) v.findViewById(R.id.listView_settings_activity_zones);

        listViewActivityZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "EditZone", null);
                try {
                    // The position is used directly because the zone adapter is built from
                    // itemsActivityZones with no header rows.
                    ActivityZone zone = (ActivityZone) itemsActivityZones.get(position).getItemObject();
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                    args.putString("com.torvilor.android.ACTIVITY_ZONE_ID", zone.getId());
                    // Editing passes both the camera device id and the zone id; the create button
                    // passes only the camera id.
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsActivityZoneEditFragment.class));
                } catch (Exception e) {
                    Log.e(TAG_LOG, "Exception when handling click on activity zones listView item. Message: " + e.getMessage());
                }
            }
        });

        //fill listViewActivityZones
        itemsActivityZones = new ArrayList<>();
        HashMap<String, ActivityZone> mapActivityZones = camera.getPropertiesData().getMapActivityZones();
        for (com.torvilor.android.camera.ActivityZone zone : mapActivityZones.values()) {
            // Each zone is drawn on the frame and also listed with a circle in the zone's colour.
            ivFullFrame.addActivityZone(zone, false);
            EntryItem itemZone = new EntryItem(zone.getName(), null);
            itemZone.setItemObject(zone);

            itemZone.setDrawable(SettingsActivityZoneEditFragment.getCircleDrawable(zone.getColor()));
            itemsActivityZones.add(itemZone);
        }

        EntryAdapter adapterActivityZones = new EntryAdapter(activity, itemsActivityZones);
        listViewActivityZones.setAdapter(adapterActivityZones);

        btnCreateNewZone = (ArloButton) v.findViewById(R.id.settings_arloq_button_create_new_zone);
        btnCreateNewZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "NewZone", null);
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsActivityZoneEditFragment.class));
            }
        });

        updateSettingsButtons();

        //----- Snapshoting ------
        //if there is no last snapshot - take it
        Drawable dr = camera.getLastFullFrameSnapshotDrawable();
        if (dr != null) {
            ivFullFrame.setImageDrawable(dr);
        } else {
            if (getActivity() != null && camera.canTakeFullFrameSnapshot()) {
                callFullFrameSnapshot();
            }
        }
        return v;
    }

    /**
     * Only the layout id is supplied; the screen has no setup fields.
     */
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_arloq_video_settings, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_arloq_video_settings);

        if (view != null) {
            String[] text = new String[]{getBackString(), getResourceString(R.string.system_settings_label_video_settings), getSaveString()};
            bar.setup(view, text, null, this);

            // The save button starts enabled only if changes are already pending in
            // mCachedSettings.
            boolean isSaveEnable = !mCachedSettings.isEmpty();
            refreshSaveButton(isSaveEnable);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Back leaves without sending pending changes; save clears isFinishing so a successful
        // response closes the screen.
        if (getBackString().equals(text)) {
            activity.onBackPressed();
        } else if (getSaveString().equals(text)){
            isFinishing = false;
            saveCameraSettings();
        }
    }

    /**
     * State is worked out on the calling thread, which may be a network callback, and applied on
     * the UI thread. Snapshot, invert and reset are enabled only when the camera can take a
     * snapshot, no image change is pending and zoom mode is off.
     */
    private void updateSettingsButtons() {
        synchronized (ivTakeSnapshotLayout) {

            CameraInfo.PropertiesData propsData = camera.getPropertiesData();

            final boolean enabled = camera.canTakeFullFrameSnapshot() && !isApplyingImageChanges && !isZoomMode;
            // The progress bar shows while the camera reports a full-frame snapshot activity,
            // while a snapshot is loading, or while an image change is pending.
            final int pbVisibility = propsData.getActivityState() == IBSNotification.ActivityState.fullFrameSnapshot || camera.isLoadingFullFrameSnapshot() || isApplyingImageChanges ? View.VISIBLE : View.GONE;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivTakeSnapshot.setEnabled(enabled);
                    ivTakeSnapshotLayout.setEnabled(enabled);
                    pbTakeSnapshot.setVisibility(pbVisibility);
                    ivInvertImage.setEnabled(enabled);
                    ivInvertImageLayout.setEnabled(enabled);
                    ivReset.setEnabled(enabled);
                    ivResetLayout.setEnabled(enabled);

                    boolean isZoneEditEnabled = !isApplyingImageChanges && !isZoomMode;
                    // Creating a zone also needs fewer than three existing zones; with three zones
                    // the button stays disabled.
                    btnCreateNewZone.setEnabled(isZoneEditEnabled && camera.getPropertiesData().getMapActivityZones().size() < 3);

                    // Each zone row's enabled flag follows the same zone-edit state as the create
                    // button.
                    for (Item item : itemsActivityZones) {
                        ((EntryItem) item).setEnabled(isZoneEditEnabled);
                        ((EntryAdapter) listViewActivityZones.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Sends the normalized selection as its four corners under "zoom"; the flag and the button
     * refresh come before the request so nothing else can be pressed while it runs.
     */
    private void updateZoom() {
        JSONObject objectProperties = new JSONObject();
        try {

            JSONObject objectZoom = new JSONObject();
            objectProperties.put("zoom", objectZoom);

            Rect area = ivFullFrame.getNormalizedRect();
            objectZoom.put("topleftx", area.left);
            objectZoom.put("toplefty", area.top);
            objectZoom.put("bottomrightx", area.right);
            objectZoom.put("bottomrighty", area.bottom);

            isApplyingImageChanges = true;
            updateSettingsButtons();
            HttpApi.getInstance().setCamera(objectProperties, camera, new BSResponseListenerImageChanges(ImageChangeType.ZOOM));
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception when getting new invert image settings. Message: " + e.getMessage());
        }
    }

    /**
     * The label changes right away; mirror and flip are both sent with the same value.
     */
    private void updateInvertImage() {
        tvInvertImage.setText(isInvert ? getResourceString(R.string.camera_settings_label_invert_on) : getResourceString(R.string.camera_settings_label_invert_off));

        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("mirror", isInvert);
            objectProperties.put("flip", isInvert);

            isApplyingImageChanges = true;
            updateSettingsButtons();
            HttpApi.getInstance().setCamera(objectProperties, camera, new BSResponseListenerImageChanges(ImageChangeType.INVERT));
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception when getting new invert image settings. Message: " + e.getMessage());
        }
    }

    /**
     * Sends mirror and flip from isInvert together with a fixed zoom rectangle of 0,0,1280,720,
     * which is also shown on the frame right away.
     */
    private void resetImageSettings() {
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("mirror", isInvert);
            objectProperties.put("flip", isInvert);

            JSONObject objectZoom = new JSONObject();
            objectProperties.put("zoom", objectZoom);
            Rect area = new Rect(0, 0, 1280, 720);
            objectZoom.put("topleftx", area.left);
            objectZoom.put("toplefty", area.top);
            objectZoom.put("bottomrightx", area.right);
            objectZoom.put("bottomrighty", area.bottom);
            ivFullFrame.setZoom(area, true, false);

            isApplyingImageChanges = true;
            updateSettingsButtons();
            HttpApi.getInstance().setCamera(objectProperties, camera, new BSResponseListenerImageChanges(ImageChangeType.RESET));
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception when getting new invert image settings. Message: " + e.getMessage());
        }
    }


    /**
     * Clears the pending flag and rolls the visible invert label and zoom back to what the camera
     * properties still hold. It is reached from HTTP failure, base station failure and parse
     * failure.
     */
    private void onApplyingImageChangesFailed() {
        isApplyingImageChanges = false;
        updateSettingsButtons();
        isInvert = camera.getPropertiesData().getFlip();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvInvertImage.setText(isInvert ? getResourceString(R.string.camera_settings_label_invert_on) : getResourceString(R.string.camera_settings_label_invert_off));
                ivFullFrame.setZoom(camera.getPropertiesData().getZoom().toRect(), true, false);
                ivFullFrame.updateSelectionAreasIfNeeded();
                ivFullFrame.invalidate();
            }
        });
    }

    /**
     * Answers one zoom, invert or reset request, tagged by imageChangeType.
     */
    class BSResponseListenerImageChanges implements IAsyncBSResponseProcessor {

        ImageChangeType imageChangeType;

        public BSResponseListenerImageChanges(ImageChangeType imageChangeType) {
            this.imageChangeType = imageChangeType;
        }

        /**
         * Success does nothing here; the result is handled in parseJsonResponseObject.
         */
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            if (!success) {
                onApplyingImageChangesFailed();
            }

        }

        /**
         * A response that still carries an activityState is an intermediate step, so the state
         * name is only checked and the pending flag stays set. Without it the camera takes the new
         * properties, the flag is cleared, and a response that holds both flip and mirror starts a
         * new snapshot so the preview shows the new orientation.
         */
        @Override
        public void parseJsonResponseObject(JSONObject object) {
            try {
                try {
                    JSONObject objProperties = object.getJSONObject("properties");

                    if (!objProperties.isNull("activityState")) {
                        String state = objProperties.getString("activityState");

                        // valueOf checks that the string is a valid state
                        IBSNotification.ActivityState.valueOf(state);
                    } else {
                        camera.parseJsonResponseObject(object);
                        isApplyingImageChanges = false;
                        if (imageChangeType == ImageChangeType.RESET) {
                            ivFullFrame.updateSelectionAreasIfNeeded();
                        }
                        updateSettingsButtons();
                        if (objProperties.has("flip") && objProperties.has("mirror")) {
                            callFullFrameSnapshot();
                        }
                    }
                } catch (Throwable e) {
                    // An unknown activity state, missing properties or a camera parse error all
                    // land here, show the response indented by two spaces, and roll back.
                    Log.e(TAG_LOG, "Camera parsing failed", e);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                    onApplyingImageChangesFailed();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
        }

        /**
         * A timeout or base station failure rolls back in the same way as an HTTP failure.
         */
        @Override
        public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            onApplyingImageChangesFailed();
        }

    }

    /**
     * Does nothing unless the camera can take a snapshot. The loading flag is set before the
     * request so the progress bar appears; on success it is not cleared here, and onNotification
     * handles the newSnapshot notification.
     */
    private void callFullFrameSnapshot() {
        if (!camera.canTakeFullFrameSnapshot()) {
            Log.e(TAG_LOG, "FullFrameSnapshot can not be taken - invalid state");
            return;
        }

        JSONObject jsonObject = formJSONSnapshot();
        camera.setLoadingFullFrameSnapshot(true);
        updateSettingsButtons();

        // The request goes to the parent base station, addressed by its xCloudId.
        HttpApi.getInstance().fullFrameSnapshot(jsonObject, camera.getParentBasestation().getxCloudId(), new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {
                if (!success) {
                    camera.setLoadingFullFrameSnapshot(false);
                    updateSettingsButtons();
                }
            }
        });
    }

    /**
     * Offers the model's resolutions in sorted order and preselects the pending choice, or else
     * the camera's current resolution; if that resolution is not in the list, indexOf gives -1 and
     * nothing is preselected.
     */
    private void showResolutionSelectionDialog(final EntryItem itemResolution) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        ListView lView = new ListView(activity);
        final List<Resolution> resolutionList = new ArrayList<>();
        resolutionList.addAll(mCapabilities.getResolutions());
        Collections.sort(resolutionList);

        lView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ArrayAdapter<Resolution> listModesAdapter = new ArrayAdapter<Resolution>(activity, android.R.layout.select_dialog_singlechoice, resolutionList) {
            // Each row shows the resolution's name in the regular typeface; a failure only logs
            // and keeps the default row.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                try {
                    TextView textView = (TextView) view;
                    textView.setText(resolutionList.get(position).getName());
                    textView.setTypeface(OpenSans.REGULAR);
                } catch (Exception e) {
                    Log.e(TAG_LOG, "Exception in custom getView() for videoResolution adapter");
                }
                return view;
            }
        };
        lView.setAdapter(listModesAdapter);

        alertDialogBuilder.setSingleChoiceItems(listModesAdapter, resolutionList.indexOf(selectedResolution != null ? selectedResolution : camera.getPropertiesData().getResolution()), null);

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

                // Gives -1 when nothing is checked; OK then just closes the dialog.
                int checkedPosition = lv.getCheckedItemPosition();
                if (checkedPosition < 0) {
                    dialog.cancel();
                    return;
                }
                // The choice is only cached and shown, and the save button is enabled; nothing is
                // sent until the header save.
                selectedResolution = resolutionList.get(checkedPosition);
                itemResolution.setSubtitle(selectedResolution.getName());
                adapterSettings.notifyDataSetChanged();
                mCachedSettings.putSetting(CACHED_SETTING.resolution, selectedResolution);
                refreshSaveButton(true);
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The theme is applied after show.
        VuezoneModel.setArloTheme(alertDialog);
    }

    /**
     * Same pattern as the resolution dialog, for the sorted integer field-of-view values in
     * mCapabilities.
     */
    private void showFOVSelectionDialog(final EntryItem itemFieldOfView) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        ListView lView = new ListView(activity);
        final List<Integer> fovList = new ArrayList<>();
        fovList.addAll(mCapabilities.getFieldOfViewValues().getValues());
        Collections.sort(fovList);

        lView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ArrayAdapter<Integer> listModesAdapter = new ArrayAdapter<Integer>(activity, android.R.layout.select_dialog_singlechoice, fovList) {
            @NonNull
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                try {
                    TextView textView = (TextView) view;
                    textView.setText( String.valueOf(fovList.get(position)));
                    textView.setTypeface(OpenSans.REGULAR);
                } catch (Exception e) {
                    Log.e(TAG_LOG, "Exception in custom getView() for FOV adapter");
                }
                return view;
            }
        };
        lView.setAdapter(listModesAdapter);

        // A pending cached value comes before the camera's; for example, with a cached 120 and a
        // sorted list of 90, 120, 150, index 1 is preselected.
        final int fieldOfView = mCachedSettings.containsInteger(CACHED_SETTING.fov) ? mCachedSettings.getInteger(CACHED_SETTING.fov) : camera.getPropertiesData().getFieldOfView();
        alertDialogBuilder.setSingleChoiceItems(listModesAdapter, fovList.indexOf(fieldOfView), null);

        alertDialogBuilder.setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_FOV", "Cancel", null);
                dialog.cancel();
            }
        });

        alertDialogBuilder.setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_FOV", "Save", null);
                ListView lv = ((AlertDialog) dialog).getListView();
                int checkedPosition = lv.getCheckedItemPosition();
                if (checkedPosition < 0) {
                    dialog.cancel();
                    return;
                }
                // The choice is only cached and shown until the header save sends it.
                int fov = fovList.get(checkedPosition);
                itemFieldOfView.setSubtitle( String.valueOf(fov));
                mCachedSettings.putSetting(CACHED_SETTING.fov, fov);
                adapterSettings.notifyDataSetChanged();
                refreshSaveButton(true);
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        VuezoneModel.setArloTheme(alertDialog);
    }

    /**
     * Builds a "set" message from the camera serial to the base station serial, for resource
     * cameras/<camera serial>, asking for activityState fullFrameSnapshot. A JSONException is
     * printed and the partly filled object is still returned.
     */
    private JSONObject formJSONSnapshot() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("from", camera.getCameraSerial());
            obj.put("to", camera.getBasestationSerial());
            obj.put("transId", "android_settings_request");
            obj.put("action", "set");
            obj.put("resource", "cameras/" + camera.getCameraSerial().toString());
            JSONObject objProperties = new JSONObject();
            objProperties.put("activityState", "fullFrameSnapshot");
            obj.put("properties", objProperties);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * With nothing pending, the screen closes at once; otherwise a wait dialog covers the request
     * that sends all pending changes together.
     */
    private void saveCameraSettings() {
        if (mCachedSettings.isEmpty() && selectedResolution == null) {
            finish();
            return;
        } else {
            try {
                AppSingleton.getInstance().startWaitDialog(activity);
                HttpApi.getInstance().setCamera(getNewCameraSettings(), camera, new IAsyncBSResponseProcessor() {

                    @Override
                    public void onHttpFinished(boolean success, int id, String errMessage) {
                        // Only failure is handled here; a successful exchange continues in
                        // parseJsonResponseObject.
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            VuezoneModel.reportUIError(null, errMessage == null ? getResourceString(R.string.error_operation_failed) : errMessage);
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject object) {
                        try {
                            HttpApi.BS_ACTION action;

                            // "new" is mapped by hand because valueOf matches names exactly and
                            // would not turn "new" into NEW.
                            if (object.getString("action").equals("new")) {
                                action = HttpApi.BS_ACTION.NEW;
                            } else {
                                action = HttpApi.BS_ACTION.valueOf(object.getString("action"));
                            }

                            // Only an "is" answer counts as confirmation; the text after the first
                            // slash of the resource must equal the device id, so "cameras/X" is
                            // accepted only for device X.
                            if (action == HttpApi.BS_ACTION.is) {
                                String resource = object.getString("resource");

                                int index = resource.indexOf("/");
                                String cameraId = resource.substring(index + 1);
                                if (!cameraId.equals(camera.getDeviceId())) {
                                    Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                                } else {
                                    camera.parseJsonResponseObject(object);

                                    // finish only once
                                    synchronized (finishingLock) {
                                        if (isFinishing) {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            return;
                                        }

                                        isFinishing = true;
                                    }

                                    delayedFinish();
                                }

                            } else {
                                Log.e(TAG_LOG, "Response action is not type is");
                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                            }
                        } catch (Throwable e) {
                            try {
                                Log.e(TAG_LOG, "Mode parsing failed", e);
                                new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                                AppSingleton.getInstance().stopWaitDialog();
                                return;
                            } catch (Throwable e1) {
                                e1.printStackTrace();
                                AppSingleton.getInstance().stopWaitDialog();
                            }
                        }

                        // Reached after an id mismatch, a non-"is" answer or delayedFinish, so the
                        // wait dialog always closes on these paths.
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray array) {

                    }

                    @Override
                    public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
                        AppSingleton.getInstance().stopWaitDialog();
                        VuezoneModel.reportUIError(null, errMessage == null ? getResourceString(isTimeout ? R.string.status_timeout_no_response : R.string.error_operation_failed) : errMessage);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
    }


    /**
     * Holds only the changed keys; night vision is written as 1 when on and 2 when off. For
     * example, night vision on with field of view 120 gives {"nightVisionMode":1,"fov":120}, and a
     * resolution adds a width and height object.
     */
    JSONObject getNewCameraSettings() throws JSONException {
        JSONObject objectProperties = new JSONObject();

        if (mCachedSettings.containsBoolean(CACHED_SETTING.night_vision)) {
            objectProperties.put("nightVisionMode", mCachedSettings.getBoolean(CACHED_SETTING.night_vision) ? 1 : 2);
        }

        if (selectedResolution != null) {
            JSONObject objectResolution = new JSONObject();
            objectResolution.put("width", selectedResolution.getWidth());
            objectResolution.put("height", selectedResolution.getHeight());
            objectProperties.put("resolution", objectResolution);
        }

        if (mCachedSettings.containsInteger(CACHED_SETTING.fov)) {
            objectProperties.put("fov", mCachedSettings.getInteger(CACHED_SETTING.fov));
        }

        return objectProperties;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The normalized selection is read before super, while the old layout is still in place.
        final Rect mNormalizedRect = ivFullFrame.getNormalizedRect();

        super.onConfigurationChanged(newConfig);

        // Re-apply the selection after the view has been laid out again
        ivFullFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Run 300 ms later so the selection is applied to the frame after it has been laid
                // out again.
                ivFullFrame.updateSelectionCoords(mNormalizedRect);
                ivFullFrame.updateSelectionAreasIfNeeded();
                ivFullFrame.invalidate();
            }
        }, 300);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ivFullFrame != null) {
            // Drops the image from the view before the camera releases its snapshot drawable.
            ivFullFrame.setImageResource(0);
        }

        if (camera != null) {
            camera.releaseLastFullFrameSnapshotDrawable();
        }
        // Removes only the night-vision entry from mCachedSettings.
        clearCachedSettings();
    }

    /**
     * A newSnapshot notification updates the frame on its UI thread; other camera notifications
     * may close the screen or start the first snapshot.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        try {
            if (notification.getType() == IBSNotification.NotificationType.newSnapshot) {
                synchronized (ivFullFrame) {
                    ivFullFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            if (camera.getLastFullFrameSnapshotDrawable() != null) {
                                ivFullFrame.setImageDrawable(camera.getLastFullFrameSnapshotDrawable());
                            } else {
                                // A snapshot notification without a drawable is remembered, so
                                // this method does not keep requesting snapshots.
                                hadTakeFFSnapshotOnceFailed = true;
                            }

                            updateSettingsButtons();
                        }
                    });
                }
            } else if ((notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) || (notification.getCameraInfo() != null  && notification.getCameraInfo().getDeviceId().equals(camera.getDeviceId()))) {
                    //getCameraInfo != null -> camera
                    if (camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available){
                        // Closes the screen once the camera no longer reports itself as available.
                        delayedFinish();
                    }

                    //if no snapshot taken yet - init it
                    if (camera.getLastFullFrameSnapshotDrawable() == null && camera.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed){
                        // The first snapshot is requested only while none exists, the camera can
                        // take one, and no earlier snapshot came back empty.
                        callFullFrameSnapshot();
                    }
            }
        } catch (Exception e) {
            // Failures while handling a notification are only logged.
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    /**
     * Used by onDestroy; entries other than night vision stay in mCachedSettings.
     */
    private void clearCachedSettings(){
        mCachedSettings.remove(CACHED_SETTING.night_vision);
    }

}
