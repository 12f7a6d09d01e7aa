/*
 * Lists the cameras provisioned under the device picked in a discovery flow and, in a doorbell
 * flow, pairs the tapped camera with the doorbell's chime group. onCreateView builds mCameras once
 * and an adapter of their names in the same order, so a list position indexes straight into
 * mCameras. A tap stores the camera on the flow, sets it on the doorbell's chime group and sends
 * that group to the base station behind a wait dialog. The flow advances when the request
 * succeeds, or at once if the doorbell or its group is missing.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.flow.DeviceDiscoverySetupFlow;
import com.torvilor.android.setupnew.flow.DoorbellSetupFlow;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupCameraSelectionFragment extends SetupSimpleFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = SetupCameraSelectionFragment.class.getName();

    /**
     * Same order as the adapter's rows, so onItemClick can look a camera up by list position.
     */
    private List<CameraInfo> mCameras;

    /**
     * Takes the provisioned devices whose parent is the selected device and keeps those of camera
     * type.
     */
    private Stream<CameraInfo> getAvailableCameras() {
        Stream<CameraInfo> avaliableArloSmartDevices;
        if (getSetupFlow() instanceof DeviceDiscoverySetupFlow) {
            String baseStationId = ((DeviceDiscoverySetupFlow) setupFlow).getSelectedDeviceId();
            avaliableArloSmartDevices = Stream.of(DeviceUtils.getInstance()
                    .getProvisionedDevicesByParentId(baseStationId, CameraInfo.class))
                    .filter(d -> d.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.camera);
        } else {
            Log.e(TAG, "Unhandled setupFlow type!");
            avaliableArloSmartDevices = Stream.of(new CameraInfo[]{null});
        }
        return avaliableArloSmartDevices;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Made into a list once, since a Stream can be consumed only once and the click handler
        // needs indexed access.
        mCameras = getAvailableCameras().toList();
        View content = inflater.inflate(R.layout.setup_select_camera_fragment, null);
        setMainContentView(content);
        Adapter adapter = new Adapter(getActivity(), Stream.of(mCameras).map(ArloSmartDevice::getDeviceName).toList());
        // Found through the returned base view, which holds the content once setMainContentView
        // has run.
        ListView list = view.findViewById(R.id.setup_select_camera_listview);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CameraInfo camera = mCameras.get(position);

        // Only a doorbell flow acts on a tap; in any other flow the click does nothing.
        if (setupFlow instanceof DoorbellSetupFlow) {
            DoorbellSetupFlow doorbellSetupFlow = (DoorbellSetupFlow) setupFlow;
            // Stored on the flow before the checks below, so the choice is kept even when pairing
            // is skipped.
            doorbellSetupFlow.setAssociatedCamera(camera);

            if (doorbellSetupFlow.getDoorbell() == null) {
                Log.d(TAG, "Doorbell Info is null! Cannot pair camera to doorbell.");
                setupFlow.getFlowHandler().onNext();
                return;
            }

            // The chime group is found by the flow's base station and the doorbell's device id.
            DoorbellChimesGroup doorbellChimesGroup = DoorbellChimesGroup.getGroupByDoorbell(doorbellSetupFlow.getBaseStation(), doorbellSetupFlow.getDoorbell().getDeviceId());
            if (doorbellChimesGroup == null) {
                Log.d(TAG, "Group is null! Cannot pair camera to doorbell.");
                setupFlow.getFlowHandler().onNext();
                return;
            }

            // Changes the group object locally; the request below sends it to the base station.
            doorbellChimesGroup.setCamera(camera.getDeviceId());

            // The wait dialog stays up until onHttpFinished, which closes it on success and on
            // failure.
            AppSingleton.getInstance().startWaitDialog(getActivity());
            HttpApi.getInstance().setDoorbellChimeGroup(doorbellSetupFlow.getBaseStation(), doorbellChimesGroup, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(@NonNull JSONObject response) {

                }

                @Override
                public void parseJsonResponseArray(@NonNull JSONArray response) {

                }

                @Override
                public void onHttpFinished(boolean success, int httpError, String desc) {
                    AppSingleton.getInstance().stopWaitDialog();
                    // On failure the dialog closes and the user stays on this step and can tap
                    // again.
                    if (success) {
                        setupFlow.getFlowHandler().onNext();
                    }
                }

                @Override
                public void onHttpSSEFailed(boolean transactionFailed, int httpError, String desc, String genericError) {

                }
            });
        }
    }

    /**
     * Shows one camera name per row in bold.
     */
    private class Adapter extends ArrayAdapter<String> {
        public Adapter(@NonNull Context context, @NonNull List<String> objects) {
            super(context, R.layout.setup_select_bridge_list_item, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView;
            // A recycled row still holds the old name, so typeface and text are set again on every
            // call.
            if (convertView != null) {
                rowView = convertView;
            } else {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.setup_select_camera_list_item, null);
            }
            ArloTextView tv = rowView.findViewById(R.id.setup_select_camera_name_textview);
            tv.setTypeface(AppTypeface.BOLD);
            tv.setText(getItem(position));
            return rowView;
        }
    }
}
