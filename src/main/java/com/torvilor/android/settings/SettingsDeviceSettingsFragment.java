/*
 * Builds a settings list of every owned base station in the provisioned or synced state, each
 * grouped with its cameras, and opens the matching settings fragment when an entry is tapped.
 * onCreate looks up the base station named in the arguments, which is used only for the header
 * title. onCreateView clears and rebuilds the shared items list through setupDevicesList and
 * addBaseStationWithCameras, then binds that list to an EntryAdapter. A base-station entry carries
 * a null item object and the station's device id, while a camera entry carries its CameraInfo;
 * onItemClick relies on that split to choose the next screen.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.ArloSmartDevice;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.BaseStationInfo;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SettingsDeviceSettingsFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = SettingsDeviceSettingsFragment.class.getName();

    /**
     * Backing list handed to the adapter by reference; it holds section headers and entries in
     * display order.
     */
    ArrayList<Item> items = new ArrayList<>();

    ListView listView;
    EntryAdapter adapter;
    BaseStation bs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception here, including one from absent arguments, is logged and the fragment
            // closes itself, so bs stays null.
            bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        } catch (Exception e) {
            Log.e(TAG, "Exception when getting BS. Message: " + e.getMessage());
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The layout is shared with the device-management screen, so its add-device button is
        // hidden here.
        v.findViewById(R.id.settings_devices_management_add_device_button).setVisibility(View.GONE);


        listView = (ListView) v.findViewById(R.id.listView_device_settings);

        // Clearing first keeps entries from doubling when the view is rebuilt on the same fragment
        // instance, such as on return from the back stack.
        items.clear();
        setupDevicesList();

        adapter = new EntryAdapter(activity, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is given, and the empty field array means the screen has no
        // input fields.
        return new SetupScreen(null, null, null, null,
                com.torvilor.android.R.layout.settings_device_settings, null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_device_settings);
        if (view != null) {
            // Header texts are the back label, the base-station name and no right-hand command, so
            // this needs the lookup in onCreate to have succeeded.
            String text[] = {getBackString(), bs.getDeviceName(), null};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Only the back label is acted on; other header texts are ignored.
        if (getBackString().equals(text)) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = adapter.getItem(position);
        // Section headers fall through here, so only entry items navigate.
        if (item.getType() == ITEM_TYPE.entryItem) {
            EntryItem entryItem = (EntryItem) item;

            Bundle args;
            SettingsFragmentKlassBundle klassBundle = null;
            // A null item object is the marker set in addBaseStationWithCameras for a base-station
            // entry, whose id holds the station's device id.
            if (entryItem.getItemObject() == null) {//BaseStation
                String bsID = ((EntryItem) item).getId();
                args = new Bundle();
                args.putString("com.torvilor.android.BASESTATION", bsID); //for BS SN

                klassBundle = new SettingsFragmentKlassBundle(args, SettingsBasestationFragment.class);
                activity.nextFragment(klassBundle);
            } else {
                CameraInfo camera = (CameraInfo) entryItem.getItemObject();
                args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());

                // Owned cameras open full settings, with arloq and arloqs devices getting their
                // own fragment; cameras owned by someone else open the friended screen.
                if (camera.isOwnerRole()) {
                    if (camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloq ||  camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs) {
                        klassBundle = new SettingsFragmentKlassBundle(args, SettingsArloQCameraFragment.class);// here you can choose special camera klass
                    } else {
                        klassBundle = new SettingsFragmentKlassBundle(args, SettingsCameraFragment.class);// here you can choose special camera klass
                    }
                    activity.nextFragment(klassBundle);
                } else {
                    // For friended cameras the only screen is the camera configuration
                    klassBundle = new SettingsFragmentKlassBundle(args, SettingsFriendedCameraFragment.class);
                    activity.nextFragment(klassBundle);
                }
            }
        }

    }


    private void setupDevicesList() {
        BaseStationInfo baseStationInfo = AppSingleton.getInstance().getBaseStationInfo();

        BaseStation basestations[] = baseStationInfo.getBasestations();//base stations in their groups
        for (BaseStation bs : basestations) {
            // Null stations, stations with no state, and any state other than provisioned or
            // synced are skipped together with all their cameras.
            if (bs == null || bs.getState() == null
                    || !(bs.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || bs.getState() == ArloSmartDevice.DEVICE_STATE.synced)){
                continue;
            }

            // Do not show friended bases
            if (!bs.isOwnerRole()) {
                continue;
            }

            addBaseStationWithCameras(bs);
        }
    }

    private void addBaseStationWithCameras(BaseStation baseStation) {

        SectionItem si_bs;
        BaseStation.BS_DEVICE_TYPE baseStationType = baseStation.getBSDeviceType();
        // For arloq and arloqs stations, the station and the camera are one device, so the section
        // has no title and no base-station entry is added.
        if ( (baseStationType == BaseStation.BS_DEVICE_TYPE.arloq) || baseStationType == BaseStation.BS_DEVICE_TYPE.arloqs) {
            si_bs = new SectionItem(null);
            items.add(si_bs);

            Set<CameraInfo> set = VuezoneModel.getCameras(baseStation.getDeviceId());
            Iterator iterator = set.iterator();
            // The break means only the first camera from the set is added, and it is added without
            // the state filter used for other stations.
            while (iterator.hasNext()) { // ArloQ baseStation can contain only one ArloQ camera
                CameraInfo arloQCameraInfo = (CameraInfo) iterator.next();
                EntryItem ei = new EntryItem(arloQCameraInfo.getDeviceName(), null);
                if (arloQCameraInfo.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs) {
                    ei.setDrawableId(R.drawable.ic_device_arloqs_vmc3040s);
                } else {
                    ei.setDrawableId(R.drawable.ic_device_arloq_vmc3040);
                }

                ei.setItemObject(arloQCameraInfo);
                items.add(ei);
                break;
            }
        } else {
            si_bs = new SectionItem(baseStation.getDeviceName());
            items.add(si_bs);

            // This entry's null item object and its device id are what onItemClick uses to
            // recognise it as a base station.
            EntryItem bs = new EntryItem(baseStation.getDeviceName(), null);
            bs.setItemObject(null);
            bs.setId(baseStation.getDeviceId());
            int drawable = baseStation.getDrawableId();
            // A drawable id of 0 means none was set, so the entry keeps its default icon.
            if (drawable != 0)
                bs.setDrawableId(drawable);
            items.add(bs);

            Set<CameraInfo> set = VuezoneModel.getCameras(baseStation.getDeviceId());
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                CameraInfo camera = (CameraInfo) iterator.next();

                // Cameras follow the same rule as stations: only provisioned or synced ones are
                // listed.
                if ((camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || camera.getState() == ArloSmartDevice.DEVICE_STATE.synced) == false) {
                    continue;
                }

                EntryItem ei = new EntryItem(camera.getDeviceName(), null);
                ei.setItemObject(camera);
                drawable = camera.getDrawableId();
                if (drawable != 0)
                    ei.setDrawableId(drawable);

                // Padding indents each camera under its station entry.
                ei.setPaddingEnabled(true);
                items.add(ei);
            }
        }
    }
}
