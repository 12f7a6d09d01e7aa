/*
 * Lists the video resolutions a camera supports as checkable rows and sends the one the user picks
 * to the camera. onCreateView looks up the camera from the fragment arguments, then refresh
 * rebuilds the rows from the camera's capabilities and ticks the one whose name matches the cached
 * resolution. Row taps and check-icon taps both go through refreshSelection, which moves the tick,
 * stores the new resolution in mCurrentResolution and calls updateCameraSettings. That method
 * sends width and height through HttpApi.setCamera behind a wait dialog, and bsResponseProcessor
 * later closes the dialog and either applies the returned properties or shows an error.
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
import com.torvilor.android.camera.Resolution;
import com.torvilor.android.capabilities.DeviceCapabilities;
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
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing and managing camera video resolution {@link Resolution}.
 */
public class SettingsCameraVideoQualityFragment extends SettingsBaseFragment
        implements ICheckClickedListener, AdapterView.OnItemClickListener {

    /**
     * Tag used for this class's log messages.
     */
    public static final String TAG = "com.torvilor.android.settings.SettingsCameraVideoQualityFragment";

    private ListView mListView = null;
    /**
     * Built once in onCreateView around mItems, so the rows it shows follow whatever refresh puts
     * into that list.
     */
    private EntryAdapter mAdapter = null;
    /**
     * Holds the same order of resolutions as mItems, so a row title can be mapped back to its
     * Resolution object.
     */
    private List<Resolution> mResolutionList = new ArrayList<Resolution>();
    /**
     * Holds the adapter's rows. refresh clears and refills this same list instead of replacing it,
     * so the adapter keeps pointing at the live rows.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();

    private CameraInfo mCameraInfo;
    private DeviceCapabilities mCapabilities;
    /**
     * Seeded by refresh from cached properties and replaced when the user picks another row. It is
     * set to null on error responses, and while it is null every tap is ignored.
     */
    private Resolution mCurrentResolution = null;
    /**
     * Connection state captured by refresh. updateCameraSettings only sends a request when this
     * snapshot is available.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;

    /** {@inheritDoc}. */
    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied: no title and no input fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera_video_quality, null,
                new SetupField[]{});
    }

    /** {@inheritDoc}. */
    @Override
    public void setupHeader(View bar) {
        // Narrows the passed view to this screen's own bar. If that bar is missing, no header is
        // set up.
        bar = bar.findViewById(R.id.settings_bar_video_quality);
        if (bar == null) return;
        // The back label is placed first, and onTextCmdClick matches against that same string.
        final String[] titles = {getBackString(), this.getResourceString(R.string.camera_settings_label_video_resolution)};
        this.bar.setup(bar, titles, null, this);
    }

    /** {@inheritDoc}. */
    @Override
    public void onTextCmdClick(String text) {
        // The back label is the only header text that triggers an action.
        if (text.equals(getBackString())) {
            getActivity().onBackPressed();
        }
    }

    /** {@inheritDoc}. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Requires arguments that carry the camera id; the rest of the fragment depends on the
        // camera found here.
        String cameraId = getArguments().getString("com.torvilor.android.CAMERA_ID");
        mCameraInfo = DeviceUtils.getInstance().getCamera(cameraId);
        mCapabilities = mCameraInfo.getDeviceCapabilities();
        mListView = (ListView) view.findViewById(R.id.settings_video_quality_listview);
        mListView.setDividerHeight(1);
        // Row taps and check-icon taps both end up in refreshSelection.
        mListView.setOnItemClickListener(this);
        mAdapter = new EntryAdapter(getContext(), mItems);
        mAdapter.setOnCheckClickedListener(this);
        // Fills the list from cached data before the view is returned.
        refresh();
        return view;
    }

    /**
     * Recreates list with {@link Item}s of all possible camera resolutions from
     * {@link DeviceCapabilities}. Sets initially checked resolution from cached camera properties.
     */
    private void refresh() {
        // Skips the rebuild when the fragment is not attached, for example when a failure callback
        // arrives after the user has left.
        if (!isAdded()) {
            return;
        }

        // Clearing first stops a repeated refresh, such as the one after a failed request, from
        // duplicating rows.
        mItems.clear();
        mCurrentConnectionState = mCameraInfo.getPropertiesData().getConnectionState();
        mCurrentResolution = mCameraInfo.getPropertiesData().getResolution();

        List<Resolution> resolutions = mCapabilities.getResolutions();
        mResolutionList.clear();
        mResolutionList.addAll(resolutions);
        for (Resolution resolution : resolutions) {
            EntryItemCheck item = new EntryItemCheck(resolution.getName(), null);
            item.setClickable(true);
            item.setTickIcon(true);
            // Rows are matched by name rather than by object. With no cached resolution, no row is
            // ticked.
            if (mCurrentResolution != null && mCurrentResolution.getName().equals(resolution.getName())) {
                item.setSelected(true);
            }
            mItems.add(item);
        }
        // Setting the adapter again makes the list show the rebuilt rows.
        mListView.setAdapter(this.mAdapter);
        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
    }

    /**
     * Updates video resolution.
     */
    private void updateCameraSettings() {
        synchronized (this) {
            // When the snapshot is not available, nothing is sent and no dialog opens, but the
            // tick and mCurrentResolution still show the new choice.
            if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                try {
                    // The dialog opens before the request; the callbacks of bsResponseProcessor
                    // close it.
                    AppSingleton.getInstance().startWaitDialog(getContext());
                    HttpApi.getInstance().setCamera(getNewCameraSettings(), mCameraInfo, bsResponseProcessor);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates json object for setting camera video resolution
     *
     * @return JSONObject that contains require property values.
     */
    private JSONObject getNewCameraSettings() throws JSONException {
        // Returns an empty object when no resolution is set. For a 1280×720 resolution it returns
        // {"resolution":{"width":1280,"height":720}}.
        JSONObject properties = new JSONObject();

        if (mCurrentResolution != null) {
            JSONObject camera = new JSONObject();
            camera.put("width", mCurrentResolution.getWidth());
            camera.put("height", mCurrentResolution.getHeight());
            properties.put("resolution", camera);
        }

        return properties;
    }

    /** {@inheritDoc}. */
    @Override
    public void onPause() {
        hideSoftKeyboard(getActivity());
        super.onPause();
    }

    /** {@inheritDoc}. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mItems directly because it is the same list the adapter shows.
        Item item = mItems.get(position);
        if (item.isCheck()) {
            refreshSelection((EntryItemCheck) item);
        }
    }

    /** {@inheritDoc}. */
    @Override
    public void onCheckClick(EntryItemCheck item) {
        refreshSelection(item);
    }

    /*
     * Refreshes UI representation of currently selected resolution.
     */
    private void refreshSelection(EntryItemCheck item) {
        // The event is sent on every tap, including a tap on the row that is already current.
        AppSingleton.getInstance().sendEventGA("DeviceSettings_VideoSettings", "QualityManagement", null);
        Resolution resolution = null;
        // Finds the Resolution whose name equals the tapped row's title. The first match wins.
        for (Resolution res : mResolutionList) {
            if (res.getName().equals(item.getTitle())) {
                resolution = res;
                break;
            }
        }
        // If no resolution matches, or none is current, the tap changes nothing.
        if (resolution != null && mCurrentResolution != null) {
            // Tapping the current row only re-ticks it; no request is sent.
            if (resolution.getName().equals(mCurrentResolution.getName())) {
                item.setSelected(true);
                mAdapter.notifyDataSetChanged();
            } else {
                // The cast holds because refresh only adds EntryItemCheck rows.
                for (Item i : mItems) {
                    ((EntryItemCheck) i).setSelected(false);
                }
                item.setSelected(true);
                mAdapter.notifyDataSetChanged();
                // mCurrentResolution must be set before updateCameraSettings, because
                // getNewCameraSettings reads it to build the payload.
                mCurrentResolution = resolution;
                updateCameraSettings();
            }
        }
    }

    /**
     * Receives the outcome of the setCamera request. Every path through it closes the wait dialog.
     */
    IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int error, String errorMessage) {
            // Both branches close the wait dialog. A failure is logged and reported, and the list is
            // rebuilt from the cached camera properties.
            if (success) {
                AppSingleton.getInstance().stopWaitDialog();
            } else {
                Log.e(TAG, "Basestation setCameraActivityState request failed on hmsweb. "
                        + "Error ID:" + error
                        + " Error message:" + errorMessage);
                AppSingleton.getInstance().stopWaitDialog();
                refresh();
                // The failure is reported to the user after the list has been reset to the cached
                // resolution.
                VuezoneModel.reportUIError("", errorMessage);
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject jsonObjectResult) {
            try {
                // The dialog is closed before parsing, so a parse failure cannot leave it open.
                AppSingleton.getInstance().stopWaitDialog();

                HttpApi.BS_ACTION action;
                // The literal "new" is mapped to NEW by hand. Any other value goes through
                // valueOf, which throws for unknown names and so falls into the catch block below.
                if (jsonObjectResult.getString("action").equals("new")) action = HttpApi.BS_ACTION.NEW;
                else action = HttpApi.BS_ACTION.valueOf(jsonObjectResult.getString("action"));

                switch (action) {
                    case is:
                        //Parse the state if its original id
                        String resource = jsonObjectResult.getString("resource");
                        // Compares the text after the first "/" with the camera id, so "x/ID"
                        // gives "ID". With no "/", indexOf returns -1 and the whole string is
                        // compared.
                        if (resource.substring(resource.indexOf("/") + 1).equals(mCameraInfo.getDeviceId())) {
                            if (jsonObjectResult.has("properties")) {
                                // Updates the cached camera properties only; the list is not
                                // rebuilt here.
                                mCameraInfo.parsePropertiesJsonObject(jsonObjectResult.getJSONObject("properties"));
                            }
                        } else {
                            // The response names another device, so the selection is dropped and
                            // the raw JSON is shown, indented by 2.
                            mCurrentResolution = null;
                            //Error message
                            new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                                    CommonFlowBaseFragment.getResourceString(android.R.string.dialog_alert_title),
                                    CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed)
                                            + "\n"
                                            + jsonObjectResult.toString(2));
                        }
                        break;
                    // Any action other than the one above is treated as a failure.
                    default:
                        mCurrentResolution = null;
                        //Error message
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                                CommonFlowBaseFragment.getResourceString(android.R.string.dialog_alert_title),
                                CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed)
                                        + "\n"
                                        + jsonObjectResult.toString(2));
                        break;
                }
            } catch (Throwable tr) {
                // Reached on missing keys, unknown actions or alert errors. The inner try makes
                // sure a failure while showing the alert is only printed.
                try {
                    Log.e(TAG, "Mode parsing failed", tr);
                    mCurrentResolution = null;
                    //Error message
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(
                            CommonFlowBaseFragment.getResourceString(android.R.string.dialog_alert_title),
                            CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed)
                                    + "\n"
                                    + jsonObjectResult.toString(2));
                    AppSingleton.getInstance().stopWaitDialog();
                } catch (Throwable tr2) {
                    tr2.printStackTrace();
                }
            }
            // Closes the dialog again whichever path was taken.
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray jsonArrResult) {
            // Array responses are only logged; the selection and the dialog are left as they are.
            Log.e(TAG, "Array returned from BaseStation not expected!");
        }

        @Override
        public void onHttpSSEFailed(boolean success, int error, final String errorMessage, String jsonResultMessage) {
            // An SSE failure closes the dialog and reports the error but, unlike onHttpFinished,
            // does not rebuild the list.
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", errorMessage);
        }
    };

}
