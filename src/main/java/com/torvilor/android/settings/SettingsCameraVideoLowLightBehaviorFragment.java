/*
 * Settings screen that lists the camera's spotlight animations as checkable rows and sends the
 * chosen one to the camera. onCreateView looks up the camera from the fragment arguments and
 * builds the adapter, and refresh fills mItems from the capabilities, ticking the row whose name
 * matches the reported animation. Picking a different row stores its lower-case name in
 * mCurrentAnimation and sends {"spotlight":{"animations": name}} through HttpApi.setCamera.
 * bsResponseProcessor closes the wait dialog and either merges the camera's new properties or
 * shows an error.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCameraVideoLowLightBehaviorFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener {
    public static final String TAG = SettingsCameraVideoLowLightBehaviorFragment.class.getName();

    private CameraInfo mCameraInfo;
    private DeviceCapabilities mCapabilities;
    private ArrayList<Item> mItems = new ArrayList<>();
    private IBSNotification.ConnectionState mCurrentConnectionState;
    private ListView mListView = null;
    private EntryAdapter mAdapter = null;
    /**
     * Copy of the capability list, which refreshSelection uses to map a row title back to an
     * animation constant.
     */
    private List<DeviceCapabilities.SpotlightAnimation> mAnimationList = new ArrayList<>();
    /**
     * Name reported by the camera or chosen by the user; it becomes null after a rejected or
     * failed reply.
     */
    private String mCurrentAnimation = null;

    @Override
    public void setupHeader(View header) {
        View barView = header.findViewById(R.id.settings_bar_video_low_light_behavior);

        if (null == barView) {
            return;
        }

        // Index 0 is the back label, which onTextCmdClick matches by string equality; index 1 is
        // the screen title.
        String[] cmds = new String[2];

        cmds[0] = getBackString();
        cmds[1] = getResourceString(R.string.device_settings_label_low_light_settings);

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

        String deviceId = getArguments().getString("com.torvilor.android.CAMERA_ID");
        mCameraInfo = DeviceUtils.getInstance().getCamera(deviceId);
        // mCameraInfo is used right away, so the arguments must carry an id that DeviceUtils can
        // resolve.
        mCapabilities = mCameraInfo.getDeviceCapabilities();

        mListView = view.findViewById(R.id.settings_video_low_light_behavior_listview);
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(this);

        mAdapter = new EntryAdapter(getContext(), mItems);
        mAdapter.setOnCheckClickedListener(this);

        refresh();

        return view;
    }

    // Refresh currently selected option in settings
    private void refresh() {

        if (!isAdded()) {
            return;
        }

        // The rows are rebuilt on each call, so refresh can run again without duplicating them.
        mItems.clear();

        // updateCameraSettings checks this captured state, not the live one.
        mCurrentConnectionState = mCameraInfo.getPropertiesData().getConnectionState();
        mCurrentAnimation = mCameraInfo.getPropertiesData().getSpotlightAnimation();

        // Add choices for spotlight animations
        if (mCapabilities.getSpotlightAnimations() != null) {
            List<DeviceCapabilities.SpotlightAnimation> animationList = mCapabilities.getSpotlightAnimations().getValues();
            mAnimationList.clear();
            mAnimationList.addAll(animationList);

            for (DeviceCapabilities.SpotlightAnimation animation : animationList) {
                // The title is built from the constant name, and refreshSelection later matches it
                // back ignoring case. Rows get no id.
                EntryItemCheck item = new EntryItemCheck(
                        VuezoneModel.capitalizeFirstChar(animation.name()),
                        null
                );

                item.setClickable(true);
                item.setTickIcon(true);

                // The match ignores case; when the camera reports no animation,
                // equalsIgnoreCase(null) is false and no row is ticked.
                if (animation.name().equalsIgnoreCase(mCurrentAnimation)) {
                    item.setSelected(true);
                }
                mItems.add(item);
            }
        }

        mListView.setAdapter(mAdapter);

        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(
                null,
                null,
                null,
                null,
                R.layout.settings_new_camera_video_low_light_behavior,
                null,
                new SetupField[] {
                }
        );
    }

    private void updateCameraSettings() {
        synchronized (this) {
            // Nothing is sent unless the captured connection state is available; the tick and
            // mCurrentAnimation then change only locally.
            if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                try {
                    AppSingleton.getInstance().startWaitDialog(getContext());
                    HttpApi.getInstance().setCamera(getNewCameraSettings(), mCameraInfo, bsResponseProcessor);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }


    /**
     * Reply handler for setCamera. onHttpFinished stops the wait dialog on success and failure
     * alike, and parseJsonResponseObject decides whether the change was accepted.
     */
    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int errorCode, String errorMsg) {
            if (success) {
                AppSingleton.getInstance().stopWaitDialog();
            } else {
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        synchronized public void parseJsonResponseObject(JSONObject json) {
            try {
                AppSingleton.getInstance().stopWaitDialog();

                HttpApi.BS_ACTION action;

                String actionJson = json.getString("action");

                // "new" is a Java keyword and cannot be an enum constant name, so it is mapped by
                // hand; other strings go to valueOf, which throws on an unknown name.
                if (actionJson.equals("new")) {
                    action = HttpApi.BS_ACTION.NEW;
                } else {
                    action = HttpApi.BS_ACTION.valueOf(json.getString("action"));
                }

                if (action == HttpApi.BS_ACTION.is) {
                    String resource = json.getString("resource");

                    // Takes the text after the first slash; without a slash, indexOf gives -1 and
                    // the whole resource string is used.
                    String deviceId = resource.substring(resource.indexOf("/") + 1);

                    if (deviceId.equals(mCameraInfo.getDeviceId())) {

                        // optJSONObject returns null when the key is missing or is not an object,
                        // so such a reply is accepted without changing the camera's properties.
                        JSONObject properties = json.optJSONObject("properties");
                        if (properties != null) {
                            mCameraInfo.parsePropertiesJsonObject(properties);
                        }

                    } else {
                        // A reply for another device, or any action other than "is", clears the
                        // stored name and shows the pretty-printed reply.
                        mCurrentAnimation = null;

                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                                getResourceString(android.R.string.dialog_alert_title),
                                getResourceString(R.string.error_operation_failed) + "\n" + json.toString(2)
                        );
                    }
                } else {
                    mCurrentAnimation = null;

                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                            getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + json.toString(2)
                    );
                }
            } catch (Throwable t) {
                // Catches bad actions and missing keys. A failure while showing the alert is only
                // printed.
                try {
                    Log.e(TAG, "Parsing failed", t);
                    mCurrentAnimation = null;

                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                            getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + json.toString(2)
                    );
                    AppSingleton.getInstance().stopWaitDialog();

                } catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }
            // Runs on every path, stopping the dialog again even where a branch has already done
            // so.
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray json) {
            Log.e(TAG, "Array returned from BaseStation not expected!");
        }

        @Override
        public void onHttpSSEFailed(boolean success, int errorCode, String errorMsg, String errorDetail) {
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", errorMsg);
        }
    };

    /**
     * Produces a nested body, e.g. {"spotlight":{"animations":"<chosen name in lower case>"}}.
     */
    private JSONObject getNewCameraSettings() throws JSONException {
        JSONObject cameraSettings = new JSONObject();
        JSONObject spotlight = new JSONObject();
        spotlight.put("animations", mCurrentAnimation);
        cameraSettings.put("spotlight", spotlight);
        return cameraSettings;
    }

    @Override
    public void onPause() {
        hideSoftKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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

        // The row is found by comparing its title with each constant name, ignoring case.
        String animationName = null;
        for (final DeviceCapabilities.SpotlightAnimation animationItem : mAnimationList) {
            if (animationItem.name().equalsIgnoreCase(item.getTitle())) {
                animationName = animationItem.name().toLowerCase();
                break;
            }
        }

        // Nothing happens when the title matches no animation or when no current animation is
        // known. That includes every tap after a failed reply has set mCurrentAnimation to null,
        // until refresh runs again.
        if (animationName != null && mCurrentAnimation != null) {

            // Tapping the row that is already chosen re-ticks it and returns without a request.
            if (animationName.equalsIgnoreCase(mCurrentAnimation)) {
                // Clicked on currently selected - reset again and stop
                item.setSelected(true);
                mAdapter.notifyDataSetChanged();
                return;
            }

            // Deselect previous selection
            for (final Item itemForSelection : mItems) {
                // Only check rows are cleared; any other row type is left untouched.
                if (itemForSelection.isCheck()) {
                    ((EntryItemCheck) itemForSelection).setSelected(false);
                }
            }

            item.setSelected(true);
            mAdapter.notifyDataSetChanged();

            // The new name is stored before the request so that getNewCameraSettings sends it.
            mCurrentAnimation = animationName;
            updateCameraSettings();
        }
    }
}
