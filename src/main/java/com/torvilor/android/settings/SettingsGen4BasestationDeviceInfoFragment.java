/*
 * Shows read-only device information for one base station as a list of rows: hardware version,
 * serial number, firmware version and, for most models, the XCloud ID. onCreateView resolves the
 * base station from the fragment arguments and builds the rows. The firmware row gets its own
 * inflated view, which shows an "update available" marker when the station reports a pending
 * update. onItemClick maps the tapped position back into the same row list, and opens the firmware
 * update screen only when the firmware row is tapped and an update exists.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import com.torvilor.android.devices.DeviceUtils;

/**
 * A fragment to display device information
 */
public class SettingsGen4BasestationDeviceInfoFragment extends SetupBaseFragment   implements
        AdapterView.OnItemClickListener {


    /**
     * Resolved in onCreateView from the id in the arguments; onItemClick reads it again to check
     * for an update and to pass the device id on.
     */
    BaseStation bsInfo ;

    /**
     * Rows in display order; onItemClick indexes it by the clicked position, so its order must
     * stay the same as the adapter's.
     */
    ArrayList<Item> items;
    /**
     * Kept so onItemClick can recognise the firmware row by reference instead of by position.
     */
    EntryItem itemFWVersion;

    /**
     * Create a fragment for the settings.
     */
    public SettingsGen4BasestationDeviceInfoFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment creation, so the screen view is not reported again when only the
        // view is rebuilt.
        AppSingleton.getInstance().sendViewGA("DeviceSettings_DeviceInfo");
    }

    /**
     * Graphic layout creation for the fragment.
     *
     * @param inflater           inflater
     * @param container          viewgroup
     * @param savedInstanceState instance state to store the state
     * @return the view
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Needs the arguments to hold the base station id under this key; the returned station is
        // used below without a null check.
        bsInfo = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));

        items = new ArrayList<>();
        EntryItem entryItem ;

        // A missing hardware version or serial number is shown as an empty value instead of being
        // passed to the row as null.
        String sHWVersion = bsInfo.getHwVersion();
        entryItem  = new EntryItem(getResourceString(R.string.label_hardware), sHWVersion!=null?sHWVersion:"");
        items.add(entryItem);

        String sSerialNumber = bsInfo.getSerialNumber();
        entryItem  = new EntryItem(getResourceString(R.string.system_setup_label_serial_number), sSerialNumber!=null?sSerialNumber:"");
        items.add(entryItem);

        String sFWVersion = bsInfo.getSwVersion();
        // The firmware row uses its own layout, inflated with no parent, so its right-hand text,
        // alert icon and arrow can be switched on or off according to the update state.
        LinearLayout entryLayout =
                (LinearLayout) ( (LayoutInflater) AppSingleton.getInstance()
                        .getApplicationContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.settings_list_item_text_view_layout, null);
        ArloTextView tvUpdateAvailable = (ArloTextView)entryLayout.findViewById(R.id.tvListViewRightText);
        ImageView ivFWUpdateRightArrow =  (ImageView)entryLayout.findViewById(R.id.settings_image_next);
        ImageView ivImageAlert = (ImageView)entryLayout.findViewById(R.id.settings_image_alert);


        itemFWVersion = new EntryItem(getResourceString(R.string.label_firmware), sFWVersion);

        // With no update these extras are GONE, so the row shows only its label and version. With
        // an update it shows red "update available" text, the alert icon and an arrow, marking the
        // row as tappable.
        if(!bsInfo.isUpdateAvailable()) {
            tvUpdateAvailable.setVisibility(View.GONE);
            ivImageAlert.setVisibility(View.GONE);
            ivFWUpdateRightArrow.setVisibility(View.GONE);
        }else{

            tvUpdateAvailable.setText(getString(R.string.status_device_update_available));
            tvUpdateAvailable.setTextColor(getResourceColor(R.color.arlo_alert_red));
            ivImageAlert.setVisibility(View.VISIBLE);
            ivFWUpdateRightArrow.setVisibility(View.VISIBLE);
        }
        itemFWVersion.setView(entryLayout);
        items.add(itemFWVersion);

        EntryAdapter adapter = new EntryAdapter(activity, items);
        ListView listView = (ListView) v.findViewById(R.id.settings_device_info_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        // The XCloud row is added after the adapter and click listener are set. A null id is shown
        // as the "not found" string.
        String XCloudID =  bsInfo.getxCloudId();
        if(XCloudID==null){
            XCloudID = getResourceString(R.string.base_station_settings_xcloud_not_found);
        }
        // A station whose model id is exactly "MR1100" gets no XCloud row, so its list has three
        // rows instead of four.
        if( !bsInfo.getModelId().contentEquals("MR1100")) {
            entryItem = new EntryItem(getResourceString(R.string.base_station_settings_label_xcloud_id), XCloudID);
            items.add(entryItem);
        }
        return v;


    }

    /**
     * Returns the setup screen to setup the screen.
     *
     * @return the setup screen
     */
    @Override
    public SetupScreen getSetupScreen() {
        // The screen definition only supplies the layout and declares no input fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_device_info, null, new SetupField[]{});
    }

    /**
     * Setup the header bar of the screen.
     *
     * @param v The fragment view
     */
    @Override
    public void setupHeader(View v) {
        View header = v.findViewById(R.id.settings_bar_device_info);
        if (header != null) {
            // Back sits on the left and the title in the middle; the null third entry leaves the
            // right side without a command.
            final String[] commands = {getBackString(), getResourceString(R.string.system_settings_device_settings_label_device_info), null};
            bar.setup(header, commands, null, this);
        }
    }

    /**
     * Callback for the click for "Back" command.
     *
     * @param command the command executed
     */
    @Override
    public void onTextCmdClick(String command) {
        // Only back is handled; any other command is ignored.
        if (command.equals(getBackString())) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

         hideSoftKeyboard(activity);
        Item item =  items.get(position);
        if (item.getType() == ITEM_TYPE.entryItem) {
            EntryItem entryItem = (EntryItem) item;
            // Reference comparison, so only the firmware row instance matches and taps on other
            // rows do nothing. A firmware tap with no pending update also does nothing. Otherwise
            // the update fragment is opened with the device id under the same argument key this
            // fragment reads.
            if(itemFWVersion == entryItem) {

                if(bsInfo.isUpdateAvailable()) {

                    Bundle bundleData = new Bundle();
                    bundleData.putString("com.torvilor.android.BASESTATION", bsInfo.getDeviceId());
                    SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(bundleData, SettingsFirmwareUpdateFragment.class);
                    activity.nextFragment(klassBundle);
                }
            }
        }
    }

}
