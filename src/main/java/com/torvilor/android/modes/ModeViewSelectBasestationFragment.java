/*
 * Lists the locations the user can set modes for, namely filtered base stations plus all
 * automation locations, and forwards a tapped, available entry to the host activity as
 * ILocationItemClicked. While resumed, it listens to data-model events and SSE notifications and
 * rebuilds the list on the UI thread; onPause removes both listeners. refresh fills baseLocations,
 * which autoSelectIfOneBsAndFirstLaunch reads to open a lone entry once.
 */
package com.torvilor.android.modes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.adapter.ModeViewGatewayAdapter;
import com.torvilor.android.modes.model.GatewayItem;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class ModeViewSelectBasestationFragment extends ArloFragment implements AdapterView.OnItemClickListener,
        DataModelEventClassListener, INotificationListener {

    public final static String TAG = ModeViewSelectBasestationFragment.class.getName();
    private ListView listView;

    private ModeViewGatewayAdapter adapter;

    private ILocationItemClicked locationItemClickedListener;
    private List<BaseLocation> baseLocations;
    /**
     * True until auto-selection has been tried once for this instance.
     */
    private boolean isFirstLaunch = true;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try {
            // The host activity, not the parent fragment, receives clicks; an activity without
            // ILocationItemClicked makes attaching fail with ClassCastException.
            locationItemClickedListener = (ILocationItemClicked) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement IBasestationItemClicked");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View view = inflater.inflate(R.layout.mode_view_basestation_select, parent, false);

        listView = (ListView)view.findViewById(R.id.select_basestation_listview);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        VuezoneModel.addDataModelListener(this);
        SseUtils.addSSEListener(this);
        refresh();
    }

    private void refresh(){

        // Keeps only provisioned base stations on which the user's role is not USER.
        List<BaseStation> bases = DeviceUtils.getInstance().getDeviceStream().select(BaseStation.class)
                .filter(baseStation -> baseStation.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                        && baseStation.getUserRole() != USER_ROLE.USER )
                .toList();

        // Removes a base station when it has no provisioned camera whose parent id matches and the
        // user is not its owner, or when the automation config has a location under its gateway
        // unique id. An owner's station with no cameras stays; a non-owner's is dropped.
        for (Iterator<BaseStation> it = bases.iterator(); it.hasNext();){
            BaseStation baseStation = it.next();
            boolean hasNoProvisionedCamera = DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class)
                    .noneMatch(cameraInfo -> cameraInfo.getParentId().equals(baseStation.getDeviceId())
                            && cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                    );
            if ((hasNoProvisionedCamera && !baseStation.isOwnerRole())
                    || ArloAutomationConfig.getInstance().getLocationById(baseStation.getLocationGatewayUniqueId()) != null) {
                it.remove();
            }
        }

        // Base stations come first, then automation locations; items are mapped one-to-one, so
        // adapter position i holds baseLocations.get(i).
        baseLocations = new ArrayList<>();
        baseLocations.addAll(bases);
        baseLocations.addAll(ArloAutomationConfig.getInstance().getLocations());

        List<GatewayItem> items = Stream.of(baseLocations)
                .map(GatewayItem::new)
                .toList();
        // A new adapter is built on every refresh, replacing the list contents.
        adapter = new ModeViewGatewayAdapter(getActivity(), 0, items);
        listView.setAdapter(adapter);

    }

    public void autoSelectIfOneBsAndFirstLaunch(){

        // Depends on refresh having run in onResume to set baseLocations. The flag is cleared
        // before the click, so a single entry that is unavailable is not retried.
        if (isFirstLaunch && baseLocations.size() == 1){
            isFirstLaunch = false;
            // auto click
            onLocationClicked(new GatewayItem(baseLocations.get(0)));
        }

    }


    @Override
    public void onPause(){
        super.onPause();

        VuezoneModel.removeDataModelListener(this);
        SseUtils.removeSSEListener(this);
    }

    private void onLocationClicked(GatewayItem clickedItem){
        // Ignores taps before attach and taps on gateways whose state is not available.
        if (locationItemClickedListener != null && clickedItem.getGatewayState().isAvailable()) {
            locationItemClickedListener.onLocationClicked(clickedItem.getBaseLocation());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onLocationClicked(adapter.getItem(position));
    }

    @Override
    public void handleDataModelChange(EventObject e) {

        DataModelEventClass message = (DataModelEventClass)e;

        // Only base station, mode and automation-refresh events trigger a rebuild, and only while
        // attached; refresh touches the ListView, so it is posted to the UI thread.
        if ((message.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE
                || message.getEventType() == DataModelEventClass.ChangeType.MODE_CHANGE
                || message.getEventType() == DataModelEventClass.ChangeType.AUTOMATION_REFRESHED) && getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }

    }

    @Override
    public void onNotification(IBSNotification bs_notification){
        try {
            // Rebuilds for any base station gateway, or for the resources modes, schedule, active
            // automations, the states key, or any resource ending in "states"; exceptions while
            // inspecting are logged.
            if ((bs_notification.getGatewayDevice() != null && bs_notification.getGatewayDevice() instanceof BaseStation) ||
                (bs_notification.getResource() != null &&
                    (bs_notification.getResource().contentEquals("modes") ||
                    bs_notification.getResource().contentEquals("schedule") ||
                    bs_notification.getResource().contentEquals(HttpApi.BS_RESOURCE.activeAutomations.name()) ||
                    bs_notification.getResource().contentEquals("com.torvilor.android.RESOURCE_STATES") ||
                    bs_notification.getResource().endsWith("states")))) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::refresh);
                }
            }
        } catch (Exception e) {

            Log.e(TAG, "Error while receiving SSE Notification: " + e.getMessage());
        }

    }
}
