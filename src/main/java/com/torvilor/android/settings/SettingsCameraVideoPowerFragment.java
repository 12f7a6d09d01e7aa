/*
 * Shows three power-management choices for one camera, ticks the one that matches the camera's
 * current power-save mode, and sends a new mode to the camera when the user picks another.
 * onCreateView looks up the camera from the fragment arguments, wires the list to its adapter and
 * calls refresh. refresh rebuilds the rows, sets the three 4K info views from a model-id check and
 * the plan's recording resolution, and works out mCurrentMode. A tap on a row or on its check
 * reaches refreshSelection, which maps the row to a mode value through the device's
 * power-management capabilities and asks for confirmation when leaving best video on a
 * 4K-activated plan. processRefreshSelection then moves the tick and updateCameraSettings posts
 * the mode, with the reply handled by bsResponseProcessor.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.ArloSmartArticles;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the adapter's check-click listener and the list's item-click listener, so both
 * kinds of tap end in refreshSelection.
 */
public class SettingsCameraVideoPowerFragment extends SettingsBaseFragment implements ICheckClickedListener, AdapterView.OnItemClickListener{

    public static final String TAG = SettingsCameraVideoPowerFragment.class.getCanonicalName();
    private CameraInfo mCameraInfo;
    /**
     * Backing list shared with mAdapter; refresh clears and refills it in place, so positions
     * passed to onItemClick index into the rows currently shown.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();
    private ListView mListView = null;
    private TextView mTv4KQuestion = null;
    private TextView mTv4KLearnMore = null;
    private TextView mTv4KActivated = null;
    private EntryAdapter mAdapter = null;
    /**
     * Power-save mode the camera is believed to be in; set by refresh and by an 'is' reply, and
     * compared against the mode a tap maps to.
     */
    private int mCurrentMode = 0;
    /**
     * Captured in refresh; updateCameraSettings sends nothing unless this is available.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;
    private DeviceCapabilities mDeviceCapabilities;

    //variables for 4K feature
    private boolean mIs4KActivated = false;

    /**
     * Kept so refreshSelection can tell which row was tapped by reference comparison; refresh
     * replaces them with new objects.
     */
    private EntryItemCheck mItemBestVideo;
    private EntryItemCheck mItemOptimized;
    private EntryItemCheck mItemBestBattery;

    /**
     * Callback handed to setCamera; every callback except parseJsonResponseArray stops the wait
     * dialog started in updateCameraSettings.
     */
    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int statusCode, String responseData) {
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject response) {
            AppSingleton.getInstance().stopWaitDialog();
            String message = "";
            try {
                HttpApi.BS_ACTION notifyAction = null;
                // "new" is mapped by hand to NEW; any other text must match a BS_ACTION constant
                // name exactly, or valueOf throws and the catch block shows the error alert.
                String action = response.getString("action");
                if (action.equals("new")) {
                    notifyAction = HttpApi.BS_ACTION.NEW;
                } else {
                    notifyAction = HttpApi.BS_ACTION.valueOf(action);
                }
                if (notifyAction == HttpApi.BS_ACTION.is) {
                    String resource = response.getString("resource");
                    // The device id is taken after the first slash, e.g. "cameras/ABC" gives
                    // "ABC"; with no slash indexOf returns -1, so the whole string is used.
                    String cameraId = resource.substring(resource.indexOf("/") + 1);
                    if (cameraId.equals(mCameraInfo.getDeviceId())) {
                        if (response.has("properties")) {
                            mCameraInfo.parsePropertiesJsonObject((JSONObject) response.getJSONObject("properties"));
                            // Only a non-null reported mode replaces mCurrentMode; the ticks are
                            // not redrawn here because they were already moved before the request.
                            if (mCameraInfo.getPropertiesData() != null && mCameraInfo.getPropertiesData().getPowerSaveMode() != null) {
                                mCurrentMode = mCameraInfo.getPropertiesData().getPowerSaveMode();
                            }
                        }
                    } else {
                        //result does not match the current camera
                        message = response.toString(2);
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + message);
                    }
                } else {
                    //invalid result
                    message = response.toString(2);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + message);
                }
            } catch (Throwable e) {
                // Any failure, including a missing key or an unknown action, is logged and then
                // reported with the raw response in the same alert used for a mismatch.
                Log.e(TAG, "Mode parsing failed", e);
                try {
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray response) {
            Log.e(TAG, "Array returned from BaseStation not expected!");
        }

        @Override
        public void onHttpSSEFailed(boolean authError, int statusCode, String message, String token) {
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", message);
        }
    };

    @Override
    public void setupHeader(View root) {
        // Returns early when the layout has no bar view, so the header setup is skipped rather
        // than failing.
        View bar_settings = root.findViewById(R.id.settings_bar_video_power);
        if (bar_settings == null) {
            return;
        }
        // The first entry is the back label; onTextCmdClick compares the command against the same
        // string to handle back.
        String[] bar_title = {getBackString(), getResourceString(R.string.camera_settings_label_power_management_title)};
        bar.setup(bar_settings, bar_title, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        if (cmd.equals(getBackString())) {
            //back button pressed
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The camera id comes from the fragment arguments, so the fragment must be created with
        // that key set.
        mCameraInfo = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
        mTv4KQuestion = (TextView) root.findViewById(R.id.settings_video_power_text_4k_question);
        mTv4KLearnMore = (TextView) root.findViewById(R.id.settings_video_power_text_learn_more);
        mTv4KActivated = (TextView) root.findViewById(R.id.settings_video_power_text_4k_activated);
        mListView = (ListView) root.findViewById(R.id.settings_video_power_listview);
        mListView.setDividerHeight(1);
        mListView.setBackground(null);
        mListView.setOnItemClickListener(this);
        // The adapter is built over mItems before refresh fills it; refresh is what attaches it to
        // the list.
        mAdapter = new EntryAdapter(getActivity(), mItems);
        mAdapter.setOnCheckClickedListener(this);
        refresh();
        return root;
    }

    private void refresh() {
        // Skips all work while the fragment is not attached, since the steps below read resources
        // and the activity.
        if(!isAdded()){
            return;
        }
        mItems.clear();
        CameraInfo.PropertiesData cameraSettings = mCameraInfo.getPropertiesData();
        mDeviceCapabilities = mCameraInfo.getDeviceCapabilities();
        // Without properties or capabilities the list stays empty and no adapter is set on it, so
        // the screen shows no choices.
        if(cameraSettings==null || mDeviceCapabilities==null){
            return;
        }
        mCurrentConnectionState = cameraSettings.getConnectionState();
        // 4K capability is an exact, case-sensitive model id match, unlike the case-insensitive
        // station check below.
        boolean is4KCapable = "VMC5040".equals(mCameraInfo.getModelId());
        mIs4KActivated = false;
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        // Each link of the chain is null-checked before the plan features are read; any missing
        // link leaves mIs4KActivated false.
        if(arloSmartModel != null && arloSmartModel.getFeatures() != null && arloSmartModel.getFeatures().getModels() != null &&
                arloSmartModel.getFeatures().getModels().get(mCameraInfo.getUniqueId()) != null && ((FeatureModel) arloSmartModel.getFeatures().getModels().get(mCameraInfo.getUniqueId())).getPlanFeatures() != null){
            mIs4KActivated = "4k".equalsIgnoreCase(((FeatureModel) arloSmartModel.getFeatures().getModels().get(mCameraInfo.getUniqueId())).getPlanFeatures().getEventRecordingResolution());
        }
        // Three exclusive states: activated shows only the activated note, capable but not
        // activated shows the question and learn-more link, and otherwise all three are hidden;
        // INVISIBLE keeps their layout space.
        if(mIs4KActivated){ // plan is 4K activated
            mTv4KActivated.setVisibility(View.VISIBLE);
            mTv4KQuestion.setVisibility(View.INVISIBLE);
            mTv4KLearnMore.setVisibility(View.INVISIBLE);
        }else if(is4KCapable){ // is 4K capable but plan is not 4K activated
            mTv4KActivated.setVisibility(View.INVISIBLE);
            mTv4KQuestion.setVisibility(View.VISIBLE);
            mTv4KLearnMore.setVisibility(View.VISIBLE);
            // The parent station's model decides which prompt text and which help article the
            // learn-more link opens.
            if(mCameraInfo.getParentBasestation().getModelId().equalsIgnoreCase("VMB5000")){ //VMC5040 camera connected to a VMB5000 station
                mTv4KQuestion.setText(R.string.camera_settings_info_did_you_know_record_4k);
                mTv4KLearnMore.setOnClickListener((view) -> {
                    // The help dialog is opened inside runAfterInitialized, and the article is
                    // looked up by the enum constant's toString.
                    DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                        @Override
                        public void run() {
                            PopupWebSupportDialog.newInstance(null,DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.HOW_CAMERA_USE_4K.toString())).show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                        }
                    });
                });
            }else{ //VMC5040 camera connected to other stations
                mTv4KQuestion.setText(R.string.camera_settings_info_smarthub_is_required);
                mTv4KLearnMore.setOnClickListener((view) -> {
                    DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                        @Override
                        public void run() {
                            PopupWebSupportDialog.newInstance(null,DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.ULTRA_BACKWARD_COMPATIBILITY.toString())).show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
                        }
                    });
                });
            }
        }
        else{ // is not 4K capable and plan is not 4K activated
            mTv4KActivated.setVisibility(View.INVISIBLE);
            mTv4KQuestion.setVisibility(View.INVISIBLE);
            mTv4KLearnMore.setVisibility(View.INVISIBLE);
        }
        // Rows are recreated on every refresh in the fixed order best video, optimized, best
        // battery, the order onItemClick positions map to.
        mItemBestVideo = new EntryItemCheck(getResourceString(R.string.best_video), getResourceString(R.string.camera_settings_label_best_video_description));
        mItemBestVideo.setTickIcon(true);
        mItemBestVideo.setClickable(true);
        mItems.add(mItemBestVideo);
        mItemOptimized = new EntryItemCheck(getResourceString(R.string.optimized), getResourceString(R.string.camera_settings_label_optimized_description));
        mItemOptimized.setTickIcon(true);
        mItemOptimized.setClickable(true);
        mItems.add(mItemOptimized);
        mItemBestBattery = new EntryItemCheck(getResourceString(R.string.best_battery_life), getResourceString(R.string.camera_settings_label_best_battery_life_description));
        mItemBestBattery.setTickIcon(true);
        mItemBestBattery.setClickable(true);
        mItems.add(mItemBestBattery);

        DeviceCapabilities.PowerManagement powerManagement = mDeviceCapabilities.getPowerManagement();
        if(powerManagement != null){
            // The server's mode wins; when it is absent, a 4K-activated plan falls back to the
            // best video value and any other camera to the capability default.
            if(cameraSettings.getPowerSaveMode() == null){
                if(mIs4KActivated){ // Set to Best Video in case data is not defined from server and Camera is 4K activated
                    mCurrentMode = powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.best_video);
                }else{
                    mCurrentMode = powerManagement.getDefault();
                }
            }else{
                mCurrentMode = cameraSettings.getPowerSaveMode();
            }
            // A row is marked selected only when the mode equals one of the three type values; any
            // other value leaves every row unmarked here.
            if(mCurrentMode == powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.best_video)){//Best Video
                mItemBestVideo.setSelected(true);
            }
            else if(mCurrentMode == powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.optimized)){//Optimized
                mItemOptimized.setSelected(true);
            }
            else if(mCurrentMode == powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.best_battery_life)){//Best Battery Life
                mItemBestBattery.setSelected(true);
            }
        }

        // Setting the adapter after refilling mItems makes the list draw the new rows.
        mListView.setAdapter(mAdapter);
        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera_video_power, null, new SetupField[]{});
    }

    private void updateCameraSettings(int newMode) {
        // When the camera was not available at the last refresh, no request or wait dialog is
        // started, yet processRefreshSelection has still moved the tick.
        if(mCurrentConnectionState == IBSNotification.ConnectionState.available){
            try{
                // Started before the request so it covers the round trip; bsResponseProcessor
                // stops it.
                AppSingleton.getInstance().startWaitDialog(getActivity());
                JSONObject newSettings = getNewCameraSettings(newMode);
                HttpApi.getInstance().setCamera(newSettings, mCameraInfo, bsResponseProcessor);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    private JSONObject getNewCameraSettings(int newMode) throws JSONException {
        JSONObject result = new JSONObject();
        // The body carries only the new mode, e.g. {"powerSaveMode":2} when newMode is 2.
        result.put("powerSaveMode", newMode);
        return result;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes mItems directly, which holds only the three check rows in display order.
        Item item = mItems.get(pos);
        if (item.isCheck()) {
            refreshSelection((EntryItemCheck) item);
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        refreshSelection(item);
    }

    private void refreshSelection(EntryItemCheck selectedItem) {
        // Held so the dialog lambdas below can reach this fragment's methods and adapter.
        SettingsCameraVideoPowerFragment fragment = this;
        // The analytics event is sent on every tap, before any check of whether the mode changes.
        AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "PowerManagement", null);
        DeviceCapabilities.PowerManagement powerManagement = mDeviceCapabilities.getPowerManagement();
        if(powerManagement == null){
            return;
        }
        // Stays 0 if selectedItem is none of the three rows.
        int newMode = 0;
        if (selectedItem == mItemBestVideo) {
            newMode = powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.best_video);
        }
        else if(selectedItem == mItemOptimized){
            newMode = powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.optimized);
        }
        else if(selectedItem == mItemBestBattery){
            newMode = powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.best_battery_life);
        }
        // Tapping the current mode only resets the ticks to this row and redraws; no request is
        // sent.
        if(mCurrentMode == newMode) {
            for (Item i : mItems) {
                if (i.isCheck()) {
                    ((EntryItemCheck) i).setSelected(false);
                }
            }
            selectedItem.setSelected(true);
            mAdapter.notifyDataSetChanged();
        }
        //check if camera is 4K activated
        else if(mIs4KActivated && mCurrentMode == powerManagement.getTypeValue(DeviceCapabilities.PowerManagementType.best_video)){
            Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
            alert.setPositiveButtonText(getString(R.string.activity_confirm));
            // Copied into a local that is never reassigned so the confirm lambda can capture it.
            int finalNewMode = newMode;
            alert.show(getString(R.string.camera_settings_popup_title_change_power_management), getString(R.string.camera_settings_popup_text_change_power_management), (dialog, which) -> {
                    fragment.processRefreshSelection(selectedItem, finalNewMode);
            }, (dialog, which) -> {
                    selectedItem.setSelected(false);
                    fragment.mAdapter.notifyDataSetChanged();
            });
        }
        else{
            processRefreshSelection(selectedItem, newMode);
        }
    }

    private void processRefreshSelection(EntryItemCheck selectedItem, int newMode){
        // Clears every tick first so only the chosen row stays selected, then redraws before
        // sending.
        for (Item i : mItems) {
            if (i.isCheck()) {
                ((EntryItemCheck) i).setSelected(false);
            }
        }
        selectedItem.setSelected(true);
        mAdapter.notifyDataSetChanged();
        // mCurrentMode is not changed here; it moves only when an 'is' reply carries a mode, or on
        // the next refresh.
        updateCameraSettings(newMode);
    }
}
