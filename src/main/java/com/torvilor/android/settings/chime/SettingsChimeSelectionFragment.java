/*
 * Offers the chimes that may join one doorbell's chime group. onCreate resolves the doorbell and
 * puts the selection options into the arguments, and getDeviceList fills in the candidates.
 * onDevicesSelected merges the chosen chimes into the group, sends the group to the base station,
 * and goes back once the response's properties are applied. The secondary action instead opens
 * chime setup on the doorbell's base station. mDoorbell links all these steps.
 */
package com.torvilor.android.settings.chime;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.SettingsDeviceSelectionFragment;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists chimes that can be paired with the doorbell named by UNIQUE_ID. Saving adds the chosen
 * chimes to the doorbell's chime group.
 */
public class SettingsChimeSelectionFragment extends SettingsDeviceSelectionFragment
{
    /**
     * Tag for this class's log lines.
     */
    static final String TAG = SettingsChimeSelectionFragment.class.getName();
    /**
     * Set in onCreate; when no doorbell matches the unique id, the screen closes.
     */
    private DoorbellInfo mDoorbell;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String uniqueId = args.getString("com.torvilor.android.UNIQUE_ID");
        mDoorbell = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, DoorbellInfo.class);
        if (mDoorbell == null)
        {
            delayedFinish();
            return;
        }
        // Several chimes may be picked, an empty selection is not allowed, and rows show no arrow.
        args.putSerializable("PRODUCT_TYPE", ProductType.chime);
        args.putSerializable("CAN_MULTISELECT", true);
        args.putSerializable("CAN_SELECT_EMPTY_LIST", false);
        args.putSerializable("SHOW_ARROW", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the base selection layout with a title, a save button and an "add new chime"
        // action.
        tvTitle.setText(getString(R.string.chime_device_settings_label_paired_devices));
        tvTitle.setVisibility(View.VISIBLE);
        tvDescription.setVisibility(View.GONE);
        btnContinue.setText(getString(R.string.activity_save));
        tvSecondaryAction.setVisibility(View.VISIBLE);
        tvSecondaryAction.setText(getString(R.string.activity_add_new_chime));
        ivSecondaryImage.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected void getDeviceList(@NonNull List<ArloSmartDevice> ds)
    {
        // Cleared first, so the list holds only this call's candidates and stays empty without a
        // base station.
        ds.clear();
        // Candidates must share the doorbell's base station.
        BaseStation base = mDoorbell.getParentBasestation();
        if (base == null) {
            return;
        }
        // Owned, provisioned chimes of the same base station that are not in the doorbell's
        // group yet.
        DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(base, mDoorbell.getDeviceId());
        // With no group or no chime set nothing is assigned yet, so only the other conditions
        // filter the chimes.
        Set<String> assignedChimes = group != null && group.getChimes() != null ? group.getChimes() : new HashSet<>();
        // For example, with base station B and group {c1}, an owned, provisioned chime c2 on B is
        // listed. c1 is not listed, and neither is a chime owned by another user or one on another
        // base station.
        ds.addAll(Stream.of(DeviceUtils.getInstance().getDevices(ChimeInfo.class)).filter(chimeInfo ->
                chimeInfo.getUserRole() == USER_ROLE.OWNER &&
                        chimeInfo.getParentBasestation() != null &&
                        chimeInfo.getParentBasestation().getDeviceId().equals(base.getDeviceId()) &&
                        chimeInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                        !assignedChimes.contains(chimeInfo.getDeviceId())).toList());
    }

    @Override
    protected void onDevicesSelected(@NonNull Set<ArloSmartDevice> ds)
    {
        BaseStation base = mDoorbell.getParentBasestation();
        // The group is looked up again at save time instead of being kept from getDeviceList.
        DoorbellChimesGroup group = base == null ? null : DoorbellChimesGroup.getGroupByDoorbell(base, mDoorbell.getDeviceId());
        // Without a group there is nothing to add the chimes to, so the screen just closes.
        if (group == null)
        {
            onBack();
            return;
        }
        // The merge works on a copy. For example, group {c1} and chosen {c2} give {c1, c2}, and a
        // chime already in the group is kept once.
        Set<String> chimes = group.getChimes() != null ? new HashSet<>(group.getChimes()) : new HashSet<>();
        for (ArloSmartDevice chime : ds)
        {
            chimes.add(chime.getDeviceId());
        }
        // The local group object is updated before the request is sent.
        group.setChimes(chimes);

        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().setDoorbellChimeGroup(base, group, new IAsyncSSEResponseProcessor()
        {
            @Override
            public void parseJsonResponseObject(JSONObject payload)
            {
                try
                {
                    // Only a properties object is applied to the base station; other payloads
                    // leave it unchanged.
                    if (payload.has("properties"))
                    {
                        base.parsePropertiesJsonObject(payload.getJSONObject("properties"));
                    }
                }
                catch (JSONException e)
                {
                    // A parse error is only logged, and the screen still goes back.
                    Log.e(TAG, "Error parsing chime group response: " + e.getMessage());
                }
                // Back on the doorbell once the base station's answer is in, as the disconnect does
                new Handler(Looper.getMainLooper()).post(() -> onBack());
            }

            // Array payloads are ignored.
            @Override
            public void parseJsonResponseArray(JSONArray payload)
            {

            }

            @Override
            public void onHttpFinished(boolean isOK, int successStatusCode, String errorStatusCode)
            {
                // Closes the wait dialog on success or failure. After a failure the screen stays
                // open, since only a response object leads back.
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onHttpSSEFailed(boolean isOK, int successStatusCode, String errorStatusCode, String pollingUrl)
            {
                // An SSE failure is handled the same way as a failed request.
                onHttpFinished(false, successStatusCode, errorStatusCode);
            }
        });
    }

    @Override
    protected void onSecondaryAction()
    {
        // Start setup of a new chime on the doorbell's base station
        Bundle bundle = new Bundle();
        // The doorbell's parent id serves as the base station for the new chime.
        bundle.putString("com.torvilor.android.BASESTATION", mDoorbell.getParentId());
        startActivity(SetupActivity.fastForward(SetupActivity.CHIME_ONBOARDING, getActivity(), bundle));
    }

}
