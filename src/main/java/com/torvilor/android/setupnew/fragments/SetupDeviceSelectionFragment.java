/*
 * Builds a device list page on top of the informational setup page. The hosting flow, cast once in
 * onCreate, supplies the devices. The fragment arguments configure the adapter, and the flow gets
 * the chosen set back when next runs. onCreate must run before onCreateView, because the provider
 * it stores is read there. A click either advances at once or only updates the next button,
 * depending on the multiselect flag.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.setupnew.adapters.DeviceSelectionAdapter;
import com.torvilor.android.setupnew.enums.ProductType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Generic setup fragment, used to select devices from a list of devices provided by the setup flow.
 * The setup flow has to implement {@link DevicesForSelectionProvider}; it supplies the devices
 * and receives the selection when the next button is clicked.
 * Without multiselect a click on a device proceeds right away, otherwise the next button
 * is enabled depending on the current selection.
 */
public class SetupDeviceSelectionFragment extends SetupInformationalFragment implements DeviceSelectionAdapter.OnDeviceClickedListener {

    /**
     * Argument keys read in onCreateView; the editable-display key is passed straight to the
     * adapter and is not kept in a field.
     */
    public static final String KEY_CAN_MULTISELECT = "CAN_MULTISELECT";
    public static final String KEY_CAN_SELECT_EMPTY_LIST = "CAN_SELECT_EMPTY_LIST";
    public static final String KEY_PRODUCT_TYPE = "PRODUCT_TYPE";
    public static final String KEY_SELECTED_DEVICES_IDS = "SELECTED_DEVICES_IDS";
    public static final String KEY_CAN_DISPLAY_ITEMS_AS_EDITABLE = "CAN_DISPLAY_ITEMS_AS_EDITABLE";
    public static final String KEY_SHOW_ARROW = "SHOW_ARROW";
    private DevicesForSelectionProvider mDevicesProvider;
    private DeviceSelectionAdapter mAdapter;
    private RecyclerView recyclerView;
    private boolean canMultiselect;
    private boolean canSelectEmptyList;
    /**
     * Defaults to true and is overridden only when KEY_SHOW_ARROW is present, whereas both flags
     * above default to false.
     */
    private boolean showArrow = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A flow that does not implement DevicesForSelectionProvider fails here with
        // ClassCastException; a null flow leaves a null provider, which throws
        // NullPointerException in onCreateView.
        mDevicesProvider = (DevicesForSelectionProvider) getSetupFlow();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View contentView = inflater.inflate(R.layout.setup_device_selection_fragment, container, false);
        // Inflated with attachToRoot false; placing it in the page is left to the base class.
        setMainContentView(contentView);

        // Stays null unless the key is present, in which case the adapter keeps its own initial
        // selection.
        ArrayList<String> selectedDevicesIds = null;
        ProductType productType = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            canMultiselect = arguments.getBoolean(KEY_CAN_MULTISELECT, false);
            canSelectEmptyList = arguments.getBoolean(KEY_CAN_SELECT_EMPTY_LIST, false);
            if (arguments.containsKey(KEY_PRODUCT_TYPE)) {
                productType = (ProductType) arguments.getSerializable(KEY_PRODUCT_TYPE);
            }
            if (arguments.containsKey(KEY_SELECTED_DEVICES_IDS)) {
                selectedDevicesIds = arguments.getStringArrayList(KEY_SELECTED_DEVICES_IDS);
            }
            if (arguments.containsKey(KEY_SHOW_ARROW)) {
                showArrow = arguments.getBoolean(KEY_SHOW_ARROW);
            }
        }

        // The provider's list is requested on every view creation, so a recreated view reflects
        // the current devices.
        mAdapter = new DeviceSelectionAdapter(mDevicesProvider.getDevicesForSelection(), productType);
        mAdapter.setOnDeviceClickedListener(this);
        mAdapter.setCanMultiselect(canMultiselect);
        // Without arguments, items are never shown as editable.
        mAdapter.setCanDisplayItemsAsEditable(arguments != null && arguments.getBoolean(KEY_CAN_DISPLAY_ITEMS_AS_EDITABLE, false));
        mAdapter.setShowArrow(showArrow);
        if (selectedDevicesIds != null) {
            mAdapter.setSelectedDevices(selectedDevicesIds);
        }

        // Looked up in the base root view rather than contentView, so the id must be reachable
        // from that root after setMainContentView.
        recyclerView = (RecyclerView) view.findViewById(R.id.setup_selection_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    protected void onNextClick() {
        // The selection is handed over before the base next handling, so the provider has it
        // before the flow moves on.
        mDevicesProvider.onDevicesSelected(mAdapter.getSelectedDevices());
        super.onNextClick();
    }

    @Override
    public void onDeviceClicked(ArloSmartDevice device) {
        // In single-select mode any click counts as the final choice and runs onNextClick, which
        // passes the adapter's current selection to the provider.
        if (!canMultiselect) {
            onNextClick();
        } else {
            // Example: with canSelectEmptyList false, deselecting the last item disables next;
            // with it true, next stays enabled even when nothing is selected.
            setNextButtonEnabled(canSelectEmptyList || !mAdapter.isNothingSelected());
        }
    }

    /**
     * Contract the setup flow must implement: it supplies the list once per view creation and
     * receives the selected set on next.
     */
    public interface DevicesForSelectionProvider {
        List<ArloSmartDevice> getDevicesForSelection();

        void onDevicesSelected(Set<ArloSmartDevice> devices);
    }

}
