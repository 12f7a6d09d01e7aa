/*
 * Shows a draggable list of provisioned devices, lets the user reorder them and delete cameras,
 * and on Save sends the new display order to the server only if some position changed.
 * mUniqueIdList is handed to both the adapter and the DynamicListView, so the order read on Save
 * is whatever that list holds at that moment. setDevices builds the list from DeviceUtils and runs
 * again after a failed reload or a successful removal. A save runs changeCameraDisplayOrder, then
 * getDevices, and only after both succeed marks devices as changed and goes back.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.listviewdraggable.DynamicListView;
import com.torvilor.android.listviewdraggable.StableArrayAdapter;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.FeatureAvailability;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCameraOrderFragment extends SettingsBaseFragment
        implements StableArrayAdapter.OnDeleteCameraClickListener
{
    public static String TAG = "SettingsCameraOrderFragment";

    /**
     * Unique ids of the listed devices, in on-screen order. setDevices clears and refills this
     * same instance rather than replacing it, so the list view and adapter that were given it keep
     * seeing the current contents.
     */
    private ArrayList<String> mUniqueIdList = new ArrayList<>();
    private DynamicListView listView;
    /**
     * Created on the first delete tap and reused for later ones, so its positive button text is
     * set only once.
     */
    private Alert confirmRemovalDialog;


    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceSupport = null;

    ///constructor
    public SettingsCameraOrderFragment()
    {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        AppSingleton.getInstance().sendViewGA("Settings_Device_Order");

        listView = rootView.findViewById(R.id.listview_settings_camera_order);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Must run after listView is found, because setDevices sets the items and adapter on it.
        setDevices();

        return rootView;
    }


    /**
     * Rebuilds the id list from the current device data and attaches a fresh adapter. A siren is
     * included only when the alarm smart action feature is off, it has a parent, and that parent's
     * capabilities list the Siren resource type; cameras, lights, chimes and doorbells need only
     * be provisioned. sorted() uses the devices' natural ordering, which sets the starting order
     * before any drag.
     */
    private void setDevices() {
        mUniqueIdList.clear();
        DeviceUtils.getInstance().getDeviceStream()
                // Only provisioned sirens, cameras, lights, chimes and doorbells
                .filter(device -> device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                        ((!FeatureAvailability.isAlarmSmartActionEnabled() && device instanceof SirenInfo &&
                                device.getParent() != null &&
                                device.getParent().getDeviceCapabilities() != null && device.getParent().getDeviceCapabilities()
                                .hasResourceType(DeviceCapabilities.ResourceType.Siren)) ||
                                device instanceof CameraInfo ||
                                device instanceof LightInfo ||
                                device instanceof ChimeInfo ||
                                device instanceof DoorbellInfo))
                .sorted()
                .forEach(device -> mUniqueIdList.add(device.getUniqueId()));

        StableArrayAdapterCameraOrder adapter = new StableArrayAdapterCameraOrder(getContext(), R.layout.camera_order_layout, R.id.camera_order_text, mUniqueIdList);
        // Delete taps on a row come back to onDeleteClicked.
        adapter.setOnDeleteCameraClickListener(this);
        listView.setItemsList(mUniqueIdList);
        listView.setAdapter(adapter);
    }



    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onTextCmdClick(String strCmd)
    {
        // Back leaves without saving; Save writes to the server only when some position differs.
        if (strCmd.equals(getBackString())) {
            onBack();
        } else if (strCmd.equals(getSaveString())) {
            AppSingleton.getInstance().sendEventGA("Settings_Device_Order", "Save", null);
            updateCameraOrderIfNecessary();
        }
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(
            null,
            null,
            null,
            null,
            R.layout.settings_camera_order,
            null,
            null);
    }

    @Override
    public void setupHeader(View rootView)
    {
        View settingsBar = rootView.findViewById(R.id.settings_bar_fragment_camera_order);

        if (settingsBar != null) {
            String[] titles = {
                getBackString(),
               getResourceString( R.string.system_settings_label_camera_order),
                getSaveString()
            };
            bar.setup(settingsBar, titles, null, this);
        }
    }

    /**
     * Pairs a device with its 1-based position in the list as currently arranged, so that position
     * can be compared with the order the device already has.
     */
    class DeviceOrderElement {

        public DeviceOrderElement(ArloSmartDevice device, int displayOrder) {
            this.device = device;
            this.displayOrder = displayOrder;
        }

        private ArloSmartDevice device;
        private int displayOrder;

        public ArloSmartDevice getDevice() {
            return device;
        }

        public void setDevice(ArloSmartDevice device) {
            this.device = device;
        }

        public int getDisplayOrder() {
            return displayOrder;
        }
    }


    /**
     * Returns true when a save request was started and false when nothing changed and the screen
     * was closed. Positions come from the list index plus one, and ids that no longer resolve to a
     * device are skipped without renumbering: for [A, B, C] with B gone, A gets 1 and C gets 3.
     */
    private boolean updateCameraOrderIfNecessary() {
        List<DeviceOrderElement> cameraOrder = new ArrayList<>();

        for (int i = 0; i < mUniqueIdList.size(); i++) {
            ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(mUniqueIdList.get(i), ArloSmartDevice.class);
            if (device != null)
                cameraOrder.add(new DeviceOrderElement(device, i + 1));
        }

        // One mismatch is enough to send the whole list. If every device is already at its
        // position, no request is made.
        if (Stream.of(cameraOrder).anyMatch(element ->
                element.getDisplayOrder() != element.getDevice().getDisplayOrder().intValue())) {
            // The wait dialog stays up across both requests and is stopped in each final branch.
            AppSingleton.getInstance().startWaitDialog(getActivity());
            HttpApi.getInstance().changeCameraDisplayOrder(getContext(), formCameraOrderJSON(cameraOrder), (success, status, resp) -> {
                if(success) {
                    // Order saved, reload the device list
                    HttpApi.getInstance().getDevices(getContext(), true, (success1, status1, resp1) -> {
                        AppSingleton.getInstance().stopWaitDialog();
                        if(success1) {
                            AppSingleton.getInstance().setDevicesChanged(true);
                            onBack();
                        } else {
                            Toast.makeText(getContext(), "Camera order changing failed", Toast.LENGTH_SHORT).show();
                            // The server accepted the order but the reload failed, so the list is
                            // rebuilt from the device data already held.
                            setDevices();
                        }
                    });
                } else {
                    AppSingleton.getInstance().stopWaitDialog();
                    Toast.makeText(getContext(), "Camera order changing failed", Toast.LENGTH_SHORT).show();
                }
            });

            return true;
        } else {
            onBack();
            return false;
        }
    }

    /**
     * Builds {"devices": {uniqueId: order, ...}}; for example A at 1 and C at 3 give {"devices":
     * {"A": 1, "C": 3}}. Returns null if a put throws a JSONException.
     */
    private JSONObject formCameraOrderJSON(List<DeviceOrderElement> cameraOrder) {
        JSONObject json = new JSONObject();

        JSONObject devices = new JSONObject();
        try {
            for (DeviceOrderElement element : cameraOrder) {
                devices.put(element.getDevice().getUniqueId(), element.getDisplayOrder());
            }
            json.put("devices", devices);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json;
    }


    @Override
    public void onDeleteClicked(final String cameraId) {
        if(confirmRemovalDialog == null) {
            confirmRemovalDialog = new Alert(getContext(), Alert.ALERT_TYPE.CONFIRM);
            confirmRemovalDialog.setPositiveButtonText(getResourceString(R.string.activity_delete));
        }

        confirmRemovalDialog.show(
                getResourceString(R.string.confirm_delete_camera),
                String.format(getResourceString(R.string.camera_order_confirm_delete_camera),DeviceUtils.getInstance().getCamera(cameraId).getDeviceName()),
                (dialog, which) -> processCameraRemoval(cameraId),
                null);
    }


    /**
     * Returns at once if the id no longer names a camera. On success it rebuilds the list, flags
     * the device set as changed and starts discovery on the camera's parent base station. On
     * failure a toast is shown only while the fragment still has a context, and any error thrown
     * in the callback is caught and logged.
     */
    private void processCameraRemoval(final String cameraId)
    {
        final CameraInfo info = DeviceUtils.getInstance().getCamera(cameraId);
        if (info == null)
        {
            return;
        }

        HttpApi.getInstance().removeCamera(getContext(), info, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished( boolean success, int returnStatus, String resp) {
                try
                {
                    if (success) {
                        setDevices();
                        AppSingleton.getInstance().setDevicesChanged(true);
                        info.getParentBasestation().startDiscovery();
                    } else {
                        if (getContext() != null)
                            Toast.makeText(getContext(), "Camera " + DeviceUtils.getInstance().getCamera(cameraId).getDeviceName() +" was not removed.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable tr) {
                    Log.e(TAG_LOG, "Error in RemoveCamera Finish");
                    if (tr.getMessage() != null) {
                        Log.e(TAG_LOG, tr.getMessage());
                    }
                }
            }
        });
    }


    @Override
    public void onPause()
    {
        // Cancels the task if one is held and stops the wait dialog that was shown for it.
        if (getDeviceSupport != null) {
            getDeviceSupport.cancel(true);
            getDeviceSupport = null;
            AppSingleton.getInstance().stopWaitDialog();
        }

        super.onPause();
    }

    /**
     * Inflates a new row for every call and does not reuse convertView.
     */
    private class StableArrayAdapterCameraOrder extends StableArrayAdapter {

        public StableArrayAdapterCameraOrder(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId((String) getItem(position), ArloSmartDevice.class);

            View view = null;

            try
            {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.camera_order_layout, null);

                TextView text_camera_name = view.findViewById(R.id.camera_order_text);
                ImageView image_camera_delete = view.findViewById(R.id.camera_order_image_delete);
                View image_device_icon = view.findViewById(R.id.camera_order_image_siren);
                ImageView image_camera_drag = view.findViewById(R.id.camera_order_image_drag);

                // The row whose item is being dragged is blanked, so it shows as an empty slot
                // while the floating copy moves.
                if(listView.CellIsMobile() && listView.MobileItemId() == this.getItemId(position)) {
                    text_camera_name.setText("");
                    image_camera_delete.setVisibility(View.INVISIBLE);
                    image_camera_drag.setVisibility(View.INVISIBLE);
                    image_device_icon.setVisibility(View.INVISIBLE);
                } else {
                    text_camera_name.setText(device.getDeviceName());
                    image_camera_drag.setVisibility(View.VISIBLE);
                    // A siren shows its parent base station's drawable and makes the device icon
                    // visible; other devices show their own drawable and hide that icon.
                    image_camera_delete.setImageResource(device instanceof SirenInfo ? ((SirenInfo) device).getParentBasestation().getDrawableId() : device.getDrawableId());
                    image_device_icon.setVisibility(device instanceof SirenInfo ? View.VISIBLE : View.INVISIBLE);
                }

            }
            catch (Throwable ignored)
            {
                // Any error while building the row is logged, and the returned view may be null if
                // inflation failed.
                if (ignored.getLocalizedMessage() != null)
                    Log.e(TAG, ignored.getLocalizedMessage());
                ignored.printStackTrace();
            }

            return view;
        }
    }
}
