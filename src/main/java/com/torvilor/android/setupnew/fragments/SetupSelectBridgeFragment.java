/*
 * Lists the bridges available for light setup by name. Picking one sends that bridge's device id
 * to a LightBridgeSelectionFlow, and the secondary action starts adding a new bridge instead.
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
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.setupnew.flow.LightBridgeSelectionFlow;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class SetupSelectBridgeFragment extends SetupSimpleFragment implements AdapterView.OnItemClickListener {

    /**
     * Taken once when the view is created. Its order matches the adapter's name list, which is
     * what lets a click position index it.
     */
    private List<BridgeInfo> mBridges;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mBridges = DeviceUtils.getInstance().getBridgesForLightSetup().toList();

        // The list is looked up through the parent view, so it can only be found after this call
        // has put the inflated layout inside it.
        setMainContentView(inflater.inflate(R.layout.setup_select_bridge_fragment, null));

        SetupSelectBridgeFragment.Adapter adapter = new SetupSelectBridgeFragment.Adapter(getActivity(), Stream.of(mBridges).map(ArloSmartDevice::getDeviceName).toList());
        ListView listView = view.findViewById(R.id.setup_select_bridge_listview);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mBridges directly, because the names were mapped from this list in
        // the same order. For any flow other than LightBridgeSelectionFlow the click does nothing.
        BridgeInfo bridgeInfo = mBridges.get(position);
        if (setupFlow instanceof LightBridgeSelectionFlow) {
            ((LightBridgeSelectionFlow) setupFlow).onBridgeSelected(bridgeInfo.getDeviceId());
        }
    }

    @Override
    protected void onSecondaryActionClick() {
        // Replaces the parent's secondary action without calling super. For flows other than
        // LightBridgeSelectionFlow the button does nothing.
        if (setupFlow instanceof LightBridgeSelectionFlow) {
            ((LightBridgeSelectionFlow) setupFlow).onAddNewBridge();
        }
    }

    private class Adapter extends ArrayAdapter<String> {

        public Adapter(@NonNull Context context, @NonNull List<String> objects) {
            super(context, R.layout.setup_select_bridge_list_item, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Recycled row views are reused, and a row is inflated only when none is given. The
            // typeface and text are set on every call, so reused rows show the right name.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.setup_select_bridge_list_item, null);
            }
            ArloTextView textView = convertView.findViewById(R.id.setup_select_bridge_name_textview);
            textView.setTypeface(AppTypeface.BOLD);
            textView.setText(getItem(position));

            return convertView;
        }
    }
}
