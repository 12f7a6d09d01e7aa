/*
 * Abstract base for a single device's card screen. In onCreate, subclasses resolve the device from
 * the arguments through findDevice. In onCreateView they fill the widget container, and a status
 * panel controller is bound to that device. refresh asks the subclass for a Status and updates
 * both the status text and the icon panel. It runs once the view exists and again for each
 * matching server-sent event. Events are received only between onStart and onStop.
 */
package com.torvilor.android.settings.card;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvilor.android.R;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.ScrollViewBlocker;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.device.status.DeviceStatusPanelController;

/**
 * Base device card
 */
public abstract class DeviceCardFragment<V extends ArloSmartDevice> extends CommonFlowBaseFragment implements ScrollViewBlocker {

    /**
     * Resolved once in onCreate through findDevice; when it stays null, delayedFinish is called.
     */
    private V device;

    private ArloTextView statusTextView;
    private View statusPanelContainer;
    private FrameLayout fragmentContainer;
    private DeviceStatusPanelController statusPanelController;
    private BlockableScrollView scrollView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            device = findDevice(getArguments());
        }

        if (device == null) {
            delayedFinish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The subclass widget is inflated into its container before the other views are looked up.
        FrameLayout deviceWidgetContainer = (FrameLayout) v.findViewById(R.id.device_card_widget_container);
        onCreateDeviceWidget(inflater, deviceWidgetContainer);

        statusTextView = (ArloTextView) v.findViewById(R.id.device_card_status_textview);
        statusPanelContainer = v.findViewById(R.id.device_card_sensor_container);
        fragmentContainer = (FrameLayout) v.findViewById(R.id.device_card_fragment_container);
        scrollView = (BlockableScrollView) v.findViewById(R.id.device_card_scrollview);

        DeviceCardStatusPanel statusPanel = (DeviceCardStatusPanel) v.findViewById(R.id.device_card_status_panel);
        // The controller stays tied to the device resolved in onCreate.
        statusPanelController = new DeviceStatusPanelController(statusPanel, device);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first status is shown as soon as the views exist, without waiting for a
        // notification.
        refresh();
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.fragment_device_card);
    }

    @Override
    public void setupHeader(View v) {
        // Labels and icons line up by slot: back label with no icon, the device name as title, and
        // an overflow icon in the third slot.
        new ThreeActionsBar()
                .setup(v.findViewById(R.id.settings_bar),
                        new String[]{getString(R.string.activity_back), device.getDeviceName(), ""},
                        new Integer[]{null, null, R.drawable.ic_overflow_green},
                        this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        // Only the back command is handled. It matches the localized back label shown in the
        // header, ignoring case.
        if (cmd.equalsIgnoreCase(getString(R.string.activity_back))) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing in onStop limits onNotification calls to the started
        // state.
        SseUtils.addSSEListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
    }

    protected abstract void onCreateDeviceWidget(LayoutInflater inflater, FrameLayout container);
    protected abstract V findDevice(Bundle bundle);
    protected abstract Status getStatus();

    protected void refresh() {
        // Status is read once and passed to both steps so that the text and the panel agree.
        Status status = getStatus();
        refreshStatus(status);
        refreshStateIcons(status);
    }

    protected void refreshStatus(Status status) {
        // For example, UPDATING shows the firmware-update label, while OK reaches the default
        // branch and hides the text entirely.
        switch (status) {
            case OFFLINE:
                statusTextView.setText(getString(R.string.status_label_offline));
                statusTextView.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                statusTextView.setText(getString(R.string.status_label_getting_status));
                statusTextView.setVisibility(View.VISIBLE);
                break;
            case UPDATING:
                statusTextView.setText(getString(R.string.app_tv_cam_state_fw_update_in_progress));
                statusTextView.setVisibility(View.VISIBLE);
                break;
            default:
                statusTextView.setVisibility(View.GONE);
        }
    }

    protected void refreshStateIcons(Status status) {
        // The icon panel is refreshed and shown only for OK; every other status hides it, leaving
        // just the text line.
        if (status == Status.OK) {
            statusPanelController.refresh();
            statusPanelContainer.setVisibility(View.VISIBLE);
        } else {
            statusPanelContainer.setVisibility(View.GONE);
        }
    }

    protected void displayFragment(Fragment fragment, String tag) {
        // Uses the child manager with no back stack, so the fragment belongs to this card and the
        // back action does not undo it.
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.device_card_fragment_container, fragment, tag)
                .commit();
    }

    @Override
    public void requestScrollViewBlock(String name) {
        // The name is not used and requests are not counted, so a single release restores
        // scrolling even after several blocks.
        scrollView.setScrollable(false);
    }

    @Override
    public void releaseScrollViewBlock(String name) {
        scrollView.setScrollable(true);
    }

    protected void setFragmentContainerVisible(boolean isVisible) {
        fragmentContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected V getDevice() {
        return device;
    }

    @Override
    public void onNotification(IBSNotification ibsNotification) {
        // Events can arrive after the fragment is detached, and those are dropped.
        if (getActivity() == null) {
            return;
        }

        // The cast requires every event delivered here to be a DeviceNotification.
        DeviceNotification notification = (DeviceNotification) ibsNotification;
        // The card refreshes when the event's smart device or unique id matches this device. It
        // also refreshes when the event's gateway id equals this device's parent id, so gateway
        // events update child cards too.
        if ((ibsNotification.getSmartDevice() != null && ibsNotification.getSmartDevice().getUniqueId().equals(getDevice().getUniqueId()))
                || (notification.getUniqueId() != null && notification.getUniqueId().equals(getDevice().getUniqueId()))
                || (notification.getGatewayDevice() != null && notification.getGatewayDevice().getDeviceId().equals(getDevice().getParentId()))) {
            // refresh touches views, so it is posted to the UI thread.
            getActivity().runOnUiThread(this::refresh);
        }
    }

    /**
     * OK is the only value that shows the icon panel and hides the status text.
     */
    public enum Status {
        CONNECTING,
        OFFLINE,
        UPDATING,
        OK
    }

}
