/*
 * Lists the devices of one base station, or, when no base-station id is given, every camera shared
 * with the user, and opens the matching settings fragment on tap. onCreate picks the mode from the
 * arguments: a base-station id sets bs, and otherwise the SHARED_DEVICES flag sets
 * isSharedDevices. onCreateView fills items for that mode, and in base-station mode it wires the
 * add-device button to fetch device support before starting setup. getBSMappingId supplies the id
 * stamped on the base-station entry, so onItemClick can tell that entry apart from camera entries,
 * whose ids start with "camera".
 */
package com.torvilor.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.ArloSmartDevice;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.setup.Setup1GettingStarted;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Fragment shows list of subdevices
 */
public class SettingsDevicesManagementFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = SettingsDeviceSettingsFragment.class.getName();

    ArrayList<Item> items = new ArrayList<>();

    ListView listView;
    EntryAdapter adapter;
    BaseStation bs;
    ArloButton btnAddDevice;
    boolean isSharedDevices = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A base-station id takes precedence; the shared-devices flag is read only when that id is
        // absent.
        String bsID = getArguments().getString("com.torvilor.android.BASESTATION");
        if (bsID != null) {
            try {
                bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(bsID);
            } catch (Exception e) {
                Log.e(TAG, "Exception when getting BS. Message: " + e.getMessage());
                finish();
            }
        } else {
            isSharedDevices = getArguments().getBoolean("com.torvilor.android.SHARED_DEVICES", false);
        }
    }

    /**
     * Gives "" in shared mode and "bs" plus the device id otherwise, for example station ABC gives
     * "bsABC", which can never equal a "camera"-prefixed id.
     */
    public String getBSMappingId(){
        return isSharedDevices?"":"bs"+bs.getDeviceId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        btnAddDevice = (ArloButton) v.findViewById(R.id.settings_devices_management_add_device_button);


        listView = (ListView) v.findViewById(R.id.listView_device_settings);


        items.clear();

        // Shared mode hides the add button and walks the cameras from every station through the
        // no-argument getCameras.
        if(isSharedDevices) {
            btnAddDevice.setVisibility(View.GONE);

            Set<CameraInfo> set = VuezoneModel.getCameras();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                CameraInfo camera = (CameraInfo) iterator.next();

                if ((camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || camera.getState() == ArloSmartDevice.DEVICE_STATE.synced) == false){
                    continue;
                }

                // only show shared cameras
                if ( ! camera.isOwnerRole()) {
                    EntryItem ei = new EntryItem(camera.getDeviceName(), null);
                    ei.setItemObject(camera);
                    int drawable = camera.getDrawableId();
                    if (drawable != 0)
                        ei.setDrawableId(drawable);

                    items.add(ei);
                }
            }
        } else {

            EntryItem bsItem;
            BaseStation.BS_DEVICE_TYPE baseStationType = bs.getBSDeviceType();
            // Only plain arloq stations skip the base-station entry; every other type gets one,
            // including arloqs. Only the basestation and router types get an explicit icon.
            if ((baseStationType != BaseStation.BS_DEVICE_TYPE.arloq)) {
                bsItem = new EntryItem(bs.getDeviceName(), null);
                // This id is what onItemClick compares against to detect the base-station entry.
                bsItem.setId(getBSMappingId());
                if(baseStationType == BaseStation.BS_DEVICE_TYPE.basestation) {
                    bsItem.setDrawableId(R.drawable.ic_device_basestation_vmb3000);
                } else if(baseStationType == BaseStation.BS_DEVICE_TYPE.router) {
                    bsItem.setDrawableId(R.drawable.ic_device_router);
                }
                items.add(bsItem);
            }

            Set<CameraInfo> set = VuezoneModel.getCameras(bs.getDeviceId());
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                CameraInfo camera = (CameraInfo) iterator.next();

                if ((camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || camera.getState() == ArloSmartDevice.DEVICE_STATE.synced) == false){
                    continue;
                }

                EntryItem ei = new EntryItem(camera.getDeviceName(), null);
                ei.setItemObject(camera);
                int drawable = camera.getDrawableId();
                if (drawable != 0)
                    ei.setDrawableId(drawable);

                // The "camera" prefix keeps camera ids distinct from the "bs" mapping id, even if
                // a camera and a station share a device id.
                ei.setId("camera"+camera.getDeviceId());
                items.add(ei);
            }

            btnAddDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wait dialog opens before the request and is closed first in the
                    // callback, whether the request succeeded or failed.
                    AppSingleton.getInstance().startWaitDialog(activity);
                    // The final argument picks version 2 or 1 of the device-support request,
                    // depending on the model flag.
                    HttpApi.getInstance().getDeviceSupport(activity, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean isSuccess, int httpError, String response) {
                            AppSingleton.getInstance().stopWaitDialog();

                            if (isSuccess) {
                                // MainScreenActivity is recorded as the add-device anchor before
                                // either setup screen starts.
                                VuezoneModel.setAddDeviceAnchor(MainScreenActivity.class);
                                String addDevicePage = VuezoneModel.getAddDevicePage();
                                // A non-empty add-device page opens device selection in
                                // SetupInformational, with the page type and page set both in
                                // static fields and as extras. An empty or null page falls back to
                                // Setup1GettingStarted.
                                if (addDevicePage != null && addDevicePage.length() > 0) {
                                    Intent intent = new Intent(getActivity(), SetupInformational.class);
                                    SetupInformational.currentPageType = SetupInformational.SetupType.DeviceSelection;
                                    SetupInformational.currentPage = SetupInformational.SetupPages.addDevice;
                                    intent.putExtra("currentPageType", SetupInformational.SetupType.DeviceSelection);
                                    intent.putExtra("currentPage", SetupInformational.SetupPages.addDevice);
                                    getActivity().startActivity(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), Setup1GettingStarted.class);
                                    getActivity().startActivity(intent);
                                }
                            } else {
                                // On failure, the raw response text is passed to reportUIError.
                                VuezoneModel.reportUIError("", response);
                            }
                        }
                    }, VuezoneModel.GetUserDeviceSupportVersionTwo() ? 2 : 1);
                }
            });
        }

        adapter = new EntryAdapter(activity, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null,
                com.torvilor.android.R.layout.settings_device_settings, null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_device_settings);
        if (view != null) {
            // The title reads "shared devices" or "devices", depending on the mode chosen in
            // onCreate.
            String text[] = {getBackString(), isSharedDevices?getResourceString(R.string.settings_label_shared_devices):getResourceString(R.string.settings_label_devices), null};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if (getBackString().equals(text)) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = adapter.getItem(position);
        if (item.getType() == ITEM_TYPE.entryItem) {
            EntryItem entryItem = (EntryItem) item;

            Bundle args;
            SettingsFragmentKlassBundle klassBundle = null;
            // In shared mode the mapping id is "" and shared entries have a null id, which equals
            // never matches, so every tap there takes the camera branch.
            if (getBSMappingId().equals(entryItem.getId())) {//BaseStation
                args = new Bundle();
                args.putString("com.torvilor.android.BASESTATION", bs.getDeviceId()); //for BS SN

                klassBundle = new SettingsFragmentKlassBundle(args, SettingsBasestationFragment.class);
                activity.nextFragment(klassBundle);
            } else {
                CameraInfo camera = (CameraInfo) entryItem.getItemObject();
                args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());

                // Owned cameras open the arloq fragment for the arloq type and the general camera
                // fragment otherwise; cameras owned by someone else open the friended screen.
                if (camera.isOwnerRole()) {
                    if (camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloq) {
                        klassBundle = new SettingsFragmentKlassBundle(args, SettingsArloQCameraFragment.class);// here you can choose special camera klass
                    } else {
                        klassBundle = new SettingsFragmentKlassBundle(args, SettingsCameraFragment.class);// here you can choose special camera klass
                    }
                } else {
                    // For friended cameras the only screen is the camera configuration
                    klassBundle = new SettingsFragmentKlassBundle(args, SettingsFriendedCameraFragment.class);
                }

                // One navigation call covers all three camera cases chosen above.
                activity.nextFragment(klassBundle);
            }
        }

    }
}
