/*
 * Presents a camera's video settings screen: resolution and night vision, power mode, image zoom,
 * inversion and reset, a full-frame snapshot preview, and the camera's activity zones.
 * onCreateView reads the camera from the fragment arguments, fills the lists and controls from its
 * properties, and wires the listeners. Resolution, night vision and power mode are collected in
 * mCachedSettings and sent together by saveCameraSettings. Zoom, invert and reset are each sent at
 * once through BSResponseListenerImageChanges, with isApplyingImageChanges locking the buttons
 * until a reply or failure. Snapshot pictures arrive later as notifications handled in
 * onNotification, and updateSettingsButtons re-derives every button's enabled state after each
 * change.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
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
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Resolution;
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
import com.torvilor.android.widget.PowerModeSwitch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup-style fragment whose header Back and Save texts are routed to onTextCmdClick, and which
 * receives base station notifications through onNotification.
 */
public class SettingsLTEVideoSettingsFragment extends SetupBaseFragment
{
    public static final String TAG = SettingsArloQVideoSettingsFragment.class.getName();

    CameraInfo camera;
    LinearLayout ivTakeSnapshotLayout, ivZoomLayout;
    LinearLayout ivInvertImageLayout;
    LinearLayout ivResetLayout;
    ImageView ivTakeSnapshot;
    ImageView ivInvertImage;
    ImageView ivReset;
    ProgressBar pbTakeSnapshot;

    ArloTextView tvInvertImage;
    ArloTextView tvZoom;

    SelectAreaImageView ivFullFrame;

    /**
     * True from the moment a zoom, invert or reset request is sent until its response is parsed or
     * fails; while true, the image buttons and zone editing are disabled and the progress bar
     * shows.
     */
    boolean isApplyingImageChanges = false;
    /**
     * Toggled by the zoom button; while true the preview's selection area is editable and the
     * snapshot, invert, reset and zone controls are disabled.
     */
    boolean isZoomMode = false;

    ListView listViewActivityZones;
    /**
     * Rebuilt in onCreateView from the camera's zones; the zone click handler indexes this list by
     * the clicked position, so its order must match the adapter's.
     */
    ArrayList<Item> itemsActivityZones = new ArrayList<>();
    EntryAdapter adapterSettings;
    ArloButton btnCreateNewZone;

    PowerModeSwitch mPowerModeSwitch;


    /**
     * Local inversion state, sent as the same value for both mirror and flip; rolled back to the
     * camera's flip property when a change fails.
     */
    boolean isInvert;
    /**
     * Resolution modes offered by the camera's capabilities; only their values are used, to fill
     * the resolution dialog.
     */
    private HashMap<Integer,Resolution> mapResolutions;

    EntryItemSwitch itemSwitchNightVision;
    EntryItem itemResolution;
    /**
     * Null until the user confirms a choice in the resolution dialog; when set, saveCameraSettings
     * treats it as a pending change even if mCachedSettings is empty.
     */
    private Resolution selectedResolution = null;
    /**
     * Pending settings keyed by CACHED_SETTING, filled by the night vision switch, the power mode
     * switch and the resolution dialog, and turned into JSON by getNewCameraSettings.
     */
    private CachedSettings mCachedSettings = new CachedSettings();
    /**
     * Decides what a successful save does: if already true, the save response only stops the wait
     * dialog and the screen stays open; if false, the response sets it and calls delayedFinish.
     */
    private Boolean isFinishing = false;
    /**
     * Guards the check-and-set of isFinishing inside the save response handler.
     */
    private final Object finishingLock = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container,savedInstanceState);

        // The camera ID must be present in the arguments; the rest of the screen is built from
        // this camera's properties and capabilities.
        this.camera = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();

        mapResolutions = camera.getCapabilities().getMapResolutionModes();

        // Settings secton
        ListView listViewSettings = (ListView)v.findViewById(R.id.settings_arloq_video_listview);
        // Settings list order is separator, resolution, night vision; clicks are matched by item
        // identity, not by position.
        ArrayList<Item> itemsSettings = new ArrayList<>();
        itemsSettings.add(new SeparatorItem());

        // The subtitle starts as the camera's current resolution name and is replaced when the
        // user confirms a new one in the dialog.
        itemResolution = new EntryItem(getResourceString(R.string.camera_settings_label_video_resolution),propertiesData.getResolution().getName());
        itemsSettings.add(itemResolution);

        itemSwitchNightVision = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_night_vision),null);

        itemSwitchNightVision.setSwitchOn(propertiesData.getNightVisionModeBoolean());
        itemsSettings.add(itemSwitchNightVision);
        adapterSettings = new EntryAdapter(getActivity(), itemsSettings);
        listViewSettings.setAdapter(adapterSettings);

        // Only the resolution item reacts to clicks; the night vision row is handled by the switch
        // listener instead, and any exception is printed and ignored.
        listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try
                {
                    Item item = (Item) parent.getAdapter().getItem(position);



                    if (item.equals(itemResolution))
                    {
                        AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings_Resolution");

                        showResolutionSelectionDialog(itemResolution);
                        return;
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Night vision is saved as soon as the switch is flipped rather than waiting for the
        // header's Save.
        adapterSettings.setOnSwitchClickedListener(new ISwitchClicked() {
            @Override
            public void onSwitchClick(EntryItemSwitch mySwitch)
            {
                if (mySwitch.equals(itemSwitchNightVision))
                {
                    AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","NightVision",null);
                    mCachedSettings.putSetting(CACHED_SETTING.night_vision, itemSwitchNightVision.isOn);
                    // Setting isFinishing before saving makes a successful response stop the wait
                    // dialog without closing the screen.
                    isFinishing = true;
                    saveCameraSettings();
                }

            }
        });
        // Motion detection


        ListView listViewMotion = (ListView)v.findViewById(R.id.settings_arloq_motion_listview);
        ArrayList<Item> listMotionItems = new ArrayList<>();

        Item item = new SectionItem(getResourceString(R.string.camera_settings_label_motion_detection));
        listMotionItems.add(item);

        item = new EntryItem(getResourceString(R.string.camera_settings_label_activity_zones),getResourceString(R.string.camera_settings_label_activity_zones_description));
        listMotionItems.add(item);

        // No click listener is set on this motion list; zone editing goes through
        // listViewActivityZones and btnCreateNewZone.
        EntryAdapter adapter = new EntryAdapter(activity, listMotionItems);
        listViewMotion.setAdapter(adapter);

        // Advanced section

        ivZoomLayout = (LinearLayout)v.findViewById(R.id.settings_arloq_button_zoom_layout);
        tvZoom = (ArloTextView)v.findViewById(R.id.settings_arloq_button_zoom_textview);
        // Same button enters and leaves zoom edit mode; leaving it is the save step.
        ivZoomLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // First click turns edit mode on and relabels the button as save; the second click
                // turns it off and sends the new area.
                isZoomMode = !isZoomMode;

                if (!isZoomMode) {
                    AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","ZoomSaved",null);
                    // Update zoom area values
                    Rect newZoom = ivFullFrame.getNormalizedRect();
                    Rect prevZoom = camera.getPropertiesData().getZoom().toRect();
                    // Compares the edited normalized rectangle with the stored zoom side by side;
                    // if all four match, no request is sent and isApplyingImageChanges stays
                    // false.
                    if (    newZoom.left != prevZoom.left ||
                            newZoom.top != prevZoom.top ||
                            newZoom.right != prevZoom.right ||
                            newZoom.bottom != prevZoom.bottom)
                    {
                        // Update zoom only if needed - if different from previous values
                        updateZoom();
                    }
                    tvZoom.setText(getResourceString(R.string.camera_settings_label_zoom));
                }
                else {
                    AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","Zoom",null);
                    // Change to "save/apply" state if user clicks on the button again
                    tvZoom.setText(getResourceString(R.string.activity_save));
                }

                // Pushes the new mode to the preview and redraws it so the selection area appears
                // or disappears at once.
                ivFullFrame.setIsEditMode(isZoomMode);
                ivFullFrame.updateSelectionAreasIfNeeded();
                ivFullFrame.invalidate();

                // Enable/Disable buttons depending whether some change is being applied at the moment
                updateSettingsButtons();
            }
        });
        ivReset = (ImageView)v.findViewById(R.id.settings_arloq_button_reset_imageview);
        ivResetLayout = (LinearLayout)v.findViewById(R.id.settings_arloq_button_reset_layout);
        // Reset sends isInvert as false together with the fixed zoom rectangle in
        // resetImageSettings.
        ivResetLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","Reset",null);

                // Set to default values
                isInvert = false;

                resetImageSettings();
            }
        });

        ivTakeSnapshot = (ImageView)v.findViewById(R.id.settings_arloq_button_snapshot_imageview);
        ivTakeSnapshotLayout = (LinearLayout)v.findViewById(R.id.settings_arloq_button_snapshot_layout);
        // Manual snapshot; this also works after hadTakeFFSnapshotOnceFailed has stopped the
        // automatic attempts.
        ivTakeSnapshotLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","Snapshot",null);

                callFullFrameSnapshot();
            }
        });
        pbTakeSnapshot = (ProgressBar)v.findViewById(R.id.settings_arloq_take_snapshot_progress_bar);
        ivInvertImage = (ImageView)v.findViewById(R.id.settings_arloq_button_invert_imageview);
        ivInvertImageLayout = (LinearLayout)v.findViewById(R.id.settings_arloq_button_invert_layout);
        ivInvertImageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","RotateImage",null);

                // Toggle invert value, set new text/description and perform changes by making http API call.
                isInvert = !isInvert;
                updateInvertImage();
            }
        });
        // Initial inversion comes from the flip property only; mirror is not read.
        isInvert = propertiesData.getFlip();
        tvInvertImage = (ArloTextView)v.findViewById(R.id.settings_arloq_text_invert);
        tvInvertImage.setText(getResourceString(isInvert ? R.string.camera_settings_label_invert_on : R.string.camera_settings_label_invert_off));

        // The preview receives its parent scroll view and starts at the camera's stored zoom; zone
        // outlines are added to it in the loop below.
        ivFullFrame = (SelectAreaImageView)v.findViewById(R.id.settings_arloq_zoom_imageview);
        ivFullFrame.setParentScrollView((BlockableScrollView)v.findViewById(R.id.settings_arloq_video_settings_scrollview));
        ivFullFrame.setKeepAspectRatio(true);
        ivFullFrame.setZoom(propertiesData.getZoom().toRect(),true,false);

        listViewActivityZones = (ListView)v.findViewById(R.id.listView_settings_activity_zones);
        // Opens the zone editor with the camera's device ID and the clicked zone's ID; the item
        // object set in the loop below is cast back to ActivityZone, and any failure is only
        // logged.
        listViewActivityZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","EditZone",null);

                try
                {
                    ActivityZone zone = (ActivityZone)(itemsActivityZones.get(position)).getItemObject();

                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.CAMERA_INFO",camera.getDeviceId());
                    args.putString("com.torvilor.android.ACTIVITY_ZONE_ID",zone.getId());

                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsActivityZoneEditFragment.class));

                }
                catch (Exception e)
                {
                    Log.e(TAG_LOG, "Exception when handling click on activity zones listView item. Message: " + e.getMessage());
                }
            }
        });

        // Replaces the list before filling it, in the order the camera's zone map yields its
        // values.
        itemsActivityZones = new ArrayList<>();
        for (ActivityZone zone : camera.getPropertiesData().getMapActivityZones().values())
        {
            // Add activity zone entry into the list. On item click will take
            // the user to the particular zone edit screen

            ivFullFrame.addActivityZone(zone,false);

            EntryItem itemZone = new EntryItem(zone.getName(), null);
            itemZone.setItemObject(zone);

            // The row's icon is a circle in the zone's color, matching the outline drawn on the
            // preview.
            itemZone.setDrawable(SettingsActivityZoneEditFragment.getCircleDrawable(zone.getColor()));

            itemsActivityZones.add(itemZone);
        }
        EntryAdapter adapterActivityZones = new EntryAdapter(activity, itemsActivityZones);
        listViewActivityZones.setAdapter(adapterActivityZones);

        // New zone
        btnCreateNewZone = (ArloButton)v.findViewById(R.id.settings_arloq_button_create_new_zone);
        // Opening the zone editor without an ACTIVITY_ZONE_ID argument, unlike the zone list
        // click, is what makes it a new zone.
        btnCreateNewZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","NewZone",null);

                // Create new activity zone
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());

                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsActivityZoneEditFragment.class));
            }
        });

        mPowerModeSwitch   = (PowerModeSwitch) v.findViewById( R.id.powerModeSwitch );

        // Camera powerSaveMode values map to switch indexes in reverse: 3 → 0, 2 → 1, 1 → 2; any
        // other value falls back to index 0, the same as 3.
        int mode = camera.getPropertiesData().getPowerSaveMode();
        int adjustedValue = 0;
        if ( mode == 3 ) {
            adjustedValue = 0;
        }
        else if ( mode == 2 ) {
            adjustedValue = 1;
        }
        else if ( mode == 1 ) {
            adjustedValue = 2;
        }

        mPowerModeSwitch.setSelectedIndex( adjustedValue );

        mPowerModeSwitch.setOnPowerModeChangeListener( new PowerModeSwitch.OnPowerModeChangeListener() {

            @Override
            public void onPowerModeChanged( int mode )
            {
                AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings","PowerManagement",null);

                // Inverse of the mapping above: index 0 → 3, 1 → 2, 2 → 1, and any other index
                // stores 0; for example picking index 1 sends powerSaveMode 2.
                int adjustedValue = 0;

                if ( mode == 0 ) {

                    adjustedValue = 3;
                }
                else if ( mode == 1 ) {

                    adjustedValue = 2;
                }
                else if ( mode == 2 ) {

                    adjustedValue = 1;
                }

                mCachedSettings.putSetting(CACHED_SETTING.mode, adjustedValue );
                // Power mode is saved immediately, and isFinishing keeps the screen open after
                // success, as for night vision.
                isFinishing = true;
                saveCameraSettings();
            }
        });

        // Disable/Enable buttons depending whether some change is being applied at this moment
        updateSettingsButtons();

        // Force snapshot if possible
        Drawable dr = camera.getLastFullFrameSnapshotDrawable();
        if (dr != null)
        {
            ivFullFrame.setImageDrawable(dr);
        }
        else if (getActivity() != null && camera.canTakeFullFrameSnapshot())
        {
            callFullFrameSnapshot();
        }

        return v;
    }

    /**
     * Only the layout is supplied; there are no setup fields to validate.
     */
    @Override
    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(null,null,null,null, R.layout.settings_lte_video_settings ,null,new SetupField[ 0 ]  );
    }

    /**
     * The header is set up only when the layout contains the video settings bar, with Back, title
     * and Save texts.
     */
    @Override
    public void setupHeader( View v ) {
        View view = v.findViewById( R.id.settings_bar_arloq_video_settings );

        if ( view != null ) {
            String[] text = new String[]{getBackString(), getResourceString(R.string.system_settings_label_video_settings), getSaveString()};
            bar.setup( view, text, null, this );
        }
    }

    /**
     * Commands are matched by their displayed text; Save clears isFinishing so a successful
     * response closes the screen through delayedFinish.
     */
    @Override
    public void onTextCmdClick( String text) {

        if ( getBackString().equals( text ) ) {
            this.activity.onBackPressed();
        } else if ( getSaveString().equals( text ) ) {
            isFinishing = false;
            saveCameraSettings();
        }

    }

    /**
     * Tags which image change a response belongs to; only RESET alters the handling of a
     * successful response.
     */
    private enum ImageChangeType
    {
        ZOOM, INVERT, RESET
    }

    /**
     * The enabled state is computed on the calling thread, which may be a network callback, and
     * applied on the UI thread; the lock on ivTakeSnapshotLayout serializes the computation part.
     */
    private void updateSettingsButtons()
    {
        synchronized (ivTakeSnapshotLayout)
        {
            CameraInfo.PropertiesData propsData = camera.getPropertiesData();

            // Image buttons need all three conditions, e.g. a camera able to snapshot but in zoom
            // mode leaves them disabled.
            final boolean enabled = camera.canTakeFullFrameSnapshot() && !isApplyingImageChanges && !isZoomMode;

            // The progress bar shows while the camera reports a full-frame snapshot activity, a
            // snapshot is loading, or an image change is in flight.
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


                    // Zone editing is blocked only by pending image changes and zoom mode, not by
                    // the camera's snapshot ability.
                    boolean isZoneEditEnabled = !isApplyingImageChanges && !isZoomMode;
                    // New zones are allowed only while the camera has fewer than 3 zones; with 3
                    // the button is disabled.
                    btnCreateNewZone.setEnabled(isZoneEditEnabled && camera.getPropertiesData().getMapActivityZones().size() < 3);
                    for (Item item : itemsActivityZones)
                    {
                        ((EntryItem)item).setEnabled(isZoneEditEnabled);
                        ((EntryAdapter)listViewActivityZones.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Sends {"zoom": {topleftx, toplefty, bottomrightx, bottomrighty}} taken from the preview's
     * normalized rectangle, then locks the buttons until BSResponseListenerImageChanges reports
     * back.
     */
    private void updateZoom()
    {
        JSONObject objectProperties = new JSONObject();

        try
        {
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
        }
        catch (Exception e)
        {
            Log.e(TAG_LOG, "Exception when getting new invert image settings. Message: " + e.getMessage());
        }
    }

    /**
     * The label changes before the request is sent; mirror and flip always carry the same value
     * here.
     */
    private void updateInvertImage()
    {
        tvInvertImage.setText(getResourceString(isInvert ? R.string.camera_settings_label_invert_on : R.string.camera_settings_label_invert_off));

        JSONObject objectProperties = new JSONObject();
        try
        {
            objectProperties.put("mirror", isInvert);
            objectProperties.put("flip", isInvert);

            isApplyingImageChanges = true;
            updateSettingsButtons();
            HttpApi.getInstance().setCamera(objectProperties, camera, new BSResponseListenerImageChanges(ImageChangeType.INVERT));
        }
        catch (Exception e)
        {
            Log.e(TAG_LOG, "Exception when getting new invert image settings. Message: " + e.getMessage());
        }
    }

    /**
     * Sends mirror and flip from isInvert plus a zoom of (0,0)-(1280,720) in one request, and
     * updates the preview and label right away without waiting for the response.
     */
    private void resetImageSettings()
    {
        JSONObject objectProperties = new JSONObject();
        try
        {
            objectProperties.put("mirror", isInvert);
            objectProperties.put("flip", isInvert);
            JSONObject objectZoom = new JSONObject();
            objectProperties.put("zoom", objectZoom);

            Rect area = new Rect(0,0,1280,720);
            objectZoom.put("topleftx", area.left);
            objectZoom.put("toplefty", area.top);
            objectZoom.put("bottomrightx", area.right);
            objectZoom.put("bottomrighty", area.bottom);

            ivFullFrame.setZoom(area,true,false);
            tvInvertImage.setText(getResourceString(isInvert ? R.string.camera_settings_label_invert_on : R.string.camera_settings_label_invert_off));

            isApplyingImageChanges = true;
            updateSettingsButtons();
            HttpApi.getInstance().setCamera(objectProperties, camera, new BSResponseListenerImageChanges(ImageChangeType.RESET));
        }
        catch (Exception e)
        {
            Log.e(TAG_LOG, "Exception when getting new invert image settings. Message: " + e.getMessage());
        }
    }

    /**
     * Response handler for zoom, invert and reset requests; each failure path goes through
     * onApplyingImageChangesFailed to restore the displayed state from the camera's properties.
     */
    class BSResponseListenerImageChanges implements IAsyncBSResponseProcessor
    {
        ImageChangeType imageChangeType;

        public BSResponseListenerImageChanges(ImageChangeType imageChangeType)
        {
            this.imageChangeType = imageChangeType;
        }

        /**
         * Only failure is acted on here; success is handled when the response body reaches
         * parseJsonResponseObject.
         */
        @Override
        public void onHttpFinished(boolean isOK, int resultCode, String errMessage)
        {
            if (!isOK)
            {
                // If could not save -> switch back to previous values
                onApplyingImageChangesFailed();
            }
        }

        /**
         * A reply whose properties carry activityState is only checked against
         * IBSNotification.ActivityState, and an unknown name throws into the error alert and
         * rollback; it leaves isApplyingImageChanges set. Otherwise the camera parses the reply,
         * the lock is cleared and buttons refresh, and a reply that contains both flip and mirror
         * triggers a new snapshot so the preview shows the new orientation.
         */
        @Override
        public void parseJsonResponseObject(JSONObject jsonObject)
        {
            try
            {
                try
                {
                    // A reply without a properties object throws here and is reported by the inner
                    // catch as a failed change.
                    JSONObject objProperties = jsonObject.getJSONObject("properties");
                    if (!objProperties.isNull("activityState"))
                    {
                        String state = objProperties.getString("activityState");
                        IBSNotification.ActivityState.valueOf(state);
                    }
                    else
                    {
                        camera.parseJsonResponseObject(jsonObject);

                        isApplyingImageChanges = false;

                        if (imageChangeType == ImageChangeType.RESET)
                        {
                            ivFullFrame.updateSelectionAreasIfNeeded();
                        }
                        // Disable/Enable buttons depending whether some change is being applied at this moment
                        updateSettingsButtons();

                        if (objProperties.has("flip") && objProperties.has("mirror"))
                        {
                            callFullFrameSnapshot();
                        }
                    }
                }
                catch (Throwable t)
                {
                    Log.e(TAG_LOG, "Camera parsing failed", t);

                    // toString(2) can itself throw JSONException; that case reaches the outer
                    // catch, which only prints it.
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jsonObject.toString(2));
                    onApplyingImageChangesFailed();
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray)
        {

        }

        /**
         * Transport or base station failures roll back the same way as an unsuccessful HTTP
         * result.
         */
        @Override
        public void onHttpBSFailed(boolean errTypeIsTimeOut, Integer resultCode, String errorMessageFromJsonBS, String requestURL)
        {
            onApplyingImageChangesFailed();
        }
    }


    /**
     * Clears the lock, then restores invert and zoom from the camera's stored properties, which
     * have not been changed by the failed request.
     */
    private void onApplyingImageChangesFailed()
    {
        isApplyingImageChanges = false;
        // Disable/Enable buttons depending whether some change is being applied at this moment
        updateSettingsButtons();
        // Switch back to previous image setting state
        isInvert = camera.getPropertiesData().getFlip();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                tvInvertImage.setText(getResourceString(isInvert ? R.string.camera_settings_label_invert_on : R.string.camera_settings_label_invert_off));

                // Update zoom area on image
                ivFullFrame.setZoom(camera.getPropertiesData().getZoom().toRect(),true,false);
                ivFullFrame.updateSelectionAreasIfNeeded();
                ivFullFrame.invalidate();
            }
        });
    }

    /**
     * Does nothing unless the camera allows a snapshot; the loading flag is set before
     * updateSettingsButtons so the progress bar appears. Success here means only that the request
     * was accepted; the picture itself arrives as a newSnapshot notification.
     */
    private void callFullFrameSnapshot()
    {
        if (!camera.canTakeFullFrameSnapshot())
        {
            Log.e(TAG_LOG,"FullFrameSnapshot can not be taken - invalid state");
            return;
        }

        JSONObject jsonObject = formJSONSnapshot();
        camera.setLoadingFullFrameSnapshot(true);
        updateSettingsButtons();
        // The request goes through the parent base station's xCloudId rather than the camera's own
        // ID.
        HttpApi.getInstance().fullFrameSnapshot(jsonObject, camera.getParentBasestation().getxCloudId(), new IAsyncResponseProcessor()
        {
            @Override
            public void onHttpFinished(boolean isOK, int resultCode, String errMessage)
            {
                // If could not call snapshot - stop progress bar
                if (!isOK)
                {
                    camera.setLoadingFullFrameSnapshot(false);
                    updateSettingsButtons();
                }
            }
        });
    }

    /**
     * Choices are the camera's resolution modes in Resolution's natural sort order; nothing is
     * sent to the camera until saveCameraSettings runs.
     */
    private void showResolutionSelectionDialog(final EntryItem itemResolution)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        final ListView lView = new ListView(activity);
        final List<Resolution> resolutionList = new ArrayList<>();

        resolutionList.addAll(mapResolutions.values());

        Collections.sort(resolutionList);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lView.setLayoutParams(params);

        ArrayAdapter<Resolution> listModesAdapter = new ArrayAdapter<Resolution>
                (activity, android.R.layout.select_dialog_singlechoice, resolutionList)
        {
            // Each row shows the resolution's name in the regular typeface; if the row is not a
            // TextView, the error is logged and the row is returned unchanged.
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);

                try
                {
                    TextView textView = (TextView)view;

                    textView.setText(resolutionList.get(position).getName());
                    textView.setTypeface(OpenSans.REGULAR);
                }
                catch (Exception e)
                {
                    Log.e(TAG_LOG, "Exception in custom getView() for videoResolution adapter");
                }
                return view;
            }
        };

        lView.setAdapter(listModesAdapter);


        // set dialog message
        alertDialogBuilder
                .setSingleChoiceItems(listModesAdapter,resolutionList.indexOf(selectedResolution != null ? selectedResolution : camera.getPropertiesData().getResolution()),null)
                .setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Resolution","Cancel",null);
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                        AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings_Resolution","Save",null);

                        // The checked position is read from the dialog's own list; with nothing
                        // checked the dialog closes without recording a change.
                        ListView lv = ((AlertDialog)dialog).getListView();
                        if (lv.getCheckedItemPosition() < 0) {
                            dialog.cancel();
                            return;
                        }

                        // Kept both in selectedResolution and in the cache; getNewCameraSettings
                        // builds the resolution JSON from selectedResolution.
                        selectedResolution = resolutionList.get(lv.getCheckedItemPosition());
                        itemResolution.setSubtitle(selectedResolution.getName());

                        adapterSettings.notifyDataSetChanged();
                        mCachedSettings.putSetting(CACHED_SETTING.resolution,selectedResolution);

                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        VuezoneModel.setArloTheme(alertDialog);

    }

    /**
     * Builds a set message from camera to base station on resource "cameras/<camera serial>" with
     * properties.activityState = fullFrameSnapshot; on JSONException the partly filled object is
     * returned.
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
     * With nothing pending the screen closes at once; otherwise the wait dialog is shown and all
     * pending properties go in one setCamera request. The dialog is stopped on every path,
     * including a thrown exception while sending.
     */
    private void saveCameraSettings()
    {

        if (mCachedSettings.isEmpty() && this.selectedResolution == null) {
            this.finish();
        }
        else {
            try {

                AppSingleton.getInstance().startWaitDialog(this.activity);

                HttpApi.getInstance().setCamera(getNewCameraSettings(), camera, new IAsyncBSResponseProcessor() {

                    @Override
                    public void onHttpFinished(boolean isOK, int resultCode,
                                               String errMessage) {
                        // A successful HTTP result does nothing here; the wait dialog stays up
                        // until the response body is parsed.
                        if (!isOK) {
                            AppSingleton.getInstance().stopWaitDialog();
                            VuezoneModel.reportUIError(null, errMessage == null ? getResourceString(R.string.error_operation_failed) : errMessage);
                        }
                    }

                    @Override
                    public void onHttpBSFailed(boolean isTimeOutErr, Integer resultCode,
                                               String errMessage, String uri) {
                        AppSingleton.getInstance().stopWaitDialog();
                        VuezoneModel.reportUIError(null, errMessage == null ? getResourceString(isTimeOutErr ? R.string.status_timeout_no_response : R.string.error_operation_failed) : errMessage);
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject jsonObject) {
                        try {
                            HttpApi.BS_ACTION actResp;
                            // The "new" action is mapped explicitly; any other string must match a
                            // BS_ACTION constant, and an unknown one throws into the error alert
                            // below.
                            if (jsonObject.getString("action").equals("new")) {
                                actResp = HttpApi.BS_ACTION.NEW;
                            } else
                                actResp = HttpApi.BS_ACTION.valueOf(jsonObject.getString("action"));

                            // Only an "is" reply is accepted; its resource is split at the first
                            // slash, e.g. "cameras/ABC" gives "ABC", and must equal this camera's
                            // device ID.
                            if (actResp == HttpApi.BS_ACTION.is) {
                                String resId = jsonObject.getString("resource");
                                int index = resId.indexOf("/");
                                String cameraId = resId.substring(index + 1);

                                if (!cameraId.equals(camera.getDeviceId())) {
                                    Log.e(TAG_LOG, "Response camera ID doesn't match requested");

                                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                                    alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jsonObject.toString(2));

                                } else {
                                    camera.parseJsonResponseObject(jsonObject);

                                    // Whichever save response arrives first with isFinishing false
                                    // sets it and closes the screen; later ones, or saves started
                                    // by the switches, only stop the wait dialog.
                                    synchronized (finishingLock) {
                                        if (isFinishing)
                                        {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            return;
                                        }

                                        isFinishing = true;
                                    }

                                    delayedFinish();
                                }
                            } else {
                                Log.e(TAG_LOG, "Response action is not type is");

                                Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                                alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jsonObject.toString(2));
                            }
                        } catch (Throwable t) {
                            // Shows the error and stops the wait dialog; if building the alert
                            // itself throws, the dialog is still stopped.
                            try {
                                Log.e(TAG_LOG, "Mode parsing failed", t);

                                Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                                alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + jsonObject.toString(2));
                                AppSingleton.getInstance().stopWaitDialog();
                                return;
                            } catch (Throwable t1) {
                                t1.printStackTrace();
                                AppSingleton.getInstance().stopWaitDialog();
                            }
                        }

                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray jsonArray) {
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
    }


    /**
     * Writes only the settings that are present, so a request never resets values the user did not
     * touch; night vision on becomes 1 and off becomes 2.
     */
    JSONObject getNewCameraSettings() throws JSONException {

        JSONObject objectProperties = new JSONObject();

        //Add night vision
        if ( mCachedSettings.containsBoolean(CACHED_SETTING.night_vision) ) {
            objectProperties.put("nightVisionMode", mCachedSettings.getBoolean(CACHED_SETTING.night_vision) ? 1 : 2 );
        }

        //Add power mode
        if ( mCachedSettings.containsInteger(CACHED_SETTING.mode) ) {
            objectProperties.put("powerSaveMode", mCachedSettings.getInteger(CACHED_SETTING.mode) );
        }

        //Add invert
        if ( mCachedSettings.containsBoolean(CACHED_SETTING.invert) ) {

            objectProperties.put("nightVisionMode", !mCachedSettings.getBoolean(CACHED_SETTING.night_vision) ? 2 : 1);       }

        //Add resolution
        if (this.selectedResolution != null)
        {
            JSONObject objectResolution = new JSONObject();
            objectResolution.put("width", selectedResolution.getWidth());
            objectResolution.put("height", selectedResolution.getHeight());
            objectProperties.put("resolution", objectResolution);
        }

        return objectProperties;
    }

    /**
     * The normalized zoom rectangle is captured before the configuration change, then reapplied
     * 300 ms later on the preview, after the view has been laid out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        final Rect mNormalizedRect = ivFullFrame.getNormalizedRect();

        super.onConfigurationChanged(newConfig);

        ivFullFrame.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ivFullFrame.updateSelectionCoords(mNormalizedRect);
                ivFullFrame.updateSelectionAreasIfNeeded();
                ivFullFrame.invalidate();
            }
        },300);
    }

    /**
     * Clears the preview image and releases the camera's cached snapshot drawable, so the next
     * open of this screen requests a fresh snapshot; it then drops the pending night vision
     * setting.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (ivFullFrame != null)
            ivFullFrame.setImageResource(0);

        if (camera != null)
            camera.releaseLastFullFrameSnapshotDrawable();

        clearCachedSettings();
    }

    /**
     * Set when a newSnapshot notification brings no drawable; afterwards onNotification stops
     * requesting snapshots on its own, but the snapshot button still works.
     */
    private Boolean hadTakeFFSnapshotOnceFailed = false;

    /**
     * A newSnapshot notification loads the picture into the preview on the UI thread; a camera
     * notification for this device closes the screen if the camera is no longer available and
     * otherwise may request the first snapshot.
     */
    @Override
    public void onNotification(IBSNotification pingResultBs)
    {
        try
        {
            if (pingResultBs.getType() == IBSNotification.NotificationType.newSnapshot)
            {
                // The lock covers only posting the runnable; the image update itself runs later on
                // the view's thread.
                synchronized (ivFullFrame)
                {
                    ivFullFrame.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (camera.getLastFullFrameSnapshotDrawable() != null)
                            {
                                ivFullFrame.setImageDrawable(camera.getLastFullFrameSnapshotDrawable());
                            }
                            else
                            {
                                hadTakeFFSnapshotOnceFailed = true;
                            }

                            // Turn progress bar OFF
                            updateSettingsButtons();
                        }
                    });
                }
            }
            else if ((pingResultBs.isTransactionSse()
                    && pingResultBs.getResourceType() == HttpApi.BS_RESOURCE.cameras)
                    || (pingResultBs.getCameraInfo() != null && pingResultBs.getCameraInfo().getDeviceId().equals(camera.getDeviceId())))
            {
                if (camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available)
                {
                    delayedFinish();
                }

                //After finishing loading camera - load ImageView with the latest camera FF snapshot.
                //It will be null if no snapshot was taken. In this case - take a new FF snapshot and query for it
                if (camera.getLastFullFrameSnapshotDrawable() == null && camera.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed)
                    callFullFrameSnapshot();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG_LOG,"Exception caught in onNotification(): " + e.getMessage());
        }
    }

    /**
     * Removes only the night vision entry; any other cached values remain in mCachedSettings.
     */
    private void clearCachedSettings()
    {
        mCachedSettings.remove(CACHED_SETTING.night_vision );
    }
}
