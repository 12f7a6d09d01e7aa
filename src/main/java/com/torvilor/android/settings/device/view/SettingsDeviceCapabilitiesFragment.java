/*
 * Shows one device's settings screen: a status line, a list of action buttons, an activate button,
 * a product info widget, and views for battery and network state. bundleForDevice writes either a
 * base-station id or a unique id into the fragment arguments, and createPresenter reads that same
 * key back to find the device and build its presenter. The presenter then drives the screen
 * through the view interface. setStatus, setButtons and setActivateButtonVisible pass their work
 * to post, so those changes happen later. The button rows come from mButtonItems, a list the
 * adapter also holds.
 */
package com.torvilor.android.settings.device.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.state.NetworkState;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.device.presenter.SettingsDeviceCapabilitiesPresenter;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloSettingsProductInfoWidget;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.productinfo.ProductInfoController;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that handles display of the battery, network (wifi, ethernet, Lte) items and buttons
 * of an ArloSmartDevice.
 *
 */
public class SettingsDeviceCapabilitiesFragment extends BaseSettingsListViewFragment implements
        SettingsDeviceCapabilitiesView {

    private static final String TAG = "SettingsDeviceCapabilitiesFragment";
    /**
     * Backing list handed to mButtonAdapter when the view is created; setButtons changes this same
     * instance rather than assigning a new one, so the adapter keeps showing the current buttons.
     */
    private List<ButtonModel> mButtonItems = new ArrayList<ButtonModel>();

    private ButtonAdapter mButtonAdapter;
    private ArloButton mActivateButton;
    private ListView mButtonsListView;
    private ArloTextView mStatusTextView;
    private ArloSettingsProductInfoWidget mProductInfoWidget;


    /**
     * Set through setOnActivateButtonClickListener and may stay null, in which case taps on the
     * activate button do nothing.
     */
    private OnActivateButtonClickListener mActivateButtonListener;

    /**
     * @return ListViewBundle which represent layout and listView for this fragment
     */
    @Override
    protected ListViewBundle getListViewBundle() {
        // Pairs the layout the base class inflates with the id of the list view inside it.
        return new ListViewBundle(R.layout.settings_new_device_capabilities,
                R.id.listView_settings_device);
    }

    /**
     * Sets up headerView
     * @param finalHeaderView of list View
     */
    @Override
    public void setupHeader(View finalHeaderView) {
        // When the header has no title view, the shared bar is left as it is.
        View titleView = finalHeaderView.findViewById(R.id.settings_bar_edit_device);
        if (titleView == null) {
            return;
        }

        // Titles in order: the back label, the screen title, then an empty third slot.
        String[] titles = {
                getBackString(),
                getResourceString(R.string.camera_settings_label_title),
                ""
        };
        bar.setup(titleView, titles, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout named by getListViewBundle, so every view looked up
        // below must exist in that layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mActivateButton = view.findViewById(R.id.settings_device_button_activate);
        // The listener field is read at tap time, so a listener set after the view is created
        // still takes effect.
        mActivateButton.setOnClickListener(v -> {
            if (mActivateButtonListener != null) {
                mActivateButtonListener.onActivateButtonClick();
            }
        });
        mProductInfoWidget = view.findViewById(R.id.productInfoWidget);
        // Binds the product info widget to the presenter's device; if the presenter is absent or
        // of another type, the widget gets no controller.
        if (getPresenter() instanceof SettingsDeviceCapabilitiesPresenter) {
            SettingsDeviceCapabilitiesPresenter presenter = (SettingsDeviceCapabilitiesPresenter) getPresenter();
            presenter.setProductInfoController(
                    ProductInfoController.forDevice(
                            mProductInfoWidget,
                            presenter.getDevice()
                    )
            );
        }
        mStatusTextView = view.findViewById(R.id.settings_device_status_textview);
        mButtonsListView = view.findViewById(R.id.settings_device_buttons_listview);

        // The adapter wraps mButtonItems itself, so later setButtons calls reach it without
        // creating a new adapter.
        mButtonAdapter = new ButtonAdapter(getActivity(), mButtonItems);
        mButtonsListView.setAdapter(mButtonAdapter);

        // Keeps the rows and their buttons from taking focus, and the zero divider height below
        // removes the lines between rows.
        mButtonsListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mButtonsListView.setDividerHeight(0);
        return view;
    }


    @Override
    public SettingsPresenter createPresenter(Bundle args) {
        // With null arguments, or when no device matches, this returns a null presenter.
        if (args != null) {
            ArloSmartDevice device = null;
            // The base-station key is checked first and holds a device id, which matches what
            // bundleForDevice writes for a BaseStation.
            if (args.containsKey("com.torvilor.android.BASESTATION")) {
                device = DeviceUtils.getInstance().getBaseStation(args.getString("com.torvilor.android.BASESTATION"));
            } else if (args.containsKey("com.torvilor.android.UNIQUE_ID")) {
                // Devices whose class is exactly BaseStation are skipped, so a subclass of it
                // could still match. The first device with a non-null unique id equal to the
                // argument is used; if two devices share that id, whichever the stream yields
                // first wins.
                device =  DeviceUtils.getInstance().getDeviceStream()
                        .filter(client -> client.getClass() != BaseStation.class)
                        .filter(client -> client.getUniqueId() != null &&
                                client.getUniqueId().equals(args.getString("com.torvilor.android.UNIQUE_ID")))
                        .findFirst().orElse(null);
            }
            if (device != null) {
                return SettingsDeviceCapabilitiesPresenter.forDevice(device);
            }
        }
        return null;
    }


    @Override
    public void setStatus(final String status) {
        // A null status hides the text view instead of showing it with empty text.
        post(() -> {
            if (status == null) {
                mStatusTextView.setVisibility(View.GONE);
            } else {
                mStatusTextView.setText(status);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setButtons(final List<ButtonModel> models) {
        // The whole list is replaced in place and the adapter is then told to redraw; an empty
        // list leaves no button rows.
        post(() -> {
            mButtonItems.clear();
            mButtonItems.addAll(models);
            mButtonAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void setActivateButtonVisible(final boolean visible) {
        // GONE rather than INVISIBLE, so a hidden activate button takes no layout space.
        post(() -> mActivateButton.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public View createViewForBatteryItem(PowerState powerState) {
        // Returns null when the fragment has no activity, since inflation uses the activity's
        // layout inflater.
        if (getActivity() == null) return null;

        LinearLayout itemView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_battery_graphic, null);
        ArloTextView signalPercentage = itemView.findViewById(R.id.list_item_entry_battery_signal_percentage);
        // A level of 57 is shown as "57%", because the doubled percent sign in the format prints a
        // literal percent. With no level the label is hidden.
        if (powerState.getBatteryLevel() != null) {
            signalPercentage.setText(String.format("%d%%", powerState.getBatteryLevel()));
            signalPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_lesser));
        } else {
            signalPercentage.setVisibility(View.GONE);
        }
        ImageView batteryImageView = itemView.findViewById(R.id.settings_imageview_battery_level);

        // The icon is chosen by the power state's subclass. On battery, a level drawable is driven
        // by the battery level. Charging and Charged share one icon. Any other subclass keeps the
        // layout's default image.
        if (powerState instanceof PowerState.OnBattery) {
            batteryImageView.setImageResource(R.drawable.battery_levels);
            batteryImageView.setImageLevel(powerState.getBatteryLevel());
        } else if (powerState instanceof PowerState.NotCharging) {
            batteryImageView.setImageResource(R.drawable.ic_caution_yellow);
        } else if (powerState instanceof PowerState.AcPowered) {
            batteryImageView.setImageResource(R.drawable.ic_devices_acpowered);
        } else if (powerState instanceof PowerState.Charging) {
            batteryImageView.setImageResource(R.drawable.ic_devices_battery_charging);
        } else if (powerState instanceof PowerState.Charged) {
            batteryImageView.setImageResource(R.drawable.ic_devices_battery_charging);
        }
        return itemView;
    }

    @Override
    public View createViewForNetworkItem(NetworkState networkState) {
        // Picks a builder by concrete subclass; an unrecognised state yields null, and so does
        // each builder when the fragment has no activity.
        if (networkState instanceof NetworkState.Wifi) {
            return createViewForWifiItem((NetworkState.Wifi)networkState);
        } else if (networkState instanceof NetworkState.Ethernet) {
            return createViewForEthernetItem((NetworkState.Ethernet)networkState);
        } else if (networkState instanceof NetworkState.Lte) {
            return createViewForLteItem((NetworkState.Lte)networkState);
        }
        return null;
    }

    private View createViewForWifiItem(NetworkState.Wifi networkState) {
        if (getActivity() == null) return null;

        // The linked check comes before the plain wifi path: a wifi state that is also linked to a
        // base station gets its own layout and no signal icon.
        if(networkState instanceof NetworkState.LinkedToBasestation) {
            LinearLayout itemView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_gen4_graphic, null);
            ArloTextView wifiSSIDTextView = itemView.findViewById(R.id.list_item_entry_wifi_ssid);
            wifiSSIDTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_lesser));
            ImageView wifiImageView = itemView.findViewById(R.id.settings_imageview_wifi_level);
            wifiImageView.setVisibility(View.GONE);
            String ssid = networkState.getSsid();
            // With no SSID and a camera device, the parent base station's name is used instead. If
            // that is still empty, the linked-to-base-station text is shown.
            if (TextUtils.isEmpty(ssid) && getPresenter() instanceof SettingsDeviceCapabilitiesPresenter) {
                SettingsDeviceCapabilitiesPresenter presenter = (SettingsDeviceCapabilitiesPresenter) getPresenter();
                if (presenter.getDevice() instanceof CameraInfo) {
                    BaseStation bs = ((CameraInfo) presenter.getDevice()).getParentBasestation();
                    if (bs != null) {
                        ssid = bs.getName();
                    }
                }
            }
            wifiSSIDTextView.setText(TextUtils.isEmpty(ssid) ? getString(R.string.system_settings_gen4_camera_wifi_linked_to_bs) : ssid);
            return itemView;
        } else {
            LinearLayout itemView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_graphic, null);
            ArloTextView wifiSSIDTextView = itemView.findViewById(R.id.list_item_entry_wifi_ssid);
            wifiSSIDTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_lesser));
            ImageView wifiImageView = itemView.findViewById(R.id.settings_imageview_wifi_level);
            // A missing signal strength shows as level 1.
            wifiImageView.setImageLevel(networkState.getSignalStrength() != null ? networkState.getSignalStrength() : 1);
            // The SSID is shown only when it is present, non-empty and the state is connected.
            // Otherwise the label reads disabled and the icon is hidden, so a connected state with
            // no SSID also reads disabled.
            if (networkState.getSsid() != null && !networkState.getSsid().isEmpty() && networkState.isConnected()) {
                wifiSSIDTextView.setText(networkState.getSsid());
            } else {
                wifiSSIDTextView.setText(getResourceString(R.string.status_label_disabled));
                wifiImageView.setVisibility(View.GONE);
            }
            return itemView;
        }
    }

    private View createViewForEthernetItem(NetworkState.Ethernet networkState) {
        if (getActivity() == null) return null;

        // Reuses the wifi layout and its view ids. When connected, the text says connected in
        // green next to the ethernet icon; otherwise it says disconnected in black with no icon.
        LinearLayout itemView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_graphic, null);
        ArloTextView wifiSSIDTextView = itemView.findViewById(R.id.list_item_entry_wifi_ssid);
        wifiSSIDTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_lesser));
        ImageView wifiImageView = itemView.findViewById(R.id.settings_imageview_wifi_level);
        if (networkState.isConnected()) {
            wifiSSIDTextView.setText(getResourceString(R.string.system_settings_device_settings_ethernet_status_connected));
            wifiSSIDTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_green));
            wifiImageView.setImageResource(R.drawable.ic_network_ethernet);
            wifiImageView.setVisibility(View.VISIBLE);
        } else {
            wifiSSIDTextView.setText(getResourceString(R.string.system_settings_device_settings_ethernet_status_disconnected));
            wifiSSIDTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_black));
            wifiImageView.setVisibility(View.GONE);
        }
        return itemView;
    }

    private View createViewForLteItem(NetworkState.Lte networkState) {
        if (getActivity() == null) return null;
        LinearLayout itemView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_lte_graphic, null);
        ArloTextView networkStateName = itemView.findViewById(R.id.list_item_entry_lte_ssid);
        ArloTextView percentageTextView = itemView.findViewById(R.id.list_item_entry_lte_signal_percentage);
        ImageView lteImageView = itemView.findViewById(R.id.settings_imageview_lte_level);
        networkStateName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_lesser));
        // Only a connected state shows its network name and signal level; otherwise the label
        // reads disabled and the icon is hidden.
        if (networkState.isConnected()) {
            networkStateName.setText(networkState.getNetworkName());
            lteImageView.setImageLevel(networkState.getSignalStrength());
            lteImageView.setVisibility(View.VISIBLE);
        } else {
            networkStateName.setText(getResourceString(R.string.status_label_disabled));
            lteImageView.setVisibility(View.GONE);
        }
        // The percentage label is hidden in both cases.
        percentageTextView.setVisibility(View.GONE);
        return itemView;
    }

    @Override
    public void setOnActivateButtonClickListener(OnActivateButtonClickListener listener) {
        // Replaces any earlier listener; passing null makes taps on the activate button do
        // nothing.
        mActivateButtonListener = listener;
    }

    /**
     * Binds each ButtonModel to one button per row, reusing convertView when the list recycles a
     * row.
     */
    private class ButtonAdapter extends ArrayAdapter<ButtonModel> {

        public ButtonAdapter(@NonNull Context context, @NonNull List<ButtonModel> objects) {
            // Resource id 0 because getView inflates its own row layout instead of using
            // ArrayAdapter's default text view binding.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_settings_device_button, null);
            }

            ButtonModel button = getItem(position);

            ArloButton arloButton = view.findViewById(R.id.settings_device_button);
            // Each bind sets the text, enabled state, colour and click handler again, so a
            // recycled row never keeps the previous model's values.
            arloButton.setText(button.getText());
            arloButton.setEnabled(button.isEnabled());
            // Enabled buttons are shown in red and disabled ones in grey.
            arloButton.setTextColor(CommonFlowBaseFragment.getResourceColor(button.isEnabled() ? R.color.arlo_red : R.color.arlo_gray_inactive));
            arloButton.setOnClickListener(v -> button.onClick());

            return view;
        }
    }

    /**
     * Creates the bundle that opens this fragment with the settings of a given device
     * @return bundle holding the device arguments and this fragment class
     */
    public static SupportFragmentKlassBundle bundleForDevice(ArloSmartDevice device) {
        // Holds exactly one key: a BaseStation stores its device id and any other device stores
        // its unique id, which createPresenter reads back to find the device.
        Bundle bundle = new Bundle(1);
        if (device instanceof BaseStation) {
            bundle.putString("com.torvilor.android.BASESTATION", device.getDeviceId());
        } else {
            bundle.putString("com.torvilor.android.UNIQUE_ID", device.getUniqueId());
        }
        return new SupportFragmentKlassBundle(bundle, SettingsDeviceCapabilitiesFragment.class);
    }
}
