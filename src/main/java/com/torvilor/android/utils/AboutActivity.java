/*
 * Shows the about screen: the app version, a support line built from the application's server URL
 * and, on customizable builds, firmware details for base stations and cameras. onCreate fills the
 * fixed text views first. It then calls setGwVersions to fill up to three gateway sections and
 * setupListView to list cameras. Both read data already held by AppSingleton and VuezoneModel. The
 * camera list is drawn by the inner FirmwareVersionAdapter over the model's camera set.
 */
package com.torvilor.android.utils;

import android.app.ListActivity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;

import java.util.Set;

public class AboutActivity extends ListActivity
{
    private static final String TAG = "AboutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_dialog);

        // Requires the manifest's application class to be AppSingleton, otherwise this cast throws
        // ClassCastException.
        AppSingleton singleton = (AppSingleton) this.getApplication();

        // version information
        TextView version = (TextView) findViewById(R.id.about_version);
        try
        {
            // Flags 0 fetch only basic package data, which is enough for versionName; lookup
            // failure falls to the catch below.
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String sVer = getString(R.string.about_label_version) + pinfo.versionName;
            if (sVer != null)
                version.setText(sVer);
        }
        catch (PackageManager.NameNotFoundException e)
        {

            // When the package lookup fails, the version view shows the error string instead of a
            // number.
            version.setText(getString(R.string.GetAppVersionError));
            e.printStackTrace();
        }

        TextView support = (TextView) findViewById(R.id.about_support_url);
        // The support label and the URL are joined directly, so any separator must be part of the
        // label string.
        String serverSuffix = getString(R.string.help_label_support) + singleton.getVuezoneUrl();
        support.setText(serverSuffix);

        if (AppSingleton.getInstance().isCustomizable())
        {
            setGwVersions();
            setupListView();
        }

    }

    private void setGwVersions()
    {
        BaseStation[] basesStations = AppSingleton.getInstance().getBaseStationInfo().getBasestations();

        // With no base stations, every gateway section is left exactly as the layout defines it.
        if ((basesStations == null) || (basesStations.length == 0))
            return;

        // Only three fixed sections exist, so stations after the third are not shown.
        int count = basesStations.length;

        // Set first Gateway(Base Station) info.
        TextView gw1 = (TextView) findViewById(R.id.about_gateway1_firmware_version);
        // Builds three lines: title plus device name, then an indented hardware version, then an
        // indented firmware version, each label separated from its value by a space.
        String sVersion = getString(R.string.base_station_settings_label_title) + basesStations[0].getDeviceName() + "\n    " + getString(R.string.base_station_settings_label_hw_version) + " " + basesStations[0].getHwVersion() + "\n    " + getString(R.string.base_station_settings_label_fw_version) + " " + basesStations[0].getSwVersion();
        gw1.setText(sVersion);

        // if there is a second gateway, display this section
        if (count > 1)
        {
            TextView gw2 = (TextView) findViewById(R.id.about_gateway2_firmware_version);
            LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_gw2);
            // The second and third sections are made visible only when that many stations exist.
            ll2.setVisibility(View.VISIBLE);

            sVersion = getString(R.string.base_station_settings_label_title) + basesStations[1].getDeviceName() + "\n    " + getString(R.string.base_station_settings_label_hw_version) + " " + basesStations[1].getHwVersion() + "\n    " + getString(R.string.base_station_settings_label_fw_version) + " " + basesStations[1].getSwVersion();
            gw2.setText(sVersion);
        }

        // if there is a third gateway, display this section
        if (count > 2)
        {
            TextView gw3 = (TextView) findViewById(R.id.about_gateway3_firmware_version);
            LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll_gw3);
            ll3.setVisibility(View.VISIBLE);

            sVersion = getString(R.string.base_station_settings_label_title) + basesStations[2].getDeviceName() + "\n    " + getString(R.string.base_station_settings_label_hw_version) + " " + basesStations[2].getHwVersion() + "\n    " + getString(R.string.base_station_settings_label_fw_version) + " " + basesStations[2].getSwVersion();
            gw3.setText(sVersion);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Sets up the listView for displaying the camera data
     */
    private void setupListView()
    {
        // The cameras come as a Set, so the list order is the set's iteration order.
        Set<CameraInfo> data = VuezoneModel.getCameras();
        setListAdapter(new FirmwareVersionAdapter(data));

    }

    /**
     * Extension of BaseAdapter to set the model data to the listView
     */
    class FirmwareVersionAdapter extends BaseAdapter
    {
        private Set<CameraInfo> firmwareVersions;

        public FirmwareVersionAdapter(Set<CameraInfo> list)
        {
            this.firmwareVersions = list;
        }

        @Override
        public int getCount()
        {
            // A null set is treated as empty, so the list shows no rows.
            return firmwareVersions != null ? firmwareVersions.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // The set is copied to an array on every call and indexed by position. For example,
            // with three cameras, position 3 returns null.
            return firmwareVersions != null && firmwareVersions.size() > position ? firmwareVersions.toArray()[position] : null;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are just positions, so they are not stable if the set changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CameraInfo camera = (CameraInfo) getItem(position);
            View view = null;
            if (camera != null)
            {
                // Reuses the recycled row when given one, and inflates a new camera_firmware_row
                // only otherwise.
                view = convertView;
                if (view == null)
                    view = getLayoutInflater().inflate(R.layout.camera_firmware_row, parent, false);

                TextView camera_name = (TextView) view.findViewById(R.id.camera_firmware_name);
                camera_name.setText(camera.getDeviceName());

                TextView firmware_version = (TextView) view.findViewById(R.id.camera_firmware_version);

                CameraInfo.PropertiesData pData = camera.getPropertiesData();
                // The version text is written only when the camera has properties data.
                if (pData != null)
                {
                    String sVersion = "    " + AboutActivity.this.getString(R.string.base_station_settings_label_hw_version) + pData.getHwVersion() + "\n    "
                            + AboutActivity.this.getString(R.string.base_station_settings_label_fw_version) + " " + pData.getSwVersion();
                    firmware_version.setText(sVersion);
                }
            }
            return view;
        }
    }

}
