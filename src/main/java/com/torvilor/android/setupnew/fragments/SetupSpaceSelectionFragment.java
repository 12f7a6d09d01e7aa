/*
 * Lets the user pick one named space from an outdoor list and an indoor list, shown in two tabs,
 * and stores it on the selected camera before moving on. Both lists start with custom spaces from
 * VuezoneModel and continue with built-in string arrays. Each tab has its own Item list and
 * EntryAdapter, and currentType picks the pair that clearRadios, getSelectedRadio and the click
 * handlers use. Choice is single within the shown tab: a row or radio click clears that tab's
 * radios, then marks one.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fragment for selecting indoor/outdoor space in the camera setup.
 */

public class SetupSpaceSelectionFragment extends SetupSimpleFragment implements View.OnClickListener, TabLayout.OnTabSelectedListener,
        AdapterView.OnItemClickListener, IRadioClickedListener {

    /**
     * Each adapter is built on one of these lists, so changing items and then calling
     * notifyDataSetChanged refreshes the list on screen.
     */
    private ArrayList<Item> outdoorItems = new ArrayList<>();
    private ArrayList<Item> indoorItems = new ArrayList<>();

    private EntryAdapter outdoorAdapter;
    private EntryAdapter indoorAdpater;

    private TabLayout tabLayout;
    private ListView lvSpaces;
    /**
     * Another reference to the continue button the base class also holds; its listener is replaced
     * below.
     */
    private ArloButton btnContinue;

    private enum SpaceType {
        outdoor,
        indoor
    }
    private SpaceType currentType;
    private ArrayList<String> outdoorSpacesList;
    private ArrayList<String> indoorSpacesList;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base page is built and filled from the model first; this view is returned as the
        // fragment's root.
        View height = super.onCreateView(inflater, container, savedInstanceState);
        btnContinue = (ArloButton) height.findViewById(R.id.setup_fragment_button_continue);

        View spaceSelectionView = inflater.inflate(R.layout.fragment_setup_space_selection, null);

        tabLayout = (TabLayout) spaceSelectionView.findViewById(R.id.tab_layout_spaces);
        // Tab 0 is outdoor and tab 1 indoor; onTabSelected relies on this order.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.cw_outdoor).toUpperCase()));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.cw_indoor).toUpperCase()));
        lvSpaces = (ListView) spaceSelectionView.findViewById(R.id.listView_setup_space_selection);

        outdoorSpacesList = new ArrayList<>();
        indoorSpacesList = new ArrayList<>();

        // custom spaces
        if(VuezoneModel.getCustomSpaces()!=null) {

            // Custom spaces come first and appear in both tabs.
            outdoorSpacesList.addAll(VuezoneModel.getCustomSpaces());
            indoorSpacesList.addAll(VuezoneModel.getCustomSpaces());
        }

        // Built-in spaces follow the custom ones in each list.
        outdoorSpacesList.addAll(Arrays.asList(getResources().getStringArray(R.array.ux30_outdoor_spaces)));
        indoorSpacesList.addAll(Arrays.asList(getResources().getStringArray(R.array.ux30_indoor_spaces)));

        // The item lists must be filled before the adapters are created at 371 onward.
        createOutdoorItems(outdoorSpacesList);

        createIndoorItems(indoorSpacesList);

        setMainContentView(spaceSelectionView);



        // The listener is added after the tabs, so the first tab's automatic selection never
        // reaches onTabSelected. currentType and the adapter are set by hand to match it.
        tabLayout.addOnTabSelectedListener(this);
        lvSpaces.setOnItemClickListener(this);

        currentType = SpaceType.outdoor;
        outdoorAdapter = new EntryAdapter(getActivity(), outdoorItems);
        outdoorAdapter.setOnRadioClickedListener(this);

        indoorAdpater = new EntryAdapter(getActivity(), indoorItems);
        indoorAdpater.setOnRadioClickedListener(this);
        lvSpaces.setAdapter(outdoorAdapter);



        // This replaces the base listener. The base onClick, with its player release, does not run
        // for continue. The flow is cast to CameraSetupFlow here. If no camera matches the
        // selected device id, or nothing is selected, the tap does nothing.
        btnContinue.setOnClickListener(clickedView -> {
            CameraInfo camera = ((CameraSetupFlow) setupFlow).getDiscoveredCameras()
                    .get(((CameraSetupFlow)getSetupFlow()).getSelectedCameraDeviceId());
            if (camera != null) {
                Item selectedRadio = getSelectedRadio();
                if (selectedRadio instanceof EntryItemRadio) {
                    // The chosen radio's title becomes the camera's space name.
                    camera.setSpaceName(((EntryItemRadio) selectedRadio).getTitle());
                    setupFlow.getFlowHandler().onNext();
                }
            }
        });
        return height;
    }

    @Override
    public void onRadioClick(EntryItemRadio radioItem) {
        clearRadios();
        radioItem.setSelected(true);
        if (currentType == SpaceType.outdoor) {

            outdoorAdapter.notifyDataSetChanged();
        }
        else {

            indoorAdpater.notifyDataSetChanged();
        }
    }

    /**
     * Each string becomes a clickable radio with a null second argument, using the left-check row
     * layout. Clearing first makes a repeated call replace the list rather than append to it.
     */
    public void createOutdoorItems(ArrayList<String> list) {

        outdoorItems.clear();
        for (String s : list) {
            EntryItemRadio item = new EntryItemRadio(s, null);
            item.setClickable(true);
            item.setCustomLayout(true);
            item.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
            outdoorItems.add(item);
        }

    }

    public void createIndoorItems(ArrayList<String> list) {
        indoorItems.clear();
        for (String s : list) {
            EntryItemRadio item = new EntryItemRadio(s, null);
            item.setClickable(true);
            item.setCustomLayout(true);
            item.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
            indoorItems.add(item);
        }


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes the shown tab's list, which works because the shown adapter is built on
        // that same list.
        clearRadios();
        if (currentType == SpaceType.outdoor) {
            EntryItemRadio selectedItem = ((EntryItemRadio) outdoorItems.get(position));
            selectedItem.setSelected(true);
            outdoorAdapter.notifyDataSetChanged();


        }
        else {
            EntryItemRadio selectedItem = ((EntryItemRadio) indoorItems.get(position));
            selectedItem.setSelected(true);
            indoorAdpater.notifyDataSetChanged();
        }

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Any position other than 0 counts as indoor. A choice made in the other tab stays marked
        // but is ignored: for example, picking an outdoor space and then switching to indoor
        // leaves getSelectedRadio null, so continue does nothing.
        if (tab.getPosition() == 0) {
            currentType = SpaceType.outdoor;
            showList();
        }
        else {
            currentType = SpaceType.indoor;
            showList();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void showList() {
        if (currentType == SpaceType.outdoor) {
            lvSpaces.setAdapter(outdoorAdapter);
        }
        else {
            lvSpaces.setAdapter(indoorAdpater);
        }
    }

    /**
     * Only the current tab is cleared, so the other tab keeps its marks.
     */
    public void clearRadios(){
        if (currentType == SpaceType.outdoor) {
            for (Item item : outdoorItems) {
                ((EntryItemRadio) item).setSelected(false);
            }
            outdoorAdapter.notifyDataSetChanged();
        }
        else {
            for (Item item : indoorItems) {
                ((EntryItemRadio) item).setSelected(false);
            }
            indoorAdpater.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first selected item in the current tab only.
     */
    public Item getSelectedRadio(){
        // null when no space has been selected yet
        if (currentType == SpaceType.outdoor) {
            return Stream.of(outdoorItems).filter(item -> ((EntryItemRadio) item).isSelected()).findFirst().orElse(null);
        } else {
            return Stream.of(indoorItems).filter(item -> ((EntryItemRadio) item).isSelected()).findFirst().orElse(null);
        }
    }

    @Override
    protected void onSecondaryActionClick() {

        // The secondary action is forwarded only in a camera setup flow; otherwise the tap is
        // dropped after the base onClick has already released any player.
        if ( !(setupFlow instanceof CameraSetupFlow)) {

            return;
        }

        setupFlow.getFlowHandler().onSecondaryAction();
    }
}
