/*
 * Reuses the generic device-selection screen so the user can pick the one camera to pair with a
 * doorbell. onCreate resolves the doorbell and sets the selection options in the fragment
 * arguments. getDeviceList offers owned, provisioned cameras on the doorbell's base station, minus
 * the one already paired. onDevicesSelected writes the choice into the doorbell's chime group and
 * sends it to the base station with a wait dialog. The secondary action starts camera onboarding
 * on that same base station.
 */
package com.torvilor.android.settings.doorbell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.SettingsDeviceSelectionFragment;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCameraSelectionFragment extends SettingsDeviceSelectionFragment {

    static final String TAG = SettingsCameraSelectionFragment.class.getName();

    /**
     * Resolved in onCreate; every later method reads its parent base station or IDs.
     */
    DoorbellInfo mDoorbell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        String uniqueID = args.getString("com.torvilor.android.UNIQUE_ID");
        // The doorbell is looked up in the shared device registry by the unique ID passed in the
        // arguments.
        mDoorbell = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueID, DoorbellInfo.class);

        args.putSerializable("PRODUCT_TYPE", ProductType.cameras); // we want cams to show
        // These arguments make the base screen allow single selection only, forbid an empty
        // choice, show no edit state and hide row arrows, which is why onDevicesSelected can take
        // just the first element.
        args.putSerializable("CAN_MULTISELECT", false);
        args.putSerializable("CAN_SELECT_EMPTY_LIST", false);
        args.putSerializable("CAN_DISPLAY_ITEMS_AS_EDITABLE", false);
        args.putSerializable("SHOW_ARROW", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        //setup header for camera selection
        tvTitle.setText(getString(R.string.db_setup_tittle_select_cam_to_pair_doorbell));
        // The header views are created by the superclass view, so they can only be filled after
        // super.onCreateView returns.
        tvTitle.setVisibility(View.VISIBLE);
        tvDescription.setText(getString(R.string.db_setup_info_select_cam_to_pair_doorbell));
        tvDescription.setVisibility(View.VISIBLE);
        // The continue button is hidden; selection is handled by the base class through
        // onDevicesSelected, and the secondary row offers adding a new camera instead.
        btnContinue.setVisibility(View.GONE);

        tvSecondaryAction.setVisibility(View.VISIBLE);
        tvSecondaryAction.setText(getString(R.string.db_setup_button_add_new_camera));
        ivSecondaryImage.setVisibility(View.VISIBLE);

        return root;
    }

    @Override
    protected void getDeviceList(@NonNull List<ArloSmartDevice> list) {
        // The caller's list is emptied first, so each call rebuilds it from the registry rather
        // than appending.
        list.clear();

        List<CameraInfo> devices = Stream.of(DeviceUtils.getInstance().getDevices(CameraInfo.class))
                .filter(camera -> {
                    // A camera qualifies only if the user owns it, it is provisioned, and its
                    // parent base station has the same device ID as the doorbell's. For example,
                    // an owned provisioned camera on another base station is left out, as is one
                    // with no parent base station.
                    return camera.getUserRole() == USER_ROLE.OWNER && camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                            camera.getParentBasestation() != null && camera.getParentBasestation().getDeviceId().equals(mDoorbell.getParentBasestation().getDeviceId());
                }).toList();

        // This is the chime group that ties this doorbell to a camera on its base station; it may
        // be absent.
        DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(mDoorbell.getParentBasestation(), mDoorbell.getDeviceId());
        // if group and its camera exist, remove this one from selection
        if (group != null && group.getCameraID() != null) {
            // Removing through the iterator lets the list be edited during traversal. Every camera
            // whose device ID equals the group's camera ID is dropped, including duplicates.
            Iterator<CameraInfo> it = devices.iterator();
            while (it.hasNext()) {
                CameraInfo camera = it.next();
                if (group.getCameraID().equals(camera.getDeviceId())) {
                    it.remove();
                }
            }
        }

        // The cameras are copied into the caller's list only after filtering, so the list never
        // shows the paired camera.
        list.addAll(devices);
    }

    @Override
    protected void onDevicesSelected(Set<ArloSmartDevice> selectedDevices) {
        // add this camera to doorbell group
        DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(mDoorbell.getParentBasestation(), mDoorbell.getDeviceId());
        // Without a chime group nothing is changed or sent, and no dialog appears.
        if (group != null) {
            if (selectedDevices.isEmpty()) {
                // removes this camera - set a null
                group.setCamera(null);
            } else {
                // selected devices only contains one camera as we have configured to do that above
                group.setCamera(selectedDevices.iterator().next().getDeviceId());
            }

            // The dialog is closed by the properties response, by an HTTP failure or by an SSE
            // failure. A successful HTTP finish alone leaves it open.
            AppSingleton.getInstance().startWaitDialog(getActivity());
            // The whole group, with its updated camera, is sent for the doorbell's base station.
            HttpApi.getInstance().setDoorbellChimeGroup(mDoorbell.getParentBasestation(), group, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject jsonMessage) {
                    try {
                        if (jsonMessage.has("properties")) {
                            JSONObject properties = jsonMessage.getJSONObject("properties");
                            // Returned properties are merged into the cached doorbell so other
                            // screens see the new pairing.
                            mDoorbell.parsePropertiesJsonObject(properties);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppSingleton.getInstance().stopWaitDialog();

                    // The toast and back navigation run on the main thread, after the JSON is
                    // handled, whether or not parsing succeeded.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A confirmation is shown only when a camera was chosen, using the first
                        // selected device's name.
                        if (!selectedDevices.isEmpty()) {
                            Toast.makeText(SettingsCameraSelectionFragment.this.getActivity(), SettingsCameraSelectionFragment.this.getString(R.string.cam_device_settings_info_cam_successfully_paired,
                                    selectedDevices.iterator().next().getDeviceName()), Toast.LENGTH_SHORT).show();
                        }
                        onBack();
                    });
                }

                @Override
                public void onHttpFinished(boolean success, int statusCode, String message) {
                    // Success only logs here; the dialog stays open until the properties response
                    // arrives.
                    if (success) {
                        Log.d(TAG, "Successfully associated camera with doorbell " + mDoorbell.getDeviceId());
                    } else {
                        Log.e(TAG, "Failed to associate camera with doorbell " + mDoorbell.getDeviceId());
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonMessage) {
                }

                @Override
                public void onHttpSSEFailed(boolean success, int statusCode, String error, String errorDescription) {
                    Log.e(TAG, "Failed to associate camera with doorbell " + mDoorbell.getDeviceId() + ": " + error);
                    // SSE failure closes the dialog and stays on this screen, unlike the
                    // properties path, which navigates back.
                    AppSingleton.getInstance().stopWaitDialog();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // The activity may be gone by the time the post runs, so the toast is
                        // skipped then.
                        if (SettingsCameraSelectionFragment.this.getActivity() != null) {
                            Toast.makeText(SettingsCameraSelectionFragment.this.getActivity(),
                                    error != null ? error : SettingsCameraSelectionFragment.this.getString(R.string.error_operation_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onSecondaryAction() {
        //prepare "bundle" with arguments
        Bundle bundle = new Bundle();
        // The doorbell's parent ID is passed as the base station, so onboarding adds the new
        // camera to the same base station that getDeviceList filters on.
        bundle.putString("com.torvilor.android.BASESTATION", mDoorbell.getParentId());
        startActivity(SetupActivity.fastForward(SetupActivity.CAMERA_ONBOARDING, getActivity(), bundle));
    }

}
