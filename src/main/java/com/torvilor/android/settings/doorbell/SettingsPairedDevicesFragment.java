/*
 * Shows the device paired with a doorbell, which is a camera, a chime or the doorbell itself, and
 * lets the user disconnect it. onCreateView parses the device type argument and wires the
 * disconnect button. onResume then resolves the doorbell, chime or camera through DeviceUtils by
 * that type, fills the name label, and finishes the screen when a required lookup fails.
 * processDisconnect reads the doorbell's chime group from the parent base station, clears its
 * camera or removes the chime id, and uploads the whole group through HttpApi; a response applies
 * the returned properties, posts a toast and goes back. The click handlers read the fields that
 * onResume sets.
 */
package com.torvilor.android.settings.doorbell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class SettingsPairedDevicesFragment extends SettingsBaseFragment {

    static final String TAG = SettingsPairedDevicesFragment.class.getCanonicalName();

    private ArloTextView mDeviceNameTV;
    private ArloButton mChangeButton;
    private ArloButton mDisconnectButton;

    DoorbellInfo mDoorbellInfo;
    /**
     * Parsed from the DEVICE_TYPE argument in onCreateView. It selects which lookups onResume runs
     * and which group edit processDisconnect makes.
     */
    ArloSmartDevice.DEVICE_TYPE mDeviceType;

    /**
     * Shown in the label and in the success toast. For the camera type it is set only when a
     * paired camera is found.
     */
    String mDeviceName;

    /**
     * Set only for the camera type, when the doorbell's group names a camera that DeviceUtils
     * knows. The confirm dialog in the disconnect handler needs its name.
     */
    CameraInfo mCameraInfo;
    private ChimeInfo mChimeInfo;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_paired_devices, null,
                new SetupField[] {
                });
    }

    @Override
    public void setupHeader(View v) {

        View header_v = v.findViewById(R.id.settings_bar_doorbell);
        if (header_v == null) {
            return;
        }
        // Back text, title, and no right-hand command; onTextCmdClick matches taps against the
        // back string.
        String[] text = new String[]{getBackString(), getString(R.string.chime_device_settings_label_paired_devices), null};
        bar.setup(header_v, text, null, this);
    }


    @Override
    public void onTextCmdClick(final String text) {

        // Only the back command is handled; any other text is ignored.
        if (text.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();

        final String type = args.getString("com.torvilor.android.DEVICE_TYPE");
        // A missing type ends the screen. mDeviceType then stays null, so onResume matches none of
        // its branches, and the view is still returned because onCreateView must return one.
        if (type == null) {
            delayedFinish();
            return result;
        }
        try {
            // valueOf throws IllegalArgumentException for a name outside the enum, for example a
            // misspelt type, and it is handled like a missing type.
            mDeviceType = ArloSmartDevice.DEVICE_TYPE.valueOf(type);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid DEVICE_TYPE argument: " + type);
            delayedFinish();
            return result;
        }

        mDeviceNameTV = result.findViewById(R.id.paired_device_textview);
        // Doorbell and chime types both get the doorbell icon; the camera type gets no icon here.
        switch (mDeviceType) {
            case doorbell:
                mDeviceNameTV.setCompoundDrawablesWithIntrinsicBounds(getResourceDrawable(R.drawable.ic_doorbell), null, null, null);
                break;
            case chime:
                mDeviceNameTV.setCompoundDrawablesWithIntrinsicBounds(getResourceDrawable(R.drawable.ic_doorbell), null, null, null);
                break;
            default:
                break;
        }

        mChangeButton = result.findViewById(R.id.settings_change_pairing_button);

        mDisconnectButton = result.findViewById(R.id.settings_device_disconnect_button);
        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation only when a paired camera is resolved, since the dialog
                // text needs its name; every other case disconnects at once.
                if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.camera && mCameraInfo != null) {
                    final Alert alert = new Alert(getContext(), Alert.ALERT_TYPE.CONFIRM);

                    alert.setPositiveButtonText(getResourceString(R.string.activity_yes));
                    alert.setNegativeButtonText(getResourceString(R.string.activity_cancel));
                    alert.show(getString(R.string.db_setup_dialog_tittle_disconnect_device), getString(R.string.db_setup_dialogue_text_disconnect_device, mCameraInfo.getDeviceName()),
                            (dialogInterface, i) -> processDisconnect(),
                            null);
                } else {
                    processDisconnect();
                }
            }
        });
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // For the camera type, UNIQUE_ID names the doorbell, and the label shows the camera paired
        // in the doorbell's chime group.
        if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.camera) {
            // Doorbell
            mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
            if (mDoorbellInfo == null) {
                delayedFinish();
                return;
            }

            // Opens camera selection for this doorbell, keyed by the doorbell's unique id.
            mChangeButton.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
                startNextFragment(new SupportFragmentKlassBundle(bundle, SettingsCameraSelectionFragment.class));
            });

            // Try to retrieve paired camera
            if (mDoorbellInfo.getParentBasestation() != null) {
                DoorbellChimesGroup chimeGroupForDoorbell = DoorbellChimesGroup.getGroupByDoorbell(mDoorbellInfo.getParentBasestation(), mDoorbellInfo.getDeviceId());
                // With no group or no camera id, the label text and mDeviceName are left as they
                // were.
                if (chimeGroupForDoorbell != null && chimeGroupForDoorbell.getCameraID() != null) {
                    String targetCameraId = chimeGroupForDoorbell.getCameraID();
                    mCameraInfo = DeviceUtils.getInstance().getCamera(targetCameraId);
                    if (mCameraInfo != null) {
                        mDeviceName = mCameraInfo.getDeviceName();
                        mDeviceNameTV.setText(mDeviceName);
                    }
                }
            }
        } else if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.chime) {
            // Doorbell
            mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
            if (mDoorbellInfo == null) {
                delayedFinish();
                return;
            }

            // Chime
            String chimeId = getArguments().getString("com.torvilor.android.CHIME");
            // CHIME holds a device id rather than a unique id, so it is looked up by device id.
            mChimeInfo = DeviceUtils.getInstance().getDeviceByDeviceId(chimeId, ChimeInfo.class);
            if (mChimeInfo == null) {
                Log.e(TAG, "Cannot find chime ID " + chimeId);
                delayedFinish();
                return;
            }
            mDeviceName = mChimeInfo.getDeviceName();
            mDeviceNameTV.setText(mDeviceName);

            // Chime and doorbell pairings can only be disconnected here; the change button is kept
            // only for the camera type.
            mChangeButton.setVisibility(View.GONE);
        } else if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.doorbell) {
            // Doorbell
            String doorbellId = getArguments().getString("com.torvilor.android.DOORBELL");
            // The roles of the arguments are reversed for this type: DOORBELL holds the doorbell's
            // device id and UNIQUE_ID names the chime.
            mDoorbellInfo = DeviceUtils.getInstance().getDeviceByDeviceId(doorbellId, DoorbellInfo.class);
            if (mDoorbellInfo == null) {
                Log.e(TAG, "Cannot find doorbell ID " + doorbellId);
                delayedFinish();
                return;
            }
            mDeviceName = mDoorbellInfo.getDeviceName();
            mDeviceNameTV.setText(mDeviceName);

            mChangeButton.setVisibility(View.GONE);
            // Chime
            String chimeId = getArguments().getString("com.torvilor.android.UNIQUE_ID");
            mChimeInfo = DeviceUtils.getInstance().getDeviceByUniqueId(chimeId, ChimeInfo.class);
            // No return follows, because this lookup is the last step of onResume.
            if (mChimeInfo == null) {
                Log.e(TAG, "Cannot find chime ID " + chimeId);
                delayedFinish();
            }
        }
    }

    /**
     * Edits a group read from the parent base station and uploads the whole group. Nothing happens
     * while mDoorbellInfo is unresolved. The wait dialog stays up until a response or a failure
     * arrives.
     */
    final void processDisconnect() {
        Log.d(TAG, "processDisconnect");
        if (mDoorbellInfo == null) {
            return;
        }

        // The wait dialog starts before the group lookup, so the early exit below has to stop it.
        AppSingleton.getInstance().startWaitDialog(getActivity());

        // The group is found on the parent base station by the doorbell's device id; the same call
        // is used in onResume to find the paired camera.
        DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(mDoorbellInfo.getParentBasestation(), mDoorbellInfo.getDeviceId());
        // With no group there is nothing to edit, so the dialog is stopped and onBack is posted to
        // the main thread.
        if (group == null) {
            AppSingleton.getInstance().stopWaitDialog();
            (new Handler(Looper.getMainLooper())).post(() -> onBack());
            return;
        }

        // Process the case for the camera
        if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.camera) {
            Log.d(TAG, "Disconnecting camera");
            // Clearing the camera leaves the group's chime set unchanged.
            group.setCamera(null);
        } else if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.chime || mDeviceType == ArloSmartDevice.DEVICE_TYPE.doorbell) {
            if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.chime) {
                Log.d(TAG, "Disconnecting chime ID " + mChimeInfo.getDeviceId() + " from doorbell " + mDoorbellInfo.getDeviceId());
            } else {
                Log.d(TAG, "Disconnecting doorbell ID " + mDoorbellInfo.getDeviceId() + " from chime " + mChimeInfo.getDeviceId());
            }
            // Process the case for the chime or doorbell
            Set<String> chimeIds = group.getChimes();
            // Both chime and doorbell types remove mChimeInfo's id, since in either case the chime
            // is detached from the doorbell. A false result from remove means the id was absent;
            // it is only logged and the group is still uploaded. A null set is passed back to
            // setChimes as null.
            if (chimeIds != null && !chimeIds.remove(mChimeInfo.getDeviceId())) {
                Log.d(TAG, "Failed to remove chime " + mChimeInfo.getDeviceId());
            }
            group.setChimes(chimeIds);
        }

        // The whole edited group is sent to the parent base station, not just the removed entry.
        HttpApi.getInstance().setDoorbellChimeGroup(mDoorbellInfo.getParentBasestation(), group, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject data) {
                AppSingleton.getInstance().stopWaitDialog();

                try {
                    // Properties in the response are applied to the base station so that later
                    // group lookups see the change. A JSONException is only printed, and the toast
                    // and onBack still follow.
                    if (data.has("properties")) {
                        mDoorbellInfo.getParentBasestation().parsePropertiesJsonObject(data.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                (new Handler(Looper.getMainLooper())).post(() -> {
                    // The camera type reports an unpairing; chime and doorbell types report a
                    // disconnection. Both messages name mDeviceName.
                    if (mDeviceType == ArloSmartDevice.DEVICE_TYPE.camera) {
                        Toast.makeText(getActivity(), getString(R.string.cam_device_settings_info_cam_has_been_unpaired, mDeviceName), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.cam_device_settings_info_cam_disconnected, mDeviceName), Toast.LENGTH_SHORT).show();
                    }
                    onBack();
                });
            }

            @Override
            public void parseJsonResponseArray(JSONArray data) {

            }

            @Override
            public void onHttpSSEFailed(boolean shouldRetry, int errorCode, String errorMsg, String deviceId) {

            }

            @Override
            public void onHttpFinished(boolean success, int errorCode, String errorMsg) {
                Log.d(TAG, "Disconnect success: " + success);

                // Stopping the dialog here as well covers requests that end without
                // parseJsonResponseObject running.
                AppSingleton.getInstance().stopWaitDialog();
                if (!success) {
                    // A null errorMsg falls back to the generic operation-failed string.
                    VuezoneModel.reportUIError(null, errorMsg == null ? getResourceString(R.string.error_operation_failed) : errorMsg);
                }
            }
        });
    }
}
