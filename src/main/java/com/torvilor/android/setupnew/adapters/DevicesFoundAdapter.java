/*
 * Lists discovered devices in a RecyclerView with an icon, a display name and a trailing arrow or
 * pencil, and reports a tapped device to an OnDeviceClickedListener. The adapter itself is each
 * row's click listener: onClick finds the row's position in its parent RecyclerView and looks the
 * device up in items. Display names come from getDeviceName, which can fall back to the camera
 * list held by DeviceUtils. setDiscoveredDevices and setCanDisplayItemsAsEditable only change
 * state; the caller has to notify the adapter for rows to be redrawn.
 */
package com.torvilor.android.setupnew.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;

import java.util.ArrayList;

public class DevicesFoundAdapter extends RecyclerView.Adapter<DevicesFoundAdapter.DeviceViewHolder>
        implements View.OnClickListener {

    private ArrayList<ArloSmartDevice> items = new ArrayList<>();
    private OnDeviceClickedListener onDeviceClickedListener;
    private boolean canDisplayItemsAsEditable = false;
    private ProductType productType;
    private SetupPageType setupPageType = SetupPageType.defaultType;

    public DevicesFoundAdapter(ArrayList<ArloSmartDevice> items, ProductType productType) {
        this.items = items;
        this.productType = productType;
    }

    public void setOnDeviceClickedListener(OnDeviceClickedListener callback) {
        this.onDeviceClickedListener = callback;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater cardViewInflater = LayoutInflater.from(parent.getContext());
        View view = cardViewInflater.inflate(R.layout.setup_device_found_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder viewHolder, int position) {
        ArloSmartDevice device = items.get(position);
        // notSelected picks an icon for each device by model id; any other product type uses one
        // icon for every row.
        if(productType == ProductType.notSelected) {
            viewHolder.imageDevice.setImageResource(getDeviceImageResourceIdByModelId(device.getModelId()));
        } else {
            viewHolder.imageDevice.setImageResource(getDeviceImageResourceId());
        }


        // The resolved name drives both the text and the editable check, so a device named only
        // through its camera still counts as named.
        String deviceName = getDeviceName(device);
        if (TextUtils.isEmpty(deviceName)) {
            viewHolder.textName.setText(device.getDeviceId());
            viewHolder.textSpace.setVisibility(View.VISIBLE);
            viewHolder.textSpace.setText(viewHolder.imageDevice.getResources().getString(R.string.system_setup_label_serial_number));
        } else {
            viewHolder.textName.setText(deviceName);
            viewHolder.textSpace.setVisibility(View.GONE);
        }


        // Named rows in editable mode get a green tint and a pencil. All other rows clear any tint
        // a recycled row may carry and show the arrow.
        if(canDisplayItemsAsEditable && !TextUtils.isEmpty(deviceName)) {
            viewHolder.imageDevice.setColorFilter(viewHolder.imageDevice.getResources().getColor(R.color.arlo_green));
            viewHolder.imageNext.setImageResource(R.drawable.ic_pencil);
        } else {
            viewHolder.imageDevice.setColorFilter(null);
            viewHolder.imageNext.setImageResource(R.drawable.ic_arrow_right);
        }

        if(canDisplayItemsAsEditable && !TextUtils.isEmpty(deviceName)) {
            viewHolder.imageDevice.setColorFilter(viewHolder.imageDevice.getResources().getColor(R.color.arlo_green));
            viewHolder.imageNext.setImageResource(R.drawable.ic_pencil);
        } else {
            viewHolder.imageDevice.setColorFilter(null);
            viewHolder.imageNext.setImageResource(R.drawable.ic_arrow_right);
        }

        // One shared listener serves all rows; the position is worked out at click time in
        // onClick.
        viewHolder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        try {
            // The cast expects the row's direct parent to be the RecyclerView. Any exception here,
            // including a position outside items, is printed and the click is dropped without
            // calling the listener.
            RecyclerView recyclerView = (RecyclerView) view.getParent();
            int position = recyclerView.getChildLayoutPosition(view);

            if (onDeviceClickedListener != null)
                onDeviceClickedListener.onDeviceClicked(items.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageDevice, imageNext;
        private TextView textSpace, textName;

        public DeviceViewHolder(View view) {
            super(view);
            imageDevice = (ImageView) view.findViewById(R.id.setup_device_found_image);
            textSpace = (TextView) view.findViewById(R.id.setup_device_found_space);
            textName = (TextView) view.findViewById(R.id.setup_device_found_name);
            imageNext = (ImageView) view.findViewById(R.id.setup_device_found_image_next);
        }
    }

    public interface OnDeviceClickedListener {
        void onDeviceClicked(ArloSmartDevice device);
    }

    // Falls back to the camera's name when the device itself has none
    private String getDeviceName(ArloSmartDevice device) {
        String name;
        if (TextUtils.isEmpty(device.getDeviceName())) {
            // Consulted only when the device has no name. If the camera is missing or also
            // unnamed, the device's own empty or null name is returned, and onBindViewHolder then
            // shows the device id instead.
            CameraInfo camera = DeviceUtils.getInstance().getCamera(device.getDeviceId());
            if (camera != null && !TextUtils.isEmpty(camera.getDeviceName())) {
                name = camera.getDeviceName();
            } else {
                name = device.getDeviceName();
            }
        } else {
            name = device.getDeviceName();
        }
        return name;
    }

    /**
     * Any product type without a case here returns the base station icon.
     */
    private int getDeviceImageResourceId() {
        switch (productType) {
            case cameras:
            case gen5Camera:
                return R.drawable.ic_gen5camera;

            case bridge:
                return R.drawable.ic_bridge;

            case arloq:
                return R.drawable.ic_arloq;

            case arlobaby:
                return R.drawable.ic_baby;

            case lights:
                return R.drawable.ic_light;
        }

        return R.drawable.ic_basestation;
    }

    /**
     * Needs a non-null model id, since switching on a null String throws NullPointerException. The
     * three ids listed before default share its icon.
     */
    private int getDeviceImageResourceIdByModelId(String modelId) {
        switch (modelId) {
            case "RBR50":
                return R.drawable.ic_orbi;
            case "MR1100":
                return R.drawable.ic_netgearmobile;
            case "VMB3500":
            case "VMB4000":
            case "VMB5000":
            default:
                return R.drawable.ic_basestation;
        }
    }

    public void setCanDisplayItemsAsEditable(boolean canDisplayItemsAsEditable) {
        this.canDisplayItemsAsEditable = canDisplayItemsAsEditable;
    }

    /**
     * Swaps the list reference without notifying, so the caller must call a notify method
     * afterwards.
     */
    public void setDiscoveredDevices(ArrayList<ArloSmartDevice> items) {
        this.items = items;
    }
}
