/*
 * Lists the user's owned emergency locations under one section header and opens the edit screen
 * for a tapped one. Each EntryItem carries its EmergencyLocation, which the click handler reads
 * back to pass the location id in a one-entry bundle to SettingsEmergencyLocationEditFragment. The
 * header bar has back and title only, and back calls onBack.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torvilor.android.R;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.widget.AutoHeightListView;

import java.util.ArrayList;

public class SettingsE911Fragment extends SettingsBaseFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setupHeader(v);
        ArrayList<Item> entryItems = new ArrayList<>();
        // The section header always sits at position 0, ahead of the locations.
        entryItems.add(new SectionItem(getString(R.string.cwc_location)));
        for(EmergencyLocation emergencyLocation: E911LocationStorage.getInstance().getOwnedEmergencyLocations()) {
            EntryItem entryItem = new EntryItem(emergencyLocation.getName(), emergencyLocation.getFullAddress());
            // The click handler casts this stored object back to EmergencyLocation to get the id,
            // so each entry must carry one.
            entryItem.setItemObject(emergencyLocation);
            // The subtitle is the full address, so it is flagged as sensitive.
            entryItem.setSubtitleSensitive(true);
            entryItems.add(entryItem);
        }

        AutoHeightListView listView = v.findViewById(R.id.settings_e911_listview);
        EntryAdapter listAdapter = new EntryAdapter(getActivity(), entryItems);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EntryItem item = (EntryItem) parent.getAdapter().getItem(position);

                Bundle args = new Bundle(1);
                // The next screen is given only the location id, not the object.
                args.putString("com.torvilor.android.EMERGENCY_LOCATION_ID", ((EmergencyLocation) item.getItemObject()).getId());
                startNextFragment(new SupportFragmentKlassBundle(args, SettingsEmergencyLocationEditFragment.class));
            }
        });

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Uses the settings_e911 layout with no verified fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_e911, null, new SetupField[0]);
    }


    @Override
    public void setupHeader(View v) {
        View headerView = v.findViewById(R.id.settings_bar_e911);

        if (headerView == null)
            return;

        String[] names = {
                getBackString(),
                getResourceString(R.string.account_settings_title_e911),
                null
        };

        bar.setup(headerView, names, null, this);
    }

    @Override
    public void onTextCmdClick(String tag) {
        // Calling equals on the back string keeps a null tag from throwing.
        if (getBackString().equals(tag)) {
            onBack();
        }
    }
}
