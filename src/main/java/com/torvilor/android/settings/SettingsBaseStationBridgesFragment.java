/*
 * Lists the gateway devices returned by getOwnedSeparateGatewayDevices and opens a capabilities
 * screen for the tapped one. setupDevicesList rebuilds the shared items list: first in
 * onCreateView before the adapter exists, then on the UI thread after data-model changes and
 * camera notifications. Rows for BridgeInfo devices carry the device object, while other rows
 * carry only an id that onItemClick looks up as a base station. Data-model events are received
 * only between onResume and onPause.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SettingsBaseStationBridgesFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener, DataModelEventClassListener {

    public static final String TAG = SettingsBaseStationBridgesFragment.class.getName();

    private ArrayList<Item> items = new ArrayList<>();
    private EntryAdapter adapter;
    private ListView listView;

    @Override
    public void onResume() {
        super.onResume();
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        listView = (ListView) v.findViewById(R.id.listView_base_station_bridge);
        listView.setDividerHeight(0);

        setupDevicesList();
        adapter = new EntryAdapter(getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,
                null,
                null,
                null,
                R.layout.settings_base_station_bridge,
                null,
                new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        View v = view.findViewById(R.id.settings_bar_base_station_bridge);

        // Check if all views are available
        if (v == null)
            return;

        String left = getBackString();
        String center = getResources().getString(R.string.settings_acc_tittle_manage_base_station);
        // A null right label leaves the bar with no right button.
        String right = null;

        String[] texts = {left, center, right};
        bar.setup(v, texts, null, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        // Calling equals on the back string stays correct when text is null.
        if (getBackString().equals(text))
            onBack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = adapter.getItem(position);
        if (item.getType() == ITEM_TYPE.entryItem) {
            EntryItem entryItem = (EntryItem) item;
            // A null item object marks a device that is not a bridge; its id is looked up as a
            // base station.
            if (entryItem.getItemObject() == null) {
                String deviceId = entryItem.getId();
                startNextFragment(SettingsDeviceCapabilitiesFragment.bundleForDevice(DeviceUtils.getInstance().getBaseStation(deviceId)));
            } else {
                if (entryItem.getItemObject() instanceof BridgeInfo) {
                    startNextFragment(SettingsDeviceCapabilitiesFragment.bundleForDevice((BridgeInfo) entryItem.getItemObject()));
                }
            }
        }
    }

    private void setupDevicesList() {
        items.clear();

        // The devices are copied into a new list, and the loop runs over that copy.
        List<GatewayArloSmartDevice> cams = new ArrayList<>(DeviceUtils.getInstance().getOwnedSeparateGatewayDevices());
        for (GatewayArloSmartDevice cam : cams) {
            addDeviceToItemsList(cam);
        }

        // The adapter is null on the first call from onCreateView. The adapter built just after
        // that call receives the filled list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void addDeviceToItemsList(ArloSmartDevice cam) {
        EntryItem entryItem = new EntryItem(cam.getDeviceName(), null);
        // Reset to null and set again below only for BridgeInfo, which keeps onItemClick's null
        // check meaning "not a bridge".
        entryItem.setItemObject(null);
        entryItem.setId(cam.getDeviceId());
        entryItem.setArrowVisible(true);

        int drawableId = cam.getDrawableId();
        // A drawable id of 0 means none, and the row keeps its default icon.
        if (drawableId != 0)
            entryItem.setDrawableId(drawableId);

        // The alert marker shows only when an update is available and the user may update the
        // device.
        if (cam.isUpdateAvailable() && cam.getPermissions().canUpdateDevice())
            entryItem.setView(getAlertView());

        if (cam instanceof BridgeInfo) {
            entryItem.setItemObject(cam);
        }

        items.add(entryItem);
    }

    @Override
    public void handleDataModelChange(EventObject t) {
        // Events that arrive before the adapter exists, or after the fragment is detached, are
        // dropped.
        if (adapter == null || getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupDevicesList();
            }
        });
    }

    @Override
    public void onNotification(IBSNotification n) {
        super.onNotification(n);
        // Only notifications about the cameras resource rebuild the list.
        if (adapter == null || getActivity() == null || n.getResourceType() != HttpApi.BS_RESOURCE.cameras) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupDevicesList();
            }
        });
    }
}
