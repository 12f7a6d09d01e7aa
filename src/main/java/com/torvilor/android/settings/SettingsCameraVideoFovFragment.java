/*
 * Settings screen that lists the camera's supported field-of-view values as checkable rows and
 * shows a live video preview while the user picks one. onCreateView looks up the camera from the
 * fragment arguments and builds the adapter and the video layout. refresh then fills mItems from
 * the capabilities and ticks the row that matches the camera's reported value. Picking a different
 * row stores it in mCurrentFov and sends {"fov": value} through HttpApi.setCamera, and
 * bsResponseProcessor closes the wait dialog and applies or rejects the reply. onStart opens a
 * position stream only for an idle, available camera and schedules delayedFinish after
 * MAX_DURATION_SECONDS; onStop ends the stream and cancels that timer.
 */
package com.torvilor.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.stream.IjkStreamSession;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class SettingsCameraVideoFovFragment extends SettingsBaseFragment implements ICheckClickedListener, AdapterView.OnItemClickListener {
    public static final String TAG = SettingsCameraVideoFovFragment.class.getName();

    /**
     * Upper bound for one preview session, 5 * 60 = 300 seconds; onStart multiplies it by 1000 to
     * get the 300000 ms delay.
     */
    private static final long MAX_DURATION_SECONDS = 5 * 60;
    private IjkStreamSession mSession;
    private CameraInfo mCameraInfo;
    private DeviceCapabilities mCapabilities;
    private ArrayList<Item> mItems = new ArrayList<>();
    private IBSNotification.ConnectionState mCurrentConnectionState;
    private ListView mListView = null;
    private EntryAdapter mAdapter = null;
    /**
     * Copy of the capability values, so that refreshSelection can map a row's id string back to
     * its integer.
     */
    private List<Integer> mFovList = new ArrayList<>();
    /**
     * Holds the reported value, then the user's choice; it is reset to 0 after a rejected or
     * failed reply, and refreshSelection falls back to 0 when no id matches.
     */
    private int mCurrentFov = 0;
    /**
     * onStop removes every pending callback and message on this handler, so the timeout posted in
     * onStart cannot run after the screen stops.
     */
    private Handler mHandler = new Handler();

    @Override
    public void setupHeader(View header) {
        View barView = header.findViewById(R.id.settings_bar_camera_fov);

        if (null == barView) {
            return;
        }

        // Index 0 is the back label, which onTextCmdClick recognises by string equality; index 1
        // is the screen title.
        String[] cmds = new String[2];

        cmds[0] = getBackString();
        cmds[1] = getResourceString(R.string.bbc_settings_video_subtitle_fov);

        this.bar.setup(barView, cmds, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        if (cmd.equals(getBackString())) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // mCameraInfo is dereferenced on the next line, so the arguments must carry an id that
        // DeviceUtils can resolve, or this throws a NullPointerException.
        String deviceId = getArguments().getString("com.torvilor.android.CAMERA_ID");
        mCameraInfo = DeviceUtils.getInstance().getCamera(deviceId);
        mCapabilities = mCameraInfo.getDeviceCapabilities();

        mListView = view.findViewById(R.id.settings_camera_fov_listview);
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(this);

        mAdapter = new EntryAdapter(getContext(), mItems);
        mAdapter.setOnCheckClickedListener(this);

        BlockableScrollView scrollView = view.findViewById(R.id.settings_camera_fov_scrollview);
        mContainer = view.findViewById(R.id.settings_camera_fov_video_container);
        videoViewLayout = new VideoViewLayout(getActivity(), mCameraInfo, true, false, true);
        videoViewLayout.setBlockableScrollView(scrollView);
        mContainer.addView(videoViewLayout);
        videoViewLayout.setId(mCameraInfo.getDeviceId());

        // The fragment is attached while onCreateView runs, so the isAdded guard in refresh passes
        // and the list is filled here.
        refresh();

        return view;
    }

    // Refresh currently selected option in settings
    private void refresh() {

        if (!isAdded()) {
            return;
        }

        // The rows are rebuilt from scratch on each call, so calling refresh again does not
        // duplicate them.
        mItems.clear();

        // The connection state is captured only here, and updateCameraSettings checks this
        // snapshot rather than the live value.
        mCurrentConnectionState = mCameraInfo.getPropertiesData().getConnectionState();
        mCurrentFov = mCameraInfo.getPropertiesData().getFieldOfView();

        List<Integer> fovList = mCapabilities.getFieldOfViewValues().getValues();
        mFovList.clear();
        mFovList.addAll(fovList);

        // Add choices for FOV
        for (Integer fov : fovList) {
            // The label is the number plus a degree sign in the display locale, so 90 shows as
            // "90°". The row id holds the plain "90", which lets refreshSelection match rows
            // without parsing the label.
            EntryItemCheck item = new EntryItemCheck(
                    String.format(LocaleUtils.getDefaultDisplayLocale(), "%d\u00b0", fov),
                    null
            );

            item.setClickable(true);
            item.setTickIcon(true);
            item.setId(String.valueOf(fov));
            // The int-to-Integer comparison unboxes fov, so values are compared, not references.
            if (mCurrentFov == fov) {
                item.setSelected(true);
            }
            mItems.add(item);
        }

        // Setting the adapter again makes the list show the rebuilt mItems.
        mListView.setAdapter(mAdapter);

        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
    }

    private LinearLayout mContainer;
    private VideoViewLayout videoViewLayout;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(
                null,
                null,
                null,
                null,
                R.layout.settings_new_camera_video_fov,
                null,
                new SetupField[]{
                }
        );
    }

    private void updateCameraSettings() {

        // A request goes out only when the captured state is available. Otherwise the new tick and
        // mCurrentFov stay local and nothing is sent.
        synchronized (this) {

            if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {

                try {

                    // The wait dialog opened here is closed by the callbacks of
                    // bsResponseProcessor.
                    AppSingleton.getInstance().startWaitDialog(getContext());
                    HttpApi.getInstance().setCamera(getNewCameraSettings(), mCameraInfo, bsResponseProcessor);


                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }


    /**
     * Handles the reply to setCamera. onHttpFinished closes the wait dialog whether or not the
     * call succeeded, and only a failure is logged. parseJsonResponseObject decides whether the
     * change was accepted.
     */
    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int errorCode, String errorMsg) {
            if (success) {
                AppSingleton.getInstance().stopWaitDialog();
            } else {
                Log.e(TAG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:"+errorCode+" Error message:"+errorMsg);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        synchronized public void parseJsonResponseObject(JSONObject json) {
            try {
                AppSingleton.getInstance().stopWaitDialog();

                HttpApi.BS_ACTION action;

                // "new" is a Java keyword and cannot be an enum constant name, so it is mapped by
                // hand. Any other string must match a constant name exactly, or valueOf throws and
                // the catch block below shows the error.
                String actionJson = json.getString("action");

                if (actionJson.equals("new")) {
                    action = HttpApi.BS_ACTION.NEW;
                } else {
                    action = HttpApi.BS_ACTION.valueOf(json.getString("action"));
                }

                if (action == HttpApi.BS_ACTION.is) {
                    String resource = json.getString("resource");

                    // The device id is everything after the first slash, so "cameras/ABC" gives
                    // "ABC"; with no slash, indexOf returns -1 and the whole string is kept.
                    String deviceId = resource.substring(resource.indexOf("/") + 1);

                    if (deviceId.equals(mCameraInfo.getDeviceId())) {

                        if (json.has("properties")) {
                            // Only the matching camera's properties are merged. The list is not
                            // rebuilt, so the user's tick stays as it is.
                            mCameraInfo.parsePropertiesJsonObject(json.getJSONObject("properties"));
                        }

                    } else {
                        // A reply for another device counts as a failure. The stored value becomes
                        // 0 and the reply is shown pretty-printed with two-space indentation.
                        mCurrentFov = 0;

                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                                getResourceString(android.R.string.dialog_alert_title),
                                getResourceString(R.string.error_operation_failed) + "\n" + json.toString(2)
                        );

                    }
                } else {
                    mCurrentFov = 0;

                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                            getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + json.toString(2)
                    );

                }
            } catch (Throwable t) {

                // This catch also covers an unknown action and missing keys. Errors raised while
                // showing the alert are only printed.
                try {
                    Log.e(TAG, "Mode parsing failed", t);
                    mCurrentFov = 0;

                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                            getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + json.toString(2)
                    );
                    AppSingleton.getInstance().stopWaitDialog();

                } catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }
            // Reached on every path, so the dialog is stopped even if a branch above has already
            // stopped it.
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray json) {
            Log.e(TAG, "Array returned from BaseStation not expected!");
        }

        @Override
        public void onHttpSSEFailed(boolean success, int errorCode, String errorMsg, String errorDetail) {
            AppSingleton.getInstance().stopWaitDialog();
            // The empty first argument is passed as is; only the error message is forwarded.
            VuezoneModel.reportUIError("", errorMsg);
        }
    };

    /**
     * Produces a single-key body, e.g. {"fov":120} after choosing the 120° row.
     */
    private JSONObject getNewCameraSettings() throws JSONException {
        JSONObject cameraSettings = new JSONObject();
        cameraSettings.put("fov", mCurrentFov);
        return cameraSettings;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The session is dropped and the stream stopped before the layout is released. The handler
        // is cleared last so the pending timeout is discarded.
        mSession = null;
        StreamUtils.getInstance().stopPosition(mCameraInfo.getDeviceId());
        videoViewLayout.release();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the camera is not idle and available, no session is opened and delayedFinish runs
        // at once.
        if (!canCameraPositionStream()) {
            delayedFinish();
            return;
        }

        mSession = StreamUtils.getInstance().startPosition(mCameraInfo.getDeviceId());
        videoViewLayout.bindPlayerSession(mSession);

        // The method reference runs once after 300000 ms unless onStop cancels it first.
        mHandler.postDelayed(this::delayedFinish, MAX_DURATION_SECONDS * 1000);
    }

    @Override
    public void onPause() {
        hideSoftKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation or other configuration change, the preview recomputes its width for the
        // new screen size.
        videoViewLayout.resetWidth();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both a row tap and a tick-icon tap end in refreshSelection.
        final Item item = mItems.get(position);
        if (item.isCheck()) {
            refreshSelection((EntryItemCheck) item);
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        refreshSelection(item);
    }

    private void refreshSelection(EntryItemCheck item) {
        // This stays 0 if the row id matches no listed value.
        int currentItemFov = 0;

        for (int fov: mFovList) {
            if (item.getId().equals(String.valueOf(fov))) {
                currentItemFov = fov;
                break;
            }
        }

        // Tapping the row that is already chosen only re-ticks it, and no request is sent.
        if (currentItemFov == mCurrentFov) {
            // Clicked on currently selected - reset again and exit
            item.setSelected(true);
            mAdapter.notifyDataSetChanged();
            return;
        }

        // Deselect previous selection
        for (final Item element : mItems) {
            ((EntryItemCheck) element).setSelected(false);
        }

        item.setSelected(true);
        mAdapter.notifyDataSetChanged();

        // The value is stored before the request so that getNewCameraSettings reads the new
        // choice.
        mCurrentFov = currentItemFov;
        updateCameraSettings();
    }

    @Override
    public void onNotification(IBSNotification notif) {
        // Notifications that arrive before onCreateView has resolved the camera are ignored.
        if (mCameraInfo == null) {
            return;
        }

        if (shouldStopPlayback()) {
            delayedFinish();
        }
    }

    /**
     * A null properties object gives false, and so does any activity state other than idle or any
     * connection state other than available.
     */
    private boolean canCameraPositionStream() {
        CameraInfo.PropertiesData propertiesData = mCameraInfo.getPropertiesData();
        return
                propertiesData != null
                        && propertiesData.getActivityState() == IBSNotification.ActivityState.idle
                        && propertiesData.getConnectionState() == IBSNotification.ConnectionState.available
                ;
    }

    /**
     * Playback stops when CVR is disabled and the camera is idle,
     * or when the camera is no longer available.
     *
     * @return true when playback should be stopped
     */
    private boolean shouldStopPlayback() {
        CameraInfo.PropertiesData propertiesData = mCameraInfo.getPropertiesData();

        IBSNotification.ActivityState state = propertiesData.getActivityState();
        IBSNotification.ConnectionState connectionState = propertiesData.getConnectionState();

        // For example, with CVR enabled, an idle camera and an available connection, this returns
        // false; if the connection drops, it returns true whatever the other values are.
        return
                // If CVR disabled for camera,
                (!mCameraInfo.getCVREnabled()
                        // and camera is idle
                        && state == IBSNotification.ActivityState.idle)
                        // ... or connection changed status
                        || connectionState != IBSNotification.ConnectionState.available;
    }
}
