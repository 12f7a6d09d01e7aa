/*
 * Lets the user pick doorbells to pair with a chime, using the generic device selection screen.
 * onCreate resolves the chime from its arguments and writes selection flags (doorbell type,
 * multi-select, no empty choice, no arrow) into the same bundle. getDeviceList offers owner-role,
 * provisioned doorbells on the chime's base station, minus any already grouped with this chime.
 * onDevicesSelected adds the chime to each chosen doorbell's chime group and sends that group to
 * the base station, counting finished doorbells until the count matches the selection. The
 * secondary action starts onboarding of a new doorbell on the chime's base station.
 */
package com.torvilor.android.settings.doorbell;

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
import com.torvilor.android.settings.chime.SettingsChimeSelectionFragment;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDoorbellSelectionFragment extends SettingsDeviceSelectionFragment
{
    static final String TAG = SettingsChimeSelectionFragment.class.getName();
    /**
     * The chime being paired; getDeviceList, onDevicesSelected and onSecondaryAction all use it.
     */
    private ChimeInfo mChime;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String uniqueId = args.getString("com.torvilor.android.UNIQUE_ID");
        mChime = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, ChimeInfo.class);
        if (mChime == null)
        {
            delayedFinish();
            return;
        }
        // These flags are written only when the chime resolves.
        args.putSerializable("PRODUCT_TYPE", ProductType.doorbell);
        args.putSerializable("CAN_MULTISELECT", true);
        args.putSerializable("CAN_SELECT_EMPTY_LIST", false);
        args.putSerializable("SHOW_ARROW", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        tvTitle.setText(getString(R.string.db_setup_tittle_select_doorbell_to_pair));
        tvTitle.setVisibility(View.VISIBLE);
        tvDescription.setVisibility(View.GONE);
        btnContinue.setText(getString(R.string.activity_save));
        tvSecondaryAction.setVisibility(View.VISIBLE);
        tvSecondaryAction.setText(getString(R.string.db_setup_button_add_new_doorbell));
        ivSecondaryImage.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected void getDeviceList(@NonNull List<ArloSmartDevice> deviceList)
    {
        // Cleared first; if the chime has no base station, the list stays empty.
        deviceList.clear();
        BaseStation base =  mChime.getParentBasestation();
        if (base == null) {
            return;
        }
        // Keeps doorbells the user owns, with a parent base station whose device ID equals the
        // chime's, and in the provisioned state.
        List<DoorbellInfo> allAvailableDoorbells = Stream.of(DeviceUtils.getInstance().getDevices(DoorbellInfo.class)).filter(doorbellInfo ->
                doorbellInfo.getUserRole() == USER_ROLE.OWNER &&
                        doorbellInfo.getParentBasestation() != null &&
                        doorbellInfo.getParentBasestation().getDeviceId().equals(base.getDeviceId()) &&
                        doorbellInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned).toList();
        Set<String> assignedDoorbells = new HashSet<>(); //doorbells already grouped with this chime are removed from the list
        // Groups whose doorbell ID is null add nothing to the exclusion set.
        List<DoorbellChimesGroup> groups = DoorbellChimesGroup.getGroupsByChime(base, mChime.getDeviceId());
        for (DoorbellChimesGroup group : groups)
        {
            if (group.getDoorbellID() != null)
            {
                assignedDoorbells.add(group.getDoorbellID());
            }
        }
        // Removal goes through the iterator so the list can be changed while it is walked.
        Iterator<DoorbellInfo> iterator = allAvailableDoorbells.iterator();
        while(iterator.hasNext())
        {
            DoorbellInfo doorbellInfo = iterator.next();
            if (assignedDoorbells.contains(doorbellInfo.getDeviceId()))
            {
                iterator.remove();
            }
        }
        deviceList.addAll(allAvailableDoorbells);
    }

    @Override
    protected void onDevicesSelected(@NonNull Set<ArloSmartDevice> devices)
    {
        AppSingleton.getInstance().startWaitDialog(getActivity());
        // Holds the IDs of doorbells handled so far; the work counts as complete when its size
        // equals the number selected.
        List<String> doorbellsDone = new ArrayList<>();
        for (DoorbellInfo info : (Set<DoorbellInfo>)(Set<? extends ArloSmartDevice>)devices)
        {
            DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(info.getParentBasestation(), info.getDeviceId());
            // A doorbell with no group is counted as done at once; if it is the last one, the
            // dialog stops and the screen goes back without a request.
            if (group == null)
            {
                doorbellsDone.add(info.getDeviceId());
                if (doorbellsDone.size() == devices.size())
                {
                    AppSingleton.getInstance().stopWaitDialog();  //  stop the wait dialog
                    // onBack is posted to the main looper so it runs on the UI thread.
                    new Handler(Looper.getMainLooper()).post(() -> SettingsDoorbellSelectionFragment.this.onBack());
                    return;
                }
                continue;
            }
            else
            {
                // A missing chime set is replaced with an empty one; being a set, adding the same
                // chime twice has no effect.
                Set<String> chimes = group.getChimes();
                if (chimes == null)
                {
                    chimes = new HashSet<>();
                }
                chimes.add(mChime.getDeviceId());
                group.setChimes(chimes);
                // One request per doorbell; the responses arrive through the callbacks below.
                HttpApi.getInstance().setDoorbellChimeGroup(info.getParentBasestation(), group, new IAsyncSSEResponseProcessor()
                {
                    @Override
                    public void parseJsonResponseObject(JSONObject payload)
                    {
                        try
                        {
                            if (payload.has("properties"))
                            {
                                Log.d(TAG, "Jordan: properties " + payload.toString(4));
                                info.getParentBasestation().parsePropertiesJsonObject(payload.getJSONObject("properties"));
                            }
                            // Completion is checked here against the IDs added by onHttpFinished
                            // and by doorbells that had no group.
                            if (doorbellsDone.size() == devices.size())
                            {
                                Log.d(TAG, "Jordan: Finished");
                                AppSingleton.getInstance().stopWaitDialog();  //  stop the wait dialog
                                Handler handler  = new Handler(Looper.getMainLooper());
                                handler.post(() -> onBack());
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray payload)
                    {

                    }

                    @Override
                    public void onHttpFinished(boolean isOK, int successStatusCode, String errorStatusCode)
                    {
                            // Each finished request is counted, whether it succeeded or not.
                            doorbellsDone.add(info.getDeviceId());
                    }

                    @Override
                    public void onHttpSSEFailed(boolean isOK, int successStatusCode, String errorStatusCode, String pollingUrl)
                    {

                    }
                });
            }
        }
    }

    @Override
    protected void onSecondaryAction()
    {
        // Start setup of a new doorbell on the chime's base station
        Bundle bundle = new Bundle();
        // The chime's parent ID is passed as the base station for the new doorbell's setup.
        bundle.putString("com.torvilor.android.BASESTATION", mChime.getParentId());
        startActivity(SetupActivity.fastForward(SetupActivity.DOORBELL_ONBOARDING, getActivity(), bundle));
    }

}
