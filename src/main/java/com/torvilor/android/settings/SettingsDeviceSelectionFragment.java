/*
 * Abstract screen listing devices to pick, either one at a time or several at once. onCreateView
 * builds a setup-style layout, reads the optional argument keys below and binds an empty device
 * list to a DeviceSelectionAdapter. Each onResume asks the subclass to fill that same list,
 * applies any preselected ids once, refreshes the adapter and re-evaluates the Continue button. In
 * single-select mode a tap reports the tapped device at once through onDevicesSelected; in
 * multi-select mode Continue reports the adapter's current selection. Subclasses also decide what
 * the secondary action does.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.adapters.DeviceSelectionAdapter;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SettingsDeviceSelectionFragment extends SettingsBaseFragment  implements DeviceSelectionAdapter.OnDeviceClickedListener {
    private static final String TAG = SettingsDeviceSelectionFragment.class.getName();
    /**
     * Argument keys read in onCreateView; each is optional and falls back to the default chosen
     * there.
     */
    public static final String KEY_CAN_MULTISELECT = "CAN_MULTISELECT";
    public static final String KEY_CAN_SELECT_EMPTY_LIST = "CAN_SELECT_EMPTY_LIST";
    public static final String KEY_CAN_DISPLAY_ITEMS_AS_EDITABLE = "CAN_DISPLAY_ITEMS_AS_EDITABLE";
    public static final String KEY_SELECTED_DEVICES_IDS = "SELECTED_DEVICES_IDS";
    public static final String KEY_PRODUCT_TYPE = "PRODUCT_TYPE";
    public static final String KEY_SHOW_ARROW = "SHOW_ARROW";

    protected ArloTextView tvTitle, tvDescription;
    protected ArloTextView tvSecondaryAction;
    protected ImageView ivSecondaryImage;

    protected ImageView ivBack, ivHelp;
    protected ArloButton btnContinue;


    /**
     * Both stay false when no arguments bundle is given.
     */
    private boolean canMultiselect, canSelectEmptyList;

    /**
     * The adapter holds this same list instance, so getDeviceList must fill it in place rather
     * than replace it.
     */
    private List<ArloSmartDevice> mDeviceList;
    private DeviceSelectionAdapter mAdapter;
    /**
     * Kept only until the first onResume, then set to null so later resumes keep the user's own
     * choices.
     */
    private ArrayList<String> mPreselectedIds;

    private View mainView;
    private RecyclerView recyclerView;


    /**
     * Called on every resume with the same list, so an implementation that only appends would grow
     * it each time unless it clears it first.
     */
    protected abstract void getDeviceList(List<ArloSmartDevice> deviceList);

    /**
     * Receives a one-element set from a tap in single-select mode, or the adapter's selection from
     * Continue.
     */
    protected abstract void onDevicesSelected(Set<ArloSmartDevice> devices);
    protected abstract void onSecondaryAction();


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The outer setup layout is the returned root; the simple fragment layout goes into its
        // frame and the selection list into that layout's content container.
        ViewGroup mainContainer = (ViewGroup) inflater.inflate(R.layout.activity_setup, null);
        mainView = inflater.inflate(R.layout.setup_simple_fragment,
                (FrameLayout)mainContainer.findViewById(R.id.activity_setup_fragment_container_frame_layout));
        ViewGroup content = mainView.findViewById(R.id.setup_fragment_main_content_container);

        ViewGroup deviceSelectionFragment = (ViewGroup) inflater.inflate(R.layout.setup_device_selection_fragment, container, false);
        content.addView(deviceSelectionFragment);

        ivBack = mainView.findViewById(R.id.setup_image_back);
        ivBack.setOnClickListener(v -> onBack());

        ivHelp = mainView.findViewById(R.id.setup_image_help);
        // Help is hidden on this screen.
        ivHelp.setVisibility(View.GONE);

        tvTitle = mainView.findViewById(R.id.setup_text_title);
        tvTitle.setTypeface(AppTypeface.BOLD);
        tvDescription = mainView.findViewById(R.id.setup_text_description);


        tvSecondaryAction = mainView.findViewById(R.id.setup_fragment_text_secondary_action);
        tvSecondaryAction.setTypeface(AppTypeface.BOLD);
        tvSecondaryAction.setOnClickListener(view -> onSecondaryAction());
        ivSecondaryImage = mainView.findViewById(R.id.ivAdd);

        btnContinue = mainView.findViewById(R.id.setup_fragment_button_continue);
        // The set is taken from the adapter at click time, so it reflects the latest taps.
        btnContinue.setOnClickListener(v -> onDevicesSelected(mAdapter.getSelectedDevices()));

        // Defaults used when the bundle lacks a key: no product type, arrows shown, nothing
        // preselected.
        ProductType productType = null;
        boolean showArrows = true;
        ArrayList<String> selectedDevices = null;
        Bundle arguments = getArguments();
        if(arguments != null) {
            canMultiselect = arguments.getBoolean(KEY_CAN_MULTISELECT, false);

            canSelectEmptyList = arguments.getBoolean(KEY_CAN_SELECT_EMPTY_LIST, false);

            if(arguments.containsKey(KEY_PRODUCT_TYPE))
                productType = (ProductType) arguments.getSerializable(KEY_PRODUCT_TYPE);

            if(arguments.containsKey(KEY_SELECTED_DEVICES_IDS)){
                selectedDevices = arguments.getStringArrayList(KEY_SELECTED_DEVICES_IDS);
            }

            if(arguments.containsKey(KEY_SHOW_ARROW)) {
                showArrows = arguments.getBoolean(KEY_SHOW_ARROW);
            }

            // If we cannot select empty list, we also cannot continue if nothing is selected so disable button
            if(!canSelectEmptyList)
                btnContinue.setEnabled(false);
        }


        mDeviceList = new ArrayList<>();
        mAdapter = new DeviceSelectionAdapter(mDeviceList, productType);
        mAdapter.setOnDeviceClickedListener(this);
        mAdapter.setCanMultiselect(canMultiselect);
        mAdapter.setShowArrow(showArrows);
        // Editable display stays off when there is no bundle or no such key.
        mAdapter.setCanDisplayItemsAsEditable(arguments != null && arguments.getBoolean(KEY_CAN_DISPLAY_ITEMS_AS_EDITABLE , false));
        // The ids are matched against the list, which is only filled in onResume.
        mPreselectedIds = selectedDevices;

        recyclerView = deviceSelectionFragment.findViewById(R.id.setup_selection_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);

        return mainContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is empty until here, which is why preselection waits for this point.
        getDeviceList(mDeviceList);
        if(mPreselectedIds != null) {
            mAdapter.setSelectedDevices(mPreselectedIds);
            mPreselectedIds = null;
        }
        mAdapter.notifyDataSetChanged();
        // With canSelectEmptyList false and nothing selected the button is disabled; one selection
        // or an allowed empty list enables it.
        btnContinue.setEnabled(canSelectEmptyList || !mAdapter.isNothingSelected());
    }

    @Override
    public void setupHeader(View v) {
        View headerView = v.findViewById(R.id.settings_bar_doorbell);

        if (headerView == null) {
            return;
        }

        // Only a back label; no title or right-hand action.
        String[] names = {getBackString(), null, null};

        bar.setup(headerView, names, null, this);
    }

    @Override
    public void onDeviceClicked(ArloSmartDevice device) {
        // Single-select skips Continue: the tapped device is reported immediately as a one-element
        // set.
        if(!canMultiselect) {
            Log.d(TAG, "Simon: Click on device " + device.getDeviceId());
            Set<ArloSmartDevice> selection = new HashSet<>();
            selection.add(device);
            onDevicesSelected(selection);
        } else {
            // In multi-select mode a tap only changes the adapter's selection, so the button state
            // is recomputed from it.
            btnContinue.setEnabled(canSelectEmptyList || !mAdapter.isNothingSelected());
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // onCreateView here builds its own layout without calling the superclass, so no setup
        // screen is described.
        return null;
    }
}
