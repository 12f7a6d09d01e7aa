/*
 * Settings screen that lets the user pick one of three camera video modes (180°, 155° or 120°
 * horizontal field of view) and previews a cropped full-frame snapshot. refresh rebuilds the list
 * of rows and ticks the one matching the mode stored in the camera's properties. A tap goes
 * through refreshSelection, which sends the new mode to the camera only when it differs from
 * mCurrentMode. The response processor either stores the returned properties and fetches a new
 * snapshot, or calls restoreSelection to rebuild the list from the unchanged stored properties.
 * Base-station notifications trigger snapshot redraws and list refreshes, and the background
 * callbacks post UI work through runOnUiThread.
 */
package com.torvilor.android.settings;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCameraVideoModeFragment extends SettingsBaseFragment implements ICheckClickedListener, AdapterView.OnItemClickListener {

    public static final String TAG = SettingsCameraVideoModeFragment.class.getName();

    private CameraInfo mCameraInfo;
    private ProgressBar mProgressBar;

    /**
     * The same list object is handed to the adapter in onCreateView and then refilled in place by
     * refresh, so row positions in onItemClick index straight into it.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private EntryItemCheck mItemSuperWide;
    private EntryItemCheck mItemFull;
    private EntryItemCheck mItemOptimized;

    private ListView mListView = null;
    private EntryAdapter mAdapter = null;
    private ImageView mSnapshotImageView;

    /**
     * Holds the mode last read from the camera or last requested by the user; refreshSelection
     * compares taps against it, and refresh overwrites it from the camera's properties.
     */
    private CameraInfo.VIDEO_MODE mCurrentMode = CameraInfo.VIDEO_MODE.superWide;
    /**
     * Set when a newSnapshot notification for this camera arrives while no snapshot is stored;
     * once true, onNotification stops requesting snapshots automatically, and nothing in this
     * class clears it.
     */
    private boolean hadTakeFFSnapshotOnceFailed = false;

    @Override
    public void setupHeader(View v) {
        View headerBar = v.findViewById(R.id.settings_bar_camera_mode);
        if (headerBar == null) return;
        String titleText = getResourceString(R.string.settings_gen5_video_mode_title);
        String[] titles = new String[]{getBackString(), titleText};
        // The back text comes first in the titles, and onTextCmdClick matches ids against that
        // same string to leave the screen.
        bar.setup(headerBar, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String id) {
        if (id.equals(getBackString())) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Requires the arguments bundle to carry the camera id under this key.
        mCameraInfo = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));
        mProgressBar = v.findViewById(R.id.settings_camera_mode_progress);

        mListView = v.findViewById(R.id.settings_camera_mode_listview);
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(this);
        // The adapter is only created here; refresh attaches it to the list after filling mItems.
        mAdapter = new EntryAdapter(getContext(), mItems);
        mAdapter.setOnCheckClickedListener(this);

        mSnapshotImageView = v.findViewById(R.id.settings_camera_mode_imageview);

        refresh();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment starts, it either draws the stored snapshot or requests one.
        updateSnapshot();
    }

    private void refresh() {
        // refresh is also posted from network callbacks, so the fragment may already be detached
        // by the time it runs.
        if (!isAdded()) return;
        // New row objects are built on every call, so earlier ticks are dropped and the selection
        // comes only from the camera's stored properties.
        mItems.clear();
        // Row ids are the enum constant names, which lets refreshSelection map a row back to its
        // mode with valueOf.
        mItemSuperWide = new EntryItemCheck(getResourceString(R.string.cw_Super_Wide), getResourceString(R.string.settings_gen5_video_mode_label_horizontal_fov, 180));
        mItemSuperWide.setTickIcon(true);
        mItemSuperWide.setId(CameraInfo.VIDEO_MODE.superWide.name());
        mItemSuperWide.setClickable(true);
        mItems.add(mItemSuperWide);
        mItems.add(new SeparatorItem());

        mItemOptimized = new EntryItemCheck(getResourceString(R.string.cw_Wide), getResourceString(R.string.settings_gen5_video_mode_label_horizontal_fov, 155));
        mItemOptimized.setTickIcon(true);
        mItemOptimized.setId(CameraInfo.VIDEO_MODE.wide.name());
        mItemOptimized.setClickable(true);
        mItems.add(mItemOptimized);
        mItems.add(new SeparatorItem());

        mItemFull = new EntryItemCheck(getResourceString(R.string.system_settings_sd_storage_label_status_full), getResourceString(R.string.settings_gen5_video_mode_label_horizontal_fov, 120));
        mItemFull.setTickIcon(true);
        mItemFull.setId(CameraInfo.VIDEO_MODE.full.name());
        mItemFull.setClickable(true);
        mItems.add(mItemFull);

        DescriptionItem item = new DescriptionItem(getResourceString(R.string.settings_gen5_video_mode_info_change_effect));
        item.setBackgroundColor(getResourceColor(android.R.color.white));
        mItems.add(item);

        CameraInfo.PropertiesData props = mCameraInfo.getPropertiesData();
        mCurrentMode = props.getVideoMode();
        // If the stored mode matches none of the three constants, no row is ticked.
        if (mCurrentMode == CameraInfo.VIDEO_MODE.superWide) {
            mItemSuperWide.setSelected(true);
        } else if (mCurrentMode == CameraInfo.VIDEO_MODE.wide) {
            mItemOptimized.setSelected(true);
        } else if (mCurrentMode == CameraInfo.VIDEO_MODE.full) {
            mItemFull.setSelected(true);
        }
        mListView.setAdapter(mAdapter);
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera_video_mode, null, new SetupField[0]);
    }

    private void updateSnapshot() {
        BitmapDrawable snapshot = mCameraInfo.getLastFullFrameSnapshotDrawable();
        CameraInfo.PropertiesData props = mCameraInfo.getPropertiesData();
        if (snapshot != null) {
            Bitmap original = snapshot.getBitmap();
            // Zoom coordinates are given in a 1280×720 space and scaled to the real bitmap size.
            // For example, a 1920×1080 snapshot gives factors of 1.5, so a zoom corner at (100,
            // 50) with a size of 640×360 crops at (150, 75) with a size of 960×540.
            double widthPrec = original.getWidth() / 1280D;
            double heightPrec = original.getHeight() / 720D;
            Bitmap cropped = Bitmap.createBitmap(original, (int) (widthPrec * props.getZoom().getTopleftx()), (int) (heightPrec * props.getZoom().getToplefty()), (int) (widthPrec * props.getZoom().toRect().width()), (int) (heightPrec * props.getZoom().toRect().height()));
            mSnapshotImageView.setImageBitmap(cropped);
        } else {
            // When there is no snapshot and the camera cannot take one, the image view is left
            // unchanged.
            if (mCameraInfo.canTakeFullFrameSnapshot()) {
                callFullFrameSnapshot();
            }
        }
    }

    private void callFullFrameSnapshot() {
        displaySnapshotProgress(true);
        // The callback hides the progress bar. On success it re-runs updateSnapshot, which now
        // finds the stored drawable and crops it.
        mCameraInfo.callFullFrameSnapshot(false, (success, errorId, errorMessage) -> {
            displaySnapshotProgress(false);
            if (success && getActivity() != null)
                getActivity().runOnUiThread(this::updateSnapshot);
        });
    }

    private void restoreSelection() {
        // The stored properties were not changed by the failed request, so rebuilding puts the
        // tick and mCurrentMode back to the camera's actual mode.
        if (getActivity() != null)
            getActivity().runOnUiThread(this::refresh);
    }


    private void displaySnapshotProgress(boolean show) {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> mProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE));
    }

    private void updateCameraSettings() {
        try {
            // The wait dialog opened here is closed by the handlers of bsResponseProcessor.
            AppSingleton.getInstance().startWaitDialog(getContext());
            HttpApi.getInstance().setCamera(getNewCameraSettings(), mCameraInfo, bsResponseProcessor);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private JSONObject getNewCameraSettings() throws JSONException {
        JSONObject object = new JSONObject();
        // Produces a body such as {"videoMode":"wide"}.
        object.put("videoMode", mCurrentMode.name());
        return object;
    }

    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int errorNumber, String errorMessage) {
            // On failure the error is logged and reported and the tick is restored. The dialog is
            // also closed after this branch, so it closes on both outcomes.
            if (!success) {
                Log.e(TAG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + errorNumber + " Error message:" + errorMessage);
                AppSingleton.getInstance().stopWaitDialog();
                VuezoneModel.reportUIError("", errorMessage);
                restoreSelection();
            }
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject response) {
            AppSingleton.getInstance().stopWaitDialog();
            try {
                // "new" is mapped by hand to the NEW constant. Any other unknown string makes
                // valueOf throw, and that falls into the catch below.
                String actionStr = response.getString("action");
                HttpApi.BS_ACTION action = actionStr.equals("new") ? HttpApi.BS_ACTION.NEW : HttpApi.BS_ACTION.valueOf(actionStr);

                if (action == HttpApi.BS_ACTION.is) {
                    String resourceStr = response.getString("resource");
                    // A resource such as "cameras/ABC" yields "ABC". With no slash, indexOf
                    // returns -1 and the whole string is kept.
                    String deviceId = resourceStr.substring(resourceStr.indexOf("/") + 1);
                    if (deviceId.equals(mCameraInfo.getDeviceId())) {
                        // Without a properties object the response changes nothing and no snapshot
                        // is requested.
                        if (response.has("properties")) {
                            JSONObject propertiesJson = response.getJSONObject("properties");
                            mCameraInfo.parsePropertiesJsonObject(propertiesJson);
                            // Storing the returned properties makes later refreshes read the new
                            // mode, and a fresh snapshot is fetched for the preview.
                            callFullFrameSnapshot();
                        }
                    } else {
                        // Only an "is" response for this camera counts as success. Anything else
                        // restores the tracked mode and ticks from the camera's properties and
                        // shows an error.
                        restoreSelection();
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(CommonFlowBaseFragment.getResourceString(android.R.string.dialog_alert_title), CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                    }
                } else {
                    // Any action other than "is" is treated as a failure in the same way.
                    restoreSelection();
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(CommonFlowBaseFragment.getResourceString(android.R.string.dialog_alert_title), CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                }

            } catch (Throwable e) {
                // Nested because toString(2) can throw JSONException and the alert needs a live
                // activity; a second failure is only printed.
                try {
                    Log.e(TAG, "Mode parsing failed", e);
                    restoreSelection();
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(CommonFlowBaseFragment.getResourceString(android.R.string.dialog_alert_title), CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed) + "\n" + response.toString(2));
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray response) {
            Log.e(TAG, "Array returned from BaseStation not expected!");
        }

        @Override
        public void onHttpSSEFailed(boolean success, int errorNumber, String errorMessage, String errorDescription) {
            // A stream failure closes the dialog and reports the error, but leaves the tick on the
            // requested mode.
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", errorMessage);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Separator and description rows are not check items, so taps on them do nothing.
        Item item = mItems.get(position);
        if (item.isCheck()) {
            EntryItemCheck checkItem = (EntryItemCheck) item;
            refreshSelection(checkItem);
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        refreshSelection(item);
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // Notifications can arrive after the fragment has left its activity; UI work is skipped
        // then.
        if (mCameraInfo == null || !isAdded() || getActivity() == null) {
            return;
        }

        try {
            if (notification.getType() == IBSNotification.NotificationType.newSnapshot) {
                // Any snapshot notification redraws when a snapshot is already stored, whichever
                // device sent it.
                if (mCameraInfo.getLastFullFrameSnapshotDrawable() != null) {
                    getActivity().runOnUiThread(this::updateSnapshot);
                } else if (mCameraInfo.getDeviceId().equalsIgnoreCase(notification.getDeviceId())) {
                    hadTakeFFSnapshotOnceFailed = true;
                }
            } else if (notification.getDeviceId() != null && notification.getDeviceId().equalsIgnoreCase(mCameraInfo.getDeviceId()) || notification.getSmartDevice() != null && notification.getSmartDevice().getDeviceId().equalsIgnoreCase(mCameraInfo.getDeviceId())) {
                getActivity().runOnUiThread(this::refresh);
                // Requests a snapshot only while none is stored, the camera supports it, and no
                // earlier snapshot notification has been flagged as failed.
                if (mCameraInfo.getLastFullFrameSnapshotDrawable() == null && mCameraInfo.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed) {
                    callFullFrameSnapshot();

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    private void refreshSelection(EntryItemCheck checkItem) {
        CameraInfo.VIDEO_MODE videoMode = CameraInfo.VIDEO_MODE.valueOf(checkItem.getId());
        // Tapping the already-current mode just re-ticks it and sends no request.
        if (mCurrentMode == videoMode) {
            checkItem.setSelected(true);
            mAdapter.notifyDataSetChanged();
        } else {
            for (Item item : mItems) {
                if (item.isCheck()) {
                    ((EntryItemCheck) item).setSelected(false);
                }
            }
            checkItem.setSelected(true);
            mAdapter.notifyDataSetChanged();
            // mCurrentMode is updated before the request is sent; if the request fails,
            // restoreSelection rereads it from the stored properties.
            mCurrentMode = videoMode;
            updateCameraSettings();
        }
    }

}
