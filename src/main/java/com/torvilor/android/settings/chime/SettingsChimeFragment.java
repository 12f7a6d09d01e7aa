/*
 * Builds the settings list of one chime. onCreateView resolves the chime and wires an EntryAdapter
 * to mItems. onResume rebuilds the rows each time the screen returns, so changes made on the
 * screens it opens show on return. refresh keeps the "pair doorbell" and "device info" rows in
 * fields. onItemClick compares the tapped row with them, or reads the doorbell stored in the row,
 * to pick the next screen and its arguments.
 */
package com.torvilor.android.settings.chime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SettingsDeviceInfoFragment;
import com.torvilor.android.settings.doorbell.SettingsDoorbellSelectionFragment;
import com.torvilor.android.settings.doorbell.SettingsPairedDevicesFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;

/**
 * Settings of one chime, named by its device id in the CHIME argument: the doorbells it is
 * paired with (each opens its pairing screen), pairing with another doorbell, and the device
 * information.
 */
public class SettingsChimeFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Null when the arguments are missing or name no chime; the screen then closes and refresh
     * never runs.
     */
    private ChimeInfo mChimeInfo;
    /**
     * Rows in display order, so the positions onItemClick receives index this list.
     */
    private final ArrayList<Item> mItems = new ArrayList<>();
    private EntryAdapter mAdapter;
    /**
     * Recreated by every refresh that allows pairing changes, and onItemClick compares the tapped
     * row against the latest one.
     */
    private EntryItem mAddDoorbellItem;
    private EntryItem mDeviceInfoItem;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_chime, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        View header = view.findViewById(R.id.settings_bar_chime);
        if (header == null)
            return;
        String[] titles = {getBackString(), getString(R.string.base_station_settings_label_settings), null};
        bar.setup(header, titles, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null) {
            mChimeInfo = DeviceUtils.getInstance().getDeviceByDeviceId(getArguments().getString("com.torvilor.android.CHIME"), ChimeInfo.class);
        }
        // Also covers a missing CHIME argument, since mChimeInfo then stays null.
        if (mChimeInfo == null) {
            delayedFinish();
            return view;
        }
        // The analytics view event is sent only for a chime that was found.
        AppSingleton.getInstance().sendViewGA("DeviceSettings_Chime");

        mAdapter = new EntryAdapter(getActivity(), mItems);
        ListView listView = (ListView) view.findViewById(R.id.settings_chime_listview);
        listView.setDividerHeight(0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after the not-found path, and this check keeps refresh from using a
        // missing chime.
        if (mChimeInfo != null) {
            refresh();
        }
    }

    /**
     * The paired doorbells are those whose chime group on the chime's base station holds this
     * chime.
     */
    private void refresh() {
        // The list is rebuilt from scratch, so doorbells that are no longer paired drop out.
        mItems.clear();
        mItems.add(new SectionItem(getString(R.string.chime_device_settings_label_paired_devices).toUpperCase()));
        // Without a base station no groups can be looked up, and the paired section stays empty.
        if (mChimeInfo.getParentBasestation() != null) {
            for (DoorbellChimesGroup group : DoorbellChimesGroup.getGroupsByChime(mChimeInfo.getParentBasestation(), mChimeInfo.getDeviceId())) {
                // Groups name doorbells by device id, and ids that resolve to no DoorbellInfo are
                // skipped.
                DoorbellInfo doorbell = DeviceUtils.getInstance().getDeviceByDeviceId(group.getDoorbellID(), DoorbellInfo.class);
                if (doorbell != null) {
                    EntryItem doorbellItem = new EntryItem(doorbell.getDeviceName(), null);
                    doorbellItem.setArrowVisible(true);
                    // The doorbell is kept on the row so onItemClick can read its device id.
                    doorbellItem.setItemObject(doorbell);
                    mItems.add(doorbellItem);
                }
            }
        }
        // Users without the right to change pairings see no pair row.
        if (mChimeInfo.getPermissions().canChangePairedDevices()) {
            mAddDoorbellItem = new EntryItem(getString(R.string.chime_setup_info_select_doorbell_to_pair), null);
            mAddDoorbellItem.setArrowVisible(true);
            mItems.add(mAddDoorbellItem);
        }

        mItems.add(new SectionItem(getString(R.string.cw_general).toUpperCase()));
        mDeviceInfoItem = new EntryItem(getString(R.string.system_settings_device_settings_label_device_info), null);
        mDeviceInfoItem.setArrowVisible(true);
        mItems.add(mDeviceInfoItem);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only EntryItem rows react; other rows are ignored.
        if (!(mItems.get(position) instanceof EntryItem)) {
            return;
        }
        EntryItem item = (EntryItem) mItems.get(position);
        Bundle args = new Bundle();
        // The two fixed rows are checked before the doorbell rows.
        if (item.equals(mAddDoorbellItem)) {
            // Both fixed rows pass the chime's unique id, not its device id.
            args.putString("com.torvilor.android.UNIQUE_ID", mChimeInfo.getUniqueId());
            startNextFragment(new SupportFragmentKlassBundle(args, SettingsDoorbellSelectionFragment.class));
        } else if (item.equals(mDeviceInfoItem)) {
            args.putString("com.torvilor.android.UNIQUE_ID", mChimeInfo.getUniqueId());
            startNextFragment(new SupportFragmentKlassBundle(args, SettingsDeviceInfoFragment.class));
        } else if (item.getItemObject() instanceof DoorbellInfo) {
            // The pairing screen seen from the chime's side: DOORBELL is the doorbell's device id
            // and UNIQUE_ID the chime's unique id.
            args.putString("com.torvilor.android.DEVICE_TYPE", ArloSmartDevice.DEVICE_TYPE.doorbell.name());
            args.putString("com.torvilor.android.DOORBELL", ((DoorbellInfo) item.getItemObject()).getDeviceId());
            args.putString("com.torvilor.android.UNIQUE_ID", mChimeInfo.getUniqueId());
            startNextFragment(new SupportFragmentKlassBundle(args, SettingsPairedDevicesFragment.class));
        }
    }

    @Override
    public void onTextCmdClick(String command) {
        if (command.equals(getBackString())) {
            onBack();
        }
    }
}
