/*
 * Lists every automation location from the config singleton plus an add-new row and opens the
 * location editor for the tapped row. refresh rebuilds the rows on view creation and on each
 * resume, so locations added or changed in the editor show up on return. Each location row carries
 * its LocationInfo, and onItemClick uses that to choose between editing an existing location and
 * creating a new one.
 */
package com.torvilor.android.settings.location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;

import java.util.ArrayList;

public class SettingsLocationListFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private EntryAdapter mAdapter;

    /**
     * Rows are kept here and shared with the adapter, so refresh changes this list and then
     * notifies the adapter.
     */
    private ArrayList<Item> mItems = new ArrayList<>();


    //SetupBaseFragment

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_default_listview, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar);
        // The header view is looked up by id and only set up if found; the third text is null, so
        // no right-hand command is set.
        if (view != null)
        {
            String[] text = new String[]{getBackString(), getString(R.string.smart_home_settings_locations_title_select_location), null};
            bar.setup(view, text, null, this);
        }
    }


    //Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) v.findViewById(R.id.settings_listview);
        mAdapter = new EntryAdapter(getActivity(), mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        refresh();
        return v;
    }


    //refresh

    private void refresh() {
        // The list is cleared first so repeated refreshes do not duplicate rows; a separator leads
        // and the add row, when allowed, comes last.
        mItems.clear();
        mItems.add(new SeparatorItem());
        for (ArloLocation location: ArloAutomationConfig.getInstance().getLocations()) {
            LocationInfo locationInfo = location.getLocationInfo();

            //location
            mItems.add(createLocationEntryItem(locationInfo));
        }

        //add new location item
        if (isAdditionPossible()) {
            EntryItem addItem = new EntryItem(getResourceString(R.string.smart_home_settings_locations_button_add_new_location), null);
            addItem.setDrawableId(R.drawable.ic_action_new);
            mItems.add(addItem);
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * The LocationInfo is attached as the item object, which is how onItemClick tells location
     * rows from the rest.
     */
    private EntryItem createLocationEntryItem(LocationInfo locationInfo) {
        EntryItem item = new EntryItem(locationInfo.getLocationName(), null);
        item.setArrowVisible(true);
        item.setItemObject(locationInfo);
        return item;
    }

    private boolean isAdditionPossible() {
        // Always returns true, so the add row is appended on every refresh.
        return true;
    }

    private void onAddNewLocationClick() {
        // No arguments are passed, which makes the editor's onCreate treat the screen as a new
        // location.
        SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(null, SettingsLocationFragment.class);
        activity.nextFragment(skb);
    }

    private void showSettingsForLocation(LocationInfo locationInfo) {
        Bundle args = new Bundle();
        // The id goes under the key the editor's onCreate checks to load an existing location.
        args.putString("com.torvilor.android.LOCATION", locationInfo.getLocationId());
        SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, SettingsLocationFragment.class);
        activity.nextFragment(skb);
    }


    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    //buttons

    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        }
    }


    // AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = mItems.get(position);

        // Any row without an attached object, not just the add row, opens the editor for a new
        // location.
        if (item.getItemObject() != null) {
            showSettingsForLocation((LocationInfo) item.getItemObject());
        }
        else {
            onAddNewLocationClick();
        }
    }
}
