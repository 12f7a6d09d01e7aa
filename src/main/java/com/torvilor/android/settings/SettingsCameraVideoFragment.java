/*
 * Shows one camera's video settings as a list of rows, plus a snapshot image that also serves as
 * the zoom selector. refresh builds the rows from the camera's capabilities, its permissions and
 * its current properties. Switch and seek-bar changes are staged in mCachedSettings, and
 * updateCameraSettings then sends them as one JSON property object through HttpApi.setCamera;
 * bsResponseProcessor clears the stage and applies the reply. Zoom and image-invert changes go out
 * at once in their own requests, answered by BSResponseListenerImageChanges, which restores the
 * view from the last known properties if the request fails. Server notifications received through
 * SseUtils redraw the snapshot or rebuild the rows, and tapping a navigation row opens a
 * sub-screen with the same arguments.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activityzones.ActivityZonesUtil;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.OnSelectionAreaChangedListener;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All five callback kinds arrive at this one fragment: list switches, the seek bar, server
 * notifications, row taps and changes to the snapshot's selection area.
 */
public class SettingsCameraVideoFragment extends SettingsBaseFragment implements ISwitchClicked, ISeekBarChangedListener, INotificationListener, AdapterView.OnItemClickListener, OnSelectionAreaChangedListener {

    public static final String TAG = SettingsCameraVideoFragment.class.getName();

    /**
     * Backing list shared with mAdapter. refresh clears and refills it, so the row order on screen
     * is the order in which refresh adds items.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Each row field stays null when refresh skips that row because a capability or permission is
     * missing. onItemClick and onSwitchClick only compare the tapped item against these fields.
     */
    private EntryItem mItemLiveStream;
    private EntryItem mItemResolution;
    private EntryItem mItemFieldOfView;
    private EntryItem mItemVideoMode;
    private EntryItem mItemLowLight;
    private EntryItem mItemPowerManagement;
    private EntryItemSwitch mItemSwitchNightVision;
    private EntryItemSwitch mItemSwitchInvertImage;
    private EntryItemSeekBar mItemBrightness;
    private EntryItemSwitch mItemHDR;
    private EntryItemSwitch mItem4kLocalStreaming;
    private EntryItemSwitch mItemSwitchSmartTracking;
    private CameraInfo mCameraInfo;

    private ListView mListView = null;
    private EntryAdapter mAdapter = null;
    private SelectAreaImageView mSnapshotImageView;
    /**
     * Requested invert state. It starts from the camera's flip property, follows the invert
     * switch, and is reset from the properties when an image change fails.
     */
    private boolean isInvert;
    /**
     * Set true when a zoom or invert request is sent, and set false when the reply is applied or
     * the change fails.
     */
    private boolean isApplyingImageChanges = false;
    private View mZoomSubTitle;
    /**
     * True when zoom and crop may be edited. The snapshot view is put into edit mode with this
     * flag whenever a new image is shown.
     */
    private boolean isZoomMode = false;
    private DeviceCapabilities mCapabilities;
    private ArloSmartPermissions mPermissions;
    /**
     * Pending setting changes keyed by CACHED_SETTING. getNewCameraSettings sends only the keys
     * present here, and the cache is cleared when the HTTP request is accepted or when the server
     * replies.
     */
    private CachedSettings mCachedSettings = new CachedSettings();
    /**
     * Becomes true once a snapshot notification arrives with no drawable stored. After that,
     * onNotification stops asking for further snapshots; nothing shown here resets it.
     */
    private Boolean hadTakeFFSnapshotOnceFailed = false;
    /**
     * Lower bound of the camera's brightness range. The seek bar runs from 0, so this offset is
     * subtracted when the bar is shown and added back when a value is sent.
     */
    private int mBrightnessMin;
    /**
     * Connection state captured on each refresh. updateCameraSettings sends nothing unless this
     * state is available.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;

    @Override
    public void setupHeader(View root) {

        View barView = root.findViewById(R.id.settings_bar_edit_camera);
        if (barView == null) {
            return;
        }

        String[] barcmds = {getBackString(), getResourceString(R.string.system_settings_label_video_settings)};
        bar.setup(barView, barcmds, null, this);
    }

    @Override
    public void onTextCmdClick(String txt) {
        if (txt.equals(getBackString())) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        final CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
        mCameraInfo = cameraInfo;
        mCapabilities = cameraInfo.getDeviceCapabilities();
        mPermissions = cameraInfo.getPermissions();
        mListView = (ListView) rootView.findViewById(R.id.settings_camera_listview);
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);
        mAdapter = new EntryAdapter(getActivity(), mItems);
        mAdapter.setOnSwitchClickedListener(this);
        mAdapter.setOnSeekBarChangedListener(this);
        mListView.setAdapter(mAdapter);

        // A null flip property counts as not inverted.
        isInvert = (cameraInfo.getPropertiesData().getFlip() == Boolean.TRUE);

        mSnapshotImageView = (SelectAreaImageView) rootView.findViewById(R.id.settings_camera_zoom_imageview);
        mSnapshotImageView.setParentScrollView((BlockableScrollView) rootView.findViewById(R.id.settings_camera_scrollview));
        mSnapshotImageView.setKeepAspectRatio(true);
        mSnapshotImageView.setSelectionAreaChangedListener(this);
        mZoomSubTitle = rootView.findViewById(R.id.settings_camera_zoom_subtitle);

        // The listener is added here and again in onStart; onStop removes it.
        SseUtils.addSSEListener(this);
        refresh();
        return rootView;

    }

    /**
     * Rebuilds every row from the current properties. Runs once at creation and again on the UI
     * thread whenever a notification for this camera arrives.
     */
    private void refresh() {

        if (!isAdded()) { // race condition, Fragment has gone before UI update can be done
            return;
        }

        mItems.clear();
        CameraInfo.PropertiesData propertiesData = mCameraInfo.getPropertiesData();

        // Later sends are allowed or skipped based on this state.
        mCurrentConnectionState = propertiesData.getConnectionState();

        // brightness
        if (mPermissions.canChangeBrightness() && mCapabilities.hasBrightness()) {
            // The slider covers max minus min. For a range of -2 to 2 with a stored brightness of
            // 0, max is 4 and the bar starts at 2; with no stored brightness it starts at 0, the
            // minimum.
            mBrightnessMin = mCapabilities.getBrightness().getMin();
            int brightnessMax = mCapabilities.getBrightness().getMax();
            int brightnessStep = mCapabilities.getBrightness().getStep();
            int max = brightnessMax - mBrightnessMin;
            int brightness = 0;
            if (propertiesData.getBrightness() != null) {
                brightness = propertiesData.getBrightness() - mBrightnessMin;
            }
            mItemBrightness = new EntryItemSeekBar(getString(R.string.cw_brightness), null, brightness, 0, max, brightnessStep);
            // Shows the position as a truncated percentage of the range. For example, 2 of 4 reads
            // "50%" and 1 of 3 reads "33%".
            mItemBrightness.setStringifier(value -> ((int) ((float) value / max * 100)) + "%");
            mItemBrightness.setCustomLayoutResource(R.layout.custom_view_seekbar);
            mItems.add(mItemBrightness);
        }

        // auto HDR
        if (mCapabilities.hasAutoHDR() && mPermissions.canChangeAutoHDR()) {
            mItemHDR = new EntryItemSwitch(getResourceString(R.string.smart_video_settings_label_auto_hdr), null);
            // Both auto and on show the switch as on. When the switch is turned on,
            // getNewCameraSettings sends auto, not on.
            mItemHDR.setSwitchOn(propertiesData.getHdr() == CameraInfo.HDR.auto || propertiesData.getHdr() == CameraInfo.HDR.on);
            mItems.add(mItemHDR);
        }

        // 4K local streaming
        if (mCapabilities.getStreaming(DeviceCapabilities.VideoStreamingType.LocalStreaming) != null && mCapabilities.getStreaming(DeviceCapabilities.VideoStreamingType.LocalStreaming).getBestImageQuality() != null) {
            if (mPermissions.canSeeLocal4KLiveStreaming()) {
                mItem4kLocalStreaming = new EntryItemSwitch(getResourceString(R.string.smart_video_settings_label_4k_local), null);

                // The switch reflects the stored property only when the parent has this model id.
                // Under any other parent the row is shown off and disabled, with a learn-more link
                // to the hub article.
                if (mCameraInfo.getParent() != null && "VMB5000".equals(mCameraInfo.getParent().getModelId())) {
                    mItem4kLocalStreaming.setSwitchOn(propertiesData.getBestLocalLiveStreaming() == CameraInfo.BEST_LOCAL_STREAMING.on);
                    mItem4kLocalStreaming.setDescription(getResourceString(R.string.abf137effd23efe2812815ae0f9d7c59c));
                } else {
                    mItem4kLocalStreaming.setSwitchOn(false);
                    mItem4kLocalStreaming.setEnabled(false);

                    // The fragment is captured so the popup is shown with this fragment's manager.
                    // The lambda defers its work through runAfterInitialized before reading the
                    // device description.
                    final SettingsBaseFragment fragment = this;
                    mItem4kLocalStreaming.setClickableDescription(getResourceString(R.string.camera_settings_info_smarthub_is_required) + " " + getResourceString(R.string.activity_learn_more),
                            getResourceString(R.string.activity_learn_more),
                            () -> DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                                @Override
                                public void run() {
                                    PopupWebSupportDialog.newInstance(null,DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras).getKbArticleUrl("smartHub")).show(fragment.getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                                }
                            })
                    );
                }
                mItems.add(mItem4kLocalStreaming);
            }
        }

        // Smart Tracking
        if (mCameraInfo.getParent() != null && mCameraInfo.getParent().getDeviceCapabilities() != null && mCapabilities.hasSmartTracking() && mCameraInfo.getPropertiesData() != null) {
            if (mPermissions.canSeeAutoZoomAndTracking()) {
                mItemSwitchSmartTracking = new EntryItemSwitch(getResourceString(R.string.smart_video_settings_label_auto_zoom_tracking), null);

                // When the parent acts as a smart-tracking proxy, the switch reflects the stored
                // property and links the auto-zoom article. Otherwise the row is off and disabled
                // and links the hub article.
                if (mCameraInfo.getParent().getDeviceCapabilities().isSmartTrackingProxy()) {
                    mItemSwitchSmartTracking.setSwitchOn(mCameraInfo.getPropertiesData().getSmartTracking() == CameraInfo.SMART_TRACKING.on);

                    final SettingsBaseFragment fragment = this;
                    mItemSwitchSmartTracking.setClickableDescription(getResourceString(R.string.smart_video_settings_info) + " " + getResourceString(R.string.activity_learn_more),
                            getResourceString(R.string.activity_learn_more),
                            () -> DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                                @Override
                                public void run() {
                                    PopupWebSupportDialog.newInstance(null,DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras).getKbArticleUrl("autoZoom")).show(fragment.getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                                }
                            })
                    );
                } else {
                    mItemSwitchSmartTracking.setSwitchOn(false);

                    final SettingsBaseFragment fragment = this;
                    mItemSwitchSmartTracking.setClickableDescription(getResourceString(R.string.camera_settings_info_smarthub_is_required) + " " + getResourceString(R.string.activity_learn_more),
                            getResourceString(R.string.activity_learn_more),
                            () -> DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                                @Override
                                public void run() {
                                    PopupWebSupportDialog.newInstance(null,DeviceSupport.getInstance().getDeviceDescription(ProductType.cameras).getKbArticleUrl("smartHub")).show(fragment.getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                                }
                            })
                    );
                    mItemSwitchSmartTracking.setEnabled(false);
                }
                mItems.add(mItemSwitchSmartTracking);
            }
        }

        // Live Streaming
        if (mCapabilities.hasAutoStream() && mPermissions.canChangeAutoStream()) {
            // The value text comes from getQuickStreamModeName; tapping the row opens the
            // auto-streaming screen.
            mItemLiveStream = new EntryItem(getResourceString(R.string.settings_video_label_auto_livestreaming), null);
            mItemLiveStream.setText(getQuickStreamModeName());
            mItemLiveStream.setTextColorId(R.color.arlo_green);
            mItemLiveStream.setArrowVisible(true);
            mItems.add(mItemLiveStream);
        }
        //no night vision switch for VMC5040
        if (mCapabilities.hasNightVision() && mPermissions.canChangeNightVision() && !"VMC5040".equalsIgnoreCase(mCameraInfo.getModelId())) {
            mItemSwitchNightVision = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_night_vision), null);
            mItemSwitchNightVision.setSwitchOn(propertiesData.getNightVisionModeBoolean());
            mItems.add(mItemSwitchNightVision);
        }

        if (mCapabilities.hasMirror() && mCapabilities.hasFlip() && mPermissions.canInverImage()) { // both mirror and flip need to be supported to make this visible
            mItemSwitchInvertImage = new EntryItemSwitch(getResourceString(R.string.settings_video_label_rotate_image), null);
            // A null flip property shows the switch off.
            mItemSwitchInvertImage.setSwitchOn(propertiesData.getFlip() == Boolean.TRUE);
            mItems.add(mItemSwitchInvertImage);
        }

        // This row has no value text and only leads to the low-light screen.
        if (mCapabilities.hasSpotlight() && mPermissions.canChangeSpotlight()) {
            mItemLowLight = new EntryItem(getResourceString(R.string.device_settings_label_low_light_settings), null);
            mItemLowLight.setTextColorId(R.color.arlo_green);
            mItemLowLight.setArrowVisible(true);
            mItems.add(mItemLowLight);
        }

        if (mCapabilities.hasPowerManagement() && mPermissions.canChangeResolutionAndBatteryUsage()) {
            mItemPowerManagement = new EntryItem(getResourceString(R.string.camera_settings_label_power_management_title), null);
            mItemPowerManagement.setText(getPowerManagementName());
            mItemPowerManagement.setTextColorId(R.color.arlo_green);
            mItemPowerManagement.setArrowVisible(true);
            mItems.add(mItemPowerManagement);
        }

        if (mCapabilities.hasFieldOfView() && mPermissions.canChangeFieldOfView()) {
            mItemFieldOfView = new EntryItem(getResourceString(R.string.bbc_settings_video_subtitle_fov), null);
            // Formats the degrees with the display locale, so a field of view of 110 shows as
            // "110°".
            mItemFieldOfView.setText(String.format(LocaleUtils.getDefaultDisplayLocale(), "%d°", propertiesData.getFieldOfView()));
            mItemFieldOfView.setTextColorId(R.color.arlo_green);
            mItemFieldOfView.setArrowVisible(true);

            // A pending field-of-view value in the cache is shown as the subtitle.
            if (mCachedSettings.containsInteger(CACHED_SETTING.fov)) {
                mItemFieldOfView.setSubtitle(String.valueOf(mCachedSettings.getInteger(CACHED_SETTING.fov)));
            }

            mItems.add(mItemFieldOfView);
        }

        if (mCapabilities.hasResolutions() && mPermissions.canChangeResolutionAndBatteryUsage()) {
            mItemResolution = new EntryItem(getResourceString(R.string.camera_settings_label_video_resolution), null);
            // Assumes the camera reports a resolution whenever the capability exists.
            mItemResolution.setText(propertiesData.getResolution().getName());
            mItemResolution.setTextColorId(R.color.arlo_green);
            mItemResolution.setArrowVisible(true);
            mItems.add(mItemResolution);
        }

        if (mCapabilities.hasVideoMode() && mPermissions.canChangeVideoMode()) {
            mItemVideoMode = new EntryItem(getResourceString(R.string.settings_gen5_video_mode_title), null);
            mItemVideoMode.setText(getVideoModeName());
            mItemVideoMode.setTextColorId(R.color.arlo_green);
            mItemVideoMode.setArrowVisible(true);
            mItems.add(mItemVideoMode);
        }

        // The snapshot becomes an editable crop selector only with both the capability and the
        // permission; its selection starts at the camera's saved zoom rectangle.
        if (mCapabilities.hasZoom() && mPermissions.canChangeZoomAndCrop()) {
            mZoomSubTitle.setVisibility(View.VISIBLE);
            isZoomMode = true;
            mSnapshotImageView.setZoom(propertiesData.getZoom().toRect(), true, false);
        } else {
            isZoomMode = false;
            mZoomSubTitle.setVisibility(View.GONE);
        }

        // Warning marks appear when ActivityZonesUtil reports the wrong charger for activity zones
        // and the camera is not using cloud activity zones.
        mSnapshotImageView.setDisplayExclamationMarks(needsActivityZonesDisabledHint());
        mSnapshotImageView.clearActivityZones();
        // A stored snapshot is drawn at once. Otherwise one is requested, and the picture arrives
        // later through the newSnapshot branch of onNotification.
        if (mCameraInfo.getLastFullFrameSnapshotDrawable() != null) {
            mSnapshotImageView.setImageDrawable(mCameraInfo.getLastFullFrameSnapshotDrawable());
            if (mCapabilities.hasZoom()) {
                mSnapshotImageView.setIsEditMode(isZoomMode);
                mSnapshotImageView.updateSelectionAreasIfNeeded();
                mSnapshotImageView.invalidate();
            }
        } else if (getActivity() != null) {
            if (mCameraInfo.canTakeFullFrameSnapshot())
                callFullFrameSnapshot();
        }

        // Must follow the rebuild so the list redraws from the refilled mItems.
        mAdapter.notifyDataSetChanged();
        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity()); // keeps the keyboard from opening at startup
    }

    /**
     * Both conditions must hold: a wrong charger for activity zones, and no cloud activity zones.
     */
    private boolean needsActivityZonesDisabledHint() {
        return ActivityZonesUtil.isWrongChangerForActivityZones(mCameraInfo) && !ActivityZonesUtil.isCameraUsingCloudActivityZones(mCameraInfo);
    }

    @Override
    public void onSwitchClick(final EntryItemSwitch mySwitchItem) {
        hideSoftKeyboard(getActivity());
        // Invert is staged like the other settings and is also sent right away through
        // updateInvertImage, with its own response listener.
        if (mySwitchItem.equals(mItemSwitchInvertImage)) {
            mCachedSettings.putSetting(CACHED_SETTING.invert, mItemSwitchInvertImage.isSwitchOn());
            isInvert = mItemSwitchInvertImage.isSwitchOn();
            updateInvertImage();
        } else if (mySwitchItem.equals(mItemSwitchNightVision)) {
            mCachedSettings.putSetting(CACHED_SETTING.night_vision, mItemSwitchNightVision.isSwitchOn());
        } else if (mySwitchItem.equals(mItemHDR)) {
            mCachedSettings.putSetting(CACHED_SETTING.hdr, mItemHDR.isSwitchOn());
        } else if (mySwitchItem.equals(mItem4kLocalStreaming)) {
            //in case of smart tracking is active enable 4k local streaming is not allowed so let's switch it off
            if (mySwitchItem.isSwitchOn() && mItemSwitchSmartTracking != null && mItemSwitchSmartTracking.isSwitchOn()) {
                mCachedSettings.putSetting(CACHED_SETTING.bestLocalLiveStreaming, true);
                mCachedSettings.putSetting(CACHED_SETTING.smartTracking, false);
                mItemSwitchSmartTracking.setSwitchOn(false);
            } else {
                mCachedSettings.putSetting(CACHED_SETTING.bestLocalLiveStreaming, mySwitchItem.isSwitchOn());
            }
        } else if (mySwitchItem.equals(mItemSwitchSmartTracking)) {
            // When cloud recording is available, a dialog asks for confirmation. Enable stages
            // tracking on and 4K off and sends them; Cancel turns the switch back off and redraws.
            // show() does not wait, so the call at the end of this method runs before any button
            // is pressed.
            if (mySwitchItem.isSwitchOn() && ArloSmartUtils.isCloudRecordingAvailable(mCameraInfo))  {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.a2161bc02909ebc4f093f159170f5ee87)
                        .setMessage(R.string.ab801626610ab4a9ad79279de5263a026)
                        .setPositiveButton(R.string.common_word_enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCachedSettings.putSetting(CACHED_SETTING.smartTracking, true);
                                mCachedSettings.putSetting(CACHED_SETTING.bestLocalLiveStreaming, false);
                                if (mItem4kLocalStreaming != null) {
                                    mItem4kLocalStreaming.setSwitchOn(false);
                                }
                                updateCameraSettings();
                            }
                        }).setNegativeButton(R.string.activity_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mySwitchItem.setSwitchOn(false);
                                mAdapter.notifyDataSetChanged();
                            }
                        }).create().show();
            } else {
                //in case of 4k local streaming is active switching smart tracking means disabled 4k local streaming first
                if (mySwitchItem.isSwitchOn() && mItem4kLocalStreaming != null && mItem4kLocalStreaming.isSwitchOn()) {
                    mCachedSettings.putSetting(CACHED_SETTING.smartTracking, true);
                    mCachedSettings.putSetting(CACHED_SETTING.bestLocalLiveStreaming, false);
                    mItem4kLocalStreaming.setSwitchOn(false);
                } else {
                    mCachedSettings.putSetting(CACHED_SETTING.smartTracking, mySwitchItem.isSwitchOn());
                }

            }
        }
        // Sends whatever is staged; if nothing is staged, as for a switch matching no branch,
        // nothing is sent.
        updateCameraSettings();
    }

    @Override
    public void onSeekBarChanged(final EntryItemSeekBar item) {
        if (item == mItemBrightness) {
            int brightness = item.getValue()+ mBrightnessMin;
            mCachedSettings.putSetting(CACHED_SETTING.brightness, brightness);
            updateCameraSettings();
        }
    }

    @Override
    public void onSelectionAreaChanged(Rect rect) {
        updateZoom();
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera_video, null, new SetupField[0]);
    }

    /**
     * True only when a name string is staged.
     */
    private boolean isNameUpdateNeeded() {
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    /**
     * Returns without sending, and keeps the cache, when nothing is staged or the camera is not
     * available. Errors from building or sending the request are printed and not shown to the
     * user.
     */
    private void updateCameraSettings() {
        if (!mCachedSettings.isEmpty()) {
            synchronized (this) {
                if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    try {
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                        HttpApi.getInstance().setCamera(getNewCameraSettings(), mCameraInfo, bsResponseProcessor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the request only from staged keys. Invert writes mirror and flip together, night
     * vision on maps to 1 and off to 2, and HDR and 4K are sent as enum names. For example, staged
     * night_vision false and brightness 0 give {"nightVisionMode":2,"brightness":0}.
     */
    private JSONObject getNewCameraSettings() throws JSONException {
        JSONObject prop = new JSONObject();
        if (mCachedSettings.containsBoolean(CACHED_SETTING.invert)) {
            prop.put("mirror", mCachedSettings.getBoolean(CACHED_SETTING.invert));
            prop.put("flip",  mCachedSettings.getBoolean(CACHED_SETTING.invert));
        }
        if (mCachedSettings.containsBoolean(CACHED_SETTING.night_vision)) {
            prop.put("nightVisionMode",  mCachedSettings.getBoolean(CACHED_SETTING.night_vision)? 1 : 2);
        }
        // A staged zoom also sends an analytics event. Its corners are written as the top-left and
        // bottom-right coordinates of the rectangle.
        if (mCachedSettings.containsRect(CACHED_SETTING.zoom)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "ZoomSaved", null);
            JSONObject zoomData = new JSONObject();
            prop.put("zoom", zoomData);
            Rect zoom = mCachedSettings.getRect(CACHED_SETTING.zoom);
            zoomData.put("topleftx", zoom.left);
            zoomData.put("toplefty", zoom.top);
            zoomData.put("bottomrightx", zoom.right);
            zoomData.put("bottomrighty", zoom.bottom);
        }
        if (mCachedSettings.containsInteger(CACHED_SETTING.fov)) {
            prop.put("fov", mCachedSettings.getInteger(CACHED_SETTING.fov));
        }
        if (mCachedSettings.containsInteger(CACHED_SETTING.brightness)) {
            prop.put("brightness", mCachedSettings.getInteger(CACHED_SETTING.brightness));
         }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.hdr)) {
            prop.put("hdr",(mCachedSettings.getBoolean(CACHED_SETTING.hdr) ? CameraInfo.HDR.auto : CameraInfo.HDR.off).name());
        }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.smartTracking)) {
            prop.put("smartTracking", mCachedSettings.getBoolean(CACHED_SETTING.smartTracking));
        }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.bestLocalLiveStreaming)) {
            prop.put("bestLocalLiveStreaming", (mCachedSettings.getBoolean(CACHED_SETTING.bestLocalLiveStreaming) ? CameraInfo.BEST_LOCAL_STREAMING.on : CameraInfo.BEST_LOCAL_STREAMING.off).name());
        }

        return prop;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard(getActivity());
        Item item = mItems.get(position);
        if (item.equals(mItemPowerManagement)) {
            startNextFragment(new SupportFragmentKlassBundle(getArguments(), SettingsCameraVideoPowerFragment.class));
        } else if (item.equals(mItemResolution)) {
            startNextFragment(new SupportFragmentKlassBundle(getArguments(), SettingsCameraVideoQualityFragment.class));
        } else if (item.equals(mItemFieldOfView)) {
            startNextFragment(new SupportFragmentKlassBundle(getArguments(), SettingsCameraVideoFovFragment.class));
        } else if (item.equals(mItemLiveStream)) {
            startNextFragment(new SupportFragmentKlassBundle(getArguments(), SettingsCameraVideoAutoStreamingFragment.class));
        } else if (item.equals(mItemVideoMode)) {
            startNextFragment(new SupportFragmentKlassBundle(getArguments(), SettingsCameraVideoModeFragment.class));
        } else if (item.equals(mItemLowLight)) {
            startNextFragment(new SupportFragmentKlassBundle(getArguments(), SettingsCameraVideoLowLightFragment.class));
        }
    }

    /**
     * Return JSON request asking the camera for a full frame snapshot.
     */
    private JSONObject formJSONSnapshot() {
        // The message goes from the camera serial to the base station serial and asks to set the
        // camera's activity state. A JSON error is printed, and whatever was built so far is
        // returned.
        JSONObject request = new JSONObject();
        try {
            request.put("from", mCameraInfo.getCameraSerial());
            request.put("to", mCameraInfo.getBasestationSerial());
            request.put("transId", "android_settings_request");
            request.put("action", "set");
            request.put("resource", "cameras/" + mCameraInfo.getCameraSerial().toString());
            JSONObject properties = new JSONObject();
            properties.put("activityState", "fullFrameSnapshot");
            request.put("properties", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Reaction on notification from server.
     */
    @Override
    public void onNotification(IBSNotification notification) {

        try {

            if (notification.getType() == IBSNotification.NotificationType.newSnapshot) {
                if (mCameraInfo.getLastFullFrameSnapshotDrawable() != null) {
                    // The normalized selection is read before the image is swapped, so cameras
                    // without activity zones support get the same selection back afterwards.
                    final Rect normalizedRect = mSnapshotImageView.getNormalizedRect();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The work moves to the UI thread and then onto the view's own queue,
                            // so the drawable is set after work already queued for the view.
                            synchronized (mSnapshotImageView) {
                                mSnapshotImageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The drawable is checked again when the posted work runs;
                                        // if it is gone by then, the snapshot is marked as failed.
                                        if ( mCameraInfo.getLastFullFrameSnapshotDrawable() != null ) {
                                            mSnapshotImageView.setImageDrawable(mCameraInfo.getLastFullFrameSnapshotDrawable());
                                            if (mCapabilities.hasZoom()) {
                                                mSnapshotImageView.setIsEditMode(isZoomMode);
                                                mSnapshotImageView.updateSelectionAreasIfNeeded();
                                                mSnapshotImageView.invalidate();
                                            }
                                        } else
                                            hadTakeFFSnapshotOnceFailed = true;
                                        if (!mCapabilities.hasActivityZonesSupport()) {
                                            mSnapshotImageView.updateSelectionCoords(normalizedRect);
                                            mSnapshotImageView.invalidate();
                                        }
                                    }
                                });
                            }
                        }
                    });

                } else
                    hadTakeFFSnapshotOnceFailed = true;

            } else if ((notification.getDeviceId() != null && notification.getDeviceId().equalsIgnoreCase(mCameraInfo.getDeviceId()))
                    || (notification.getSmartDevice() != null && notification.getSmartDevice().getDeviceId().equalsIgnoreCase(mCameraInfo.getDeviceId()))) {
                // The rebuild runs on the UI thread; the snapshot check below runs on the calling
                // thread right away.
                getActivity().runOnUiThread(() -> {
                    refresh();
                });
                // A snapshot is requested only when none is stored, the camera can take one, and
                // no earlier attempt has failed.
                if (mCameraInfo.getLastFullFrameSnapshotDrawable() == null && mCameraInfo.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed) {
                    callFullFrameSnapshot();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SseUtils.addSSEListener(this);
        callFullFrameSnapshot();
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraInfo != null) {
            mCameraInfo.releaseLastFullFrameSnapshotDrawable();
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the base class pauses.
        hideSoftKeyboard(getActivity()); // keyboard may otherwise stay open
        super.onPause();
    }

    /**
     * Every snapshot request in this fragment goes through here with the same arguments.
     */
    private void callFullFrameSnapshot() {
        mCameraInfo.callFullFrameSnapshot(true, null);
    }

    /*****************************************************************************************************************
     *
     * Code for handling invert image setting or zoom
     *
     ******************************************************************************************************************/

    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {
            Log.e(TAG, "Array returned from BaseStation not expected!");
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject jsonResponse) {
            try {
                AppSingleton.getInstance().stopWaitDialog();
                mCachedSettings.clear();
                Log.d(TAG, "Gen4 Camera Save Settings JSON Response: " + jsonResponse.toString());

                HttpApi.BS_ACTION action = (jsonResponse.getString("action").equals("new") ? HttpApi.BS_ACTION.NEW : HttpApi.BS_ACTION.valueOf(jsonResponse.getString("action")));
                if (action == HttpApi.BS_ACTION.is) {
                    String resource = jsonResponse.getString("resource");
                    // Takes the text after the first slash of the resource, so "cameras/ABC" gives
                    // "ABC", and compares it with the camera's device id.
                    String cameraCode = resource.substring(resource.indexOf("/") + 1);
                    if (!cameraCode.equals(mCameraInfo.getDeviceId())) {
                        Log.e(TAG, "Response camera ID doesn't match requested");
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                                getResourceString(R.string.error_operation_failed) + "\n" + jsonResponse.toString(2));
                    } else {
                        // success
                        JSONObject props = jsonResponse.getJSONObject("properties");
                        // A reply without an activity state carries property updates, which are
                        // copied into the camera info.
                        if (props.isNull("activityState")) {
                            if (jsonResponse.has("properties")) {
                                JSONObject properties = jsonResponse.getJSONObject("properties");
                                mCameraInfo.parsePropertiesJsonObject(properties);
                            }

                            // When the reply carries both flip and mirror, the image orientation
                            // has changed, so a new snapshot is requested.
                            if (props.has("flip") && props.has("mirror")) {
                                callFullFrameSnapshot();
                            }
                        }

                    }
                } else {
                    Log.e(TAG, "Response action is not type is");
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + jsonResponse.toString(2));
                }
            } catch (Throwable e) {
                // Shows the error with the reply indented by two spaces. If showing it also fails,
                // control falls through to the final stopWaitDialog.
                try {
                    Log.e(TAG, "Mode parsing failed", e);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + jsonResponse.toString(2));
                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void onHttpFinished(boolean success, int code, String bodyString) {
            if (success) {
                Log.d(TAG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                mCachedSettings.clear();
                refreshSaveButton(false);
                AppSingleton.getInstance().stopWaitDialog();
            } else {
                Log.e(TAG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + code + " Error message:" + bodyString);
                AppSingleton.getInstance().stopWaitDialog();
            }

        }

        @Override
        public void onHttpSSEFailed(boolean success, int code, String bodyString, String id) {

            // Closes the wait dialog and reports the failure body with an empty first argument.
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", bodyString);
        }
    };

    // kind of image change being applied
    private enum ImageChangeType {
        ZOOM,
        INVERT,
        RESET
    }


    /**
     * One instance per zoom or invert request; it remembers the kind of change. Unlike
     * bsResponseProcessor it never touches the cache, and on any failure it calls
     * onApplyingImageChangesFailed so the view returns to the stored properties.
     */
    class BSResponseListenerImageChanges implements IAsyncSSEResponseProcessor {

        ImageChangeType imageChangeType;

        public BSResponseListenerImageChanges(ImageChangeType imageChangeType) {
            super();
            this.imageChangeType = imageChangeType;
        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArray) {

        }

        @Override
        public void parseJsonResponseObject(JSONObject jsonObject) {
            AppSingleton.getInstance().stopWaitDialog();
            try {
                JSONObject props = jsonObject.getJSONObject("properties");

                // A reply with an activity state is only checked with valueOf. An unknown state
                // name throws and leads to the error alert and the rollback.
                if (!props.isNull("activityState")) {
                    IBSNotification.ActivityState.valueOf(props.getString("activityState"));
                } else {
                    // Otherwise the properties are applied and the change counts as finished.
                    mCameraInfo.parsePropertiesJsonObject(props);
                    isApplyingImageChanges = false;
                    // we need to update activity zones on screen
                    if (imageChangeType == ImageChangeType.RESET) {
                        mSnapshotImageView.updateSelectionAreasIfNeeded();
                    }
                    // Orientation changes need a new snapshot, as in bsResponseProcessor.
                    if (props.has("flip") && props.has("mirror")) {
                        callFullFrameSnapshot();
                    }
                }
            } catch (Throwable e) {
                try {
                    Log.e(TAG, "Camera parsing failed", e);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + jsonObject.toString(2));
                    onApplyingImageChangesFailed();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }

            }
        }

        @Override
        public void onHttpFinished(boolean success, int code, String errorMessage) {

            // A rejected HTTP request rolls the view back; the wait dialog is stopped in both
            // cases.
            if (!success) {
                onApplyingImageChangesFailed();
            }
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void onHttpSSEFailed(boolean success, int code, String jsonObject, String id) {
            // An SSE failure rolls the view back.
            onApplyingImageChangesFailed();
        }
    }


    /**
     * Sends only the zoom rectangle, taken from the image view's normalized selection. It does not
     * use the cache, so it neither waits for nor disturbs the staged batch.
     */
    private void updateZoom() {
        JSONObject prop = new JSONObject();
        try {
            JSONObject zoomData = new JSONObject();
            prop.put("zoom", zoomData);
            Rect normalizedRect = mSnapshotImageView.getNormalizedRect();
            zoomData.put("topleftx", normalizedRect.left);
            zoomData.put("toplefty", normalizedRect.top);
            zoomData.put("bottomrightx",  normalizedRect.right);
            zoomData.put("bottomrighty", normalizedRect.bottom);
            isApplyingImageChanges = true;
            AppSingleton.getInstance().startWaitDialog(getActivity());
            HttpApi.getInstance().setCamera(prop, mCameraInfo, new BSResponseListenerImageChanges(ImageChangeType.ZOOM));
        } catch (Exception e) {
            Log.e(TAG,"Exception when getting new invert image settings. Message: " + e.getMessage() );
        }
    }

    /**
     * Sends mirror and flip together with the same value; with isInvert true the body is
     * {"mirror":true,"flip":true}.
     */
    private void updateInvertImage() {

        JSONObject prop = new JSONObject();
        try {
            prop.put("mirror", this.isInvert);
            prop.put("flip", this.isInvert);
            isApplyingImageChanges = true;
            AppSingleton.getInstance().startWaitDialog(getActivity());
            HttpApi.getInstance().setCamera(prop, mCameraInfo, new BSResponseListenerImageChanges(ImageChangeType.INVERT));
        } catch (Exception e) {
            Log.e(TAG,"Exception when getting new invert image settings. Message: " + e.getMessage() );
        }
    }

    /**
     * Restores isInvert and the zoom selection from the camera's last known properties. The view
     * work runs on the UI thread, and only while the fragment is still added, because this is
     * called from response callbacks.
     */
    private void onApplyingImageChangesFailed() {
        isApplyingImageChanges = false;
        isInvert = (mCameraInfo.getPropertiesData().getFlip() == Boolean.TRUE);

        if (isAdded()) { // needed in case of a race condition
            getActivity().runOnUiThread(() -> {
                mSnapshotImageView.setZoom(mCameraInfo.getPropertiesData().getZoom().toRect(), true, false);
                mSnapshotImageView.updateSelectionAreasIfNeeded();
                mSnapshotImageView.invalidate();
            });
        }
    }


    /**
     * on shows "always", wifi shows "on Wi-Fi only", and any other mode shows "off".
     */
    private String getQuickStreamModeName() {
        switch (mCameraInfo.getQuickStreamMode()) {
            case on:
                return getString(R.string.settings_video_subtitle_always);
            case wifi:
                return getString(R.string.settings_video_subtitle_on_wifi_only);
            default:
                return getString(R.string.common_word_cap_off);
        }
    }

    /**
     * superWide and wide have their own labels; any other mode falls to the default string.
     */
    private String getVideoModeName() {
        switch (mCameraInfo.getPropertiesData().getVideoMode()) {
            case superWide:
                return getString(R.string.cw_Super_Wide);
            case wide:
                return getString(R.string.cw_Wide);
            default:
                return getString(R.string.system_settings_sd_storage_label_status_full);
        }
    }

    /**
     * Starts with the best-battery label. Uses the device's default value when the camera reports
     * no power-save mode, then matches that value against each type's value; a value that matches
     * no type keeps the best-battery label. For example, a null property with a default equal to
     * the optimized type value gives the optimized label.
     */
    private String getPowerManagementName() {
        String mode = getString(R.string.best_battery_life);
        DeviceCapabilities.PowerManagement pm = mCapabilities.getPowerManagement();
        if (pm != null) {
            int value;
            if (mCameraInfo.getPropertiesData().getPowerSaveMode() == null)
                value = pm.getDefault();
            else
                value = mCameraInfo.getPropertiesData().getPowerSaveMode();
            if (value == pm.getTypeValue(DeviceCapabilities.PowerManagementType.best_video)) {
                mode = getString(R.string.best_video);
            } else if (value == pm.getTypeValue(DeviceCapabilities.PowerManagementType.optimized)) {
                mode = getString(R.string.optimized);
            } else if (value == pm.getTypeValue(DeviceCapabilities.PowerManagementType.best_battery_life)) {
                mode = getString(R.string.best_battery_life);
            }
        }
        return mode;
    }

}
