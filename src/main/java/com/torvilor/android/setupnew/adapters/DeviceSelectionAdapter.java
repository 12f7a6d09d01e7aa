/*
 * Shows a list of devices in a RecyclerView. Each row has an icon, a name or serial-number label,
 * and either a trailing arrow or pencil or a checkbox. A click on a row or its checkbox toggles
 * that row's position in selectedItemsIndexes, redraws the row and passes the device to the
 * OnDeviceClickedListener. The display flags are read only when holders are created or bound, and
 * their setters do not notify the adapter, so they should be set before the list is attached or
 * followed by a refresh. getSelectedDevices and setSelectedDevices convert between the stored
 * positions and devices.
 */
package com.torvilor.android.setupnew.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.setupnew.enums.ProductType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceSelectionAdapter extends RecyclerView.Adapter<DeviceSelectionAdapter.DeviceSelctionViewHolder> {

    /**
     * When this is notSelected, each row's icon comes from that device's model id instead of one
     * icon for the whole list.
     */
    private ProductType productType;

    private List<ArloSmartDevice> smartDevices;
    private OnDeviceClickedListener mOnDeviceClickedListener;

    /**
     * Selection is kept by adapter position, not by device, so it points at the right devices only
     * while the list's order and content stay the same.
     */
    private Set<Integer> selectedItemsIndexes = new HashSet<>();
    private boolean canDisplayItemsAsEditable = false;
    private boolean canMultiselect = false;

    private boolean showArrow = true;

    public DeviceSelectionAdapter(List<ArloSmartDevice> smartDevices, ProductType productType) {
        this.smartDevices = smartDevices;
        this.productType = productType;
    }

    @Override
    public DeviceSelectionAdapter.DeviceSelctionViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        final DeviceSelctionViewHolder viewHolder = new DeviceSelctionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_setup_device_selection, parent, false));

        // Toggles the selection of the clicked row and notifies the listener
        View.OnClickListener listener = v -> {
            // Reads the position at click time because a recycled holder is bound to different
            // rows over its life.
            int index = viewHolder.getAdapterPosition();

            if(selectedItemsIndexes.contains(index)) {
                // Set.remove takes an Object, so the int is boxed and the stored index value is
                // removed.
                selectedItemsIndexes.remove(index);
            } else {
                selectedItemsIndexes.add(index);
            }

            // Rebinding the row sets the checkbox's checked state from the set again, so the box
            // and the set agree.
            notifyItemChanged(index);

            if(mOnDeviceClickedListener != null) {
                mOnDeviceClickedListener.onDeviceClicked(smartDevices.get(index));
            }
        };

        viewHolder.itemView.setOnClickListener(listener);

        // The checkbox gets the same listener, so tapping it toggles the set and does not only
        // change its own checked state.
        viewHolder.cbSelected.setOnClickListener(listener);

        // Checkbox and arrow visibility are fixed here from canMultiselect at creation time.
        // onBindViewHolder sets the arrow again but never the checkbox visibility, so a later
        // change to canMultiselect affects only holders created afterwards.
        viewHolder.cbSelected.setVisibility(canMultiselect ? View.VISIBLE : View.GONE);
        viewHolder.ivNext.setVisibility(canMultiselect ? View.GONE : View.VISIBLE);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DeviceSelectionAdapter.DeviceSelctionViewHolder deviceSelctionViewHolder, int i) {
        ArloSmartDevice smartDevice = smartDevices.get(i);
        // Example: with productType notSelected, a device whose model id is "RBR50" gets ic_orbi
        // and any unlisted model id gets ic_basestation. With any other type, every row shows the
        // same product icon.
        if(productType == ProductType.notSelected) {
            deviceSelctionViewHolder.ivDeviceImage.setImageResource(getDeviceImageResourceIdByModelId(smartDevice.getModelId()));
        } else {
            deviceSelctionViewHolder.ivDeviceImage.setImageResource(getDeviceImageResourceId());
        }

        // A device without a name shows its device id, with the serial-number label made visible.
        if (TextUtils.isEmpty(smartDevice.getDeviceName())) {
            deviceSelctionViewHolder.tvName.setText(smartDevice.getDeviceId());
            deviceSelctionViewHolder.tvSpace.setVisibility(View.VISIBLE);
            deviceSelctionViewHolder.tvSpace.setText(deviceSelctionViewHolder.ivDeviceImage.getResources().getString(R.string.system_setup_label_serial_number));
        } else {
            deviceSelctionViewHolder.tvName.setText(smartDevice.getDeviceName());
            deviceSelctionViewHolder.tvSpace.setVisibility(View.GONE);
        }

        // Only named devices count as editable. They get a green tint and a pencil, and the pencil
        // is hidden when multiselect is on. Other rows clear any tint left from a recycled row and
        // show the arrow only when showArrow is set and multiselect is off.
        if(canDisplayItemsAsEditable && !TextUtils.isEmpty(smartDevice.getDeviceName())) {
            deviceSelctionViewHolder.ivDeviceImage.setColorFilter(deviceSelctionViewHolder.ivDeviceImage.getResources().getColor(R.color.arlo_green));
            deviceSelctionViewHolder.ivNext.setVisibility(canMultiselect ? View.GONE : View.VISIBLE);
            deviceSelctionViewHolder.ivNext.setImageResource(R.drawable.ic_pencil);
        } else {
            deviceSelctionViewHolder.ivDeviceImage.setColorFilter(null);
            if(showArrow && !canMultiselect) {
                deviceSelctionViewHolder.ivNext.setVisibility(View.VISIBLE);
                deviceSelctionViewHolder.ivNext.setImageResource(R.drawable.ic_arrow_right);
            } else {
                deviceSelctionViewHolder.ivNext.setVisibility(View.GONE);
            }
        }

        if(canDisplayItemsAsEditable && !TextUtils.isEmpty(smartDevice.getDeviceName())) {
            deviceSelctionViewHolder.ivDeviceImage.setColorFilter(deviceSelctionViewHolder.ivDeviceImage.getResources().getColor(R.color.arlo_green));
            deviceSelctionViewHolder.ivNext.setVisibility(canMultiselect ? View.GONE : View.VISIBLE);
            deviceSelctionViewHolder.ivNext.setImageResource(R.drawable.ic_pencil);
        } else {
            deviceSelctionViewHolder.ivDeviceImage.setColorFilter(null);
            if(showArrow && !canMultiselect) {
                deviceSelctionViewHolder.ivNext.setVisibility(View.VISIBLE);
                deviceSelctionViewHolder.ivNext.setImageResource(R.drawable.ic_arrow_right);
            } else {
                deviceSelctionViewHolder.ivNext.setVisibility(View.GONE);
            }
        }

        // Checked state is updated only in multiselect mode, where the checkbox is shown.
        if(canMultiselect) {
            deviceSelctionViewHolder.cbSelected.setChecked(selectedItemsIndexes.contains(i));
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than throwing.
        return smartDevices == null ? 0 : smartDevices.size();
    }

    public static class DeviceSelctionViewHolder extends RecyclerView.ViewHolder {

        AppCompatCheckBox cbSelected;
        ImageView ivDeviceImage;
        TextView tvSpace;
        TextView tvName;
        ImageView ivNext;

        public DeviceSelctionViewHolder(View itemView) {
            super(itemView);

            cbSelected = (AppCompatCheckBox) itemView.findViewById(R.id.item_setup_device_selection_checkbox_selected);
            ivDeviceImage = (ImageView) itemView.findViewById(R.id.item_setup_device_selection_image_view_device);
            tvSpace = (TextView) itemView.findViewById(R.id.item_setup_device_selection_text_view_space);
            tvName = (TextView) itemView.findViewById(R.id.item_setup_device_selection_text_view_name);
            ivNext = (ImageView) itemView.findViewById(R.id.item_setup_device_selection_image_view_next);
        }
    }

    /**
     * Any product type without a case here falls through to the base station icon.
     */
    private int getDeviceImageResourceId() {
        switch (productType) {
            case cameras:
            case gen5Camera:
                return R.drawable.ic_gen5camera;

            case bridge:
                return R.drawable.ic_bridge;

            case doorbell:
                return R.drawable.ic_doorbell;

            case chime:
                return R.drawable.ic_chime;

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
     * A switch on a String throws NullPointerException for a null model id, so callers need a
     * non-null id. The three ids listed before default share the base station icon.
     */
    private int getDeviceImageResourceIdByModelId(String modelId) {
        switch (modelId) {
            case "RBR50":
                return R.drawable.ic_orbi;
            case "MR1100":
                return R.drawable.ic_bridge;
            case "VMB3500":
            case "VMB4000":
            case "VMB5000":
            default:
                return R.drawable.ic_basestation;
        }
    }

    /**
     * Maps each stored position to its device; the result is a HashSet, so list order is not kept.
     */
    public Set<ArloSmartDevice> getSelectedDevices() {
        final Set<ArloSmartDevice> result = new HashSet<>();

        Stream.of(selectedItemsIndexes).forEach(i -> {
            result.add(smartDevices.get(i));
        });

        return result;
    }

    public void setCanDisplayItemsAsEditable(boolean canDisplayItemsAsEditable) {
        this.canDisplayItemsAsEditable = canDisplayItemsAsEditable;
    }

    public void setCanMultiselect(boolean canMultiselect) {
        this.canMultiselect = canMultiselect;
    }

    public void setOnDeviceClickedListener(OnDeviceClickedListener mOnDeviceClickedListener) {
        this.mOnDeviceClickedListener = mOnDeviceClickedListener;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public boolean isNothingSelected() {
        return selectedItemsIndexes.isEmpty();
    }

    /**
     * Replaces the selection by matching device ids. For devices with ids A, B, C and
     * selectedDevices [C, X], the set becomes {2} and X is ignored. No notify call is made, so
     * visible rows show the new checked state only after the caller refreshes the adapter.
     */
    public void setSelectedDevices(List<String> selectedDevices) {
        selectedItemsIndexes.clear();

        if(smartDevices == null) {
            return;
        }

        for(int i = 0; i < smartDevices.size(); i++) {
            ArloSmartDevice smartDevice = smartDevices.get(i);
            if(selectedDevices.contains(smartDevice.getDeviceId())) {
                selectedItemsIndexes.add(i);
            }
        }
    }

    public interface OnDeviceClickedListener {
        void onDeviceClicked(ArloSmartDevice smartDevice);
    }
}
